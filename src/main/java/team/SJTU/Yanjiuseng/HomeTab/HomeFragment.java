/*
 * Shows the user's academic-circle feed in a pull-to-refresh list, under a square header that
 * holds the user's name, head picture and a background picture the user can replace. Each server
 * call runs on its own worker thread. That thread builds a Message and hands it to a Handler on
 * the main looper, where the shared academicList, the adapter and toasts are updated. The first
 * successful feed load builds the header, list and adapter. Later refreshes, footer taps and
 * back-stack changes reload pages through the same parser, told apart by a flag. Public methods
 * take a row position in academicList and comment on, reply to, like, collect or forward that
 * post, and camera or album pictures are decoded, rotated, cut and uploaded as the background.
 */
package team.SJTU.Yanjiuseng.HomeTab;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.Helper.CustomProgressDialog;
import team.SJTU.Yanjiuseng.Helper.CustomToast;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleAdapter.AuthImageDownloader;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleAdapter.MainListViewAdapter;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel.AcademicModel;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel.commentModel;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel.personModel;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleView.XListView;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleView.XListView.IXListViewListener;
import team.SJTU.Yanjiuseng.MessageTab.Topic.TopicContent;
import team.SJTU.Yanjiuseng.R;

/**
 * Acts as the list's refresh listener and as the click listener for the footer and the background
 * area; initiateView registers both.
 */
public class HomeFragment extends Fragment implements IXListViewListener, OnClickListener{
	
	/**
	 * Created in initiateView. onRefresh posts its delayed reload through it, so it stays null
	 * until a first feed load has succeeded.
	 */
	private Handler mHandler;
    /**
     * Constructed with this fragment. It supplies the stored login values read in initiateView and
     * onRefresh, and the HTTP calls the worker threads make.
     */
    private AcademicJsonHelper jsonHelper = new AcademicJsonHelper(HomeFragment.this);
    private XListView mListView;
    private View addHeaderView;
    private View homeView;
    private ProgressBar pb_head;
    private boolean getAcademicFinished = false;
    private CustomToast toast = new CustomToast(HomeFragment.this);
    private LayoutInflater homeInflater;
    /**
     * The rows shown by the list. The adapter holds this same list, so handlers change it and then
     * call notifyDataSetChanged; the like threads change fields of single entries.
     */
    private ArrayList<AcademicModel> academicList = new ArrayList<AcademicModel>();
    private MainListViewAdapter adaptor;
    /**
     * These login values are read from jsonHelper in initiateView. userName may be the text
     * "null", which the code treats like an empty name.
     */
    private String userName;
    private String userLoginNickName;
    private String userPhoneNum;
    private RelativeLayout mReplaceBackground;
    SelectPicPopupWindow menuWindow;
    /**
     * Filled by the background-picture worker thread and applied to the header by its handler; set
     * to null before each fetch.
     */
    private Bitmap backGroundPic = null;
    /**
     * Cookie header value. getCookie loads it from SharedPreferences right before each upload.
     */
    private String cookieStr = "";
    private boolean getLikeSomeoneFinished = false;
    private boolean isLikeSucess = false;
    private String userID = "";
    /**
     * Built with this fragment at field initialisation; only showProgressDialog calls its
     * showDialog.
     */
    private CustomProgressDialog progressDialog = new CustomProgressDialog(HomeFragment.this,
			"正在获取学术圈动态", "请稍后.......", true, true);
	/**
	 * Milliseconds the showProgressDialog thread waits before its loop ends.
	 */
	private int timeOutInterval = 10000;
	/**
	 * Made once per fragment instance, so stateIssue can remove and re-add the very same listener
	 * object.
	 */
	private OnBackStackChangedListener issueListener = getListener();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Only the layout is inflated here. The header, list and adapter are built in initiateView
		// once the first feed reply succeeds.
		homeView = inflater.inflate(R.layout.fragment_home, container, false);
		homeInflater = inflater;
		Log.v("debug", "beforeGetAcademic");
	    // Wires the issue button before the feed arrives. The flag-1 success path calls stateIssue
	    // again, which sets a new click listener on the same button.
	    stateIssue();
		getAcademic();
		return homeView;
	}
	
	/**
	 * Builds the list once a first page is in academicList. It sizes the header to the screen,
	 * shows the name and head picture, and attaches the header, footer, adapter and listeners. The
	 * feed handler calls it on flag-1 success, or on flag-3 success when no adapter exists yet.
	 */
	private void initiateView(LayoutInflater inflater) {
		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		// Width in pixels; the whole header becomes a square with this side.
		int screen_width = wm.getDefaultDisplay().getWidth();
		
		mHandler = new Handler();
		mListView = (XListView)homeView.findViewById(R.id.ll_main_listView);
		pb_head = (ProgressBar) homeView.findViewById(R.id.pb_head);

		addHeaderView = inflater.inflate(R.layout.head_listview, null);
		
		mReplaceBackground = (RelativeLayout) addHeaderView.findViewById(R.id.rl_click_replace_background);
		RelativeLayout rl_whole = (RelativeLayout) addHeaderView.findViewById(R.id.rl_replace_whole);
		LayoutParams lp = (LayoutParams) rl_whole.getLayoutParams();
		lp.width = screen_width;
		lp.height = screen_width;
		rl_whole.setLayoutParams(lp);
		RelativeLayout rl_replace_background = (RelativeLayout) addHeaderView.findViewById(R.id.rl_click_replace_background);
		LayoutParams lp_replace = (LayoutParams) rl_replace_background.getLayoutParams();
		lp_replace.width = screen_width;
		// Converts 35 dp to pixels with rounding. At density 3.0, (int)(35*3+0.5) = 105, so on a
		// 1080-pixel-wide screen the clickable background area is 1080 × 975.
		float scale =getActivity().getResources().getDisplayMetrics().density;   
		int diffpx = (int) (35 * scale + 0.5f);
		lp_replace.height = screen_width - diffpx;
		rl_replace_background.setLayoutParams(lp_replace);
		
		// Read through jsonHelper under these keys; userID is also used as the commenter ID in new
		// comments.
		userName = jsonHelper.read("userLoginName");
		userLoginNickName = jsonHelper.read("userLoginNickName");
		userID = jsonHelper.read("userLoginID");
		userPhoneNum = jsonHelper.read("userPhoneNumber");
		Log.v("debug", "userID " + userID);
		
		TextView headName = (TextView) addHeaderView.findViewById(R.id.head_listName);
		// The name is preferred. When it is null, empty or the text "null", the nickname is shown
		// instead.
		if (userName != null && !userName.equals("") && !userName.equals("null")) {
			headName.setText(userName);			
		} else {
			headName.setText(userLoginNickName);
		}
		
		String targetUrl = getActivity().getResources().getString(R.string.webSite);
		// Head picture URL keyed by phone number; onRefresh builds the same URL again.
		String headPicHead = targetUrl+"/appcontroller/getUserHeadPicByPhone?phone="+userPhoneNum;
		
		ImageView headImage = (ImageView) addHeaderView.findViewById(R.id.iv_head_img);
		ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
        .cacheOnDisk(true)
        .cacheInMemory(true)
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)   
        .build();
        // Configures the loader singleton with AuthImageDownloader, a 2 MiB LRU memory cache (2 ×
        // 1024 × 1024 bytes) and the options above as defaults: disk and memory caching, stretched
        // exactly to the view.
        ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(getActivity().getApplicationContext())
        .imageDownloader(new AuthImageDownloader(getActivity().getApplicationContext()))
        .memoryCache(new LRULimitedMemoryCache(2 * 1024 * 1024))
        .defaultDisplayImageOptions(options)   
        .build(); 
        imageLoader.init(imageLoaderConfig);
        // Reload the head picture from the server when a cached copy was shown
        imageLoader.displayImage(headPicHead, headImage, new SimpleImageLoadingListener() {   
        	// onLoadingStarted sets this before the image is served: it records whether this URL
        	// was already in memory or on disk.
        	boolean cacheFound;   
        	@Override   
        	public void onLoadingStarted(String url, View view) {   
        		// The memory cache is checked first; the disk cache is checked only when memory
        		// has no key for the URL.
        		List<String> memCache = MemoryCacheUtils.findCacheKeysForImageUri(url, ImageLoader.getInstance().getMemoryCache());   
        		cacheFound = !memCache.isEmpty();   
        		if (!cacheFound) {   
        			File discCache = DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache());   
        			if (discCache != null) {   
        				cacheFound = discCache.exists();   
        			}   
        		}   
        	}
        	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        		// After a cached copy is displayed, both cache entries are removed and the image
        		// is requested again. That second call has no listener, so it fetches once from
        		// the server and does not loop.
        		if (cacheFound) {   
        			MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());   
        			DiskCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getDiskCache());   
        			ImageLoader.getInstance().displayImage(imageUri, (ImageView) view);   
        		}   
        	}
        });   
		
		// A tap on the footer pages in more posts (see onClick).
		View addFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		RelativeLayout rlFootView = (RelativeLayout) addFooterView.findViewById(R.id.xlistview_footer_content);
		mReplaceBackground.setOnClickListener(this);
		// Header and footer are added before setAdapter, because ListView on older platform
		// versions accepts headers only before an adapter is set.
		mListView.addHeaderView(addHeaderView);
	    
		mListView.addFooterView(addFooterView);
		rlFootView.setOnClickListener(this);
		// The adapter gets this fragment and the same academicList object, so edits to that list
		// show after notifyDataSetChanged.
		adaptor = new MainListViewAdapter(getActivity().getApplicationContext(), HomeFragment.this, academicList);
		mListView.setAdapter(adaptor);
		mListView.setXListViewListener(this);
		// A tap on the name or on the head picture opens the user's own circle.
		faceImageBtn(userLoginNickName, userPhoneNum, userName);
	}
	
	/**
	 * Shows the dialog and starts a thread that sleeps in 200 ms steps until timeOutInterval has
	 * passed since start, then ends. An interrupt is only printed and the loop goes on.
	 */
	private void showProgressDialog() {
		progressDialog.showDialog();
		new Thread() {
			public void run() {
				long startTime = System.currentTimeMillis();
				Boolean freshCountDown = false;
				while (! freshCountDown){
					try {
						Thread.sleep(200);
						long endTime = System.currentTimeMillis();
						long time = endTime - startTime;
						if (time >= timeOutInterval)
							freshCountDown = true;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	/**
	 * A tap registers the one back-stack listener, once however often it is tapped.
	 */
	private void stateIssue() {
		// The button is in the fragment layout, not in the list header, so it can be wired before
		// initiateView runs.
		ImageButton issueBtn = (ImageButton) homeView.findViewById(R.id.ib_circlefriends_send);
		issueBtn.setOnClickListener(new OnClickListener() {
 			@Override
			public void onClick(View v) {
 				FragmentManager fm = getFragmentManager();
	    		fm.removeOnBackStackChangedListener(issueListener);
	    		fm.addOnBackStackChangedListener(issueListener);
	    		FragmentTransaction ft = fm.beginTransaction();  
	            AcademicIssue academicissue = new AcademicIssue();
	            // AcademicIssue replaces the content of fl_home and goes on the back stack. Back
	            // brings this fragment back, and that back-stack change fires issueListener.
	            ft.replace(R.id.fl_home, academicissue);  
	            ft.addToBackStack("AcademicIssue");
	            ft.commit();
			}
		});
	}
	/**
	 * The three values are captured when initiateView calls this, so later changes to the fields
	 * don't change where a tap leads. userID, by contrast, is read from the field at tap time.
	 */
	public void faceImageBtn(final String userLoginNickName, final String phoneNum, final String name) {
		TextView headName = (TextView)addHeaderView.findViewById(R.id.head_listName);
		headName.setOnClickListener(new OnClickListener() {
 			@Override
			public void onClick(View v) {
 				jumpToFriendCircle(userLoginNickName, phoneNum, name, userID);
			}
		});
		ImageView headImage = (ImageView)addHeaderView.findViewById(R.id.iv_head_img);
		headImage.setOnClickListener(new OnClickListener() {
 			@Override
			public void onClick(View v) {
 				jumpToFriendCircle(userLoginNickName, phoneNum, name, userID);
			}
		});
	}
	/**
	 * Opens a user's circle in fl_home with the four values in its arguments. The back-stack entry
	 * makes Back return here.
	 */
	public void jumpToFriendCircle(String userLoginNickName, String phoneNum, String name, String id){
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();  
        FriendAcademicCircle academicissue = new FriendAcademicCircle();
        Bundle bundle = new Bundle();
        bundle.putString("userLoginNickName", userLoginNickName);
        bundle.putString("phoneNum", phoneNum);
        bundle.putString("name", name);
        bundle.putString("userID", id);
		academicissue.setArguments(bundle);
        ft.replace(R.id.fl_home, academicissue);  
        ft.addToBackStack("FriendAcademicCircle");
        ft.commit();
	}
	/**
	 * Same pattern for a topic; only its ID is passed, under "topicID".
	 */
	public void jumpToTopicContent(String topicId){
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		TopicContent nextFrag = new TopicContent();
		Bundle bundle = new Bundle();
		bundle.putString("topicID", topicId);
		nextFrag.setArguments(bundle);
		ft.replace(R.id.fl_home, nextFrag);  
		ft.addToBackStack("TopicContent");
		ft.commit();
	}
	/**
	 * position indexes academicList. Commenting is refused with a toast unless whetherFriend is
	 * "1" or the text "null"; a value such as "0" stops here.
	 */
	public void showCommentDialog(final int position) {
		if(!academicList.get(position).getWhetherFriend().equals("null") && !academicList.get(position).getWhetherFriend().equals("1")){
			toast.initToast("只有好友关系才能相互评论");
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			LayoutInflater eidtTextFlater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout) eidtTextFlater.inflate(R.layout.comment_edittext, null);
			dialog.setView(layout);
			final EditText et_search = (EditText) layout.findViewById(R.id.comment_et);
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String commentStr = et_search.getText().toString();
					// Empty text only shows a toast. The dialog still closes, as it does for any
					// standard positive button.
					if (commentStr.equals("")) {
						toast.initToast("评论不能为空");
					} else {
						String et_contentStr = null;
						try {
							// URLEncoder's form encoding turns a space into '+', while replies and
							// forwards use Uri.encode, which gives %20. UTF-8 is always supported,
							// so the catch is not reached in practice.
							et_contentStr = URLEncoder.encode(commentStr, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						comment(et_contentStr, position);
					}
				}
			});
			dialog.setNegativeButton("取消", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {							
				}
			});
			dialog.show();
		}
	}
	/**
	 * mainlist_position picks the post in academicList; position picks the comment in that post's
	 * comment list whose author is being answered.
	 */
	public void replyComment(final int mainlist_position, final int position) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		LayoutInflater eidtTextFlater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) eidtTextFlater.inflate(R.layout.comment_edittext, null);
		dialog.setView(layout);
		final EditText et_search = (EditText) layout.findViewById(R.id.comment_et);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String commentStr = et_search.getText().toString();
				if (commentStr.equals("")) {
					toast.initToast("评论回复不能为空");
				} else {
					// Uri.encode percent-encodes the text before it is sent.
					reply(Uri.encode(commentStr), mainlist_position, position);
				}
			}
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {							
			}
		});
		dialog.show();
	}
	public void collect(String linkID) {
		collectJsonHelper(linkID);
	}
	/**
	 * Asks for forwarding text and sends it with the post at position in academicList; empty text
	 * only shows a toast.
	 */
	public void transfer(final int position) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		LayoutInflater eidtTextFlater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) eidtTextFlater.inflate(R.layout.comment_edittext, null);
		dialog.setView(layout);
		final EditText et_search = (EditText) layout.findViewById(R.id.comment_et);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String commentStr = et_search.getText().toString();
				if (commentStr.equals("")) {
					toast.initToast("转发信息不能为空");
				} else {
					transferJsonHelper(Uri.encode(commentStr), position);
				}
			}
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {							
			}
		});
		dialog.show();
	}
	/**
	 * Hands the picture URL to an app that views images. startActivity throws
	 * ActivityNotFoundException when no such app is installed.
	 */
	public void imageView(String url) {
		Intent it = new Intent(Intent.ACTION_VIEW);
		Uri mUri = Uri.parse(url);
		it.setDataAndType(mUri, "image/*");
		startActivity(it);
	}
	/**
	 * Looks up the post id for the row and passes on the text, which the dialog has already
	 * encoded.
	 */
	public void comment(String content, final int position) {
		String circle_id = academicList.get(position).getId();
		commentJsonHelper(content, circle_id, position);
	}
	/**
	 * The reply goes to the phone number of the chosen comment's author. getCommentsList is null
	 * for a post without comments, so position must come from a comment that is shown.
	 */
	public void reply(String content, final int mainlist_position, final int position) {
		String circle_id = academicList.get(mainlist_position).getId();
		String phone = academicList.get(mainlist_position).getCommentsList().get(position).getCommenter().getPhone();
		replyJsonHelper(content, circle_id, mainlist_position, position, phone);
	}
	/**
	 * Ends both the pull-to-refresh state and the load-more state of the XListView.
	 */
	private void onLoad() {
		mListView.stopRefresh();        
        mListView.stopLoadMore();
	}
	@Override
	public void onRefresh() {
		pb_head.setVisibility(View.VISIBLE);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() 
			{
				pb_head.setVisibility(View.GONE);
				onLoad();
				
				String targetUrl = HomeFragment.this.getResources().getString(R.string.webSite);
				String headPicHead = targetUrl+"/appcontroller/getUserHeadPicByPhone?phone="+userPhoneNum;
				
				ImageView headImage = (ImageView) addHeaderView.findViewById(R.id.iv_head_img);
				ImageLoader imageLoader = ImageLoader.getInstance();
				// Same cache-evicting listener as in initiateView: a cached head picture shows
				// first and is then fetched again.
				imageLoader.displayImage(headPicHead,headImage, new SimpleImageLoadingListener() {   
					boolean cacheFound;   
					@Override   
					public void onLoadingStarted(String url, View view) {   
						List<String> memCache = MemoryCacheUtils.findCacheKeysForImageUri(url, ImageLoader.getInstance().getMemoryCache());   
						cacheFound = !memCache.isEmpty();   
						if (!cacheFound) {   
							File discCache = DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache());   
							if (discCache != null) {   
								cacheFound = discCache.exists();   
							}   
						}   
					}
				    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				        if (cacheFound) {   
				            MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());   
				            DiskCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getDiskCache());   
				            ImageLoader.getInstance().displayImage(imageUri, (ImageView) view);   
				        }   
				    }
				});   
				
				// Flag 3 rebuilds the list from the first page once it arrives.
				getAcademicFinished = false;
				Log.v("debug", "onRefresh");
				academicJsonParser("/appcontroller/getAcademic?", 3);
				userName = jsonHelper.read("userLoginName");
				TextView headName = (TextView) addHeaderView.findViewById(R.id.head_listName);
				if (userName != null && !userName.equals("") && !userName.equals("null")) {
					headName.setText(userName);			
				} else {
					headName.setText(userLoginNickName);
				}
			}
		}, 2000);
	}
	/**
	 * Paging is driven by the footer tap in onClick, so this callback does nothing.
	 */
	@Override
	public void onLoadMore() {

	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.xlistview_footer_content: {
			// With no rows there is no last id to page from.
			if (academicList.size() == 0) {
				toast.initToast("没有学术圈");
			} else {
				// The id of the last row is sent as the id parameter, and flag 2 appends whatever
				// page comes back.
				String lastID = academicList.get(academicList.size() - 1).getId();
				Log.v("debug", "lastID " + lastID);
				Log.v("debug", "onClick");
				academicJsonParser("/appcontroller/getAcademic?id="+lastID, 2);
				getAcademicFinished = false;
			}
			break;
		}
		case R.id.rl_click_replace_background: {
			// A new popup is made on each tap and kept in menuWindow, so that itemsOnClick can
			// dismiss it.
			menuWindow = new SelectPicPopupWindow(getActivity(), itemsOnClick);
			menuWindow.showAtLocation((View) homeView.findViewById(R.id.fl_home), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		}
		default:
			break;
		}	
	}
	/**
	 * Runs for the popup's items. It dismisses the popup first, then starts the camera or the
	 * picture picker; the result arrives in onActivityResult with the matching request code.
	 */
	@SuppressLint("NewApi")
	private OnClickListener itemsOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.item_popupwindows_camera: {
				String brand = Build.BRAND;
				Log.v("debug", "brand " + brand);
				// On a device whose Build.BRAND equals "samsung", a toast appears instead of the
				// camera.
				if (brand.equals("samsung")) {
					toast.initToast("三星手机暂不支持拍照功能,照片可通过相册上传");
				} else{
					Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
					// The camera writes to this fixed file under external storage. cameraHelper
					// reads the same path, not the returned Intent.
					Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/DCIM/Camera/YanjiusengTMP_Head.jpg"));
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
				}
				break;
			}
			case R.id.item_popupwindows_Photo: {
				Intent pictureIntent = new Intent(Intent.ACTION_PICK); // 调用相册
				pictureIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				// setAction replaces ACTION_PICK with ACTION_GET_CONTENT; the data and type set
				// above stay.
				pictureIntent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(pictureIntent, ALBUM_REQUEST_CODE);
				break;
			}
			default: {
				break;
			}
			}
		}
	};
	/**
	 * Request codes shared by the startActivityForResult calls above and by onActivityResult.
	 */
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int ALBUM_REQUEST_CODE = 2;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks are ignored.
		if (resultCode == Activity.RESULT_OK) {
			// Both picture paths end in uploadAcademicPic, targeting the header's background
			// ImageView.
			switch (requestCode) {
			case CAMERA_REQUEST_CODE: {
				cameraHelper(data, R.id.backGroundPic);
				break;
			}
			case ALBUM_REQUEST_CODE: {
				albumHelper(data, R.id.backGroundPic);
				break;
			}
			default: {
				break;
			}
			}
		}
	}
	/**
	 * The Intent is ignored; the photo is read from the file that was passed as EXTRA_OUTPUT.
	 */
	private void cameraHelper(Intent data, int targetID) {
		BitmapFactory.Options opts = new BitmapFactory.Options(); 
		// This pass reads the picture's bounds only and decodes no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/DCIM/Camera/YanjiusengTMP_Head.jpg", opts);
		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		int screen_width = wm.getDefaultDisplay().getWidth();
		int screen_height = wm.getDefaultDisplay().getHeight();
		
		opts.inSampleSize = 3;
		opts.inPurgeable = true; 
        opts.inJustDecodeBounds = false;
        Bitmap thumbnail = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/DCIM/Camera/YanjiusengTMP_Head.jpg", opts);
        // The rotation comes from the file's EXIF tag through ExifInterface. The bitmap is rotated
        // by it before any cut, so the cut is made on the upright picture.
        int degree = getBitmapDegree(Environment.getExternalStorageDirectory() + "/DCIM/Camera/YanjiusengTMP_Head.jpg");
        Matrix rotateMatrix = new Matrix();
        rotateMatrix.postRotate(degree);
        Bitmap rotatedThumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(),thumbnail.getHeight(), rotateMatrix, true); 
        
        // Integer ratios of picture to screen. A 1344×1008 bitmap on a 1080×1920 screen gives 1
        // and 0, so the else branch keeps the whole picture unscaled.
        int scaleWidth = rotatedThumbnail.getWidth() / screen_width;
    	int scaleHeight = rotatedThumbnail.getHeight() / screen_height;
    	Bitmap resizeBmp;
    	Matrix matrix = new Matrix(); 
    	// A region is cut and scaled by these factors only when the picture is at least
    	// screen-sized on both axes.
    	if (scaleWidth >= 1 && scaleHeight >= 1) {	   
    		matrix.postScale(scaleWidth, scaleHeight);   
    		// A square as wide as the screen; on a landscape screen the picture can be lower than
    		// that, and then the cut is as high as the picture.
	        resizeBmp = Bitmap.createBitmap(rotatedThumbnail, 0, 0, screen_width,
	        		Math.min(screen_width, rotatedThumbnail.getHeight()), matrix, true); 
    	} else{
    		resizeBmp = Bitmap.createBitmap(rotatedThumbnail, 0, 0, rotatedThumbnail.getWidth(), rotatedThumbnail.getHeight(), matrix, true);
    	}
    	uploadAcademicPic(resizeBmp, targetID);
	}
	/**
	 * Reads the picked content Uri through the ContentResolver up to three times: once for bounds,
	 * once for pixels, and, on the large-picture path, once for the raw bytes that getOrientation
	 * parses.
	 */
	@SuppressLint("NewApi")
	private void albumHelper(Intent data, int targetID) {
		
		Uri uri = data.getData();
		Log.v("debug", "imageUri " + uri.toString());
		BitmapFactory.Options opts = new BitmapFactory.Options();  
		opts.inJustDecodeBounds = true;
		ContentResolver cr = getActivity().getContentResolver();
		try {
			InputStream imageStream = cr.openInputStream(uri);
			BitmapFactory.decodeStream(imageStream, null, opts);
			imageStream.close();
			WindowManager wm = (WindowManager) getActivity().getSystemService(
					Context.WINDOW_SERVICE);
			int screen_width = wm.getDefaultDisplay().getWidth();
			int screen_height = wm.getDefaultDisplay().getHeight();
			// A picture at least as big as the screen on both sides takes the path of sample size
			// 2, scale, rotation and a 720-pixel cut. Any smaller picture is decoded at sample
			// size 3 and uploaded without rotation or cut.
			if (opts.outWidth >= screen_width && opts.outHeight >= screen_height) {
				opts.inSampleSize = 2;
				opts.inPurgeable = true;  
				opts.inInputShareable = true;  
				opts.inJustDecodeBounds = false;
				imageStream = cr.openInputStream(uri);
				Bitmap faceBitmap = BitmapFactory.decodeStream(imageStream, null, opts);
				imageStream.close();
				
				
				int width = faceBitmap.getWidth();
				int height = faceBitmap.getHeight();
				Log.v("debug", "width " + width + " height " + height);
				int scaleWidth;
				int scaleHeight;
				// For landscape images the screen width and height are swapped before computing
				// the integer scale factors. The halved picture can be smaller than the screen, so
				// each factor is at least 1.
				if (width > height){
					// Example: a 4000×3000 pick on a 1080×1920 screen is halved to 2000×1500.
					// Since width > height, 2000/1920 = 1 and 1500/1080 = 1, giving a scale of 1
					// on both axes.
					scaleWidth = Math.max(1, faceBitmap.getWidth() / screen_height);
					scaleHeight = Math.max(1, faceBitmap.getHeight() / screen_width);
				}else{
					scaleWidth = Math.max(1, faceBitmap.getWidth() / screen_width);
					scaleHeight = Math.max(1, faceBitmap.getHeight() / screen_height); 
				}
				Log.v("debug", "scaleWidth " + scaleWidth + " scaleHeight " + scaleHeight);  
				// The orientation is read from the picked file's own bytes, where its EXIF data is.
				imageStream = cr.openInputStream(uri);
				ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = imageStream.read(buffer)) != -1;)
					fileBytes.write(buffer, 0, n);
				imageStream.close();
				// The whole file is held in memory here so getOrientation can walk its JPEG
				// segments.
				byte[] factByteArray = fileBytes.toByteArray();
				int degree = HomeFragment.getOrientation(factByteArray);
				Log.v("debug", "degree " + degree);
				Matrix matrix = new Matrix();   
				// The scale comes before the rotation in the matrix, so the factors apply along
				// the decoded picture's own axes.
				matrix.postScale(scaleWidth, scaleHeight);   
				matrix.postRotate(degree);
				Bitmap rotatedFace = Bitmap.createBitmap(faceBitmap, 0, 0, width, height, matrix, true);
				// Takes the top-left 720×720 region, or the whole side where the rotated image is
				// smaller than 720.
				Bitmap finalFace = Bitmap.createBitmap(rotatedFace, 0, 0, Math.min(720, rotatedFace.getWidth()),
						Math.min(720, rotatedFace.getHeight()), null, true);
				uploadAcademicPic(finalFace, targetID);
			} else {
				opts.inSampleSize = 3;
				opts.inPurgeable = true;  
				opts.inInputShareable = true;  
				opts.inJustDecodeBounds = false;
				imageStream = cr.openInputStream(uri);
				Bitmap faceBitmap = BitmapFactory.decodeStream(imageStream, null, opts);
				imageStream.close();
				uploadAcademicPic(faceBitmap,targetID);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * PNG is lossless, so the quality argument has no effect. The whole encoded picture is
	 * returned as one byte array.
	 */
	public byte[] Bitmap2Bytes(Bitmap bm){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();    
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);    
		return baos.toByteArray(); 
	}
    
    // Reads the EXIF orientation tag from JPEG data and returns the rotation in degrees
    public static int getOrientation(byte[] jpeg) {
        if (jpeg == null) {
        	return 0;
        }
        // offset walks the JPEG one segment at a time. length ends up as the size of the EXIF TIFF
        // block when one is found, otherwise 0.
        int offset = 0;
        int length = 0;
        // Each marker starts with 0xFF. The loop stops at the first non-0xFF byte where a marker
        // is expected, or when fewer than four bytes remain.
        while (offset + 3 < jpeg.length && (jpeg[offset++] & 0xFF) == 0xFF) {
        	int marker = jpeg[offset] & 0xFF;
        	// A second 0xFF is fill. offset stays on it, so the next pass reads it as the marker
        	// prefix.
        	if (marker == 0xFF) {
        		continue;
        	}
        	offset++;

        	// Start of image (0xD8) and TEM (0x01) have no length field, so nothing is skipped for
        	// them.
        	if (marker == 0xD8 || marker == 0x01) {
        		continue;
        	}
        	// End of image or start of scan: no metadata segments follow, so the search stops.
        	if (marker == 0xD9 || marker == 0xDA) {
        		break;
        	}
        	// Segment lengths are big-endian and include their own two bytes, which is why a value
        	// below 2 is rejected.
        	length = pack(jpeg, offset, 2, false);
        	if (length < 2 || offset + length > jpeg.length) {
        		Log.v("debug", "Invalid length");
        		return 0;
        	}

        	// An APP1 segment (0xE1) whose data begins with "Exif" and two zero bytes holds the
        	// EXIF block. Skipping 8 bytes (2 for the length field, 6 for that header) leaves
        	// offset on the TIFF header.
        	if (marker == 0xE1 && length >= 8
        			&& pack(jpeg, offset + 2, 4, false) == 0x45786966
        			&& pack(jpeg, offset + 6, 2, false) == 0) {
        		offset += 8;
        		length -= 8;
        		break;
        	}
        	// Any other segment is skipped whole. length is reset so that a scan ending without
        	// EXIF skips the block below.
        	offset += length;
        	length = 0;
        }
        // The TIFF block must be longer than its 8-byte header (byte order, magic, first IFD
        // offset) to hold any entries.
        if (length > 8) {
        	int tag = pack(jpeg, offset, 4, false);
        	// "II" marks little-endian TIFF data and "MM" big-endian, each followed by the number
        	// 42 in that byte order.
        	if (tag != 0x49492A00 && tag != 0x4D4D002A) {
        		Log.v("debug", "Invalid byte order");
        		return 0;
        	}
        	boolean littleEndian = (tag == 0x49492A00);
        	// count is the first IFD's offset from the TIFF header, plus 2 for the IFD's entry
        	// count. It must be at least 10 (the 8-byte header plus 2) and must lie inside the
        	// block.
        	int count = pack(jpeg, offset + 4, 4, littleEndian) + 2;
        	if (count < 10 || count > length) {
        		Log.v("debug", "Invalid offset");
        		return 0;
        	}
        	// offset now sits on the first entry, so the 16-bit entry count is read from the two
        	// bytes just before it.
        	offset += count;
        	length -= count;
        	count = pack(jpeg, offset - 2, 2, littleEndian);
        	// Each IFD entry is 12 bytes: tag (2), type (2), count (4), value (4). A SHORT value
        	// such as orientation sits in the first two value bytes, at offset + 8.
        	while (count-- > 0 && length >= 12) {
        		tag = pack(jpeg, offset, 2, littleEndian);
        		// 0x0112 is the orientation tag. Values 1, 3, 6 and 8 map to 0, 180, 90 and 270
        		// degrees; the mirrored values go to default and give 0.
        		if (tag == 0x0112) {
        			int orientation = pack(jpeg, offset + 8, 2, littleEndian);
        			switch (orientation) {
        			case 1:
        				return 0;
        			case 3:
        				return 180;
        			case 6:
        				return 90;
        			case 8:
        				return 270;
                    default:{
                    	Log.v("debug", "Unsupported orientation");
                        return 0;
                    }
        			}
        		}
        		offset += 12;
        		length -= 12;
        	}
        }
        Log.v("debug", "Orientation not found");
        return 0;
    }
    
    /**
     * Reads length bytes (at most 4 fit in the int) as an unsigned number. Big-endian reads
     * forward; little-endian starts at the last byte and steps back, so the value is built most
     * significant byte first either way. Example: bytes 0x12 0x34 give 0x1234 big-endian and
     * 0x3412 little-endian.
     */
    private static int pack(byte[] bytes, int offset, int length,
            boolean littleEndian) {
    	int step = 1;
    	if (littleEndian) {
    		offset += length- 1;
    		step = -1;
    	}

    	int value = 0;
    	while (length-- > 0) {
    		value = (value << 8) | (bytes[offset] & 0xFF);
    		offset += step;
    	}
    	return value;
    }
    
    /**
     * Maps the file's EXIF orientation to 90, 180 or 270. Normal, missing or mirrored orientations
     * give 0, as does an IOException.
     */
    private int getBitmapDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(
            		ExifInterface.TAG_ORIENTATION,
            		ExifInterface.ORIENTATION_NORMAL);  
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }
	/**
	 * Each back-stack change reloads the first page as a refresh (flag 3), which replaces the list.
	 */
	private OnBackStackChangedListener getListener(){
		OnBackStackChangedListener result = new OnBackStackChangedListener(){
			public void onBackStackChanged() {
				getAcademicFinished = false;
				Log.v("debug", "getListner");
				academicJsonParser("/appcontroller/getAcademic?", 3);
			}
		};
		return result;
	}
	
	public void getAcademicPic() {
		// Called after the first successful feed load, once the header exists to receive the
		// picture.
		academicPicJsonParser("/appcontroller/getMyAcademicBackgroundPic");
	}
	/**
	 * First load: no id parameter and flag 1, whose success builds the list.
	 */
	public void getAcademic() {
		Log.v("debug", "getAcademic");
		academicJsonParser("/appcontroller/getAcademic", 1);
	}
	/**
	 * Sends a like on a worker thread. On success the row at position is marked liked, and its
	 * count, kept as text, goes up by one, e.g. "4" becomes "5". An unknown returnType leaves what
	 * at 0, which shows the generic failure toast.
	 */
	public void likeSomeone(final int position, final String id, final String type) {
		final Handler handler = new Handler(getActivity().getMainLooper()) {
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
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				String targetUrl = getResources().getString(R.string.webSite);
				targetUrl = targetUrl +"/appcontroller/likeOperation";
				String result = jsonHelper.likePOSTString(targetUrl, id, type);
				try {
					JSONObject object = new JSONObject(result);
					String returnType = object.get("returnType").toString();
					if (returnType.equals("success")) {
						academicList.get(position).setAlreadyLiked("1");
						String praiseCnt = academicList.get(position).getLikes();
						int i = Integer.parseInt(praiseCnt);
						i++;
						academicList.get(position).setLikes(""+i);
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
				// This flag is set whether or not the request succeeded. The like button no longer
				// waits for it, so nothing resets it.
				getLikeSomeoneFinished = true;
				handler.sendMessage(message);
			}
		}).start();
	}
	/**
	 * Asks for confirmation first; only the positive button calls dislikeHelper.
	 */
	public void dislikeSomeone(final int position, final String id, final String type) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle("是否取消点赞？");
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dislikeHelper(position, id, type);
			}
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		dialog.show();
	}
	/**
	 * Mirrors likeSomeone on the same likeOperation endpoint: success marks the row not liked and
	 * lowers its count by one.
	 */
	public void dislikeHelper(final int position, final String id, final String type) {
		final Handler handler = new Handler(getActivity().getMainLooper()) {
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
				targetUrl = targetUrl +"/appcontroller/likeOperation";
				String result = jsonHelper.likePOSTString(targetUrl, id, type);
				try {
					JSONObject object = new JSONObject(result);
					String returnType = object.get("returnType").toString();
					if (returnType.equals("success")) {
						academicList.get(position).setAlreadyLiked("0");
						String praiseCnt = academicList.get(position).getLikes();
						int i = Integer.parseInt(praiseCnt);
						i--;
						academicList.get(position).setLikes(""+i);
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
	 * Fetches the background bitmap. The worker only ever sends 1 (no IOException) or -1
	 * (IOException).
	 */
	public void academicPicJsonParser(final String url) {
		final Handler handler = new Handler(getActivity().getMainLooper()) {
			@Override
		    public void handleMessage(Message msg) {
		        super.handleMessage(msg);
		        if (msg.what == 1) {
		        	// A success with a null bitmap changes nothing. Otherwise the header square is
		        	// sized again as in initiateView, textView1 is hidden and the picture is
		        	// shown.
		        	if (backGroundPic != null) {
		        		WindowManager wm = (WindowManager) getActivity().getSystemService(
		        				Context.WINDOW_SERVICE);
		        		int screen_width = wm.getDefaultDisplay().getWidth();
		        		
		        		RelativeLayout rl_whole = (RelativeLayout) addHeaderView.findViewById(R.id.rl_replace_whole);
		        		LayoutParams lp = (LayoutParams) rl_whole.getLayoutParams();
		        		lp.width = screen_width;
		        		lp.height = screen_width;
		        		rl_whole.setLayoutParams(lp);
		        		RelativeLayout rl_replace_background = (RelativeLayout) addHeaderView.findViewById(R.id.rl_click_replace_background);
		        		LayoutParams lp_replace = (LayoutParams) rl_replace_background.getLayoutParams();
		        		lp_replace.width = screen_width;
		        		float scale =getActivity().getResources().getDisplayMetrics().density; 
		        		int diffpx = (int) (35 * scale + 0.5f);
		        		lp_replace.height = screen_width - diffpx ;
		        		rl_replace_background.setLayoutParams(lp_replace);
		        		
			        	ImageView backGroundImg = (ImageView) addHeaderView.findViewById(R.id.backGroundPic);
			        	TextView text = (TextView) addHeaderView.findViewById(R.id.textView1);
			        	text.setVisibility(View.GONE);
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
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				String targetUrl = getResources().getString(R.string.webSite);
				targetUrl = targetUrl + url;
				// Reset first so that a failed fetch leaves null and the handler skips the update.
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
	 * flag: 1 is the first load, 2 the next page from the footer, 3 a refresh (pull or back-stack
	 * change). Worker codes: 1 page parsed, 2 not logged in, 3 nothing to show, 4 no more posts, 5
	 * server fail, -1 unreadable JSON. Any other returnType leaves 0 and shows the generic toast.
	 */
	public void academicJsonParser(final String url, final int flag) {
		
		// The handler is bound to the main looper so UI updates from the worker thread happen on
		// the UI thread. The worker collects the page; the rows change only here, where the
		// adapter is told, and the first load (flag 1) or a refresh (flag 3) that gets the list
		// replaces them.
		final ArrayList<AcademicModel> page = new ArrayList<AcademicModel>();
		final Handler handler = new Handler(getActivity().getMainLooper()) {
			@Override
		    public void handleMessage(Message msg) {
		        super.handleMessage(msg);
		        // A failed reply leaves the rows as they are, without a page it may have half read.
		        if ((flag == 1 || flag == 3) && (msg.what == 1 || msg.what == 3)) {
		        	academicList.clear();
		        }
		        if (msg.what == 1) {
		        	academicList.addAll(page);
		        }
		        // A refresh tells the adapter here, whatever the reply; the view is built below if it never was.
		        if (flag == 3 && adaptor != null) {
		        	adaptor.notifyDataSetChanged();
		        }
		        if (msg.what == 1) {
		        	if (flag == 1) {
		        		RelativeLayout no_contact_rl = (RelativeLayout) homeView.findViewById(R.id.no_contact_rl);
		        		no_contact_rl.setVisibility(View.GONE);
				        initiateView(homeInflater);
				        stateIssue();
		        		getAcademicPic();
		        	} else if (flag == 2){
		        		adaptor.notifyDataSetChanged();
		        	} else if (flag == 3) {
		        		if (adaptor == null){
		        			initiateView(homeInflater);
		        			RelativeLayout no_contact_rl = (RelativeLayout) homeView.findViewById(R.id.no_contact_rl);
		        			no_contact_rl.setVisibility(View.GONE);
		        		}
		        	}
		        } else if (msg.what == 2) {
		        	toast.initToast("请登录学术圈");
		        } else if (msg.what == 3) {
		        	RelativeLayout no_contact_rl = (RelativeLayout) homeView.findViewById(R.id.no_contact_rl);
		        	no_contact_rl.setVisibility(View.VISIBLE);
		        } else if (msg.what == 4) {
		        	toast.initToast("没有更多的学术圈");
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
				// A result that is not a JSON object ends in the JSONException branch, with code
				// -1.
				String result = jsonHelper.GetJsonObject(targetUrl);
				try {
					JSONObject object = new JSONObject(result);
					String returnType = object.get("returnType").toString();
					if (returnType.equals("success")) {
						// systemTime is the server's clock, so the ages that timeDiffHelper shows
						// don't depend on the phone's clock.
						String systemTime = object.get("systemTime").toString();
						JSONArray dataArray = object.getJSONArray("data");
						// An empty page means "no content at all" (3) on the first load, a refresh
						// or when the list is still empty, and "no more items" (4) when paging past existing items.
						if (dataArray.length() == 0){
							if (flag == 1 || flag == 3 || academicList.size() == 0) {
								message.what = 3;
							} else {
								message.what = 4;
							}
						} else {	
							for (int i = 0 ; i < dataArray.length() ; i++) {
								AcademicModel academicModel = new AcademicModel();
								JSONObject item = dataArray.getJSONObject(i);
								String ID = item.get("id").toString();
								academicModel.setId(ID);
								String content = item.get("content").toString();
								academicModel.setContent(content);			
								String type = item.get("type").toString();
								// Type "1" is a link post with a nested link object; type "0"
								// carries an array of picture URLs. A post of any other type gets
								// neither.
								if (type.equals("1")) {
									academicModel.setPicArray(null);
									JSONObject linkObj = item.getJSONObject("link");									
									String linkID = linkObj.get("id").toString();
									academicModel.setLink_ID(linkID);
									String linkImage = linkObj.get("image").toString();
									academicModel.setLink_Image(linkImage);
									String linkContent = linkObj.get("content").toString();
									academicModel.setLink_Content(linkContent);
									String linkLink = linkObj.get("link").toString();
									academicModel.setLink_Link(linkLink);
								} else if (type.equals("0")) {
									academicModel.setLink_ID(null);
									academicModel.setLink_Image(null);
									academicModel.setLink_Image(null);
									academicModel.setLink_Link(null);
									JSONArray picJSONArray = item.getJSONArray("picArray");
									ArrayList<String> array = new ArrayList<String>();
									// setPicArray is called inside the loop, so an empty picArray
									// leaves the model's array as the constructor left it.
									for (int j=0 ; j < picJSONArray.length() ; j++ ){
										array.add(picJSONArray.get(j).toString());
										academicModel.setPicArray(array);
									}
								}
								academicModel.setType(type);
								String uploadTime = item.get("uploadTime").toString();
								String timeparse = timeDiffHelper(uploadTime, systemTime);
								academicModel.setUploadTime(timeparse);
								String uploaderType = item.get("uploaderType").toString();
								academicModel.setUploaderType(uploaderType);
								// uploaderType "1" carries an admin value and no uploader person;
								// "0" carries a full person object.
								if (uploaderType.equals("1")) {
									String admin = item.get("admin").toString();
									academicModel.setAdmin(admin);
									academicModel.setUploaderModel(null);
								} else if (uploaderType.equals("0")) {
									academicModel.setAdmin(null);
									JSONObject uploadObj = item.getJSONObject("uploader");
									personModel uploader = setPersonModel(uploadObj);
									academicModel.setUploaderModel(uploader);
								}
								JSONArray commentArray = item.getJSONArray("comments");
								// A post without comments stores null, not an empty list; the
								// comment and reply handlers create a list when they find null.
								if (commentArray.length() == 0) {
									academicModel.setCommentsList(null);
								} else {
									ArrayList<commentModel> commentList = new ArrayList<commentModel>();
									for (int j=0 ; j < commentArray.length() ; j++) {
										JSONObject commentItem = commentArray.getJSONObject(j);
										commentModel comments = new commentModel();
										JSONObject commenterObj = commentItem.getJSONObject("commenter");
										personModel commenter = setPersonModel(commenterObj);
										comments.setCommenter(commenter);
										String commentToStr = commentItem.get("commentTo").toString();
										// commentTo is JSON null for a plain comment, and toString
										// turns that into the text "null".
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
									academicModel.setCommentsList(commentList);
								}
								String likes = item.get("likes").toString();
								academicModel.setLikes(likes);
								String alreadyLiked = item.get("alreadyLiked").toString();
								academicModel.setAlreadyLiked(alreadyLiked);
								String priority = item.get("priority").toString();
								academicModel.setPriority(priority);
								String whetherFriend = item.get("whetherFriend").toString();
								academicModel.setWhetherFriend(whetherFriend);
								// Parsed rows go into page, not academicList; only the handler on
								// the main thread changes the shared list.
								page.add(academicModel);
							}
							message.what = 1;
						}	
					} else if (returnType.equals("notLogin")) {
						message.what = 2;
					} else if (returnType.equals("fail")) {
						message.what = 5;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.what = -1;
				}
				getAcademicFinished = true;
				handler.sendMessage(message);
			}
		}).start();
	}
	/**
	 * Sends a comment. On success the worker builds a local comment from the logged-in user's
	 * fields, so the row can show it without a reload, and the handler appends it to the post's
	 * list.
	 */
	public void commentJsonHelper(final String content, final String circle_id, final int position) {
		final Handler handler = new Handler(getActivity().getMainLooper()) {
			@Override
		    public void handleMessage(Message msg) {
		        super.handleMessage(msg);
		        if (msg.what == 1) {
		        	ArrayList<commentModel> commentList = academicList.get(position).getCommentsList();
		        	if (commentList  == null) {
		        		commentList = new ArrayList<commentModel>();
		        	}
		        	commentList.add((commentModel) msg.obj);
		        	academicList.get(position).setCommentsList(commentList);
		        	adaptor.notifyDataSetChanged();
		        } else if (msg.what == 2) {
		        	toast.initToast("请登录学术圈");
		        } else if (msg.what == 4) {
		        	toast.initToast("只有好友关系才能相互评论");
		        }  else if (msg.what == -1) {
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
				targetUrl = targetUrl +"/appcontroller/addAcademicComment";
				String result = jsonHelper.commentPOSTString(targetUrl, content, circle_id);
				try {
					JSONObject object = new JSONObject(result);
					String returnType = object.get("returnType").toString();
					if (returnType.equals("success")) {
						commentModel model = new commentModel();
						model.setContent(content);
						personModel commentermodel = new personModel();
						commentermodel.setID(userID);
						commentermodel.setNickname(userLoginNickName);
						// The stored text "null" becomes a real null name.
						if (userName.equals("null")) {
							commentermodel.setName(null);
						} else {
							commentermodel.setName(userName);
						}
						commentermodel.setPhone(userPhoneNum);
						model.setCommenter(commentermodel);
						model.setCommentTo(null);
						message.obj = model;
						message.what = 1;
					} else if (returnType.equals("notLogin")) {
						message.what = 2;
					} else if (returnType.equals("fail")) {
						message.what = 3;
					} else if (returnType.equals("error")) {
						String errorMsg = object.get("errorMsg").toString();
						if (errorMsg.equals(("toIsNotFriend"))) {
							message.what = 4;
						}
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
	 * Same endpoint as commenting, plus the phone number of the comment author being answered.
	 */
	public void replyJsonHelper(final String content, final String circle_id, final int mainlist_position, final int position, final String phone) {
		final Handler handler = new Handler(getActivity().getMainLooper()) {
			@Override
		    public void handleMessage(Message msg) {
		        super.handleMessage(msg);
		        if (msg.what == 1) {
		        	ArrayList<commentModel> commentList = academicList.get(mainlist_position).getCommentsList();
		        	if (commentList  == null) {
		        		commentList = new ArrayList<commentModel>();
		        	}
		        	commentList.add((commentModel) msg.obj);
		        	academicList.get(mainlist_position).setCommentsList(commentList);
		        	adaptor.notifyDataSetChanged();
		        } else if (msg.what == 2) {
		        	toast.initToast("请登录学术圈");
		        } else if (msg.what == 4) {
		        	toast.initToast("只有好友关系才能相互评论");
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
				targetUrl = targetUrl +"/appcontroller/addAcademicComment";
				String result = jsonHelper.replyPOSTString(targetUrl, content, circle_id, phone);
				try {
					JSONObject object = new JSONObject(result);
					String returnType = object.get("returnType").toString();
					if (returnType.equals("success")) {
						// The comment list is read here only to name the person replied to; the
						// handler appends the new model.
						ArrayList<commentModel> commentList = academicList.get(mainlist_position).getCommentsList();
						if (commentList  == null) {
							commentList = new ArrayList<commentModel>();
						}
						commentModel model = new commentModel();
						model.setContent(content);
						personModel commentermodel = new personModel();
						commentermodel.setID(userID);
						commentermodel.setNickname(userLoginNickName);
						commentermodel.setName(userName.equals("null") ? null : userName);
						commentermodel.setPhone(userPhoneNum);
						model.setCommenter(commentermodel);
						personModel commenteemodel = new personModel();
						commentModel replyeeModel = commentList.get(position);
						if (replyeeModel != null) {
							String replyeeName = commentList.get(position).getCommenter().getName();
							String replyeeNickName = commentList.get(position).getCommenter().getNickname();
							// The replyee is shown by name, or by nickname when the name is null,
							// empty or "null".
							if (replyeeName == null || replyeeName.equals("") || replyeeName.equals("null")){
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
					} else if (returnType.equals("error")){
						String errorMsg = object.get("errorMsg").toString();
						if (errorMsg.equals(("toIsNotFriend"))) {
							message.what = 4;
						}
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
	 * Saves a link. Only success, notLogin and fail are mapped; any other reply falls to the
	 * failure toast.
	 */
	public void collectJsonHelper(final String linkID) {
		final Handler handler = new Handler(getActivity().getMainLooper()) {
			@Override
		    public void handleMessage(Message msg) {
		        super.handleMessage(msg);
		        if (msg.what == 1) {
		        	toast.initToast("已收藏");
		        } else if (msg.what == 2) {
		        	toast.initToast("请登录学术圈");
		        }  else if (msg.what == -1) {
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
				targetUrl = targetUrl +"/appcontroller/collectLink";
				String result = jsonHelper.collectPOSTString(targetUrl, linkID);
				try {
					JSONObject object = new JSONObject(result);
					String returnType = object.get("returnType").toString();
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
	 * Forwards the post at position, with the text, to shareLink. On success the adapter is only
	 * told to redraw, since academicList is not changed.
	 */
	public void transferJsonHelper(final String content, final int position) {
		final Handler handler = new Handler(getActivity().getMainLooper()) {
			@Override
		    public void handleMessage(Message msg) {
		        super.handleMessage(msg);
		        if (msg.what == 1) {
		        	toast.initToast("已转发");
		        	adaptor.notifyDataSetChanged();
		        } else if (msg.what == 2) {
		        	toast.initToast("请登录学术圈");
		        }  else if (msg.what == -1) {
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
				targetUrl = targetUrl +"/appcontroller/shareLink";
				// The post id is read on the worker thread, so position must still match the row
				// when the thread runs.
				String result = jsonHelper.transferPOSTString(targetUrl, content, academicList.get(position).getId());
				try {
					JSONObject object = new JSONObject(result);
					String returnType = object.get("returnType").toString();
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
	 * Uploads the bitmap as PNG in a multipart POST with the stored session cookie. If the
	 * response is read without an exception, pic is shown in the header whatever the returnType;
	 * any exception shows the failure toast.
	 */
	public void uploadAcademicPic(final Bitmap pic, final int targetID) {		
		
		final Handler handler = new Handler(getActivity().getMainLooper()) {
			@Override  
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					// The header exists only after initiateView; before that the picture is
					// uploaded but not shown.
					if (addHeaderView != null) {
						ImageView backGroundImg = (ImageView) addHeaderView.findViewById(R.id.backGroundPic);
						backGroundImg.setImageBitmap(pic);
					}		
				} else if (msg.what == 2) {
					toast.initToast("上传学术圈背景图片失败");
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				try {
					// Loads the cookie saved under "cookie" in the "cookieStore" preferences; it
					// is empty when none is stored.
					getCookie();
					
					HttpClient httpClient = new DefaultHttpClient();
					HttpContext localContext = new BasicHttpContext();
					
					String targetUrl = getResources().getString(R.string.webSite);
					targetUrl = targetUrl +"/appcontroller/uploadAcademicBackgroundPic";
					
					HttpPost httpPost = new HttpPost(targetUrl);
					httpPost.setHeader("Cookie", cookieStr);
					
					MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					ByteArrayOutputStream bao = new ByteArrayOutputStream();
					// 将Bitmap压缩成PNG编码，质量为100%存储
					pic.compress(Bitmap.CompressFormat.PNG, 100, bao);
					// bao.toByteArray();转换成二进制数组
					byte[] data = bao.toByteArray();
					// The picture goes in the form part named item_pic, with the file name
					// temp.png.
					entity.addPart("item_pic", new ByteArrayBody(data, "temp.png"));

					httpPost.setEntity(entity);
					HttpResponse response = httpClient.execute(httpPost, localContext);
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					// Only the first line of the response body is read and parsed.
					String sResponse = reader.readLine();
					reader.close();
					httpClient.getConnectionManager().shutdown();
					Log.v("debug", "sResponse " + sResponse.toString());
					try {
						JSONObject object = new JSONObject(sResponse);
						String returnType = object.get("returnType").toString();
						if (returnType.equals("success")) {
						} else {
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					message.what = 1;
					handler.sendMessage(message);
				} catch (Exception e) {
					Log.v("myApp", "Some error came up");
					message.what = 2;
					handler.sendMessage(message);
				}
			};
		}).start();
	}
	
	/**
	 * Both times must match yyyy-MM-dd HH:mm:ss. The day, hour and minute parts come from
	 * whole-number division of the difference. For example, 1 h 30 min gives day 0 and hour 1, so
	 * the hour text is used; 45 seconds gives min 0 and is shown as one minute.
	 */
	private String timeDiffHelper(String uploadTime,String systemTime) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date uploadtime = null;
		try {
			uploadtime = df.parse(uploadTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Date systemTimeDate = null;
		try {
			systemTimeDate = df.parse(systemTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long l = systemTimeDate.getTime() - uploadtime.getTime();
		long day = l / (24 * 60 * 60 * 1000);
		long hour = l / (60 * 60 * 1000) - day * 24;
		long min = ((l / (60 * 1000)) - day * 24 * 60 - hour * 60);
		String s;
		// At 31 days or more, the result is the text before the first space of uploadTime, which
		// is its date part.
		if (day >= 31){
			int spaceIndex = uploadTime.indexOf(" ");
			s = uploadTime.substring(0, spaceIndex);
		} else if (day >= 1) {
			s = day + "天前";
		} else if (hour >= 1){
			s = hour + "小时前";
		} else if (min < 1) {
			s = "1分钟前";
		} else {
			s = min + "分钟前";
		}
		return s;
	}
	/**
	 * Only name turns JSON null into null; the other fields keep the text "null" that toString
	 * gives. A missing key throws JSONException, which the feed worker turns into code -1.
	 */
	private personModel setPersonModel (JSONObject obj) throws JSONException {
		personModel model = new personModel();
		String id = obj.get("id").toString();
		model.setID(id);
		Object ob = obj.get("name");
		if (ob == JSONObject.NULL) {
			model.setName(null);
		} else {
			model.setName(obj.get("name").toString());
		}
		String phone = obj.get("phone").toString();
		model.setPhone(phone);
		String sex = obj.get("sex").toString();
		model.setSex(sex);
		String cityFather = obj.get("cityFather").toString();
		model.setCityFather(cityFather);
		String city = obj.get("city").toString();
		model.setCity(city);
		String cityId = obj.get("cityId").toString();
		model.setCityID(cityId);
		String role = obj.get("role").toString();
		model.setRole(role);
		String workingPlace = obj.get("workingPlace").toString();
		model.setWorkingPlace(workingPlace);
		String nickname = obj.get("nickname").toString();
		model.setNickname(nickname);
		String mail = obj.get("mail").toString();
		model.setMail(mail);
		return model;
	}
	/**
	 * Runs on the upload worker thread just before the request is built.
	 */
	private void getCookie() {
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("cookieStore", Context.MODE_PRIVATE); 
		cookieStr = sharedPreferences.getString("cookie", "");
	}
	/**
	 * Accessors for the like flags. The like threads set getLikeSomeoneFinished; isLikeSucess
	 * changes here only through setLikeSucess.
	 */
	public boolean getLikeFinished() {
		return getLikeSomeoneFinished;
	}
	public boolean getLikeSucess() {
		return isLikeSucess;
	}
	public void setLikeFinished(boolean getLikeSomeoneFinished_) {
		this.getLikeSomeoneFinished = getLikeSomeoneFinished_;
	}
	public void setLikeSucess(boolean isLikeSucess_) {
		this.isLikeSucess = isLikeSucess_;
	}
	
}
