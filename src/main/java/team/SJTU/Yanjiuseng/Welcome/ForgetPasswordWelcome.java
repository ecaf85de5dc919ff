/*
 * Runs the first step of password recovery: it takes a phone number, makes a random six-digit code
 * and asks the server to send it by SMS. The request runs on a worker thread that sorts the
 * response into message codes. A main-looper Handler turns those codes into UI actions, and on
 * success it opens ForgetPassword with the phone number and code. Beside the request, a second
 * thread closes the progress dialog after ten seconds whether or not the request has answered.
 */
package team.SJTU.Yanjiuseng.Welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.yuntongxun.kitsdk.ui.InviteFriendHelper.CustomToast;
import com.yuntongxun.kitsdk.ui.PersonalInfo.CustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;

import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.ServiceTab.FoundationJsonHelper;

public class ForgetPasswordWelcome extends Activity {

    private FoundationJsonHelper jsonHelper = new FoundationJsonHelper(this);
    private CustomToast toast = new CustomToast(this);
    private CustomProgressDialog progressDialog = new CustomProgressDialog(this,"正在发送短信验证码","请稍后.......",true,true);
    /**
     * Milliseconds the progress dialog may stay up before the watcher thread closes it (10 s).
     */
    private int timeOutInterval = 10000;

    private String phoneNum = "";
    /**
     * Kept as a field so the main-thread handler can pass the same code to ForgetPassword that was
     * sent to the server.
     */
    private String randomVerifyCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password_welcome);
        createBackBtn();
        createSendVerifyBtn();
    }

    /**
     * 创建向左返回按钮
     */
    private void createBackBtn(){
        ImageView backBtn = (ImageView)findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 创建发送短信验证码的按键响应
     */
    private void createSendVerifyBtn(){
        Button sendBtn =(Button)findViewById(R.id.send_verify_btn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText phone_et = (EditText)findViewById(R.id.forget_phone_et);
                // The number is stored in the field before sending because both the request URL
                // and the intent to the next screen read phoneNum.
                phoneNum = phone_et.getText().toString();
                showProgressDialog();
                sendVerifyCodeHelper(phoneNum);
            }
        });
    }

    /**
     * 显示自定义的进度对话框
     */
    private  void showProgressDialog(){
        progressDialog.showDialog();
        new Thread(){
            @Override
            public void run(){
                long startTime = System.currentTimeMillis();
                Boolean freshCountDown = false;
                // Polls every 200 ms and leaves the loop once 10000 ms have passed, so the dialog
                // closes at most about 200 ms after the timeout.
                while(!freshCountDown){
                    try {
                        sleep(200);
                        long endTime = System.currentTimeMillis();
                        long time = endTime - startTime;
                        if(time >= timeOutInterval){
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
     * 后台服务，发送验证码
     */
    private void sendVerifyCodeHelper(String phone){
        SecureRandom random = new SecureRandom();
        // Six independent decimal digits, leading zeros allowed, for example 0, 4, 2, 1, 7, 9
        // gives "042179".
        randomVerifyCode = "" + random.nextInt(10);
        for(int i = 0; i < 5; i++){
            randomVerifyCode = randomVerifyCode + random.nextInt(10);
        }

        String encodedPhone;
        try {
            // The phone number is percent-encoded so characters such as '+' or spaces survive in
            // the query string; if the charset is unavailable the raw number is used.
            encodedPhone = URLEncoder.encode(phoneNum, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedPhone = phoneNum;
        }
        String url = "/SendVerifyCodeByMessage?code=" + randomVerifyCode + "&phone=" + encodedPhone;
        jsonParser(url,"发送短信验证码失败");
    }

    /**
     * 解析返回的json，进行相应的处理
     */
    private void jsonParser(final String url,final String wrongOutput){
        // Bound to the main looper so the toasts and startActivity run on the UI thread. The codes
        // it handles are 1 for success, 2 for the error-code branch below, -1 for an unparsable
        // reply, and anything else for the generic failure text.
        final Handler handler = new Handler(getMainLooper()){
            public void handleMessage(Message msg){
                super.handleMessage(msg);
                if(msg.what == 1) {
                    progressDialog.dismissDialog();
                    Intent in = new Intent(ForgetPasswordWelcome.this, ForgetPassword.class);
                    in.putExtra("phoneNum", phoneNum);
                    in.putExtra("randomVerifyCode",randomVerifyCode);
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(in);
                }
                else if(msg.what == 2){
                    // This branch leaves the dialog to the worker thread, which has already
                    // dismissed it before sending code 2.
                    toast.initToast("电话号码存在非法字符");
                }
                else if(msg.what == -1){
                    progressDialog.dismissDialog();
                    toast.initToast("请检查网络连接");
                }
                else {
                    progressDialog.dismissDialog();
                    toast.initToast(wrongOutput);
                }
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl = targetUrl + url;
                final String result = jsonHelper.GetJsonObject(targetUrl);
                // For a reply such as "\nerror code:42<br>", the text between the first ':' and
                // the first '<' is taken, giving "42"; the code 2 branch is chosen only when that
                // text equals the listed value.
                if(result.startsWith("\nerror code")){
                    int errorCodeIndex = result.indexOf(":");
                    int endCodeIndex = result.indexOf("<");
                    String code = result.substring(errorCodeIndex + 1,endCodeIndex);
                    if(code.equals("111321")) {
                        message.what = 2;
                        progressDialog.dismissDialog();
                        handler.sendMessage(message);
                    } else {
                        message.what = 3;
                        progressDialog.dismissDialog();
                        handler.sendMessage(message);
                    }
                }else{
                    try {
                        JSONObject js = new JSONObject(result);
                        if(js.get("returnType").toString().equals("success")){
                            message.what = 1;
                        }
                        else{
                            // A reply that parses but whose returnType is not "success" becomes
                            // code 3, shown with the caller's failure text.
                            message.what = 3;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A JSONException, including a missing "returnType" key, is reported as a
                        // network problem rather than a failed send.
                        message.what = -1;
                    }
                    handler.sendMessage(message);
                }

            }
        }).start();
    }
}
