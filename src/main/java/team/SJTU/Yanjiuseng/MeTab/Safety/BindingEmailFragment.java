/*
 * Reads the typed address when save is tapped, sends it as a query parameter on a worker thread
 * with the stored cookie, and lets a Handler on the UI thread act on the reply's returnType. The
 * address stays in the email field across the click, the request and the handler. On success the
 * handler writes it to the local file and pops the screen; not-logged-in and other outcomes show a
 * toast and keep the screen open.
 */
package team.SJTU.Yanjiuseng.MeTab.Safety;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.http.HttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;

import team.SJTU.Yanjiuseng.Helper.CustomToast;
import team.SJTU.Yanjiuseng.R;

/**
 * Binds an email to the account: bindEmail stores it as the user's "mail", and after a "success"
 * reply it goes to the local "mail" file that the profile screens keep.
 */
public class BindingEmailFragment extends Fragment {
    private View bindingEmailView;//绑定邮箱视图
    /**
     * Set on each save tap and read later by both the worker thread and the handler.
     */
    private String email;
    private CustomToast toast = new CustomToast(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bindingEmailView = inflater.inflate(R.layout.binding_email, container, false);
        createBackButton();
        createSaveButton();
        return bindingEmailView;
    }

    public void createBackButton() {
        ImageView backBtn = (ImageView) bindingEmailView.findViewById(R.id.button_binding_email_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    public void createSaveButton() {
        TextView saveBtn = (TextView) bindingEmailView.findViewById(R.id.button_binding_email_save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                email = ((EditText) bindingEmailView.findViewById(R.id.binding_email_ET)).getText().toString();
                // Created inside the click listener on the UI thread, so it is bound to the main
                // looper without naming it.
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // A screen left before the reply has nothing left to close.
                        if (getActivity() == null) {
                            return;
                        }
                        // 1 is success and 2 is not logged in; 0 for an unknown returnType and -1
                        // for a network or JSON error both show the failure toast.
                        if (msg.what == 1) {
                            write("mail", email);
                            getFragmentManager().popBackStack();
                        } else if (msg.what == 2) {
                            toast.initToast("请登录学术圈");
                        } else {
                            toast.initToast("绑定邮箱失败");
                        }
                    }
                };
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        try {
                            // Runs the blocking request; a body that is not JSON or lacks
                            // returnType throws JSONException and becomes -1.
                            String returnType = new JSONObject(GetJsonObject()).get("returnType").toString();
                            if (returnType.equals("success")) {
                                message.what = 1;
                            } else if (returnType.equals("notLogin")) {
                                message.what = 2;
                            }
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                            message.what = -1;
                        }
                        handler.sendMessage(message);
                    }
                }).start();
            }
        });
    }

    private String GetJsonObject() throws IOException {
        String cookieStr = getActivity().getSharedPreferences("cookieStore", Context.MODE_PRIVATE).getString("cookie", "");
        String targetUrl = getResources().getString(R.string.webSite);
        targetUrl += "/appcontroller/bindEmail?email=" + Uri.encode(email);
        HttpGet get = new HttpGet(targetUrl);
        get.setHeader("Cookie", cookieStr);
        HttpEntity entity = new DefaultHttpClient().execute(get).getEntity();
        return EntityUtils.toString(entity, "UTF-8");
    }

    /**
     * Replaces the named private file with the text; an IOException is only printed, so the screen
     * still closes.
     */
    public void write(String fileName, String msg) {
        try {
            FileOutputStream fos = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(msg.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
