/*
 * Registration screen for filling in profile fields. Each row button opens an editor with its own
 * request code: 1 name, 2 gender, 3 role, 4 city, 5 workplace and 6 image picker. onActivityResult
 * writes the returned extra into the matching TextView. The image path decodes the picked image,
 * scales it to 60%, and uploadBitmap posts it as a multipart PNG on a worker thread with the
 * stored cookie; the image is shown only if the server's JSON reports success. Next opens the
 * recommendation list in a cleared task, and two back presses within two seconds quit.
 */
package team.SJTU.Yanjiuseng.Registration;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.Registration.PersonalInfoCompletion.EditCity;
import team.SJTU.Yanjiuseng.Registration.PersonalInfoCompletion.EditGender;
import team.SJTU.Yanjiuseng.Registration.PersonalInfoCompletion.EditLearningGroup;
import team.SJTU.Yanjiuseng.Registration.PersonalInfoCompletion.EditName;
import team.SJTU.Yanjiuseng.Registration.PersonalInfoCompletion.EditRole;
import team.SJTU.Yanjiuseng.Registration.PersonalInfoCompletion.EditWorkingPlace;
import team.SJTU.Yanjiuseng.Registration.RecommandationFriends.Recommandation_List;

public class PersonalInfoActivity extends Activity {
	/**
	 * exitTime is when the last warning toast was shown; interval is the quit window in
	 * milliseconds.
	 */
	private long exitTime=0;
	private long interval=2000;
	/**
	 * Filled by getCookie on the upload thread from the "cookieStore" preferences, and read on
	 * that same thread.
	 */
	private String cookieStr="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_info);
		clickableFaceImage();
		clickableName();	
		clickableGender();
		clickableRole();
		clickableCity();
		clickableWorkingPlace();
		clickableLearningOrganization();
		
		createNextBtn();
	}
	public void createNextBtn() {

		TextView nextBtn = (TextView) findViewById(R.id.nextBtn);

		nextBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent in = new Intent(PersonalInfoActivity.this, Recommandation_List.class);
				in.putExtra("tabPage", 0);
				// NEW_TASK with CLEAR_TASK finishes this activity and the rest of its task, so
				// back from the list does not return here.
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); 
				startActivity(in);
			}
		});
	}
	void clickableFaceImage(){
		Button layout = (Button) findViewById(R.id.button_personal_info_face);
		layout.setOnClickListener(new View.OnClickListener() {
		       public void onClick(View v) {
		    	  Intent pictureIntent = new Intent(Intent.ACTION_PICK);
					pictureIntent.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");  
					pictureIntent.setAction(Intent.ACTION_GET_CONTENT);  
					startActivityForResult(pictureIntent, 6);
		       }
		});
	}
	void clickableName(){
		Button layout = (Button) findViewById(R.id.button_personal_info_name);
		layout.setOnClickListener(new View.OnClickListener() {
		       public void onClick(View v) {
		    	   Intent in = new Intent(PersonalInfoActivity.this, EditName.class);
		    	   // The current text is passed so the editor can start from it; the result comes
		    	   // back as request 1.
		    	   TextView tv = (TextView)findViewById(R.id.tv_personal_info_name);
		    	   String str = tv.getText().toString();
		    	   in.putExtra("register_name", str);
		    	   startActivityForResult(in, 1);
		       }
		});
	}
	void clickableGender(){
		Button layout = (Button) findViewById(R.id.button_personal_info_gender);
		layout.setOnClickListener(new View.OnClickListener() {
		       public void onClick(View v) {
		    	   Intent in = new Intent(PersonalInfoActivity.this, EditGender.class);
		    	   TextView tv = (TextView)findViewById(R.id.tv_personal_info_gender);
		    	   String str = tv.getText().toString();
		    	   in.putExtra("register_gender", str);
		    	   startActivityForResult(in, 2);
		       }
		});
	}
	void clickableRole(){
		Button layout = (Button) findViewById(R.id.button_personal_info_role);
		layout.setOnClickListener(new View.OnClickListener() {
		       public void onClick(View v) {
		    	   Intent in = new Intent(PersonalInfoActivity.this, EditRole.class);
		    	   startActivityForResult(in, 3);
		       }
		});
	}
	void clickableCity(){
		Button layout = (Button) findViewById(R.id.button_personal_info_location);
		layout.setOnClickListener(new View.OnClickListener() {
		       public void onClick(View v) {
		    	   Intent in = new Intent(PersonalInfoActivity.this, EditCity.class);
		    	   startActivityForResult(in, 4);
		       }
		});
	}
	/**
	 * The workplace depends on the region. While the location row still shows its placeholder
	 * text, a toast is shown instead; otherwise the region goes to the editor as
	 * "register_location".
	 */
	void clickableWorkingPlace(){
		Button layout = (Button) findViewById(R.id.button_personal_info_office);
		layout.setOnClickListener(new View.OnClickListener() {
		       public void onClick(View v) {
		    	   TextView tv = (TextView)findViewById(R.id.tv_personal_info_location);
		    	   String tvStr = tv.getText().toString();
		    	   if(tvStr.equals("未填写"))
		    		   initToast("请先选择地区");
		    	   else{
		    		   Intent in = new Intent(PersonalInfoActivity.this, EditWorkingPlace.class);
		    		   in.putExtra("register_location", tvStr);
		    		   startActivityForResult(in, 5);
		    	   }
		       }
		});
	}
	void clickableLearningOrganization(){
		Button layout = (Button) findViewById(R.id.button_personal_info_LGroup);
		layout.setOnClickListener(new View.OnClickListener() {
		       public void onClick(View v) {
		    	   Intent in = new Intent(PersonalInfoActivity.this, EditLearningGroup.class);
		    	   // Started without a result, so nothing from this editor is written back here.
		    	   startActivity(in);
		       }
		});
	}
	void nextBtn(){
		 
	}
	@Override protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// A cancel, or any code other than OK, leaves every field unchanged. Each editor returns
		// its value under an extra key named after the editor class.
		if (resultCode == RESULT_CANCELED) {  
		} else if (resultCode == RESULT_OK) {
			switch(requestCode){
				case 1:
					String returnResult = data.getExtras().getString("EditName");
					TextView tv = (TextView)findViewById(R.id.tv_personal_info_name);
					tv.setText(returnResult);
					break;
				case 2:
					String returnResult2 = data.getExtras().getString("EditGender");
					TextView tv2 = (TextView)findViewById(R.id.tv_personal_info_gender);
					tv2.setText(returnResult2);
					break;
				case 3:
					String returnResult3 = data.getExtras().getString("EditRole");
					TextView tv3 = (TextView)findViewById(R.id.tv_personal_info_role);
					tv3.setText(returnResult3);
					break;
				case 4:
					String returnResult4 = data.getExtras().getString("EditCity");
					TextView tv4 = (TextView)findViewById(R.id.tv_personal_info_location);
					tv4.setText(returnResult4);
					// A new city resets the workplace to the placeholder, because the old
					// workplace belonged to the previous region.
					TextView tv5 = (TextView)findViewById(R.id.tv_personal_info_office);
					tv5.setText("未填写");
					break;
				case 5:
					String returnResult5 = data.getExtras().getString("EditWorkingPlace");
					TextView tv6 = (TextView)findViewById(R.id.tv_personal_info_office);
					tv6.setText(returnResult5);
					break;
				case 6:
					// The URI of the content chosen in the picker.
					Uri uri = data.getData();  					
					Log.v("debug", "imageUri " + uri.toString());
						ContentResolver cr = this.getContentResolver();  
	
						try {
							InputStream faceStream = cr.openInputStream(uri);
							final Bitmap faceBitmap;
							// The stream is closed whether or not decoding succeeds; a close error
							// is only logged.
							try {
								faceBitmap = BitmapFactory.decodeStream(faceStream);
							} finally {
								try {
									faceStream.close();
								} catch (IOException e) {
									Log.e("Exception", e.getMessage(), e);
								}
							}
							// decodeStream returns null for data it cannot decode. The break
							// leaves the switch after a toast, without uploading.
							if (faceBitmap == null) {
								initToast("上传头像失败");
								break;
							}
							int width1 = faceBitmap.getWidth();
							int height1 = faceBitmap.getHeight();
			
							// Both axes are scaled by 0.6 with filtering. Example: a 1000×800
							// image becomes 600×480.
							float scaleWidth = (float) 0.6;
							float scaleHeight = (float) 0.6;
			
							Matrix matrix = new Matrix();
							matrix.postScale(scaleWidth, scaleHeight);
			
							Bitmap resizedBitmap = Bitmap.createBitmap(faceBitmap, 0, 0, width1, height1, matrix, true);					
							uploadBitmap(resizedBitmap);
							
						} catch (FileNotFoundException e) {
						    Log.e("Exception", e.getMessage(),e);
						}
					break;
			}
			
		}
	}
	
	private void getCookie() {
		cookieStr = getSharedPreferences("cookieStore", MODE_PRIVATE).getString("cookie", "");
	}
	public void uploadBitmap(final Bitmap pic) {
		// Bound to the main looper, so the handler can update views. Message 1 shows the uploaded,
		// scaled bitmap; 2 shows the failure toast.
		final Handler handler = new Handler(getMainLooper()) {  
			@Override  
		 		public void handleMessage(Message msg) {  
		 			super.handleMessage(msg);  
		 			if (msg.what==1) {
		 				ImageView imageView = (ImageView)findViewById(R.id.imageView2);
		 				imageView.setImageBitmap(pic);
		 			} else if(msg.what==2){
		 				initToast("上传头像失败");
		 			}
		 		}
		 	};
	new Thread(new Runnable() {
	   @Override
	   public void run() {
		Message message = new Message();
		HttpClient httpClient = new DefaultHttpClient();
		        try	{
		        	
		        	getCookie();
		        	
		            HttpContext localContext = new BasicHttpContext();
		            String targetUrl = getResources().getString(R.string.webSite);
		            HttpPost httpPost = new HttpPost(targetUrl+"/appcontroller/uploadHeadImg");
		        
		            // The session cookie from preferences, or an empty string if none is stored.
		            httpPost.setHeader("Cookie", cookieStr);
		        
				    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		                 
				    ByteArrayOutputStream bos = new ByteArrayOutputStream();
				    // PNG is lossless, so the quality argument of 100 does not change the output.
				    pic.compress(Bitmap.CompressFormat.PNG, 100, bos);           
				    byte[] data = bos.toByteArray();
				                
				    final String attachmentName = "item_pic";
				    final String attachmentFileName = "temp.png";
				    // Sent as form field "item_pic" with file name "temp.png" in a
				    // browser-compatible multipart body.
				    entity.addPart(attachmentName, new ByteArrayBody(data, attachmentFileName));   	                
				                
				    httpPost.setEntity(entity);		
				    HttpResponse response = httpClient.execute(httpPost, localContext);
				    BufferedReader reader = new BufferedReader(new 
				              InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				                
				    // Only the first response line is read; it holds the returnType.
				    String sResponse = reader.readLine();
				    reader.close();
				                
				    Log.v("debug", "sResponse " + sResponse);
				                
				    // The server answers 200 and tells a refused upload by its returnType.
				    message.what = "success".equals(new JSONObject(sResponse).optString("returnType")) ? 1 : 2;
		           
		        }
		        catch(Exception e)
		        {
		            Log.v("myApp", "Some error came up");
		            // Any failure here gives code 2: a network error, an unreadable response or a
		            // missing returnType.
		            message.what = 2;
		        }
		        finally
		        {
		            // Runs on success and on failure, before the result message is sent.
		            httpClient.getConnectionManager().shutdown();
		        }
		        handler.sendMessage(message);
	   }
	 }).start();
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	       if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
	    	   // A second back press within the interval quits the app
	    	   if(System.currentTimeMillis()-exitTime >interval){
	        	   initToast("再按一次退出程序");
	                exitTime = System.currentTimeMillis();
	           } else {
	               finish();
	               System.exit(0);
	           }
	           // Consuming the key-down keeps the default back action from running.
	           return true;
	       }
	       return super.onKeyDown(keyCode, event);
	}
	private void initToast(String toastText) {
		LayoutInflater inflater = getLayoutInflater();
		View toastRoot = inflater.inflate(R.layout.toast_layout, null);
		TextView message = (TextView)toastRoot.findViewById(R.id.toast_message);
		message.setText(toastText);
		// Uses the application context, while MajorListActivity's initToast passes the activity.
		Toast toastStart = new Toast(getApplicationContext());
		toastStart.setGravity(Gravity.CENTER, 0, 0);
		toastStart.setDuration(Toast.LENGTH_LONG);
		toastStart.setView(toastRoot);
		toastStart.show();
	}

}
