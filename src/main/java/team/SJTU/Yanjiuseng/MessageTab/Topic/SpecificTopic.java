/*
 * Shows one topic category as two lists, pinned topics on top and ordinary topics below, each
 * loaded from the server and filled in on the main thread. onCreateView reads the category number
 * from the arguments first, since it goes into every request URL and message, then builds both
 * lists. jsonParser fetches and parses JSON on a new thread and posts a coded Message to a
 * main-looper Handler, which appends to the list backing the matching adapter or shows a toast.
 * The search, issue and item-click handlers replace the screen with another fragment on the back
 * stack, and once the issue button has been used, every back-stack change reloads the ordinary
 * list.
 */
package team.SJTU.Yanjiuseng.MessageTab.Topic;

import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.Helper.CustomToast;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel.personModel;
import team.SJTU.Yanjiuseng.MessageTab.MessageJsonHelper;
import team.SJTU.Yanjiuseng.R;

public class SpecificTopic extends Fragment {
	private View topicView;
	private ListView priorityTopic_lv;
	private ListView topicList_lv;
	/**
	 * Written from the worker thread in jsonParser once a reply is parsed, hence volatile for
	 * visibility across threads; cleared before each new request.
	 */
	private volatile boolean priorityTopicFinished = false;
	private volatile boolean topicListFinished= false;
	private FragmentManager.OnBackStackChangedListener backStackListener;
	private PriorityTopicAdapter priorityAdapter;	
	private SpecificTopicAdapter topicListAdapter;
	private MessageJsonHelper jsonHelper = new MessageJsonHelper(this);
	private CustomToast toast = new CustomToast(this);
	/**
	 * Backing lists handed to the adapters; they are cleared on reload and appended on reply,
	 * always on the main thread, and never reassigned, so each adapter keeps seeing its current
	 * contents.
	 */
	private ArrayList<TopicModel> priorityTopicList = new ArrayList<TopicModel>();
	private ArrayList<TopicModel> topicList = new ArrayList<TopicModel>();
	/**
	 * Category number from the arguments, named 1 to 5 in iniTitle; sent as the type query
	 * parameter.
	 */
	private int whichTopic;
	private String title = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		topicView = inflater.inflate(R.layout.fragment_specific_topic, container,
				false);
		
		// iniTitle must run before the list builders, because whichTopic and title feed their
		// request URLs and error texts.
		iniTitle();
		createPriorityTopic();
		createTopicList();
		createBackButton();
		createSearchBtn();
		createIssueBtn();
		return topicView;
	}
	
	@Override
	public void onDestroy() {
		// The listener calls createTopicList on this fragment, so it is removed here to stop
		// reloads once the fragment is gone; getFragmentManager() is null after detaching, hence
		// the check.
		if(backStackListener != null && getFragmentManager() != null){
			getFragmentManager().removeOnBackStackChangedListener(backStackListener);
		}
		super.onDestroy();
	}
	
	private void createBackButton(){
		ImageView cancelBtn = (ImageView)topicView.findViewById(R.id.backbtn);
		cancelBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//返回上一级界面	
				getFragmentManager().popBackStack();
			}
			  
		  });	
	}
	
	private void createSearchBtn(){
		ImageView searchBtn = (ImageView)topicView.findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {	
				SearchingTopic nextFrag= new SearchingTopic();
				FragmentManager fm = getFragmentManager();

	    		Bundle bundle = new Bundle();
	    		bundle.putString("topicTitle", title);
	    		nextFrag.setArguments(bundle);
	    		
				FragmentTransaction ft = fm.beginTransaction();
				// Swaps the content of R.id.layout_specific_topic and records it on the back
				// stack, so popping returns here; the search screen receives the category title.
				ft.replace(R.id.layout_specific_topic, nextFrag);
				ft.addToBackStack("tag");
				ft.commit();	
			}
			  
		  });	
	}
	
	private void createIssueBtn(){
		ImageView issueBtn = (ImageView)topicView.findViewById(R.id.issueBtn);
		issueBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {	
				IssueTopic nextFrag= new IssueTopic();
				FragmentManager fm = getFragmentManager();
				// Registers a listener that re-fetches topicList whenever the back stack changes,
				// such as on returning from IssueTopic. The listener is added only once.
				if(backStackListener == null){
					backStackListener = getListener();
					fm.addOnBackStackChangedListener(backStackListener);
				}

	    		Bundle bundle = new Bundle();
	    		// IssueTopic receives the category number, where the search screen receives the
	    		// title.
	    		bundle.putInt("whichTopic", whichTopic);
	    		nextFrag.setArguments(bundle);
	    		
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.layout_specific_topic, nextFrag);
				ft.addToBackStack("tag");
				ft.commit();	
			}
			  
		  });	
	}
	
	private void iniTitle(){ //1代表基金交流，2代表实验方法
		// getArguments() must be non-null; Bundle.getInt gives 0 for a missing key, and any number
		// outside 1 to 5 leaves title at its initial value.
		whichTopic = getArguments().getInt("whichTopic");
		TextView title_tv = (TextView)topicView.findViewById(R.id.topicTitle);
		if(whichTopic == 1){
			title = "基金交流";
		}else if(whichTopic == 2){
			title = "实验方法";
		}else if(whichTopic == 3){
			title = "论文交流";
		}else if(whichTopic == 4){
			title = "考学招生";
		}else if(whichTopic == 5){
			title = "观点·思想·生活";
		}
		title_tv.setText(title);
	}
	
	public void createPriorityTopic(){
		priorityTopic_lv = (ListView) topicView
				.findViewById(R.id.priority_topicsList_lv);
		priorityTopic_lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,  
								long id) {
				// position indexes priorityTopicList directly, which holds because the adapter is
				// built over that same list.
				jumpToTopicContent(getFragmentManager(), priorityTopicList.get(position).getId());
			}
		});
		// Clearing first makes a rebuild start empty instead of appending a second copy of the
		// pinned topics.
		priorityTopicFinished = false;
		priorityTopicList.clear();
		// The adapter is set over the shared list before the request, and the reply handler fills
		// it.
		priorityAdapter = new PriorityTopicAdapter(this.getActivity() ,priorityTopicList, this);
		priorityTopic_lv.setAdapter(priorityAdapter);
		getPriorityTopicList();	

	}
	
	public void createTopicList(){
		topicList_lv = (ListView) topicView
				.findViewById(R.id.topicsList_lv);
		topicList_lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, 
								long id) {
				jumpToTopicContent(getFragmentManager(), topicList.get(position).getId());		
			}
		});
		topicListFinished = false;
		topicList.clear();
		// The adapter is set over the shared topicList before the request, so the reply and later
		// pages from getMoreTopic extend the same list.
		topicListAdapter = new SpecificTopicAdapter(this.getActivity() ,topicList, 1, this, null);
		topicList_lv.setAdapter(topicListAdapter);
		getTopicList();	
	}

	// Runs on the main thread after a reply to the topic list has been handled. With no topics,
	// shows the alert text and hides the list container; otherwise the reverse.
	private void showTopicList(){
		if(topicList.size() == 0){
			TextView alertTitle = (TextView) topicView.findViewById(R.id.alertTitle);
			alertTitle.setText("暂无"+ title + "相关话题");
			alertTitle.setVisibility(View.VISIBLE);
			FrameLayout topics_rl = (FrameLayout) topicView.findViewById(R.id.topics_rl);
			topics_rl.setVisibility(View.GONE);
		}else {
			TextView alertTitle = (TextView) topicView.findViewById(R.id.alertTitle);
			alertTitle.setVisibility(View.GONE);
			FrameLayout topics_rl = (FrameLayout) topicView.findViewById(R.id.topics_rl);
			topics_rl.setVisibility(View.VISIBLE);
		}
	}
	 
	public void imagePreView(String url){
		Intent it = new Intent(Intent.ACTION_VIEW);
		Uri mUri = Uri.parse(url);
		it.setDataAndType(mUri, "image/*");
		startActivity(it);
	}
	 
	/**
	 * Static, so it needs only a FragmentManager and a topic id; unlike search and issue it
	 * replaces R.id.layout_message and names its back-stack entry TopicContent.
	 */
	public static void jumpToTopicContent(FragmentManager fm, String topicId){ //跳转至话题详情  
		FragmentTransaction ft = fm.beginTransaction(); // 开启一个事务
		TopicContent nextFrag= new TopicContent();
		Bundle bundle = new Bundle();
		bundle.putString("topicID", topicId);
		nextFrag.setArguments(bundle);
		ft.replace(R.id.layout_message, nextFrag);
		ft.addToBackStack("TopicContent");
		ft.commit();
	}
	
	
	private FragmentManager.OnBackStackChangedListener getListener()
	{
	   // Fires on every back-stack change, including the push to IssueTopic itself, not only on
	   // returning.
	   FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener()
	   {
	       public void onBackStackChanged() 
	       {
				// Without an activity there is nothing to load into, so the change is ignored.
				if(getActivity() == null || getActivity().getMainLooper() == null){
					
				}else {
					// Reloads as on opening, so the alert or the list shows as the new list decides.
					createTopicList();
				}	
	       }
	   };

	   return result;
	}
	
	public void getPriorityTopicList(){
		priorityTopicFinished = false;
		 // Flag 1 routes the reply into priorityTopicList; the error text shows for a JSON failure
		 // or an unknown returnType.
		 jsonParser("/appcontroller/getPriorityTopicContent?type=" + whichTopic, 1, "获取置顶话题失败"); 

	}
	
	public void getTopicList() {	
		topicListFinished = false;
		jsonParser("/appcontroller/getTopicContent?type=" + whichTopic, 2, "获取"+ title + "话题失败");
		
	}
	
	public void getMoreTopic(String id){	
		// Asks for the page after the given topic id, which the adapter takes from the last row;
		// flag 2 appends to topicList without clearing it. Example: with rows a, b, c the id is
		// c's, and an empty reply gives what 4 because topicList is not empty.
		jsonParser("/appcontroller/getTopicContent?type=" + whichTopic + "&topicId=" + id, 2, "获取更多关于"+ title + "话题失败");
	}

	/*
	 * flag == 1 get priorityTopicList
	 * flag == 2 get topicList
	 */
	private void jsonParser(final String url, final int flag, final String errorStr) { //1般代表请求最上面给的话题，2代表请求其下面的话题
		
		// The adapter shown when the request starts; a reload sets a new one.
		final Object shownAdapter = flag == 1 ? priorityAdapter : topicListAdapter;
		// Bound to the main looper so handleMessage runs on the UI thread, where lists and
		// adapters may be touched; getActivity() must be non-null when jsonParser is called.
		final Handler handler = new Handler(getActivity().getMainLooper()){
			  @Override
			  public void handleMessage(Message msg) {
			   super.handleMessage(msg);
			   // A screen left before the reply has nothing left to show it in, and the reply to a
			   // load that a reload has replaced is dropped, so two loads never both fill the list.
			   if(getActivity() == null || shownAdapter != (flag == 1 ? priorityAdapter : topicListAdapter)){
				   return;
			   }
			   // Codes from the worker: 1 parsed data, 2 not logged in, 3 server fail or an empty
			   // first page, 4 an empty later page, -1 JSON error; an unmatched returnType leaves
			   // the default 0, which also reaches the final else and shows errorStr.
			   if(msg.what == 1 && flag == 1){
				   priorityTopicList.addAll((ArrayList<TopicModel>) msg.obj);
				   priorityAdapter.notifyDataSetChanged(); 
			   }else if(msg.what == 1){
				   topicList.addAll((ArrayList<TopicModel>) msg.obj);
				   topicListAdapter.notifyDataSetChanged(); 
			   }else if(msg.what == 2){
				   toast.initToast("请登录学术圈");
			   }else if(msg.what == 3){
				   toast.initToast("没有关于"+ title + "的话题");
			   }else if(msg.what == 4){
				   toast.initToast("没有更多关于"+ title + "的话题");
			   }else {
				   toast.initToast(errorStr);
			   }			 
			   // Only the ordinary list switches between the alert text and the list view.
			   if(flag == 2){
				   showTopicList();
			   }
			  }    
			 }; 
		new Thread(new Runnable(){
			public void run(){		
				Message message = new Message();		
				
				String targetUrl=getResources().getString(R.string.webSite);
		   	    targetUrl += url;
		   	   	String result = jsonHelper.GetJsonObject(targetUrl);
			
				try {					
					JSONObject object = new JSONObject(result);
					ArrayList<TopicModel> moreTopics = new ArrayList<TopicModel>();
					// obj is set before any check, so every reply carries a list, empty unless
					// returnType was success.
					message.obj = moreTopics;
					String returnType = object.get("returnType").toString();
					
					if(returnType.equals("success")){
						message.what = 1;			
						JSONArray dataArray = object.getJSONArray("data");
						
						// An empty page is told apart by whether topicList already has rows: none
						// means nothing in the category (3), otherwise no more pages (4); the loop
						// below then adds nothing. topicList.size() is read here off the main
						// thread.
						if(flag == 2 && (dataArray == null || dataArray.length() == 0)){
							if(topicList.size() == 0){
								message.what = 3;
							}else {
								message.what = 4;
							}				
						}
						
						for (int i = 0; i < dataArray.length(); i++) {				
							JSONObject item = dataArray.getJSONObject(i);
							TopicModel model = new TopicModel();	
							
							String ID = item.get("id").toString();
							model.setId(ID);
							
							JSONObject uploaderObject = item.getJSONObject("uploader");
							personModel uploaderModel = setPersonModel(uploaderObject);
							model.setUploader(uploaderModel);
							
							// This local shadows the title field inside the loop.
							String title = item.get("title").toString();		
							model.setTitle(title);
							
							JSONArray picJSONArray = item.getJSONArray("picArray");
							ArrayList<String> array = new ArrayList<String>();
							for(int j = 0; j <picJSONArray.length(); j++){
								array.add(picJSONArray.get(j).toString());
							}
							model.setPicArray(array);
							
							String time = item.get("time").toString();
							// The stored time is already a relative label, not the raw timestamp.
							String timeparse = timeDiffHelper(time);
							model.setTime(timeparse);
							
							String commentsNum = item.get("commentsNum").toString();
							model.setCommentsNum(commentsNum);
							
							String anonymous = item.get("anonymous").toString();
							model.setAnonymous(anonymous);
							
							// The handler adds these to the shown list on the main thread.
							moreTopics.add(model);
						}
					}else if(returnType.equals("notLogin")){
						message.what = 2;
					}else if(returnType.equals("fail")){
						message.what = 3;
					}	
				} catch (JSONException e) {
					e.printStackTrace();
					// -1 matches no branch in the handler, so the caller's errorStr is shown.
					message.what = -1;
				}
							
				// Set after parsing whether it succeeded or hit a JSONException.
				if(flag == 1){
					priorityTopicFinished = true;
				}else if(flag == 2){
					topicListFinished = true;
				}
				handler.sendMessage(message);
			}
		}).start();

	}
	
/**
 * Turns a yyyy-MM-dd HH:mm:ss timestamp into a relative label from whole days, then leftover
 * hours, then leftover minutes. Example: 2 days 5 hours ago gives day 2, so 2天前; 26 hours gives
 * day 1, hour 2, so 1天前; 45 minutes gives 45分钟前; under a minute shows 1分钟前. At 31 days or more, or
 * if parsing fails, the input string is returned unchanged.
 */
public static String timeDiffHelper(String uploadTime) {
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date now = new Date();
		Date uploadtime = null;
		try {
			uploadtime = df.parse(uploadTime);
		} catch (ParseException e) {
			e.printStackTrace();
			return uploadTime;
		} 
		long l =  now.getTime() - uploadtime.getTime();
	
		long day = l / (24 * 60 * 60 * 1000);
		long hour = (l / (60 * 60 * 1000) - day * 24);
		long min = ((l / (60 * 1000)) - day * 24 * 60 - hour * 60);
		
		if(day < 31){
			if(day >= 1){
				uploadTime = day + "天前";
			}else if(hour >= 1){
				uploadTime = hour + "小时前";
			}else {
				if(min < 1){
					uploadTime = "1分钟前";
				}else {
					uploadTime = min + "分钟前";
				}			
			}
		}		
		return uploadTime;
	}

	/**
	 * Copies eleven uploader fields into a personModel; JSONObject.get throws JSONException on any
	 * missing key, which jsonParser turns into what -1, dropping the whole page.
	 */
	private personModel setPersonModel(JSONObject obj)throws JSONException{
		personModel model = new personModel();
		
		String id = obj.get("id").toString();
		model.setID(id);
		
		String name = obj.get("name").toString();		
		model.setName(name);
		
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
	
	

}
