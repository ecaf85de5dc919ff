/*
 * Collects the old, new and confirmation passwords, checks them locally, then sends the change to
 * the server and reacts to its answer. The save click copies the three inputs into member strings.
 * A background thread then posts them, with the stored login cookie, to the changePwd endpoint.
 * That thread maps the JSON returnType to a message code and hands it to a Handler created on the
 * UI thread, so toasts and the back stack pop happen there. Only on success is the new password
 * written to the userInfo preferences.
 */
package team.SJTU.Yanjiuseng.MeTab.Safety;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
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

//密码修改界面
public class PasswordChangeFragment extends Fragment {
    private View pwdChangeView;//密码修改视图

    private ImageView cancelBtn;//返回按钮
    private TextView saveBtn;//保存按钮
    /**
     * These three strings are written on the UI thread by getThreePwds and then read by the worker
     * thread when it builds the request.
     */
    private String oldPwd;//旧密码
    private String newPwd;//新密码
    private String confirmPwd;//确认密码
    /**
     * Refilled by getCookie from the cookieStore preferences just before each request; it stays
     * empty when no cookie was saved.
     */
    private String cookieStr = "";//登陆的cookie

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pwdChangeView = inflater.inflate(R.layout.password_change,container,false);
        createCancelButton();
        createSaveButton();
        return pwdChangeView;
    }

    public void createCancelButton(){
        cancelBtn = (ImageView) pwdChangeView.findViewById(R.id.button_password_change_back);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Called only after the server reports success, so the locally stored password changes
     * together with the server's.
     */
    private void updatePwd(){
        //声明SharedPreferences
        SharedPreferences accountSharedPreferences = getActivity().getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
        //获取SharedPreferences的编辑器，以便对SharedPreferences进行写操作
        SharedPreferences.Editor editor = accountSharedPreferences.edit();
        //向editor中写入新密码
        editor.putString("pwd",newPwd);
        // commit writes synchronously on the calling thread, which is the UI thread here.
        editor.commit();
    }

    /**
     * Must run at the start of every save click so that the checks and the request use the current
     * input rather than values from an earlier attempt.
     */
    private void getThreePwds(){
        EditText old_et = (EditText)pwdChangeView.findViewById(R.id.pwd_change_oldpwd);
        oldPwd = old_et.getText().toString();
        EditText new_et = (EditText)pwdChangeView.findViewById(R.id.pwd_change_newpwd);
        newPwd = new_et.getText().toString();
        EditText confirm_et = (EditText)pwdChangeView.findViewById(R.id.pwd_change_confirmpwd);
        confirmPwd = confirm_et.getText().toString();
    }

    public void createSaveButton(){
        saveBtn = (TextView) pwdChangeView.findViewById(R.id.button_password_change_save);

        //保存按钮点击事件
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getThreePwds();
                // Each field needs at least 6 characters; for example, an old password of 5
                // characters stops here with a toast even if the other two are valid.
                if(oldPwd.length()<6 || newPwd.length()<6 || confirmPwd.length()<6) {
                    initToast("密码不能小于6位");
                    return;
                }
                // The checks run in order and show at most one toast per click: identical old and
                // new passwords are rejected before the confirmation is compared.
                if (oldPwd.equals(newPwd))
                    initToast("新密码和旧密码相同");
                else if(!newPwd.equals(confirmPwd))
                    initToast("新密码和确认密码不相同");
                else {
                    // Created inside the click on the UI thread, so handleMessage also runs there
                    // and may touch views and the fragment manager.
                    final Handler handler = new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // A screen left before the reply has nothing left to close.
                            if (getActivity() == null) {
                                return;
                            }
                            // Codes come from the worker thread: 1 is success, 2 is a wrong old
                            // password, 3 is not logged in, and a negative code means the reply
                            // could not be parsed; 0, left when returnType is unrecognised, shows
                            // nothing.
                            if(msg.what == 1){
                                // The new password is stored first, then the screen pops back to
                                // account safety.
                                updatePwd();
                                getFragmentManager().popBackStack();
                            }
                            else if(msg.what == 2){
                                initToast("原密码不正确");
                            }
                            else if(msg.what == 3){
                                initToast("密码不正确");
                            }
                            else if(msg.what < 0){
                                initToast("登录失败");
                            }
                        }
                    };

                    // The network call is kept off the UI thread; the thread only produces a code,
                    // and the handler does all UI work.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Message message = new Message();
                            String result = GetJsonObject();
                            try {
                                // An empty string, which GetJsonObject returns when the request
                                // throws IOException, fails to parse here and ends up as code -1.
                                JSONObject jsonObject = new JSONObject(result);
                                // get throws JSONException when returnType is absent, which also
                                // yields -1.
                                String returnType = jsonObject.get("returnType").toString();
                                if (returnType.equals("success")) {
                                    message.what = 1;
                                } else if (returnType.equals("oldPwdIncorrect")) {
                                    message.what = 2;
                                } else if (returnType.equals("notLogin")) {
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
        });
    }
    private void getCookie(){
        SharedPreferences cookieSP = getActivity().getSharedPreferences("cookieStore", Activity.MODE_PRIVATE);
        cookieStr = cookieSP.getString("cookie", "");
    }

    private String GetJsonObject() {
        getCookie();
        // The base address comes from the webSite string resource, and the endpoint path is
        // appended to it.
        String targetUrl = getResources().getString(R.string.webSite);
        targetUrl += "/appcontroller/changePwd";
        // 新旧密码放在POST表单中发送，不出现在URL里
        List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
        valuePairs.add(new BasicNameValuePair("oldPwd", oldPwd));
        valuePairs.add(new BasicNameValuePair("newPwd", newPwd));

        //用于存储读取返回的jason文件
        DefaultHttpClient client = new DefaultHttpClient();
        // A fresh client is made for each call and holds no cookies of its own, so the saved
        // session cookie is set by hand below.
        HttpPost post = new HttpPost(targetUrl);
        StringBuilder sb = new StringBuilder();
        try {
            post.setHeader("Cookie", cookieStr);
            // Form values are URL-encoded as UTF-8 so that non-ASCII characters in passwords are
            // sent intact.
            post.setEntity(new UrlEncodedFormEntity(valuePairs, "UTF-8"));
            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(entity.getContent()));
                String line;
                // read remaining lines
                while ((line = br.readLine()) != null) {
                    // Each line gets its newline back; JSON parsing treats it as whitespace.
                    sb.append(line + "\n");
                }
                br.close();
            }
        } catch (IOException e) {
            // On failure, whatever was read so far is returned, often nothing, and the caller
            // treats unparseable text as code -1.
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Shows a long, centred toast built from the custom toast_layout view; it needs an attached
     * activity, which the handler checks before calling it.
     */
    private void initToast(String toastText){
        View toastRoot = getActivity().getLayoutInflater().inflate(R.layout.toast_layout, null);
        TextView message = (TextView) toastRoot.findViewById(R.id.toast_message);
        message.setText(toastText);
        Toast toastStart = new Toast(getActivity().getApplicationContext());
        toastStart.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        toastStart.setDuration(Toast.LENGTH_LONG);
        toastStart.setView(toastRoot);
        toastStart.show();
    }
}
