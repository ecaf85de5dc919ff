/*
 * Shows role titles fetched from the server, lets the user mark one, and saves the choice through
 * changeUserInfo before returning its name. onCreate starts a worker thread that appends rows to
 * list, and the main-thread handler then attaches an adapter over that list. whichClicked keeps a
 * single row marked and records role, roleID and lastPosition. Save is refused until a row is
 * chosen, then a worker posts roleId and the handler finishes with RESULT_OK and the role name
 * under "EditRole" on success.
 */
package team.SJTU.Yanjiuseng.Registration.PersonalInfoCompletion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.yuntongxun.kitsdk.ui.InviteFriendHelper.CustomToast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.MeTab.MeModel.ListModel;
import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.Registration.PersonalInfoAdaptor.Regi_RoleAdaptor;

public class EditRole extends Activity {
	private Regi_RoleAdaptor adapter;
	private int roleID;
	private ArrayList roleList = new ArrayList();
	private volatile boolean getFinished = false;
	private PersonalInfoJsonHelper jsonHelper=new PersonalInfoJsonHelper(this);
	private ArrayList<ListModel> list=new ArrayList<ListModel>();
	private String role="";
	/**
	 * -1 means nothing chosen yet; the save click checks it, and whichClicked uses it to unmark
	 * the previous row.
	 */
	private int lastPosition=-1;
	private CustomToast toast=new CustomToast(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_role);
		createCancelButton();
		createSaveButton();
		getRoleList();
	}

	private void createCancelButton() {
		ImageView cancelBtn = (ImageView) findViewById(R.id.button_roleChoose_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				EditRole.this.setResult(RESULT_CANCELED, intent);
				EditRole.this.finish();
			}
		});
	}

	private void createSaveButton() {
		TextView saveBtn = (TextView) findViewById(R.id.button_roleChoose_save);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (lastPosition==-1){
					toast.initToast("请选择职称");
				}else{
					final Handler handler=new Handler(){
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							if(msg.what==1){
								Intent intent=new Intent();
								intent.putExtra("EditRole",role);
								EditRole.this.setResult(RESULT_OK,intent);
								EditRole.this.finish();
							}
							else if(msg.what==2){
								jsonHelper.initToast("请登陆学术圈");
							}
							else if(msg.what==-1){
								jsonHelper.initToast("请检查网络连接");
							}
							else if(msg.what<0){
								jsonHelper.initToast("登陆失败");
							}
						}
					};
					new Thread(new Runnable(){
						public void run(){
							Message message=new Message();
							String targetUrl=getResources().getString(R.string.webSite);
							// roleID is a plain int, so it is appended without encoding; it holds
							// the one-based position set in whichClicked.
							targetUrl=targetUrl+"/appcontroller/changeUserInfo?keyword="+"roleId"+"&val="+roleID;
							String result=jsonHelper.GetJsonObject(targetUrl);
							JSONObject object;
							try {
								object=new JSONObject(result);
								String returnType=object.get("returnType").toString();
								if(returnType.equals("success")){
									message.what=1;
								}
								else if(returnType.equals("notLogin")){
									message.what=2;
								}
								else{
									message.what=-2;
								}
							}catch (JSONException e) {
								e.printStackTrace();
								message.what=-1;
							}
							handler.sendMessage(message);
						}
					}).start();
				}
			}
		});
	}



	private void getRoleList() {
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The fetch thread has filled the list before sending, so it is shown here.
				createRoleList();
				// If returnType is neither "success" nor "notLogin", what keeps the new Message's
				// default 0, matches no branch, and the list is shown with no toast.
				if (msg.what==1){
					// none
				}
				else if(msg.what==2){
					jsonHelper.initToast("请登陆学术圈");
				}
				else if(msg.what==-1){
					jsonHelper.initToast("请检查网络连接");
				}
				else if(msg.what<0){
					jsonHelper.initToast("获取职称列表失败");
				}
			}
		};
		new Thread(new Runnable(){

			@Override
			public void run() {
				Message message = new Message();
				String targetUrl=getResources().getString(R.string.webSite);
				targetUrl=targetUrl+"/appcontroller/getRoleList";
				String result=jsonHelper.GetJsonObject(targetUrl);
				try {
					JSONObject object;
					object=new JSONObject(result);
					String returnType=object.get("returnType").toString();
					if(returnType.equals("success")){
						message.what=1;
						JSONArray dataArray = object.getJSONArray("data");
						int arraySize=dataArray.length();
						// Each element needs "id" and "role" keys; getString throws JSONException
						// on a missing one, which stops the loop, keeps rows already added in
						// list, and reports -1.
						for(int index=0;index<arraySize;index++){
							JSONObject oj = dataArray.getJSONObject(index);
							oj.getString("id");
							String name = oj.getString("role");
							ListModel model = new ListModel();
							model.setItem_text(name);
							model.setIsChosen(0);
							list.add(model);
						}
					}
					else if(returnType.equals("notLogin")){
						message.what=2;
					}
				}catch (JSONException e) {
					e.printStackTrace();
					message.what=-1;
				}
				getFinished=true;
				handler.sendMessage(message);
			}
		}).start();
	}

	public void createRoleList() {
		ListView lv = (ListView) findViewById(R.id.role_choosing_list);
		// The adapter is given list itself, so setIsChosen changes made in whichClicked show once
		// notifyDataSetChanged runs.
		this.adapter = new Regi_RoleAdaptor(this, list, this);
		lv.setAdapter(this.adapter);
	}

	public void whichClicked(int position) {
		this.role=list.get(position).getItem_text();
		// Clearing the previous row first keeps only one row marked; tapping the same row again
		// clears and then re-marks it.
		if(lastPosition!=-1){
			list.get(lastPosition).setIsChosen(0);
		}
		list.get(position).setIsChosen(1);
		// Role ids are taken as one-based list positions: tapping the first row (position 0) sends
		// roleId 1, the third row sends 3.
		roleID=position+1;
		lastPosition=position;
		this.adapter.notifyDataSetChanged();
	}
}
