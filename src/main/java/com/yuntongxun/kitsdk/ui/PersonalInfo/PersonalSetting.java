/*
 * Lets the user view and change three per-contact permission switches for the contact whose id
 * arrives in the intent. On create it starts three background getAuthority requests, one per type
 * 0 to 2. Each request posts a result code to a main-looper Handler, which binds the stored value
 * to its Switch and closes the progress dialog once all three have succeeded. Toggling a switch
 * sends a setAuthority request with the opposite value; on success the stored state flips and the
 * switch is rebound, otherwise the switch is reset to the stored state. A separate thread closes
 * the dialog after a fixed timeout in any case.
 */
package com.yuntongxun.kitsdk.ui.PersonalInfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import com.yuntongxun.eckitsdk.R;
import com.yuntongxun.kitsdk.ui.InviteFriendHelper.ContactJsonHelper;
import com.yuntongxun.kitsdk.ui.InviteFriendHelper.CustomToast;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalSetting extends Activity{

    /**
     * Contact id from the "id" intent extra, appended to every request URL.
     */
    private String targetId;
    /**
     * Set on worker threads when the fetch for the matching type succeeds; the handler in
     * getSetting dismisses the dialog only once all three are true.
     */
    private boolean getSwitch1Finished = false;
    private boolean getSwitch2Finished = false;
    private boolean getSwitch3Finished = false;

    /**
     * Stored values from the server; "1" means the switch is on and anything else off, and
     * setSetting flips them between "0" and "1" on success.
     */
    private String switch1State = "0";
    private String switch2State = "0";
    private String switch3State = "0";
    private CustomToast toast = new CustomToast(this);
    private ContactJsonHelper jsonHelper = new ContactJsonHelper(this);
    /**
     * One dialog shared by the initial load and every save; a handler or the timeout thread may
     * dismiss it.
     */
    private CustomProgressDialog progressDialog = new CustomProgressDialog(this,"正在获取设置","请稍后.......",true,true);

    // 自定义进度条超时时间
    private int timeOutInterval = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_setting);

        Intent intent = getIntent();
        targetId = intent.getStringExtra("id");

        createBackButton();
        // The requests are started before the dialog is shown, so progress appears while three
        // fetches run in parallel.
        getPersonalSetting();
        showProgressDialog();
    }

    /**
     * 创建返回按钮
     */
    public void createBackButton(){
        final ImageView cancelBtn = (ImageView)findViewById(R.id.backBtn);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     *
     * @param flag 0代表type为0，不看他的学术动态；1代表type为1，不让他看自己的学术动态
     *             ;2代表type为2，不接收他的消息
     */
    private void setSwitchState(final String state, int switchID, final int flag){
        final Switch aSwitch = (Switch)findViewById(switchID);
        // The listener is detached before setChecked so that showing the stored value does not
        // itself fire a setAuthority request.
        aSwitch.setOnCheckedChangeListener(null);
        if(state.equals("1")){
            aSwitch.setChecked(true);
        }else{
            aSwitch.setChecked(false);
        }
        // The new listener captures this state, so it must be re-attached whenever the stored
        // state changes.
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The value sent is the opposite of the captured state, not isChecked: state "0"
                // sends val=1, state "1" sends val=0, and any other state sends an empty val.
                String val = "";
                if(state.equals("0")){
                    val = "1";
                }else if(state.equals("1")){
                    val = "0";
                }
                String wrongOutput= "";
                if(flag == 0){
                    wrongOutput = "[不看TA的学术动态]设置失败";
                }else if(flag == 1){
                    wrongOutput = "[不让TA看我的学术动态]设置失败";
                }else if(flag == 2){
                    wrongOutput = "[不接收TA的消息]设置失败";
                }
                setSetting("/appcontroller/setAuthority?id="+targetId+"&type="+flag+"&val="+val, flag, wrongOutput);
                // The switch already shows the new position; the handler in setSetting either
                // keeps it or restores the stored one.
                showProgressDialog();
            }
        });
    }

    /**
     * 展示自定义进度条
     */
    private void showProgressDialog(){
        progressDialog.showDialog();
        // Polls every 200 ms and dismisses the dialog once timeOutInterval (10000 ms) has passed
        // since start, even if requests are still pending; an interrupt is only printed and
        // polling continues.
        new Thread(){
            @Override
            public void run(){

                long startTime = System.currentTimeMillis();
                Boolean freshCountDown = false;
                while (!freshCountDown) {
                    try {
                        Thread.sleep(200);
                        long endTime = System.currentTimeMillis();
                        long time = endTime - startTime;
                        // 请求超时时取消加载动画
                        if(time>=timeOutInterval ){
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
     * 获取个人设置
     */
    private void getPersonalSetting(){
        // Three independent requests, one per type, whose results may arrive in any order.
        getSetting("/appcontroller/getAuthority?id="+targetId+"&type=0", 0, "获取[不看TA的学术动态]设置失败");
        getSetting("/appcontroller/getAuthority?id="+targetId+"&type=1", 1,"获取[不让TA看我的学术动态]设置失败");
        getSetting("/appcontroller/getAuthority?id="+targetId+"&type=2", 2,"获取[不接收TA的消息]设置失败");
    }

    /**
     * Shows the stored state of switch flag (0, 1 or 2).
     */
    private void showSwitchState(int flag){
        // A flag other than 0, 1 or 2 changes nothing.
        if(flag == 0){
            setSwitchState(switch1State, R.id.open1, 0);
        }else if(flag == 1){
            setSwitchState(switch2State, R.id.open2, 1);
        }else if(flag == 2){
            setSwitchState(switch3State, R.id.open3, 2);
        }
    }

    private void getSetting(final String url, final int flag, final String wrongOutput){
            // Runs on the main looper so switch and toast updates happen on the UI thread. Codes:
            // 1 success, 2 not logged in, 3 fail, -1 unreadable response.
            final Handler handler = new Handler(getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if(msg.what == 1){
                        showSwitchState(flag);

                        // If any fetch fails, this condition never holds and the dialog stays
                        // until the timeout thread closes it.
                        if(getSwitch1Finished && getSwitch2Finished && getSwitch3Finished){
                            progressDialog.dismissDialog();
                        }
                    }else if(msg.what == 2){
                        toast.initToast("请登录学术圈");
                    }else if(msg.what == -1){
                        toast.initToast("请检查网络连接");
                    }else if(msg.what == 3 || msg.what < 0){
                        toast.initToast(wrongOutput);
                    }
                }
            };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                // The full URL is the webSite string resource followed by the relative path, for
                // example the base plus /appcontroller/getAuthority?id=X&type=1.
                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl += url;
                String result = jsonHelper.GetJsonObject(targetUrl);
                try {
                    JSONObject object = new JSONObject(result);
                    String returnType = object.get("returnType").toString();
                    if(returnType.equals("success")){

                        // The data field is stored as text, and the finished flag is set before
                        // the message is sent so the handler sees it.
                        String state = object.get("data").toString();
                        if (flag == 0) {
                            switch1State = state;
                            getSwitch1Finished = true;
                        } else if (flag == 1) {
                            switch2State = state;
                            getSwitch2Finished = true;
                        } else if (flag == 2) {
                            switch3State = state;
                            getSwitch3Finished = true;
                        }

                        message.what = 1;
                    }else if(returnType.equals("notLogin")){
                        message.what = 2;
                    }else if(returnType.equals("fail")){
                        message.what = 3;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response that is not valid JSON or lacks returnType is reported to the
                    // user as a network problem.
                    message.what = -1;
                }

                handler.sendMessage(message);
            }
        }).start();
    }

    private void setSetting(final String url, final int flag, final String wrongOutput){
        final Handler handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what == 1){
                    if(flag == 0){
                        // On success the stored state flips ("0" to "1", "1" to "0") and the
                        // switch is rebound, so its next toggle sends the new opposite value.
                        if(switch1State.equals("0")){
                            switch1State = "1";
                        }else if(switch1State.equals("1")){
                            switch1State = "0";
                        }
                        setSwitchState(switch1State, R.id.open1, 0);
                    }else if(flag == 1){
                        if(switch2State.equals("0")){
                            switch2State = "1";
                        }else if(switch2State.equals("1")){
                            switch2State = "0";
                        }
                        setSwitchState(switch2State, R.id.open2, 1);
                    }else if(flag == 2){
                        if(switch3State.equals("0")){
                            switch3State = "1";
                        }else if(switch3State.equals("1")){
                            switch3State = "0";
                        }
                        setSwitchState(switch3State, R.id.open3, 2);
                    }


                    // Only success closes the dialog here; failures leave it for the timeout
                    // thread.
                    progressDialog.dismissDialog();
                }else if(msg.what == 2){
                    toast.initToast("请登录学术圈");
                }else if(msg.what == -1){
                    toast.initToast("请检查网络连接");
                }else if(msg.what == 3 || msg.what < 0){
                    toast.initToast(wrongOutput);
                }
                // Any non-success result, including an unrecognized code 0, rebinds the switch to
                // the unchanged stored state, undoing the user's toggle on screen.
                if(msg.what != 1){
                    showSwitchState(flag);
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl += url;
                // Same request and returnType mapping as getSetting, but the response data is not
                // read.
                String result = jsonHelper.GetJsonObject(targetUrl);
                try {
                    JSONObject object = new JSONObject(result);
                    String returnType = object.get("returnType").toString();
                    if(returnType.equals("success")){
                        message.what = 1;
                    }else if(returnType.equals("notLogin")){
                        message.what = 2;
                    }else if(returnType.equals("fail")) {
                        message.what = 3;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }

                handler.sendMessage(message);
            }
        }).start();
    }
}
