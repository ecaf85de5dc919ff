/*
 * Lets the user compose a topic with a title, a body, up to nine pictures and share/anonymous
 * flags, then posts it to the site. Tapping a visible picture slot stores its 1-based number in
 * whichShowed and opens a camera or gallery picker. The chosen image comes back through
 * onActivityResult; it is rotated upright, uploaded on a background thread, and shown as a 65x65
 * preview while the next slot is revealed. Each accepted upload stores the returned picture ID in
 * picIDList, which topicIssue later sends with the text. The uploadPicFinished flag is shared by
 * the slot taps, the picker, the result handling and the upload, so only one picture is in
 * progress at a time.
 */
package team.SJTU.Yanjiuseng.MessageTab.Topic;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.Helper.CustomToast;
import team.SJTU.Yanjiuseng.HomeTab.SelectPicPopupWindow;
import team.SJTU.Yanjiuseng.MessageTab.MessageJsonHelper;
import team.SJTU.Yanjiuseng.R;

/**
 * Shown through the support FragmentManager; the back button and a successful post both pop it off
 * the back stack.
 */
public class IssueTopic extends Fragment {

	private View issueTopicView;
	SelectPicPopupWindow menuWindow;	
	/**
	 * 1-based number of the slot being filled; 0 until a slot is tapped. It also names the camera
	 * temp file and the picIDList position, so it must stay the same from picker launch until the
	 * upload ends, which the uploadPicFinished gate ensures.
	 */
	int whichShowed = 0;
	private MessageJsonHelper jsonHelper=new MessageJsonHelper(IssueTopic.this);
	private CustomToast toast=new CustomToast(IssueTopic.this);
	private boolean firstImgClickable=false;
	/**
	 * Gate for picking pictures: cleared when a popup option is tapped, set again when the picker
	 * is cancelled, when an upload fails, or when the server accepts an upload. It starts true so
	 * the first slot can be tapped.
	 */
	private boolean uploadPicFinished=true;
	/**
	 * Whether each text field is currently non-empty; each watcher checks the other flag, so Send
	 * becomes clickable only when both hold.
	 */
	private boolean contentChanged=false;
	private boolean titleChanged=false;  
	/**
	 * Filled from shared preferences by getCookie right before each picture upload; an empty
	 * string if no cookie was stored.
	 */
	private String cookieStr="";
	/**
	 * Topic category taken from the fragment arguments and passed unchanged to the post request.
	 */
	private int whichTopic;
	/**
	 * Server IDs of uploaded pictures, slot n at index n-1 when slots were uploaded in order; sent
	 * along with the topic.
	 */
	private ArrayList <String>picIDList=new ArrayList<String>();
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		issueTopicView = inflater.inflate(
			      R.layout.fragment_issue_topic, container, false);
		
		Bundle args = getArguments();
		// The fragment must be created with an arguments bundle; a missing whichTopic key yields
		// 0, since Bundle.getInt defaults to 0.
		this.whichTopic=args.getInt("whichTopic");
		
		createImagePopupWindow();
		createBackBtn();
		issueSendBtn();
		
		EditText et_title=(EditText)issueTopicView.findViewById(R.id.et_title);
		et_title.addTextChangedListener(titleWatcher);
		
		EditText et_content=(EditText)issueTopicView.findViewById(R.id.et_content);
		et_content.addTextChangedListener(contentWatcher);
		
		return issueTopicView;
	}
	
	
	
	private void createBackBtn(){
		ImageView backBtn=(ImageView)issueTopicView.findViewById(R.id.backbtn);
		backBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				IssueTopic.this.getFragmentManager().popBackStack();
			}
		});
		
	}
	
	private void createImagePopupWindow(){
		// Each slot gets a listener that knows its own id; which slots can be seen is controlled
		// by the preview code, which reveals the next slot after each pick.
		popupWindowHelper(R.id.circleImg1);
		popupWindowHelper(R.id.circleImg2);
		popupWindowHelper(R.id.circleImg3);
		popupWindowHelper(R.id.circleImg4);
		popupWindowHelper(R.id.circleImg5);
		popupWindowHelper(R.id.circleImg6);
		popupWindowHelper(R.id.circleImg7);
		popupWindowHelper(R.id.circleImg8);
		popupWindowHelper(R.id.circleImg9);
	}
	
	private void issueSendBtn(){
		TextView issueSend=(TextView)issueTopicView.findViewById(R.id.sendBtn);
		issueSend.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				//发话题
				topicIssue();
			}
		});
		// Must come after setOnClickListener, which makes a view clickable; the text watchers
		// enable it again once title and content are both filled.
		issueSend.setClickable(false);
	}
	
	private void popupWindowHelper(final int id){
		ImageView img=(ImageView)issueTopicView.findViewById(id);
    	img.setOnClickListener(new OnClickListener(){
    		public void onClick(View v) {
    			// While a picture is being picked or uploaded, every slot tap only shows a wait
    			// toast, so whichShowed cannot change under a pending result.
    			if(uploadPicFinished){
    			if(id==R.id.circleImg1){
					whichShowed=1;
	    		}
	    		else if(id==R.id.circleImg2){
	    			whichShowed=2;
	    		}
	    		else if(id==R.id.circleImg3){
	    			whichShowed=3;
	    		}
	    		else if(id==R.id.circleImg4){
	    			whichShowed=4;
	    		}
	    		else if(id==R.id.circleImg5){
	    			whichShowed=5;
	    		}
	    		else if(id==R.id.circleImg6){
	    			whichShowed=6;
	    		}
	    		else if(id==R.id.circleImg7){
	    			whichShowed=7;
	    		}
	    		else if(id==R.id.circleImg8){
	    			whichShowed=8;
	    		}
	    		else if(id==R.id.circleImg9){
	    			whichShowed=9;
	    		}
	    		
	    		
	    		// itemsOnClick handles the camera and gallery choices of this popup and relies on
	    		// the whichShowed value set just above.
	    		menuWindow = new SelectPicPopupWindow(getActivity(), itemsOnClick);  
	            //显示窗口  
	            menuWindow.showAtLocation((View) IssueTopic.this.issueTopicView.findViewById(R.id.ll_issue), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
	            
	    		}
    			else{
    				toast.initToast("正在等待上一张图片上传结束");
    			}
    		}
    	});
		    	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
	    // A non-OK result, such as a cancelled picker, only reopens the gate and leaves the slots
	    // as they were.
	    if(resultCode==Activity.RESULT_OK){
	        switch(requestCode){
	            // Request 1 is the camera launched by itemsOnClick; the photo is in the temp file,
	            // not in data. Each branch passes the tapped slot, the slot to reveal next and its
	            // uploading label; slot 9 passes -1 because there is no tenth slot.
	            case 1:
	            	if(whichShowed==1){
	    				cameraHelper(data,R.id.circleImg1 , R.id.circleImg2,R.id.imgfinished1);
	    			}
	    			else if(whichShowed==2){
	    				cameraHelper(data,R.id.circleImg2 , R.id.circleImg3,R.id.imgfinished2);
	    			}
	    			else if(whichShowed==3){
	    				cameraHelper(data,R.id.circleImg3 , R.id.circleImg4,R.id.imgfinished3);
	    			}
	    			else if(whichShowed==4){
	    				cameraHelper(data,R.id.circleImg4 , R.id.circleImg5,R.id.imgfinished4);
	    			}
	    			else if(whichShowed==5){
	    				cameraHelper(data,R.id.circleImg5 , R.id.circleImg6,R.id.imgfinished5);
	    			}
	    			else if(whichShowed==6){
	    				cameraHelper(data,R.id.circleImg6 , R.id.circleImg7,R.id.imgfinished6);
	    			}
	    			else if(whichShowed==7){
	    				cameraHelper(data,R.id.circleImg7 , R.id.circleImg8,R.id.imgfinished7);
	    			}
	    			else if(whichShowed==8){
	    				cameraHelper(data,R.id.circleImg8 , R.id.circleImg9,R.id.imgfinished8);
	    			}
	    			else if(whichShowed==9){
	    				cameraHelper(data,R.id.circleImg9 , -1,R.id.imgfinished9);
	    			}
	    			
	                break;
	            // Request 2 is the gallery picker; the image is read from the content URI in data,
	            // using the same slot mapping as above.
	            case 2:
	            	if(whichShowed==1){
	    				onActivityResultHelper(data, R.id.circleImg1,R.id.circleImg2,R.id.imgfinished1);
	    			}
	    			else if(whichShowed==2){
	    				onActivityResultHelper(data, R.id.circleImg2,R.id.circleImg3,R.id.imgfinished2);
	    			}
	    			else if(whichShowed==3){
	    				onActivityResultHelper(data, R.id.circleImg3,R.id.circleImg4,R.id.imgfinished3);
	    			}
	    			else if(whichShowed==4){
	    				onActivityResultHelper(data, R.id.circleImg4,R.id.circleImg5,R.id.imgfinished4);
	    			}
	    			else if(whichShowed==5){
	    				onActivityResultHelper(data, R.id.circleImg5,R.id.circleImg6,R.id.imgfinished5);
	    			}
	    			else if(whichShowed==6){
	    				onActivityResultHelper(data, R.id.circleImg6,R.id.circleImg7,R.id.imgfinished6);
	    			}
	    			else if(whichShowed==7){
	    				onActivityResultHelper(data, R.id.circleImg7,R.id.circleImg8,R.id.imgfinished7);
	    			}
	    			else if(whichShowed==8){
	    				onActivityResultHelper(data, R.id.circleImg8,R.id.circleImg9,R.id.imgfinished8);
	    			}
	    			else if(whichShowed==9){
	    				onActivityResultHelper(data, R.id.circleImg9,-1,R.id.imgfinished9);
	    			}
	            	
	                break;  
	        }
	    }
	    else{
	    	uploadPicFinished=true;
	    }
	}
	
	/**
	 * Decodes the camera photo from the same temp path the camera intent wrote to, so whichShowed
	 * must still be the slot used at launch. inSampleSize 4 keeps a quarter of each side, e.g.
	 * 4000x3000 becomes 1000x750, before rotation, upload and preview.
	 */
	private void cameraHelper(Intent data,int targetID,int nextID,int imgfinishedID){
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 4;
		opts.inPurgeable = true;
		opts.inJustDecodeBounds = false;
		Bitmap thumbnail=BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/DCIM/Camera/YanjiusengTMP_IMG_"+whichShowed+".jpg", opts);
		
    	//旋转图片 
        int degree= getBitmapDegree(Environment.getExternalStorageDirectory() + "/DCIM/Camera/YanjiusengTMP_IMG_"+whichShowed+".jpg");
        Matrix rotateMatrix=new Matrix(); 
        rotateMatrix.postRotate(degree);   
        // This upright copy is what gets uploaded; the preview below is built separately from the
        // unrotated decode.
        Bitmap rotatedThumbnail=Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), rotateMatrix, true);
        
        TextView tv_imgfinished = (TextView) issueTopicView.findViewById(imgfinishedID);
        // The uploading label is shown before the upload starts; the upload handler hides it on
        // success.
        tv_imgfinished.setVisibility(View.VISIBLE);
        // Returns at once, since the network work runs on its own thread; the preview below is set
        // without waiting for it.
        uploadBitmap(rotatedThumbnail,targetID,nextID,imgfinishedID);
		
        int width = thumbnail.getWidth();
	    int height = thumbnail.getHeight();
        // 设置想要的大小
        int newWidth = 65;
        int newHeight = 65;
        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // Rotation is applied after scaling; because the preview is square, it stays 65x65 and
        // only its content turns upright.
        matrix.postRotate(degree);
        // 得到新的图片
        Bitmap resizedBitmap = Bitmap.createBitmap(thumbnail, 0, 0, width,
    		 height, matrix, true);
        
        ImageView imageView=(ImageView)issueTopicView.findViewById(targetID);
        imageView.setImageBitmap(resizedBitmap);
        
	    // Reveals the following slot so pictures are added in order; -1 marks the ninth slot.
	    if(nextID!=-1){
	    	ImageView nextView=(ImageView)issueTopicView.findViewById(nextID);
	    	nextView.setVisibility(View.VISIBLE);
	    }
	    
	}
	
	private void onActivityResultHelper(Intent data,int targetID,int nextID,int imgfinishedID){
		Uri imageUri= data.getData();
		Log.v("debug","imageUri "+imageUri.toString());
		
		ContentResolver cr = getActivity().getContentResolver();
		try {

		        BitmapFactory.Options opts = new BitmapFactory.Options();
				// Asks the decoder to subsample each side by 3 before rotation, upload and
				// preview.
				opts.inSampleSize = 3;
				opts.inPurgeable = true;
				opts.inJustDecodeBounds = false;
		        InputStream imageStream=cr.openInputStream(imageUri);
		        Bitmap faceBitmap= BitmapFactory.decodeStream(imageStream, null, opts);
		        imageStream.close();
		        
		        //旋转图片
		        int degree= getUriDegree(cr, imageUri);
		        Matrix rotateMatrix=new Matrix(); 
		        rotateMatrix.postRotate(degree);   
		        Bitmap rotatedThumbnail=Bitmap.createBitmap(faceBitmap, 0, 0, faceBitmap.getWidth(), faceBitmap.getHeight(), rotateMatrix, true);
		        
		        
		        TextView tv_imgfinished = (TextView) issueTopicView.findViewById(imgfinishedID);
		        tv_imgfinished.setVisibility(View.VISIBLE);
		        uploadBitmap(rotatedThumbnail,targetID,nextID,imgfinishedID);
		        
		        int width = faceBitmap.getWidth();
			    int height = faceBitmap.getHeight();
		        // 设置想要的大小
		        int newWidth = 65;
		        int newHeight = 65;
		        // 计算缩放比例
		        float scaleWidth = ((float) newWidth) / width;
		        float scaleHeight = ((float) newHeight) / height;
		        // 取得想要缩放的matrix参数
		        Matrix matrix = new Matrix();
		        // This preview matrix only scales, so the thumbnail is drawn from the unrotated
		        // decode while the uploaded copy is the rotated one.
		        matrix.postScale(scaleWidth, scaleHeight);
		        // 得到新的图片
		        Bitmap resizedBitmap = Bitmap.createBitmap(faceBitmap, 0, 0, width,
		    		 height, matrix, true);
		        ImageView imageView=(ImageView)issueTopicView.findViewById(targetID);
		        imageView.setImageBitmap(resizedBitmap);
		        
			    if(nextID!=-1){
			    	ImageView nextView=(ImageView)this.issueTopicView.findViewById(nextID);
			    	nextView.setVisibility(View.VISIBLE);
			    }

		} catch (IOException e) {
		    // A failed open or close is only logged; the slot keeps its old image.
		    Log.e("Exception", e.getMessage(),e);
		}
	}
	
	/**
	 * Maps a file's EXIF orientation tag to degrees of rotation: 90, 180 or 270 for the matching
	 * tags, and 0 for normal, missing or mirrored tags or a file that cannot be read.
	 */
	private int getBitmapDegree(String path) {
	    int degree = 0;
	    try {
	        // 从指定路径下读取图片，并获取其EXIF信息
	        ExifInterface exifInterface = new ExifInterface(path);
	        // 获取图片的旋转信息
	        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
	                ExifInterface.ORIENTATION_NORMAL);
	        switch (orientation) {
	         case ExifInterface.ORIENTATION_ROTATE_90:
	             degree = 90;
	             break;
	         case ExifInterface.ORIENTATION_ROTATE_180:
	             degree = 180;
	             break;
	         case ExifInterface.ORIENTATION_ROTATE_270:
	             degree = 270;
	             break;
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return degree;
	}
	
	/**
	 * Reads the orientation column of the first row for the URI; a null cursor or no rows gives 0.
	 */
	private int getUriDegree(ContentResolver cr, Uri uri) {
	    int degree = 0;
	    Cursor cursor = cr.query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
	    if (cursor != null) {
	        if (cursor.moveToFirst()) {
	            degree = cursor.getInt(0);
	        }
	        cursor.close();
	    }
	    return degree;
	}
	
	/**
	 * Posts the topic off the main thread and reports back through a main-looper handler, since
	 * the toasts and the back-stack pop must run on the UI thread.
	 */
	private void topicIssue(){
		final Handler handler=new Handler(this.getActivity().getMainLooper()){
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				if(msg.what==1){
					toast.initToast("发送成功");
					IssueTopic.this.getFragmentManager().popBackStack();
				}
				else if(msg.what==2){
					toast.initToast("请登录学术圈");
				}
				else if(msg.what==3||msg.what<0){
					toast.initToast("发送话题失败");
				}
			}
		};
		
		
		Thread topicIssueThread=new Thread(new Runnable(){
			public void run(){
				Message message=new Message();  
				String targetUrl=getResources().getString(R.string.webSite);
				targetUrl+="/appcontroller/postTopic";
				
				EditText et_title=(EditText)issueTopicView.findViewById(R.id.et_title);
				// The title is sent as typed, while the content is URL-encoded as UTF-8 below;
				// UTF-8 is a charset every Java platform must support, so the catch is not
				// expected to run.
				String et_titleStr=et_title.getText().toString();
				
				EditText et_content=(EditText)issueTopicView.findViewById(R.id.et_content);
				String et_contentStr=null;
				try {
					et_contentStr=URLEncoder.encode(et_content.getText().toString(), "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				int share,anonymous;
				CheckBox share_cb=(CheckBox)issueTopicView.findViewById(R.id.share_cb);
				Boolean share_cbChecked=share_cb.isChecked();
				// The checkboxes become 0/1 ints for the request.
				if(share_cbChecked){
					share=1;
				}
				else{
					share=0;
				}
				
				CheckBox anonymous_cb=(CheckBox)issueTopicView.findViewById(R.id.anonymous_cb);
				Boolean anonymous_cbChecked=anonymous_cb.isChecked();
				if(anonymous_cbChecked){
					anonymous=1;
				}
				else{
					anonymous=0;
				}
				
				// picIDList holds only IDs already returned by finished uploads; a picture still
				// uploading when Send is tapped is not included.
				String result=jsonHelper.getIssueTopicPOSTString(targetUrl,et_titleStr,et_contentStr,picIDList,share,anonymous,whichTopic);
				
				try {
					// Expects a JSON object with a returnType field: "success" maps to 1,
					// "notLogin" to 2 and "fail" to 3.
					JSONObject object=new JSONObject(result);
					String returnType=object.get("returnType").toString();
					
					if(returnType.equals("success")){
						message.what=1;
					}
					else if(returnType.equals("notLogin")){
						message.what=2;
					}
					else if(returnType.equals("fail")){
						message.what=3;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.what=-1;
				}

				handler.sendMessage(message);
			}
		});
		topicIssueThread.start();
		
	}
	

	
	/**
	 * Handles the popup's two choices. The gate closes before the switch, so no slot can be tapped
	 * again while the picker is open.
	 */
	private OnClickListener itemsOnClick = new OnClickListener(){  
          
        public void onClick(View v) {  
            menuWindow.dismiss(); 
            uploadPicFinished=false;
            switch (v.getId()) {  
            case R.id.item_popupwindows_camera:  //进入相机
            	Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
                 // The temp file name includes the slot number, e.g. slot 3 writes
                 // YanjiusengTMP_IMG_3.jpg under DCIM/Camera, and cameraHelper reads the same name
                 // back; taking a new photo for a slot reuses its file.
                 Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),  
                         "/DCIM/Camera/YanjiusengTMP_IMG_"+whichShowed+".jpg"));  
                 cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);  
                 startActivityForResult(cameraIntent, 1);   
                break;  
            case R.id.item_popupwindows_Photo: //进入相册
            	Intent pictureIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // setAction replaces ACTION_PICK with ACTION_GET_CONTENT and keeps the images URI
                // as the intent data.
                pictureIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(pictureIntent,2);
                break;  
            default:  
                break;  
            }          
        }         
    }; 
    
    /**
     * Runs after each title edit: an empty title greys out and disables Send; a non-empty one
     * enables it only if the content watcher has already seen text.
     */
    private TextWatcher titleWatcher=new TextWatcher(){ @Override
        public void afterTextChanged(Editable s) {
		 	EditText et=(EditText)issueTopicView.findViewById(R.id.et_title);
		 	int count=et.getText().length();
		 	if(count==0){
		 		titleChanged=false;
		 		TextView issueSend=(TextView)issueTopicView.findViewById(R.id.sendBtn);
		 		issueSend.setTextColor(IssueTopic.this.getResources().getColor(R.color.darkGrey));
		 		issueSend.setClickable(false);
		 	}
		 	else{
		 		titleChanged=true;
		 		if(contentChanged){
		 			TextView issueSend=(TextView)issueTopicView.findViewById(R.id.sendBtn);
		 			issueSend.setTextColor(IssueTopic.this.getResources().getColor(R.color.welcomeGreen));
			 		issueSend.setClickable(true);
		 		}
		 	}
        }
        
        @Override  
        public void beforeTextChanged(CharSequence s, int start, int count,  
                int after) {
        }  
  
        @Override  
        public void onTextChanged(CharSequence s, int start, int before,  
                int count) { 
        }    
	}; 
	
	/**
	 * Mirror of titleWatcher for the body, checking titleChanged before enabling Send.
	 */
	private TextWatcher contentWatcher=new TextWatcher(){ @Override
        public void afterTextChanged(Editable s) {
		 	EditText et=(EditText)issueTopicView.findViewById(R.id.et_content);
		 	int count=et.getText().length();
		 	if(count==0){
		 		contentChanged=false;
		 		TextView issueSend=(TextView)issueTopicView.findViewById(R.id.sendBtn);
		 		issueSend.setTextColor(IssueTopic.this.getResources().getColor(R.color.darkGrey));
		 		issueSend.setClickable(false);
		 	}
		 	else{
		 		contentChanged=true;
		 		if(titleChanged){
		 			TextView issueSend=(TextView)issueTopicView.findViewById(R.id.sendBtn);
		 			issueSend.setTextColor(IssueTopic.this.getResources().getColor(R.color.welcomeGreen));
			 		issueSend.setClickable(true);
		 		}
		 	}
        }
        
        @Override  
        public void beforeTextChanged(CharSequence s, int start, int count,  
                int after) {
        }  
  
        @Override  
        public void onTextChanged(CharSequence s, int start, int before,  
                int count) {

        }    
	}; 
    
    
    /**
     * Loads the stored session cookie from the "cookieStore" preferences; called on the upload
     * thread right before the request is built.
     */
    private void getCookie(){
		//获得cookie值
    	SharedPreferences pref = IssueTopic.this.getActivity().getSharedPreferences("cookieStore", Activity.MODE_PRIVATE);  
		cookieStr=pref.getString("cookie", "");  
	}
    
    /**
     * Uploads one picture and, on success, records its server ID under the slot in whichShowed.
     * The handler runs on the main looper: code 1 hides the slot's uploading label, code 2 reopens
     * the gate and shows a failure toast.
     */
    public void uploadBitmap(final Bitmap pic,final int targetID,final int nextID,final int imgfinishedID){
		Handler handler=new Handler(IssueTopic.this.getActivity().getMainLooper()){
			
			public void handleMessage(Message msg){
				
				super.handleMessage(msg);
				if(msg.what==1){
					firstImgClickable=true;
					TextView tv_imgfinished = (TextView) issueTopicView.findViewById(imgfinishedID);
		        	tv_imgfinished.setVisibility(View.GONE);

				}
				else if(msg.what==2){
					uploadPicFinished=true;
					toast.initToast("上传学术圈图片失败");
				}
			}
		};
		
		
		Thread getJsonThread=new Thread(new Runnable(){
			public void run(){
				Message message=new Message(); 
				

				try {
					// Reading the cookie on every upload means a cookie saved after this fragment
					// opened is still sent.
					getCookie();
					HttpClient httpClient = new DefaultHttpClient();
					HttpContext localContext = new BasicHttpContext();
					
					String targetUrl=getResources().getString(R.string.webSite);
					targetUrl+="/appcontroller/postAcademicPic";
					
					HttpPost httpPost = new HttpPost(targetUrl);
					
					httpPost.setHeader("Cookie", cookieStr); 
						
					MultipartEntity entity = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE);
	
					ByteArrayOutputStream bos=new ByteArrayOutputStream();
					// PNG is lossless, so the quality value 100 has no effect; the bytes go in the
					// multipart part item_pic with the file name temp.png.
					pic.compress(Bitmap.CompressFormat.PNG, 100, bos);
					byte[] data=bos.toByteArray();
					entity.addPart("item_pic", new ByteArrayBody(data,  "temp.png"));
					
					
					httpPost.setEntity(entity);
					HttpResponse response = httpClient.execute(httpPost,
							localContext);
					
					String sResponse;
	
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent(), "UTF-8"));
					// Only the first line of the reply is read, so the JSON must fit on one line.
					sResponse = reader.readLine();
					reader.close();
					httpClient.getConnectionManager().shutdown();
					Log.v("debug","sResponse "+(new StringBuilder(sResponse)).toString());
					
					// Defaults to failure; only a "success" reply changes it to 1, so a non-JSON
					// reply or any other returnType is reported as failure.
					message.what=2;
					try {
						JSONObject object=new JSONObject(sResponse);
	
						String returnType;
						returnType = object.get("returnType").toString();
	
						if(returnType.equals("success")){
							String picID=object.get("data").toString();
							Log.v("debug","picID "+(new StringBuilder(picID)).toString());

							// Slot n maps to index n-1: with two IDs stored, a new upload for slot
							// 2 replaces index 1, while slot 3 appends as index 2.
							if(whichShowed<=picIDList.size()){
								picIDList.set(whichShowed-1, picID);
							}
							else{
								picIDList.add(picID);
							}
				        	
				        	// A "success" reply reopens the picker gate here and sends message 1,
				        	// which hides the "uploading" label. Any other reply sends message 2.
				        	uploadPicFinished=true;
				        	message.what=1;
						}
						
					}
					catch (JSONException e) {
						e.printStackTrace();
					}

					handler.sendMessage(message);
				} catch (Exception e) {

					Log.v("myApp","Some error came up"); 
					// Network errors and any other exception also end as code 2, so the gate
					// reopens and the failure toast is shown.
					message.what=2;
					handler.sendMessage(message);
				}
				
				
			}
		});
		getJsonThread.start();
	}
  
    
}
