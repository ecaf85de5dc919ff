/*
 * Lists the workplaces of one city fetched from the server, lets the user mark one, and saves its
 * id through changeUserInfo before returning its name. The city id comes from jsonHelper under
 * "register_cityChildID" and the location name for the heading from the intent.
 * getWorkingPlaceList fills workingPlaceList on a worker thread, and the main-thread handler then
 * attaches the adapter. whichClicked records the selected row in place_position and workingPlace.
 * Save refuses until a row is chosen, then a worker sends that row's id, and the handler finishes
 * with RESULT_OK and the name under "EditWorkingPlace", or shows a toast.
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
import team.SJTU.Yanjiuseng.Registration.PersonalInfoAdaptor.Regi_PlaceAdaptor;

public class EditWorkingPlace extends Activity{
	
	private Regi_PlaceAdaptor adaptor;
	private String workingPlace,workingPlaceId, cityChildID;
	private ArrayList<ListModel> workingPlaceList = new ArrayList<ListModel>();
	/**
	 * -1 means no row chosen; the save click checks it, and whichClicked uses it to unmark the
	 * previous row.
	 */
	private int place_position=-1;
	private PersonalInfoJsonHelper jsonHelper=new PersonalInfoJsonHelper(this);
	private CustomToast toast=new CustomToast(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_working_place);
		String et_content=this.getIntent().getStringExtra("register_location");
		TextView tv=(TextView)findViewById(R.id.chosen_tv);
		// The location extra is wrapped into the heading, e.g. a location X shows as 在X选择工作单位; a
		// missing extra concatenates as the text "null".
		tv.setText("在"+et_content+"选择工作单位");
		cityChildID = jsonHelper.read("register_cityChildID");
		createCancelButton();
		createSaveButton();
		getWorkingPlaceList();
		// The handler calls createWorkingPlaceList once the fetch thread has finished on either
		// path, so it sees the filled list.
	}

	void createCancelButton(){
		ImageView cancelBtn=(ImageView)findViewById(R.id.button_workingPlaceChoose_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				setResult(RESULT_CANCELED, intent);
				EditWorkingPlace.this.finish();
			}
		});
	}
	
	void createSaveButton(){
		TextView saveBtn=(TextView)findViewById(R.id.button_workingPlaceChoose_save);
		saveBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (place_position==-1){
					toast.initToast("请选择工作单位");
				}
				else{
					final Handler handler=new Handler(){

						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							if(msg.what==1){
								Intent intent=new Intent();
								intent.putExtra("EditWorkingPlace",workingPlace);
								EditWorkingPlace.this.setResult(RESULT_OK,intent);
								EditWorkingPlace.this.finish();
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
						public void run() {
							Message message=new Message();
							// Read on the worker thread from the row at place_position, which the
							// save check has made non-negative; the id is the "id" field stored by
							// the list fetch.
							workingPlaceId=workingPlaceList.get(place_position).getItem_id();
							String targetUrl=getResources().getString(R.string.webSite);
							targetUrl+="/appcontroller/changeUserInfo?keyword="+"workingPlaceId"+"&val="+workingPlaceId;
							String result=jsonHelper.GetJsonObject(targetUrl);
							try {
								JSONObject object=new JSONObject(result);
								String returnType=object.get("returnType").toString();
								// Any other returnType gives -2; the handler shows the failure
								// toast and the screen stays open.
								if(returnType.equals("success")){
									message.what=1;
								}
								else if(returnType.equals("notLogin")){
									message.what=2;
								}
								else{
									message.what=-2;
								}
							} catch (JSONException e) {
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
	
	/* MARK THE CLICKED WORKING PLACE AS CHOSEN */
	public void whichClicked(int position) {
		this.workingPlace=workingPlaceList.get(position).getItem_text();
		// Unmarking the old row before marking the new one keeps a single row chosen; the adapter
		// refresh below redraws both.
		if(place_position!=-1){
			workingPlaceList.get(place_position).setIsChosen(0);
		}
		workingPlaceList.get(position).setIsChosen(1);
		place_position=position;
		this.adaptor.notifyDataSetChanged();
	}
	
	public void getWorkingPlaceList() {
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				createWorkingPlaceList();
				// Any returnType other than "success" or "notLogin" leaves what at the Message
				// default 0, so the list is shown with no toast.
				if (msg.what==1){
					// none
				}
				else if (msg.what==2){
					jsonHelper.initToast("请登陆学术圈");
				}
				else if(msg.what==-1){
					jsonHelper.initToast("请检查网络连接");
				}
				else if(msg.what<0){
					jsonHelper.initToast("获取工作地点列表失败");
				}
			}
		};
		new Thread(new Runnable(){
			@Override
			public void run() {
				Message message=new Message();
				String targetUrl=getResources().getString(R.string.webSite);
				// Only workplaces of the city whose id was read in onCreate are requested, so that
				// read must happen before this method runs.
				targetUrl+="/appcontroller/getWorkingPlaceListByCity?cityId="+cityChildID;
				String result=jsonHelper.GetJsonObject(targetUrl);
				try {
					JSONObject object = new JSONObject(result);
					String returnType=object.get("returnType").toString();
					if(returnType.equals("success")){
						message.what=1;
						JSONArray dataArray = object.getJSONArray("data");
						// Each element needs "id" and "name"; getString throws JSONException on a
						// missing key mid-loop, rows added so far stay in the list, and -1 is
						// reported.
						for(int index=0;index<dataArray.length();index++){
							JSONObject workingplaceoj = dataArray.getJSONObject(index);
							String id = workingplaceoj.getString("id");
							String name = workingplaceoj.getString("name");
							ListModel model = new ListModel();
							model.setItem_text(name);
							model.setItem_id(id);
							model.setIsChosen(0);
							workingPlaceList.add(model);
						}
					}else if(returnType.equals("notLogin")){
						message.what=2;
					}
				}catch (JSONException e) {
					e.printStackTrace();
					message.what=-1;
				}
				// Sent after the rows are added or parsing has failed.
				handler.sendMessage(message);
			}
		}).start();
	}
	
	/* SHOW WORKING PLACE LIST */
	public void createWorkingPlaceList() {
		ListView lv = (ListView)findViewById(R.id.place_lv);
		// Called on the main thread after the fetch; the adapter gets workingPlaceList itself, so
		// isChosen changes from whichClicked appear after notifyDataSetChanged.
		this.adaptor = new Regi_PlaceAdaptor(this, workingPlaceList, this);
		lv.setAdapter(adaptor);
	}
}
