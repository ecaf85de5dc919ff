/*
 * Lets the user search topics by keyword and shows the matches in a paged ListView. The search
 * button calls createTopicList, which empties the shared topicList, binds a fresh
 * SpecificTopicAdapter over it and calls searchTopic. searchTopic stores the raw and URL-encoded
 * text, and getMoreTopic reuses the encoded text with a topicId to fetch further results.
 * jsonParser fetches and parses on a worker thread into a local list, then a main-thread Handler
 * appends that list to topicList, shows a toast for the result code and switches between the
 * result list and the empty message.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

public class SearchingTopic extends Fragment {

	private View SearchingTopicView;
	private MessageJsonHelper jsonHelper = new MessageJsonHelper(this);
	private SpecificTopicAdapter topicListAdapter;
	private ListView topicList_lv;
	private CustomToast toast = new CustomToast(this);
	/**
	 * Read from the "topicTitle" argument and used only in the search hint.
	 */
	private String title = "";
	/**
	 * The list the adapter displays; it is cleared in createTopicList and grown only inside the
	 * main-thread handler.
	 */
	private ArrayList<TopicModel> topicList = new ArrayList<TopicModel>();
	/**
	 * The URL-encoded text of the last search, kept so getMoreTopic repeats the same query even if
	 * the text box has changed since.
	 */
	private String content = "";
	/**
	 * The unencoded search text, used in toasts and in the no-result message.
	 */
	private String rawStr = "";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		SearchingTopicView = inflater.inflate(R.layout.fragment_searching_topic,
				container, false);
		createBackButton();
		initSearchHint();
		createAlertTextview();
		createSearchBtn();
		return SearchingTopicView;
	}

	private void createBackButton() {
		ImageView cancelBtn = (ImageView) SearchingTopicView.findViewById(R.id.backbtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
	}
	
	private void initSearchHint(){
		// Requires arguments to have been set on the fragment before its view is created.
		title = getArguments().getString("topicTitle");
		EditText et_searching_name_phone = (EditText) SearchingTopicView.findViewById(R.id.et_searching_name_phone);
		et_searching_name_phone.setHint("搜索"+title+"相关的话题");

	}
	
	/**
	 * Starting state: the prompt is shown and the result list stays hidden until a search returns.
	 */
	private void createAlertTextview(){
		TextView alertTitle = (TextView) SearchingTopicView.findViewById(R.id.alertTitle);
		alertTitle.setText("在上方输入想要搜索的话题");
		alertTitle.setVisibility(View.VISIBLE);
		ListView topics_ll = (ListView) SearchingTopicView.findViewById(R.id.searching_result_list);
		topics_ll.setVisibility(View.GONE);
	}
	
	private void createSearchBtn() {
		ImageView searchBtn = (ImageView) SearchingTopicView.findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createTopicList();
			}
		});
	}

	public void createTopicList(){
		topicList_lv = (ListView) SearchingTopicView.findViewById(R.id.searching_result_list);
		// The position indexes topicList directly, so adapter rows must match topicList entries
		// one to one and in the same order.
		topicList_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				jumpToTopicContent(topicList.get(position).getId());
			}

		});
		// Old results are cleared before searching. Otherwise a new search
		// would mix with earlier results.
		topicList.clear();
		// The adapter is set over the shared topicList before searching, so results and later pages
		// from getMoreTopic extend the same list.
		topicListAdapter = new SpecificTopicAdapter(getActivity(), topicList, 2, null, SearchingTopic.this);
		topicList_lv.setAdapter(topicListAdapter);
		searchTopic();
	}

	// Runs on the main thread after a response has been added to topicList.
	private void showSearchResult() {
		// The handler has already appended the new items, so a later page that returns nothing
		// leaves the earlier results on screen.
		if (topicList.size() == 0) {
			TextView alertTitle = (TextView) SearchingTopicView.findViewById(R.id.alertTitle);
			alertTitle.setText("未搜索到\""+rawStr+"\"相关话题");
			alertTitle.setVisibility(View.VISIBLE);
			ImageView no_result_img = (ImageView) SearchingTopicView.findViewById(R.id.no_result_img);
			no_result_img.setVisibility(View.VISIBLE);
			ListView topics_ll = (ListView) SearchingTopicView.findViewById(R.id.searching_result_list);
			topics_ll.setVisibility(View.GONE);
		} else {
			TextView alertTitle = (TextView) SearchingTopicView.findViewById(R.id.alertTitle);
			alertTitle.setVisibility(View.GONE);
			ImageView no_result_img = (ImageView) SearchingTopicView.findViewById(R.id.no_result_img);
			no_result_img.setVisibility(View.GONE);
			ListView topics_ll = (ListView) SearchingTopicView.findViewById(R.id.searching_result_list);
			topics_ll.setVisibility(View.VISIBLE);
		}
	}

	
	public void imagePreView(String url) {
		Intent it = new Intent(Intent.ACTION_VIEW);
		Uri mUri = Uri.parse(url);
		// The image is handed to whichever activity can view the image MIME type.
		it.setDataAndType(mUri, "image/*");
		startActivity(it);
	}
	
	public void jumpToTopicContent(String topicId) {

		// The topic is added over the search view, which keeps its results, and to the back stack,
		// so Back returns to the search results.
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		TopicContent nextFrag = new TopicContent();
		Bundle bundle = new Bundle();
		bundle.putString("topicID", topicId);
		nextFrag.setArguments(bundle);
		ft.add(R.id.layout_message, nextFrag);
		ft.addToBackStack("TopicContent");
		ft.commit();
	}

	public void searchTopic(){
		EditText editText = (EditText) SearchingTopicView.findViewById(R.id.et_searching_name_phone);
		rawStr = editText.getText().toString();
		Log.v("debug", "rawStr " + rawStr);
		try {
			// For example, "a b" becomes "a+b"; the exception is raised only for an unknown
			// charset name.
			content = URLEncoder.encode(rawStr,"UTF-8");
			Log.v("debug", "content " + content);
			jsonParser("/appcontroller/searchTopic?content=" + content, "搜索话题"+rawStr+"失败");
		} catch (UnsupportedEncodingException e) {
			toast.initToast("请输入正确格式的话题");
			e.printStackTrace();
		}
	}
	public void getMoreTopic(String id) {
		// The results go through the same handler and are appended to topicList instead of
		// replacing it.
		jsonParser("/appcontroller/searchTopic?content=" + content + "&topicId=" + id, "搜索话题"+rawStr+"失败");
	}
	
	/**
	 * errorStr is shown for any code other than 1 to 4: -1 after a JSON error, or 0 when
	 * returnType is none of the three known values.
	 */
	private void jsonParser(final String url, final String errorStr) {
		// Written only by the worker thread and read by the handler after sendMessage, so the
		// message queue orders the hand-off.
		final ArrayList<TopicModel> newTopics = new ArrayList<TopicModel>();
		// 用于回调Handle
		final Handler handler = new Handler(getActivity()
				.getMainLooper()) {
			// 重载消息处理
			@Override
			public void handleMessage(Message msg) {

				// 处理UI
				super.handleMessage(msg);
				// This runs for every code; if a JSON error interrupted the loop, the items parsed
				// before it are still appended.
				topicList.addAll(newTopics);
				topicListAdapter.notifyDataSetChanged();
				if (msg.what == 1) {
					topicListAdapter.notifyDataSetChanged();
				} else if (msg.what == 2) {
					toast.initToast("请登录学术圈");
				} else if (msg.what == 3) {
					toast.initToast("没有关于\""+rawStr+"\"的话题");
				} else if (msg.what == 4) {
					toast.initToast("没有更多关于\""+rawStr+"\"的话题");
				} else {
					toast.initToast(errorStr);
				}
				showSearchResult();
			}
		};
		// 新建线程用于联网
		new Thread(new Runnable() {
			@Override
			public void run() {

				Message message = new Message();
				String targetUrl = getResources().getString(
						R.string.webSite);
				// The full address is the R.string.webSite base followed by the path and query
				// passed in.
				targetUrl += url;
				// 调用网络请求
				String result = jsonHelper
						.GetJsonObject(targetUrl);
				JSONObject object = null;
				try {
					object = new JSONObject(result);
					String returnType = object.get("returnType").toString();
					if (returnType.equals("success")) {
						message.what = 1;
						// 解析数据为JSONArray
						JSONArray dataArray = object.getJSONArray("data");
						// An empty page gives code 3 when nothing has been found yet and code 4
						// when earlier pages are already listed; code 3 also comes from returnType
						// "fail".
						if(dataArray == null || dataArray.length() == 0){
							if(topicList.size() == 0){
								message.what = 3;
							}else{
								message.what = 4;
							}
						}
						// 将JSONArray内的数据解析为JSONObject并存入List内
						for (int i = 0; i < dataArray.length(); ++i) {
							JSONObject item = dataArray.getJSONObject(i);
							TopicModel model = new TopicModel();
							// 解析基本属性
							String ID = item.get("id").toString();
							model.setId(ID);
							// 解析personModel
							JSONObject uploaderObject = item
									.getJSONObject("uploader");
							personModel uploaderModel = setPersonModel(uploaderObject);
							model.setUploader(uploaderModel);
							// 解析基本属性
							String title = item.get("title").toString();
							model.setTitle(title);
							JSONArray picJSONArray = item.getJSONArray("picArray");
							ArrayList<String> array = new ArrayList<String>();
							for (int j = 0; j < picJSONArray.length(); ++j) {
								array.add(picJSONArray.get(j).toString());
							}
							model.setPicArray(array);
							// 解析基本属性
							String time = item.get("time").toString();
							// The server time is replaced by a relative label before it reaches
							// the model.
							String timeparse = timeDiffHelper(time);
							model.setTime(timeparse);
							String commentsNum = item.get("commentsNum").toString();
							model.setCommentsNum(commentsNum);
							String anonymous = item.get("anonymous").toString();
							model.setAnonymous(anonymous);
							// Items collected here are added to the adapter's list by the
							// handler on the main thread, which then calls notifyDataSetChanged.
							newTopics.add(model);
						}
					} else if (returnType.equals("notLogin")) {
						message.what = 2;
					} else if (returnType.equals("fail")) {
						message.what = 3;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.what = -1;
				}
				// The message is sent on every path, including JSON failure, and only after all
				// items have been collected.
				// 发送消息给Handle
				handler.sendMessage(message);
			};
		}).start();
	}

	/**
	 * Turns a "yyyy-MM-dd HH:mm:ss" time into a relative label. For a gap of 5,400,000 ms: day 0,
	 * hour 1, min 30, so the result is "1小时前". Gaps of 31 days or more return the input unchanged.
	 * A time in the future gives day and hour values of zero or less and a min of 0, so it falls
	 * through to "1分钟前".
	 */
	private String timeDiffHelper(String uploadTime) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date now = new Date();
		Date uploadtime = null;
		try {
			uploadtime = df.parse(uploadTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// unparsable time: show it unchanged
		if (uploadtime == null) {
			return uploadTime;
		}
		long l = now.getTime() - uploadtime.getTime();
		// Integer division truncates, and hour and min are the remainders once whole days and
		// hours are taken out.
		long day = l / (24 * 60 * 60 * 1000);
		long hour = (l / (60 * 60 * 1000) - day * 24);
		long min = ((l / (60 * 1000)) - day * 24 * 60 - hour * 60);
		if (day < 31) {
			if (day >= 1) {
				uploadTime = day + "天前";
			} else if (hour >= 1) {
				uploadTime = hour + "小时前";
			} else if (min < 1) {
				uploadTime = "1分钟前";
			} else {
				uploadTime = min + "分钟前";
			}
		}
		return uploadTime;
	}

	/**
	 * A missing key makes get throw a JSONException, which reaches the worker's catch and becomes
	 * code -1 for the whole response.
	 */
	private personModel setPersonModel(JSONObject obj) throws JSONException {
		personModel model = new personModel();
		// 解析基本属性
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
