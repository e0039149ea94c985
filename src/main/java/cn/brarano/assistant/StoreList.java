/*
 * Shows the user's stores as a paged list filled from the server, with actions to add, view, edit
 * and delete a store and to log out. On Android M and later the list is built only after the
 * permission request returns; earlier versions build it at once. Each row keeps its store as a
 * JSON string in a hidden data TextView, and AdapterList tags the row with its position and the
 * row's holder with its review state. The show, edit and delete handlers read those tags and that
 * text by walking up from the tapped view. Add and edit both return through request code 1, which
 * reloads the list.
 */
package cn.brarano.assistant;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.obnonor.framework.widget.boaListView;
import cn.brarano.assistant.Interface.AsyncResponse;
import cn.brarano.assistant.adapter.AdapterList;
import cn.brarano.assistant.asynctask.AsyncPost;

import com.tencent.bugly.Bugly;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreList extends AppCompatActivity {
	private boaListView  listview;
	private AdapterList  adapter;
	/**
	 * This same list object is handed to AdapterList, so each change to it must be followed by
	 * notifyDataSetChanged for the rows to match.
	 */
	private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stores);

		SetLogoutButton();
		Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
		// The list is initialized either here, below Android M, or later from
		// onRequestPermissionsResult, so listview stays null until one of those paths has run.
		doPermission();
	}

	private void SetLogoutButton(){
		ImageView right = (ImageView) findViewById(R.id.btn_right);
		right.setImageResource(R.drawable.exit);
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(StoreList.this).setTitle("退出当前登录")
						.setMessage("确认退出？")
						.setPositiveButton("是", new doLogout())
						.setNegativeButton("否", null)
						.show();
			}
		});
	}

	private void doPermission(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Permission permission = new Permission(this);
			// 请求码 0 的结果在 onRequestPermissionsResult 中处理
			permission.request(0, 1, 4, 5);
		}else{
			initListView();
		}
	}

	private void initListView() {
		listview = (boaListView) findViewById(R.id.listview);
		// 图标不由 SimpleAdapter 绑定，由 AdapterList 异步加载
		adapter  = new AdapterList(this, listData, R.layout.inc_listitem,
				new String[] { "icon", "title", "info", "data"},
				new int[]     { -1,  R.id.title,  R.id.info,  R.id.data});
		listview.setAdapter(adapter);
		listview.setOnLoadListener(new boaListView.OnLoadListener() {
			@Override
			public void onLoad() {
				getData();
			}
		});
		listview.setOnRefreshListener(new boaListView.OnRefreshListener(){
			@Override
			public void onRefresh(){
				refreshData();
			}
		});
		listview.setHolderId(R.id.holder);
		listview.load();

		//显示浮动添加按钮
		ImageView img_float = (ImageView) findViewById(R.id.img_float);
		img_float.setVisibility(View.VISIBLE);
	}

	/**
	 * Uses request code 1, the same as EditStore, so onActivityResult handles a saved add and a
	 * saved edit in one case.
	 */
	public void AddStore(View v){
		Intent add = new Intent(this, AddStore.class);
		startActivityForResult(add, 1);
	}
	public void ShowStore(View v){
		// Depends on the row layout: the tapped view's grandparent is the row, and the row's data
		// TextView holds the store's JSON, which is passed on as the "data" extra.
		LinearLayout item = (LinearLayout) v.getParent().getParent();
		TextView tv_data = (TextView) item.findViewById(R.id.data);
		Intent show = new Intent(this, ShowStore.class);
		show.putExtra("data", tv_data.getText());
		startActivity(show);
	}

	//修改店面
	public void EditStore(View v){
		RelativeLayout holder = (RelativeLayout) v.getParent();

		//审核通过的不允许修改
		int state = (int) holder.getTag();
		if(state == 1){
			Toast.makeText(this, "已审核通过的不允许修改", Toast.LENGTH_LONG).show();
		}else {
			TextView tv_data = (TextView) holder.findViewById(R.id.data);

			Intent edit = new Intent(this, AddStore.class);
			edit.putExtra("data", tv_data.getText());
			startActivityForResult(edit, 1);
		}
	}
	//删除店面
	public void DelStore(View v){
		RelativeLayout holder = (RelativeLayout) v.getParent();
		//审核通过的不允许删除
		int state = (int) holder.getTag();
		if(state == 1){
			Toast.makeText(this, "已审核通过的不允许删除", Toast.LENGTH_LONG).show();
		}else {
			new AlertDialog.Builder(this).setTitle("删除提示")
					.setMessage("确认删除？")
					.setPositiveButton("是", new doDelete(v))
					.setNegativeButton("否", null)
					.show();
		}
	}

	/**
	 * The old rows are cleared and the adapter notified before the request starts, so they
	 * disappear rather than being doubled when the fresh page is appended.
	 */
	private void refreshData(){
		listData.clear();
		adapter.notifyDataSetChanged();
		getData();
	}

	private void getData() {
		String url = API.list.url();
		// The request asks for the page number and page size that the list view currently holds.
		String data = API.list.data(
				"list",
				String.valueOf(listview.getPageNum()),
				Integer.toString(listview.getPageSize())
		);

		AsyncPost asyncPost = new AsyncPost(StoreList.this);
		asyncPost.setOnAsyncResponse(new AsyncResponse(){
			@Override
			public void onSuccess(String data) {
				List<Map<String, Object>> obj = API.list.parse(data);
				listData.addAll(obj);
				adapter.notifyDataSetChanged();
				// complete receives the number of rows that arrived. The code-8 case below passes
				// 0 and the exception case passes a full page size, so each outcome tells the list
				// view something different.
				listview.complete(obj.size());
			}
			@Override
			public void onExcept() {
				// 本页未取到：页码退回，结束加载，再拉时重取此页
				listview.setPageNum(listview.getPageNum() - 1);
				listview.complete(listview.getPageSize());
			}
			@Override
			public void onFailed(int code, String error) {
				// 8: 没有更多数据
				if (code == 8) {
					listview.complete(0);
				} else {
					Toast.makeText(StoreList.this, "ERROR("+code+")："+error, Toast.LENGTH_LONG).show();
					// Any failure code other than 8 shows the server message and then follows the
					// same rollback as a request that returned nothing.
					onExcept();
				}
			}
		});
		asyncPost.execute(url, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 0:
				// Each denied permission shows a toast, but the list is built whatever the
				// outcome, so a denial does not block loading.
				if (grantResults.length > 0) {
					for(int i = 0; i < permissions.length; i++){
						if(grantResults[i] == PackageManager.PERMISSION_DENIED){
							Toast.makeText(this, R.string.err_allow_perm, Toast.LENGTH_SHORT).show();
						}
					}
				}
				initListView();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode){
			case 1:
				if (resultCode == RESULT_OK) {
					// listview is still null when the permission callback has not yet run
					// initListView, so the user is asked to try again instead of a refresh being
					// attempted.
					if(listview == null){
						Toast.makeText(this, "请重试...", Toast.LENGTH_SHORT).show();
					}else {
						listview.onRefresh();
					}
				}
				break;
			default:
				break;
		}
	}

	private class doLogout implements DialogInterface.OnClickListener{
		AsyncPost asyncPost = new AsyncPost(StoreList.this);
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String url = API.logout.url();
			String data = API.logout.data();

			asyncPost.setOnAsyncResponse(new AsyncResponse(){
				@Override
				public void onSuccess(String data) {
					// On success the stored login is cleared and Login opens with autoLogin false,
					// so the user is not signed straight back in; finish removes this screen from
					// the back stack.
					API.login.clear();

					Intent login = new Intent(StoreList.this, Login.class);
					login.putExtra("autoLogin", false);
					startActivity(login);
					finish();
				}
				// Nothing more is needed here, because AsyncPost has already shown the
				// network-error toast before it calls onExcept.
				@Override
				public void onExcept() {

				}
				@Override
				public void onFailed(int code, String error) {
					Toast.makeText(StoreList.this, "ERROR("+code+")："+error, Toast.LENGTH_LONG).show();
				}
			});

			asyncPost.execute(url, data);
		}
	}
	/**
	 * Keeps the tapped delete button so that, once the user confirms, it can find the row's holder
	 * and the row itself. It parses the row's JSON into the delete request, and passes the row to
	 * DeleteResponse so the row can be dropped only after the server agrees.
	 */
	private class doDelete implements DialogInterface.OnClickListener{
		private View v;

		public doDelete(View v){
			this.v = v;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			RelativeLayout holder = (RelativeLayout) v.getParent();
			LinearLayout item = (LinearLayout) holder.getParent();
			TextView tv_data = (TextView) holder.findViewById(R.id.data);
			HashMap<String, Object> postData = API.update.parse(tv_data.getText().toString());

			String url  = API.del.url();
			String data = API.del.data(postData);

			AsyncPost asyncPost = new AsyncPost(StoreList.this);
			asyncPost.setOnAsyncResponse(new DeleteResponse(item));
			asyncPost.execute(url, data);
		}
	}
	private class DeleteResponse implements AsyncResponse {
		private LinearLayout item;

		public DeleteResponse(LinearLayout item){
			this.item = item;
		}

		@Override
		public void onSuccess(String data) {
			TextView tv_title = (TextView) item.findViewById(R.id.title);

			String title = tv_title.getText().toString();
			// The row's tag is its adapter position, set in AdapterList.getView, and it is used
			// below as the index into listData.
			int position = (int) item.getTag();

			listview.removeViewInLayout(item);
			listview.postInvalidate();
			// remove(int) removes by index, so this relies on the tag still matching the entry's
			// position in listData.
			listData.remove(position);
			adapter.notifyDataSetChanged();

			Toast.makeText(StoreList.this, "删除 " + title + " 成功", Toast.LENGTH_LONG).show();
		}
		/**
		 * The network-error toast has already been shown by AsyncPost, and the row is kept.
		 */
		@Override
		public void onExcept() {
		}
		@Override
		public void onFailed(int code, String error) {
			Toast.makeText(StoreList.this, "ERROR("+code+")："+error, Toast.LENGTH_LONG).show();
		}
	}
}
