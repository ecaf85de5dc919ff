/*
 * Shows a contact's profile screen built from values that earlier screens stored in app-private
 * files, read back through read(). onCreateView loads the head picture, fills name, role,
 * workplace and up to three research directions, and wires the back, settings, chat, circle and
 * follow controls. updatePersonalInfo must run before updateFatherDirection because it fills
 * fatherDirArray. A follow click goes through setFollow to jsonParser, which sends the request on
 * a worker thread and posts a result code to a main-looper Handler that updates the follow button.
 * followRequestId and isFans are the state shared between the click and that handler.
 */
package team.SJTU.Yanjiuseng.MessageTab;

import android.content.Context;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.yuntongxun.kitsdk.ECDeviceKit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.Helper.CustomToast;
import team.SJTU.Yanjiuseng.HomeTab.FriendAcademicCircle;
import team.SJTU.Yanjiuseng.R;

public class ContactPersonalInfo extends Fragment {

    private String ID;
    private String userHeadPic;
    private String userNickName;
    private String userName;
    private String userPhone;
    private ImageView cancelBtn;
    private TextView settingBtn;
    private Button focusBtn;
    /**
     * Research directions parsed from the stored space-separated string in updatePersonalInfo;
     * read there for the workplace line and again by updateFatherDirection to fill the three rows.
     */
    String[] fatherDirArray;
    private TextView moreBtn;
    /**
     * Whether the current user follows this contact: decides the state that setFollow sends and
     * which label the reply handler restores or switches to. Starts false and stays false when
     * itemClicked is none of 1, 2 or 3.
     */
    private boolean isFans = false;
    /**
     * Set by the request thread in jsonParser once the reply to the latest request is handled.
     */
    private boolean setFollowFinished = false;
    /**
     * Counts follow clicks; each request captures the value at its start, so a reply that arrives
     * after a newer click still toasts but leaves the button alone. Example: two quick clicks give
     * ids 1 and 2, and only the reply tagged 2 sets the label.
     */
    private int followRequestId = 0;

    private View ContactPersonalInfoView;
    private CustomToast toast = new CustomToast(this);
    private MessageJsonHelper jsonHelper = new MessageJsonHelper(this);

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        ContactPersonalInfoView = inflater.inflate(R.layout.fragment_contact_personal_info, container, false);
        // Each value comes from a file named by the key; read returns an empty string when that
        // file does not exist.
        ID = read("message_personID");
        Log.v("debug", "message_personID " + ID);
        userNickName = read("message_personNickName");
        Log.v("debug", "message_personNickName " + userNickName);
        userHeadPic = read("message_personHeadPic");
        userPhone = read("message_phoneNum");
        Log.v("debug", "message_phoneNum " + userPhone);
        final ImageView faceImage = (ImageView)ContactPersonalInfoView.findViewById(R.id.faceBtn);
        // The listener lets a cached picture show at once and then replaces it with a fresh
        // download of the same URI.
        ImageLoader.getInstance().displayImage(userHeadPic, faceImage, new SimpleImageLoadingListener(){
            boolean cacheFound;

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Records, before loading, whether the URI is already in the memory or disk cache;
                // onLoadingComplete uses this flag to decide on a refetch.
                List<String> memCache = MemoryCacheUtils.findCacheKeysForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
                cacheFound = !memCache
                        .isEmpty();
                if (!cacheFound) {
                    File discCache = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
                    if(discCache != null){
                        cacheFound = discCache.exists();
                    }
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Only a load served from cache is followed by a refetch: both cache entries are
                // dropped and the URI is displayed again without this listener, so the second load
                // does not start another round.
                if (cacheFound) {
                    MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
                    DiskCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getDiskCache());
                    ImageLoader.getInstance().displayImage(imageUri, (ImageView) view);
                }
            }
        });
        // updatePersonalInfo sets userName and fatherDirArray, so it must stay before
        // updateFatherDirection and before any chat click reads userName.
        createBackButton();
        createSettingBtn();
        updatePersonalInfo();
        updateFatherDirection();
        jumpToCircle();
        Button chattingBtn = (Button)ContactPersonalInfoView.findViewById(R.id.chattingBtn);
        chattingBtn.setVisibility(View.VISIBLE);
        chattingBtn.setBackground(getResources().getDrawable(R.drawable.green_round_corner));
        chattingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat header picture is looked up by phone number on the server given by the
                // webSite string resource.
                String targetUrl = getResources().getString(R.string.webSite);
                String headUrl = targetUrl + "/appcontroller/getUserHeadPicByPhone?phone=" + userPhone;
                Log.v("debug", "headUrl " + headUrl);
                // userName is the stored real name; an empty one falls back to the nickname as the
                // conversation title.
                if (userName.equals("")) {
                    ECDeviceKit.getIMKitManager().startConversationActivity(userPhone, userNickName, headUrl);
                } else {
                    ECDeviceKit.getIMKitManager().startConversationActivity(userPhone, userName, headUrl);
                }
            }
        });

        // A value of "0" shows the follow and chat controls; any other value, including the empty
        // string from a missing file, hides them and hides and disables the settings button.
        if(read("fromAddingFriends").equals("0")){
            focusBtn = (Button)ContactPersonalInfoView.findViewById(R.id.focusBtn);
            focusBtn.setVisibility(View.VISIBLE);
            Button chattingBtn1 = (Button)ContactPersonalInfoView.findViewById(R.id.chattingBtn);
            chattingBtn1.setVisibility(View.VISIBLE);
            updateFocusBtn();
        }
        else
        {
            focusBtn = (Button)ContactPersonalInfoView.findViewById(R.id.focusBtn);
            focusBtn.setVisibility(View.GONE);
            Button chattingBtn1 = (Button)ContactPersonalInfoView.findViewById(R.id.chattingBtn);
            chattingBtn1.setVisibility(View.GONE);
            settingBtn = (TextView) ContactPersonalInfoView.findViewById(R.id.settingBtn);
            settingBtn.setVisibility(View.INVISIBLE);
            settingBtn.setClickable(false);
        }
        return ContactPersonalInfoView;
    }

    public void createBackButton(){
        cancelBtn = (ImageView)ContactPersonalInfoView.findViewById(R.id.backBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Pops the top back-stack entry, returning to the screen that added this fragment.
                getFragmentManager().popBackStack();
            }
        });
    }

    public void jumpToCircle(){
        RelativeLayout circleViewBtn = (RelativeLayout)ContactPersonalInfoView.findViewById(R.id.circle_rl);
        circleViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Passes the field values read when the view was created.
                jumpToCircleHelper(userNickName,userPhone,userName,ID);
            }
        });
    }

    /**
     * Replaces the whole_layout container with the contact's circle screen, passing the four
     * values as its arguments, and adds the change to the back stack so back returns here.
     */
    public void jumpToCircleHelper(String userLoginNickName,String phoneNum,String name,String id)
    {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        FriendAcademicCircle academicissue= new FriendAcademicCircle();

        Bundle bundle = new Bundle();
        bundle.putString("userLoginNickName", userLoginNickName);
        bundle.putString("phoneNum",phoneNum);
        bundle.putString("name",name);
        bundle.putString("userID",id);
        academicissue.setArguments(bundle);

        ft.replace(R.id.whole_layout, academicissue);
        ft.addToBackStack("FriendAcademicCircle");
        ft.commit();
    }

    /**
     * Opens PersonalInfoSetting for this contact's ID in the same container, stacked so back
     * returns to this profile.
     */
    private void createSettingBtn(){
        settingBtn = (TextView)ContactPersonalInfoView.findViewById(R.id.settingBtn);
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                PersonalInfoSetting nextFrag= new PersonalInfoSetting();
                Bundle bundle = new Bundle();
                bundle.putString("userID", ID);
                nextFrag.setArguments(bundle);
                ft.replace(R.id.whole_layout, nextFrag);
                ft.addToBackStack("tag");
                ft.commit();
            }
        });
    }

    /**
     * Sets the initial follow label from how this screen was reached: itemClicked 1 or 2 means
     * already followed, and 3 defers to message_isFriend being "1".
     */
    private void updateFocusBtn(){
        focusBtn = (Button)ContactPersonalInfoView.findViewById(R.id.focusBtn);
        String itemClick = read("itemClicked");
        String isFriend = read("message_isFriend");
        if(itemClick.equals("1") || itemClick.equals("2")){
            focusBtn.setText("取消关注");
            focusBtn.setBackground(getResources().getDrawable(R.drawable.grey_round_corner));
            isFans = true;
        }
        else if(itemClick.equals("3")){
            Log.v("debug", "isFriend " + isFriend );
            if (isFriend.equals("1")){
                focusBtn.setText("取消关注");
                focusBtn.setBackground(getResources().getDrawable(R.drawable.grey_round_corner));
                isFans = true;
            }else {
                isFans = false;
                focusBtn.setText("关注");
                focusBtn.setBackground(getResources().getDrawable(R.drawable.red_round_corner));
            }
        }

        // The click sends the request and shows 正在处理中. The reply handler in jsonParser then
        // sets the label, and flips isFans only when the server reports success.
        focusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bumping the id before setFollow lets jsonParser tag this request as the latest
                // one.
                followRequestId++;
                setFollowFinished = false;
                setFollow();
                focusBtn.setText("正在处理中");
            }
        });
    }

    /**
     * Fills name, role and workplace. The stored string "null" counts as no value for each field,
     * and an empty name also falls back to the nickname.
     */
    private void updatePersonalInfo(){
        String name = read("message_personName");
        userName = name;
        String role = read("message_personRole");
        String workingPlace = read("message_personWorkingPlace");
        String fatherDirection = read("message_personFatherDirection");
        // Example: "AI Vision" gives ["AI", "Vision"]. An empty string gives [""], length 1, so
        // the length-0 branches below are reached only when the string is all spaces, such as " ".
        fatherDirArray = fatherDirection.split(" ");
        TextView tv_Name = (TextView)ContactPersonalInfoView.findViewById(R.id.recom_Name);
        if (!name.equals("null") && !name.equals(""))
            tv_Name.setText(name);
        else {
            tv_Name.setText(userNickName);
        }

        //Role
        TextView tv_Role = (TextView)ContactPersonalInfoView.findViewById(R.id.recom_Role);
        if (role.equals("null"))
            tv_Role.setText("");
        else
            tv_Role.setText(role);

        TextView tv_WorkingPlace = (TextView)ContactPersonalInfoView.findViewById(R.id.recom_working);
        // A "null" workplace shows only the first direction; otherwise both are joined by two
        // spaces, such as "Lab  AI".
        if (workingPlace.equals("null"))
            if (fatherDirArray.length == 0)
                tv_WorkingPlace.setText("");
            else
                tv_WorkingPlace.setText(fatherDirArray[0]);
        else
        if (fatherDirArray.length == 0)
            tv_WorkingPlace.setText(workingPlace);
        else
            tv_WorkingPlace.setText(workingPlace + "  " + fatherDirArray[0]);
    }

    /**
     * Shows a clickable row for each of the first three directions and leaves rows beyond the
     * array's length as the layout set them. Reads fatherDirArray, so updatePersonalInfo must run
     * first.
     */
    private void updateFatherDirection(){
        TextView research1 = (TextView)ContactPersonalInfoView.findViewById(R.id.research1);
        TextView research2 = (TextView)ContactPersonalInfoView.findViewById(R.id.research2);
        TextView research3 = (TextView)ContactPersonalInfoView.findViewById(R.id.research3);

        RelativeLayout research1_rl = (RelativeLayout)ContactPersonalInfoView.findViewById(R.id.research_rl1);
        RelativeLayout research2_rl = (RelativeLayout)ContactPersonalInfoView.findViewById(R.id.research_rl2);
        RelativeLayout research3_rl = (RelativeLayout)ContactPersonalInfoView.findViewById(R.id.research_rl3);

        int fatherDirSize =  fatherDirArray.length;
        if (fatherDirSize >= 1){
            // Only the first row checks for an empty entry, because an empty stored string still
            // splits into one element.
            if (!fatherDirArray[0].equals("")) {
                research1_rl.setVisibility(View.VISIBLE);
                research1_rl.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Every row opens the same ResearchDetail screen with no arguments.
                        ResearchDetail nextFrag = new ResearchDetail();
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.whole_layout, nextFrag);
                        ft.addToBackStack("tag");
                        ft.commit();
                    }
                });
                research1.setText(fatherDirArray[0]);

            }
        }
        // Later rows show whatever the entry holds; "A  B" splits into ["A", "", "B"], giving a
        // blank second row.
        if (fatherDirSize >= 2) {
            research2_rl.setVisibility(View.VISIBLE);
            research2_rl.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    ResearchDetail nextFrag = new ResearchDetail();
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.whole_layout, nextFrag);
                    ft.addToBackStack("tag");
                    ft.commit();
                }
            });
            research2.setText(fatherDirArray[1]);

        }
        if (fatherDirSize >= 3) {
            research3_rl.setVisibility(View.VISIBLE);
            research3_rl.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    ResearchDetail nextFrag = new ResearchDetail();
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.whole_layout, nextFrag);
                    ft.addToBackStack("tag");
                    ft.commit();
                }
            });
            research3.setText(fatherDirArray[2]);
        }
    }

    /**
     * Requests the opposite of the current state: state 1 follows when not yet following, 0
     * unfollows. The URL is relative; jsonParser prefixes the server address.
     */
    private void setFollow(){
        int state;
        if (!isFans)
            state = 1;
        else
            state = 0;
        String url = "/appcontroller/setFollow?userId=" + ID + "&state=" + state;
        jsonParser(url);
    }
    private void jsonParser(final String url){
        // Captured now, after the click has bumped followRequestId, so the handler can later tell
        // whether a newer click came in.
        final int requestId = followRequestId;
        // Bound to the main looper so the toasts and the button run on the UI thread, although
        // the message is sent from the worker thread below.
        final Handler handler = new Handler(getActivity().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A screen left before the reply has nothing left to show it in.
                if (getActivity() == null) {
                    return;
                }
                // Success needs no toast. The button is set below.
                if (msg.what == 1) {
                } else if (msg.what == 2) {
                    toast.initToast("该用户不存在");
                } else if (msg.what == 3) {
                    toast.initToast("不能设置针对自己的权限");
                } else if (msg.what == 4) {
                    toast.initToast("type不存在");
                } else if (msg.what == 5) {
                    toast.initToast("val不存在");
                } else if (msg.what == 6) {
                    toast.initToast("请登录学术圈");
                } else if (msg.what == -1) {
                    // -1 is set when the reply does not parse as JSON or has no returnType key.
                    toast.initToast("请检查网络连接");
                }
                // Only the reply to the latest click sets the button.
                if (requestId != followRequestId) {
                    return;
                }
                // Any code other than 1 counts as failure, including 0, which the worker leaves in
                // place for an unrecognised returnType and which shows no toast.
                boolean setFailed = msg.what != 1;
                // On failure the label is restored to match the unchanged isFans. Otherwise it
                // shows the new state.
                if(isFans){
                    if (setFailed){
                        focusBtn.setText("取消关注");
                        focusBtn.setBackground(getResources().getDrawable(R.drawable.grey_round_corner));
                    }
                    else {
                        isFans = false;
                        focusBtn.setText("关注");
                        focusBtn.setBackground(getResources().getDrawable(R.drawable.red_round_corner));
                    }
                }
                else{
                    if (setFailed){
                        focusBtn.setText("关注");
                        focusBtn.setBackground(getResources().getDrawable(R.drawable.red_round_corner));
                    }
                    else{
                        isFans = true;
                        focusBtn.setText("取消关注");
                        focusBtn.setBackground(getResources().getDrawable(R.drawable.grey_round_corner));
                    }
                }
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                // message.what starts at 0 and stays 0 for a returnType not matched below.
                Message message = new Message();
                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl = targetUrl + url;
                // Runs jsonHelper's request for the full URL on this worker thread, so the main
                // thread is not held while it waits.
                String result = jsonHelper.GetJsonObject(targetUrl);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(result);
                    String returnType = jsonObject.get("returnType").toString();
                    if (returnType.equals("success")){
                        message.what = 1;
                    }
                    else if (returnType.equals("idNotValid")){
                        message.what = 2;
                    }
                    else if (returnType.equals("cannotSetAuthorityForSelf")){
                        message.what = 3;
                    }
                    else if (returnType.equals("typeIncorrect")){
                        message.what = 4;
                    }
                    else if (returnType.equals("valIncorrect")){
                        message.what = 5;
                    }
                    else if (returnType.equals("notLogin")){
                        message.what = 6;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                handler.sendMessage(message);
                setFollowFinished = true;
            }
        }).start();
    }

    /**
     * Returns the whole content of an app-private file, read in 1024-byte chunks until read
     * returns -1 and decoded with the default charset. Gives "" when the file does not exist and
     * null on any other read error.
     */
    public String read(String fileName) {
        try {
            FileInputStream inStream = this.getActivity().openFileInput(fileName);
            byte[] buffer = new byte[1024];
            int length = -1;
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            while ((length = inStream.read(buffer)) != -1) {
                byteStream.write(buffer, 0, length);
            }
            inStream.close();
            return byteStream.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces the file's content under MODE_PRIVATE. A null msg writes nothing and leaves any
     * existing file as it was; write errors are printed and dropped.
     */
    public void write(String fileName, String msg){
        if(msg != null){
            try{
                FileOutputStream fos = this.getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
                fos.write(msg.getBytes());
                fos.close();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
}
