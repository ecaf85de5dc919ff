/*
 * Adds pull-to-refresh to a ListView: a header row is inflated, measured and hidden above the list
 * by a negative top padding equal to its height. When the list is at its top, onTouchEvent turns
 * the downward drag into header padding and steps a state machine between DONE, PULL and RELEASE
 * through dealState, which updates arrow, text and progress bar. Lifting the finger in RELEASE
 * switches to REFERESHING and calls the registered OnrefreshListener, and drags are ignored until
 * the owner calls onRefreshComplete.
 */
package team.SJTU.Yanjiuseng.HomeTab.AcademicCircleView;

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

import java.util.Date;

import team.SJTU.Yanjiuseng.R;

public class CircleListView extends ListView implements AbsListView.OnScrollListener {

  private ImageView iv_arrow;
  private ProgressBar pb;
  private TextView tv_title, tv_last_updatetime;
  private static final String TAG = "MyListView";
  public static final int PULL = 0;
  public static final int RELEASE = 1;
  public static final int REFERESHING = 2;
  public static final int DONE = 4;
  private boolean isRecoder = false;
  private boolean isFirstItem = false;
  /**
   * Drag distance is divided by this, so the header moves a third as far as the finger.
   */
  private float ratio = 3;
  /**
   * Starts in DONE, matching the hidden header set up in init.
   */
  private int state = DONE;
  private View view;
  /**
   * Empty until the first onRefreshComplete, then the completion time in epoch milliseconds, shown
   * as raw digits when a refresh starts.
   */
  private String lastdate = "";
  private float startY;
  private float tempY;
  private RotateAnimation realseAnimation, pullAnimation;
  private int headerviewHeigth;
  /**
   * Set only by setOnrefreshListener; while false, drags never move the header or change state, so
   * touch cannot reach refresh_ without a listener.
   */
  private boolean isOnrefreshListener;
  private OnrefreshListener refreshListener;

  public CircleListView(Context context) {
    super(context);
    init(context);
  }

  public CircleListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(Context context) {
    view = LayoutInflater.from(context).inflate(R.layout.list_refresh_headerview, null);
    iv_arrow = (ImageView) view.findViewById(R.id.arrow);
    pb = (ProgressBar) view.findViewById(R.id.pb_refresh);
    tv_title = (TextView) view.findViewById(R.id.tv_title);
    tv_last_updatetime = (TextView) view.findViewById(R.id.tv_last_update);
    // The header is measured by hand before layout; its height is what the negative padding hides
    // and what the drag is compared against.
    measureHeaderview(view);
    headerviewHeigth = view.getMeasuredHeight();
    view.setPadding(0, headerviewHeigth * -1, 0, 0);
    view.invalidate();
    addHeaderView(view);
    setOnScrollListener(this);
    setCacheColorHint(0);
    // Turns the arrow from -180 back to 0 degrees on returning to PULL; fillAfter keeps the final
    // angle.
    realseAnimation =
        new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
            0.5f);
    realseAnimation.setFillAfter(true);
    realseAnimation.setDuration(200);

    pullAnimation =
        new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
            0.5f);
    pullAnimation.setFillAfter(true);
    pullAnimation.setDuration(200);
  }

  private void measureHeaderview(View view) {
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    if (lp == null) {
      lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    int childmeasurewidth = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
    int childmeasureheigth;
    // A fixed positive height is measured exactly; other heights are measured with no limit, so
    // the content decides.
    if (lp.height > 0) {
      childmeasureheigth = View.MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
    } else {
      childmeasureheigth = View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }
    Log.i(TAG, "width:" + childmeasurewidth + "  height:" + childmeasureheigth);
    view.measure(childmeasurewidth, childmeasureheigth);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // startY is recorded once, and only while the first item is showing. isRecoder is cleared
        // when the finger lifts, so each gesture records its own start point.
        if (isFirstItem && !isRecoder) {
          startY = event.getY();
          isRecoder = true;
        }
        break;
      case MotionEvent.ACTION_MOVE:
        // Also records startY here for a gesture that began lower in the list and reached the top
        // while moving, so the drag is measured from that point.
        if (isFirstItem && !isRecoder) {
          startY = event.getY();
          isRecoder = true;
        }
        tempY = event.getY();
        if (state != REFERESHING && isOnrefreshListener && isRecoder && isFirstItem) {
          // Example with a 150 px header: a 300 px drag gives 300 / 3 - 150 = -50 padding, so the
          // header is two thirds visible; at 450 px it is fully shown.
          view.setPadding(0, (int) ((tempY - startY) / ratio - headerviewHeigth), 0, 0);
          // These are separate ifs, so a state set in one block is re-tested by the next in the
          // same event; their conditions agree, so it changes at most once. With a 150 px header,
          // a 480 px drag gives 160 > 150 and RELEASE.
          if (state == PULL) {
            if ((tempY - startY) / ratio < headerviewHeigth && tempY - startY > 0) {
            }
            if ((tempY - startY) / ratio > headerviewHeigth) {
              state = RELEASE;
              dealState(state);
            }
            if ((tempY - startY) < 0) {
              state = DONE;
              dealState(state);
            }
          }
          if (state == RELEASE) {
            if ((tempY - startY) / ratio < headerviewHeigth && tempY - startY > 0) {
              state = PULL;
              dealState(state);
            }
            if ((tempY - startY) / ratio > headerviewHeigth) {
            }
            if ((tempY - startY) < 0) {
              state = DONE;
              dealState(state);
            }
          }
          if (state == DONE) {
            if ((tempY - startY) / ratio < headerviewHeigth && tempY - startY > 0) {
              state = PULL;
              dealState(state);
            }
            if ((tempY - startY) / ratio > headerviewHeigth) {
              state = RELEASE;
              dealState(state);
            }
            if ((tempY - startY) < 0) {
            }
          }
        }
        break;
      case MotionEvent.ACTION_UP:
        // Only a release past the threshold starts a refresh; a short pull snaps the header back,
        // and DONE stays DONE.
        if (state == RELEASE) {
          state = REFERESHING;
          dealState(state);
        } else if (state == PULL) {
          state = DONE;
          dealState(state);
        }
        isRecoder = false;
        break;
    }
    return super.onTouchEvent(event);
  }

  public void dealState(int state2) {
    switch (state2) {
      case PULL:
        pb.setVisibility(GONE);
        iv_arrow.setVisibility(VISIBLE);
        tv_title.setText("下拉进行刷新");
        tv_last_updatetime.setVisibility(GONE);
        iv_arrow.clearAnimation();
        iv_arrow.startAnimation(realseAnimation);
        break;
      case RELEASE:
        pb.setVisibility(GONE);
        iv_arrow.setVisibility(VISIBLE);
        tv_last_updatetime.setVisibility(GONE);
        tv_title.setText("释放进行刷新");
        iv_arrow.clearAnimation();
        iv_arrow.startAnimation(pullAnimation);
        break;
      case REFERESHING:
        pb.setVisibility(VISIBLE);
        iv_arrow.clearAnimation();
        iv_arrow.setVisibility(GONE);
        tv_title.setVisibility(VISIBLE);
        tv_title.setText("正在刷新...");
        tv_last_updatetime.setText(lastdate);
        tv_last_updatetime.setVisibility(VISIBLE);
        view.setPadding(0, 0, 0, 0);
        refresh_();
        break;
      case DONE:
        pb.setVisibility(GONE);
        iv_arrow.clearAnimation();
        iv_arrow.setVisibility(VISIBLE);
        tv_title.setText("下拉进行刷新");
        tv_last_updatetime.setVisibility(GONE);
        view.setPadding(0, headerviewHeigth * -1, 0, 0);
        break;
    }
  }


  @Override
  public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    Log.i(TAG, "firstVisibleItem:" + firstVisibleItem + "visibleItemCount:" + visibleItemCount
        + "totalItemCount:" + totalItemCount);
    // The header is position 0, so this is true only when the list is scrolled to its top.
    if (firstVisibleItem == 0) {
      isFirstItem = true;
    } else {
      isFirstItem = false;
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  /**
   * Clears isRecoder so the next gesture records a fresh start point.
   */
  public void refresh_() {
    refreshListener.refresh();
    isRecoder = false;
  }

  public void setOnrefreshListener(CircleListView.OnrefreshListener refreshlisttener) {
    refreshListener = refreshlisttener;
    isOnrefreshListener = true;
  }

  /**
   * Must be called by the owner after loading finishes; until then state stays REFERESHING and
   * touch moves leave the header alone.
   */
  public void onRefreshComplete() {
    state = DONE;
    lastdate = "" + new Date().getTime();
    view.setPadding(0, headerviewHeigth * -1, 0, 0);
    dealState(state);
  }

  public interface OnrefreshListener {
    void refresh();
  }
}
