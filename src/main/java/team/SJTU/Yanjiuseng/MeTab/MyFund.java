/*
 * Lists the signed-in user's funds and opens one in SpecificFoundation when a row is tapped.
 * onCreateView shows a progress dialog and starts the fetch. A worker thread gets JSON through
 * MessageJsonHelper, builds SearchingResultModel items into a list made for that call, and posts a
 * result code to a main-looper handler that copies them into fundList and rebuilds the list view.
 * A separate timer thread closes the dialog after timeOutInterval, whatever the outcome. Returning
 * from SpecificFoundation with RESULT_OK and request code 1 runs the fetch again.
 */
package team.SJTU.Yanjiuseng.MeTab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.Helper.CustomProgressDialog;
import team.SJTU.Yanjiuseng.Helper.CustomToast;
import team.SJTU.Yanjiuseng.MessageTab.MessageJsonHelper;
import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.ServiceTab.FoundationModel.SearchingResultModel;
import team.SJTU.Yanjiuseng.ServiceTab.SpecificFoundation;

public class MyFund extends Fragment{
	private View myFundView;
	private ListView result_lv;
	private MyFundAdapter adapter;
	/**
	 * Shown by showProgressDialog and closed either on success or by the timer, whichever comes
	 * first.
	 */
	private CustomProgressDialog progressDialog = new CustomProgressDialog(MyFund.this, "正在获取我的项目列表", "请稍后.......", true, true);
	/**
	 * Milliseconds before the timer thread closes the dialog.
	 */
	private int timeOutInterval = 10000;
	private CustomToast toast = new CustomToast(MyFund.this);
	private MessageJsonHelper jsonHelper = new MessageJsonHelper(MyFund.this);
	/**
	 * Cleared before a refetch and set once the worker has finished, just before it posts its
	 * message.
	 */
	private boolean getMyFundFinished = false;
	/**
	 * Shared with each MyFundAdapter built in createFundList; only the handler in jsonParser
	 * rewrites it.
	 */
	private ArrayList<SearchingResultModel> fundList = new ArrayList<SearchingResultModel>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		myFundView = inflater.inflate(R.layout.fragment_my_fund, container, false);
		createBackBtn();
		showProgressDialog();
		// jsonParser's handler fills fundList and calls createFundList once the fetch has ended.
		getMyFund();
		
		return myFundView;
	}
	
	private void createBackBtn(){
		ImageView backBtn = (ImageView) myFundView.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//回到项目页面
				MyFund.this.getFragmentManager().popBackStack();
			}});
	}
	
	//显示加载框，超时后自动关闭
	private void showProgressDialog(){
		progressDialog.showDialog();
		
		new Thread(){
			@Override
			public void run(){
				long endTime;
				long startTime = System.currentTimeMillis();
				Boolean freshCountDown = false;
				// Polls every 200 ms, so the dialog closes between 10000 and about 10200 ms after
				// the start.
				while(!freshCountDown){
					try {
						Thread.sleep(200);
						endTime = System.currentTimeMillis();
						long time = endTime - startTime;
						if(time < timeOutInterval)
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
	
	private void createFundList(){
		
		// With no funds the result area is hidden and the empty-state view is shown.
		if(fundList.size() == 0){
			//没有项目
			RelativeLayout search_result_rl = (RelativeLayout) myFundView.findViewById(R.id.search_result_rl);
			search_result_rl.setVisibility(View.GONE);
			RelativeLayout no_fund_rl = (RelativeLayout) myFundView.findViewById(R.id.no_fund_rl);
			no_fund_rl.setVisibility(View.VISIBLE);
		}else{
			RelativeLayout no_fund_rl = (RelativeLayout) myFundView.findViewById(R.id.no_fund_rl);
			no_fund_rl.setVisibility(View.GONE);
			result_lv = (ListView) myFundView.findViewById(R.id.result_lv);
			result_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
				}
			});
			
			// Each call builds a new adapter over the same fundList.
			adapter = new MyFundAdapter(getActivity(), fundList, MyFund.this);
			result_lv.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}
	
	public void jumpToSpecificFoundation(int position){
		Intent in = new Intent(this.getActivity(), SpecificFoundation.class);
		
		// position comes from MyFundAdapter and indexes fundList as it was last shown.
		String fundId = fundList.get(position).getId();
		in.putExtra("fundId", fundId);
		// onActivityResult checks request code 1 to trigger a reload.
		in.putExtra("fromWhere", "0");
		
		startActivityForResult(in, 1);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
				// Refetch; jsonParser's handler replaces the old entries, so they are not
				// duplicated, and redraws the list.
				getMyFundFinished = false;
				getMyFund();
				break;
			default:
				break;
			}
		}
	}
	
	/*
	 * 从服务器中获得全部我的项目
	 */
	private void getMyFund(){
		String url = "/appcontroller/getMyFundList";
		jsonParser(url, "获取我的项目失败");
	}

	/*
	 * 通用function来解析返回的json字符串，由handler填充fundList并显示列表
	 * what为1表示成功
	 * what为2表示未登录学术圈
	 * what为3表示服务器出错
	 * what为-1表示安卓端未能解析json
	 */
	private void jsonParser(final String url, final String wrongOutput) {
		// Only this call's worker fills it, and the handler reads it after sendMessage, so entries
		// from an earlier fetch never mix in.
		final ArrayList<SearchingResultModel> loadedList = new ArrayList<SearchingResultModel>();
		Handler handler = new Handler(getActivity().getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Skips the update if the fragment was detached before the result arrived.
				if (getActivity() == null) {
					return;
				}
				// The list is rebuilt on every code, so a failure shows either the items parsed
				// before it or the empty-state view.
				fundList.clear();
				fundList.addAll(loadedList);
				createFundList();
				if (msg.what == 1) {
					progressDialog.dismissDialog();
				} else if (msg.what == 2) {
					toast.initToast("请登录学术圈");
				} else if(msg.what == -1){
					toast.initToast("请检查网络连接");
				} else if(msg.what == 3 || msg.what < 0){
					toast.initToast(wrongOutput);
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
					JSONObject object = new JSONObject(result);
					String returnType = object.get("returnType").toString();
					if (returnType.equals("success")) {
						JSONArray dataArray = object.getJSONArray("data");
						for(int i = 0; i < dataArray.length(); i++){
							JSONObject item = dataArray.getJSONObject(i);
							SearchingResultModel model = new SearchingResultModel();
							String id = item.get("id").toString();
							String name = item.get("person").toString();
							String projectName = item.get("projectName").toString();
							model.setId(id);
							model.setPerson(name);
							model.setProjectName(projectName);
							loadedList.add(model);
						}
						message.what = 1;
					} else if (returnType.equals("notLogin")) {
						message.what = 2;
					} else if (returnType.equals("fail")){
						// Any other returnType leaves what at 0, which shows no toast and leaves
						// the dialog for the timer to close.
						message.what = 3;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.what = -1;
				}
				getMyFundFinished = true;
				handler.sendMessage(message);
			}
		}).start();
	}

}
