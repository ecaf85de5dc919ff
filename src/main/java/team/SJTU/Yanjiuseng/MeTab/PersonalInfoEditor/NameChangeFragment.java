/*
 * Lets the user type a new name, sends it to the server and stores it locally once the server
 * replies with success. On view creation the name stored in the internal file "name" becomes the
 * input's hint, so the field itself starts empty. Save checks the typed text; a worker thread then
 * sends it URL-encoded to /appcontroller/changeUserInfo with the stored cookie and posts the
 * outcome to a main-thread Handler. Only on success are the "name" and "userLoginName" files
 * written and the screen closed; otherwise a toast is shown or nothing happens.
 */
package team.SJTU.Yanjiuseng.MeTab.PersonalInfoEditor;

import android.content.Context;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.R;

public class NameChangeFragment extends Fragment {
    private View nameChangeView;
    private String user_name;
    private String cookieStr;
    /**
     * Never null, because read returns "" on failure.
     */
    private String preName;
    private ImageView cancelBtn;
    private TextView saveBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        nameChangeView = inflater.inflate(R.layout.name_change, container, false);
        getPreName();
        setName();
        createCancelButton();
        createSaveButton();
        return nameChangeView;
    }
    private void getPreName(){
        preName = read("name");
    }
    /**
     * Writes the same name to two files, "name" and "userLoginName"; called only after the server
     * reports success.
     */
    private void updateName(){
        write("name",user_name);
        write("userLoginName",user_name);
    }
    private void setName(){
        EditText name_ET = (EditText) nameChangeView.findViewById(R.id.name_change_name_ET);
        // The text "null" is treated like no name, so in either case the hint is left as it is.
        if (!preName.equals("") && !preName.equals("null"))
            name_ET.setHint(preName);
    }
    public void createCancelButton(){
        cancelBtn = (ImageView) nameChangeView.findViewById(R.id.button_nameChange_cancel);
        cancelBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaves without sending or writing anything.
                        getFragmentManager().popBackStack();
                    }
                }
        );
    }
    public void createSaveButton(){
        saveBtn =(TextView) nameChangeView.findViewById(R.id.button_nameChange_save);
        saveBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText rb = (EditText) nameChangeView.findViewById(R.id.name_change_name_ET);
                        // The hint is not part of getText, so tapping Save without typing gives ""
                        // and the fill-in toast, not the old name.
                        user_name = rb.getText().toString();

                        // Only the exact texts "null" and "" are refused; text made only of spaces
                        // passes and is sent.
                        if (user_name.equals("null")){
                            initToast("姓名不能为null");
                        } else if (user_name.equals("")){
                            initToast("请填写姓名");
                        } else {
                            final Handler handler = new Handler(){
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    // A screen left before the reply has nothing left to close.
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    // Local files change only after the server reports success, so
                                    // a failed request leaves the stored name unchanged.
                                    if (msg.what==1){
                                        updateName();
                                        getFragmentManager().popBackStack();
                                    }else if (msg.what==2){
                                        initToast("请登陆学术圈");
                                    } else if (msg.what < 0){
                                        initToast("登陆失败");
                                    }
                                }
                            };
                            new Thread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Message message = new Message();
                                            String result = null;
                                            try {
                                                // UTF-8 is a charset every Java platform must
                                                // support, so URLEncoder does not throw here in
                                                // practice.
                                                result = GetJsonObject();
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                            try {
                                                JSONObject jsonObject = new JSONObject(result);
                                                String returnType = jsonObject.get("returnType").toString();

                                                // Any other returnType leaves what at 0; the handler
                                                // then does nothing and the screen stays open.
                                                if (returnType.equals("success")){
                                                    message.what = 1;
                                                } else if (returnType.equals("notLogin")){
                                                    message.what = 2;
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                message.what = -1; // 解析失败
                                            }
                                            handler.sendMessage(message);
                                        }
                                    }
                            ).start();
                        }

                    }
                }
        );
    }
    private void getCookie(){
        SharedPreferences preferences = getActivity().getSharedPreferences("cookieStore", Context.MODE_PRIVATE);
        // Empty when no cookie is stored, so the request then carries an empty Cookie header.
        cookieStr  = preferences.getString("cookie","");
    }
    /**
     * Runs on the worker thread. user_name is URL-encoded as UTF-8 before it goes into the query:
     * for example, Li Lei becomes Li+Lei, and keyword=name&val=Li+Lei is sent. The body comes back
     * line by line with newlines; after an IOException it is partial or empty and fails parsing as
     * what -1.
     */
    private String GetJsonObject() throws UnsupportedEncodingException {
        getCookie();
        String targetUrl=getResources().getString(R.string.webSite);
        targetUrl += "/appcontroller/changeUserInfo?keyword=name&val="+ URLEncoder.encode(user_name, "UTF-8");
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(targetUrl);
        StringBuilder builder = new StringBuilder();
        try {
            /*增添cookie*/
            httpGet.setHeader("Cookie", cookieStr);
            HttpResponse httpResponse  = httpClient.execute(httpGet);
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null){
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(entity.getContent()));
                String line = null;
                while ((line = bufferedReader.readLine()) != null){
                    builder.append(line+"\n");
                }
                bufferedReader.close();
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        return builder.toString();
    }
    private void initToast(String toastText){
        // Needs an attached activity. The Save handler returns before reaching this when
        // getActivity is null, and the two input toasts run from a click on the live screen.
        View toastRoot = getActivity().getLayoutInflater().inflate(R.layout.toast_layout,null);
        TextView message = (TextView)toastRoot.findViewById(R.id.toast_message);
        message.setText(toastText);
        Toast toastStart = new Toast(getActivity().getApplicationContext());
        toastStart.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL,0,0);
        toastStart.setDuration(Toast.LENGTH_LONG);
        toastStart.setView(toastRoot);
        toastStart.show();
    }
    /**
     * Returns the file text, or "" on any exception, including a missing file (the profile not
     * fetched yet), for which setName shows no stored name.
     */
    public String read(String fileName){

        try{
            FileInputStream inStream = this.getActivity().openFileInput(fileName);
            // Reads in 1024-byte chunks, decoding each one separately with the platform default
            // charset.
            byte[] buffer = new byte[1024];
            int hasRead = 0;
            StringBuilder sb = new StringBuilder();
            while((hasRead = inStream.read(buffer)) != -1){
                sb.append(new String(buffer,0,hasRead));
            }

            inStream.close();
            return sb.toString();
        }catch(Exception e){
            e.printStackTrace();
        }

        return "";
    }
    /**
     * Replaces the whole file; a null msg writes nothing and keeps any old file.
     */
    public void write(String fileName, String msg){
        if(msg != null){
            try{
                FileOutputStream fos = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
                fos.write(msg.getBytes());
                fos.close();
            }catch(Exception e){
                e.printStackTrace();
            }

        }
    }
}
