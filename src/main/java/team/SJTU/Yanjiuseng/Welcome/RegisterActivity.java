/*
 * Collects a nickname, phone number and password on the registration screen, checks them locally,
 * then asks the server whether they are acceptable. A click copies the three inputs into instance
 * fields. A worker thread then posts them as a form and turns the reply's returnType into a
 * numeric code sent to a Handler. That handler either shows an error toast or, on success, saves
 * the fields to SharedPreferences, records nickname and phone through the JSON helper, and moves
 * to phone-code verification. The fields are written on click and read later by the worker and the
 * handler, so they must be filled before the thread starts.
 */
package team.SJTU.Yanjiuseng.Welcome;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.Registration.PersonalInfoCompletion.PersonalInfoJsonHelper;
import team.SJTU.Yanjiuseng.Registration.VerifyPhoneCodeActivity;

public class RegisterActivity extends Activity{

    //获取注册页面的数据
    private String regiName;
    /**
     * Filled by getAccountInfo on each click; read by GetJsonObject on the worker thread and by
     * the success branch of the handler.
     */
    private String regiPhoneNum;
    private String regiPwd;
    private Button registerButton;

    /**
     * Constructed with this when the activity object is built, and used only on registration
     * success to store the nickname and phone number.
     */
    private PersonalInfoJsonHelper jsonHelper = new PersonalInfoJsonHelper(this);
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        // Must come after setContentView, because verifyPhoneAndNickname looks up registerButton
        // in the inflated layout.
        verifyPhoneAndNickname();

    }

    /**
     * Each value is the field's current text, so an empty input gives an empty string, which the
     * click checks compare against.
     */
    private void getAccountInfo(){
        //获取account信息
        EditText nameET = (EditText)findViewById(R.id.register_nameEditText);
        regiName = nameET.getText().toString();
        EditText phoneET = (EditText)findViewById(R.id.register_phoneEditText);
        regiPhoneNum = phoneET.getText().toString();
        EditText pwdET = (EditText)findViewById(R.id.register_pwdEditText);
        regiPwd = pwdET.getText().toString();

    }
    //写入配置
    private void saveSettings() {
        //实例化SharedPreferences对象（参数1：存储文件名字  参数2：模式）
        SharedPreferences accountSharedPreferences = getSharedPreferences("accountInfo",
                Activity.MODE_PRIVATE);
        //实例化SharedPreferences.Editor对象
        SharedPreferences.Editor editor = accountSharedPreferences.edit();
        //用Key-Value方式保持数据
        editor.putString("name",regiName);
        editor.putString("phone",regiPhoneNum);
        // Together with the two keys above, this overwrites any earlier values in accountInfo;
        // commit writes synchronously, so the data is stored before the next screen starts.
        editor.putString("pwd",regiPwd);
        //提交数据;
        editor.commit();
    }
    /**
     * The Handler is created here, during onCreate on the main thread, so it is bound to the main
     * looper and its handleMessage runs on the UI thread, where toasts and activity starts are
     * made.
     */
    public void verifyPhoneAndNickname()
    {
        Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                super.handleMessage(msg);
                // Codes come from the worker below: 1 is success, 2 to 6 are the server's specific
                // rejections, and -1 is an unparseable reply. A returnType matching none of the
                // known strings leaves what at 0, which no branch handles, so nothing is shown.
                if(msg.what == 1){
                    saveSettings();
                    jsonHelper.write("register_nickName",regiName);
                    jsonHelper.write("register_phoneNum",regiPhoneNum);
                    Intent in = new Intent(RegisterActivity.this,VerifyPhoneCodeActivity.class);
                    in.putExtra("phoneNum",regiPhoneNum);
                    // NEW_TASK with CLEAR_TASK discards the existing task, so Back from the
                    // verification screen does not return here.
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(in);
                }
                else if(msg.what == 2) {
                    initToast("输入的手机号不存在");
                }
                else if(msg.what == 3) {
                    initToast("此手机号已经被注册掉");
                }
                else if(msg.what == 4) {
                    initToast("昵称已存在");
                }
                else if(msg.what == 5) {
                    initToast("昵称长度不能超过32个字符");
                }
                else if(msg.what == 6) {
                    initToast("密码长度必须6到32位");
                }
                else if(msg.what == -1) {
                    initToast("请检查网络连接");
                }
                else if(msg.what < 0) {
                    initToast("注册失败");
                }
            }
        };
        registerButton = (Button)findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取account信息
                getAccountInfo();

                // Checks run in order and stop at the first failure: empty nickname, then empty
                // phone, then a password shorter than 6 characters. For example, nickname "a" with
                // an empty phone shows only the phone message. The 32-character limits and the
                // phone format are judged by the server.
                if(regiName.equals("")){
                    initToast("昵称不能为空");
                }
                else if(regiPhoneNum.equals("")) {
                    initToast("手机号码不能为空");
                }
                else if(regiPwd.length()<6) {
                    initToast("密码长度不能小于6位");
                }
                else{
                    // The HTTP call runs off the UI thread, and its outcome reaches the UI only
                    // through handler.sendMessage.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Message message = new Message();
                            //发送注册请求
                            String result = null;
                            try {
                                result = GetJsonObject();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            try {
                                // An empty body, which GetJsonObject returns after a network
                                // error, or a reply without returnType, throws JSONException and
                                // becomes code -1, shown as a connection problem.
                                JSONObject jsonObject = new JSONObject(result);
                                String returnType = jsonObject.get("returnType").toString();
                                if(returnType.equals("success")){
                                    message.what = 1;
                                }
                                else if (returnType.equals("phoneFormatIncorrect")) {
                                    message.what = 2;
                                }
                                else if (returnType.equals("phoneExist")) {
                                    message.what = 3;
                                }
                                else if (returnType.equals("nicknameExist")) {
                                    message.what = 4;
                                }
                                else if (returnType.equals("nicknameLengthLimit")) {
                                    message.what = 5;
                                }
                                else if (returnType.equals("pwdLengthLimit")) {
                                    message.what = 6;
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
        });
    }

    /**
     * 获取到的JSON数据
     */
    private String GetJsonObject() throws UnsupportedEncodingException {

        //获取资源中的域名地址信息
        String targetUrl = getResources().getString(R.string.webSite); //网站
        // The endpoint path is appended to the base site address read from the string resources.
        targetUrl += "/appcontroller/verifyPhoneNicknamePwd";
        // 密码放在POST表单中发送，不出现在URL里
        List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
        valuePairs.add(new BasicNameValuePair("phone", regiPhoneNum));
        valuePairs.add(new BasicNameValuePair("nickname", regiName));
        valuePairs.add(new BasicNameValuePair("pwd", regiPwd));

        DefaultHttpClient client = new DefaultHttpClient();   //创建 HttpClient
        HttpPost post = new HttpPost(targetUrl);  //创建HttpPost 对象
        // The fields are sent form-encoded as UTF-8, so a non-ASCII nickname or password is
        // carried intact.
        post.setEntity(new UrlEncodedFormEntity(valuePairs, "utf-8"));

        StringBuilder sb = new StringBuilder();

        // 使用Post方式发送数据
        try {
            HttpResponse response = client.execute(post);

            //获取响应输入流
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                //获取响应内容
                BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                try {
                    String line;
                    while((line = reader.readLine()) != null)
                    {
                        // Each line gets a trailing newline, so the body {"returnType":"success"}
                        // comes back as that text plus "\n", which JSONObject accepts as trailing
                        // whitespace.
                        sb.append(line + "\n");
                    }
                } finally {
                    reader.close();
                }
            }
        } catch (IOException e) {
            // On an I/O failure the method still returns whatever was read, often an empty string,
            // instead of throwing.
            e.printStackTrace();
        } finally {
            // Runs after success or failure and releases the connections of this client, since a
            // new client is built for every call.
            client.getConnectionManager().shutdown();
        }
        return sb.toString();
    }

    //跳转到登录页面
    public void login(View v)
    {
        // Opens login on top of this screen without clearing the task, unlike the success path.
        // The View parameter lets it serve as a click callback.
        Intent in = new Intent(this, LoginActivity.class);
        startActivity(in);
    }
    /**
     * Shows the text in a long, centred toast built from the custom toast_layout, whose
     * toast_message view holds the text.
     */
    private void initToast(String toastText){
        View toastContainerView = this.getLayoutInflater().inflate(R.layout.toast_layout, null);//自定义Toast的布局
        TextView message = (TextView)toastContainerView.findViewById(R.id.toast_message);//对布局内的文本进行设置
        message.setText(toastText);
        Toast toastStart = new Toast(this);//创建Toast对象
        toastStart.setGravity(Gravity.CENTER, 0, 0);//设置Toast的位置
        toastStart.setDuration(Toast.LENGTH_LONG);//设置显示时间
        toastStart.setView(toastContainerView);//将布局加载到Toast的View中
        //显示Toast
        toastStart.show();
    }
}
