/*
 * Wraps blocking HTTP calls that send the session cookie stored in the cookieStore preferences,
 * plus private file I/O and a custom toast. Each helper belongs to exactly one Activity or
 * Fragment, and context() resolves which one at each call. The endpoint methods only pair form
 * field names with values and pass them to post, which encodes them and goes through execute like
 * every GET.
 */
package team.SJTU.Yanjiuseng.Helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import team.SJTU.Yanjiuseng.R;

/**
 * 各JsonHelper共用的部分：带cookie的GET/POST请求、本地文件读写与自定义Toast.
 * 属于Activity或Fragment，Fragment的Context在使用时才取.
 */
public class JsonHelper {
    /**
     * Exactly one of activity and fragment is non-null, set by the chosen constructor.
     */
    private final Activity activity;
    private final Fragment fragment;

    public JsonHelper(Activity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public JsonHelper(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    private Context context() {
        // For a fragment this is getActivity(), which is null while the fragment is detached, so
        // every call needing a context should happen only while it is attached.
        return activity != null ? activity : fragment.getActivity();
    }

    private String getCookie() {
        // Without a stored cookie the header is sent as "".
        return context().getSharedPreferences("cookieStore", Context.MODE_PRIVATE).getString("cookie", "");
    }

    /**
     * 带cookie发送GET请求，返回响应文本；请求失败返回""
     */
    public String GetJsonObject(String url) {
        return execute(new HttpGet(url));
    }

    /**
     * 带cookie以表单POST参数（名、值交替），返回响应文本；请求失败返回""
     */
    protected String post(String url, String... namesAndValues) {
        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Arguments are taken as name, value pairs; an odd trailing name is dropped, so ("id",
        // "7", "type") sends only id=7.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            params.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        }
        try {
            // Fields are form-encoded as UTF-8; UnsupportedEncodingException is an IOException,
            // hence the catch.
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return execute(httpPost);
    }

    // 学术圈动态与话题的操作：联系人、学术圈与话题页面都会发送
    /** 点赞或取消点赞学术圈动态 */
    public String likePOSTString(String url, String id, String type) {
        return post(url, "id", id, "type", type);
    }

    /** 评论学术圈动态 */
    public String commentPOSTString(String url, String content, String id) {
        return post(url, "content", content, "id", id);
    }

    /** 回复学术圈动态中phone的评论 */
    public String replyPOSTString(String url, String content, String id, String phone) {
        return post(url, "content", content, "id", id, "phone", phone);
    }

    /** 收藏学术圈动态 */
    public String collectPOSTString(String url, String id) {
        return post(url, "id", id);
    }

    /** 删除学术圈动态 */
    public String deleteAcademicPOSTString(String url, String id) {
        return post(url, "id", id);
    }

    /** 点赞话题评论 */
    public String likeTopicCommentPOSTString(String url, String id, String type) {
        return post(url, "id", id, "type", type);
    }

    /** 收藏或分享话题 */
    public String collect_sharePOSTString(String url, String topicId) {
        return post(url, "topicId", topicId);
    }

    /** 评论话题，commentId为所回复的评论 */
    public String commentTopicPOSTString(String url, String topicId, String commentId, String content) {
        return post(url, "topicId", topicId, "commentId", commentId, "content", content);
    }

    /** 以逗号连接列表中的各项 */
    protected static String join(List<?> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    /**
     * Blocking network call, which Android forbids on the main thread; callers must run it in the
     * background.
     */
    private String execute(HttpRequestBase request) {
        StringBuilder strBuilder = new StringBuilder();
        // A new client per request, with 3000 ms limits both for connecting and for waiting on
        // data.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
        try {
            request.setHeader("Cookie", getCookie());
            HttpResponse httpResponse = httpClient.execute(request);
            HttpEntity entity = httpResponse.getEntity();
            // A response without a body yields "", and the HTTP status is never checked, so error
            // pages come back as text too.
            if (entity != null) {
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
                try {
                    String line;
                    while ((line = bufReader.readLine()) != null) {
                        // Each line is stored with "\n", so the result always ends with a newline
                        // and CRLF bodies come back with LF.
                        strBuilder.append(line + "\n");
                    }
                } finally {
                    bufReader.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The whole body goes to the verbose log on every call.
        Log.v("debug", strBuilder.toString());
        return strBuilder.toString();
    }

    /**
     * 带cookie获取图片；没有内容返回null，请求失败抛出IOException
     */
    public Bitmap getHttpGetBitmap(String url) throws IOException {
        // Unlike execute, this client keeps the default timeouts.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeader("Cookie", getCookie());
        HttpEntity entity = httpClient.execute(httpGet).getEntity();
        if (entity == null) {
            return null;
        }
        InputStream in = entity.getContent();
        // BitmapFactory returns null when the bytes cannot be decoded, so callers can get null
        // here as well as for an empty body.
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        in.close();
        return bitmap;
    }

    /**
     * 读入文本，失败返回null
     */
    public String read(String filename) {
        try {
            // Reads from the app's private files directory; a missing file is caught like any
            // other failure and yields null.
            FileInputStream inStream = context().openFileInput(filename);
            byte[] buffer = new byte[1024];
            int length;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((length = inStream.read(buffer)) != -1) {
                bos.write(buffer, 0, length);
            }
            inStream.close();
            // Decoded with the platform default charset, matching the getBytes call in write.
            return bos.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 写入文本，msg为null时不写
     */
    public void write(String filename, String msg) {
        if (msg != null) {
            try {
                // MODE_PRIVATE replaces any earlier contents of the file.
                FileOutputStream fos = context().openFileOutput(filename, Context.MODE_PRIVATE);
                fos.write(msg.getBytes());
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 自定义Toast
     */
    public void initToast(String toastText) {
        // Toasts need a thread with a Looper, normally the main thread, so this must not be called
        // from the network threads.
        Context context = context();
        View toastRoot = View.inflate(context, R.layout.toast_layout, null);
        TextView message = (TextView) toastRoot.findViewById(R.id.toast_message);
        message.setText(toastText);
        // The toast uses the application context, while the view was inflated with the host's
        // context.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastRoot);
        toast.show();
    }
}
