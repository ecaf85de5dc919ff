/*
 * Shows one user's circle feed as a pull-to-refresh list. The user comes from the intent extras,
 * and the list header carries that user's name, avatar and background picture. From the list, the
 * viewer can comment, reply, like, unlike, delete, collect links and open images or topics. Every
 * network action follows one pattern: a main-looper Handler is built, a worker thread calls a
 * ContactJsonHelper request and maps the JSON "returnType" to a message code, and the handler then
 * updates circleList and notifies the adapter, or shows a toast. circleList is the shared state:
 * the activity owns it, and the adapter gets the same list together with this activity. Paging
 * runs from the footer click, which asks for the items after the last loaded id.
 */
package com.yuntongxun.kitsdk.ui.PersonalInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.yuntongxun.eckitsdk.R;
import com.yuntongxun.kitsdk.ui.InviteFriendHelper.ContactJsonHelper;
import com.yuntongxun.kitsdk.ui.InviteFriendHelper.CustomToast;
import com.yuntongxun.kitsdk.ui.PersonalInfo.FriendCircleAdapter.FriendCircleAdapter;
import com.yuntongxun.kitsdk.ui.PersonalInfo.FriendCircleModel.FriendCircleModel;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel.commentModel;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel.personModel;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleView.XListView;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to the XListView for refresh and load-more, and acts as the click listener for both the
 * header's background area and the footer; onClick tells them apart by view id.
 */
public class FriendCircle extends Activity implements XListView.IXListViewListener, View.OnClickListener {
	private XListView mListView;
	private Handler mHandler;
	private View addHeaderView;
	private RelativeLayout mReplaceBackground;
	private ProgressBar pb_head;
	private ContactJsonHelper jsonHelper = new ContactJsonHelper(this);
	/**
	 * Set true by academicJsonParser's worker after each fetch attempt, whatever the outcome, and
	 * cleared before a footer page request; volatile because the worker thread writes it.
	 */
	private volatile boolean getAcademicFinished = false;
	private CustomToast toast = new CustomToast(this);
	/**
	 * The list the adapter displays, passed to it by reference, so adding, removing or editing
	 * items here changes what the list shows after notifyDataSetChanged.
	 */
	private ArrayList<FriendCircleModel> circleList = new ArrayList<FriendCircleModel>();
	/**
	 * Written by the background-picture worker thread and read by that request's handler on the
	 * main thread.
	 */
	private Bitmap backGroundPic = null;
	private FriendCircleAdapter adaptor;
	/**
	 * Filled by getCookie from the "cookieStore" preferences; empty until then.
	 */
	private String cookieStr = "";
	/**
	 * Set true by the like, unlike and collect workers after every attempt; read and reset through
	 * getLikeFinished and setLikeFinished.
	 */
	private boolean getLikeSomeoneFinished = false;
	/**
	 * Changed here only through setLikeSucess.
	 */
	private boolean isLikeSucess = false;
	private String phoneNum = "";
	private String nickName = "";
	private String name = "";
	private String userID = "";
	private String ownerID = "";
	/**
	 * True when the stored login id matches the viewed userID; handed to the adapter once, at
	 * construction.
	 */
	private Boolean isOwner = false;
	/**
	 * The first page request starts before the adapter exists. Its handler runs on the main
	 * looper, so it can only run after onCreate returns, and by then adaptor has been assigned.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_circle);
		Intent intent = getIntent();
		phoneNum = intent.getStringExtra("phoneNum");
		nickName = intent.getStringExtra("userLoginNickName");
		name = intent.getStringExtra("name");
		userID = intent.getStringExtra("userID");
		ownerID = jsonHelper.read("userLoginID");
		// Equal ids mean the viewer is looking at their own circle.
		if(ownerID.equals(userID)){
			isOwner = true;
		}
		else{
			isOwner = false;
		}
		getAcademic(phoneNum);
		// The adapter built below starts empty; academicJsonParser's handler adds the first page
		// to circleList and tells the adapter.
		mHandler = new Handler();
		mListView = (XListView) findViewById(R.id.ll_main_listView);
		pb_head = (ProgressBar) findViewById(R.id.pb_head);
		addHeaderView = (View) getLayoutInflater().inflate(R.layout.head_listview, null);
		mReplaceBackground = (RelativeLayout)addHeaderView.findViewById(R.id.rl_click_replace_background);
		TextView tvHint = (TextView)addHeaderView.findViewById(R.id.textView1);
		tvHint.setVisibility(View.GONE);
		TextView headName = (TextView)addHeaderView.findViewById(R.id.head_listName);
		// The name field can arrive as the literal text "null" as well as null or empty; in any of
		// those cases the nickname is shown instead.
		if(name!=null && !name.equals("") && ! name.equals("null")){
			headName.setText(name);
		}
		else{
			headName.setText(nickName);
		}
		String webSite = getResources().getString(R.string.webSite);
		// The avatar is fetched by phone number from the server base address held in the webSite
		// string resource.
		String headPicHead = webSite+"/appcontroller/getUserHeadPicByPhone?phone="+phoneNum;
		ImageView headImage = (ImageView)addHeaderView.findViewById(R.id.iv_head_img);
		ImageLoader imageLoader = ImageLoader.getInstance();
		// 如果图片已有缓存，加载完成后清除缓存并重新加载，以显示最新头像
		imageLoader.displayImage(headPicHead, headImage, new SimpleImageLoadingListener(){
    		boolean cacheFound;
    		@Override
            public void onLoadingStarted(String imageUri, View view) {
                List<String> memCache = MemoryCacheUtils.findCacheKeysForImageUri(imageUri,
                ImageLoader.getInstance().getMemoryCache());
                // Memory cache is checked first; the disk cache is consulted only when memory
                // holds no entry for the URI.
                cacheFound =  !memCache.isEmpty(); 
                if(!cacheFound){
                	File discCache = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
                	if(discCache!=null)
                		cacheFound = discCache.exists();
                }
            }
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            	if(cacheFound){
            		MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
            		DiskCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getDiskCache());
                	// This second load goes to the network because both cache entries were just
                	// removed. It passes no listener, so it does not trigger another purge and
                	// reload.
                	ImageLoader.getInstance().displayImage(imageUri, ((ImageView) view));
            	}
            }
        });
		View addFooterView = (View) getLayoutInflater().inflate(R.layout.xlistview_footer, null);
		RelativeLayout rlFootView = (RelativeLayout)addFooterView.findViewById(R.id.xlistview_footer_content);
		// Header background clicks reach onClick, but only the footer id has a branch there.
		mReplaceBackground.setOnClickListener(this);
		mListView.addHeaderView(addHeaderView);
		mListView.addFooterView(addFooterView);
		rlFootView.setOnClickListener(this);
		// The adapter receives the application context, this activity, the same circleList
		// instance and the ownership flag.
		adaptor = new FriendCircleAdapter(getApplicationContext(), this, circleList,isOwner);
		mListView.setAdapter(adaptor);
		mListView.setXListViewListener(this);
		getAcademicPic();
	}

	/**
	 * Ends both the pull-down and the load-more indicators in one call.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	// 刷新方法的监听
	@Override
	public void onRefresh() {
		// No data is fetched on refresh: the progress bar shows for 2000 ms, then hides, and the
		// refresh indicator is stopped.
		pb_head.setVisibility(View.VISIBLE);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pb_head.setVisibility(View.GONE);
				onLoad();
			}
		}, 2000);
	}

	// 加载更多方法的监听
	@Override
	public void onLoadMore() {
	}

	/**
	 * The footer acts as the "load more" control. With an empty list it only toasts; otherwise it
	 * requests the page after the last item.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.xlistview_footer_content){
			if(circleList.size() == 0)
				toast.initToast("没有学术圈");
			else{
				// The id of the last loaded item acts as the paging cursor; for example, if the
				// last item's id is "28", the request ends with "&id=28".
				String lastID = circleList.get(circleList.size()-1).getId();
				String url = "/appcontroller/getAcademicByPhone?phone="+phoneNum+"&id="+lastID;
				// The flag is cleared before the request's worker thread starts; academicJsonParser's
				// handler adds the page and refreshes the adapter.
				getAcademicFinished = false;
				academicJsonParser(url);
			}
		}
	}

	/**
	 * Opens the comment dialog only when the post's whetherFriend value is "null" or "1"; any
	 * other value shows a friends-only toast. An empty input is rejected with a toast. Other text
	 * is URI-encoded before being handed to comment, so "a b" is passed on as "a%20b".
	 */
	public void showCommentDialog(final int position) {
		if (circleList.get(position).getWhetherFriend().equals("null")	||circleList.get(position).getWhetherFriend().equals("1")) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			LayoutInflater inflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
			final LinearLayout layout1 = (LinearLayout) inflater.inflate(
					R.layout.comment_edittext, null);
			dialog.setView(layout1);
			final EditText et_search = (EditText) layout1
					.findViewById(R.id.comment_et);
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String commentStr = et_search.getText().toString();
							if(commentStr.equals("")){
								toast.initToast("评论不能为空");
							}
							else{
								comment(Uri.encode(commentStr), position);
							}
							
						}
					});
			dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.show();
		} else {
			toast.initToast("只有好友关系才能相互评论");
		}
	}

	/**
	 * Same friendship gate as showCommentDialog, checked on the post at mainlist_position. Here,
	 * position indexes that post's comment list, and reply uses it to find the person being
	 * answered.
	 */
	public void replyComment(final int mainlist_position, final int position) {
		if (circleList.get(mainlist_position).getWhetherFriend().equals("null")
				|| circleList.get(mainlist_position).getWhetherFriend().equals("1")) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			LayoutInflater inflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
			final LinearLayout layout1 = (LinearLayout) inflater.inflate(
					R.layout.comment_edittext, null);
			dialog.setView(layout1);
			final EditText et_search = (EditText) layout1
					.findViewById(R.id.comment_et);
			dialog.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String commentStr = et_search.getText().toString();
							if(commentStr.equals("")){
								toast.initToast("评论回复不能为空");
							}
							else{
								reply(Uri.encode(commentStr), mainlist_position, position);
							}
							
						}
					});
			dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.show();
		} else {
			toast.initToast("只有好友关系才能相互评论");
		}
	}
	
	/**
	 * Asks for confirmation; only the positive button calls cancelHelper with the post id and its
	 * list position.
	 */
	public void deleteAcademicCircle(final String id,final int position) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("是否删除这条学术圈？");
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelHelper(id,position);
					}
				});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}
	
	/**
	 * Hands the URL to whichever installed app handles ACTION_VIEW for an image MIME type.
	 */
	public void zoominImage(String url){
		/**
		 * 描述：打开一个网址.
		 */
		Intent it = new Intent(Intent.ACTION_VIEW);
		Uri mUri = Uri.parse(url);
		it.setDataAndType(mUri, "image/*");
		startActivity(it);
	}
	
	/**
	 * Opens TopicContentActivity, passing the topic id under the "topicID" extra.
	 */
	public void jumpToTopicContent(String topicId){
		Intent intent = new Intent();
		intent.setClass(this, TopicContentActivity.class);
		intent.putExtra("topicID", topicId);
		startActivity(intent);
	}

	/**
	 * Resolves the post id from its list position before posting the comment.
	 */
	public void comment(String content,int position) {
		String circle_id = circleList.get(position).getId();
		commentJsonHelper(content, circle_id, position);
	}
	
	/**
	 * The reply target is identified by the phone number of the commenter who wrote the comment at
	 * position.
	 */
	public void reply(String content,int mainlist_position,int position) {
		String circle_id = circleList.get(mainlist_position).getId();
		String phone = circleList.get(mainlist_position).getCommentsList().get(position).getCommenter().getPhone();
		replyJsonHelper(content, circle_id,mainlist_position, position, phone);
	}
	
	/**
	 * Builds a relative path; academicPicJsonParser prefixes the webSite base address.
	 */
	public void getAcademicPic(){
		String url = "/appcontroller/getUserAcademicBackgroundPic?userId="+ userID;
		academicPicJsonParser(url);
	}
	
	/**
	 * Requests the first page, with no id cursor; footer clicks add the id parameter for later
	 * pages.
	 */
	public void getAcademic(String phoneNum){
		String url = "/appcontroller/getAcademicByPhone?phone="+ phoneNum;
		academicJsonParser(url);
	}
	
	/**
	 * Deletes a post through the server, then removes it from the list. The worker maps "success"
	 * to 1, "notLogin" to 2, "fail" to 3 and an unparsable response to -1. Any other returnType
	 * leaves the message code at its default of 0, which falls into the handler's generic failure
	 * toast.
	 */
	public void cancelHelper(String id,final int position){
		// Bound to the main looper, so handleMessage runs on the UI thread, where the list and
		// adapter may be changed.
		Handler handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					// Removes by the position captured when the delete was requested.
					circleList.remove(position);
					adaptor.notifyDataSetChanged();
				} else if (msg.what == 2) {
					toast.initToast("请登录学术圈");
				} else if (msg.what == -1) {
					toast.initToast("请检查网络连接");
				} else {
					toast.initToast("取消收藏失败");
				}
			}
		};
		
		final String id_final = id;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				String webSite = getResources().getString(R.string.webSite);
				String targetUrl = webSite + "/appcontroller/deleteAcademic";
				String result = jsonHelper.deleteAcademicPOSTString(
						targetUrl, id_final);
				try {
					JSONObject object = new JSONObject(result);
					String returnType = (object.get("returnType")).toString();
					if (returnType.equals("success")) {
						message.what = 1;
					} else if (returnType.equals("notLogin")) {
						message.what = 2;
					} else if (returnType.equals("fail")) {
						message.what = 3;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.what = -1;
				}
				handler.sendMessage(message);
			}
		}).start();

	}
	
	/**
	 * Fetches the background bitmap on a worker thread. On code 1 with a bitmap, the handler
	 * resizes the header to a square as wide as the screen, sets the clickable area to the screen
	 * width minus 35 dp, hides the hint text and shows the image. An IOException gives -1 and a
	 * network toast.
	 */
	public void academicPicJsonParser(String url){
		Handler handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					if(backGroundPic!=null){
						WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		                int screen_width = wm.getDefaultDisplay().getWidth();
						RelativeLayout rl_whole = (RelativeLayout)addHeaderView.findViewById(R.id.rl_replace_whole);
						ViewGroup.LayoutParams lp = rl_whole.getLayoutParams();
						lp.width = screen_width;
						lp.height = screen_width;
						rl_whole.setLayoutParams(lp);
						RelativeLayout rl_replace_background = (RelativeLayout)addHeaderView.findViewById(R.id.rl_click_replace_background);
						ViewGroup.LayoutParams lp_replace = rl_replace_background.getLayoutParams();
						lp_replace.width = screen_width;
						float scale = getResources().getDisplayMetrics().density;
						// Converts 35 dp to pixels, rounding with +0.5. At density 3.0 this gives
						// 105.5, truncated to 105 px, so on a 1080 px wide screen the area is 975
						// px tall.
						int diffpx = (int) (35 * scale + 0.5f);
						lp_replace.height = screen_width-diffpx;
						rl_replace_background.setLayoutParams(lp_replace);
						ImageView backGroundImg = (ImageView)addHeaderView.findViewById(R.id.backGroundPic);
						TextView textview = (TextView)addHeaderView.findViewById(R.id.textView1);
						textview.setVisibility(View.GONE);
						backGroundImg.setImageBitmap(backGroundPic);
					}
				} else if (msg.what == 2) {
					toast.initToast("请登录学术圈");
				} else if (msg.what == -1) {
					toast.initToast("请检查网络连接");
				} else {
					toast.initToast("获取学术圈失败");
				}
			}
		};
		
		final String url_final = url;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				String webSite = getResources().getString(R.string.webSite);
				String targetUrl = webSite + url_final;
				// Cleared before the request. If the helper returns null, the handler's null check
				// skips the header update even though the code is 1.
				backGroundPic = null;
				try {
					backGroundPic = jsonHelper.getHttpGetBitmap(targetUrl);
					message.what = 1;
				} catch (IOException e) {
					e.printStackTrace();
					message.what = -1;
				}
				handler.sendMessage(message);
			}
		}).start();
	}
	
	/**
	 * Sends a like for a post. On "success", the worker marks the item as liked ("1") and
	 * increments its like count string, for example "4" becomes "5", before posting code 1. The
	 * handler then only has to call notifyDataSetChanged.
	 */
	public void likeSomeone(final int position,final String id,final String type){
		Handler handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					adaptor.notifyDataSetChanged();
				} else if (msg.what == 2) {
					toast.initToast("请登录学术圈");
				} else if (msg.what == -1) {
					toast.initToast("请检查网络连接");
				} else {
					toast.initToast("点赞失败");
				}
			}
		};
		
		final String id_final = id;
		final String type_final = type;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				String webSite = getResources().getString(R.string.webSite);
				String targetUrl = webSite + "/appcontroller/likeOperation";
				String result = jsonHelper.likePOSTString(
						targetUrl, id_final,type_final);
				try {
					JSONObject object = new JSONObject(result);
					String returnType = (object.get("returnType")).toString();
					if (returnType.equals("success")) {
						// The item fields are updated on this worker thread before the message is
						// sent, and the adapter redraws when the handler runs.
						circleList.get(position).setAlreadyLiked("1");
						String praiseCnt = circleList.get(position).getLikes();
						// The like count is kept as text, so it is parsed, changed and written
						// back as a string.
						int i = Integer.parseInt(praiseCnt);
						i++;
						circleList.get(position).setLikes(""+i);
						message.what = 1;
					} else if (returnType.equals("notLogin")) {
						message.what = 2;
					} else if (returnType.equals("fail")) {
						message.what = 3;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.what = -1;
				}
				// Marked finished after every attempt, including failures and parse errors.
				getLikeSomeoneFinished = true;
				handler.sendMessage(message);
			}
		}).start();
	}
	
	/**
	 * Asks for confirmation; only the positive button calls dislikeHelper.
	 */
	public void dislikeSomeone(final int position,final String id,final String type){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("是否取消点赞？");
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dislikeHelper(position,id,type);
					}
				});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}
	
	/**
	 * Mirror of likeSomeone and uses the same likeOperation URL; the caller's type argument is
	 * sent as-is. On success, the item is marked not liked ("0") and its count is decreased, for
	 * example "5" becomes "4".
	 */
	public void dislikeHelper(final int position,final String id,final String type){
		Handler handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					adaptor.notifyDataSetChanged();
				}else if (msg.what == 2) {
					toast.initToast("请登录学术圈");
				} else if (msg.what == -1) {
					toast.initToast("请检查网络连接");
				} else {
					toast.initToast("取消点赞失败");
				}
			}
		};
		final String id_final = id;
		final String type_final = type;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				String webSite = getResources().getString(R.string.webSite);
				String targetUrl = webSite + "/appcontroller/likeOperation";
				String result = jsonHelper.likePOSTString(
						targetUrl, id_final,type_final);
				try {
					JSONObject object = new JSONObject(result);
					String returnType = (object.get("returnType")).toString();
					if (returnType.equals("success")) {
						circleList.get(position).setAlreadyLiked("0");
						String praiseCnt = circleList.get(position).getLikes();
						int i = Integer.parseInt(praiseCnt);
						i--;
						circleList.get(position).setLikes(""+i);
						message.what = 1;
					} else if (returnType.equals("notLogin")) {
						message.what = 2;
					} else if (returnType.equals("fail")) {
						message.what = 3;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.what = -1;
				}
				getLikeSomeoneFinished = true;
				handler.sendMessage(message);
			}
		}).start();
	}
	
	/**
	 * Fetches one page of posts. The page is parsed on the worker thread into a list local to this
	 * call, and that list is appended to circleList only in the main-thread handler. Codes: 1
	 * means a page was parsed; 2 means not logged in; 3 means an empty first page or "fail"; 4
	 * means an empty later page; 7 means an "error" with "notHaveAuthority". An "error" with any
	 * other message leaves the code at 0, and a JSONException gives -1; both reach the generic
	 * failure toast.
	 */
	public void academicJsonParser(String url) {
		// Each call has its own batch, so two overlapping requests each append their own items
		// when they finish.
		final ArrayList<FriendCircleModel> loaded = new ArrayList<FriendCircleModel>();
		Handler handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					circleList.addAll(loaded);
					adaptor.notifyDataSetChanged();
				} else if (msg.what == 2) {
					toast.initToast("请登录学术圈");
				} else if (msg.what == 3) {
					toast.initToast("没有学术圈");
				} else if (msg.what == 4) {
					toast.initToast("没有更多的学术圈");
				} else if (msg.what == 7) {
					toast.initToast("你没有权限查看他的学术圈");
				} else {
					toast.initToast("获取学术圈失败");
				}
			}
		};
		
		final String url_final = url;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				String webSite = getResources().getString(R.string.webSite);
				String targetUrl = webSite + url_final;
				String result = jsonHelper.GetJsonObject(targetUrl);
				try {
					JSONObject object = new JSONObject(result);
					String returnType = (object.get("returnType")).toString();
					if (returnType.equals("success")) {
						JSONArray dataArray = object.getJSONArray("data");
						if (dataArray.length() == 0) {
							// circleList.size() decides the message. For example, an empty reply
							// on first open gives 3 ("no circle"), while an empty reply after ten
							// loaded items gives 4 ("no more").
							if(circleList.size() == 0)
								message.what = 3;
							else
								message.what = 4;
						} 
						else {
							// Every key read below must be present, or JSONException ends the
							// loop, and the items parsed before the failing one are not added.
							for (int i = 0; i < (dataArray).length(); i++) {
								FriendCircleModel circleModel = new FriendCircleModel();
								JSONObject item = dataArray.getJSONObject(i);
								String ID = (item.get("id")).toString();
								circleModel.setId(ID);
								String content = (item.get("content")).toString();
								circleModel.setContent(content);
								String type = (item.get("type")).toString();
								// Type "1" is a link post, filled from the nested "link" object;
								// type "0" is a picture post, filled from "picArray". Any other
								// type sets neither group of fields.
								if(type.equals("1")){
									circleModel.setPicArray(null);
									JSONObject linkObj = item.getJSONObject("link");
									String linkID = (linkObj.get("id")).toString();
									circleModel.setLink_ID(linkID);
									String linkImage = (linkObj.get("image")).toString();
									circleModel.setLink_Image(linkImage);
									String linkContent = (linkObj.get("content")).toString();
									circleModel.setLink_Content(linkContent);
									String linkLink = (linkObj.get("link")).toString();
									circleModel.setLink_Link(linkLink);
								}
								else if(type.equals("0")){
									circleModel.setLink_ID(null);
									circleModel.setLink_Image(null);
									circleModel.setLink_Image(null);
									circleModel.setLink_Link(null);
									JSONArray picJSONArray = item.getJSONArray("picArray");
									ArrayList<String> array = new ArrayList<String>();
									for(int j=0;j<picJSONArray.length();j++){
										array.add(picJSONArray.get(j).toString());
										// setPicArray is called inside the loop, so an empty
										// picArray never sets it and the model keeps its own
										// default.
										circleModel.setPicArray(array);
									}
								}
								circleModel.setType(type);
								String uploadTime = (item.get("uploadTime")).toString();
								// The result has one entry for relative days, or two entries (day,
								// then month with a suffix) for older posts.
								ArrayList<String> timeparse = timeDiffHelper(uploadTime);
								circleModel.setUploadDate_day(timeparse.get(0));
								//如果为“今天”、“昨天”、“前天”就没有月份
								if(timeparse.size()>1)
									circleModel.setUploadDate_month(timeparse.get(1));
								else
									circleModel.setUploadDate_month("");
								String uploaderType = (item.get("uploaderType")).toString();
								circleModel.setUploaderType(uploaderType);
								// Uploader type "1" carries an "admin" string, and "0" carries a
								// nested "uploader" person object; any other value sets neither
								// field.
								if(uploaderType.equals("1")){
									String admin = (item.get("admin")).toString();
									circleModel.setAdmin(admin);
									circleModel.setUploaderModel(null);
								}
								else if(uploaderType.equals("0")){
									circleModel.setAdmin(null);
									JSONObject uploadObj = item.getJSONObject("uploader");
									personModel uploader = setPersonModel(uploadObj);
									circleModel.setUploaderModel(uploader);
								}
								JSONArray commentArray = item.getJSONArray("comments");
								// An empty comments array is stored as null; the comment and reply
								// handlers create a new list when they find null.
								if(commentArray.length() == 0){
									circleModel.setCommentsList(null);
								}
								else{
									ArrayList<commentModel> commentList = new ArrayList<commentModel>();
									for(int j=0;j<commentArray.length();j++){
										JSONObject commentItem = commentArray.getJSONObject(j);
										commentModel comments = new commentModel();
										JSONObject commenterObj = commentItem.getJSONObject("commenter");
										personModel commenter = setPersonModel(commenterObj);
										comments.setCommenter(commenter);
										// A JSON null converts to the text "null", which is how a
										// top-level comment without a reply target is detected.
										String commentToStr = (commentItem.get("commentTo")).toString();
										if(commentToStr!=null && !commentToStr.equals("null")){
											JSONObject commentToObj = commentItem.getJSONObject("commentTo");
											personModel commentTo = setPersonModel(commentToObj);
											comments.setCommentTo(commentTo);
										}
										else{
											comments.setCommentTo(null);
										}
										String commentTime = (commentItem.get("commentTime")).toString();
										comments.setCommentTime(commentTime);
										String commentContent = (commentItem.get("content")).toString();
										comments.setContent(commentContent);
										commentList.add(comments);
									}
									circleModel.setCommentsList(commentList);
								}
								String likes = (item.get("likes")).toString();
								circleModel.setLikes(likes);
								String alreadyLiked = (item.get("alreadyLiked")).toString();
								circleModel.setAlreadyLiked(alreadyLiked);
								String priority = (item.get("priority")).toString();
								circleModel.setPriority(priority);
								String whetherFriend = (item.get("whetherFriend")).toString();
								circleModel.setWhetherFriend(whetherFriend);
								loaded.add(circleModel);
							}
							message.what = 1;
						}

					} else if (returnType.equals("notLogin")) {
						message.what = 2;
					} else if (returnType.equals("error")) {
						String errorMsg = (object.get("errorMsg")).toString();
						if(errorMsg.equals("notHaveAuthority")){
							message.what = 7;
						}
					}  else if (returnType.equals("fail")) {
						message.what = 3;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.what = -1;
				}
				// Marked finished whatever the outcome, just before the message is sent.
				getAcademicFinished = true;
				handler.sendMessage(message);
			}
		}).start();
	}
	
	/**
	 * Only delegates; the collect request and its toasts live in collectJsonHelper.
	 */
	public void collect(final String linkID){
		collectJsonHelper(linkID);
	}
	
	//用post参数的方式
		public void commentJsonHelper(final String content,final String circle_id,final int position) {
			// Posts a top-level comment. On success, the worker builds the new comment locally
			// from the stored login values instead of reading it from the response. The handler
			// appends it to the post's comment list, creating the list if it was null, and
			// refreshes the adapter. Code 2 gives a login toast; every other code gives the
			// comment-failed toast.
			Handler handler = new Handler(getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg.what == 1) {
						ArrayList<commentModel> commentList = circleList.get(position).getCommentsList();
						if(commentList == null){
							commentList = new ArrayList<commentModel>();
						}
						commentList.add((commentModel) msg.obj);
						circleList.get(position).setCommentsList(commentList);
						adaptor.notifyDataSetChanged();
					} else if (msg.what == 2) {
						toast.initToast("请登录学术圈");
					} else{
						toast.initToast("评论失败");
					}
				}
			};
			final String content_final = content;
			final String circle_id_final = circle_id;
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message message = new Message();
					String webSite = getResources().getString(R.string.webSite);
					String targetUrl = webSite + "/appcontroller/addAcademicComment";
					String result = jsonHelper.commentPOSTString(
							targetUrl, content_final,circle_id_final);
					try {
						JSONObject object = new JSONObject(result);
						String returnType = (object.get("returnType")).toString();
						if (returnType.equals("success")) {
							commentModel model = new commentModel();
							model.setContent(content);
							// The commenter is built from values jsonHelper reads under the stored
							// login keys.
							String commenter_userID = jsonHelper.read("userLoginID");
							String commenter_userName = jsonHelper.read("userLoginName");
							String commenter_userNickName = jsonHelper.read("userLoginNickName");
							String commenter_userPhoneNum = jsonHelper.read("userPhoneNumber");
							personModel commentermodel = new personModel();
							commentermodel.setID(commenter_userID);
							commentermodel.setNickname(commenter_userNickName);
							// A stored name of "null" text is saved as a real null, so display
							// code can fall back to the nickname.
							if(commenter_userName.equals("null"))
								commentermodel.setName(null);
							else
								commentermodel.setName(commenter_userName);
							commentermodel.setPhone(commenter_userPhoneNum);
							model.setCommenter(commentermodel);
							model.setCommentTo(null);
							message.obj = model;
							message.what = 1;
						} else if (returnType.equals("notLogin")) {
							message.what = 2;
						} else if (returnType.equals("fail")) {
							message.what = 3;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						message.what = -1;
					}
					handler.sendMessage(message);
				}
			}).start();
		}
		
		//用post参数的方式
		public void replyJsonHelper(final String content,final String circle_id,final int mainlist_position,final int position,final String phone) {
			// Posts a reply to the comment at position in the post at mainlist_position. On
			// success, the worker builds the new comment locally. Its commentTo person carries
			// only a display name, taken from the replied-to comment's author. The handler appends
			// the reply to the post's list, the same way the comment handler does.
			Handler handler = new Handler(getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg.what == 1) {
						ArrayList<commentModel> commentList = circleList.get(mainlist_position).getCommentsList();
						if(commentList == null){
							commentList = new ArrayList<commentModel>();
						}
						commentList.add((commentModel) msg.obj);
						circleList.get(mainlist_position).setCommentsList(commentList);
						adaptor.notifyDataSetChanged();
					} else if (msg.what == 2) {
						toast.initToast("请登录学术圈");
					} else{
						toast.initToast("评论失败");
					}
				}
			};
			final String content_final = content;
			final String circle_id_final = circle_id;
			final String replyee_phone = phone;
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message message = new Message();
					String webSite = getResources().getString(R.string.webSite);
					String targetUrl = webSite + "/appcontroller/addAcademicComment";
					String result = jsonHelper.replyPOSTString(
							targetUrl, content_final,circle_id_final,replyee_phone);
					try {
						JSONObject object = new JSONObject(result);
						String returnType = (object.get("returnType")).toString();
						if (returnType.equals("success")) {
							// The comment being answered is read from the post's current comment
							// list, on this worker thread.
							ArrayList<commentModel> commentList = circleList.get(mainlist_position).getCommentsList();
							if(commentList == null){
								commentList = new ArrayList<commentModel>();
							}
							commentModel model = new commentModel();
							model.setContent(content);
							String commenter_userID = jsonHelper.read("userLoginID");
							String commenter_userName = jsonHelper.read("userLoginName");
							String commenter_userNickName = jsonHelper.read("userLoginNickName");
							String commenter_userPhoneNum = jsonHelper.read("userPhoneNumber");
							personModel commentermodel = new personModel();
							commentermodel.setID(commenter_userID);
							commentermodel.setNickname(commenter_userNickName);
							commentermodel.setName(commenter_userName.equals("null") ? null : commenter_userName);
							commentermodel.setPhone(commenter_userPhoneNum);
							model.setCommenter(commentermodel);
							personModel commenteemodel = new personModel();
							//publisher to reply
							commentModel replyeeModel = commentList.get(position);
							if(replyeeModel!=null){
								String replyeeName = replyeeModel.getCommenter().getName();
								String replyeeNickName = replyeeModel.getCommenter().getNickname();
								// Uses the replied-to author's name unless it is null, empty or
								// the text "null"; in that case the nickname is used.
								if(replyeeName!=null && !replyeeName.equals("") && !replyeeName.equals("null")){
									commenteemodel.setName(replyeeName);
								}
								else{
									commenteemodel.setName(replyeeNickName);
								}
								model.setCommentTo(commenteemodel);
							}
							else{
								model.setCommentTo(null);
							}
							message.obj = model;
							message.what = 1;
						} else if (returnType.equals("notLogin")) {
							message.what = 2;
						} else if (returnType.equals("fail")) {
							message.what = 3;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						message.what = -1;
					}
					handler.sendMessage(message);
				}
			}).start();
		}
	
	//用post参数的方式
		public void collectJsonHelper(final String linkID) {
			// Sends a collect request for a link and only shows toasts. The code mapping is the
			// same as in the other requests: 1 is collected, 2 is a login toast, and anything else
			// is a failure toast.
			Handler handler = new Handler(getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg.what == 1) {
						toast.initToast("已收藏");
					} else if (msg.what == 2) {
						toast.initToast("请登录学术圈");
					} else {
						toast.initToast("收藏失败");
					}
				}
			};
			final String linkID_final = linkID;
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message message = new Message();
					String webSite = getResources().getString(R.string.webSite);
					String targetUrl = webSite + "/appcontroller/collectLink";
					String result = jsonHelper.collectPOSTString(
							targetUrl, linkID_final);
					try {
						JSONObject object = new JSONObject(result);
						String returnType = (object.get("returnType")).toString();
						if (returnType.equals("success")) {
							message.what = 1;
						} else if (returnType.equals("notLogin")) {
							message.what = 2;
						} else if (returnType.equals("fail")) {
							message.what = 3;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						message.what = -1;
					}
					// The collect request also sets the like-finished flag.
					getLikeSomeoneFinished = true;
					handler.sendMessage(message);
				}
			}).start();
		}
	
	/**
	 * Turns an upload time in "yyyy-MM-dd HH:mm:ss" form into display text. It counts whole
	 * elapsed 24-hour periods, not calendar days. 0 gives "today", 1 gives "yesterday" and 2 gives
	 * "the day before"; otherwise the day and the month are cut out of the original string.
	 */
	private ArrayList<String> timeDiffHelper(String uploadTime){
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式  
		Date now = new Date();
		Date uploadtime = null;
		try {
			uploadtime = df.parse(uploadTime);
		} catch (ParseException e) {
			e.printStackTrace();
		} 
		// Integer division by 86,400,000 ms. For example, 50 hours is 180,000,000 ms, which gives
		// 2 and so "the day before". 9 hours gives 0 and so "today", even if the post was made
		// before midnight.
		long day = (now.getTime()-uploadtime.getTime())/(24*60*60*1000);
		ArrayList<String> result = new ArrayList<String>(); 
		if(day<1){
			result.add("今天");
		}
		else if(day<2){
			result.add("昨天");
		}
		else if(day<3){
			result.add("前天");
		}
		else{
			// The text between the first and second dashes is the month, and the text between the
			// second dash and the space is the day. Leading zeros are kept, so month "03" is shown
			// as "03月".
			int dash1 = uploadTime.indexOf("-");
			int dash2 = uploadTime.indexOf("-", dash1+1);
			int spaceIndex = uploadTime.indexOf(" ",dash2);
			String date_month = uploadTime.substring(dash1+1,dash2);
			String date_day = uploadTime.substring(dash2+1,spaceIndex);
			result.add(date_day);
			result.add(date_month+"月");
		}
		return result;
	}
	
	/**
	 * Copies a person object field by field. A missing key throws JSONException, which ends the
	 * caller's parse with code -1. A JSON null name becomes a real null, while the other fields go
	 * through toString, so a JSON null there becomes the text "null".
	 */
	private personModel setPersonModel(JSONObject obj) throws JSONException{
		personModel model = new personModel();
		String id = (obj.get("id")).toString();
		model.setID(id);
		Object nameValue = obj.get("name");
		if(nameValue == JSONObject.NULL)
			model.setName(null);
		else
			model.setName(obj.get("name").toString());
		String phone = (obj.get("phone")).toString();
		model.setPhone(phone);
		String sex = (obj.get("sex")).toString();
		model.setSex(sex);
		String cityFather = (obj.get("cityFather")).toString();
		model.setCityFather(cityFather);
		String city = (obj.get("city")).toString();
		model.setCity(city);
		String cityId = (obj.get("cityId")).toString();
		model.setCityID(cityId);
		String role = (obj.get("role")).toString();
		model.setRole(role);
		String workingPlace = (obj.get("workingPlace")).toString();
		model.setWorkingPlace(workingPlace);
		String nickname = (obj.get("nickname")).toString();
		model.setNickname(nickname);
		String mail = (obj.get("mail")).toString();
		model.setMail(mail);
		return model;
	}
	
	/**
	 * Reads the "cookie" entry from the private "cookieStore" preferences, defaulting to an empty
	 * string.
	 */
	private void getCookie(){
		SharedPreferences pref = getSharedPreferences("cookieStore", MODE_PRIVATE);
		cookieStr = pref.getString("cookie", "");
	}
	
	/**
	 * Reports whether the last like, unlike or collect worker has finished.
	 */
	public boolean getLikeFinished(){
		return getLikeSomeoneFinished;
	}
	
	public boolean getLikeSucess(){
		return isLikeSucess;
	}
	/**
	 * Lets a caller reset the finished flag before starting a new like request.
	 */
	public void setLikeFinished(boolean isFinished){
		this.getLikeSomeoneFinished = isFinished;
	}
	
	/**
	 * Sets the like-success flag.
	 */
	public void setLikeSucess(boolean isSucess){
		this.isLikeSucess = isSucess;
	}
}
