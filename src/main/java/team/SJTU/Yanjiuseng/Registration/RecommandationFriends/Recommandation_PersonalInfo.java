/*
 * Shows a recommended person's profile from Intent extras, lets the user follow or unfollow them,
 * and hands the follow state back to the calling screen. onCreate reads the extras into fields,
 * fills the name, role, workplace and head picture, shows up to three research-direction rows that
 * open the detail screen, then wires the back and focus buttons. A focus click bumps
 * followRequestId and calls setFollow, which builds a request path for jsonParser. jsonParser
 * fetches it on a worker thread with GetJsonObject and posts a result code to a main-looper
 * Handler, which shows a toast and updates isFans and the button. Back returns position and state
 * as one "position state" string.
 */
package team.SJTU.Yanjiuseng.Registration.RecommandationFriends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.R;

public class Recommandation_PersonalInfo extends Activity{
    private String ID, name, role,workingPlace,headPic;
    private String direction, fatherDirection,childrenDirection;
    /**
     * Entries of fatherDirection split on single spaces; one visible research row per entry, for
     * at most three.
     */
    private String[] fatherDirArray;
    /**
     * True while the user follows this person; it drives the button look, the state sent by
     * setFollow and the result code returned on back.
     */
    private boolean isFans = false;
    /**
     * Text before the space in the "fans" extra, sent back unchanged in the result so the caller
     * can match it.
     */
    private String position = "";
    private boolean setFollowFinished = false;
    /**
     * Bumped on every focus click; each request keeps the value it started with, so a reply that
     * arrives after a newer click leaves the button alone.
     */
    private int followRequestId = 0;
    /**
     * Reloaded from preferences before every request and sent as the Cookie header.
     */
    private String cookieStr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getPersonalInfo must run first, because the two update methods read the fields it fills;
        // createFocusBtn also sets position before back can be pressed.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recommandation__personal_info);
        getPersonalInfo();
        updatePersonalInfo();
        updateFatherDirection();
        createBackBtn();
        createFocusBtn();
    }

    private void createBackBtn(){
        ImageView cancelBtn = (ImageView)findViewById(R.id.backBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
             @Override
            public void onClick(View v) {
                 Intent intent = new Intent();
                 String isFocusState;
                 if(isFans){
                     isFocusState = "1";
                 }else{
                     isFocusState = "2";
                 }
                 // Same "position state" format that getFansState parses, with 1 for following and
                 // 2 for not; for example position "3" while following gives "3 1".
                 intent.putExtra("isFans",position+" "+isFocusState);
                 setResult(RESULT_OK, intent);
                 finish();
            }
        });
    }

    private void updateFatherDirection(){
        TextView research1 = (TextView)findViewById(R.id.research1);
        TextView research2 = (TextView)findViewById(R.id.research2);
        TextView research3 = (TextView)findViewById(R.id.research3);
        RelativeLayout research1_rl = (RelativeLayout)findViewById(R.id.research_rl1);
        RelativeLayout research2_rl = (RelativeLayout)findViewById(R.id.research_rl2);
        RelativeLayout research3_rl = (RelativeLayout)findViewById(R.id.research_rl3);
        // For example "AI Vision" gives two entries and fills two rows, while an empty
        // fatherDirection splits to one empty entry, so the first row stays as the layout sets it.
        int fatherDirSize = fatherDirArray.length;
        if(fatherDirSize >= 1){
            if(!fatherDirArray[0].equals("")) {
                research1_rl.setVisibility(View.VISIBLE);
                research1_rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent in = new Intent(Recommandation_PersonalInfo.this,Recommandation_ResearchDetail.class);
                        // Every row passes the full direction strings, not just its own entry, so
                        // every row opens the same detail list.
                        in.putExtra("FDirection",fatherDirection);
                        in.putExtra("CDirection",childrenDirection);
                        startActivity(in);
                    }
                });
                research1.setText(fatherDirArray[0]);
            }
        }
        if(fatherDirSize >= 2){
            research2_rl.setVisibility(View.VISIBLE);
            research2_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(Recommandation_PersonalInfo.this,Recommandation_ResearchDetail.class);
                    in.putExtra("FDirection",fatherDirection);
                    in.putExtra("CDirection",childrenDirection);
                    startActivity(in);
                }
            });
            research2.setText(fatherDirArray[1]);
        }
        if(fatherDirSize >= 3){
            research3_rl.setVisibility(View.VISIBLE);
            research3_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(Recommandation_PersonalInfo.this,Recommandation_ResearchDetail.class);
                    in.putExtra("FDirection",fatherDirection);
                    in.putExtra("CDirection",childrenDirection);
                    startActivity(in);
                }
            });
            research3.setText(fatherDirArray[2]);
        }
    }

    private void createFocusBtn(){
        final Button focusBtn = (Button)findViewById(R.id.focusBtn);
        // "1" means following (grey 取消关注) and "2" means not following (red 关注); any other value
        // leaves the layout's button and isFans at false.
        String fans = getFansState();
        if(fans.equals("1")){
            isFans = true;
            focusBtn.setText("取消关注");
            focusBtn.setBackgroundColor(getResources().getColor(R.color.ignoreBtnGrey));
        }else if(fans.equals("2")){
            isFans = false;
            focusBtn.setText("关注");
            focusBtn.setBackgroundColor(getResources().getColor(R.color.brightRed));
        }
        focusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click sends the request and shows 正在处理中. The reply handler in
                // jsonParser then sets the button, and flips isFans only when the server reports
                // success.
                followRequestId++;
                setFollowFinished = false;
                setFollow();
                focusBtn.setText("正在处理中");
            }
        });
    }

    private void updatePersonalInfo(){
        TextView tv_Name = (TextView)findViewById(R.id.recom_Name);
        tv_Name.setText(name);
        TextView tv_Role = (TextView)findViewById(R.id.recom_Role);
        // The literal text "null" stands for a missing value; role, workingPlace and direction
        // must be non-null or equals throws.
        if(role.equals("null")){
            tv_Role.setText("");
        }else{
            tv_Role.setText(role);
        }
        TextView tv_WorkingPlace = (TextView) findViewById(R.id.recom_working);
        if(workingPlace.equals("null")){
            // Workplace and direction are joined by a space when both are present, so "SJTU" and
            // "AI" show "SJTU AI"; if only one is present, only that one shows.
            if(direction.equals("null")){

                tv_WorkingPlace.setText("");
            }else{
                tv_WorkingPlace.setText(direction);
            }
        }else{
            if(direction.equals("null")){
                tv_WorkingPlace.setText(workingPlace);
            }else{
                tv_WorkingPlace.setText(workingPlace + " " + direction);
            }
        }
        ImageView image  = (ImageView)findViewById(R.id.faceBtn);
        ImageLoader.getInstance().displayImage(headPic, image);
    }

    private void setFollow(){
        int state = 0;
        // The state asks for the opposite of the current one: 1 to follow when not following, 0 to
        // unfollow.
        if(!isFans){
            state = 1;
        }
        String command  = "/appcontroller/setFollow?userId=" + ID + "&state=" + state;
        jsonParser(command);
    }

    private void jsonParser(final String url) {
        // Captured when the request is sent, so the handler can compare it with followRequestId
        // when the reply arrives.
        final int requestId = followRequestId;
        final Button focusBtn = (Button)findViewById(R.id.focusBtn);
        // Runs on the main looper, so the toasts and the button below are set on the UI thread.
        final Handler handler  = new Handler(getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what == 1){
                    // success

                }else if(msg.what == 2){
                    //idNotValid
                    initToast("该用户不存在");
                }else if(msg.what == 3){
                    //cannotSetAuthorityForSelf
                    initToast("不能设置针对自己的权限");
                }else if(msg.what == 4){
                    //typeIncorrect
                    initToast("type不存在");
                }else if(msg.what == 5){
                    //valIncorrect
                    initToast("val不存在");
                }else if(msg.what == 6){
                    //notLogin
                    initToast("请登录学术圈");
                }else if(msg.what == -1){
                    // IO fail
                    initToast("请检查网络连接");
                }
                // Only the reply to the latest click sets the button.
                if(requestId != followRequestId){
                    return;
                }
                // Any code but 1 counts as failure, including -1 and 0; the button then goes back
                // to the look of the unchanged isFans.
                boolean setFailed = msg.what != 1;
                if(isFans){
                    if(setFailed){//app向服务器设置关注失败
                        focusBtn.setText("取消关注");
                        focusBtn.setBackgroundColor(getResources().getColor(R.color.ignoreBtnGrey));
                    }else{
                        isFans = false;
                        focusBtn.setText("关注");
                        focusBtn.setBackgroundColor(getResources().getColor(R.color.brightRed));
                    }
                }else{
                    if(setFailed){
                        focusBtn.setText("关注");
                        focusBtn.setBackgroundColor(getResources().getColor(R.color.brightRed));
                    }else{
                        isFans = true;
                        focusBtn.setText("取消关注");
                        focusBtn.setBackgroundColor(getResources().getColor(R.color.ignoreBtnGrey));
                    }
                }
            }
        };
        // The HTTP call runs off the main thread, because Android forbids network access on the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // what stays 0 if returnType matches none of the known values, so the handler
                // shows no toast but still treats it as a failure.
                Message message  = new Message();
                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl += url;
                String result = GetJsonObject(targetUrl);
                // An empty body from a failed fetch, or a reply without returnType, throws
                // JSONException and is reported as -1.
                try {
                    JSONObject object = new JSONObject(result);
                    String returnType = object.get("returnType").toString();
                    if(returnType.equals("success")){
                        message.what = 1;
                    }else if(returnType.equals("idNotValid")){
                        message.what = 2;
                    }else if(returnType.equals("cannotSetAuthorityForSelf")){
                        message.what = 3;
                    }else if(returnType.equals("typeIncorrect")){
                        message.what = 4;
                    }else if(returnType.equals("valIncorrect")){
                        message.what = 5;
                    }else if(returnType.equals("notLogin")){
                        message.what = 6;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                // Delivered to the main-looper handler, which updates the UI after this thread
                // finishes.
                handler.sendMessage(message);
                setFollowFinished = true;
            }
        }).start();
    }

    private void getCookie() {
        // Reads the "cookie" entry from the private "cookieStore" preferences, giving an empty
        // string when none is stored.
        SharedPreferences sp = getSharedPreferences("cookieStore",Context.MODE_PRIVATE);
        cookieStr = sp.getString("cookie", "");
    }

    public String GetJsonObject(String url) {
        // Reloads the cookie on each call, so a cookie stored after the screen opened is still
        // sent.
        getCookie();
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        StringBuilder sb = new StringBuilder();
        try {
            get.setHeader("Cookie", cookieStr);
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();
            // Each line is appended with a trailing newline; on IOException the method returns
            // whatever was read, possibly an empty string, and the status code is never checked.
            if (entity != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        entity.getContent()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // A fresh client is built for each call and closed here in every case.
            client.getConnectionManager().shutdown();
        }
        Log.v("debug", sb.toString());
        return sb.toString();
    }

    private String getFansState(){
        Intent intent = getIntent();
        // The extra must contain a space, since a missing one makes indexOf return -1 and
        // substring throw; for example "3 1" sets position to "3" and returns "1".
        String position_fansState = intent.getStringExtra("fans");
        int index = position_fansState.indexOf(" ");
        position = position_fansState.substring(0,index);
        String fansState = position_fansState.substring(index + 1);
        return fansState;
    }

    private void getPersonalInfo(){
        Intent intent = getIntent();
        ID = intent.getStringExtra("ID");
        name =  intent.getStringExtra("name");
        role = intent.getStringExtra("role");
        workingPlace = intent.getStringExtra("workingPlace");
        direction = intent.getStringExtra("direction");
        fatherDirection = intent.getStringExtra("fatherDirection");
        // fatherDirection must be non-null; childrenDirection is passed on as-is to the detail
        // screen, which splits it into groups.
        fatherDirArray = fatherDirection.split(" ");
        headPic = intent.getStringExtra("headPic");
        childrenDirection = intent.getStringExtra("childrenDirection");
        Log.v("debug","father " + fatherDirection);
        Log.v("debug","child " + childrenDirection);

    }

    /**
     * Shows the text in the custom toast_layout view, centered on screen and for the long
     * duration.
     */
    private void initToast(String toastText){
        LayoutInflater inflater = getLayoutInflater();
        View toastRoot = inflater.inflate(R.layout.toast_layout, null);
        TextView message = (TextView)toastRoot.findViewById(R.id.toast_message);
        message.setText(toastText);
        Toast toastStart = new Toast(this);
        toastStart.setGravity(Gravity.CENTER, 0, 0);
        toastStart.setDuration(Toast.LENGTH_LONG);
        toastStart.setView(toastRoot);
        toastStart.show();
    }

}
