/*
 * Runs the second step of password recovery, in which the user proves they received the SMS code.
 * The phone number and expected code come in from ForgetPasswordWelcome, and a matching entry in
 * the grid opens ResetPassword with the phone number. A 60-second CountDownTimer keeps the resend
 * button locked. After it finishes, a click makes a new code, asks the server on a worker thread
 * to text it, then continues on the main looper. On success that code replaces the expected one
 * and the countdown restarts, so `time`, `randomVerifyCode` and `countdownButton` are shared
 * between the timer, the click handlers and the network callback.
 */
package team.SJTU.Yanjiuseng.Welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jungly.gridpasswordview.GridPasswordView;
import com.yuntongxun.kitsdk.ui.InviteFriendHelper.CustomToast;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.security.SecureRandom;

import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.ServiceTab.FoundationJsonHelper;

public class ForgetPassword extends Activity {

    /**
     * Both strings are overwritten in onCreate from the launching intent; randomVerifyCode is
     * later replaced only by a successful resend.
     */
    private String phoneNum = "";
    private String randomVerifyCode = "";
    /**
     * Total countdown of 60000 ms, ticking every 1000 ms, so the button text counts down roughly
     * from 59 to 0 seconds.
     */
    private int COUNTDOWNTIME = 1000 * 60;
    private int INTERVALTIME = 1000;
    private TimeCount time;
    private CustomToast toast = new CustomToast(this);
    private FoundationJsonHelper jsonHelper = new FoundationJsonHelper(this);
    private Button countdownButton;
    /**
     * Two back presses must fall within 2000 ms of each other to exit.
     */
    private long interval = 2000;
    private Button finishButton;
    private GridPasswordView pwd_View;
    private long exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        Intent intent = getIntent();
        phoneNum = intent.getStringExtra("phoneNum");
        randomVerifyCode = intent.getStringExtra("randomVerifyCode");

        finishButton = (Button)findViewById(R.id.button_verify_finish);
        // Listeners are attached before the timer starts, and the finish button's listener reads
        // pwd_View, which is assigned later in addPasswordView; no click can arrive before
        // onCreate returns.
        createFinisheBtn();

        countdownButton = (Button)findViewById(R.id.btn_countdown);
        createResendBtn();

        updateWelcomeTitle();
        addPasswordView();
        coundDown();
    }

    @Override
    protected void onDestroy() {
        // Stops pending ticks so onTick and onFinish do not touch this activity's buttons after it
        // is destroyed.
        if (time != null) {
            time.cancel();
        }
        super.onDestroy();
    }

    /**
     * 启动倒计时
     */
    private void coundDown(){
        // Cancelling any earlier timer first keeps two timers from fighting over the same button
        // text and clickability.
        if (time != null) {
            time.cancel();
        }
        time = new TimeCount(COUNTDOWNTIME, INTERVALTIME);
        time.start();
    }

    /**
     * 倒计时结束后，重新发送新的验证码至同一手机并重新倒计时
     */
    private void createResendBtn(){
        final Handler handler = new Handler(getMainLooper());
        countdownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countdownButton.setClickable(false); // 等待服务器返回期间禁止重复点击
                // Pads to six digits, for example 4217 becomes "004217", so the code always
                // matches the grid's full length.
                final String code = String.format("%06d", new SecureRandom().nextInt(1000000));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String result = jsonHelper.GetJsonObject(getResources().getString(R.string.webSite)
                                + "/SendVerifyCodeByMessage?code=" + code + "&phone=" + URLEncoder.encode(phoneNum));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A missing "returnType" or unparsable body throws
                                    // JSONException, which, like any value other than "success",
                                    // falls through to re-enable the button and show the failure
                                    // toast.
                                    if (new JSONObject(result).get("returnType").toString().equals("success")) {
                                        // The new code is adopted only after the server confirms,
                                        // so a failed resend leaves the previous code valid.
                                        randomVerifyCode = code;
                                        toast.initToast("正在发送短信验证码，请保持您的手机开机");
                                        // Restarting the countdown re-locks the button through
                                        // onTick; the button stays unclickable from the click
                                        // until the first tick.
                                        coundDown();
                                        return;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                countdownButton.setClickable(true); // 请求未成功, 允许再次点击
                                toast.initToast("发送短信验证码失败");
                            }
                        });
                    }
                }).start();
            }
        });
    }

    public void updateWelcomeTitle(){
        TextView tv = (TextView)findViewById(R.id.tv_verify);
        tv.setText("短信验证码已发送至" + phoneNum + "，请注意查收");
    }

    private void createFinisheBtn(){
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputPwd = pwd_View.getPassWord();
                // Compares against whichever code was last confirmed sent, either the one from the
                // intent or the latest resend.
                if (inputPwd.equals(randomVerifyCode)) {
                    Intent in = new Intent(ForgetPassword.this, ResetPassword.class);
                    in.putExtra("phoneNum", phoneNum);
                    // NEW_TASK together with CLEAR_TASK clears the current task, so back from the
                    // reset screen cannot return to this verification screen.
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(in);
                }
                else{
                    toast.initToast("验证码不正确");
                }
            }
        });
    }

    public void addPasswordView(){
        pwd_View = (GridPasswordView)findViewById(R.id.pswView);
        pwd_View.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            @Override
            public void onChanged(String s) {
                // Any edit that leaves the grid short of full length greys out and disables
                // finish; only onMaxLength turns it back on.
                finishButton.setBackgroundColor(getResources().getColor(R.color.darkGrey));
                finishButton.setClickable(false);
            }

            @Override
            public void onMaxLength(String s) {
                finishButton.setBackgroundColor(getResources().getColor(R.color.welcomeGreen));
                finishButton.setClickable(true);
            }
        });
        pwd_View.togglePasswordVisibility();
    }

    // 倒计时
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            countdownButton.setText("重新发送");
            countdownButton.setClickable(true);
            countdownButton.setBackgroundColor(getResources().getColor(R.color.welcomeGreen));
            countdownButton.setTextColor(getResources().getColor(R.color.white));
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Clickability is reapplied on every tick, which also re-locks the button right after
            // a resend restarts the timer.
            countdownButton.setClickable(false);
            countdownButton.setBackgroundColor(getResources().getColor(R.color.darkGrey));
            // Integer division truncates, so 59999 ms left shows as 59 seconds.
            countdownButton.setText(millisUntilFinished / 1000 + "秒后重新发送验证码");
        }
    }

    /**
     * 监听返回--是否退出程序
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press only records the time and shows a hint; a second press within 2000
        // ms finishes and ends the process. Either way the event is consumed.
        if(keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN){
            // 判断2次点击事件时间
            if((System.currentTimeMillis() - exitTime) > interval){
                toast.initToast("再按一次退出程序");
                exitTime = System.currentTimeMillis();
            }else{
                finish();
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
