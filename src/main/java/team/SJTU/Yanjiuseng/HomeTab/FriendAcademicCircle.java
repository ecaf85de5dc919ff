/*
 * Shows one user's academic circle feed inside a fragment. It fetches posts for the phone number
 * passed in its arguments, parses them into FriendCircleModel objects, and feeds them to a
 * FriendCircleAdapter in an XListView with a profile header. Each network action (feed pages,
 * background picture, like, unlike, comment, reply, delete, collect) runs on a new Thread. It
 * reports back through a Handler bound to the main looper, whose handleMessage updates circleList,
 * refreshes the adapter or shows a toast. Views are built only after the first feed page succeeds,
 * and that success then starts the background picture request.
 */
package team.SJTU.Yanjiuseng.HomeTab;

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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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

import team.SJTU.Yanjiuseng.Helper.CustomProgressDialog;
import team.SJTU.Yanjiuseng.Helper.CustomToast;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleAdapter.FriendCircleAdapter;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel.FriendCircleModel;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel.commentModel;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel.personModel;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleView.XListView;
import team.SJTU.Yanjiuseng.MessageTab.Topic.TopicContent;
import team.SJTU.Yanjiuseng.R;

public class FriendAcademicCircle extends Fragment implements XListView.IXListViewListener, View.OnClickListener {
	/**
	 * Request helper built around this fragment. Every HTTP call, JSON string fetch and stored
	 * login value in this class goes through it.
	 */
	private AcademicJsonHelper jsonHelper = new AcademicJsonHelper(this);
	/**
	 * Becomes true after each feed request ends, whatever the outcome. The footer click sets it
	 * back to false when it starts a load-more request.
	 */
	private boolean getAcademicFinished = false;
	private CustomToast toast = new CustomToast(this);
	private XListView mListView;
	/**
	 * The one list of posts on screen. The adapter is built over this same reference, so changes
	 * here only need notifyDataSetChanged. Worker threads read its size and change like fields in
	 * it, while the main thread adds and removes entries.
	 */
	private ArrayList<FriendCircleModel> circleList = new ArrayList<FriendCircleModel>();
	private FriendCircleAdapter adaptor;
	private Bitmap backGroundPic = null;
	/**
	 * Created in initialView, so it stays null until the first feed page has loaded.
	 */
	private Handler mHandler;
	private View circleView;// 主布局
	private String cookieStr = "";
	private ProgressBar pb_head;
	/**
	 * Set to true by the like, unlike and collect workers once their request ends. Outside code
	 * reads it through getLikeFinished and resets it through setLikeFinished.
	 */
	private boolean getLikeSomeoneFinished = false;
	private RelativeLayout mReplaceBackground;// 替换背景
	SelectPicPopupWindow menuWindow;// 显示弹框
	private View addHeaderView;
	private boolean isLikeSucess = false;
	private LayoutInflater friendInflater;
	private String phoneNum = "";
	private String nickName = "";
	private String name = "";
	private String userID = "";
	/**
	 * Login ID of the current user. Compared with userID to decide whether the viewed circle is
	 * the user's own.
	 */
	private String ownerID = "";
	private Boolean isOwner = false;
	private CustomProgressDialog progressDialog = new CustomProgressDialog(this, "正在获取学术圈动态", "请稍后.......", true, true);
	/**
	 * Milliseconds the progress dialog stays up at most before the watchdog thread in
	 * showProgressDialog dismisses it.
	 */
	private int timeOutInterval = 10000;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the layout is inflated here. The list, header and adapter are wired later by
		// initialView, once the first page of posts has arrived.
		circleView = inflater.inflate(R.layout.fragment_friend_academic_circle, container, false);
		this.phoneNum = getArguments().getString("phoneNum");
		this.nickName = getArguments().getString("userLoginNickName");
		this.name = getArguments().getString("name");
		this.userID = getArguments().getString("userID");
		// isOwner is true only when the stored login ID equals the userID argument. The adapter
		// receives this flag.
		this.ownerID = jsonHelper.read("userLoginID");
		if (ownerID.equals(userID)) {
			isOwner = true;
		} else {
			isOwner = false;
		}
		friendInflater = inflater;
		// circleList is a field, so it can still hold posts from an earlier view creation;
		// clearing it makes the first fetch start from an empty list.
		circleList.clear();
		// Starts the first-page request (flag 1). Its handler later calls initialView and
		// getAcademicPic.
		getAcademic(phoneNum);// 调用api获取数据
		showProgressDialog();// 显示进度框
		return circleView;
	}

	/**
	 * Wires the header, footer, adapter and listeners onto the XListView. It must run only after
	 * circleList holds the first page, and only once, because each call adds another header and
	 * footer view.
	 */
	private void initialView(LayoutInflater inflater) {
		mHandler = new Handler();
		mListView = (XListView) circleView.findViewById(R.id.ll_main_listView);
		pb_head = (ProgressBar) circleView.findViewById(R.id.pb_head);
		addHeaderView = inflater.inflate(R.layout.head_listview, null);
		mReplaceBackground = (RelativeLayout) addHeaderView.findViewById(R.id.rl_click_replace_background);
		TextView tv = (TextView) addHeaderView.findViewById(R.id.textView1);
		tv.setVisibility(View.GONE);
		TextView headName = (TextView) addHeaderView.findViewById(R.id.head_listName);
		// Shows the real name when one is present and not empty; otherwise it falls back to the
		// nickname.
		if (name != null && !name.equals("")) {
			headName.setText(name);
		} else {
			headName.setText(nickName);
		}
		String targetUrl = getResources().getString(R.string.webSite);
		// The avatar URL is built from the phone number of the viewed user, not from the logged-in
		// user.
		String headPicHead = targetUrl + "/appcontroller/getUserHeadPicByPhone?phone=" + this.phoneNum;
		ImageView headImage = (ImageView) addHeaderView.findViewById(R.id.iv_head_img);
		final ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(headPicHead, headImage, new SimpleImageLoadingListener() {
			// Records whether a cached copy of the avatar existed when loading began, so that
			// onLoadingComplete can tell whether the shown image may be a stale cached one.
			boolean cacheFound;

			@Override
			public void onLoadingStarted(String url, View view) {
				// Looks in the memory cache first. The disk cache is checked only when memory
				// holds no entry for the URL.
				List<String> memCacheKeys = MemoryCacheUtils.findCacheKeysForImageUri(url, ImageLoader.getInstance()
						.getMemoryCache());
				cacheFound = !memCacheKeys.isEmpty();
				if (!cacheFound) {
					File cache = DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache());
					if (cache != null) {
						cacheFound = cache.exists();
					}
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// 缓存中已有旧图时清除缓存并重新加载
				if (cacheFound) {
					MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
					DiskCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getDiskCache());
					ImageLoader.getInstance().displayImage(imageUri, (ImageView) view);
				}
			}
		});
		// The footer acts as the "load more" button. Its click is handled in onClick and not
		// through onLoadMore.
		View addFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		RelativeLayout rlFootView = (RelativeLayout) addFooterView.findViewById(R.id.xlistview_footer_content);
		mReplaceBackground.setOnClickListener(this);
		mListView.addHeaderView(addHeaderView);
		mListView.addFooterView(addFooterView);
		rlFootView.setOnClickListener(this);
		// The adapter receives the fragment itself so that rows can call back into comment, reply,
		// like, delete, collect and navigation methods here.
		adaptor = new FriendCircleAdapter(getActivity().getApplicationContext(), this, circleList, isOwner);
		mListView.setAdapter(adaptor);
		mListView.setXListViewListener(this);
	}

	/*
	 * 显示进度框
	 */
	private void showProgressDialog() {
		// A background watchdog dismisses the dialog once timeOutInterval has passed. It wakes
		// every 200 ms, so with 10000 ms it polls about 50 times. Data handlers may dismiss the
		// dialog earlier; the watchdog dismisses it again regardless.
		progressDialog.showDialog();
		new Thread() {
			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
				Boolean freshCountDown = false;
				while (!freshCountDown) {
					try {
						Thread.sleep(200);
						long endTime = System.currentTimeMillis();
						long time = endTime - startTime;
						// Elapsed time is measured from thread start, so with timeOutInterval at
						// 10000 the dialog closes at the first check at or after 10 seconds.
						if (time < timeOutInterval) {
							continue;
						} else {
							progressDialog.dismissDialog();
							freshCountDown = true;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Ends both the pull-to-refresh and the load-more states of the XListView.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh only shows the header spinner for 2000 ms and then resets the list
		// state. circleList is not fetched again here.
		pb_head.setVisibility(View.VISIBLE);
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				pb_head.setVisibility(View.GONE);
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.xlistview_footer_content:
			// With no posts there is no last ID to page from, so the user only gets a toast.
			if (circleList.size() == 0) {
				toast.initToast("没有学术圈");
			} else {
				// Paging uses the ID of the last post currently shown. The server receives it as
				// the id parameter, and the result is appended in academicJsonParser with flag 2.
				String lastID = circleList.get(circleList.size() - 1).getId();
				showProgressDialog();
				academicJsonParser("/appcontroller/getAcademicByPhone?phone=" + phoneNum + "&id=" + lastID, 2);
				getAcademicFinished = false;
			}
			break;
		}
	}

	// 评论dialog
	public void showCommentDialog(final int position) {
		// Commenting is allowed when whetherFriend is "1" or the text "null" (how a JSON null
		// becomes a string). Any other value only shows the "friends only" toast.
		if (circleList.get(position).getWhetherFriend().equals("null") || circleList.get(position).getWhetherFriend().equals("1")) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			LinearLayout layout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService("layout_inflater"))
					.inflate(R.layout.comment_edittext, null);
			dialog.setView(layout);
			final EditText et_search = (EditText) layout.findViewById(R.id.comment_et);
			dialog.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String commentStr = et_search.getText().toString();
					// Only a completely empty text is rejected. The text is then URL-encoded with
					// Uri.encode before it is sent, so spaces and non-ASCII characters reach the
					// request helper already escaped.
					if (commentStr.equals("")) {
						toast.initToast("评论不能为空");
					} else {
						comment(Uri.encode(commentStr), position);
					}
				}
			});

			dialog.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.show();
		} else {
			toast.initToast("只有好友关系才能相互评论");
		}
	}

	// 回复评论
	public void replyComment(final int mainlist_position, final int position) {
		// Uses the same friendship rule as showCommentDialog, applied to the post at
		// mainlist_position. position is the index of the comment being answered within that
		// post's comment list.
		if (circleList.get(mainlist_position).getWhetherFriend().equals("null") || circleList.get(mainlist_position).getWhetherFriend().equals("1")) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			LinearLayout layout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService("layout_inflater"))
					.inflate(R.layout.comment_edittext, null);
			dialog.setView(layout);
			final EditText et_search = (EditText) layout.findViewById(R.id.comment_et);
			dialog.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String commentStr = et_search.getText().toString();
					if (commentStr.equals("")) {
						toast.initToast("评论回复不能为空");
					} else {
						// Passes both indexes on, so reply can find the post and the phone of the
						// comment's author.
						reply(Uri.encode(commentStr), mainlist_position, position);
					}
				}
			});

			dialog.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.show();
		} else {
			toast.initToast("只有好友关系才能相互评论");
		}
	}

	// 删除学术圈
	public void deleteAcademicCircle(final String id, final int position) {
		// Asks for confirmation first. Only the positive button sends the delete request through
		// cancelHelper.
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle("是否删除这条学术圈？");
		dialog.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cancelHelper(id, position);
			}
		});
		dialog.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}

	/*
	 * 原图查看
	 */
	public void zoominImage(String url) {
		// Hands the picture URL to whichever installed app handles image viewing. If none does,
		// startActivity throws ActivityNotFoundException.
		Intent it = new Intent(Intent.ACTION_VIEW);
		Uri mUri = Uri.parse(url);
		it.setDataAndType(mUri, "image/*");
		startActivity(it);
	}

	/*
	 * 话题跳转
	 */
	public void jumpToTopicContent(String topicId) {
		// Replaces the content of the R.id.fl_home container with a TopicContent fragment, which
		// receives the topic ID as its topicID argument.
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		TopicContent nextFrag = new TopicContent();
		Bundle bundle = new Bundle();
		bundle.putString("topicID", topicId);
		nextFrag.setArguments(bundle);
		ft.replace(R.id.fl_home, nextFrag);
		// Putting the transaction on the back stack lets the Back button return to this circle.
		ft.addToBackStack("TopicContent");
		ft.commit();
	}

	public void comment(String content, int position) {
		// Resolves the list index to the server ID of the post before the request is made.
		String circle_id = circleList.get(position).getId();
		commentJsonHelper(content, circle_id, position);
	}

	public void reply(String content, int mainlist_position, int position) {
		String circle_id = circleList.get(mainlist_position).getId();
		// The replied-to comment is read from the post's comment list; its author's phone
		// identifies the reply target in the request.
		commentModel replyee = circleList.get(mainlist_position).getCommentsList().get(position);
		String phone = replyee.getCommenter().getPhone();
		replyJsonHelper(content, circle_id, mainlist_position, position, phone);
	}

	public void getAcademicPic() {
		// Background picture is requested by user ID, while the feed is requested by phone number.
		academicPicJsonParser("/appcontroller/getUserAcademicBackgroundPic?userId=" + userID);
	}

	public void getAcademic(String phoneNum) {
		// Flag 1 marks this as the first-page load, whose success builds the views.
		academicJsonParser("/appcontroller/getAcademicByPhone?phone=" + phoneNum, 1);
	}

	// 删除帮助器
	public void cancelHelper(final String id, final int position) {
		// The Handler is bound to the main looper, so handleMessage runs on the UI thread. The
		// network call and JSON parsing run on the new Thread below.
		Handler handler = new Handler(getActivity().getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					// Removes by the index captured when the dialog was shown, not by ID.
					circleList.remove(position);
					adaptor.notifyDataSetChanged();
				} else if (msg.what == 2) {
					toast.initToast("请登录学术圈");
				} else if (msg.what == -1) {
					toast.initToast("请检查网络连接");
				} else {
					toast.initToast("删除学术圈状态失败");
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				// what stays 0 when returnType is none of the known values, which lands in the
				// generic failure branch. -1 is used for any result that is not valid JSON.
				Message message = new Message();
				String targetUrl = getResources().getString(R.string.webSite);
				targetUrl = targetUrl + "/appcontroller/deleteAcademic";
				// Sends the post ID to /appcontroller/deleteAcademic; the reply is expected to be
				// a JSON object with a returnType field.
				String result = jsonHelper.deleteAcademicPOSTString(targetUrl, id);
				try {
					JSONObject obj = new JSONObject(result);
					String returnType = obj.get("returnType").toString();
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

	public void academicPicJsonParser(final String url) {
		Handler handler = new Handler(getActivity().getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					// Applies the picture only when a bitmap arrived and the fragment is still
					// attached to an activity. The progress dialog is dismissed either way.
					if (backGroundPic != null && getActivity() != null) {
						WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
						// Makes the header square at full screen width.
						int screen_width = wm.getDefaultDisplay().getWidth();
						RelativeLayout rl_whole = (RelativeLayout) addHeaderView.findViewById(R.id.rl_replace_whole);
						ViewGroup.LayoutParams lp = rl_whole.getLayoutParams();
						lp.width = screen_width;
						lp.height = screen_width;
						rl_whole.setLayoutParams(lp);

						RelativeLayout rl_replace_background = (RelativeLayout) addHeaderView
								.findViewById(R.id.rl_click_replace_background);
						ViewGroup.LayoutParams lp_replace = rl_replace_background.getLayoutParams();
						lp_replace.width = screen_width;
						float scale = getActivity().getResources().getDisplayMetrics().density;
						// Converts 35 dp to pixels, rounded. With density 2.0 this is 70.5,
						// truncated to 70, so on a 1080 px wide screen the click area becomes 1080
						// by 1010 px.
						int diffpx = (int) (35 * scale + 0.5f);
						lp_replace.height = screen_width - diffpx;
						rl_replace_background.setLayoutParams(lp_replace);
						ImageView backGroundImg = (ImageView) addHeaderView.findViewById(R.id.backGroundPic);
						TextView tv = (TextView) addHeaderView.findViewById(R.id.textView1);
						tv.setVisibility(View.GONE);
						backGroundImg.setImageBitmap(backGroundPic);
					}
					progressDialog.dismissDialog();
				} else if (msg.what == 2) {
					toast.initToast("请登录学术圈");
				} else if (msg.what == -1) {
					toast.initToast("请检查网络连接");
				} else {
					toast.initToast("获取学术圈失败");
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				String targetUrl = getResources().getString(R.string.webSite);
				targetUrl = targetUrl + url;
				// Cleared before the download, so a failed request leaves it null and the handler
				// skips the layout change.
				backGroundPic = null;
				try {
					// Only an IOException maps to -1. Any returned bitmap, including null, yields
					// what 1.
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

	/*
	 * 点赞功能
	 */
	public void likeSomeone(final int position, final String id, final String type) {
		Handler handler = new Handler(getActivity().getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The model was already updated on the worker thread, so the handler only has to
				// redraw.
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
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				String targetUrl = getResources().getString(R.string.webSite);
				targetUrl = targetUrl + "/appcontroller/likeOperation";
				// Sends the post ID and the caller's type to /appcontroller/likeOperation.
				String result = jsonHelper.likePOSTString(targetUrl, id, type);
				try {
					JSONObject obj = new JSONObject(result);
					String returnType = obj.get("returnType").toString();
					if (returnType.equals("success")) {
						// On success the local model is marked liked and its count is raised by
						// one without another fetch: a likes value of "5" becomes "6".
						circleList.get(position).setAlreadyLiked("1");
						String praiseCnt = circleList.get(position).getLikes();
						int i = Integer.parseInt(praiseCnt);
						i++;
						circleList.get(position).setLikes(i + "");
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
				// Marks the request as finished after every outcome, before the result reaches the
				// UI thread.
				getLikeSomeoneFinished = true;
				handler.sendMessage(message);
			}
		}).start();

	}

	/*
	 * 取消点赞
	 */
	public void dislikeSomeone(final int position, final String id, final String type) {
		// Unliking asks for confirmation, while liking in likeSomeone happens at once.
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle("是否取消点赞？");
		dialog.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dislikeHelper(position, id, type);
			}
		});
		dialog.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();

	}

	/*
	 * 取消点赞帮助器
	 */
	public void dislikeHelper(final int position, final String id, final String type) {
		Handler handler = new Handler(getActivity().getMainLooper()) {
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
					toast.initToast("取消点赞失败");
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				String targetUrl = getResources().getString(R.string.webSite);
				targetUrl = targetUrl + "/appcontroller/likeOperation";
				// Uses the same likeOperation endpoint as likeSomeone. Only the caller-supplied
				// type and the local update that follows differ.
				String result = jsonHelper.likePOSTString(targetUrl, id, type);
				try {
					JSONObject obj = new JSONObject(result);
					String returnType = obj.get("returnType").toString();
					if (returnType.equals("success")) {
						// On success the post is marked not liked and the count drops by one, so
						// "6" becomes "5".
						circleList.get(position).setAlreadyLiked("0");
						String praiseCnt = circleList.get(position).getLikes();
						int i = Integer.parseInt(praiseCnt);
						i--;
						circleList.get(position).setLikes(i + "");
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

	public void academicJsonParser(final String url, final int flag) {// flag==1，首次加载；flag==2，加载更多
		// Parsed posts gather in this separate list on the worker thread. They join circleList
		// only on the UI thread and only when the whole page parsed, so a JSON error part-way
		// through adds nothing.
		final ArrayList<FriendCircleModel> loaded = new ArrayList<FriendCircleModel>();
		Handler handler = new Handler(getActivity().getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					// New posts are appended in server order. With flag 1 this is the first page,
					// which triggers view setup and then the background picture request. The
					// picture handler dismisses the progress dialog for that path.
					circleList.addAll(loaded);
					if (flag == 1) {
						initialView(friendInflater);
						getAcademicPic();
					} else if (flag == 2) {
						adaptor.notifyDataSetChanged();
						progressDialog.dismissDialog();
					}
				} else if (msg.what == 2) {
					toast.initToast("请登录学术圈");
				} else if (msg.what == 3) {
					toast.initToast("没有学术圈");
				} else if (msg.what == 4) {
					toast.initToast("没有更多的学术圈");
				} else if (msg.what == 7) {// 无权限
					toast.initToast("你没有权限查看他的学术圈");
					progressDialog.dismissDialog();
				} else if (msg.what == 8) {// 未关注
					toast.initToast("你必须关注他才能查看他的学术圈");
					progressDialog.dismissDialog();
				} else if (msg.what == -1) {
					toast.initToast("请检查网络连接");
				} else {
					toast.initToast("获取学术圈失败");
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				String targetUrl = getResources().getString(R.string.webSite);
				targetUrl = targetUrl + url;
				// The server is expected to return a JSON object whose returnType is "success",
				// "notLogin", "error" or "fail". Any other value leaves what at 0, which shows the
				// generic failure toast.
				String result = jsonHelper.GetJsonObject(targetUrl);
				try {
					JSONObject object = new JSONObject(result);
					String returnType = object.get("returnType").toString();
					if (returnType.equals("success")) {
						JSONArray dataArray = object.getJSONArray("data");
						// An empty data array means "no posts" when nothing is shown yet (what 3),
						// and "no more posts" after earlier pages (what 4).
						if (dataArray.length() == 0) {
							if (circleList.size() == 0) {
								message.what = 3;
							} else {
								message.what = 4;
							}
						} else {
							for (int i = 0; i < dataArray.length(); i++) {
								FriendCircleModel circleModel = new FriendCircleModel();
								JSONObject item = dataArray.getJSONObject(i);
								String ID = item.get("id").toString();
								circleModel.setId(ID);// id
								String content = item.get("content").toString();
								circleModel.setContent(content);// content
								String type = item.get("type").toString();
								// Type "1" is a shared link post described by the nested link
								// object. Type "0" is a picture post with a picArray of URLs. A
								// missing nested key throws JSONException, which turns the page
								// into what -1.
								if (type.equals("1")) {
									circleModel.setPicArray(null);
									JSONObject linkObj = item.getJSONObject("link");
									String linkID = linkObj.get("id").toString();
									circleModel.setLink_ID(linkID);// link_id
									String linkImage = linkObj.get("image").toString();
									circleModel.setLink_Image(linkImage);// link_image
									String linkContent = linkObj.get("content").toString();
									circleModel.setLink_Content(linkContent);// link_content
									String linkLink = linkObj.get("link").toString();
									circleModel.setLink_Link(linkLink);// link_link
								} else if (type.equals("0")) {
									circleModel.setLink_ID(null);
									circleModel.setLink_Image(null);
									circleModel.setLink_Image(null);
									circleModel.setLink_Link(null);
									JSONArray picJSONArray = item.getJSONArray("picArray");
									ArrayList<String> array = new ArrayList<String>();
									for (int j = 0; j < picJSONArray.length(); j++) {
										array.add(picJSONArray.get(j).toString());
										circleModel.setPicArray(array);
									}
								}
								circleModel.setType(type);
								String uploadTime = item.get("uploadTime").toString();
								// 时间
								ArrayList<String> timeparse = timeDiffHelper(uploadTime);
								circleModel.setUploadDate_day(timeparse.get(0));
								if (timeparse.size() > 1) {
									circleModel.setUploadDate_month(timeparse.get(1));
								} else {
									circleModel.setUploadDate_month("");
								}
								String uploaderType = item.get("uploaderType").toString();
								circleModel.setUploaderType(uploaderType);
								// uploaderType "1" means the post carries a plain admin string.
								// "0" means a full uploader person object is parsed through
								// setPersonModel.
								if (uploaderType.equals("1")) {
									String admin = item.get("admin").toString();
									circleModel.setAdmin(admin);
									circleModel.setUploaderModel(null);
								} else if (uploaderType.equals("0")) {
									circleModel.setAdmin(null);
									JSONObject uploadObj = item.getJSONObject("uploader");
									personModel uploader = setPersonModel(uploadObj);
									circleModel.setUploaderModel(uploader);
								}
								JSONArray commentArray = item.getJSONArray("comments");
								if (commentArray.length() == 0) {
									// A post without comments stores null rather than an empty
									// list. The comment and reply handlers check for null before
									// appending.
									circleModel.setCommentsList(null);
								} else {
									ArrayList<commentModel> commentList = new ArrayList<commentModel>();
									for (int j = 0; j < commentArray.length(); j++) {
										JSONObject commentItem = commentArray.getJSONObject(j);
										commentModel comments = new commentModel();
										JSONObject commenterObj = commentItem.getJSONObject("commenter");
										personModel commenter = setPersonModel(commenterObj);
										comments.setCommenter(commenter);
										String commentToStr = commentItem.get("commentTo").toString();
										// org.json turns a JSON null into the text "null", so this
										// test tells a top-level comment (no commentTo) from a
										// reply to someone.
										if (commentToStr == null || commentToStr.equals("null")) {
											comments.setCommentTo(null);
										} else {
											JSONObject commentToObj = commentItem.getJSONObject("commentTo");
											personModel commentTo = setPersonModel(commentToObj);
											comments.setCommentTo(commentTo);
										}
										String commentTime = commentItem.get("commentTime").toString();
										comments.setCommentTime(commentTime);
										String commentContent = commentItem.get("content").toString();
										comments.setContent(commentContent);
										commentList.add(comments);
									}
									circleModel.setCommentsList(commentList);
								}
								String likes = item.get("likes").toString();
								circleModel.setLikes(likes);
								String alreadyLiked = item.get("alreadyLiked").toString();
								circleModel.setAlreadyLiked(alreadyLiked);
								String priority = item.get("priority").toString();
								circleModel.setPriority(priority);
								String whetherFriend = item.get("whetherFriend").toString();
								circleModel.setWhetherFriend(whetherFriend);
								loaded.add(circleModel);
							}
							message.what = 1;
						}
					} else if (returnType.equals("notLogin")) {
						message.what = 2;
					} else if (returnType.equals("error")) {
						// Only the notHaveAuthority and notFollow error messages get their own
						// codes, 7 and 8. Other error messages keep what at 0.
						String errorMsg = object.get("errorMsg").toString();
						if (errorMsg.equals("notHaveAuthority")) {
							message.what = 7;
						} else if (errorMsg.equals("notFollow")) {
							message.what = 8;
						}
					} else if (returnType.equals("fail")) {
						message.what = 3;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.what = -1;
				}
				// Set after every outcome, including failures, once parsing has finished.
				getAcademicFinished = true;
				handler.sendMessage(message);
			}
		}).start();
	}

	public void collect(String linkID) {
		// Collecting is done per link ID, so it only applies to link posts.
		collectJsonHelper(linkID);
	}

	public void commentJsonHelper(final String content, final String circle_id, final int position) {
		Handler handler = new Handler(getActivity().getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					// The new comment arrives as msg.obj. It is appended to the post's list,
					// creating the list when the post had none.
					ArrayList<commentModel> commentList = circleList.get(position).getCommentsList();
					if (commentList == null) {
						commentList = new ArrayList<commentModel>();
					}
					commentList.add((commentModel) msg.obj);
					circleList.get(position).setCommentsList(commentList);
					adaptor.notifyDataSetChanged();
				} else if (msg.what == 2) {
					toast.initToast("请登录学术圈");
				} else if (msg.what == -1) {
					toast.initToast("请检查网络连接");
				} else {
					toast.initToast("评论失败");
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				String targetUrl = getResources().getString(R.string.webSite);
				targetUrl = targetUrl + "/appcontroller/addAcademicComment";
				// Sends the text and the post ID to /appcontroller/addAcademicComment; a
				// successful reply carries no comment data that is used here.
				String result = jsonHelper.commentPOSTString(targetUrl, content, circle_id);
				try {
					JSONObject obj = new JSONObject(result);
					String returnType = obj.get("returnType").toString();
					if (returnType.equals("success")) {
						// The comment shown locally is assembled from the stored login values, so
						// it appears without reloading the feed.
						commentModel model = new commentModel();
						model.setContent(content);
						String commenter_userID = jsonHelper.read("userLoginID");
						String commenter_userName = jsonHelper.read("userLoginName");
						String commenter_userNickName = jsonHelper.read("userLoginNickName");
						String commenter_userPhoneNum = jsonHelper.read("userPhoneNumber");

						personModel commentermodel = new personModel();
						commentermodel.setID(commenter_userID);
						commentermodel.setNickname(commenter_userNickName);
						// A stored name equal to the text "null" means no real name, so the model
						// gets null and display code can fall back to the nickname.
						if (commenter_userName.equals("null")) {
							commentermodel.setName(null);
						} else {
							commentermodel.setName(commenter_userName);
						}
						commentermodel.setPhone(commenter_userPhoneNum);
						model.setCommenter(commentermodel);
						// commentTo null marks this as a direct comment on the post and not a
						// reply.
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

	public void replyJsonHelper(final String content, final String circle_id, final int mainlist_position,
			final int position, final String phone) {
		Handler handler = new Handler(getActivity().getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Same append logic as the comment handler, applied to the post at
				// mainlist_position.
				if (msg.what == 1) {
					ArrayList<commentModel> commentList = circleList.get(mainlist_position).getCommentsList();
					if (commentList == null) {
						commentList = new ArrayList<commentModel>();
					}
					commentList.add((commentModel) msg.obj);
					circleList.get(mainlist_position).setCommentsList(commentList);
					adaptor.notifyDataSetChanged();
				} else if (msg.what == 2) {
					toast.initToast("请登录学术圈");
				} else if (msg.what == -1) {
					toast.initToast("请检查网络连接");
				} else {
					toast.initToast("评论失败");
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				String targetUrl = getResources().getString(R.string.webSite);
				targetUrl = targetUrl + "/appcontroller/addAcademicComment";
				// Uses the same addAcademicComment endpoint as a comment, but also passes the
				// phone of the replied-to author.
				String result = jsonHelper.replyPOSTString(targetUrl, content, circle_id, phone);
				try {
					JSONObject obj = new JSONObject(result);
					String returnType = obj.get("returnType").toString();
					if (returnType.equals("success")) {
						// The comment list is read on the worker thread only to find who is being
						// replied to; the new entry is added on the UI thread.
						ArrayList<commentModel> commentList = circleList.get(mainlist_position).getCommentsList();
						if (commentList == null) {
							commentList = new ArrayList<commentModel>();
						}
						commentModel model = new commentModel();
						model.setContent(content);
						// 设置commenter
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
						// 设置被回复人信息
						personModel commenteemodel = new personModel();
						commentModel replyeeModel = commentList.get(position);
						if (replyeeModel != null) {
							String replyeeName = commentList.get(position).getCommenter().getName();
							String replyeeNickName = commentList.get(position).getCommenter().getNickname();
							// The replied-to person is shown by name, falling back to the nickname
							// when the name is null, empty or the text "null". Only that name
							// field is set on the new person model.
							if (replyeeName == null || replyeeName.equals("") || replyeeName.equals("null")) {
								commenteemodel.setName(replyeeNickName);
							} else {
								commenteemodel.setName(replyeeName);
							}
							model.setCommentTo(commenteemodel);
						} else {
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

	public void collectJsonHelper(final String linkID) {
		// Only toasts are shown here; collecting does not change circleList.
		Handler handler = new Handler(getActivity().getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					toast.initToast("已收藏");
				} else if (msg.what == 2) {
					toast.initToast("请登录学术圈");
				} else if (msg.what == -1) {
					toast.initToast("请检查网络连接");
				} else {
					toast.initToast("收藏失败");
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				String targetUrl = getResources().getString(R.string.webSite);
				targetUrl = targetUrl + "/appcontroller/collectLink";
				String result = jsonHelper.collectPOSTString(targetUrl, linkID);
				try {
					JSONObject obj = new JSONObject(result);
					String returnType = obj.get("returnType").toString();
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
				// Shares the like flag, so getLikeFinished also turns true after a collect request
				// ends.
				getLikeSomeoneFinished = true;
				handler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * Turns an upload time in yyyy-MM-dd HH:mm:ss form into display labels. The first element is
	 * the day label, and the second, present only for older posts, is the month label.
	 */
	private ArrayList<String> timeDiffHelper(String uploadTime) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
		Date now = new Date();
		Date uploadtime = null;
		try {
			uploadtime = df.parse(uploadTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Counts whole 24-hour periods elapsed, not calendar days. An upload 30 hours ago gives
		// 108,000,000 / 86,400,000 = 1, so "昨天". One made at 23:00 the night before, read at
		// 01:00, gives 0, so "今天".
		long day = (now.getTime() - uploadtime.getTime()) / (24 * 60 * 60 * 1000);
		ArrayList<String> result = new ArrayList<String>();
		if (day < 1) {
			result.add("今天");
		} else if (day < 2) {
			result.add("昨天");
		} else if (day < 3) {
			result.add("前天");
		} else {
			// For posts three or more periods old, the month and day are cut from the raw string
			// between the dashes and before the space. A month part of 07 and a day part of 09
			// give the list ["09", "07月"].
			int dash1 = uploadTime.indexOf("-");
			int dash2 = uploadTime.indexOf("-", dash1 + 1);
			int spaceIndex = uploadTime.indexOf(" ", dash2);
			String date_month = uploadTime.substring(dash1 + 1, dash2);// MM
			String date_day = uploadTime.substring(dash2 + 1, spaceIndex);// dd
			result.add(date_day);
			result.add(date_month + "月");
		}
		return result;
	}

	/**
	 * Copies one person object from the server JSON. Each listed key must be present, or
	 * JSONException propagates and the caller's whole page becomes what -1.
	 */
	private personModel setPersonModel(JSONObject obj) throws JSONException {
		personModel model = new personModel();
		String id = obj.get("id").toString();// id
		model.setID(id);
		Object ob = obj.get("name");
		// A JSON null name becomes a real null. The other fields use toString, so a JSON null
		// there is stored as the text "null".
		if (ob == JSONObject.NULL) {
			model.setName(null);
		} else {
			model.setName(obj.get("name").toString());// name
		}
		String phone = obj.get("phone").toString();// phone
		model.setPhone(phone);
		String sex = obj.get("sex").toString();// sex
		model.setSex(sex);
		String cityFather = obj.get("cityFather").toString();// cityFather
		model.setCityFather(cityFather);
		String city = obj.get("city").toString();// city
		model.setCity(city);
		String cityId = obj.get("cityId").toString();// cityId
		model.setCityID(cityId);
		String role = obj.get("role").toString();// role
		model.setRole(role);
		String workingPlace = obj.get("workingPlace").toString();// workingPlace
		model.setWorkingPlace(workingPlace);
		String nickname = obj.get("nickname").toString();// nickname
		model.setNickname(nickname);
		String mail = obj.get("mail").toString();// mail
		model.setMail(mail);
		return model;
	}

	/**
	 * An absent cookie yields an empty string, never null.
	 */
	private void getCookie() {
		SharedPreferences sharedPreferences = this.getActivity().getSharedPreferences("cookieStore", Context.MODE_PRIVATE);
		cookieStr = sharedPreferences.getString("cookie", "");
	}

	/**
	 * These accessors expose the flags set by the worker threads. Nothing in this class sets
	 * isLikeSucess apart from setLikeSucess.
	 */
	public boolean getLikeFinished() {
		return getLikeSomeoneFinished;
	}

	public boolean getLikeSucess() {
		return isLikeSucess;
	}

	public void setLikeFinished(boolean getLikeSomeoneFinished_) {
		getLikeSomeoneFinished = getLikeSomeoneFinished_;
	}

	public void setLikeSucess(boolean isLikeSucess_) {
		isLikeSucess = isLikeSucess_;
	}
}
