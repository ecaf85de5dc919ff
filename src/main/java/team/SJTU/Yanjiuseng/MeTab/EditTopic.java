/*
 * Fills an edit form from the fragment arguments, URL-decoding title and content, and on send
 * collects the form into name-value pairs that a worker thread posts with the stored session
 * cookie. The reply's returnType becomes a message code, and a Handler on the main looper turns
 * that code into a toast, closing the screen only on success. The topic id read in onCreateView is
 * the only state carried from display to send.
 */
package team.SJTU.Yanjiuseng.MeTab;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import team.SJTU.Yanjiuseng.Helper.CustomToast;
import team.SJTU.Yanjiuseng.R;

/**
 * Edits one of the user's topics: the arguments "topicId", "title", "content" (URL-encoded, as
 * topics are stored), "anonymous" and "share" ("1" or "0") fill the form, and sending posts the
 * changed topic to editTopic, the content URL-encoded again.
 */
public class EditTopic extends Fragment {
    /**
     * Root of the inflated form; editTopic reads the current field values from it at send time,
     * and onCreateView sets it before either button listener is attached.
     */
    private View editTopicView;
    private String topicId;
    private CustomToast toast = new CustomToast(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        editTopicView = inflater.inflate(R.layout.fragment_edit_topic, container, false);
        Bundle args = getArguments();
        topicId = args.getString("topicId");
        ((EditText) editTopicView.findViewById(R.id.et_title)).setText(decode(args.getString("title")));
        ((EditText) editTopicView.findViewById(R.id.et_content)).setText(decode(args.getString("content")));
        ((CheckBox) editTopicView.findViewById(R.id.anonymous_cb)).setChecked("1".equals(args.getString("anonymous")));
        ((CheckBox) editTopicView.findViewById(R.id.share_cb)).setChecked("1".equals(args.getString("share")));
        createBackBtn();
        createSendBtn();
        return editTopicView;
    }

    /**
     * Returns the text URL-decoded as UTF-8, so "a%20b" and "a+b" both become "a b"; if decoding
     * throws, as on a malformed escape like "%zz", the raw text is returned, and a missing
     * argument gives back null.
     */
    private String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    private void createBackBtn() {
        ImageView backBtn = (ImageView) editTopicView.findViewById(R.id.backbtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    private void createSendBtn() {
        TextView sendBtn = (TextView) editTopicView.findViewById(R.id.sendBtn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editTopic();
            }
        });
    }

    private void editTopic() {
        // Pairs are collected on the UI thread, where the views may be read, and handed to the
        // worker as a final list.
        final List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
        valuePairs.add(new BasicNameValuePair("topicId", topicId));
        // The title goes as typed, but the content is URL-encoded here and then again by
        // UrlEncodedFormEntity, so it travels encoded twice.
        valuePairs.add(new BasicNameValuePair("title", ((EditText) editTopicView.findViewById(R.id.et_title)).getText().toString()));
        try {
            valuePairs.add(new BasicNameValuePair("content", URLEncoder.encode(((EditText) editTopicView.findViewById(R.id.et_content)).getText().toString(), "UTF-8")));
        } catch (IOException e) {
            // If encoding throws, the content pair is left out and the request is still sent.
            e.printStackTrace();
        }
        valuePairs.add(new BasicNameValuePair("share", ((CheckBox) editTopicView.findViewById(R.id.share_cb)).isChecked() ? "1" : "0"));
        valuePairs.add(new BasicNameValuePair("anonymous", ((CheckBox) editTopicView.findViewById(R.id.anonymous_cb)).isChecked() ? "1" : "0"));
        // Session cookie from the cookieStore preferences; an empty string when none was saved.
        final String cookieStr = getActivity().getSharedPreferences("cookieStore", Context.MODE_PRIVATE).getString("cookie", "");
        final String targetUrl = getResources().getString(R.string.webSite) + "/appcontroller/editTopic";
        final Handler handler = new Handler(getActivity().getMainLooper()) {
            public void handleMessage(Message msg) {
                // A screen left before the reply has nothing left to close.
                if (getActivity() == null) {
                    return;
                }
                // Codes: 1 is success and 2 is not logged in; anything else is a failure,
                // including 0 for an unrecognised returnType and -1 for a network or parse error.
                if (msg.what == 1) {
                    toast.initToast("修改成功");
                    getFragmentManager().popBackStack();
                } else if (msg.what == 2) {
                    toast.initToast("请登录学术圈");
                } else {
                    toast.initToast("修改话题失败");
                }
            }
        };
        new Thread(new Runnable() {
            public void run() {
                // A fresh Message has what 0, so a returnType other than success or notLogin
                // reaches the handler as 0 and shows the failure toast.
                Message message = new Message();
                try {
                    HttpPost post = new HttpPost(targetUrl);
                    post.setHeader("Cookie", cookieStr);
                    post.setEntity(new UrlEncodedFormEntity(valuePairs, "UTF-8"));
                    // A blocking call, which is why it runs on this worker thread rather than the
                    // main thread.
                    String result = EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity(), "UTF-8");
                    String returnType = new JSONObject(result).get("returnType").toString();
                    if (returnType.equals("success")) {
                        message.what = 1;
                    } else if (returnType.equals("notLogin")) {
                        message.what = 2;
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                handler.sendMessage(message);
            }
        }).start();
    }
}
