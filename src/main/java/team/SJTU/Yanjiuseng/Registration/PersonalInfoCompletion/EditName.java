/*
 * Lets the user type a new name, saves it to the server's changeUserInfo endpoint on a worker
 * thread, and returns it to the caller only after the server answers success. The save click
 * builds a main-thread Handler, and the worker maps the reply's returnType to a message code. The
 * handler then either finishes with RESULT_OK and the name under "EditName" or shows a toast and
 * keeps the screen open. Cancel finishes with RESULT_CANCELED and no data.
 */
package team.SJTU.Yanjiuseng.Registration.PersonalInfoCompletion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.yuntongxun.kitsdk.ui.InviteFriendHelper.CustomToast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.R;

public class EditName extends Activity{
	private PersonalInfoJsonHelper jsonHelper=new PersonalInfoJsonHelper(this);
	private CustomToast toast=new CustomToast(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_name);
		showEditText();
		createCancelButton();
		createSaveButton();
	}
	
	void showEditText(){
		String et_content=this.getIntent().getStringExtra("register_name");
		EditText et=(EditText)findViewById(R.id.name_change_name_ET);
		// The old name is set as the hint, not the text, so the field starts empty and saving
		// without typing hits the empty-name toast instead of resending the old value.
		et.setHint(et_content);
	}
	
	void createCancelButton(){
		ImageView cancelBtn=(ImageView)findViewById(R.id.button_nameChange_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				EditName.this.setResult(RESULT_CANCELED, intent);
				EditName.this.finish();
			}
		});
	}
	
	void createSaveButton(){
		TextView saveBtn=(TextView)findViewById(R.id.button_nameChange_save);
		saveBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				EditText nameEdit=(EditText)findViewById(R.id.name_change_name_ET);
				final String user_name=nameEdit.getText().toString();
				// The literal text "null" is refused as well as the empty string; nothing is
				// trimmed, so a name of only spaces passes both checks.
				if(user_name.equals("null")){
					toast.initToast("姓名不能为null");
				}
				else if(user_name.equals("")){
					toast.initToast("请填写姓名");
				}else{
					// Created inside the click on the main thread, so handleMessage runs there and
					// may finish the activity; codes are 1 success, 2 not logged in, -1 unparsable
					// reply, -2 any other returnType.
					final Handler handler=new Handler(){

						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							if(msg.what==1){
								Intent intent=new Intent();
								intent.putExtra("EditName",user_name);
								EditName.this.setResult(RESULT_OK,intent);
								EditName.this.finish();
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
							String targetUrl="";
							String result=null;
							try {
								targetUrl=getResources().getString(R.string.webSite);
								// The name is URL-encoded as UTF-8 so Chinese characters, spaces
								// or & cannot break the query; for example "a b" is sent as
								// val=a+b.
								targetUrl+="/appcontroller/changeUserInfo?keyword="+"name"+"&val="+URLEncoder.encode(user_name, "UTF-8");
								result=jsonHelper.GetJsonObject(targetUrl);
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
							// Any returnType other than "success" or "notLogin" gives -2, which the
							// handler shows as a failure, so the screen stays open.
							try {
								JSONObject object=new JSONObject(result);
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
}
