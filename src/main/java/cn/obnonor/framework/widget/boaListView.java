/*
 * A ListView that adds pull-down refresh, pull-up paging and horizontal swipe on rows that reveal
 * a holder view. onTouchEvent sorts each gesture into action and state, and responseByState
 * applies them by moving the header's top padding, showing or hiding the footer, or scrolling a
 * row. A release calls onRefresh or onLoad, which update pageNum and type and then call the
 * listener. The caller must then call complete(count), which sets STATE_DONE and decides from
 * count whether more pages exist. STATE_LOADING blocks new pulls until then, and the next
 * touch-down turns STATE_DONE back into STATE_NONE.
 */
package cn.obnonor.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.obnonor.framework.R;
import cn.obnonor.framework.Utils;

public class boaListView extends ListView implements AbsListView.OnScrollListener{
	private static final String TAG = "boaListView";

	/**
	 * Direction of the current gesture, fixed for the rest of the touch once chosen; reset on each
	 * ACTION_DOWN.
	 */
	private static final int ACTION_NONE = 0;
	private static final int ACTION_PULL_DOWN = 1;
	private static final int ACTION_PULL_UP = 2;
	private static final int ACTION_SLIDE_LEFT = 3;
	private static final int ACTION_SLIDE_RIGHT = 4;
	
	//动作
	private int action = ACTION_NONE;

	/**
	 * Whether the pending load is a refresh or a next page; complete reads this to decide whether
	 * to hide the header.
	 */
	private static final int TYPE_NONE = 0;
	private static final int TYPE_REFRESH = 1;
	private static final int TYPE_LOAD = 2;
	private static final int TYPE_SLIDE = 3;
	
	//当前操作类型
	private int type = TYPE_NONE;
	
	/**
	 * Each gesture state has a _RELEASE partner that it moves to on finger up; STATE_LOADING lasts
	 * until complete.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_PULL_DOWN = 1;
	private static final int STATE_PULL_DOWN_RELEASE = 2;
	private static final int STATE_PULL_UP = 3;
	private static final int STATE_PULL_UP_RELEASE = 4;
	private static final int STATE_SLIDE_RIGHT = 5;
	private static final int STATE_SLIDE_RIGHT_RELEASE = 6;
	private static final int STATE_SLIDE_LEFT = 7;
	private static final int STATE_SLIDE_LEFT_RELEASE = 8;
	private static final int STATE_LOADING = 9;
	private static final int STATE_DONE = 10;
	
    //当前状态
    private int state = STATE_NONE;
    
    //数据页
    private int pageNum = 0;
    //每页数据量
    private int pageSize = 10;
    
    //当前活动项目
    private View itemActive;
    //操作区域ID
    private int holderId = -1;
    
    //滑动起点坐标
    private int startX;
    private int startY;
    
    //动画
    private RotateAnimation animation;
    
    /**
     * Set when a page comes back short; later pull-ups then skip the listener and show the no-more
     * text.
     */
    private boolean noData = false;
    
    //界面控件
    private LayoutInflater inflater;
    private View header;
    private View footer;
    
    //相关数值
    private int headerHeight;
    /**
     * Header's top padding from its layout, used as the resting padding while refreshing.
     */
    private int headerHeightInit;
    /**
     * First visible adapter position, kept current by onScroll; subtracting it from a position
     * gives the child index.
     */
    private int firstItem;
    private int lastX;
    private int lastY;
    
    //滚动状态
    private int scrollState;
    
    //刷新接口
    private OnRefreshListener onRefreshListener;
    
    //加载接口
    private OnLoadListener onLoadListener;

	public boaListView(Context context) {
		super(context);
		initView(context);
	}
	
	public boaListView(Context context, AttributeSet attrs){
		super(context, attrs);
		initView(context);
	}
	
	public boaListView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initView(context);
	}
	
	private void initView(Context context){
		//初始化动画
		animation = new RotateAnimation(0, -180, RotateAnimation.RESTART, 0.5f, RotateAnimation.RESTART, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(100);
		animation.setFillAfter(true);
		
		//取得layoutInflater对象
		inflater = LayoutInflater.from(context);
		
		header = inflater.inflate(R.layout.widget_listview_header, null);
		// The original padding must be read before the negative padding below overwrites it.
		headerHeightInit = header.getPaddingTop();
		// The header is not laid out yet, so it is measured by hand to get a height for hiding it.
		measureView(header);
		headerHeight = header.getMeasuredHeight();
		
		// A top padding of minus its full height hides the header above the list until a
		// pull-down.
		setPaddingTop(-headerHeight);
		addHeaderView(header,null,true);
		
		footer = inflater.inflate(R.layout.widget_listview_footer, null);
		addFooterView(footer,null,true);
		
		setOnScrollListener(this);
	}
	
	//ListView控件配置操作
	public void setPageSize(int size){
		if(size > 0)this.pageSize = size;
	}
	
	public void setHolderId(int id){
		this.holderId = id;
	}
	
	public int getPageSize(){
		return pageSize;
	}
	
	public void setPageNum(int num){
		this.pageNum = num;
	}
	
	public int getPageNum(){
		return pageNum;
	}
	
	//设置层内边距
	private void setPaddingTop(int padding){
		header.setPadding(
				header.getPaddingLeft(),
				padding, 
				header.getPaddingRight(), 
				header.getPaddingBottom());
		header.invalidate();
	}
	
	//计算下拉刷新框的高度
	private void measureView(View view) {
		ViewGroup.LayoutParams p = view.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// Width follows the layout param with no parent size. Height is exact when a positive
		// height is set, otherwise unspecified, so the header measures at its natural height.
		int width = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int height;
		int tempHeight = p.height;
		if (tempHeight > 0) {
			height = MeasureSpec.makeMeasureSpec(tempHeight,
					MeasureSpec.EXACTLY);
		} else {
			height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		view.measure(width, height);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		int x = (int)event.getX();
		int y = (int)event.getY();
		int mx;
		int my;
		
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN://按下事件
			//记录初始坐标
			this.startX = x;
			this.startY = y;
			
			this.lastX = x;
			this.lastY = y;
			//判断状态
			if(this.state == STATE_DONE){
				this.state = STATE_NONE;
			}
			this.type = TYPE_NONE;
			this.action = ACTION_NONE;
			break;
		case MotionEvent.ACTION_MOVE://滑动事件
			mx = x - this.startX;
			my = y - this.startY;
			
			// Once a swipe has begun, it stays horizontal even if the finger later drifts
			// vertically. The empty branch below keeps a pull that has already begun from becoming
			// a swipe. Equal offsets fall in here but match neither inner case, so nothing
			// happens.
			if(this.action == ACTION_SLIDE_RIGHT || this.action == ACTION_SLIDE_LEFT || Math.abs(my) <= Math.abs(mx)){
				//判断左右滑动，防止对上下拉刷新和上下加载数据产生干扰
				if(this.action == ACTION_PULL_DOWN || this.action == ACTION_PULL_UP){
					
				}else if(Math.abs(mx) > Math.abs(my) && this.holderId != -1){
					//判断水平滑动的距离大于垂直滑动的情况，以左右滑动为准
					if(mx > 0){
						this.state = STATE_SLIDE_RIGHT;
						this.action = ACTION_SLIDE_RIGHT;
						this.responseByState(x, y);
					}else if(mx < 0){
						this.state = STATE_SLIDE_LEFT;
						this.action = ACTION_SLIDE_LEFT;
						this.responseByState(x, y);
					}
				}
			}else{
				//上下滑动监测
				if(my > 0){//如果是向下滑动
					// Pulling down works only when the first item is at the top and no load is in
					// progress.
					if(this.firstItem == 0 && this.state != STATE_LOADING){
						this.state = STATE_PULL_DOWN;
						this.responseByState(x, y);
					}
					this.action = ACTION_PULL_DOWN;
				}else if(my < 0){//向上滑动
					//当前已经加载完毕的项目数
					int number = (this.pageNum - 1)* this.pageSize + this.getChildCount();
					if(number >= (this.getLastVisiblePosition() + 1) && this.state != STATE_LOADING){
						this.state = STATE_PULL_UP;
						this.responseByState(x, y);
					}
					this.action = ACTION_PULL_UP;
				}
			}
			//记录上一次滑动点坐标
			this.lastX = x;
			this.lastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			//列表当前状态为下拉模式的情况
			if(this.state == STATE_PULL_DOWN){
				this.state = STATE_PULL_DOWN_RELEASE;
				this.responseByState(x, y);
			}else if(this.state == STATE_PULL_UP){
				this.state = STATE_PULL_UP_RELEASE;
				this.responseByState(x, y);
			}else if(this.state == STATE_SLIDE_RIGHT){
				this.state = STATE_SLIDE_RIGHT_RELEASE;
				this.responseByState(x, y);
			}else if(this.state == STATE_SLIDE_LEFT){
				this.state = STATE_SLIDE_LEFT_RELEASE;
				this.responseByState(x, y);
			}
			break;
		}
		return super.onTouchEvent(event);
	}
	
	//根据当前状态执行相应动作
	private void responseByState(int x, int y){
		switch(this.state){
		case STATE_PULL_DOWN:
			//开始下拉，隐藏底部加载框
			this.footer.setVisibility(View.GONE);
			this.header.findViewById(R.id.view_pulldown).setVisibility(View.VISIBLE);
			this.header.findViewById(R.id.view_refresh).setVisibility(View.GONE);
			
			//通过手指相对于起始点的下移动的距离修改padding值，实现下拉过程中的拉出效果
			int top = y - this.startY - this.headerHeightInit;
			//设置顶部距离
			this.setPaddingTop(top);
			break;
		case STATE_PULL_DOWN_RELEASE:
			//释放事件，先设置箭头动画，再修改框的padding至初始值，最后修改状态为刷新中，并触发刷新事件
			this.header.findViewById(R.id.arrow).setAnimation(this.animation);
			
			this.setPaddingTop(this.headerHeightInit);
			
			this.state = STATE_LOADING;
			
			//隐藏下拉区
			this.header.findViewById(R.id.view_pulldown).setVisibility(View.GONE);
			//显示刷新区
			this.header.findViewById(R.id.view_refresh).setVisibility(View.VISIBLE);
			
			this.onRefresh();
			break;
		case STATE_PULL_UP_RELEASE:
			//将顶间距调整为整体的负高，使得整体看不到
			this.setPaddingTop(-this.headerHeight);
			
			//上拉释放，显示底部加载框
			this.state = STATE_LOADING;
			
			this.footer.setVisibility(View.VISIBLE);
			TextView text = (TextView)this.footer.findViewById(R.id.text);
			text.setVisibility(View.VISIBLE);
			text.setText(R.string.listview_loading);
			this.footer.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
			
			if(this.noData){
				// Goes straight to the no-more-data footer, without calling the listener or
				// changing pageNum.
				this.complete(0);
			}else{
				this.onLoad();
			}
			break;
		case STATE_SLIDE_RIGHT:
		case STATE_SLIDE_LEFT:
			int position = pointToPosition(x, y);
			if(position != INVALID_POSITION){
				// Scrolls the row opposite to the finger's step so its content follows the finger.
				// Any other row left open snaps back, so only one row is shifted at a time.
				View item = getChildAt(position - this.firstItem);
				item.scrollBy(this.lastX - x, 0);
				
				if(this.itemActive != null && this.itemActive != item){
					int leftX = this.itemActive.getScrollX();
					this.itemActive.scrollBy(0 - leftX, 0);
				}
			}
			break;
		case STATE_SLIDE_RIGHT_RELEASE:
		case STATE_SLIDE_LEFT_RELEASE:
			position = pointToPosition(x, y);
			if(position != INVALID_POSITION){
				View item = getChildAt(position - this.firstItem);
				RelativeLayout holder = (RelativeLayout) item.findViewById(this.holderId);
				// A left swipe on a row that has the holder leaves it shifted by the holder's
				// width so the holder shows. Every other release snaps the row back. The row is
				// kept as itemActive so the next swipe can close it.
				if(this.action == ACTION_SLIDE_LEFT && holder != null){
					item.scrollTo(holder.getWidth(), 0);
				}else{
					item.scrollTo(0, 0);
				}
				this.itemActive = item;
			}
			break;
		}
	}
	
	//滚动状态改变
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState){
		this.scrollState = scrollState;
	}
	
	//滚动事件
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
		this.firstItem = firstVisibleItem;
	}
	
	//加载数据方法
	public void load(){
		this.noData = false;
		this.state = STATE_PULL_UP_RELEASE;
		this.action = ACTION_PULL_UP;
		this.responseByState(0, 0);
	}
	
	//加载数据完成
	public void complete(int count){
		//完成刷新动作
		if(this.type == TYPE_REFRESH){
			//隐藏下拉框
			this.setPaddingTop(-this.headerHeight);
			TextView update = (TextView)this.header.findViewById(R.id.update);
			update.setVisibility(View.VISIBLE);
			update.setText(this.getContext().getString(R.string.listview_update,Utils.getCurrentTime()));
		}
		//完成加载动作
		if(count < this.pageSize){
			this.noData = true;
			
			this.footer.setVisibility(View.VISIBLE);
			this.footer.findViewById(R.id.progressbar).setVisibility(View.GONE);
			
			TextView text = (TextView)this.footer.findViewById(R.id.text);
			text.setVisibility(View.VISIBLE);
			text.setText(R.string.listview_none);
		}else{
			this.footer.setVisibility(View.GONE);
		}
		
		this.state = STATE_DONE;
		this.action = ACTION_NONE;
		this.type = TYPE_NONE;
	}
	
	//监测是否下拉到头，调用刷新数据方法
	public void onRefresh(){
		if(this.onRefreshListener != null){
			this.footer.setVisibility(View.GONE);
			
			this.noData = false;
			
			this.removeAllViewsInLayout();
			this.postInvalidate();
			
			this.pageNum = 1;
			this.type = TYPE_REFRESH;
			
			this.onRefreshListener.onRefresh();
		}
	}
	
	//监测是否上拉到底，调用加载数据方法
	public void onLoad(){
		if(this.onLoadListener != null){
			this.footer.setVisibility(View.GONE);
			
			// Increased before the listener runs, so getPageNum already returns the page to fetch.
			this.pageNum = this.pageNum + 1;
			this.type = TYPE_LOAD;
			
			this.onLoadListener.onLoad();
		}
	}
	
	//刷新数据接口
	public interface OnRefreshListener{
		public void onRefresh();
	}
	
	//加载数据接口
	public interface OnLoadListener{
		public void onLoad();
	}
	
	//设置下拉刷新事件
	public void setOnRefreshListener(OnRefreshListener listener){
		this.onRefreshListener = listener;
	}
	
	//设置上拉加载事件
	public void setOnLoadListener(OnLoadListener listener){
		this.onLoadListener = listener;
	}
}
