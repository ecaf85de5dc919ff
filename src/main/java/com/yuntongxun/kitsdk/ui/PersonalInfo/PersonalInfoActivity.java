/*
 * Shows a user's profile, looked up by the phone number in the starting intent, and lets the
 * viewer follow or unfollow the user, chat, and open settings, the friend circle or research
 * details. onCreate calls getPersonalInfo, whose jsonParser worker thread fetches the profile JSON
 * and fills the shared string fields and the two direction lists. It then messages a main-looper
 * handler, which builds the buttons and labels from those fields. The follow button keeps its own
 * state field: a click flips it, runs setFollow on another worker thread and shows a progress
 * dialog that a timer thread closes after timeOutInterval. Server replies map to message codes 1
 * success, 2 not logged in, 3 fail and -1 unparsable JSON.
 */
package com.yuntongxun.kitsdk.ui.PersonalInfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.yuntongxun.eckitsdk.R;
import com.yuntongxun.kitsdk.ECDeviceKit;
import com.yuntongxun.kitsdk.ui.InviteFriendHelper.ContactJsonHelper;
import com.yuntongxun.kitsdk.ui.InviteFriendHelper.CustomToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfoActivity extends Activity {
    private String phoneNum="";
    private boolean getPersonalInfoFinished=false;
    private boolean focusFinished=false;
    private String userId="",name="",role="",workingPlace="",nickName="",relation="";
    /**
     * Relative path only; onCreate prefixes the webSite string resource, and each use appends
     * phoneNum, so the avatar URL is webSite + this path + phoneNum.
     */
    private String headUrl = "/appcontroller/getUserHeadPicByPhone?phone=";
    /**
     * One entry per top-level research direction, in reply order; childDirectionList holds, at the
     * same index, that direction's child names, each followed by a space, for example "x y ".
     */
    private ArrayList<String>directionList=new ArrayList<String>();
    private ArrayList<String>childDirectionList=new ArrayList<String>();
    private CustomToast toast=new CustomToast(this);
    private ContactJsonHelper jsonHelper=new ContactJsonHelper(this);
    private CustomProgressDialog progressDialog=new CustomProgressDialog(this,"正在获取设置","请稍后.......",true,true);
    /**
     * Milliseconds the progress dialog may stay open: 10 * 1000 = 10000 ms, which the timer thread
     * in showProgressDialog checks every 200 ms.
     */
    private int timeOutInterval=10*1000;
    private String state="";//0:无关系  1：单方关注
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info2);
        // Must run before any use of headUrl, since the field starts as a path without the site
        // prefix.
        headUrl = getResources().getString(R.string.webSite) + headUrl;
// Read before getPersonalInfo, which builds its request URL from it.
phoneNum = getIntent().getStringExtra("phoneNum");
        getPersonalInfo();
        // The other views read fields that the worker thread in jsonParser fills, so its handler
        // builds them once the reply is in. The handler gets a message on a failed or unparsable
        // response too, leaving the fields at their defaults.
        createBackButton();
    }
    public void createBackButton(){
        ImageView cancelBtn=(ImageView)findViewById(R.id.backBtn);
        cancelBtn.setOnClickListener(new OnClickListener() {//设置按键
            @Override
            public void onClick(View arg0) {
                PersonalInfoActivity.this.finish();
            }

        });
    }
    private void createMoreBtn(){
        TextView moreBtn=(TextView)findViewById(R.id.moreBtn);
        moreBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

            }
        });
    }

    private void createSettingBtn(){
        TextView settingBtn=(TextView)findViewById(R.id.settingBtn);
        settingBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(PersonalInfoActivity.this, PersonalSetting.class);
                intent.putExtra("id",userId);
                PersonalInfoActivity.this.startActivity(intent);
            }
        });
        // A relation of "4" hides this button; createChattingButton and updateFocusBtn hide theirs
        // on the same value. Because it reads relation, this runs from the jsonParser handler and
        // not from onCreate.
        if(relation.equals("4"))
            settingBtn.setVisibility(View.GONE);
    }
    /**
     * Wired only from the jsonParser handler, so the extras carry the values the worker parsed, or
     * the empty defaults after a failed load.
     */
    private void createCircleJumperBtn(){
        RelativeLayout circleViewBtn=(RelativeLayout)findViewById(R.id.circle_rl);
        circleViewBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(PersonalInfoActivity.this, FriendCircle.class);
                intent.putExtra("phoneNum",phoneNum);
                intent.putExtra("userLoginNickName",nickName);
                intent.putExtra("name", name);
                intent.putExtra("userID",userId);
                PersonalInfoActivity.this.startActivity(intent);
            }
        });
    }
    /**
     * Shows up to three research-direction rows, one per entry of directionList, each labelled
     * with that entry; entries past the third get no row. With two directions, rows 1 and 2 are
     * shown and row 3 keeps its layout visibility. Every row opens the same detail screen with all
     * directions, not just the tapped one.
     */
    private void updateFatherDirection(){
        TextView research1=(TextView)findViewById(R.id.research1);
        TextView research2=(TextView)findViewById(R.id.research2);
        TextView research3=(TextView)findViewById(R.id.research3);
        RelativeLayout research1_rl=(RelativeLayout)findViewById(R.id.research_rl1);
        RelativeLayout research2_rl=(RelativeLayout)findViewById(R.id.research_rl2);
        RelativeLayout research3_rl=(RelativeLayout)findViewById(R.id.research_rl3);
        int fatherDirSize=directionList.size();
        if(fatherDirSize>=1){
            research1_rl.setVisibility(View.VISIBLE);
            research1_rl.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The lists are read at click time; directions are joined with a space and
                    // child strings with "#", so directions [A, B] with children ["x y ", "z "]
                    // give "A B " and "x y #z #".
                    Intent intent = new Intent(PersonalInfoActivity.this, ResearchDetailActivity.class);
                    String direction = "";
                    for(int i =0 ;i<directionList.size();i++)
                        direction+=directionList.get(i)+" ";
                    String researchDomain = "";
                    for(int i =0;i<childDirectionList.size();i++)
                        researchDomain+=childDirectionList.get(i)+"#";
                    intent.putExtra("direction",direction);
                    intent.putExtra("childrenDirection",researchDomain);
                    PersonalInfoActivity.this.startActivity(intent);
                }
            });
            research1.setText(directionList.get(0));
        }
        if(fatherDirSize>=2){
            research2_rl.setVisibility(View.VISIBLE);
            research2_rl.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(PersonalInfoActivity.this, ResearchDetailActivity.class);
                    String direction = "";
                    for(int i =0 ;i<directionList.size();i++)
                        direction+=directionList.get(i)+" ";
                    String researchDomain = "";
                    for(int i =0;i<childDirectionList.size();i++)
                        researchDomain+=childDirectionList.get(i)+"#";
                    intent.putExtra("direction",direction);
                    intent.putExtra("childrenDirection",researchDomain);
                    PersonalInfoActivity.this.startActivity(intent);
                }
            });
            research2.setText(directionList.get(1));
        }
        if(fatherDirSize>=3){
            research3_rl.setVisibility(View.VISIBLE);
            research3_rl.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(PersonalInfoActivity.this, ResearchDetailActivity.class);
                    String direction = "";
                    for(int i =0 ;i<directionList.size();i++)
                        direction+=directionList.get(i)+" ";
                    String researchDomain = "";
                    for(int i =0;i<childDirectionList.size();i++)
                        researchDomain+=childDirectionList.get(i)+"#";
                    intent.putExtra("direction",direction);
                    intent.putExtra("childrenDirection",researchDomain);
                    PersonalInfoActivity.this.startActivity(intent);
                }
            });
            research3.setText(directionList.get(2));
        }

    }
    private void updatePersonalInfo(){
        ImageView head = (ImageView) findViewById(R.id.faceBtn);
        // The listener records whether the picture was already in the memory or disk cache when
        // loading began. If it was, onLoadingComplete evicts it from both caches and loads it
        // again, so it is fetched anew from the URL; that second call has no listener, so it does
        // not evict again.
        ImageLoader.getInstance().displayImage(headUrl+phoneNum, head,new SimpleImageLoadingListener(){
            boolean cacheFound;

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Check if image was in the memory cache
                List<String> memCache = MemoryCacheUtils.findCacheKeysForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
                // Memory is checked first; the disk cache is consulted only on a memory miss, and
                // a null file from findInCache leaves cacheFound false.
                cacheFound = !memCache.isEmpty();

                if ( !cacheFound ) {
                    // Check if image was in the disc cache
                    File discCache = DiskCacheUtils.findInCache(imageUri,ImageLoader.getInstance().getDiskCache());
                    if ( discCache != null )
                        cacheFound = discCache.exists();
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if ( cacheFound ) {
                    MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
                    DiskCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getDiskCache());
                    ImageLoader.getInstance().displayImage(imageUri, (ImageView) view);
                }
            }
        });

        TextView tv_Name=(TextView)findViewById(R.id.recom_Name);
        // JSON nulls arrive as the text "null" because the parser calls toString on each value, so
        // both that text and an empty name fall back to the nickname.
        if(name.equals("null")||name.equals("")){
            tv_Name.setText(nickName);
        }
        else{
            tv_Name.setText(name);
        }

        TextView tv_Role=(TextView)findViewById(R.id.recom_Role);
        if(role.equals("null")){
            tv_Role.setText("");
        }
        else{
            tv_Role.setText(role);
        }

        TextView tv_WorkingPlace=(TextView)findViewById(R.id.recom_working);
        // The label joins the place and the first direction with two spaces: place "Lab" with
        // directions [AI] gives "Lab  AI", place "null" gives just "AI", and an empty direction
        // list gives "Lab" or an empty label.
        if(workingPlace.equals("null")){
            if(directionList.size()==0){
                tv_WorkingPlace.setText("");
            }
            else
                tv_WorkingPlace.setText(directionList.get(0));
        }
        else{
            if(directionList.size()==0){
                tv_WorkingPlace.setText(workingPlace);
            }
            else
                tv_WorkingPlace.setText(workingPlace+"  "+directionList.get(0));
        }
    }

    private void updateFocusBtn(){
        Button focusBtn=(Button)findViewById(R.id.focusBtn);
        // A relation of "2" or "3" starts the button as follow with state "0"; any other value,
        // including the empty default left by a failed load, starts it as unfollow with state "1".
        if(relation.equals("2")||relation.equals("3")){
            focusBtn.setText("关注");
            state = "0";
            focusBtn.setBackground(getResources().getDrawable(R.drawable.red_round_corner));
        }
        else{
            focusBtn.setText("取消关注");
            state = "1";
            focusBtn.setBackground(getResources().getDrawable(R.drawable.grey_round_corner));
        }
        focusBtn.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View arg0) {
                // The state is flipped before the request, so the URL carries the wanted new state
                // and the success handler draws the button from it. A failed request flips it back.
                if(state.equals("0"))
                    state="1";
                else if(state.equals("1"))
                    state="0";
                // Cleared here and set true by the setFollow worker once the reply has been
                // parsed.
                focusFinished=false;
                // Example: state "0" becomes "1" on the click, so the request sends state=1 and a
                // success shows the unfollow text.
                setFollow("/appcontroller/setFollow?userId="+userId+"&state="+state,"关注失败");
                showProgressDialog();
            }
        });
        if(relation.equals("4")){
            focusBtn.setVisibility(View.GONE);
        }
    }
    /**
     * Opens the dialog and starts a timer thread that wakes every 200 ms and calls dismissDialog
     * once 10000 ms have passed, about 50 wake-ups. The loop ends only through that timeout; an
     * interrupt is printed and the loop goes on. A successful setFollow dismisses the dialog
     * earlier, and the timer still calls dismissDialog at the deadline.
     */
    private void showProgressDialog(){
        progressDialog.showDialog();
        new Thread(){
            public void run(){
                Boolean freshCountDown=false;
                long startTime=System.currentTimeMillis();
                while(!freshCountDown){
                    try {
                        Thread.sleep(200);
                        long endTime=System.currentTimeMillis();
                        long time=endTime-startTime;
                        if(time>=timeOutInterval){
                            progressDialog.dismissDialog();
                            freshCountDown=true;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
    private void createChattingButton(){
        Button chattingBtn=(Button)findViewById(R.id.chattingBtn);
        chattingBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The conversation title is the name, or the nickname when the name is empty; the
                // avatar URL is the same one the header image loads.
                if(name.equals(""))
                    ECDeviceKit.getIMKitManager().startConversationActivity(phoneNum,nickName,headUrl+phoneNum);
                else
                    ECDeviceKit.getIMKitManager().startConversationActivity(phoneNum,name,headUrl+phoneNum);
            }
        });
        if(relation.equals("4"))
            chattingBtn.setVisibility(View.GONE);
    }

    private void getPersonalInfo(){
        String subUrl = "/appcontroller/getUserInfoByPhone?phone="+phoneNum;
        jsonParser(subUrl,"获取用户基本信息失败");
    }
    /**
     * Sends one follow request on a worker thread and reports the outcome to a main-looper
     * handler, which redraws the button from state on success and restores state otherwise. The
     * url is a path relative to the webSite resource; wrongOutput is the toast text for a "fail"
     * reply.
     */
    private void setFollow(final String url,final String wrongOutput){
        final Handler handler = new Handler(getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                if(msg.what!=1)//失败时撤销点击时的翻转，使状态与按钮一致
                    state=state.equals("1")?"0":"1";
                // Only this branch dismisses the dialog; for the other codes it stays open until
                // the showProgressDialog timer closes it.
                if(msg.what==1){//success

                    Button focusBtn=(Button)findViewById(R.id.focusBtn);
                    if(state.equals("1")){
                        focusBtn.setText("取消关注");
                        focusBtn.setBackground(getResources().getDrawable(R.drawable.grey_round_corner));
                    }
                    else if(state.equals("0")){
                        focusBtn.setText("关注");
                        focusBtn.setBackground(getResources().getDrawable(R.drawable.red_round_corner));
                    }
                    progressDialog.dismissDialog();
                }
                else if(msg.what==2){//未登陆
                    toast.initToast("请登录学术圈");
                }
                else if(msg.what==-1){//网络不佳
                    toast.initToast("请检查网络连接");
                }
                else if(msg.what==3||msg.what<0){//自定义错误
                    toast.initToast(wrongOutput);
                }

            }
        };
        new Thread(new Runnable(){
            public void run() {
                // what starts at 0 and stays there when returnType is none of success, notLogin or
                // fail.
                Message message = new Message();

                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl+=url;
                String result = jsonHelper.GetJsonObject(targetUrl);
                JSONObject jobj;
                try {
                    jobj = new JSONObject(result);                       //解析json对象
                    // A reply without a returnType key makes get throw JSONException, so it is
                    // reported as -1, the same as unparsable text.
                    String returnType= jobj.get("returnType").toString();
                    if(returnType.equals("success")){
                        message.what = 1;
                    }
                    else if(returnType.equals("notLogin")){
                        message.what = 2;
                    }
                    else if(returnType.equals("fail")){
                        message.what = 3;
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                focusFinished=true;
                handler.sendMessage(message);
            }
        }).start();
    }
    /**
     * Fetches the profile at url on a worker thread and fills the profile fields and direction
     * lists from the data object of a success reply. The handler builds the remaining views for
     * every message, then shows a toast for the error codes; wrongOutput is the toast text for a
     * "fail" reply.
     */
    private void jsonParser(final String url,final String wrongOutput){
        final Handler handler = new Handler(getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                // These builders read relation, name and the direction lists, so they must run
                // after the worker has written them; with an empty relation, none of the buttons
                // is hidden.
                createSettingBtn();
                createCircleJumperBtn();
                updatePersonalInfo();
                updateFatherDirection();
                updateFocusBtn();
                createChattingButton();
                // A success needs no further step, since the views were already built above.
                if(msg.what==1){//success


                }
                else if(msg.what==2){//未登陆
                    toast.initToast("请登录学术圈");
                }
                else if(msg.what==-1){//网络不佳
                    toast.initToast("请检查网络连接");
                }
                else if(msg.what==3||msg.what<0){//自定义错误
                    toast.initToast(wrongOutput);
                }

            }
        };
        new Thread(new Runnable(){
            public void run() {
                Message message = new Message();

                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl+=url;
                String result = jsonHelper.GetJsonObject(targetUrl);
                JSONObject jobj;
                try {
                    jobj = new JSONObject(result);                       //解析json对象
                    String returnType= jobj.get("returnType").toString();
                    if(returnType.equals("success")){
                        message.what = 1;
                        JSONObject item= jobj.getJSONObject("data");
                        // These fields are written on the worker thread and read on the main
                        // thread only by the handler, after the message is sent.
                        userId = item.get("id").toString();
                        name = item.get("name").toString();
                        nickName = item.get("nickname").toString();
                        role = item.get("role").toString();
                        workingPlace = item.get("workingPlace").toString();
                        relation = item.get("relation").toString();
                        // Each direction entry is an object with a name and a children array of
                        // named objects. For example, [{name: A, children: [{name: x}, {name:
                        // y}]}] adds "A" to directionList and "x y " to childDirectionList. A
                        // missing key throws JSONException, which turns code 1 into -1 and keeps
                        // whatever entries were added before it.
                        JSONArray directionArray=item.getJSONArray("direction");
                        Log.v("debug", "directionArray "+directionArray.toString());
                        for(int j=0;j<directionArray.length();j++){
                            JSONObject childDirItem=directionArray.getJSONObject(j);
                            String directionName=childDirItem.get("name").toString();
                            // The two lists grow in step, so index i of each describes the same
                            // direction; new entries are appended after any already there.
                            directionList.add(directionName);
                            JSONArray childDirArray=childDirItem.getJSONArray("children");
                            String childDirectionName="";
                            for(int k=0;k<childDirArray.length();k++){
                                JSONObject dirItem=childDirArray.getJSONObject(k);
                                childDirectionName+=dirItem.get("name").toString()+" ";
                            }
                            childDirectionList.add(childDirectionName);
                        }
                    }

                    else if(returnType.equals("notLogin")){
                        message.what = 2;
                    }
                    else if(returnType.equals("fail")){
                        message.what = 3;
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                // The message is sent on every outcome, so the handler always builds the views from
                // userId, name, relation and both direction lists.
                getPersonalInfoFinished=true;
                handler.sendMessage(message);
            }
        }).start();
    }
}
