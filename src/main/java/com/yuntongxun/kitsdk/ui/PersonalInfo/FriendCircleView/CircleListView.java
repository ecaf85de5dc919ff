/*
 * A ListView with a pull-to-refresh header that starts hidden above the list through a negative
 * top padding equal to its measured height. onScroll records whether position 0 is the first
 * visible row. onTouchEvent records where the drag started and, on each move, reveals the header
 * by a third of the drag while it switches among PULL, RELEASE and DONE. Lifting in RELEASE moves
 * to REFERESHING, which pins the header open and calls the listener. Dragging only changes the
 * header after setOnrefreshListener runs, and the owner must call onRefreshComplete once loading
 * ends to hide the header again.
 */
package com.yuntongxun.kitsdk.ui.PersonalInfo.FriendCircleView;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.yuntongxun.eckitsdk.R;

import java.util.Date;

public class CircleListView extends ListView implements AbsListView.OnScrollListener{
	private static final String TAG = "MyListView";
	/**
	 * True once startY is set for the current gesture; ACTION_UP and refresh_ clear it so the next
	 * gesture records a new start.
	 */
	private  boolean isRecoder; 
	private View view; //头布局view
	private boolean isFirstItem; //用于标识是否处于listview的顶部
	private float startY;
	/**
	 * The drag is divided by this before it moves the header, so 3 px of finger travel reveal 1 px
	 * of header.
	 */
	private float ratio = 3;
	private float tempY;
	private int headerviewHeigth;
	private boolean isOnrefreshListener;
	private OnrefreshListener refreshListener;	
	/**
	 * Starts as DONE, which matches the header hidden by init.
	 */
	private int state = DONE;
	/**
	 * Stays empty until the first onRefreshComplete, which stores epoch milliseconds as text; it
	 * is shown in the header while refreshing.
	 */
	private String lastdate = "";
	public final static int PULL = 0;
	public final static int RELEASE =1;
	public final static int REFERESHING = 2;
	public final static int DONE = 4;

	private RotateAnimation realseAnimation;
	private RotateAnimation pullAnimation;
	private ImageView iv_arrow;
	private ProgressBar pb;
	private TextView tv_title;
	private TextView tv_last_updatetime;
	
	public CircleListView(Context context) {
		super(context);
		init(context);
	}

	public CircleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	//初始化数据
	private void init(Context context){
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent, so it can have null layout params, which measureHeaderview
		// handles.
		view =  inflater.inflate(R.layout.list_refresh_headerview, null);
		iv_arrow = (ImageView) view.findViewById(R.id.arrow);
		pb =  (ProgressBar) view.findViewById(R.id.pb_refresh);
		tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_last_updatetime =  (TextView) view.findViewById(R.id.tv_last_update);
		
		measureHeaderview(view);   //对头布局的view进行测量
		// The header is measured before it is attached so its height is known up front. With a
		// height of 60 px, the padding becomes -60 and the header sits fully above the list.
		headerviewHeigth = view.getMeasuredHeight();
		view.setPadding(0, headerviewHeigth*(-1), 0, 0);
		view.invalidate();          //Invalidate the whole view.  If the view is visible, onDraw(Canvas) will be called at some point in the future.
		addHeaderView(view);       //添加view到listview的头部
		
		
		setOnScrollListener(this); //实现onscrolllistener接口得到滑动状态

		// A zero cache color hint is transparent.
		setCacheColorHint(0); 
		//动画效果
		realseAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF
				, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// setFillAfter keeps the arrow at its final angle after the 200 ms turn. This rotation,
		// from -180 back to 0 around the centre, is used for PULL.
		realseAnimation.setFillAfter(true);
		realseAnimation.setDuration(200);
		
		pullAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF
				, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// This rotation, from 0 to -180, is used for RELEASE and also stays at its end angle.
		pullAnimation.setFillAfter(true);
		pullAnimation.setDuration(200);
		
	}

	
	//2.自己测量开始头布局view的测量方法
	private void measureHeaderview(View view){
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		
		if(lp == null){
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int width = getChildMeasureSpec(0, 0, lp.width);//获取子节点的测量宽
		int height ;
		
		// Only a fixed positive height is measured exactly. MATCH_PARENT and WRAP_CONTENT are
		// negative constants, so they fall to UNSPECIFIED and the header reports its content
		// height.
		if(lp.height>0){                                       //具体数值
			height = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY); //Measure specification mode: the parent has imposed an exact size on us.
		}else{            
			height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);  //Measure specification mode: we can grow as big as our child wants.
		}
		Log.i(TAG, "width:"+width+"  height:"+height);
		view.measure(width, height);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		//3.手指摁下屏幕
		case MotionEvent.ACTION_DOWN:
			//只有当前item为第一个item时才开始记录
			if(isFirstItem&&!isRecoder){
				startY = ev.getY();
				// isRecoder is cleared when the finger lifts, so startY stays at the first recorded
				// touch for the rest of the gesture.
				isRecoder = true;
			}
			break;
		//4.在滑动的过程当中
		case MotionEvent.ACTION_MOVE:
			//只有当前item为第一个item时才开始记录
			if(isFirstItem&&!isRecoder){
				// Covers a drag that began while the list was scrolled down: the start is taken at
				// the first move event seen at the top.
				startY = ev.getY();
				isRecoder = true;
			}
			tempY = ev.getY();
			//不在刷新状态且已设置监听时
			if(state != REFERESHING&&isOnrefreshListener){
				//7.根据当前滑动的距离调整状态
				
				//手动设置头布局的内边距,并改变界面
				view.setPadding(0, (int)((tempY - startY)/ratio - headerviewHeigth), 0, 0);
				
				// The three checks run one after another, so a state changed here is seen by the
				// later blocks in the same move. With a 60 px header, a drag of 90 px means PULL,
				// a drag over 180 px means RELEASE, and moving above the start means DONE. Exactly
				// 180 px matches neither comparison and leaves the state unchanged.
				if(state ==PULL){
					//当布局小于头布局并大于0的时hook候，不用改变状态，allready do.
					if((tempY - startY)/ratio < headerviewHeigth && (tempY - startY)>0){
						
					}
					//当布局大于头布局时候（这种情况应该是可以避免的，如果状态能及时更新的话），改变状态为释放刷新
					if((tempY - startY)/ratio > headerviewHeigth){
						state = RELEASE ;
						dealState(state);
						
					}
					//当布局小于0时候，改变状态为初始状态
					if((tempY - startY)< 0){
						state =DONE;
						dealState(state);
					}
				}
				if(state ==RELEASE){
					//当布局小于头布局并大于0的时候，更改状态为从下拉刷新
					if((tempY - startY)/ratio < headerviewHeigth && (tempY - startY)>0){
						state =PULL;
						dealState(state);
					}
					//当布局大于头布局时候（这种情况应该是可以避免的，如果状态能及时更新的话），保持状态
					if((tempY - startY)/ratio > headerviewHeigth){
						
					}
					//当布局小于0时候，改变状态为初始状态
					if((tempY - startY)< 0){
						state =DONE;
						dealState(state);
					}
				}
				if(state ==DONE){
					//当布局小于头布局并大于0的时候，更改状态为从下拉刷新
					if((tempY - startY)/ratio < headerviewHeigth && (tempY - startY)>0){
						state =PULL;
						dealState(state);
					}
					//当布局大于头布局时候，改变状态为释放刷新
					if((tempY - startY)/ratio > headerviewHeigth){
						state = RELEASE;
						dealState(state);
					}
					//当布局小于0时候，保持初始状态
					if((tempY - startY)< 0){
						
					}
				}
			}
			break;
		//5.手指抬起离开屏幕
		case MotionEvent.ACTION_UP:
			//当前状态为释放刷新状态
			if(state == RELEASE){
				state = REFERESHING;
				//调整刷新状态
				dealState(state);
			}
			//如果状态是下拉刷新，回到原始状态
			else if(state == PULL){
				state =DONE;
				dealState(state);
			}
			// Cleared even when no refresh starts, so startY is captured again on the next
			// gesture.
			isRecoder = false;
			break;

		default:
			break;
		}
		// Every action also reaches the normal ListView handling, so the list keeps scrolling
		// while the header is pulled.
		return super.onTouchEvent(ev);
	}
	/**
	 * Updates only the header widgets. The parameter shadows the state field, so calling this from
	 * outside does not change the tracked state.
	 */
	public void dealState(int state){
		switch (state) {
		//6.下拉刷新状态
		case PULL:
			pb.setVisibility(View.GONE);
			iv_arrow.setVisibility(View.VISIBLE);
			tv_title.setText("下拉进行刷新");
			tv_last_updatetime.setVisibility(GONE);
			//3.设置动画
			iv_arrow.clearAnimation();
			iv_arrow.startAnimation(realseAnimation);
			
		
			break;
		case RELEASE:
			pb.setVisibility(View.GONE);
			iv_arrow.setVisibility(View.VISIBLE);
			tv_last_updatetime.setVisibility(GONE);
			tv_title.setText("释放进行刷新");
			//3.设置动画
			iv_arrow.clearAnimation();
			iv_arrow.startAnimation(pullAnimation);
			break;
		case REFERESHING:
			pb.setVisibility(View.VISIBLE);
			iv_arrow.clearAnimation();
			iv_arrow.setVisibility(View.GONE);
			tv_title.setVisibility(View.VISIBLE);
			tv_title.setText("正在刷新...");
			tv_last_updatetime.setText(lastdate);
			tv_last_updatetime.setVisibility(VISIBLE);
			//9. 调整布局位置
			view.setPadding(0, 0, 0, 0);
			//10. 调用onrefreshLisnter的刷新方法
			refresh_();
			break;
		case DONE:
			//11.放松下拉刷新状态
			pb.setVisibility(View.GONE);
			iv_arrow.clearAnimation();
			iv_arrow.setVisibility(View.VISIBLE);
			tv_title.setText("下拉进行刷新");
			tv_last_updatetime.setVisibility(GONE);
			//12. 调整布局位置
			view.setPadding(0, headerviewHeigth*(-1), 0, 0);
			break;

		default:
			break;
		}
	}

	//1.当listview的滚动状态改变的时候
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		Log.i(TAG, "firstVisibleItem:"+firstVisibleItem+"visibleItemCount:"+visibleItemCount+"totalItemCount:"+totalItemCount);
		//2.用于标识是否处于listview的顶部
		if(firstVisibleItem == 0){
			isFirstItem = true;
		}else{
			isFirstItem = false;
		}
	}
	//13. listview的刷新方法
	public void refresh_(){
		// Calls the listener first, then clears isRecoder so a later drag records a new start.
		refreshListener.refresh();
		isRecoder =false;
	}
	//8.是否设置了监听接口的方法
	public void setOnrefreshListener(OnrefreshListener listener){
		this.refreshListener = listener;
		// Until this flag is set, moves never change the header padding or state, so pulling has
		// no effect.
		isOnrefreshListener = true;
		
	}
	//定义监听下拉刷新监听接口
	public interface OnrefreshListener{
		public void refresh();
	}
	//14. 调用这个方法是，数据已经完全加载完毕
	public void onRefreshComplete(){
		// Puts the list back into DONE and stores the time of this load; the next refresh shows it
		// in the header.
		state = DONE;
		lastdate = new Date().getTime()+"";
		view.setPadding(0, headerviewHeigth*(-1), 0, 0);
		dealState(state);
	}
	
}
