/*
 * Runs a form POST off the UI thread, with an optional file upload first, and reports the result
 * to an AsyncResponse on the UI thread. A null result shows a network-error toast and calls
 * onExcept. Otherwise the response is parsed, and a positive "code" goes to onFailed with "msg"
 * while any other code goes to onSuccess with "data". setOnAsyncResponse must be called before
 * execute, because onPostExecute calls the callback without a null check.
 */
package cn.brarano.assistant.asynctask;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import cn.brarano.assistant.API;
import cn.brarano.assistant.Interface.AsyncResponse;
import cn.brarano.assistant.R;
import cn.brarano.assistant.helper.NetHelper;

import java.util.HashMap;

public class AsyncPost extends AsyncTask<String, Integer, String>
{
	private Activity context;
	private AsyncResponse response;

	private boolean cancel = true;

	private String  upload_url  = null;
	private HashMap<String, String> upload_file = null;
	private HashMap<String, String> upload_data = null;

	public AsyncPost(Activity context){
		this.context = context;
	}

	public void setOnAsyncResponse(AsyncResponse response){
		this.response = response;
	}
	public void setCancel(boolean cancel){
		this.cancel = cancel;
	}

	public void setUpload(String upload_url, HashMap<String, String> upload_file, HashMap<String, String> upload_data){
		this.upload_url = upload_url;
		this.upload_file = upload_file;
		this.upload_data = upload_data;
	}

	@Override
	protected void onPreExecute() {}

	@Override
	protected String doInBackground(String... args)
	{
		String url = args[0], data = args[1];
		String content = null;

		// A missing URL or data argument returns null, which onPostExecute reports through
		// onExcept.
		if(url == null || data == null)	return content;

		if(upload_url != null && upload_file != null){
			content = NetHelper.upload(upload_url, upload_file, upload_data);
			// When the upload's code is not 0, content stays as the upload's response and the POST
			// is skipped, so the upload's error reaches onFailed.
			int status = (int) API.parse(content).get("code");
			// 上传成功后再提交数据
			if(status == 0) {
				content = NetHelper.post(url, data);
			}
		}else {
			content = NetHelper.post(url, data);
		}

		return content;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if(result == null) {
			Toast.makeText(context, R.string.err_internet, Toast.LENGTH_LONG).show();
			response.onExcept();
		}else{
			HashMap<String, Object> obj = API.parse(result);
			int status = (int)obj.get("code");
			// Only a positive code counts as failure, so 0 or a negative code both go to
			// onSuccess.
			if(status > 0){
				String error = (String)obj.get("msg");
				response.onFailed(status, error);
			}else{
				String data = (String)obj.get("data");
				response.onSuccess(data);
			}
		}
	}
}
