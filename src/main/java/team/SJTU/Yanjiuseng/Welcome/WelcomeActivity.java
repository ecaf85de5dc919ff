/*
 * Startup screen that decides where the user goes next. onCreate first checks for a network by
 * resolving a host name within 3 seconds; without one it shows a dialog whose only choice is to
 * quit. With a network it reads the saved session file, then fades the view and calls redirectTo
 * when the fade ends. A session under 30 days old starts background threads that fetch the user
 * name, the avatar and three remark-name lists through GET requests that carry the stored cookie.
 * A main-looper poll waits on their completion flags before it writes the lists to private files,
 * starts the image loader and the messaging SDK, and opens AcademicCircle; an expired or missing
 * session opens AppStartActivity instead. The worker threads and the main thread share the list
 * and flag fields.
 */
package team.SJTU.Yanjiuseng.Welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECInitParams;
import com.yuntongxun.ecsdk.PersonInfo;
import com.yuntongxun.kitsdk.ECDeviceKit;
import com.yuntongxun.kitsdk.beans.ECAuthParameters;
import com.yuntongxun.kitsdk.listener.OnConnectSDKListener;
import com.yuntongxun.kitsdk.listener.OnInitSDKListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.HomeTab.AcademicCircle;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleAdapter.AuthImageDownloader;
import team.SJTU.Yanjiuseng.R;

/**
 * 启动页：检查网络与session，对于已登录的用户获取备注名、头像并存储在本地
 */
public class WelcomeActivity extends Activity {
    private List<Cookie> cookies;
    final long start = System.currentTimeMillis();
    private int loadingtime = 2000;

    /**
     * Starts true, and getSession leaves it unchanged when it throws, so a missing or unreadable
     * session file sends the user to AppStartActivity.
     */
    private boolean sessionDue = true; //session到期，需要重新登录
    /**
     * Set only when the SDK reports CONNECT_SUCCESS; onDisconnect checks it so the redirect to
     * LoginActivity happens only after a successful login.
     */
    private boolean loginBool = false;

    /**
     * Reloaded from the cookieStore preferences by getCookie at the start of every GetJsonObject
     * call, and sent as the Cookie header.
     */
    private String cookieStr = "";

    /**
     * Filled by jsonParser worker threads with "phone remarkName" entries, one list for each flag
     * value 1, 2 and 3; the main thread reads them only after the poll in redirectTo sees every
     * finished flag set.
     */
    private ArrayList friend_remarkList = new ArrayList();
    private ArrayList myFollow_remarkList = new ArrayList();
    private ArrayList followMe_remarkList = new ArrayList();

    /**
     * Each is set true by its jsonParser thread once the request ends; redirectTo's poll waits
     * until these three and user_nameFinished are all true.
     */
    private Boolean remarkName_friendFinished = false;
    private Boolean remarkName_myFollowFinished = false;
    private Boolean remarkName_followMeFinished = false;

    // 将个人信息保存到本地
    private String user_name = ""; //存入userLoginName文件中的用户名
    /**
     * Set by getPersonalInfo's thread after user_name is assigned, so the name is already in place
     * when the poll sees the flag.
     */
    private boolean user_nameFinished = false;


    /**
     * Read from the userPhoneNumber file in redirectTo before getAllRemarkName starts, because
     * downloadImg builds the avatar URL from it; it is also the user id passed to the SDK login.
     */
    private String userPhoneNum = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated into a variable so the same view can be animated below.
        View view = View.inflate(this, R.layout.welcome, null);
        setContentView(view);


        // Blocks the main thread for up to 3000 ms while the host lookup runs.
        if(internetConnectionAvailable(3 * 1000)){
            Log.v("debug", "internet available");
            // Runs before the animation starts so sessionDue is settled by the time redirectTo
            // reads it when the fade ends.
            getSession();
            //渐变展示启动屏
            AlphaAnimation aa = new AlphaAnimation(1.0f,0.3f);

            // The redirect waits for this 2000 ms fade from full to 0.3 opacity; the animation has
            // no repeat set, so onAnimationEnd fires once and redirectTo runs once.
            aa.setDuration(2000);
            view.startAnimation(aa);
            aa.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation arg0) {
                    redirectTo();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }else{
            //make alert for user
            unConnectedAlert();
        }
    }


    /**
     * Treats the network as up when a DNS lookup of a fixed host name finishes within timeOut
     * milliseconds. The lookup runs on its own single-thread executor so future.get can give up
     * waiting. An unknown host returns null, and an interrupt, an execution failure or a timeout
     * leaves inetAddress null, so each of those paths returns false.
     */
    private boolean internetConnectionAvailable(int timeOut) {
        InetAddress inetAddress = null;

        try {
            Future<InetAddress> future = Executors.newSingleThreadExecutor().submit(new Callable<InetAddress>() {

                @Override
                public InetAddress call() {
                    InetAddress tmp = null;
                    try {
                        tmp = InetAddress.getByName("www.baidu.com");
                    } catch (UnknownHostException e) {}
                    return tmp;
                }
            });
            inetAddress = future.get(timeOut, TimeUnit.MILLISECONDS);

            future.cancel(true);
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
        } catch (TimeoutException e) {}

        return inetAddress!=null && !inetAddress.equals("");
    }

    /**
     * alert for unconnect internet
     */
    private void unConnectedAlert(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        dialog.setTitle("请检查网络连接");
        // The dialog's only button calls finish and then System.exit, so the app cannot go on
        // without a network.
        dialog.setPositiveButton("退出科研人", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                WelcomeActivity.this.finish();
                System.exit(0);
            }
        });

        dialog.show();
    }

    /**
     * 利用handler获取用户信息，成功则将用户名写入本地
     */
    public void getPersonalInfo() {
        // Runs on the main looper so Toasts and the file write happen on the UI thread; the worker
        // below sends 1 for success, 2 for notLogin and -1 for a JSON error.
        final Handler handler = new Handler(getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // A returnType other than success or notLogin leaves what at its default of 0,
                // which no branch handles, so nothing is written or shown.
                if (msg.what == 1) {
                    write("userLoginName", user_name);
                } else if(msg.what == 2) {
                    Toast.makeText(getApplicationContext(), "请登录学术圈", Toast.LENGTH_SHORT).show();
                } else if(msg.what == -1) {
                    Toast.makeText(getApplicationContext(), "请检查网络连接", Toast.LENGTH_SHORT).show();
                } else if(msg.what < 0) {
                    Toast.makeText(getApplicationContext(), "获取用户信息失败", Toast.LENGTH_SHORT).show();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                // The request URL is the webSite string resource followed by the endpoint path.
                String targetUrl =  getResources().getString(R.string.webSite);
                String tmp = "/appcontroller/getUserInfo";
                targetUrl = targetUrl + tmp;
                // A network failure makes GetJsonObject return an empty or partial body, the
                // JSONObject constructor then throws, and the outcome is code -1.
                String json_user = GetJsonObject(targetUrl);		//获取json数据
                try {
                    //解析
                    JSONObject jsob_user = new JSONObject(json_user);

                    // get throws JSONException when returnType is absent, which also ends as code
                    // -1.
                    String returnType = jsob_user.get("returnType").toString();

                    //returnType
                    if(returnType.equals("success")){
                        message.what = 1;
                        // data is parsed again from its string form; its name field becomes
                        // user_name, which the handler then writes to the userLoginName file.
                        JSONObject paras = new JSONObject(jsob_user.get("data").toString());
                        user_name = paras.get("name").toString();

                    }else if(returnType.equals("notLogin")){
                        message.what = 2;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                // Set before sending the message on every outcome, including JSON failure, so the
                // polling in redirectTo can finish.
                user_nameFinished = true;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * 获取备注名、头像
     */
    private void getAllRemarkName(){
        // All five requests start at once on separate threads, so they can finish in any order;
        // redirectTo waits only for the four that set a finished flag.
        getPersonalInfo();
        downloadImg();
        // 1表示好友
        jsonParser("/appcontroller/getFriend", "无法获取好友列表中的备注名", 1);
        // 2表示我关注的
        jsonParser("/appcontroller/getMyFollow", "无法获取我关注列表中的备注名", 2);
        // 3表示关注我的
        jsonParser("/appcontroller/getFollowMe", "无法获取关注我列表中的备注名", 3);
    }

    /**
     * 下载用户头像并存入文件
     */
    public void downloadImg(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String targetUrl =  getResources().getString(R.string.webSite);
                    // The avatar is looked up by phone number passed as a query parameter, so
                    // userPhoneNum must already be read from its file.
                    String user_headPic = targetUrl + "/appcontroller/getUserHeadPicByPhone?phone=" + userPhoneNum;

                    URL imageurl = new URL(user_headPic);

                    //获取图片流
                    Bitmap bitmap = BitmapFactory.decodeStream(imageurl.openConnection().getInputStream());

                    //存储图片
                    // A body that is no image decodes to null, and nothing is stored.
                    if (bitmap != null) {
                        storeImage(bitmap);
                    }

                } catch (MalformedURLException e) {
                    // Failures are only logged; no finished flag depends on this thread, so the
                    // redirect goes ahead either way.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 将获取的头像存储下来
     * @param image
     */
    private void storeImage(Bitmap image) {
        // getOutputMediaFile returns null only when the avatar folder cannot be created.
        File pictureFile = getOutputMediaFile();
        if (pictureFile == null) {
            Log.v("debug", "Error creating media file, check storage permissions: ");
            return;
        }
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            // PNG is lossless, so the quality value 90 does not change the output.
            image.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.v("debug", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.v("debug", "Error accessing file: " + e.getMessage());
        }
    }

    /**
     * 获取存放头像的地址
     * @return
     */
    private File getOutputMediaFile() {
        // The folder sits under the app's package-specific path on external storage; pic_dir
        // builds the same path again only for the log line.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
                + "/Android/data/"
                + getApplicationContext().getPackageName()
                + "/Files");
        String pic_dir = Environment.getExternalStorageDirectory()
                + "/Android/data/"
                + getApplicationContext().getPackageName()
                + "/Files";
        Log.v("debug", "pic_dir " + pic_dir);
        // mkdirs also creates missing parent folders; a false result means the folder could not be
        // made and the caller skips saving.
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }
        String mImageName="research_man_head.jpg";
        File mediaFile;
        // The file name is fixed, so each download replaces the previous avatar.
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + mImageName);
        return mediaFile;
    }

    /**
     * 将备注名写入文本中
     * @param filename
     * @param remark
     */
    private void writeRemarkName(String filename, ArrayList remark){
        // Opens the file in MODE_PRIVATE, which replaces any earlier content, and writes each
        // entry's toString followed by '#'; for example the entries "139 A" and "138 B" become
        // "139 A#138 B#", and an empty list leaves an empty file.
        try{
            FileOutputStream outputStream = openFileOutput(filename, MODE_PRIVATE);
            for(int i=0; i<remark.size(); i++){
                outputStream.write((remark.get(i).toString()+"#").getBytes());
            }
            outputStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析json文件，并获取备注名
     * @param url
     * @param wrongOutput
     * @param flag
     */
    private void jsonParser(final String url, final String wrongOutput, final int flag) {
        // flag selects the list and the finished flag that this call fills; the worker sends 1 for
        // success, which shows nothing, 2 for notLogin, 3 for fail and -1 for a JSON error.
        final Handler handler = new Handler(getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == 1) {
                    //成功获取备注名list

                } else if(msg.what == 2) {
                    initToast("请登录学术圈");
                } else if(msg.what == -1) {
                    // Shows the numeric flag; for the my-follow list it reads "2 数据获取失败".
                    initToast(flag + " 数据获取失败");
                } else if(msg.what == 3 || msg.what < 0) {
                    initToast(wrongOutput);
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                String targetUrl =  getResources().getString(R.string.webSite);
                targetUrl = targetUrl + url;
                Log.v("debug", "GetJsonObject before");
                String json_user = GetJsonObject(targetUrl);		//获取json数据
                Log.v("debug", "GetJsonObject done");
                try {
                    //解析
                    JSONObject jsob_user = new JSONObject(json_user);

                    String returnType = jsob_user.get("returnType").toString();


                    //层次: data数组 -> 每个用户 -> phone,remarkName
                    JSONArray jsob_data_paras_usrs = null;

                    if(returnType.equals("success")){
                        // data must be an array of objects that each have phone and remarkName; a
                        // missing key throws partway through the loop, and the entries added
                        // before it stay in the list.
                        jsob_data_paras_usrs = jsob_user.getJSONArray("data");

                        for (int i = 0; i < jsob_data_paras_usrs.length(); i++) {
                            JSONObject jsob_data_paras_usr_this = jsob_data_paras_usrs.getJSONObject(i);
                            String phone = jsob_data_paras_usr_this.get("phone").toString();
                            String remarkName = jsob_data_paras_usr_this.get("remarkName").toString();
                            // Phone and remark name are joined by one space; phone 138 with remark
                            // 张三 gives "138 张三".
                            String res = phone + " " + remarkName;
                            if(flag==1) {
                                friend_remarkList.add(res);
                            }else if(flag==2){
                                myFollow_remarkList.add(res);
                            }else if(flag==3){
                                followMe_remarkList.add(res);
                            }
                        }
                        message.what = 1;
                    }else if(returnType.equals("notLogin")){
                        message.what = 2;
                    }else if(returnType.equals("fail")){
                        message.what = 3;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }

                // The finished flag is set after success, notLogin, fail, an unknown returnType or
                // a JSON error, and before the message goes out, so redirectTo's poll can end once
                // each request returns.
                if(flag==1) {
                    remarkName_friendFinished = true;
                }else if(flag==2){
                    remarkName_myFollowFinished = true;
                }else if(flag==3){
                    remarkName_followMeFinished = true;
                }
                handler.sendMessage(message);
            }
        }).start();
    }


    /**
     * 跳转到主页面或初始页面的方法
     */
    private void redirectTo(){
        if(!sessionDue){
            //从本地获取备注名与手机号
            String user_login_name = read("userRemarkName");
            // Must come before getAllRemarkName, because downloadImg reads userPhoneNum when it
            // builds its URL.
            userPhoneNum = read("userPhoneNumber");

            Log.v("debug", "userRemarkName " + user_login_name);
            Log.v("debug", "userPhoneNum " + userPhoneNum);


            getAllRemarkName();
            // Polls every 200 ms on the main looper, without blocking it, until all four flags are
            // set. At the 15th poll (15 × 200 ms = 3000 ms) one dialog offers to quit, and the
            // polling goes on until the flags are all true. The avatar download has no flag, so it
            // is never waited for.
            final Handler poll = new Handler(getMainLooper());
            poll.post(new Runnable() {
                int cnt = 0;

                @Override
                public void run() {
                    if(!user_nameFinished || !remarkName_friendFinished || !remarkName_followMeFinished || !remarkName_myFollowFinished){
                        cnt++;
                        // The test is for equality, so the dialog appears on the 15th unsuccessful
                        // check and not on the checks that follow.
                        if(cnt==15){
                            AlertDialog.Builder dialog = new AlertDialog.Builder(WelcomeActivity.this);
                            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                            dialog.setTitle("无法连接网络，请稍后重新尝试登录");
                            dialog.setPositiveButton("退出科研人", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    WelcomeActivity.this.finish();
                                    System.exit(0);
                                }
                            });

                            dialog.show();
                        }
                        poll.postDelayed(this, 200);
                        return;
                    }

                    // Reached only after all four flags are true, so the lists and user_name are
                    // complete before anything below uses them.
                    iniImageLoader();

                    //将备注名写入文件
                    writeRemarkName("friend_remarkName", friend_remarkList);
                    writeRemarkName("myFollow_remarkName", myFollow_remarkList);
                    // The follow-me list goes to a file named followMe_remark; code that reads it
                    // must use that exact name.
                    writeRemarkName("followMe_remark", followMe_remarkList);

                    //初始化并登录
                    init_ui_sdk(userPhoneNum, user_login_name);

                    Intent intent = null;

                    intent = new Intent(WelcomeActivity.this, AcademicCircle.class);

                    startActivity(intent);
                    // finish removes the welcome screen from the back stack, so Back from
                    // AcademicCircle does not return here.
                    finish();
                }
            });
        }else{
            // An expired, missing or malformed session skips every network request and goes
            // straight to AppStartActivity.
            Intent intent = new Intent(this, AppStartActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * 初始化ImageLoader，用于异步读取图片
     */
    private void iniImageLoader(){
        // Sets up the ImageLoader singleton with AuthImageDownloader, an LRU memory cache of 2 ×
        // 1024 × 1024 = 2097152 bytes, and default options that cache on disk and in memory and
        // stretch images to the exact target size; it runs before AcademicCircle starts, so the
        // loader is ready there.
        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
        ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .imageDownloader(new AuthImageDownloader(getApplicationContext()))
                .memoryCache(new LRULimitedMemoryCache(2 * 1024 * 1024))
                .defaultDisplayImageOptions(options)
                .build();
        imageLoader.init(imageLoaderConfig);
    }

    /**
     * 初始化ECSDK，并登录
     * @param userLoginID
     * @param userRemarkName
     */
    private void init_ui_sdk(final String userLoginID, final String userRemarkName){
        // The app id and token come from string resources; the caller passes the phone number as
        // the login id and the cached remark name as the display name.
        final String appID = getResources().getString(R.string.app_id);
        final String appToken = getResources().getString(R.string.app_token);

        //通过单例进行初始化
        ECDeviceKit.init(userLoginID, userRemarkName, getApplicationContext(), new OnInitSDKListener() {
            /**
             * 初始化回调，初始化完成后登录
             */
            @Override
            public void onInitialized() {
                //登陆参数，封装有登陆的必要参数
                ECAuthParameters parameters = new ECAuthParameters();
                // The login parameters are built inside onInitialized, so login starts only after
                // the kit reports that init is done.
                parameters.setAppKey(appID);
                parameters.setUserId(userLoginID);
                parameters.setUserName(userRemarkName);
                parameters.setAppToken(appToken);
                parameters.setLoginMode(ECInitParams.LoginMode.FORCE_LOGIN);//模式
                parameters.setLoginType(ECInitParams.LoginAuthType.NORMAL_AUTH);//登陆类型
                ECDeviceKit.login(parameters, new OnConnectSDKListener() {
                    /**
                     * 状态监听回调
                     * @param ecConnectState
                     * @param ecError
                     */
                    @Override
                    public void onConnectState(ECDevice.ECConnectState ecConnectState, ECError ecError) {
                        Log.v("debug", "onConnectState");
                        // A failed connection is only logged, with one message for error code
                        // 175004 and another for any other code; nothing retries.
                        if(ecConnectState == ECDevice.ECConnectState.CONNECT_FAILED) {
                            //判断是不是账号异地登录
                            if (ecError.errorCode == 175004)
                                Log.v("debug", "账号异地登陆");
                            else
                                Log.v("debug", "连接状态失败");
                            return;
                        }
                        if (ecConnectState == ECDevice.ECConnectState.CONNECT_SUCCESS) {
                            Log.v("debug", "登陆成功");
                            // Recorded so that a later disconnect with error code 175004 can send
                            // the user to the login screen.
                            loginBool = true; //登陆成功

                            //登录成功之后，更新个人信息
                            ECChatManager manager = ECDevice.getECChatManager();
                            //调用接口，设置个人信息的昵称、性别、生日
                            manager.setPersonInfo(userRemarkName, PersonInfo.Sex.MALE, "2014-1-1", new ECChatManager.OnSetPersonInfoListener() {
                                //回调方法
                                @Override
                                public void onSetPersonInfoComplete(ECError ecError, int i) {
                                    //ecError 错误码
                                    if (200 != ecError.errorCode) {
                                        // Any error code other than 200 counts as a failure and is
                                        // only logged; login still counts as successful.
                                        Log.e("ECSDK_Demo","set person info fail  , errorCode="+ecError.errorCode);
                                    }
                                }
                            });
                            return;
                        }
                    }

                    /**
                     * connect监听回调
                     */
                    @Override
                    public void onConnect() {
                        Log.v("debug", "onConnect");
                    }

                    /**
                     * 断开连接回调
                     * @param ecError
                     */
                    @Override
                    public void onDisconnect(ECError ecError) {
                        Log.v("debug", "error " + ecError.toString());
                        // The redirect needs both an earlier successful login and error code
                        // 175004; NEW_TASK lets an application context start the activity,
                        // CLEAR_TASK makes LoginActivity the root of a fresh task, and the extra
                        // onDisconnectInfo is set to "1".
                        if(loginBool && ecError.errorCode == 175004) {
                            //账号在其他设备登录，跳转登录页提示
                            Intent in = new Intent(getApplicationContext(), LoginActivity.class);
                            in.putExtra("onDisconnectInfo","1");
                            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(in);
                        }else {
                            Log.v("debug", "长时间未登录已下线");
                        }

                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // An init failure is only logged, and the app still opens AcademicCircle, since
                // the redirect does not wait for the SDK.
                Log.v("debug", "onError" + "登陆失败");
            }
        });
    }

    /**
     * 自定义Toast
     * @param toastText 显示文本
     */
    private void initToast(String toastText){

        // Inflates the custom toast_layout, then shows it centered for the long duration; it must
        // run on the main thread, which jsonParser's handler ensures.
        View toastRoot = getLayoutInflater().inflate(R.layout.toast_layout, null);
        TextView message = (TextView) toastRoot.findViewById(R.id.toast_message);
        message.setText(toastText);
        Toast toastStart = new Toast(WelcomeActivity.this);
        toastStart.setGravity(Gravity.CENTER, 0, 0);
        toastStart.setDuration(Toast.LENGTH_LONG);
        toastStart.setView(toastRoot);
        toastStart.show();
    }

    /**
     * startup 判断近期是否登录
     */
    private void getSession() {
        // Reads the whole private session file, which is expected to hold a yyyy-MM-dd date, a
        // space, and then the cookie text.
        try {
            String filename = "session";
            File file = new File(getFilesDir(), filename);
            FileInputStream fis = new FileInputStream(file);
            // available() is taken as the file length, so the whole file is read with one call.
            int length = fis.available();
            byte[] buffer = new byte[length];
            fis.read(buffer);
            fis.close();
            String res = EncodingUtils.getString(buffer, "UTF-8");
            Log.v("debug", "session: length " + res.length());
            //session为空或者过期则sessionDue为true，没过期则为false并存储cookie
            int index = res.indexOf(" ");
            if(index != -1) {
                String date = res.substring(0, index);
                // substring(index) starts at the space itself, so the stored cookie begins with
                // that space.
                String cookie = res.substring(index);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date curDate = new Date();//获取当前时间
                Date lastLogin = null;
                lastLogin = sdf.parse(date);
                // Integer division counts only whole days since midnight of the saved date; 29
                // days and 23 hours rounds down to 29 and keeps the session, while 30 full days or
                // more marks it expired.
                long days = (curDate.getTime() - lastLogin.getTime()) / (1000 * 60 * 60 * 24);
                // session过期时限
                if (days < 30) {
                    this.sessionDue = false;
                    cookieToStrAndStore(cookie);
                }else {
                    this.sessionDue = true;
                }
            }else {
                this.sessionDue = true;
            }
        }
        catch (Exception e) {
            // A missing file or an unparsable date is only logged, which leaves sessionDue at its
            // initial true.
            e.printStackTrace();
        }
    }

    /**
     * 存储cookie字符串
     * @param cookie
     */
    private void cookieToStrAndStore(String cookie){
        // Saved under the key cookie in the cookieStore preferences, where getCookie reads it
        // before every request; commit writes it synchronously.
        SharedPreferences accountSharedPreferences = getSharedPreferences("cookieStore",MODE_PRIVATE);
        SharedPreferences.Editor editor = accountSharedPreferences.edit();
        editor.putString("cookie", cookie);
        editor.commit();
    }


    /**
     * 读入文本
     * @param filename
     * @return
     */
    public String read(String filename) {
        // Returns the whole file as text, appending each chunk of up to 1024 bytes in turn, or
        // null when the file is missing or cannot be read.
        String content = null;
        try {
            FileInputStream inStream = this.openFileInput(filename);
            byte[] buffer = new byte[1024];
            int length = -1;
            StringBuilder sb = new StringBuilder();
            while ((length = inStream.read(buffer)) != -1) {
                sb.append(new String(buffer, 0, length));
            }
            inStream.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, so the result is null.
        return content;
    }

    /**
     * 写入文本
     * @param filename
     * @param msg
     */
    public void write(String filename, String msg) {
        // A null message leaves any existing file untouched; otherwise MODE_PRIVATE replaces the
        // file's content.
        if (msg != null) {
            FileOutputStream fos = null;
            try {
                fos = openFileOutput(filename, MODE_PRIVATE);
                fos.write(msg.getBytes());
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void getCookie(){
        // 取出cookie
        cookieStr = getSharedPreferences("cookieStore",MODE_PRIVATE)
                .getString("cookie", "");
    }

    /**
     * 带cookie发送GET请求，返回响应文本
     * @param url
     * @return
     */
    public String GetJsonObject(String url) {
        // 取出cookie
        getCookie();

        // Blocking GET on the calling thread, so callers run it on worker threads; each call
        // creates a fresh client with a 3000 ms connect timeout and a 3000 ms read timeout.
        StringBuilder strBuilder = new StringBuilder();
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpParams httpParams = httpClient.getParams();

        HttpGet httpRequest =new HttpGet(url);
        try
        {
            httpRequest.setHeader("Cookie", cookieStr);

            int timeoutConnection = 3000;
            HttpConnectionParams.setConnectionTimeout(httpParams,
                    timeoutConnection);
            int timeoutSocket = 3000;
            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

            // The body is read whatever the HTTP status code.
            HttpResponse httpResponse = httpClient.execute(httpRequest);

            HttpEntity entity = httpResponse.getEntity();

            // Each line is appended with a trailing newline; after a protocol or I/O error the
            // builder is returned empty or partly filled, and callers then meet a JSON parse
            // error.
            if (entity != null)
            {
                // 获取输入流
                BufferedReader bufReader = new BufferedReader(
                        new InputStreamReader(entity.getContent()));

                String line = null;
                while ((line = bufReader.readLine()) != null)
                    strBuilder.append(line + "\n");

                // 释放资源
                bufReader.close();
            }
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        Log.v("debug", strBuilder.toString());
        return strBuilder.toString();
    }
}
