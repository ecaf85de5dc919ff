/*
 * Shows and edits the signed-in user's profile. When the view is created, a background thread
 * fetches the profile as JSON over HTTP GET, copies each field into fields and private files, and
 * posts a code to a main-thread Handler; that Handler fills the text views, loads the head picture
 * and wires each row's button. Each editor button replaces this screen in
 * R.id.personal_info_layout with an editor fragment on the back stack and registers one shared
 * back-stack listener, which reloads the fields from the cached files and rewires the buttons
 * while fragmentBack is false. Picking a picture decodes it at half size, uploads it as multipart,
 * and saves a local copy once the upload succeeds. Both requests carry the cookie kept in shared
 * preferences.
 */
package team.SJTU.Yanjiuseng.MeTab.PersonalInfoEditor;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.Helper.CustomProgressDialog;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleAdapter.AuthImageDownloader;
import team.SJTU.Yanjiuseng.MeTab.MeAdaptor.PersonalAdaptor;
import team.SJTU.Yanjiuseng.R;

public class PersonalInfoFragment extends Fragment{

    private View personalInfoView;
    private ImageView backBtn;
    private Button faceButton;
    private Button nameButton;
    private Button genderButton ;
    private Button roleButton;
    private Button cityButton;
    private Button workingPlaceButton;
    private Button learningOrganizationButton;
    /**
     * Refreshed by getCookie before each request; the fetch thread and the upload thread both
     * write and read it.
     */
    private String cookieStr;
    /**
     * Set to true only by the back button, and never reset; from then on the back-stack listener
     * skips its reload.
     */
    private Boolean fragmentBack = false;
    private FragmentManager.OnBackStackChangedListener backStackListener;
    /**
     * The user_ fields start empty, are filled by the fetch thread or by getUserInfo, and are read
     * on the main thread; a field loaded from a missing file becomes null through read.
     */
    private String user_name="";
	private String user_phone="";
	private String user_sex="";
	private String user_father_city="";
	private String user_city="";
	private String user_role="";
	private String user_workingPlace="";
	private String user_nickName="";
	private String user_mail="";
	/**
	 * Holds the picture's URL, built from the site address and the phone number, not image data.
	 */
	private String user_headPic="";
    private String user_cityID="";
    private String user_id = "";

    /**
     * The dialog is built with this fragment when the field is initialised; the success branch or
     * the ten-second watcher dismisses it, whichever comes first.
     */
    private  CustomProgressDialog progressDialog = new CustomProgressDialog(this, "正在获取我的数据", "请稍后.......", true, true);
    /**
     * Timeout in milliseconds: 1000*10 = 10000 ms, checked by the watcher thread every 200 ms.
     */
    private int timeOutInterval=1000*10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The listener exists only after an editor was opened, and getFragmentManager can return
        // null once the fragment is detached, so both are checked.
        if (backStackListener != null && getFragmentManager() != null) {
            getFragmentManager().removeOnBackStackChangedListener(backStackListener);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
    	personalInfoView = inflater.inflate(R.layout.personal_info, container, false);
        ((ListView) personalInfoView.findViewById(R.id.lv_personal_info)).setAdapter(new PersonalAdaptor(getActivity(), this));
        // The subject and research buttons are wired here once; the other rows are wired only
        // after data arrives.
        editorJumper(R.id.button_personal_info_subject, EditSubject.class);
        editorJumper(R.id.button_personal_info_research, EditResearch.class);
        // The dialog is shown before the request starts so it covers the whole wait;
        // getPersonalInfo returns at once and the view is returned before any data is in.
        showProgressDialog();
        getPersonalInfo();
        return personalInfoView;
    }
    
    private void getUserInfo(){
    	// Each key matches one written by savePersonalInfo; cityId is saved but not read back
    	// here, and user_id is never cached. A missing or unreadable file gives null.
    	user_name = this.read("name");
		user_phone = this.read("phone");
		user_sex = this.read("sex");
		user_father_city = this.read("cityFather");
		user_city = this.read("city");
		user_role = this.read("role");
		user_workingPlace = this.read("workingPlace");
		user_nickName = this.read("nickname");
		user_mail = this.read("mail");
		user_headPic = this.read("headPicStr");
    }
    
    private void showUserInfo(){
    	
    	TextView name_tv = (TextView) personalInfoView.findViewById(R.id.tv_personal_info_name);
		// A value is shown only when it is non-null, non-empty and not the text "null", which is
		// what toString gives for a JSON null; otherwise the layout's own text stays.
		if(user_name!=null&&!user_name.equals("")&&!user_name.equals("null")){
			name_tv.setText(user_name);
		}
		
		
		TextView sex_tv = (TextView) personalInfoView.findViewById(R.id.tv_personal_info_gender);
		if(user_sex!=null&&!user_sex.equals("")&&!user_sex.equals("null")){
			sex_tv.setText(user_sex);
		}
		
		
		TextView role_tv = (TextView) personalInfoView.findViewById(R.id.tv_personal_info_role);
		if(user_role!=null&&!user_role.equals("")&&!user_role.equals("null")){
			role_tv.setText(user_role);
		}
		
		
		TextView city_tv = (TextView) personalInfoView.findViewById(R.id.tv_personal_info_location);
		if(user_city!=null&&!user_city.equals("")&&!user_city.equals("null")){
			// Only the city is tested, then the parent city is put in front with a space: parent
			// "A" and city "B" show "A B".
			city_tv.setText(user_father_city+" "+user_city);
		}
		
		
		TextView workingPlace_tv = (TextView) personalInfoView.findViewById(R.id.tv_personal_info_office);
		if(user_workingPlace!=null&&!user_workingPlace.equals("")&&!user_workingPlace.equals("null")){
			workingPlace_tv.setText(user_workingPlace);
		}
		
		
		ImageView faceImage = (ImageView) personalInfoView.findViewById(R.id.imageView2);
		// Null here only means read found no file; the empty initial value still passes and is
		// handed to the loader.
		if(user_headPic != null){
		    ImageLoader imageLoader = ImageLoader.getInstance();
		    DisplayImageOptions options = new DisplayImageOptions.Builder()
		    .cacheOnDisk(true)
		    .cacheInMemory(true)
		    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		    .build();
		
		    // The configuration sets the app's downloader and a 2 * 1024 * 1024 = 2 MiB LRU memory
		    // cache, and is built on each call of showUserInfo.
		    ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(getActivity()
		    	   .getApplicationContext())
		    	   .imageDownloader(new AuthImageDownloader(getActivity().getApplicationContext()))
		    	   .memoryCache(new LRULimitedMemoryCache(2 * 1024 * 1024))
				   .defaultDisplayImageOptions(options)
		    	   .build();
			
			imageLoader.init(imageLoaderConfig);
			ImageLoader.getInstance().displayImage(user_headPic, faceImage, new SimpleImageLoadingListener(){
		        // Records whether a copy of this URL sat in memory or on disk when loading began.
		        boolean cacheFound;

		        @Override
		        public void onLoadingStarted(String url, View view) {
		            // Memory is checked first; the disk cache is checked only when memory holds no
		            // key for this URL.
		            List<String> memCache = MemoryCacheUtils.findCacheKeysForImageUri(url, ImageLoader.getInstance().getMemoryCache());
		            cacheFound = !memCache.isEmpty();
		            if(!cacheFound){
		                File discCache = DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache());
		                if(discCache!=null){
		                    cacheFound = discCache.exists();
		                }
		            }
		        }
		        @Override
		        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		            // a cached picture was shown first: drop it and load the current one again
		            if(cacheFound){
		                // Clearing both caches forces the next display to download the picture
		                // again; that call passes no listener, so it can't come back here and
		                // loop.
		                MemoryCacheUtils.removeFromCache(imageUri,  ImageLoader.getInstance().getMemoryCache());
		                DiskCacheUtils.removeFromCache(imageUri,  ImageLoader.getInstance().getDiskCache());
		                ImageLoader.getInstance().displayImage(imageUri, (ImageView) view);
		            }
		        }
		    });
		}
    }

    /**
     * The watcher dismisses the dialog after timeOutInterval whether or not data has arrived; a
     * successful fetch may dismiss it earlier.
     */
    private void showProgressDialog(){
        progressDialog.showDialog();

        //判断超时进程
        Thread thread = new Thread() {
            public void run() {
                Boolean freshCountDown = false;
                long time = 0;
                long startTime = System.currentTimeMillis();
                //每200毫秒检查一次是否超时
                while (freshCountDown == false){
                    try
                    {
                        Thread.sleep(200);
                        long endTime = System.currentTimeMillis();
                        time = endTime - startTime;
                        if(time>=timeOutInterval) {
                            progressDialog.dismissDialog();
                            freshCountDown = true;
                        }
                    }catch (InterruptedException e){
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Each jumper calls this and adds the returned listener. One listener is reused and taken off
     * before it is added again, so one back-stack change runs the reload once.
     */
    public FragmentManager.OnBackStackChangedListener getListener()
    {
        if (backStackListener != null)
        {
            getFragmentManager().removeOnBackStackChangedListener(backStackListener);
            return backStackListener;
        }
        FragmentManager.OnBackStackChangedListener result =
                new FragmentManager.OnBackStackChangedListener()
                {
                    public void onBackStackChanged()
                    {
                        // Fires on every back-stack change, both when an editor is pushed and when
                        // it is popped; it re-reads the cached files rather than the network.
                        // Unlike the success handler, it does not wire the learning-organization
                        // button.
                        if (!fragmentBack)
                        {   
                        	getUserInfo();
                        	showUserInfo();
                        	clickableFaceImage();
                    		clickableName();
                    		clickableGender();
                    		clickableRole();
                    		clickableCity();
                    		clickableWorkingPlace();
                    		createBackButton();
                        }
                    }
                };

        // Kept so later calls return this same instance and onDestroy can remove it.
        backStackListener = result;
        return result;
    }
    public void clickableFaceImage(){
        faceButton = (Button) personalInfoView.findViewById(R.id.button_personal_info_face);

        faceButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                jumpToAlbum();
            }
        });
    }

    public void jumpToAlbum(){
        Intent pictureIntent = new Intent(Intent.ACTION_PICK);
        pictureIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        pictureIntent.setAction(Intent.ACTION_GET_CONTENT); //打开相册
        // onActivityResult checks only the result code, so any OK result is treated as a picked
        // picture.
        startActivityForResult(pictureIntent, 1); //设置requestCode为1
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        // A cancelled pick leaves the view, the cache and the server untouched.
        if (resultCode == getActivity().RESULT_OK) {
            Uri imageUri = data.getData();
            Log.v("debug", "imageUri " + imageUri.toString());

            //write imageUri in cache
            write("imageuri", imageUri.toString());

            ContentResolver cr = getActivity().getContentResolver();
            try {
                //decode the picture at half size
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // inSampleSize 2 halves each side: a 2000x1500 picture decodes to 1000x750, a
                // quarter of the pixels.
                opts.inSampleSize=2;
                opts.inPurgeable = true;
                opts.inInputShareable = true;
                opts.inJustDecodeBounds = false;

                InputStream imageStream = cr.openInputStream(imageUri);
                Bitmap faceBitmap;
                // The finally block closes the stream whether decoding returns or throws.
                try {
                    faceBitmap = BitmapFactory.decodeStream(imageStream,null,opts);
                } finally {
                    try {
                        imageStream.close();
                    } catch (IOException e) {
                        Log.e("Exception", e.getMessage(),e);
                    }
                }

                // The upload runs on its own thread; the picture is shown right away, before the
                // server answers.
                uploadBitmap(faceBitmap);

                ImageView imageView = (ImageView) personalInfoView.findViewById(R.id.imageView2); //选择完图片后，新图片显示在形象照UI上
                imageView.setImageBitmap(faceBitmap);
            } catch (FileNotFoundException e) {
                Log.e("Exception", e.getMessage(),e);
            }

        }
    }

    /**
     * cookieStr becomes "" when no cookie has been stored.
     */
    private void getCookie(){
        // Both request paths call this first, so each request sends the cookie stored most
        // recently under "cookie".
        SharedPreferences setting = getActivity().getSharedPreferences("cookieStore", Context.MODE_PRIVATE);
        cookieStr = setting.getString("cookie","");
    }


    public void getPersonalInfo(){
        // Bound to the main looper so the view work in handleMessage runs on the UI thread; the
        // worker thread only sets fields and sends the code.
        final Handler handler =new Handler(getActivity().getMainLooper()){
            public void handleMessage(Message msg)   {
                super.handleMessage(msg);
                // A screen left before the reply has nothing left to show it in.
                if (getActivity() == null) {
                    return;
                }
                    
                // Codes: 1 success, 2 not logged in, -1 reply that fails to parse. what stays 0
                // when returnType is anything else or when an IOException is caught; no branch
                // handles 0, so nothing is shown and the dialog waits for the timeout.
                if (msg.what == 1){   
                	clickableFaceImage();
                	clickableName();
                	clickableGender();
                	clickableRole();
                	createBackButton();
                	clickableCity();
                	clickableWorkingPlace();
                	clickableLearningOrganization();
                	showUserInfo();
                	// Only success dismisses the dialog here; every other outcome leaves it to the
                	// watcher thread.
                	progressDialog.dismissDialog();
                }
                else if(msg.what == 2){ //notLogin
                	Toast.makeText(getActivity().getApplicationContext(), "请登录学术圈", Toast.LENGTH_SHORT).show();
                }
                else if(msg.what == -1){
                	Toast.makeText(getActivity().getApplicationContext(), "请检查网络连接", Toast.LENGTH_SHORT).show();
                }
                else if(msg.what < 0){
                	Toast.makeText(getActivity().getApplicationContext(), "获取用户信息失败", Toast.LENGTH_SHORT).show();
                }
            }

        };

        // Read on the main thread before the worker starts, then used to build the head-picture
        // URL.
        final String siteUrl = getResources().getString(R.string.webSite);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                // If the request fails, GetJsonObject returns "", and new JSONObject("") throws
                // JSONException, which ends in code -1.
                String result = GetJsonObject("/appcontroller/getUserInfo");
				try {
					JSONObject jsonObject = new JSONObject(result);
					String returnType = jsonObject.get("returnType").toString();
					
					if(returnType.equals("success")){
						message.what = 1;
						
						// "data" is turned back into text and parsed as its own object; a missing
						// key anywhere below also throws JSONException and gives -1.
						jsonObject = new JSONObject(jsonObject.get("data").toString());
                        // Written from this worker thread, then read on the main thread once the
                        // message is handled.
                        user_id = jsonObject.get("id").toString();
						user_name = jsonObject.get("name").toString();
						user_phone = jsonObject.get("phone").toString();
						user_sex = jsonObject.get("sex").toString();
						user_father_city = jsonObject.get("cityFather").toString();
						user_city = jsonObject.get("city").toString();
                        user_cityID = jsonObject.get("cityId").toString();
						user_role = jsonObject.get("role").toString();
						user_workingPlace = jsonObject.get("workingPlace").toString();
						user_nickName = jsonObject.get("nickname").toString();
						user_mail = jsonObject.get("mail").toString();
						String targetUrl = siteUrl;
						// With phone 123 the URL is the site address followed by
						// /appcontroller/getUserHeadPicByPhone?phone=123.
						user_headPic = targetUrl + "/appcontroller/getUserHeadPicByPhone?phone=" + user_phone;
						// Files are written only on success, so a later back-stack reload shows
						// the last data that was fetched.
						savePersonalInfo();
					}
					else if(returnType.equals("notLogin")){
						message.what = 2;
                  	}
					
				} catch (JSONException e) {
					e.printStackTrace();
					message.what = -1;
				} catch (IOException e) {
					e.printStackTrace();
				}
			    // Sent in every case, including the fall-through where what is still 0.
			    handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Appends the path to the site address, sends the cookie header and joins the reply's lines,
     * each ending in "\n", decoded with the platform default charset. An IOException is logged,
     * and whatever was read so far is returned, possibly "".
     */
    private String GetJsonObject(String url){ //以GET请求获取服务器返回的文本
        getCookie();
        String targetUrl=getResources().getString(R.string.webSite);
        targetUrl+=url;
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(targetUrl);

        StringBuilder sb = new StringBuilder();

        try {
            get.setHeader("Cookie", cookieStr);
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                try {
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                } finally {
                    reader.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.v("debug", sb.toString());
        return sb.toString();
    }
    
    /**
     * Each field goes to a private file named by its key; getUserInfo reads the same keys back.
     * write catches its own errors, so one failed file does not stop the rest.
     */
    private void savePersonalInfo() throws IOException{
    	this.write("name", user_name);
		this.write("phone", user_phone);
		this.write("sex", user_sex);
		this.write("cityFather", user_father_city);
		this.write("city", user_city);
        this.write("cityId", user_cityID);
		this.write("role", user_role);
		this.write("workingPlace", user_workingPlace);
		this.write("nickname", user_nickName);
		this.write("mail", user_mail);
		this.write("headPicStr", user_headPic);
    }


    /**
     * Overwrites one fixed file with the bitmap as PNG; PNG is lossless, so the quality value of
     * 90 has no effect.
     */
    private void storeImage(Bitmap image) {
        File pictureFile = getOutputMediaFile();
        // Null means the folder could not be made, and then nothing is saved.
        if (pictureFile == null) {
            Log.v("debug","Error creating media file, check storage permissions: ");
            return;
        }
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            image.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.v("debug", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.v("debug", "Error accessing file: " + e.getMessage());
        }
    }

    private File getOutputMediaFile(){
        // Resolves to <external storage>/Android/data/<package>/Files. The fixed name below means
        // one file, replaced on each successful upload.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
                + "/Android/data/"
                + getActivity().getApplicationContext().getPackageName()
                + "/Files");

        // The same path built again as a string, only for logging.
        String pic_dir = Environment.getExternalStorageDirectory() + "/Android/data/" + getActivity().getApplicationContext().getPackageName() + "/Files";
        Log.v("debug", "pic_dir " + pic_dir);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // mkdirs also creates missing parent folders; if it fails, no file is returned.
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        File mediaFile;
        String mImageName="research_man_head.jpg";
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + mImageName);

        return mediaFile;
    }

    public void uploadBitmap(final Bitmap pic){
        // On the main looper: code 1 saves the local copy, code 2 shows the failure toast.
        final Handler handler =new Handler(getActivity().getMainLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == 1) {
                   
                   storeImage(pic);
                } 
                else if (msg.what == 2) {
                    initToast("上传头像失败");
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                // A new client for each upload; the finally block shuts down its connections on
                // success and on failure.
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    getCookie();

                    //上传头像
                    HttpContext localContext = new BasicHttpContext();
                    String targetUrl = getResources().getString(R.string.webSite);
                    HttpPost httpPost = new HttpPost(targetUrl+"/appcontroller/uploadHeadImg");
                    httpPost.setHeader("Cookie",cookieStr);
                    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                    // Add your data
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Compressed at full decoded size as PNG in memory, then sent as part
                    // "item_pic" with the file name "temp.png".
                    pic.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    byte[] data = bos.toByteArray();

                    entity.addPart("item_pic", new ByteArrayBody(data,"temp.png"));      //image file

                    httpPost.setEntity(entity);
                    // Execute HTTP Post Request
                    HttpResponse response = httpClient.execute(httpPost, localContext);

                    // Get Server Response
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

                    String sResponse;
                    try {
                        // Only the first line of the reply is read, and it is only logged. An
                        // empty reply makes readLine return null, and the toString call below then
                        // throws into the catch, which reports failure.
                        sResponse = reader.readLine();
                    } finally {
                        reader.close();
                    }
                    Log.v("debug", "sResponse " + sResponse.toString());

                    // Any reply that gets here counts as success; its content is not checked.
                    message.what = 1;
                    handler.sendMessage(message);
                } catch (Exception exception) {
                    Log.v("myApp", "Some error came up");
                    message.what = 2;
                    handler.sendMessage(message);
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }

            }
        }).start();

    }

    public void clickableName(){
    	// Called again after each reload; setOnClickListener replaces the earlier listener instead
    	// of adding another.
    	nameButton = (Button) personalInfoView.findViewById(R.id.button_personal_info_name);
    	
    	nameButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
            	nameJumper();
            }
        });
    }
    
    public void nameJumper(){
    	FragmentManager fm = getFragmentManager();
    	// The shared listener is added before the commit, so it fires when the editor is pushed as
    	// well as when it is popped. The gender, role, city, workplace and organization jumpers
    	// follow the same steps.
    	fm.addOnBackStackChangedListener(getListener());
		FragmentTransaction ft = fm.beginTransaction();
		NameChangeFragment nameChangingFrag = new NameChangeFragment();
		ft.replace(R.id.personal_info_layout, nameChangingFrag);
		// Every editor entry uses the same back-stack name "tag".
		ft.addToBackStack("tag");
		ft.commit();
    }
    
    public void clickableGender(){
    	genderButton = (Button) personalInfoView.findViewById(R.id.button_personal_info_gender);
    	
    	genderButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
            	genderJumper();
            }
        });
    }
    
    public void genderJumper(){
    	FragmentManager fm = getFragmentManager();
    	fm.addOnBackStackChangedListener(getListener());
		FragmentTransaction ft = fm.beginTransaction();
		GenderChangeFragment genderChangingFrag = new GenderChangeFragment();
		ft.replace(R.id.personal_info_layout, genderChangingFrag);
		ft.addToBackStack("tag");
		ft.commit();
    }
    
    public void clickableRole(){
    	roleButton = (Button) personalInfoView.findViewById(R.id.button_personal_info_role);
    	
    	roleButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
            	roleJumper();
            }
        });
    }
    
    public void roleJumper(){
    	FragmentManager fm = getFragmentManager();
    	fm.addOnBackStackChangedListener(getListener());
		FragmentTransaction ft = fm.beginTransaction();
		RoleChoosingFragment roleChoosingFrag = new RoleChoosingFragment();
		ft.replace(R.id.personal_info_layout, roleChoosingFrag);
		ft.addToBackStack("tag");
		ft.commit();
    }
    
    public void clickableCity(){
    	cityButton = (Button) personalInfoView.findViewById(R.id.button_personal_info_location);
    	
    	cityButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
            	cityJumper();
            }
        });
    }
    
    public void cityJumper(){ 	
    	FragmentManager fm = getFragmentManager();
    	fm.addOnBackStackChangedListener(getListener());
		FragmentTransaction ft = fm.beginTransaction();
		CityChoosingFragment cityChoosingFrag = new CityChoosingFragment();
		ft.replace(R.id.personal_info_layout, cityChoosingFrag);
		ft.addToBackStack("tag");
		ft.commit();
    }
    
    public void clickableWorkingPlace(){
    	workingPlaceButton = (Button) personalInfoView.findViewById(R.id.button_personal_info_office);
    	
    	workingPlaceButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                workingPlaceJumper();
            }
        });
    }
    
    public void workingPlaceJumper(){
    	 // The workplace editor opens only once a city is set, judged by the same non-empty,
    	 // not-"null" test as showUserInfo; otherwise a toast asks for a region first.
    	 if(user_city!=null&&!user_city.equals("")&&!user_city.equals("null")){   	
    		 FragmentManager fm = getFragmentManager();
        		fm.addOnBackStackChangedListener(getListener());
        		FragmentTransaction ft = fm.beginTransaction();
        		WorkingPlaceChoosingFragment workingPlaceChoosingFrag = new WorkingPlaceChoosingFragment();
        		ft.replace(R.id.personal_info_layout, workingPlaceChoosingFrag);
        		ft.addToBackStack("tag");
        		ft.commit();
         	}
         	else{
         	   initToast("请先选择地区");
         	}
    }

    public void clickableLearningOrganization(){
        learningOrganizationButton = (Button) personalInfoView.findViewById(R.id.button_personal_info_LGroup);

        learningOrganizationButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                organizationJumper();
            }
        });
    }

    public void organizationJumper(){
        FragmentManager fm = getFragmentManager();
        fm.addOnBackStackChangedListener(getListener());
        FragmentTransaction ft = fm.beginTransaction();
        EditLearningOrganization cityChoosingFrag = new EditLearningOrganization();
        ft.replace(R.id.personal_info_layout, cityChoosingFrag);
        ft.addToBackStack("tag");
        ft.commit();
    }
    
    
    /** The subject and research editors open in this screen's place, as the other editors do. */
    private void editorJumper(int buttonId, final Class<? extends Fragment> editor){
        personalInfoView.findViewById(buttonId).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Adds no back-stack listener of its own. Fragment.instantiate creates the editor
                // from its class name and needs a public no-argument constructor.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.personal_info_layout, Fragment.instantiate(getActivity(), editor.getName()));
                ft.addToBackStack("tag");
                ft.commit();
            }
        });
    }

    public void createBackButton(){  //返回按钮，点击后退出当前页面
    	backBtn = (ImageView) personalInfoView.findViewById(R.id.button_personal_info_back);
    	backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag is set before popping, so the listener that fires on this pop skips the
				// reload of a screen that is going away.
				fragmentBack = true;
				getFragmentManager().popBackStack();
			}
		});
    }

    private void initToast(String toastText) {  //显示自定义布局的Toast
        // Inflated with no parent, so the toast view takes its size from its own layout.
        View toastRoot = getActivity().getLayoutInflater().inflate(R.layout.toast_layout, null);
        TextView message = (TextView) toastRoot.findViewById(R.id.toast_message);
        message.setText(toastText);
        Toast toastStart = new Toast(getActivity().getApplicationContext());
        // Centred with no offset and shown for the long duration.
        toastStart.setGravity(Gravity.CENTER, 0, 0);
        toastStart.setDuration(Toast.LENGTH_LONG);
        toastStart.setView(toastRoot);
        toastStart.show();
    }
    
    public String read(String fileName){  //读取文件Info
		// Reads the whole private file in 1024-byte chunks: a 2500-byte file arrives as 1024, 1024
		// and 452 bytes. A missing file or any error is logged and gives null.
		String res = null;
		try {
			FileInputStream inStream = getActivity().openFileInput(fileName);
			byte[] buffer = new byte[1024];
			int hasRead = 0;
			StringBuilder sb = new StringBuilder();
			while ((hasRead = inStream.read(buffer)) != -1) {
				sb.append(new String(buffer, 0,hasRead));
			}
			inStream.close();
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * The file is private and its old content replaced. A null msg leaves any existing file
	 * unchanged.
	 */
	public void write(String fileName,String msg){ //保存文件
		if(msg != null){
			try {
				// The bytes use the platform default charset, the same one read decodes with.
				FileOutputStream fos = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
				fos.write(msg.getBytes());
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
