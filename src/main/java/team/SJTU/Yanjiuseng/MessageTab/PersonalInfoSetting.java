/*
 * Shows three privacy switches for the user whose ID comes from the "userID" argument, and keeps
 * each one in step with the server. On creation it starts three background getAuthority requests
 * (types 0, 1 and 2). Each request posts a result code to a main-looper Handler, which stores the
 * state, redraws that switch, and dismisses the progress dialog once all three have succeeded.
 * Toggling a switch sends setAuthority with the inverted value; on success the handler flips the
 * stored state and rebinds the switch, otherwise it redraws the old state. A timer thread also
 * dismisses the dialog after 10 s unless a newer dialog was shown.
 */
package team.SJTU.Yanjiuseng.MessageTab;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.Helper.CustomProgressDialog;
import team.SJTU.Yanjiuseng.Helper.CustomToast;
import team.SJTU.Yanjiuseng.R;

public class PersonalInfoSetting extends Fragment{
    private View personalInfoSettingView;
    private ImageView cancelBtn;
    private CustomToast toast = new CustomToast(this);
    private String id;
    private MessageJsonHelper jsonHelper = new MessageJsonHelper(this);
    /**
     * Set to true by the worker thread when the fetch for the matching flag succeeds, and read on
     * the main thread to decide whether the dialog can close; they are never reset.
     */
    private boolean getSwitch1Finished = false;
    private boolean getSwitch2Finished = false;
    private boolean getSwitch3Finished = false;
    /**
     * Hold the server's "data" value as a string; the default "0" shows each switch as off until
     * its fetch succeeds.
     */
    private String switch1State = "0";
    private String switch2State = "0";
    private String switch3State = "0";
    private CustomProgressDialog progressDialog = new CustomProgressDialog(this, "正在获取......", "请稍后.......", true, true);
    private int timeOutInterval = 10000; //超时时间为10秒
    /**
     * Incremented by every showProgressDialog call; each timer thread keeps its own value to tell
     * whether it is still the newest.
     */
    private volatile int dialogGeneration = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        personalInfoSettingView = inflater.inflate(R.layout.fragment_personal_info_setting,container,false);
        //取用户ID
        id = this.getArguments().getString("userID");
        createBackButton();
        // The requests run on worker threads and their results are delivered through the main
        // looper, so no result is handled before onCreateView returns; the dialog shown next is
        // therefore open before any handler tries to dismiss it.
        getPersonalSetting();
        this.showProgressDialog(); //获取设置需要等待，显示progressdialog
        return personalInfoSettingView;
    }

    public void createBackButton() {
        cancelBtn = (ImageView) personalInfoSettingView.findViewById(R.id.backBtn);
        //设置事件监听
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击按钮回退
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * 由state和switchID设置switch的状态,
     * state表示switch的开关情况，switchID对应switch的ID，flag用来区分是switch1, switch2还是switch3
     */
    private void setSwitchState(final String state, final int switchID, final int flag) {
        Switch theSwitch = (Switch) personalInfoSettingView.findViewById(switchID);
        // The listener is removed before setChecked, so this programmatic change does not fire
        // onCheckedChanged and send a setAuthority request.
        theSwitch.setOnCheckedChangeListener(null);
        if (state.equals("1")) {
            theSwitch.setChecked(true);
        }
        else {
            theSwitch.setChecked(false);
        }
        theSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // val is the inverse of the state captured when the listener was bound, not
                // derived from isChecked; for example, state "1" gives val "0", and any other
                // state leaves val empty.
                String val = "";
                if (state.equals("0")) {
                    val = "1";
                }
                else if (state.equals("1")) {
                    val = "0";
                }
                String wrongOutput = "";
                if (flag == 0) {
                    wrongOutput = "[不看TA的学术动态]设置失败";
                }
                else if (flag == 1){
                    wrongOutput = "[不让TA看我的学术动态]设置失败";
                }
                else if (flag == 2){
                    wrongOutput = "[不接收TA的消息]设置失败";
                }
                // For example, id=42, flag 1 and state "0" build
                // "/appcontroller/setAuthority?id=42&type=1&val=1".
                setSetting("/appcontroller/setAuthority?id=" + id + "&type=" + flag + "&val=" + val, flag, wrongOutput);
                showProgressDialog();
            }
        });
    }



    /**
     * Shows the stored state of switch flag (0, 1 or 2).
     */
    private void showSwitchState(int flag) {
        // Flags outside 0–2 change nothing.
        if (flag == 0) {
            setSwitchState(switch1State, R.id.open1, 0);
        }
        else if (flag == 1) {
            setSwitchState(switch2State, R.id.open2, 1);
        }
        else if (flag == 2) {
            setSwitchState(switch3State, R.id.open3, 2);
        }
    }

    /***
     * 显示提示进度的对话框
     */
    private void showProgressDialog() {
        progressDialog.showDialog();
        // Pre-increment, so the first call gets generation 1.
        final int generation = ++dialogGeneration;
        // Each call starts its own timer. It polls every 200 ms and, unless a later call has
        // started a newer timer, dismisses the dialog once timeOutInterval (10000 ms) has passed,
        // whether or not any request finished.
        new Thread(){
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                Boolean freshCountDown = false;
                while(!freshCountDown) {
                    try {
                        Thread.sleep(200);
                        long endTime = System.currentTimeMillis();
                        long time = endTime - startTime;
                        // Until timeOutInterval has passed, the thread just keeps sleeping in 200
                        // ms steps; an InterruptedException is printed and the loop goes on.
                        if (time < timeOutInterval) {
                            continue;
                        }
                        // Only the newest timer dismisses the dialog. For example, with dialogs
                        // shown at 0 s and 3 s, the first timer wakes at 10 s, sees 1 ≠ 2 and
                        // exits, and the second dismisses at 13 s.
                        if (generation == dialogGeneration) {
                            progressDialog.dismissDialog();
                        }
                        freshCountDown = true;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /***
     * 获取这三个开关的设置情况
     */
    private void getPersonalSetting () {
        // The three fetches run concurrently, so they can finish in any order.
        String url1 = "/appcontroller/getAuthority?id=" + id + "&type=" + 0;
        String web1 = "获取[不看TA的学术动态]设置失败";
        getSetting(url1, 0, web1);
        String url2 = "/appcontroller/getAuthority?id=" + id + "&type=" + 1;
        String web2 = "获取[不让TA看我的学术动态]设置失败";
        getSetting(url2, 1, web2);
        String url3 = "/appcontroller/getAuthority?id=" + id + "&type=" + 2;
        String web3 = "获取[不接收TA的消息]设置失败";
        getSetting(url3, 2, web3);
    }

    /**
     * 获取当前switch i 的设定，若成功，根据flag将获得的state传到switchi
     * @param url
     * @param flag 用于表示是switch1, switch2 还是 switch3
     * @param wrongOutput
     */
    private void getSetting (final String url, final int flag, final String wrongOutput) {
        // The Handler is bound to the main looper, so switch, toast and dialog updates run on the
        // UI thread while the network call runs on a worker.
        final Handler handler=new Handler(getActivity().getMainLooper()){
            public void handleMessage(android.os.Message msg){
                super.handleMessage(msg);
                // Result codes: 1 success, 2 notLogin, 3 fail, -1 JSON parse error. Any other
                // returnType leaves Message.what at its default of 0, which matches no branch
                // here.
                if(msg.what==1){
                    showSwitchState(flag);
                    // The dialog closes here only when all three fetches have succeeded; if any
                    // fails, the timer thread closes it after 10 s.
                    if(getSwitch1Finished && getSwitch2Finished && getSwitch3Finished){
                        progressDialog.dismissDialog();
                    }
                }
                else if(msg.what==2){
                    toast.initToast("请登录学术圈");
                }
                else if (msg.what==-1){
                    toast.initToast("请检查网络连接");
                }
                else if (msg.what==3 || msg.what < 0){
                    toast.initToast(wrongOutput);
                }
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Message message=new android.os.Message();
                // The full URL is the R.string.webSite prefix followed by the relative path.
                String targetUrl=getResources().getString(R.string.webSite);
                targetUrl += url;
                String result=jsonHelper.GetJsonObject(targetUrl);
                try {
                    JSONObject object = new JSONObject(result);
                    String returnType=object.get("returnType").toString();
                    if(returnType.equals("success")){
                        // setSwitchState treats any value other than "1" as off.
                        String state = object.get("data").toString();
                        if (flag == 0) {
                            switch1State = state;
                            getSwitch1Finished = true;
                        }
                        else if (flag == 1) {
                            switch2State = state;
                            getSwitch2Finished = true;
                        }
                        else if (flag == 2) {
                            switch3State = state;
                            getSwitch3Finished = true;
                        }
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
        }).start();
    }

    /**
     * 根据url设置该开关(flag)的设置
     * @param url
     * @param flag 用于标识是switch1 ，switch2还是swicth3
     * @param wrongOutput
     */
    private void setSetting (final String url, final int flag, final String wrongOutput) {
        final Handler handler=new Handler(getActivity().getMainLooper()){
            public void handleMessage(android.os.Message msg){
                super.handleMessage(msg);
                // On any non-success code the switch is redrawn from the unchanged stored state,
                // which undoes the user's toggle without sending another request, because the
                // listener is detached during setChecked.
                if (msg.what != 1) {
                    showSwitchState(flag);
                }
                // On success the stored state is flipped and the switch rebound, so the new
                // listener captures the new state and the next toggle sends the opposite val.
                if(msg.what==1){
                    if (flag == 0) {
                        if (switch1State.equals("0")) {
                            switch1State = "1";
                        }
                        else if (switch1State.equals("1")) {
                            switch1State = "0";
                        }
                        setSwitchState(switch1State, R.id.open1, 0);
                    } else if (flag == 1) {
                        if (switch2State.equals("0")) {
                            switch2State = "1";
                        }
                        else if (switch2State.equals("1")) {
                            switch2State = "0";
                        }
                        setSwitchState(switch2State, R.id.open2, 1);
                    } else if (flag == 2) {
                        if (switch3State.equals("0")) {
                            switch3State = "1";
                        }
                        else if (switch3State.equals("1")) {
                            switch3State = "0";
                        }
                        setSwitchState(switch3State, R.id.open3, 2);
                    }
                    // Only success dismisses the dialog here; the other outcomes leave it to the
                    // timer thread.
                    progressDialog.dismissDialog();
                }
                else if(msg.what==2){
                    toast.initToast("请登录学术圈");
                }
                else if (msg.what==-1){
                    toast.initToast("请检查网络连接");
                }
                else if (msg.what==3 || msg.what < 0){
                    toast.initToast(wrongOutput);
                }
            }
        };
        // Maps returnType to the same result codes as getSetting, but reads no data.
        new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Message message=new android.os.Message();
                String targetUrl=getResources().getString(R.string.webSite);
                targetUrl += url;
                String result=jsonHelper.GetJsonObject(targetUrl);
                try {
                    JSONObject object = new JSONObject(result);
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
        }).start();
    }

}
