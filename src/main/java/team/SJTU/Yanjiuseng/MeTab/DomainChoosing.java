/*
 * A fragment that lets the user pick one research direction from a five-level hierarchy and then
 * sends the user's updated direction list to the server. Levels one to three come from a single
 * major-list reply, and levels four and five come from a direction-list reply fetched for the
 * chosen level-three item. The section tabs and whichClicked share the per-level index fields, and
 * choosing or reopening a level clears every deeper level. Each request runs on a background
 * thread and hands a result code to a Handler on the main looper. On a successful save, the target
 * fragment receives onActivityResult and this fragment pops itself off the back stack.
 */
package team.SJTU.Yanjiuseng.MeTab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.Helper.CustomProgressDialog;
import team.SJTU.Yanjiuseng.Helper.CustomToast;
import team.SJTU.Yanjiuseng.MeTab.MeAdaptor.DomainChoosingAdaptor;
import team.SJTU.Yanjiuseng.MeTab.MeModel.ListModel;
import team.SJTU.Yanjiuseng.MessageTab.MessageJsonHelper;
import team.SJTU.Yanjiuseng.R;

public class DomainChoosing extends Fragment
{
	// View
	private View domain_choosingView;
	/**
	 * Replaced on every createTabList call; whichClicked calls notifyDataSetChanged on it after
	 * moving the chosen marker.
	 */
	private DomainChoosingAdaptor adaptor;

	// Toast
	private CustomToast toast = new CustomToast(this);

	// Dialog
	private CustomProgressDialog progressDialog = new CustomProgressDialog(
			this, "正在获取研究领域列表", "请稍后.......", true, true);
	/**
	 * Milliseconds after which the watcher thread in showProgressDialog closes the dialog, so
	 * 10000 is ten seconds.
	 */
	private int timeOutInterval = 10000;

	// JSON identifier
	private MessageJsonHelper jsonHelper = new MessageJsonHelper(this);
	/**
	 * Raw major-list reply, parsed again each time level one, two or three is shown; it is left
	 * empty on failure, so new JSONObject("") throws and the getTab lists come back empty.
	 */
	private String majorJson = "";
	/**
	 * Raw direction-list reply for the chosen major; it is the source for levels four and five.
	 */
	private String directionJson = "";

	// Data
	private ArrayList<ListModel> group_list = new ArrayList<ListModel>();
	/**
	 * Keeps the level-three list after group_list has moved on, because getDirectionList resolves
	 * thirdTab against it.
	 */
	private ArrayList<ListModel> third_list = new ArrayList<ListModel>();

	/**
	 * Display names of the choices at each level, joined into the subtitle by whichClicked.
	 */
	private String tab1Str = "";
	private String tab2Str = "";
	private String tab3Str = "";
	private String tab4Str = "";
	private String tab5Str = "";

	/**
	 * Index of the chosen row in the list that was shown at that level, or -1 when nothing is
	 * chosen there. An index only means something against the list it was picked from, so deeper
	 * indices are reset whenever a shallower one changes.
	 */
	private int firstTab = -1;
	private int secondTab = -1;
	private int thirdTab = -1;
	private int fourthTab = -1;
	private int fifthTab = -1;
	/**
	 * Id of the chosen level-four item, used as the key for the limit checks in major5CntMap.
	 */
	private String fourthID = "";

	/**
	 * Space-separated level-five ids the user already has.
	 */
	private String id_str = "";
	private String majorMap = "";
	/**
	 * Index in the id list that is replaced when flag is 2.
	 */
	private int target_position = -1;
	private int flag = -1;	// 1 add  2 change

	private String[] majorMapArray;
	private String[] major5_idArray;
	/**
	 * Maps a level-four id to its count, kept as a string. The map's size is the number of
	 * distinct level-four areas the user already has.
	 */
	private HashMap<String, String> major5CntMap = new HashMap<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		domain_choosingView = inflater.inflate(
				R.layout.fragment_domain_choosing, container, false);

		// Requires arguments to be set; a missing key falls back to the default shown.
		id_str = getArguments().getString("id_str","");
		majorMap = getArguments().getString("majorMap","");
		target_position = getArguments().getInt("position", -1);
		flag = getArguments().getInt("flag", -1);

		// For example, "12 3#15 5" yields {12: "3", 15: "5"}. Text before the first space is the
		// key and the rest is the value, and empty pieces produced by split are skipped.
		majorMapArray = majorMap.split("#");
		for (int i = 0; i < majorMapArray.length; i ++) {
			String item = majorMapArray[i];
			if (!item.equals("")) {
				int space = item.indexOf(" ");
				String major4ID = item.substring(0, space);
				String major5Cnt= item.substring(space + 1);
				major5CntMap.put(major4ID, major5Cnt);
			}
		}
		// An empty id_str splits into a single empty string, which the later loops compare against
		// or skip.
		major5_idArray = id_str.split(" ");
		createBackButton();
		createFinishButton();
		getMajorList();
		// The success handler dismisses the dialog early; otherwise the watcher closes it after
		// timeOutInterval.
		showProgressDialog();
		return domain_choosingView;
	}

	public void createBackButton() {
		ImageView backBtn = (ImageView) domain_choosingView
				.findViewById(R.id.backbtn);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Leaves the screen without sending any result to the target fragment.
				getFragmentManager().popBackStack();
			}
		});
	}

	public void createFinishButton() {
		TextView okBtn = (TextView) domain_choosingView
				.findViewById(R.id.save_btn);
		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// fifthTab is reset whenever another level is chosen or another tab is opened, so
				// a value other than -1 means group_list still holds the level-five list.
				if (fifthTab != -1) {
					boolean isChosen = false;
					String newID = group_list.get(fifthTab).getItem_id();
					// Refuses an id that is already among the user's existing ids.
					for (int i = 0; i < major5_idArray.length; i++) {
						if (major5_idArray[i].equals(newID)) {
							isChosen = true;
							break;
						}
					}
					if (isChosen) {
						toast.initToast("您已经选择了该研究领域");
						return;
					}
					// 用户没有5级方向标签地新增情况
					if (major5CntMap.size() >= 3 && !major5CntMap.containsKey(fourthID)) {
						// For example, with keys 12, 15 and 20 a new direction under level-four 31
						// is refused, but one under 15 passes this check.
						toast.initToast("您只能选择3个研究领域");
						return;
					}
					// 用户选择超出5级方向标签范围的情况
					if (major5CntMap.containsKey(fourthID) && major5CntMap.get(fourthID).equals("5")) {
						// The stored count is compared as the exact text "5".
						toast.initToast("您已经在该研究领域下选择了5个研究方向");
						return;
					}
					// changeDirection uses the field flag to choose between appending and
					// replacing.
					changeDirection(newID);
				} else {
					toast.initToast("请选择研究领域");
				}
			}
		});
	}

	/**
	 * The parameter flag hides the add/change field of the same name; here it is the level number
	 * from 1 to 5.
	 */
	public void createTabList(int flag) {
		ListView lv = (ListView) domain_choosingView
				.findViewById(R.id.domain_lv);

		if (flag == 1) {
			group_list = getTab1List();
		} else if (flag == 2) {
			group_list = getTab2List();
		} else if (flag == 3) {
			group_list = getTab3List();
			// Both names refer to the same list, so the chosen marker that whichClicked sets at
			// level three is also visible through third_list.
			third_list = group_list;
		} else if (flag == 4) {
			group_list = getTab4List();
		} else if (flag == 5) {
			group_list = getTab5List();
		}

		// The adapter receives this fragment and the level number along with the rows.
		adaptor = new DomainChoosingAdaptor(getActivity(), group_list, this,
				flag);
		lv.setAdapter(adaptor);
	}

	/**
	 * Called once, after the major list arrives. It wires the five section tabs, each of which
	 * requires every shallower level to be chosen first.
	 */
	public void createSection() {
		final View line1 = domain_choosingView
				.findViewById(R.id.line1);
		final View line2 = domain_choosingView
				.findViewById(R.id.line2);
		final View line3 = domain_choosingView
				.findViewById(R.id.line3);
		final View line4 = domain_choosingView
				.findViewById(R.id.line4);
		final View line5 = domain_choosingView
				.findViewById(R.id.line5);

		final TextView tab1_tv = (TextView) domain_choosingView
				.findViewById(R.id.section1);
		tab1_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the underline of the active tab is shown.
				line1.setVisibility(View.VISIBLE);
				line2.setVisibility(View.GONE);
				line3.setVisibility(View.GONE);
				line4.setVisibility(View.GONE);
				line5.setVisibility(View.GONE);
				// The level-one list is rebuilt with no marks, so every stored index would be
				// stale.
				firstTab = -1;
				secondTab = -1;
				thirdTab = -1;
				fourthTab = -1;
				fifthTab = -1;
				createTabList(1);
			}
		});
		final TextView tab2_tv = (TextView) domain_choosingView
				.findViewById(R.id.section2);
		tab2_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The level-two rows are the children of the level-one row at firstTab.
				if (firstTab == -1) {
					toast.initToast("请先选择一级学科");
				} else {
					line1.setVisibility(View.GONE);
					line2.setVisibility(View.VISIBLE);
					line3.setVisibility(View.GONE);
					line4.setVisibility(View.GONE);
					line5.setVisibility(View.GONE);
					secondTab = -1;
					thirdTab = -1;
					fourthTab = -1;
					fifthTab = -1;
					createTabList(2);
				}
			}
		});
		final TextView tab3_tv = (TextView) domain_choosingView
				.findViewById(R.id.section3);
		tab3_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (firstTab == -1) {
					toast.initToast("请先选择一级学科");
				} else if (secondTab == -1) {
					toast.initToast("请先选择二级学科");
				} else {
					line1.setVisibility(View.GONE);
					line2.setVisibility(View.GONE);
					line3.setVisibility(View.VISIBLE);
					line4.setVisibility(View.GONE);
					line5.setVisibility(View.GONE);
					// Level three and the deeper levels are cleared, but secondTab is kept because
					// the list is rebuilt from it.
					thirdTab = -1;
					fourthTab = -1;
					fifthTab = -1;
					createTabList(3);
				}
			}
		});
		final TextView tab4_tv = (TextView) domain_choosingView
				.findViewById(R.id.section4);
		tab4_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (firstTab == -1) {
					toast.initToast("请先选择一级学科");
				} else if (secondTab == -1) {
					toast.initToast("请先选择二级学科");
				} else if (thirdTab == -1) {
					toast.initToast("请先选择专业");
				} else {
					line1.setVisibility(View.GONE);
					line2.setVisibility(View.GONE);
					line3.setVisibility(View.GONE);
					line4.setVisibility(View.VISIBLE);
					line5.setVisibility(View.GONE);
					fourthTab = -1;
					fifthTab = -1;
					// Directions depend on the chosen major, so level four is fetched again from
					// the server; the list is built in the reply handler.
					getDirectionList();
					showProgressDialog();
				}
			}
		});
		final TextView tab5_tv = (TextView) domain_choosingView
				.findViewById(R.id.section5);
		tab5_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (firstTab == -1) {
					toast.initToast("请先选择一级学科");
				} else if (secondTab == -1) {
					toast.initToast("请先选择二级学科");
				} else if (thirdTab == -1) {
					toast.initToast("请先选择专业");
				} else if (fourthTab == -1) {
					toast.initToast("请先选择研究方向");
				} else {
					line1.setVisibility(View.GONE);
					line2.setVisibility(View.GONE);
					line3.setVisibility(View.GONE);
					line4.setVisibility(View.GONE);
					line5.setVisibility(View.VISIBLE);
					// Level five is rebuilt from the cached directionJson, using fourthTab.
					fifthTab = -1;
					createTabList(5);
				}
			}
		});
	}

	/**
	 * Records a row pick at the given level. It uses position, an index into the list currently in
	 * group_list, to store the row's text, clear every deeper level, move the chosen marker from
	 * the old row to the new one, and rewrite the subtitle with the names chosen so far.
	 */
	public void whichClicked(int position, int flag) {
		TextView subtitle;
		if (flag == 1) {
			tab1Str = group_list.get(position).getItem_text();

			tab2Str = "";
			tab3Str = "";
			tab4Str = "";
			tab5Str = "";
			secondTab = -1;
			thirdTab = -1;
			fourthTab = -1;
			fifthTab = -1;

			// The previous index refers to this same list, because opening a tab resets its own
			// index before the list is rebuilt.
			if (firstTab != -1)
				group_list.get(firstTab).setIsChosen(0);
			group_list.get(position).setIsChosen(1);
			firstTab = position;

			subtitle = (TextView) domain_choosingView
					.findViewById(R.id.chosen_tv);
			subtitle.setText("已选：" + tab1Str);

			adaptor.notifyDataSetChanged();

		} else if (flag == 2) {
			tab2Str = group_list.get(position).getItem_text();

			tab3Str = "";
			tab4Str = "";
			tab5Str = "";
			thirdTab = -1;
			fourthTab = -1;
			fifthTab = -1;

			if (secondTab != -1)
				group_list.get(secondTab).setIsChosen(0);
			group_list.get(position).setIsChosen(1);
			secondTab = position;

			subtitle = (TextView) domain_choosingView
					.findViewById(R.id.chosen_tv);
			subtitle.setText("已选：" + tab1Str + " " + tab2Str);

			adaptor.notifyDataSetChanged();
		} else if (flag == 3) {
			tab3Str = group_list.get(position).getItem_text();

			tab4Str = "";
			tab5Str = "";
			fourthTab = -1;
			fifthTab = -1;

			if (thirdTab != -1)
				group_list.get(thirdTab).setIsChosen(0);
			group_list.get(position).setIsChosen(1);
			thirdTab = position;

			subtitle = (TextView) domain_choosingView
					.findViewById(R.id.chosen_tv);
			subtitle.setText("已选：" + tab1Str + " " + tab2Str + " " + tab3Str);

			adaptor.notifyDataSetChanged();
		} else if (flag == 4) {
			tab4Str = group_list.get(position).getItem_text();
			// Stored so that the save button can check the limits in major5CntMap for this
			// level-four area.
			fourthID = group_list.get(position).getItem_id();

			tab5Str = "";
			fifthTab = -1;

			if (fourthTab != -1)
				group_list.get(fourthTab).setIsChosen(0);
			group_list.get(position).setIsChosen(1);
			fourthTab = position;

			subtitle = (TextView) domain_choosingView
					.findViewById(R.id.chosen_tv);
			subtitle.setText("已选：" + tab1Str + " " + tab2Str + " " + tab3Str
					+ " " + tab4Str);

			adaptor.notifyDataSetChanged();
		} else if (flag == 5) {
			tab5Str = group_list.get(position).getItem_text();

			if (fifthTab != -1)
				group_list.get(fifthTab).setIsChosen(0);
			group_list.get(position).setIsChosen(1);
			fifthTab = position;

			subtitle = (TextView) domain_choosingView
					.findViewById(R.id.chosen_tv);
			subtitle.setText("已选：" + tab1Str + " " + tab2Str + " " + tab3Str
					+ " " + tab4Str + " " + tab5Str);
			adaptor.notifyDataSetChanged();
		}
	}

	/**
	 * Shows the dialog and starts a watcher thread that wakes every 200 ms. Once 10000 ms have
	 * passed, it dismisses the dialog whatever the state of the request. For example, if the reply
	 * arrives at 3 s, the handler closes the dialog, and the watcher calls dismiss again at about
	 * 10 s.
	 */
	private void showProgressDialog() {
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
						if (time < timeOutInterval)
							continue;

						progressDialog.dismissDialog();
						freshCountDown = true;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	private void getMajorList() {
		String url = "/appcontroller/getMajorList";
		majorJsonParser(url);
	}

	/**
	 * Fetches the major list on a worker thread and sets message.what to 1 for success, 2 for
	 * notLogin or -1 for a reply that is not valid JSON. Any other returnType leaves what at its
	 * default of 0, which leads to the generic failure toast.
	 */
	public void majorJsonParser(final String url) {
		// Bound to the main looper, so the view and toast work in handleMessage runs on the UI
		// thread.
		final Handler handler = new Handler(getActivity().getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					createSection();
					// The tabs and the first list are built only after majorJson holds data.
					createTabList(1);
					progressDialog.dismissDialog();
				} else if (msg.what == 2){
					// On the failure branches the dialog stays open until the watcher's timeout.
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
				// The full address is the base site from the webSite string resource followed by
				// the path.
				String targetUrl = getResources().getString(R.string.webSite);
				targetUrl += url;
				String result = jsonHelper.GetJsonObject(targetUrl);

				try {
					JSONObject jsonObject = new JSONObject(result);
					String returnType = jsonObject.get("returnType")
							.toString();

					if (returnType.equals("success")) {
						message.what = 1;
						// Written on the worker thread and read on the main thread only after this
						// message has been handled.
						majorJson = result;
					} else if (returnType.equals("notLogin")) {
						message.what = 2;
						majorJson = "";
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.what = -1;
					majorJson = "";
				}
				handler.sendMessage(message);
			}
		}).start();
	}

	private void getDirectionList() {
		// Reads from third_list because group_list may hold a different level's list at this
		// point.
		String majorId = third_list.get(thirdTab).getItem_id();
		String url = "/appcontroller/getDirectionList?" + "majorId=" + majorId;
		directionJsonParser(url);
	}

	public void directionJsonParser(final String url) {
		final Handler handler = new Handler(getActivity().getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					// Builds the level-four list from the directionJson that the worker thread has
					// just stored.
					createTabList(4);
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
				targetUrl += url;
				String result = jsonHelper.GetJsonObject(targetUrl);

				try {
					JSONObject jsonObject = new JSONObject(result);
					String returnType = jsonObject.get("returnType")
							.toString();

					if (returnType.equals("success")) {
						message.what = 1;
						directionJson = result;
					} else if (returnType.equals("notLogin")) {
						message.what = 2;
						directionJson = "";
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.what = -1;
					directionJson = "";
				}
				handler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * Copies the existing ids, then appends newID when flag is 1 or replaces the entry at
	 * target_position when flag is 2. With any other flag the list is sent unchanged.
	 */
	private void changeDirection(final String newID) {
		final String url = "/appcontroller/changeUserDirections";

		ArrayList<Object> idList = new ArrayList<>();
		for (int i = 0; i < major5_idArray.length; i ++) {
			idList.add(major5_idArray[i]);
		}
		if (flag == 1) {
			idList.add(newID);
		} else if (flag == 2){
			idList.set(target_position, newID);
		}
		// This local variable hides the field of the same name, so the cached direction list is
		// left untouched.
		String directionJson = "";
		directionJson += "[";
		// Builds the body by hand. For example, ids "7 9" plus "11" with flag 1 give
		// [{"id":"7"},{"id":"9"},{"id":"11"}]. An empty list's id_str splits into one empty id,
		// which is skipped.
		for (int i = 0; i < idList.size(); i ++) {
			String item = idList.get(i).toString();
			// Blank ids are skipped.
			if (!item.trim().isEmpty()) {
				directionJson += "{\"id\":\"";
				directionJson += item;
				directionJson += "\"}";
				if (i < idList.size() - 1) directionJson += ",";
			}
		}
		directionJson += "]";

		Log.v("debug", "directionJson " + directionJson);

		changeDirectionJsonParser(url, directionJson);
	}

	/**
	 * Posts the id list on a worker thread and maps the reply to the same result codes used by the
	 * other requests. On success, it reports RESULT_OK to the target fragment and pops the back
	 * stack.
	 */
	public void changeDirectionJsonParser(final String url, final String directionJson) {
		final Handler handler = new Handler(getActivity().getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// A screen left before the reply has nothing left to close.
				if (getActivity() == null) {
					return;
				}
				if (msg.what == 1) {
					Intent intentResult = new Intent();
					// Requires the caller to have set a target fragment and request code on this
					// fragment.
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intentResult);
					getFragmentManager().popBackStack();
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
				targetUrl += url;
				// The body is the hand-built JSON array from changeDirection.
				String result = jsonHelper.changeUserDirections(targetUrl, directionJson);

				try {
					JSONObject jsonObject = new JSONObject(result);
					String returnType = jsonObject.get("returnType").toString();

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
			}
		}).start();
	}



	/**
	 * Turns each entry of the top-level data array into an unchosen row holding its id and name.
	 * If parsing fails partway, the rows built before the failing entry are still returned.
	 */
	private ArrayList<ListModel> getTab1List() {
		ArrayList<ListModel> returnList = new ArrayList<ListModel>();

		try {
			JSONObject json = new JSONObject(majorJson);
			JSONArray dataArray = json.getJSONArray("data");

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

	/**
	 * Reads the children of the level-one entry at firstTab.
	 */
	private ArrayList<ListModel> getTab2List() {
		ArrayList<ListModel> returnList = new ArrayList<ListModel>();

		try {
			JSONObject json = new JSONObject(majorJson);
			JSONArray dataArray = json.getJSONArray("data");

			JSONArray lgroup2Array = dataArray.getJSONObject(firstTab)
					.getJSONArray("children");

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

	/**
	 * Walks two levels down, into the children of data[firstTab] and then of that entry's child at
	 * secondTab.
	 */
	private ArrayList<ListModel> getTab3List() {
		ArrayList<ListModel> returnList = new ArrayList<ListModel>();

		try {
			JSONObject json = new JSONObject(majorJson);
			JSONArray dataArray = json.getJSONArray("data");

			JSONArray lgroup2Array = dataArray.getJSONObject(firstTab)
					.getJSONArray("children");
			JSONArray lgroup3Array = lgroup2Array.getJSONObject(secondTab)
					.getJSONArray("children");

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

	/**
	 * Level four is the top-level data array of the direction reply.
	 */
	private ArrayList<ListModel> getTab4List() {
		ArrayList<ListModel> returnList = new ArrayList<ListModel>();

		try {
			JSONObject json = new JSONObject(directionJson);
			JSONArray dataArray = json.getJSONArray("data");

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

	/**
	 * Reads the children of the direction entry at fourthTab.
	 */
	private ArrayList<ListModel> getTab5List() {
		ArrayList<ListModel> returnList = new ArrayList<ListModel>();

		try {
			JSONObject json = new JSONObject(directionJson);
			JSONArray dataArray = json.getJSONArray("data");

			JSONArray lgroup2Array = dataArray.getJSONObject(fourthTab)
					.getJSONArray("children");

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
}
