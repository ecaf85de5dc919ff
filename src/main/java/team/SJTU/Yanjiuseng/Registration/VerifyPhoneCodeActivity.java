/*
 * Verifies the phone number passed in as the phoneNum extra before moving on to major selection.
 * Tapping the countdown button makes GetJsonObject create a new six-digit code and send it with
 * the phone number to the server's SMS endpoint on a worker thread. The result comes back through
 * a main-thread Handler, which starts a 60-second TimeCount that locks the button. The
 * GridPasswordView enables the finish button only when every cell is filled, and choosingMajor
 * opens MajorChoosingActivity only if the entry equals the last code. Pressing back twice within
 * two seconds ends the process.
 */
package team.SJTU.Yanjiuseng.Registration;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jungly.gridpasswordview.GridPasswordView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.R;

/**
 * 验证手机号码, 跳转页面至专业选择
 * 为了获取手机验证码, 先要向服务器请求验证码
 */
public class VerifyPhoneCodeActivity extends Activity {

    private String phoneNum; // 手机号码
    private TimeCount time; // 倒计时重复获取验证码
    private Button countdownButton, finishButton; // 倒计时按钮, 完成按钮
    private GridPasswordView pwd_View; // 密码输入框
    /**
     * Replaced on every countdown click, even when the request then fails; starts as "".
     */
    private String randomVerifyCode; // 6位数字验证随机生成
    /**
     * 60000 ms in total with 1000 ms ticks gives about sixty button updates.
     */
    private int COUNTDOWNTIME = 60 * 1000; // 倒计时 60s
    private int INTERVALTIME = 1000; // 倒计时间隔 1s
    private TextView tv;

    /**
     * Time of the last back press; starting at 0 makes the first press always show the hint.
     */
    private long exitTime = 0; // 双击退出
    private long interval = 2000; // 双击退出时间控制

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.verifyphonecode);

        randomVerifyCode = ""; // 验证码初始化
        finishButton = (Button) findViewById(R.id.button_verify_finish); //完成按钮
        phoneNum = getIntent().getStringExtra("phoneNum");

        updateWelcomeTitle(); // 更新提示文字
        verifyingPhoneCodeButton(); // 点击获取验证码按钮
        addPasswordView(); // 添加密码输入框

    }

    /**
     * Missing keys default to "", so the toast may show only spaces.
     */
    public void getAccountInfo(){
        //获取保存的数据
        SharedPreferences getAccountInfo =getSharedPreferences("accountInfo",MODE_PRIVATE);

        String name = getAccountInfo.getString("name","");
        String phone = getAccountInfo.getString("phone","");
        String pwd = getAccountInfo.getString("pwd","");

        Toast.makeText(getApplicationContext(),name + " " + phone +" "+ pwd,Toast.LENGTH_SHORT).show();
    }


    public void updateWelcomeTitle(){
        TextView tv = (TextView) findViewById(R.id.tv_verify);

        tv.setText("点击按钮，短信验证码将发送至 " + phoneNum + " 请注意查收");

    }

    public void addPasswordView(){

        pwd_View = (GridPasswordView) findViewById(R.id.pswView); // 密码输入框
        // Any edit greys out and disables the finish button; onMaxLength enables it again once
        // every cell is filled.
        pwd_View.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            public void onChanged(String psw) {
                finishButton.setBackgroundColor(getResources().getColor(R.color.darkGrey));
                finishButton.setClickable(false); // 改变完成按钮
            }

            public void onMaxLength(String psw) {
                finishButton.setBackgroundColor(getResources().getColor(R.color.welcomeGreen));
                finishButton.setClickable(true); // 改变完成按钮
            }
        });
        pwd_View.togglePasswordVisibility(); // 密码可见
    }

    /**
     * Compares strings, so leading zeros count: "012345" does not match "12345". Before any code
     * is requested, randomVerifyCode is "", and a full entry never equals it.
     */
    public void choosingMajor(View v){
        String inputPwd = pwd_View.getPassWord();
        if(inputPwd.equals(randomVerifyCode)) {
            Intent in = new Intent(VerifyPhoneCodeActivity.this, MajorChoosingActivity.class);
            startActivity(in);
        } else {
            Toast.makeText(getApplicationContext(),"验证码不正确 ",Toast.LENGTH_SHORT).show();
        }
    }




    public void verifyingPhoneCodeButton() {

        final Handler handler = new Handler() { //定义handler
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Any outcome other than 1 re-enables the button for a retry; on 1, TimeCount
                // keeps it locked instead.
                if (msg.what != 1) {
                    countdownButton.setClickable(true); // 请求未成功, 允许再次点击
                }
                if (msg.what == 1) {
                    Toast.makeText(getApplicationContext(),"正在发送短信验证码，请保持您的手机开机 ",Toast.LENGTH_SHORT).show();
                    // Cancels the running timer so two timers never update the same button.
                    if (time != null) {
                        time.cancel();
                    }
                    time = new TimeCount(COUNTDOWNTIME, INTERVALTIME); // 构造对象
                    time.start(); // 开始计时
                } else if(msg.what == 2){
                    initToast("请检查您的手机号是否正常");
                } else if(msg.what == 3){
                    initToast("此手机号今天申请的次数超过最大限制，请改日再注册");
                } else if(msg.what == -1){
                    initToast("请检查网络连接");
                } else if(msg.what < 0) {
                    initToast("发送验证码失败");
                }
            }
        };

        countdownButton = (Button) findViewById(R.id.btn_countdown); // 倒计时按钮实例化
        countdownButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { // 按钮回调函数
                // Blocks repeat taps until the handler decides the next state.
                countdownButton.setClickable(false); // 等待服务器返回期间禁止重复点击
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        // Runs on the worker thread because GetJsonObject does blocking network
                        // I/O.
                        String result = GetJsonObject();
                        try {
                            // After an IOException GetJsonObject returns "", which fails to parse
                            // and becomes code -1.
                            String returnType = new JSONObject(result).get("returnType").toString();
                            if (returnType.equals("success")) {
                                message.what = 1;
                            } else if(returnType.equals("error")){
                                message.what = 2;
                            } else if(returnType.equals("daylimit")){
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
        });

    }


    /**
     * Regenerates randomVerifyCode, then sends a GET and returns the reply body as text, or "" if
     * nothing was read.
     */
    private String GetJsonObject() {

        // 先生成随机验证码
        SecureRandom random = new SecureRandom();
        randomVerifyCode = ""; //需注意结果是字符串
        // Six digits, each 0–9; string building keeps a leading zero, e.g. "047193".
        randomVerifyCode += random.nextInt(10);
        for (int i = 0; i < 5; i++) {
            randomVerifyCode += random.nextInt(10);
        }

        // 先获取生成想要请求的服务器URL
        String targetUrl = getResources().getString(R.string.webSite);
        targetUrl += "/SendVerifyCodeByMessage?code=" + randomVerifyCode + "&phone=" + phoneNum;

        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(targetUrl);

        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            HttpResponse httpResponse = client.execute(get);

            HttpEntity resEntity = httpResponse.getEntity();
            if (resEntity != null) {
                br = new BufferedReader(new InputStreamReader(resEntity.getContent()));
                String line = "";
                while ((line = br.readLine()) != null) {
                    // Lines are rejoined with "\n"; an IOException mid-read returns the lines
                    // already read.
                    sb.append(line + "\n");
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            // A new client is made on every call and shut down here, whether or not the request
            // succeeded.
            client.getConnectionManager().shutdown();
        }

        return sb.toString();
    }


    /**
     * On each tick it keeps the button disabled and shows the seconds left; onFinish turns it back
     * into a "resend" button.
     */
    class TimeCount extends CountDownTimer { // 计时倒数

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() { // 完成计时之后做的事情
            countdownButton.setText("重新发送");
            countdownButton.setClickable(true);
            countdownButton.setBackgroundColor(getResources().getColor(R.color.skyblue));
            countdownButton.setTextColor(getResources().getColor(R.color.white));
        }

        @Override
        public void onTick(long millisUntilFinished) { // 次数递减
            countdownButton.setClickable(false);
            countdownButton.setBackgroundColor(getResources().getColor(R.color.darkGrey));
            // Integer division rounds down: 59400 ms left shows "59秒后重新发送验证码".
            countdownButton.setText( (millisUntilFinished / 1000) + "秒后重新发送验证码");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Example: the first press at 10000 ms sets exitTime; a second press at 11500 ms is
            // 1500 ms later, within 2000 ms, so the app exits.
            if ((System.currentTimeMillis() - exitTime) > interval) {
                initToast("再按一次退出程序");
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                // Ends the whole process, not just this activity.
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Shows msg in the custom toast_layout view, centred on screen and shown for the long
     * duration.
     */
    private void initToast(String msg)
    {
        View toast = getLayoutInflater().inflate(R.layout.toast_layout, null);
        final TextView toastmessage = (TextView) toast.findViewById(R.id.toast_message);
        toastmessage.setText(msg);
        Toast toastStart = new Toast(this); // 获取屏幕居中的Toast提示
        toastStart.setGravity(Gravity.CENTER, 0, 0);
        toastStart.setDuration(Toast.LENGTH_LONG);
        toastStart.setView(toast);
        toastStart.show();
    }

}
