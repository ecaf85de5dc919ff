/*
 * Lets the user set gender by tapping one of two rows, sends the choice to the server, and stores
 * it in the internal file "sex" once the server replies with success. On view creation it reads
 * that file, marks the matching row as checked and sets the gender field to match. Row taps change
 * only the field and the check images. Save maps the field to text, and a worker thread sends the
 * matching number to /appcontroller/changeUserInfo. A main-thread Handler writes the file and
 * leaves the screen only when returnType is success; otherwise it shows a toast or does nothing.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.R;

public class GenderChangeFragment extends Fragment {
    private View genderChangeView;
    /**
     * With no tap, Save sends the gender shown checked (see setRadioButtonChecked).
     */
    private int gender = 1;   // 男：1  女：2
    /**
     * Set from gender on each Save tap before the worker starts; read by GetJsonObject and, after
     * success, by updateSex.
     */
    private String user_sex;
    private String cookieStr;
    /**
     * Never null, because read returns "" on failure.
     */
    private String preSex;
    private ImageView cancelBtn;
    private TextView saveBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        genderChangeView = inflater.inflate(R.layout.gender_change, container, false);
        try {
            getPreSex();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Must run after getPreSex because it compares preSex, and before any Save because it may
        // set gender to 2.
        setRadioButtonChecked();
        createCancelButton();
        createSaveButton();
        createGenderChoosingImageView();
        return genderChangeView;
    }
    private void getPreSex() throws IOException {
        preSex= read("sex");
    }
    private void setRadioButtonChecked(){
        // Uses exact string comparison, so a stored value with extra characters matches neither
        // branch and falls to the last one, leaving gender at 1.
        if (preSex.equals("男")){
            ImageView rb = (ImageView) genderChangeView.findViewById(R.id.male_cb);
            rb.setBackground(getResources().getDrawable(R.drawable.check_true));

            ImageView ferb = (ImageView) genderChangeView.findViewById(R.id.female_cb);
            ferb.setBackground(getResources().getDrawable(R.drawable.check_false));

        } else if (preSex.equals("女")){
            gender = 2;
            ImageView rb = (ImageView) genderChangeView.findViewById(R.id.female_cb);
            rb.setBackground(getResources().getDrawable(R.drawable.check_true));

            ImageView merb = (ImageView) genderChangeView.findViewById(R.id.male_cb);
            merb.setBackground(getResources().getDrawable(R.drawable.check_false));
        } else {
            ImageView rb = (ImageView) genderChangeView.findViewById(R.id.male_cb);
            rb.setBackground(getResources().getDrawable(R.drawable.check_true));

            ImageView ferb = (ImageView) genderChangeView.findViewById(R.id.female_cb);
            ferb.setBackground(getResources().getDrawable(R.drawable.check_false));
        }
    }
    private void updateSex() throws IOException {
        write("sex",user_sex);
    }
    /**
     * Each row tap sets gender and swaps the two check images; nothing is sent or stored until
     * Save.
     */
    public void createGenderChoosingImageView(){
        RelativeLayout male_rl = (RelativeLayout) genderChangeView.findViewById(R.id.male_rl);
        male_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = 1;
                ImageView male_iv = (ImageView) genderChangeView.findViewById(R.id.male_cb);
                male_iv.setBackground(getResources().getDrawable(R.drawable.check_true));

                ImageView female_iv = (ImageView) genderChangeView.findViewById(R.id.female_cb);
                female_iv.setBackground(getResources().getDrawable(R.drawable.check_false));
            }
        });
        RelativeLayout female_rl = (RelativeLayout) genderChangeView.findViewById(R.id.female_rl);
        female_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = 2;
                ImageView female_iv = (ImageView) genderChangeView.findViewById(R.id.female_cb);
                female_iv.setBackground(getResources().getDrawable(R.drawable.check_true));

                ImageView male_iv = (ImageView) genderChangeView.findViewById(R.id.male_cb);
                male_iv.setBackground(getResources().getDrawable(R.drawable.check_false));
            }
        });
    }
    public void createCancelButton(){
        cancelBtn = (ImageView) genderChangeView.findViewById(R.id.button_gender_change_cancel);
        cancelBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaves without sending or writing; row taps changed only the gender
                        // field.
                        getFragmentManager().popBackStack();
                    }
                }
        );
    }
    public void createSaveButton(){
        saveBtn = (TextView) genderChangeView.findViewById(R.id.button_gender_change_save);
        saveBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // gender is only ever assigned 1 or 2 in this class, so user_sex is always
                        // set here before the request.
                        if (gender == 1){
                            user_sex = "男";
                        } else if (gender == 2){
                            user_sex = "女";
                        }

                        // Each tap makes a new Handler and thread, so repeated taps send repeated
                        // requests, and each reply is handled separately.
                        final Handler handler = new Handler(){
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                // A screen left before the reply has nothing left to close.
                                if (getActivity() == null) {
                                    return;
                                }
                                // The file is written only after the server reports success, so a
                                // failed request leaves the stored sex unchanged.
                                if (msg.what==1){
                                    try {
                                        updateSex();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                   getFragmentManager().popBackStack();
                                }else if (msg.what==2){
                                    initToast("请登录学术圈");
                                } else if (msg.what < 0){
                                    initToast("登录失败");
                                }
                            }
                        };
                        new Thread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Message message = new Message();
                                        String result = GetJsonObject();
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
        );
    }
    private void getCookie(){
        // Empty when no cookie is stored, so the request then carries an empty Cookie header.
        SharedPreferences preferences = getActivity().getSharedPreferences("cookieStore", Context.MODE_PRIVATE);
        cookieStr  = preferences.getString("cookie","");
    }
    /**
     * Runs on the worker thread. Converts user_sex to the number sent as val: 男 gives 1, 女 gives
     * 2, and anything else gives 3. For example, gender 2 gives user_sex 女, and the URL ends in
     * keyword=sex&val=2. The body comes back line by line with newlines; after an IOException the
     * text is partial or empty and fails parsing as what -1.
     */
    private String GetJsonObject(){
        getCookie();
        int val = 3;
        if (user_sex.equals("男")) {
            val = 1;
        } else if (user_sex.equals("女")){
            val = 2;
        }
        String targetUrl=getResources().getString(R.string.webSite);
        targetUrl += "/appcontroller/changeUserInfo?keyword=sex&val=" + val;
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
        // Needs an attached activity; the Save handler checks getActivity before calling this.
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
     * fetched yet), which setRadioButtonChecked shows as male.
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
