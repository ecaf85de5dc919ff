/*
 * Android screen that lets the user choose male or female, starting from the label passed in the
 * launching Intent, and saves the choice to the server. Tapping a row updates the gender field and
 * swaps the two check images. Save turns the field into a label and a numeric value, calls the
 * server on a worker thread, and posts a result code to a Handler on the main thread. That Handler
 * either returns the label to the caller and closes the screen, or shows a toast.
 */
package team.SJTU.Yanjiuseng.Registration.PersonalInfoCompletion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.R;

public class EditGender extends Activity {
	PersonalInfoJsonHelper jsonHelper = new PersonalInfoJsonHelper(this);
	/**
	 * 1 stands for male and 2 for female; it starts at 1, so Save sends male if neither row was
	 * chosen and the Intent label matched neither option.
	 */
	private int gender = 1;
	/**
	 * Filled on each Save tap before the worker thread reads it, and handed back to the caller as
	 * the "EditGender" extra on success.
	 */
	private String user_sex = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_gender);
		
		// Must run after setContentView, because it looks up the check image views in the inflated
		// layout.
		showRadioGroup();
		createCancelButton();
		createSaveButton();
		createGenderChoosingImageView();
	}
	
	public void createGenderChoosingImageView(){
		RelativeLayout male_rl = (RelativeLayout) findViewById(R.id.male_rl);
		male_rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				gender = 1;
				ImageView male_iv = (ImageView) findViewById(R.id.male_cb);
				male_iv.setBackground(getResources().getDrawable(R.drawable.check_true));
				ImageView female_iv = (ImageView) findViewById(R.id.female_cb);
				female_iv.setBackground(getResources().getDrawable(R.drawable.check_false));
			}
		});
		
		RelativeLayout female_rl = (RelativeLayout) findViewById(R.id.female_rl);
		female_rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				gender = 2;
				ImageView female_iv = (ImageView) findViewById(R.id.female_cb);
				female_iv.setBackground(getResources().getDrawable(R.drawable.check_true));
				ImageView male_iv = (ImageView) findViewById(R.id.male_cb);
				male_iv.setBackground(getResources().getDrawable(R.drawable.check_false));
			}
		});
	}
	
	void showRadioGroup(){
		// Only the exact labels "男" or "女" change the selection; any other string leaves gender at
		// 1 and the images as the layout defines them.
		String et_content = getIntent().getStringExtra("register_gender");
		if(et_content.equals("男")){
			gender = 1;
			ImageView rb = (ImageView)findViewById(R.id.male_cb);
			rb.setBackground(getResources().getDrawable(R.drawable.check_true));
			ImageView ferb = (ImageView)findViewById(R.id.female_cb);
			ferb.setBackground(getResources().getDrawable(R.drawable.check_false));
		}else if(et_content.equals("女")){
			gender = 2;
			ImageView rb = (ImageView)findViewById(R.id.female_cb);
			rb.setBackground(getResources().getDrawable(R.drawable.check_true));
			ImageView merb = (ImageView)findViewById(R.id.male_cb);
			merb.setBackground(getResources().getDrawable(R.drawable.check_false));
		}
	}
	
	void createCancelButton(){
		ImageView cancelBtn = (ImageView) findViewById(R.id.button_gender_change_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);// 通过这个方法向父类传递信息
				finish();
			}
		});
	}
	
	void createSaveButton(){
		TextView saveBtn = (TextView) findViewById(R.id.button_gender_change_save);
		saveBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(gender == 1){
					user_sex = "男";
				}else if(gender == 2){
					user_sex = "女";
				}
				
				// Created inside a click listener, so it binds to the main thread's looper, where
				// finish and toasts are allowed.
				final Handler handler = new Handler(){
					public void handleMessage(Message msg){
						super.handleMessage(msg);
						if(msg.what == 1){
							Intent intent = new Intent();
							intent.putExtra("EditGender",user_sex);
							setResult(RESULT_OK, intent);
							finish();
						}else if(msg.what == 2){
							jsonHelper.initToast("请登录学术圈");
						}else if(msg.what == -1){
							jsonHelper.initToast("请检查网络连接");
						}else if(msg.what < 0){
							jsonHelper.initToast("登录失败");
						}
					}
				};
				
				new Thread(new Runnable() {
					public void run() {
						Message message = new Message();
						// For example, "女" gives val 2 and a request path ending in
						// keyword=sex&val=2.
						int val = 3;
						if(user_sex.equals("男")){
							val = 1;
						}else if(user_sex.equals("女")){
							val = 2;
						}
						
						String targetUrl = getResources().getString(
								R.string.webSite);
						targetUrl += "/appcontroller/changeUserInfo?keyword=sex&val=" + val;
						
						String result = jsonHelper.GetJsonObject(targetUrl);
						try {
							// A body that isn't valid JSON, or that lacks returnType, throws
							// JSONException and ends up as code -1, the network toast.
							JSONObject job = new JSONObject(result);
							String returnType = job.get("returnType")
									.toString();
							if (returnType.equals("success")) {
								message.what = 1;
							} else if (returnType.equals("notLogin")) {
								message.what = 2;
							} else {
								message.what = -2;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							message.what = -1;
						}
						// Exactly one message is sent for each Save tap, whatever the outcome.
						handler.sendMessage(message);
					}
				}).start();
			}
		});
	}
}
