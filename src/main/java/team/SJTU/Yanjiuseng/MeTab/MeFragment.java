/*
 * Shows the signed-in user's own screen: a list whose adapter gets this fragment and a
 * head-picture URL built from the phone number saved on the device, plus rows that each open
 * another screen in the layout_fragment_me container with a back stack entry. Once the view is
 * laid out, getPersonalInfo fetches the profile on a worker thread, sending the saved cookie, and
 * stores each field in its own private file. It then posts a result code to a main-thread Handler,
 * which loads the face image and fills the name and nickname views. The user_* fields are shared:
 * the worker writes them and the Handler and back stack listener read them. The face row's back
 * stack listener rereads name and nickname from the files and refreshes the adapter, so edits show
 * on return.
 */
package team.SJTU.Yanjiuseng.MeTab;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.Helper.CustomProgressDialog;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleAdapter.AuthImageDownloader;
import team.SJTU.Yanjiuseng.MeTab.MeAdaptor.MeFragmentAdaptor;
import team.SJTU.Yanjiuseng.MeTab.PersonalInfoEditor.PersonalInfoFragment;
import team.SJTU.Yanjiuseng.MeTab.Safety.AccountSafetyFragment;
import team.SJTU.Yanjiuseng.R;

public class MeFragment extends Fragment{

    private View meView;
    private RelativeLayout me_scorePurseButton;
    private RelativeLayout me_settingButton;
    private RelativeLayout me_personalinfoLayout;
    private RelativeLayout me_domainButton;
    private RelativeLayout me_AccountSafetyButton;
    private RelativeLayout my_collection;
    /**
     * Refilled by getCookie before each request; stays empty when no cookie was saved, and is then
     * sent as an empty Cookie header.
     */
    private String cookieStr = "";
    /**
     * Profile fields, written on the worker thread in getPersonalInfo and read on the main thread
     * after the Handler message, so a reader sees them only once that message is handled.
     */
    private String user_id = "";
    private String user_name = "";
    private String user_phone = "";
    private String user_sex = "";
    private String user_father_city = "";
    private String user_city = "";
    private String user_cityID = "";
    private String user_role = "";
    private String user_workingPlace = "";
    private String user_nickName = "";
    private String user_mail = "";
    private String user_headPic = "";
    private String nickName = "null";
    private String name = "null";
    /**
     * Head-picture address handed to the adapter in createMeList; it depends on the phone number
     * read at that moment.
     */
    private String headUrl = "";
    private MeFragmentAdaptor adaptor;
    /**
     * The single listener made by getListener; kept so onDestroy can take it off the fragment
     * manager.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * Built with the fragment itself when the fragment is constructed; only showProgressDialog
     * shows it.
     */
    private CustomProgressDialog progressDialog = new CustomProgressDialog(this, "正在获取我的数据", "请稍后.......", true, true);
    /**
     * Milliseconds before showProgressDialog's timer dismisses the dialog.
     */
    private int timeOutInterval = 10000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // After detach getFragmentManager can return null, so the listener is removed only while a
        // manager is still reachable.
        if (backStackListener != null && getFragmentManager() != null) {
            getFragmentManager().removeOnBackStackChangedListener(backStackListener);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        meView = inflater.inflate(R.layout.fragment_me,container, false);
        createMeList();
        // after the list has laid out its row, whose face and name views the fetch fills
        meView.post(new Runnable() {
            public void run() {
                getPersonalInfo();
            }
        });
        return meView;
    }

    private void showFaceImage(){

        // Same text rules as the Handler's success branch: a name that is empty or the text "null"
        // (how a JSON null is turned into text) shows as not filled in.
        TextView nameTV = (TextView)meView.findViewById(R.id.personal_info_userName);
       Log.v("debug", "userName:" + user_name);
        if(user_name.equals("null") || user_name.equals(""))
          nameTV.setText("姓名：未填写");
        else
           nameTV.setText("姓名：" + user_name);

        TextView nickNameTV = (TextView)meView.findViewById(R.id.personal_info_nickname);
        nickNameTV.setText("昵称："+user_nickName);
    }



    public void createMeList(){

        // read returns null when the file cannot be opened, and the concatenation below then puts
        // the text "null" after phone=.
        user_phone = read("userPhoneNumber");
        String targetUrl = getResources().getString(R.string.webSite);
        headUrl = targetUrl+ "/appcontroller/getUserHeadPicByPhone?phone=" + user_phone;


        ListView lv_me = (ListView) meView.findViewById(R.id.lv_me);
        // The adapter gets this fragment as well as the URL, so it can reach this fragment's
        // public methods.
        adaptor = new MeFragmentAdaptor(getActivity(), headUrl, this);
        lv_me.setAdapter(adaptor);

    }

    /**
     * Looks the row up in meView, so it must be called after the row is in the inflated hierarchy;
     * otherwise findViewById gives null and setOnClickListener throws.
     */
    public void createClickableDomainLayout() {
        me_domainButton = (RelativeLayout)meView.findViewById(R.id.layout_me_domain);
        me_domainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DomainSeparationFragment domain_separtion = new DomainSeparationFragment();


                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // replace swaps out whatever fills layout_fragment_me, and addToBackStack lets
                // Back bring this screen back; the rows below push their screens the same way.
                ft.replace(R.id.layout_fragment_me, domain_separtion);
                ft.addToBackStack("tag");
                ft.commit();
            }
        });
    }

    /**
     * Unlike the other rows, registers the reload listener before pushing the editor, so the name
     * and nickname saved by the editor are reread on the way back.
     */
    public void createClickableFaceLayout() {
        me_personalinfoLayout = (RelativeLayout)meView.findViewById(R.id.layout_me_info);
        me_personalinfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getListener hands back one listener, taken off before it is added again. It fires
                // on every back stack change, including the push done by this transaction.
                FragmentManager fm = getFragmentManager();
                //设置更改用户名信息的监听
                fm.addOnBackStackChangedListener(getListener());

                FragmentTransaction ft = fm.beginTransaction();
                PersonalInfoFragment person_info = new PersonalInfoFragment();
                ft.replace(R.id.layout_fragment_me, person_info);
                ft.addToBackStack("tag");
                ft.commit();
            }
        });
    }

    public void createClickableAccountSafetyLayout() {
        me_AccountSafetyButton = (RelativeLayout)meView.findViewById(R.id.layout_me_safety);
        me_AccountSafetyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountSafetyFragment person_info = new AccountSafetyFragment();

                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.layout_fragment_me, person_info);
                ft.addToBackStack("tag");
                ft.commit();
            }
        });
    }

    /**
     * Same push pattern, opening MyCollection in place of this screen.
     */
    public void createMyCollection() {
        my_collection= (RelativeLayout)meView.findViewById(R.id.layout_me_collection);
        my_collection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyCollection score_purse = new MyCollection();
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.layout_fragment_me, score_purse);
                ft.addToBackStack("tag");
                ft.commit();
            }
        });
    }
    /**
     * Looks up the topic row each call rather than keeping it in a field; opens MyTopic.
     */
    public void createMyTopic() {

        RelativeLayout my_topic = (RelativeLayout)meView.findViewById(R.id.layout_me_topic);
        my_topic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyTopic score_purse = new MyTopic();
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.layout_fragment_me, score_purse);
                ft.addToBackStack("tag");
                ft.commit();
            }
        });
    }

    /**
     * Same pattern for the fund row, opening MyFund.
     */
    public void createMyFund() {

        RelativeLayout my_topic = (RelativeLayout)meView.findViewById(R.id.layout_me_fund);
        my_topic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyFund score_purse = new MyFund();
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.layout_fragment_me, score_purse);
                ft.addToBackStack("tag");
                ft.commit();
            }
        });
    }

    /**
     * The setting row opens LogOutFragment, pushed onto the back stack like the other rows.
     */
    private void createClickableSetting(){
        me_settingButton = (RelativeLayout)meView.findViewById(R.id.layout_me_setting);
        me_settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogOutFragment setting = new LogOutFragment();
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.layout_fragment_me, setting);
                ft.addToBackStack("tag");
                ft.commit();
            }
        });
    }

    /**
     * Shows the dialog at once and starts a timer thread that closes it after timeOutInterval,
     * whether or not any load has finished.
     */
    private void showProgressDialog(){
        progressDialog.showDialog();
        new Thread() {
            public void run() {
                long startTime=System.currentTimeMillis();
                Boolean freshCountDown = false;
                // Polls every 200 ms; with 10000 ms that is about 50 wake-ups before the dismiss
                // at the first check past ten seconds. An interrupt is only logged and the loop
                // keeps polling.
                while (!freshCountDown) {
                    try {
                        Thread.sleep(200);
                        long endTime=System.currentTimeMillis();
                        long time=endTime-startTime;
                        if(time<timeOutInterval)
                            continue;
                        else{
                            progressDialog.dismissDialog();
                            freshCountDown = true;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Runs the request on a new thread and hands a result code to a Handler on the main thread.
     * Codes: 1 success, 2 not logged in, -1 unparsable reply, 0 (the default) for any other reply,
     * which the Handler ignores.
     */
    public void getPersonalInfo() {

        // Bound to the main looper so handleMessage runs on the UI thread, the only thread allowed
        // to touch the views.
        final Handler handler = new Handler(getActivity().getMainLooper()){

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A screen left before the reply has nothing left to show it in.
                if (getActivity() == null) {
                    return;
                }
                if (msg.what == 1){
                    //获取用户信息成功

                    //创建全局配置
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    // Both caches are on, and EXACTLY_STRETCHED stretches the picture to fill the
                    // face view's size.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheOnDisk(true)
                            .cacheInMemory(true)
                            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                            .build();
                    // Uses AuthImageDownloader for fetches and an LRU memory cache capped at
                    // 2*1024*1024 = 2,097,152 bytes.
                    ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(getActivity().getApplicationContext())
                            .imageDownloader(new AuthImageDownloader(getActivity().getApplicationContext()))
                            .memoryCache(new LRULimitedMemoryCache(2*1024*1024))
                            .defaultDisplayImageOptions(options)
                            .build();
                    imageLoader.init(imageLoaderConfig);

                    ImageView faceImage = (ImageView)meView.findViewById(R.id.face);
                    String targetUrl = getResources().getString(R.string.webSite);

                    // Same address pattern as headUrl, but with user_phone as just filled from the
                    // server reply.
                    ImageLoader.getInstance().displayImage(targetUrl+"/appcontroller/getUserHeadPicByPhone?phone="+user_phone, faceImage, new SimpleImageLoadingListener(){
                        boolean cacheFound;
                        public void onLoadingStarted(String imageUri, View view) {
                            // Records before the load whether this URI already sits in the memory
                            // cache or, failing that, as an existing file in the disk cache.
                            java.util.List<String> memCache = MemoryCacheUtils.findCacheKeysForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
                            cacheFound = !memCache.isEmpty();
                            if (!cacheFound) {
                                File discCache = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
                                if (discCache != null) {
                                    cacheFound = discCache.exists();
                                }
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            // A cache hit may be an old picture, so both cached copies are evicted
                            // and the image is shown again, which now has to download. That second
                            // call passes no listener, so it cannot set off another reload.
                            if (cacheFound) {
                                MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
                                DiskCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getDiskCache());

                                ImageLoader.getInstance().displayImage(imageUri, (ImageView)view);
                            }

                        }
                    });

                    TextView nameTV = (TextView)meView.findViewById(R.id.personal_info_userName);
                    Log.v("debug", "userName:" + user_name);
                    // The worker thread has already filled user_name from the reply, so this shows
                    // the fresh value.
                    if(user_name.equals("null") || user_name.equals(""))
                        nameTV.setText("姓名：未填写");
                    else
                        nameTV.setText("姓名：" + user_name);

                    TextView nickNameTV = (TextView)meView.findViewById(R.id.personal_info_nickname);
                    nickNameTV.setText("昵称："+user_nickName);

                }else if(msg.what==2){
                    //cookie过期
                    Toast.makeText(getActivity().getApplicationContext(), "请登录学术圈",
                            Toast.LENGTH_SHORT).show();
                } else if (msg.what == -1) {
                    //返回数据解析失败，提示检查网络连接
                    Toast.makeText(getActivity().getApplicationContext(), "请检查网络连接",
                            Toast.LENGTH_SHORT).show();
                }else if(msg.what<0){
                    // Generic failure message for negative codes other than -1.
                    Toast.makeText(getActivity().getApplicationContext(), "获取用户信息失败",
                            Toast.LENGTH_SHORT).show();

                }

            }
        };



        // Read here, as the fragment may be detached by the time the reply arrives.
        final String targetUrl = getResources().getString(R.string.webSite);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // what starts at 0, which the Handler treats as nothing to report.
                Message message = new Message();
                // Network I/O runs here, off the main thread; an empty or partial body comes back
                // when the request fails.
                String result = GetJsonObject("/appcontroller/getUserInfo");
                try {
                    // An empty body, as left by a failed request, makes this throw JSONException,
                    // so the user sees the check-network toast.
                    JSONObject object = new JSONObject(result);
                    String returnType = object.get("returnType").toString();
                    // A returnType other than success or notLogin leaves what at 0 and no message
                    // is shown.
                    if (returnType.equals("success")) {

                        message.what = 1;
                        // what is set to 1 before the fields are read; if a key is missing, get
                        // throws and the catch overwrites it with -1, though fields read so far
                        // keep their new values.
                        JSONObject dataObject = new JSONObject(object.get("data").toString());
                        // get(...).toString() turns a JSON null into the text "null", which the
                        // name checks test for.
                        user_id = dataObject.get("id").toString();
                        user_name = dataObject.get("name").toString();
                        user_phone = dataObject.get("phone").toString();
                        user_sex = dataObject.get("sex").toString();
                        user_father_city = dataObject.get("cityFather").toString();
                        user_city = dataObject.get("city").toString();
                        user_cityID = dataObject.get("cityId").toString();
                        user_role = dataObject.get("role").toString();
                        user_workingPlace = dataObject.get("workingPlace").toString();
                        user_nickName = dataObject.get("nickname").toString();
                        user_mail = dataObject.get("mail").toString();
                        user_headPic = targetUrl+ "/appcontroller/getUserHeadPicByPhone?phone=" + user_phone;


                        // Overwrites each field's private file, so getUserName and later screens
                        // read these values.
                        savePersonalInfo();

                    }else if(returnType.equals("notLogin")){
                        //cookie过期，在handler中提示登录
                        message.what =2;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Sent in every case, including code 0, so the Handler always gets a reply.
                handler.sendMessage(message);
            }
        }).start();



    }

    /**
     * The cookie is kept under the key "cookie" in the private "cookieStore" preferences; a
     * missing key gives the empty string.
     */
    private  void getCookie(){
        SharedPreferences rememberInfo = getActivity().
                getSharedPreferences("cookieStore", Context.MODE_PRIVATE);
        cookieStr = rememberInfo.getString("cookie", "");
    }

    /**
     * One private file per field, named by its key; the id is held only in memory.
     */
    private void savePersonalInfo() throws IOException {
        write("name",user_name);
        write("phone",user_phone);
        write("sex",user_sex);
        write("cityFather", user_father_city);
        write("city",user_city);
        write("cityId",user_cityID);
        write("role",user_role);
        write("workingPlace",user_workingPlace);
        write("nickname",user_nickName);
        write("mail",user_mail);
        write("headPicStr",user_headPic);

    }


    /**
     * Joins the site address with the given path and runs a GET with the stored cookie, returning
     * the body as text with each line ended by a newline.
     */
    private String GetJsonObject(String url) {
        getCookie();
        String targetUrl = getResources().getString(R.string.webSite);
        targetUrl = targetUrl + url;

        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(targetUrl);
        StringBuilder sb = new StringBuilder();
        try {
            get.setHeader("Cookie", cookieStr);
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        entity.getContent()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");// sb是返回的json字串
                }
                reader.close();
            }
        } catch (IOException e) {
            // An I/O failure is only logged; whatever was read before it (often nothing) is still
            // returned.
            e.printStackTrace();
        }

       Log.v("debug",sb.toString());
        return sb.toString();
    }

    /**
     * Used by the back stack listener to pick up values saved by the editor screen; read gives
     * null for a file that cannot be opened.
     */
    private void getUserName(){
        user_name = read("name");
        user_nickName = read("nickname");

    }


    /**
     * Reloads name and nickname from the saved files and redraws the list, so edits made elsewhere
     * show up when the user comes back. One listener is reused and taken off before it is added
     * again, so one back stack change runs the reload once.
     */
    public FragmentManager.OnBackStackChangedListener getListener() {
        // On later calls the existing listener is removed and handed back, so the caller's add
        // leaves one registration instead of two.
        if (backStackListener != null) {
            getFragmentManager().removeOnBackStackChangedListener(backStackListener);
            return backStackListener;
        }
        FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener() {


            public void onBackStackChanged() {

                // Runs on every back stack change, so it rereads the files both when a screen is
                // pushed and when it is popped.
                getUserName();
                adaptor.notifyDataSetChanged();
            }
        };
        backStackListener = result;
        return result;
    }

    /**
     * Returns the whole content of a private file, or null on any failure such as a missing file.
     */
    public String read(String fileName) {
        try {
            FileInputStream inStream = getActivity().openFileInput(fileName);
            byte[] buffer = new byte[1024];
            int hasRead = 0;
            StringBuilder sb = new StringBuilder();
            while ((hasRead = inStream.read(buffer)) != -1) {
                // Each chunk of up to 1024 bytes is decoded on its own with the platform default
                // charset.
                sb.append(new String(buffer, 0, hasRead));
            }

            inStream.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null msg writes nothing and leaves any earlier file as it was; other failures are logged
     * and swallowed.
     */
    public void write(String fileName, String msg) {
        try {
            if (msg != null) {
                // MODE_PRIVATE replaces the file's content rather than appending, so each write
                // keeps only the latest value.
                FileOutputStream fos = getActivity().openFileOutput(fileName, getActivity().MODE_PRIVATE);
                fos.write(msg.getBytes());
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}
