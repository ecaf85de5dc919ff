/*
 * Lets the user set a new password for the phone number passed in the starting intent and sends it
 * to the server's forgetPwd endpoint. A click checks that the new password is non-empty and equals
 * its confirmation, then shows a progress dialog. It then starts a worker thread that posts
 * through FoundationJsonHelper and turns the reply's returnType into a Message code. A Handler on
 * the main looper closes the dialog and either goes to login or shows an error toast, while a
 * separate watcher thread closes the dialog after ten seconds regardless of the request.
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

import com.yuntongxun.kitsdk.ui.InviteFriendHelper.CustomToast;
import com.yuntongxun.kitsdk.ui.PersonalInfo.CustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.ServiceTab.FoundationJsonHelper;

public class ResetPassword extends Activity {

    private FoundationJsonHelper jsonHelper = new FoundationJsonHelper(this);
    private CustomToast toast = new CustomToast(this);
    /**
     * Shared by showProgressDialog, the timeout watcher and the result handler, each of which may
     * dismiss it.
     */
    private CustomProgressDialog progressDialog = new CustomProgressDialog(this,"正在重置密码","请稍后.......",true,true);
    /**
     * Milliseconds the watcher thread waits before closing the dialog.
     */
    private int timeOutInterval = 10000; //10s
    private String phoneNum = "";
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        // getStringExtra gives null when the extra is absent, replacing the empty default; the
        // value is passed to the request as it is.
        phoneNum = getIntent().getStringExtra("phoneNum");
        send_reset_btn();
    }
    private void send_reset_btn() {
        Button send_reset_btn = (Button)findViewById(R.id.send_reset_btn);
        send_reset_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                EditText new_password_et = (EditText)findViewById(R.id.new_password_et);
                String newPwdStr = new_password_et.getText().toString();

                // Only emptiness and equality are checked here; no length rule is applied on this
                // screen.
                if(newPwdStr.equals("")){
                    toast.initToast("请输入新密码");
                }
                else{
                    EditText verify_password_et = (EditText)findViewById(R.id.verify_password_et);
                    String verifyPwdStr = verify_password_et.getText().toString();
                    if(!verifyPwdStr.equals(newPwdStr)) {
                        toast.initToast("新密码与确认密码不同");
                    }
                    else{
                        showProgressDialog(); //显示进度条
                        // The confirmation text is sent, which at this point equals the new
                        // password.
                        resetPwd(verifyPwdStr);

                    }

                }
            }
        });
    }
    private void showProgressDialog(){
        progressDialog.showDialog(); //显示进度条

        new Thread(){
            public void run() {
                long startTime = System.currentTimeMillis();
                Boolean freshCountDown = false;
                // Polls every 200 ms and leaves the loop only once at least 10000 ms have passed,
                // after about 50 polls. It does not stop when the request finishes, so
                // dismissDialog runs again even if a response already closed the dialog. An
                // interrupt is logged and polling continues.
                while (!freshCountDown) {
                    try{
                        Thread.sleep(200); //每200毫秒检查一次
                        long endTime = System.currentTimeMillis();
                        long time = endTime - startTime;
                        if (time >= timeOutInterval) {
                            progressDialog.dismissDialog();
                            freshCountDown = true;
                        }
                    }
                    catch (InterruptedException ex){
                        ex.printStackTrace();
                    }
                }
            }
        }.start();
    }
    private void resetPwd(String pwd){
        String url = "/appcontroller/forgetPwd";
        // The third argument is the toast text shown for any returnType other than success.
        jsonParser(url, pwd,"发送语音验证码失败");
    }

    private void jsonParser(final String url, final String pwd,final String wrongOutput){

        // Bound explicitly to the main looper, so handleMessage runs on the UI thread although
        // messages come from the worker.
        Handler handler = new Handler(getMainLooper()){
            @Override
            public void handleMessage(Message msg){
                super.handleMessage(msg);
                if(msg.what == 1){
                    // 关闭进度条
                    progressDialog.dismissDialog();
                    Intent in = new Intent(ResetPassword.this,LoginActivity.class);
                    // Clearing the task means Back from the login screen does not return to this
                    // one.
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(in);
                }
                else if(msg.what == -1){
                    progressDialog.dismissDialog();
                    toast.initToast("请检查网络连接");
                } else{
                    progressDialog.dismissDialog();
                    toast.initToast(wrongOutput);
                }
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                //获取资源中的域名地址信息
                String targetUrl = getResources().getString(R.string.webSite); //网站
                targetUrl += url;
                // Runs on the worker thread with the full URL, the password and the phone number
                // taken from the intent.
                String result=jsonHelper.resetPwdPOSTString(targetUrl,pwd,phoneNum);

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Only the exact value success gives code 1; any other returnType is 2. An
                    // unparseable reply, or one without returnType, gives -1.
                    String returnType = jsonObject.get("returnType").toString();
                    if(returnType.equals("success")){
                        message.what = 1;
                    }
                    else {
                        message.what = 2;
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
