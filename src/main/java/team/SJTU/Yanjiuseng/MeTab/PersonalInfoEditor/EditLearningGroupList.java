/*
 * A fragment for choosing a learned society through four drill-down levels of a tree fetched from
 * the server. It then fills or replaces one of three association slots on the server and hands the
 * choice back to the fragment that opened it. onCreateView wires the buttons, shows a timed
 * progress dialog and starts the list fetch on a worker thread, whose Handler builds the section
 * tabs and the first list. The level indices and labels are shared by the section clicks, the
 * whichClicked callback and the save button. Each network call runs on a new thread through
 * GetJsonObject and reports back through a Handler built on the calling thread.
 */
package team.SJTU.Yanjiuseng.MeTab.PersonalInfoEditor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.Helper.CustomProgressDialog;
import team.SJTU.Yanjiuseng.MeTab.MeAdaptor.GroupAdaptor;
import team.SJTU.Yanjiuseng.MeTab.MeModel.ListModel;
import team.SJTU.Yanjiuseng.R;

public class EditLearningGroupList extends Fragment {

	/**
	 * Root view inflated in onCreateView. Every findViewById in this class goes through it, so no
	 * button, section or list setup can run before inflation.
	 */
	private View editLearningGroupListView;
	
	/**
	 * Cookie header value, reloaded from shared preferences by getCookie before each request.
	 */
	private String cookieStr = "";

	private boolean addFinished = false;

	/**
	 * Labels of the pick at each level. A new pick at a level clears the deeper labels, and the
	 * labels are joined with spaces for the subtitle and the result intent.
	 */
	private String tab1Str = "";
	private String tab2Str = "";
	private String tab3Str = "";
	private String tab4Str = "";

	/**
	 * Position of the pick at each level within the list shown for that level, or -1 for none.
	 * Levels 2 to 4 are read from the "children" of the earlier picks, so every shallower index
	 * must be set before a deeper list is built.
	 */
	private int firstTab = -1;
	private int secondTab = -1;
	private int thirdTab = -1;
	private int fourthTab = -1;

	/**
	 * Slot being edited, read from the "WhichClicked" argument. The save handler maps 0, 1 and 2
	 * to ID1, ID2 and ID3 and returns the value in the result.
	 */
	private int whichClicked = -1;

	/**
	 * group_list always holds the list currently shown, and whichClicked indexes it by position;
	 * both are replaced together in createTabList.
	 */
	private GroupAdaptor adaptor;
	/**
	 * Raw reply of getAssociationList, written on the worker thread before its message is sent. It
	 * is set to "" on a notLogin or unparsable reply.
	 */
	private String groupJson = "";
	private ArrayList<ListModel> group_list = new ArrayList<ListModel>();

	private boolean getAssoFinished = false;
	/**
	 * Set from worker threads; volatile so their writes are seen by other threads.
	 */
	private volatile boolean addAssoFinished = false;
	private volatile boolean deleteAssoFinished = false;
	private volatile boolean addAssoSucceeded = false;

	/**
	 * Association ids now held in the three slots, from the arguments, with "-1" meaning empty.
	 * Save refuses a pick equal to any of them.
	 */
	private String ID1 = "";
	private String ID2 = "";
	private String ID3 = "";

	private CustomProgressDialog progressDialog = new CustomProgressDialog(this, "正在获取学会列表", "请稍后.......", true, true);
	/**
	 * Milliseconds after which the watchdog in showProgressDialog closes the dialog, whether or
	 * not the list arrived.
	 */
	private int timeOutInterval = 10000;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		editLearningGroupListView = inflater.inflate(R.layout.edit_learning_group_list, container, false);
		// getArguments() must be non-null and carry "WhichClicked" and "ID1" to "ID3", or the
		// string comparisons in the save handler fail.
		whichClicked = getArguments().getInt("WhichClicked");
		ID1 = getArguments().getString("ID1");
		ID2 = getArguments().getString("ID2");
		ID3 = getArguments().getString("ID3");
		Log.v("debug", "WhichClicked " + whichClicked);
		Log.v("debug", "ID1 " + ID1);
		Log.v("debug", "ID2 " + ID2);
		Log.v("debug", "ID3 " + ID3);
		createBackButton();
		createSaveButton();
		// The dialog is shown before the fetch starts, so the fetch handler's dismiss has a dialog
		// to close.
		showProgressDialog();
		getAssociationList();
		return editLearningGroupListView;
	}

	/**
	 * Starts a watchdog that wakes every 200 ms and dismisses the dialog once timeOutInterval has
	 * passed; with 10000 ms that is after about 50 wakes. It dismisses even if the fetch handler
	 * already did, and an interrupt only logs and keeps polling.
	 */
	private void showProgressDialog(){
		progressDialog.showDialog();
		new Thread() {
			public void run() {
				long startTime = System.currentTimeMillis();
				Boolean freshCountDown = false;
				while (!freshCountDown) {

					try {
						Thread.sleep(200);
						long endTime = System.currentTimeMillis();
						long time = endTime - startTime;
						if (time < timeOutInterval) {
							continue;
						}
						progressDialog.dismissDialog();
						freshCountDown = true;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			}
		}.start();
	}

	//创建返回按钮
	public void createBackButton() {
		// Leaves by popping the back stack, so the target fragment gets no result.
		ImageView backBtn = (ImageView) editLearningGroupListView.findViewById(R.id.backbtn);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
	}

	//创建保存按钮
	public void createSaveButton() {
		TextView saveBtn = (TextView) editLearningGroupListView.findViewById(R.id.save_btn);
		saveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// -1 means no deepest-level pick: none was made, or a shallower pick or any
				// section click cleared it.
				if (fourthTab == -1) {
					initToast("请选择学会");
				} else {
					// Any section click resets fourthTab, so a set fourthTab means group_list
					// still holds the level-4 list it indexes.
					String id = group_list.get(fourthTab).getItem_id();
					// This check also matches the slot being edited, so choosing the society it
					// already holds is refused.
					if (id.equals(ID1) || id.equals(ID2) || id.equals(ID3)) {
						initToast("该学会已经被选择");
					} else {
						// The result is built from the picks at the time of the click. The add
						// reply handler returns it when the association was added.
						// Levels are joined with a space in pairs, e.g. labels "A", "B", "C", "D"
						// give fatherGroup "A B" and childGroup "C D".
						Intent intent = new Intent();
						intent.putExtra("fatherGroup", tab1Str + " " + tab2Str);
						intent.putExtra("childGroup", tab3Str + " " + tab4Str);
						intent.putExtra("group_id", id);
						intent.putExtra("whichClicked", whichClicked);
						// For an occupied slot the old id is deleted first, and the delete reply
						// handler then adds the new one. For an empty slot, marked "-1", there is
						// nothing to delete, so the delete flag is set and the add starts at once.
						deleteAssoFinished = false;
						if (whichClicked == 0 && !ID1.equals("-1")) {
							deleteUserAssociation(ID1, id, intent);
						} else if (whichClicked == 1 && !ID2.equals("-1")) {
							deleteUserAssociation(ID2, id, intent);
						} else if (whichClicked == 2 && !ID3.equals("-1")) {
							deleteUserAssociation(ID3, id, intent);
						} else {
							deleteAssoFinished = true;
							addUserAssociation(id, intent);
						}
					}
				}
			}

		});
	}

	//创建section
	public void createSection() {
		// Each of the four underline views marks the active section. A section click shows its own
		// line, resets its own and deeper indices and rebuilds the list, but the labels and
		// subtitle stay until a new pick is made. Clicks on levels 2 to 4 are refused until the
		// shallower levels have picks, because their lists come from those picks' children.
		final View line1 = editLearningGroupListView.findViewById(R.id.line1);
		final View line2 = editLearningGroupListView.findViewById(R.id.line2);
		final View line3 = editLearningGroupListView.findViewById(R.id.line3);
		final View line4 = editLearningGroupListView.findViewById(R.id.line4);
		TextView tab1_tv = (TextView) editLearningGroupListView.findViewById(R.id.section1);
		tab1_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				line1.setVisibility(View.VISIBLE);
				line2.setVisibility(View.GONE);
				line3.setVisibility(View.GONE);
				line4.setVisibility(View.GONE);
				firstTab = -1;
				secondTab = -1;
				thirdTab = -1;
				fourthTab = -1;
				createTabList(1);
			}
		});

		TextView tab2_tv = (TextView) editLearningGroupListView.findViewById(R.id.section2);
		tab2_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (firstTab == -1) {
					initToast("请先选择学会地域");
					return;
				}
				line1.setVisibility(View.GONE);
				line2.setVisibility(View.VISIBLE);
				line3.setVisibility(View.GONE);
				line4.setVisibility(View.GONE);
				secondTab = -1;
				thirdTab = -1;
				fourthTab = -1;
				createTabList(2);
			}
		});

		TextView tab3_tv = (TextView) editLearningGroupListView.findViewById(R.id.section3);
		tab3_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (firstTab == -1) {
					initToast("请先选择学会地域");
					return;
				}
				if (secondTab == -1) {
					initToast("请先选择学会类型");
					return;
				}
				line1.setVisibility(View.GONE);
				line2.setVisibility(View.GONE);
				line3.setVisibility(View.VISIBLE);
				line4.setVisibility(View.GONE);
				thirdTab = -1;
				fourthTab = -1;
				createTabList(3);
			}
		});

		TextView tab4_tv = (TextView) editLearningGroupListView.findViewById(R.id.section4);
		tab4_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (firstTab == -1) {
					initToast("请先选择学会地域");
					return;
				}
				if (secondTab == -1) {
					initToast("请先选择学会类型");
					return;
				}
				if (thirdTab == -1) {
					initToast("请先选择一级学会");
					return;
				}
				line1.setVisibility(View.GONE);
				line2.setVisibility(View.GONE);
				line3.setVisibility(View.GONE);
				line4.setVisibility(View.VISIBLE);
				fourthTab = -1;
				createTabList(4);
			}
		});
	}

	//建立学会列表
	public void createTabList(int flag) {
		// Builds the list for level flag and attaches a new adaptor, which gets this fragment and
		// the level, the same pair whichClicked takes. A flag outside 1 to 4 keeps the old
		// group_list but still makes a new adaptor.
		ListView lv = (ListView) editLearningGroupListView.findViewById(R.id.group_lv);
		if (flag == 1) {
			group_list = getTab1List();
		} else if (flag == 2) {
			group_list = getTab2List();
		} else if (flag == 3) {
			group_list = getTab3List();
		} else if (flag == 4) {
			group_list = getTab4List();
		}
		adaptor = new GroupAdaptor(getActivity(), group_list, this, flag);
		lv.setAdapter(adaptor);
	}

	//得到section1的学会列表
	private ArrayList<ListModel> getTab1List() {
		// Turns each entry of the top-level "data" array into an unmarked ListModel with its id
		// and name. A JSONException, for example from an empty groupJson, is logged and the
		// entries read so far are returned.
		ArrayList<ListModel> returnList = new ArrayList<ListModel>();
		try {
			JSONArray dataArray = new JSONObject(groupJson).getJSONArray("data");
			int arraySize = dataArray.length();
			for (int i = 0; i < arraySize; i++) {
				JSONObject oj = dataArray.getJSONObject(i);
				String id = oj.getString("id");
				String name = oj.getString("name");
				ListModel model = new ListModel();
				model.setIsChosen(0);
				model.setItem_id(id);
				model.setItem_text(name);
				returnList.add(model);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnList;
	}

	//得到section2的学会列表
	private ArrayList<ListModel> getTab2List() {
		ArrayList<ListModel> returnList = new ArrayList<ListModel>();
		try {
			JSONArray dataArray = new JSONObject(groupJson).getJSONArray("data");
			// firstTab must be a valid index into "data", or the exception leaves the list empty.
			JSONArray lgroup2Array = dataArray.getJSONObject(firstTab).getJSONArray("children");
			for (int j = 0; j < lgroup2Array.length(); j++) {
				JSONObject lgroup2Oj = lgroup2Array.getJSONObject(j);
				String id = lgroup2Oj.getString("id");
				String name = lgroup2Oj.getString("name");
				ListModel model = new ListModel();
				model.setIsChosen(0);
				model.setItem_id(id);
				model.setItem_text(name);
				returnList.add(model);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnList;
	}

	//得到section3的学会列表
	private ArrayList<ListModel> getTab3List() {
		ArrayList<ListModel> returnList = new ArrayList<ListModel>();
		try {
			JSONArray dataArray = new JSONObject(groupJson).getJSONArray("data");
			JSONArray lgroup2Array = dataArray.getJSONObject(firstTab).getJSONArray("children");
			// Walks data[firstTab].children[secondTab].children; both indices must be valid.
			JSONArray lgroup3Array = lgroup2Array.getJSONObject(secondTab).getJSONArray("children");
			for (int j = 0; j < lgroup3Array.length(); j++) {
				JSONObject lgroup3Oj = lgroup3Array.getJSONObject(j);
				String id = lgroup3Oj.getString("id");
				String name = lgroup3Oj.getString("name");
				ListModel model = new ListModel();
				model.setIsChosen(0);
				model.setItem_id(id);
				model.setItem_text(name);
				returnList.add(model);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnList;
	}

	//得到section4的学会列表
	private ArrayList<ListModel> getTab4List() {
		ArrayList<ListModel> returnList = new ArrayList<ListModel>();
		try {
			JSONObject object = new JSONObject(groupJson);
			JSONArray dataArray = object.getJSONArray("data");
			JSONObject tab1Obj = dataArray.getJSONObject(firstTab);
			JSONArray lgroup2Array = tab1Obj.getJSONArray("children");
			JSONObject tab2Obj = lgroup2Array.getJSONObject(secondTab);
			JSONArray lgroup3Array = tab2Obj.getJSONArray("children");
			// Level 4 is data[firstTab].children[secondTab].children[thirdTab].children.
			JSONArray lgroup4Array = lgroup3Array.getJSONObject(thirdTab).getJSONArray("children");
			for (int j = 0; j < lgroup4Array.length(); j++) {
				JSONObject lgroup4Oj = lgroup4Array.getJSONObject(j);
				String id = lgroup4Oj.getString("id");
				String name = lgroup4Oj.getString("name");
				ListModel model = new ListModel();
				model.setIsChosen(0);
				model.setItem_id(id);
				model.setItem_text(name);
				returnList.add(model);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnList;
	}

	//记录用户选择
	public void whichClicked(int position, int flag) {
		// Records a pick at level flag from the current group_list. It clears deeper labels and
		// indices, unmarks the previous pick at this level, marks the new one and rewrites the
		// subtitle. Example: at level 1, picking position 2 and then 5 unmarks item 2, marks item
		// 5, sets firstTab to 5 and resets secondTab to fourthTab.
		if (flag == 1) {
			tab1Str = group_list.get(position).getItem_text();
			tab2Str = "";
			tab3Str = "";
			tab4Str = "";
			secondTab = -1;
			thirdTab = -1;
			fourthTab = -1;
			// Unmarking the old position first leaves exactly one marked item at this level.
			if (firstTab != -1) {
				group_list.get(firstTab).setIsChosen(0);
			}
			group_list.get(position).setIsChosen(1);
			firstTab = position;
			TextView subtitle = (TextView) editLearningGroupListView.findViewById(R.id.chosen_tv);
			subtitle.setText("已选：" + tab1Str);
			adaptor.notifyDataSetChanged();
		} else if (flag == 2) {
			tab2Str = group_list.get(position).getItem_text();
			tab3Str = "";
			tab4Str = "";
			thirdTab = -1;
			fourthTab = -1;
			if (secondTab != -1) {
				group_list.get(secondTab).setIsChosen(0);
			}
			group_list.get(position).setIsChosen(1);
			secondTab = position;
			TextView subtitle = (TextView) editLearningGroupListView.findViewById(R.id.chosen_tv);
			subtitle.setText("已选：" + tab1Str + " " + tab2Str);
			adaptor.notifyDataSetChanged();
		} else if (flag == 3) {
			tab3Str = group_list.get(position).getItem_text();
			tab4Str = "";
			fourthTab = -1;
			if (thirdTab != -1) {
				group_list.get(thirdTab).setIsChosen(0);
			}
			group_list.get(position).setIsChosen(1);
			thirdTab = position;
			TextView subtitle = (TextView) editLearningGroupListView.findViewById(R.id.chosen_tv);
			subtitle.setText("已选：" + tab1Str + " " + tab2Str + " " + tab3Str);
			adaptor.notifyDataSetChanged();
		} else if (flag == 4) {
			tab4Str = group_list.get(position).getItem_text();
			if (fourthTab != -1) {
				group_list.get(fourthTab).setIsChosen(0);
			}
			group_list.get(position).setIsChosen(1);
			fourthTab = position;
			TextView subtitle = (TextView) editLearningGroupListView.findViewById(R.id.chosen_tv);
			subtitle.setText("已选：" + tab1Str + " " + tab2Str + " " + tab3Str + " " + tab4Str);
			adaptor.notifyDataSetChanged();
		}
	}

	//获得学会列表
	private void getAssociationList() {
		// Built on the thread that calls getAssociationList, here the main thread from
		// onCreateView, so the UI work in handleMessage runs there. On code 2 or a negative code
		// only a toast appears, and the dialog waits for the watchdog.
		@SuppressLint("HandlerLeak")
		final Handler handler = new Handler() {
			@SuppressLint("HandlerLeak")
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					createSection();
					createTabList(1);
					progressDialog.dismissDialog();
				} else if (msg.what == 2) {
					initToast("请登陆学术圈");
				} else if (msg.what < 0) {
					initToast("获取学会列表失败");
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				String result = GetJsonObject("/appcontroller/getAssociationList");
				try {
					// An empty or non-JSON reply, which GetJsonObject returns after an IO failure,
					// throws here and gives code -1. Any returnType other than "success" or
					// "notLogin" leaves code 0, which the handler ignores, and leaves groupJson
					// unchanged.
					String returnType = (new JSONObject(result)).get("returnType").toString();
					if (returnType.equals("success")) {
						message.what = 1;
						groupJson = result;
					} else if (returnType.equals("notLogin")) {
						message.what = 2;
						groupJson = "";
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.what = -1;
					groupJson = "";
				}
				getAssoFinished = true;
				handler.sendMessage(message);
			} }).start();
	}

	//增加学会
	private void addUserAssociation(final String id, final Intent result) {
		// Both flags are reset before the thread starts. The worker sets addAssoSucceeded before
		// addAssoFinished, so once the latter is true the former holds this call's outcome.
		addAssoFinished = false;
		addAssoSucceeded = false;
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// A screen left before the reply has nothing left to return to.
				if (getActivity() == null) {
					return;
				}
				if (msg.what == 1) {
					// On success the intent built at save time goes to the target fragment with
					// its request code and RESULT_OK before this fragment is popped. This requires
					// a target fragment to have been set.
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
					getFragmentManager().popBackStack();
				} else if (msg.what == 2) {
					initToast("请登陆学术圈");
				} else if (msg.what < 0) {
					initToast("获取职称列表失败");
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				Log.v("debug", "id " + id);
				// The id is appended to the query string as is.
				String result = GetJsonObject("/appcontroller/addUserAssociation?id=" + id);
				try {
					String returnType = (new JSONObject(result)).get("returnType").toString();
					if (returnType.equals("success")) {
						message.what = 1;
					} else if (returnType.equals("notLogin")) {
						message.what = 2;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.what = -1;
				}
				addAssoSucceeded = message.what == 1;
				addAssoFinished = true;
				handler.sendMessage(message);
			} }).start();
	}

	//删除学会
	private void deleteUserAssociation(final String id, final String addID, final Intent result) {
		// Built on the main thread, because deleteUserAssociation is only called from the save
		// click.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (getActivity() == null) {
					return;
				}
				if (msg.what == 2) {
					initToast("请登陆学术圈");
				} else if (msg.what < 0) {
					initToast("删除学会失败");
				}
				// The new association is added whatever the delete reply was.
				addUserAssociation(addID, result);
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				Log.v("debug", "id " + id);
				String result = GetJsonObject("/appcontroller/deleteUserAssociation?id=" + id);
				try {
					String returnType = (new JSONObject(result)).get("returnType").toString();
					if (returnType.equals("success")) {
						message.what = 1;
					} else if (returnType.equals("notLogin")) {
						message.what = 2;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.what = -1;
				}
				handler.sendMessage(message);
				deleteAssoFinished = true;
			} }).start();
	}

	private void getCookie() {
		// Reads "cookie" from the private "cookieStore" preferences, or "" if absent. It needs the
		// fragment to be attached.
		cookieStr = getActivity().getSharedPreferences("cookieStore", Context.MODE_PRIVATE).getString("cookie", "");
	}

	//从服务器获得信息
	private String GetJsonObject(String url) {
		getCookie(); // 维持会话
		String targetUrl = getResources().getString(R.string.webSite);
		targetUrl += url;
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(targetUrl);
		StringBuilder sb = new StringBuilder();
		try {
			get.setHeader("Cookie", cookieStr);
			HttpResponse response = client.execute(get);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(entity.getContent()));
				String line = null;
				try {
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
				} finally {
					reader.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The client is shut down on every path, including after an exception.
			client.getConnectionManager().shutdown();
		}
		Log.v("debug", sb.toString());
		return sb.toString();
	}

	//读取本地文件
	public String read(String fileName) {
		try {
			FileInputStream inStream = getActivity().openFileInput(fileName);
			byte[] buffer = new byte[1024];
			StringBuilder sb = new StringBuilder();
			int hasRead = 0;
			while ((hasRead = inStream.read(buffer)) != -1) {
				sb.append(new String(buffer, 0, hasRead));
			}
			inStream.close();
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	//写入本地文件
	public void write(String fileName, String msg) {
		// A null msg writes nothing. Otherwise MODE_PRIVATE replaces the file's whole contents,
		// and errors are only logged.
		if (msg != null) {
			try {
				FileOutputStream fos = getActivity().openFileOutput(fileName,
						Context.MODE_PRIVATE);
				fos.write(msg.getBytes());
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	//Toast
	private void initToast(String toastText) {
		// Centred custom toast view with long duration. Nothing is shown when the fragment is
		// detached, since it calls getActivity().
		if (getActivity() == null) {
			return;
		}
		View toastRoot = getActivity().getLayoutInflater().inflate(R.layout.toast_layout, null);
		TextView message = (TextView) toastRoot.findViewById(R.id.toast_message);
		message.setText(toastText);
		Toast toastStart = new Toast(getActivity().getApplicationContext());
		toastStart.setGravity(Gravity.CENTER, 0, 0);
		toastStart.setDuration(Toast.LENGTH_LONG);
		toastStart.setView(toastRoot);
		toastStart.show();
	}

}
