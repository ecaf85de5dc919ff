/*
 * Shows one discussion topic and its comment floors in a list, and lets the user go back, collect,
 * share, comment and change the like state of a comment. Each server call follows one pattern: a
 * Handler bound to the main looper is made, a new Thread builds the URL from the webSite string
 * resource, sends the request through MessageJsonHelper, parses the JSON returnType and posts a
 * Message whose what code the Handler turns into a list update, a reload or a toast.
 * topicContentList is the shared state: index 0 holds the topic itself and later indices hold
 * comments in server order, so collect, share and comment read the topic id from index 0 and do
 * nothing while the list is empty. A successful comment reloads the whole topic, which replaces
 * the list contents.
 */
package team.SJTU.Yanjiuseng.MessageTab.Topic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.Helper.CustomToast;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel.personModel;
import team.SJTU.Yanjiuseng.MessageTab.MessageJsonHelper;
import team.SJTU.Yanjiuseng.R;

/**
 * Needs arguments holding a "topicID" string before its view is created, and must stay attached
 * while its worker threads run, since they call getResources() and each handler is built from
 * getActivity().
 */
public class TopicContent extends Fragment {
    private View topicContentView;
    private ListView topicContent_lv;

    /**
     * Both helpers receive this fragment. jsonHelper's request methods return a String that is
     * then parsed as JSON; here they are only called from worker threads.
     */
    private MessageJsonHelper jsonHelper = new MessageJsonHelper(this);
    private CustomToast toast = new CustomToast(this);

    /**
     * Index 0 is the topic (title, pictures, comment count); each later entry is one comment
     * floor. The main-thread handlers replace or extend it, while likeTopicHelper's worker edits
     * one entry's like fields in place.
     */
    private ArrayList<TopicModel> topicContentList = new ArrayList<>();
    /**
     * Null until the first successful load creates it in jsonParser's handler. moreTopicJsonParser
     * and likeTopicHelper call notifyDataSetChanged on it, so they need a loaded topic first.
     */
    private TopicContentAdapter topicContentAdapter;
    /**
     * Read from the fragment arguments in onCreateView and reused by replyJsonHelper to reload
     * after a comment; the button actions instead take the id from topicContentList.get(0).
     */
    private String topicID = "";
    /**
     * Set to the server's "layer" value after a successful comment; the locals of the same name
     * inside the parsers shadow it and leave it unchanged.
     */
    private String commentLayer = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        topicContentView = inflater.inflate(R.layout.fragment_topic_content, container, false);
        // getArguments() must be non-null; if the key is absent getString returns null, which
        // string concatenation turns into the text null in the request URL.
        topicID = this.getArguments().getString("topicID");

        // Starts loading the topic before returning the view. The button handlers read topicContentList
        // only when clicked.
        createTopicContent();
        createBackButton();
        createCollectBtn();
        createShareBtn();
        createCommentBtn();
        return topicContentView;
    }

    private void createBackButton() {
        ImageView cancelBtn = (ImageView) topicContentView.findViewById(R.id.backbtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();//返回上个页面
            }
        });
    }

    private void createCollectBtn() {
        TextView collectBtn = (TextView) topicContentView.findViewById(R.id.collectBtn);
        collectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collectTopic();
            }
        });
    }

    private void createShareBtn() {
        TextView shareBtn = (TextView) topicContentView.findViewById(R.id.shareBtn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTopic();
            }
        });
    }

    private void createCommentBtn() {
        Button commentBtn = (Button) topicContentView.findViewById(R.id.commentBtn);
        commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flag 2 replies to the topic itself, so the position is ignored and commentId
                // becomes "0".
                replyComment(2, -1);
            }
        });
    }

    public void imagePreView(String url) {
        Intent it = new Intent(Intent.ACTION_VIEW);
        Uri mUri = Uri.parse(url);
        it.setDataAndType(mUri, "image/*");
        startActivity(it);
    }

    //话题界面生成
    public void createTopicContent() {
        topicContent_lv = (ListView) topicContentView.findViewById(R.id.topicsList_lv);
        // Row clicks do nothing.
        topicContent_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // Clearing the list makes the button actions return early until the load finishes, and the
        // null adapter makes jsonParser's handler create and attach a new one.
        topicContentList.clear();
        topicContentAdapter = null;
        getTopicContent(topicID);
    }

    /**
     * flag 1 replies at a list position: position 0 (the topic) maps to commentId "0", any other
     * position to that comment's id; flag 2 maps to "0"; any other flag leaves commentId empty. No
     * dialog is shown while the topic is unloaded.
     */
    public void replyComment(final int flag, final int position) {
        if (topicContentList.isEmpty()) {
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.comment_edittext, null);
        dialog.setView(layout);
        final EditText et_search = (EditText) layout.findViewById(R.id.comment_et);
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String commentStr = et_search.getText().toString();

                // An empty input only shows a toast; the dialog still closes, since an
                // AlertDialog's positive button dismisses it.
                if (commentStr.equals("")) {
                    toast.initToast("话题评论不能为空");
                } else {
                    String et_contentStr = null;//编码评论内容
                    try {
                        // Encoded before sending, e.g. "a b&c" becomes "a+b%26c".
                        et_contentStr = URLEncoder.encode(commentStr, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Checked again on confirm, because get(0) below relies on the list state at
                    // the moment the button is pressed.
                    if (topicContentList.isEmpty()) {
                        return;
                    }
                    // The comment is always filed under the topic id at index 0, whichever row was
                    // chosen.
                    String topicId = topicContentList.get(0).getId();
                    String commentId = "";
                    if (flag == 1) {
                        if (position == 0) {
                            commentId = "0";
                        } else {
                            // position must index a comment in topicContentList; e.g. position 3
                            // sends the id of the third comment floor.
                            commentId = topicContentList.get(position).getId();
                        }
                    } else if (flag == 2) {
                        commentId = "0";
                    }

                    reply(topicId, commentId, et_contentStr);
                }
            }
        });

        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.show();
    }

    /**
     * Asks for confirmation, then sends type "0" for the comment at position, which on success
     * marks it unliked and lowers its count by one.
     */
    public void dislikeSomeone(final int position, final String id, final String type) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("是否取消点赞？");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                likeTopicHelper(position, id, "0", "取消点赞失败");
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * The path is relative; jsonParser prefixes it with the webSite resource. The id is appended
     * as is.
     */
    public void getTopicContent(String id) {
        jsonParser("/appcontroller/getTopicById?topicId=" + id, "获取话题" + id + "详细信息失败");
    }

    /**
     * Both ids go in as query parameters; on success the results are appended to the current list
     * rather than replacing it.
     */
    public void getMoreTopicContent(String topicId, String commentId) {
        moreTopicJsonParser("/appcontroller/getMoreTopicComments?topicId=" + topicId + "&commentId=" + commentId, "获取更多话题内容失败");
    }

    public void collectTopic() {
        if (topicContentList.isEmpty()) {
            return;
        }
        // This local shadows the topicID field and takes the id from the loaded data.
        String topicID = topicContentList.get(0).getId();
        collect_shareJsonParser("/appcontroller/collectTopic", topicID, "收藏成功", "该话题收藏失败");
    }

    public void shareTopic() {
        if (topicContentList.isEmpty()) {
            return;
        }
        String topicID = topicContentList.get(0).getId();
        // The failure toast names the topic id, e.g. topic 42 gives 分享话题42到学术圈失败.
        collect_shareJsonParser("/appcontroller/shareTopic", topicID, "分享到学术圈成功", "分享话题" + topicID + "到学术圈失败");
    }

    /**
     * content arrives already URL-encoded by replyComment.
     */
    public void reply(String topicId, String commentId, String content) {
        replyJsonHelper(topicId, commentId, content);
    }

    /**
     * type "1" likes and "0" unlikes the comment with server id id at list position; on success
     * the worker updates that entry's isLike and likeNum, then the handler redraws. Example:
     * likeNum "5" with type "1" becomes "6", with "0" it becomes "4"; any other type keeps the
     * count but is still stored in isLike.
     */
    public void likeTopicHelper(final int position, final String id, final String type, final String errorStr) {
        // Built on the calling thread but bound to the main looper, so handleMessage runs on the
        // UI thread where the adapter may be touched.
        Handler handler = new Handler(getActivity().getMainLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    topicContentAdapter.notifyDataSetChanged();
                } else if (msg.what == 2) {
                    toast.initToast("请登录学术圈");
                } else {
                    // Covers "fail" (3), a JSON error (-1) and any other returnType, which leaves
                    // what at its default 0.
                    toast.initToast(errorStr);
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl += "/appcontroller/likeTopicComment";
                String result = jsonHelper.likeTopicCommentPOSTString(targetUrl, id, type);
                try {
                    JSONObject object = new JSONObject(result);
                    String returnType = object.get("returnType").toString();
                    if (returnType.equals("success")) {
                        topicContentList.get(position).setIsLike(type);
                        String praiseCnt = topicContentList.get(position).getLikeNum();
                        // likeNum must hold a decimal integer for Integer.parseInt.
                        int i = Integer.parseInt(praiseCnt);

                        if (type.equals("1")) {
                            i = i + 1;
                        } else if (type.equals("0")) {
                            i = i - 1;
                        }
                        topicContentList.get(position).setLikeNum("" + i);

                        message.what = 1;
                    } else if (returnType.equals("notLogin")) {
                        message.what = 2;
                    } else if (returnType.equals("fail")) {
                        message.what = 3;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                // Sent in every case, so the UI always hears back, even after a parse error.
                handler.sendMessage(message);
            }
        }).start();
    }

    //网络访问获取JSON解析
    private void jsonParser(final String url, final String errorStr) {
        // Filled on the worker and copied into topicContentList only by the handler, so the
        // visible list never holds a half-parsed response.
        final ArrayList<TopicModel> loadedList = new ArrayList<>();

        Handler handler = new Handler(getActivity().getMainLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    // Replaces rather than appends, so a reload after commenting shows the new
                    // state without duplicate entries.
                    topicContentList.clear();
                    topicContentList.addAll(loadedList);
                    // The adapter is created once and reused; later loads only notify it.
                    if (topicContentAdapter == null) {
                        topicContentAdapter = new TopicContentAdapter(getActivity(), topicContentList, TopicContent.this);
                        topicContent_lv.setAdapter(topicContentAdapter);
                    } else {
                        topicContentAdapter.notifyDataSetChanged();
                    }

                } else if (msg.what == 2) {
                    toast.initToast("请登录学术圈");
                } else if (msg.what == 3) {
                    toast.initToast("获取话题详细信息失败");
                } else if (msg.what == 4) {
                    toast.initToast("没有更多的话题楼层");
                } else {
                    // Reached for a JSON error (-1) or an unrecognised returnType (what stays 0);
                    // shows the caller's text, e.g. 获取话题12详细信息失败 for topic 12.
                    toast.initToast(errorStr);
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                // Calling getResources() from the worker requires the fragment to still be
                // attached.
                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl += (url);
                String result = jsonHelper.GetJsonObject(targetUrl);
                try {
                    JSONObject object = new JSONObject(result);
                    String returnType = object.get("returnType").toString();
                    if (returnType.equals("success")) {
                        // Here data is a single object, while the paging call below receives an
                        // array.
                        JSONObject item = object.getJSONObject("data");
                        TopicModel model = new TopicModel();

                        String ID = item.get("id").toString();
                        model.setId(ID);

                        // A missing key here or in setPersonModel throws JSONException, which
                        // discards the whole response and ends in what -1.
                        JSONObject uploaderObject = item.getJSONObject("uploader");
                        personModel uploaderModel = setPersonModel(uploaderObject);
                        model.setUploader(uploaderModel);

                        String title = item.get("title").toString();
                        model.setTitle(title);

                        String content = item.get("content").toString();
                        model.setContent(content);

                        // Picture URLs are copied as strings in server order; an empty array gives
                        // an empty list.
                        JSONArray picJSONArray = item.getJSONArray("picArray");
                        ArrayList<String> array = new ArrayList<String>();
                        int j;
                        for (j = 0; j < picJSONArray.length(); j++) {
                            array.add(picJSONArray.get(j).toString());
                        }
                        model.setPicArray(array);

                        String time = item.get("time").toString();
                        model.setTime(time);

                        String commentsNum = item.get("commentsNum").toString();
                        model.setCommentsNum(commentsNum);

                        String anonymous = item.get("anonymous").toString();
                        model.setAnonymous(anonymous);

                        //将新获取到的话题模块的内容存入topicList中
                        loadedList.add(model);

                        // Comments follow the topic entry, so list index n, for n of 1 or more, is
                        // the n-th comment as the server ordered them.
                        JSONArray commentsArray = item.getJSONArray("comments");
                        for (j = 0; j < commentsArray.length(); j++) {
                            JSONObject comment_item = commentsArray.getJSONObject(j);
                            TopicModel layerModel = new TopicModel();


                            String cmtID = comment_item.get("id").toString();
                            layerModel.setId(cmtID);

                            JSONObject cmt_uploaderObject = comment_item.getJSONObject("uploader");
                            personModel cmt_uploaderModel = setPersonModel(cmt_uploaderObject);
                            layerModel.setUploader(cmt_uploaderModel);

                            String cmt_content = comment_item.get("content").toString();
                            layerModel.setContent(cmt_content);

                            String cmt_time = comment_item.get("time").toString();
                            layerModel.setTime(cmt_time);

                            String layerid = comment_item.get("layerId").toString();
                            layerModel.setLayer(layerid);

                            // This local shadows the commentLayer field.
                            String commentLayer = comment_item.get("commentLayer").toString();
                            layerModel.setCommentLayer(commentLayer);

                            String likeNum = comment_item.get("likeNum").toString();
                            layerModel.setLikeNum(likeNum);

                            String isLike = comment_item.get("isLike").toString();
                            layerModel.setIsLike(isLike);

                            String isDelete = comment_item.get("isDelete").toString();
                            layerModel.setIsDelete(isDelete);

                            //将新获取到的评论楼层存入topicList中
                            layerModel.setAnonymous("0");
                            // Comment entries get anonymous "0" whatever the topic's own anonymous
                            // flag is.
                            loadedList.add(layerModel);
                        }
                        // Reached only when every field parsed; what 1 makes the handler swap in
                        // loadedList.
                        message.what = 1;
                    } else if (returnType.equals("notLogin")) {
                        message.what = 2;
                    } else if (returnType.equals("fail")) {
                        message.what = 3;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                // Sent after the try block, on success and on JSONException alike.
                handler.sendMessage(message);
            }
        }).start();
    }

    //网络访问获取JSON解析
    private void moreTopicJsonParser(final String url, final String errorStr) {
        // Parsed on the worker and appended by the handler in one step.
        final ArrayList<TopicModel> moreList = new ArrayList<>();

        Handler handler = new Handler(getActivity().getMainLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    // Appends after the existing entries; the adapter must already exist, so
                    // jsonParser must have succeeded first.
                    topicContentList.addAll(moreList);
                    topicContentAdapter.notifyDataSetChanged();
                } else if (msg.what == 2) {
                    toast.initToast("请登录学术圈");
                } else if (msg.what == 3) {
                    toast.initToast("获取话题内容失败");
                } else if (msg.what == 4) {
                    toast.initToast("没有更多的话题楼层");
                } else {
                    toast.initToast(errorStr);
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl += (url);
                String result = jsonHelper.GetJsonObject(targetUrl);
                try {
                    JSONObject object = new JSONObject(result);
                    String returnType = object.get("returnType").toString();
                    if (returnType.equals("success")) {
                        JSONArray dataArray = object.getJSONArray("data");
                        // An empty page adds nothing: with no topic loaded it reports failure (3),
                        // otherwise that there are no more floors (4).
                        if (dataArray == null || dataArray.length() == 0) {
                            if (topicContentList.size() == 0)
                                message.what = 3;
                            else
                                message.what = 4;
                        } else {
                            // Each element is one comment floor with the same fields as
                            // jsonParser's comments, but without title, pictures or comment count.
                            for (int i = 0; i < dataArray.length(); ++i) {
                                JSONObject item = dataArray.getJSONObject(i);
                                TopicModel model = new TopicModel();

                                String ID = item.get("id").toString();
                                model.setId(ID);

                                JSONObject uploaderObject = item.getJSONObject("uploader");
                                personModel uploaderModel = setPersonModel(uploaderObject);
                                model.setUploader(uploaderModel);

                                String content = item.get("content").toString();
                                model.setContent(content);

                                String time = item.get("time").toString();
                                model.setTime(time);

                                String layerid = item.get("layerId").toString();
                                model.setLayer(layerid);

                                String commentLayer = item.get("commentLayer").toString();
                                model.setCommentLayer(commentLayer);

                                String likeNum = item.get("likeNum").toString();
                                model.setLikeNum(likeNum);

                                String isLike = item.get("isLike").toString();
                                model.setIsLike(isLike);

                                String isDelete = item.get("isDelete").toString();
                                model.setIsDelete(isDelete);

                                //将新获取到的页面的内容存入topicList中
                                model.setAnonymous("0");
                                moreList.add(model);
                            }
                            message.what = 1;
                        }
                    } else if (returnType.equals("notLogin")) {
                        message.what = 2;
                    } else if (returnType.equals("fail")) {
                        // Unlike jsonParser, "fail" maps to 5, which falls through to the caller's
                        // errorStr instead of the fixed 获取话题内容失败 text.
                        message.what = 5;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                handler.sendMessage(message);
            }
        }).start();
    }

    //收藏和分享话题的JSON解析
    private void collect_shareJsonParser(final String url, final String topicID, final String successStr, final String errerStr) {
        // url selects collect or share; successStr and errerStr let both actions share this parser
        // and handler.
        Handler handler = new Handler(getActivity().getMainLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    toast.initToast(successStr);
                } else if (msg.what == 2) {
                    toast.initToast("请登录学术圈");
                } else if (msg.what == 4) {
                    // Set only when an "error" reply carries exactly the already-collected
                    // errorMsg.
                    toast.initToast("该话题已收藏");
                } else {
                    // Covers "fail" (3), JSON errors (-1) and an "error" reply with any other
                    // errorMsg, which leaves what at 0.
                    toast.initToast(errerStr);
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl += (url);
                String result = jsonHelper.collect_sharePOSTString(targetUrl, topicID);
                try {
                    JSONObject object = new JSONObject(result);
                    String returnType = object.get("returnType").toString();
                    if (returnType.equals("success")) {
                        message.what = 1;
                    } else if (returnType.equals("error")) {
                        // get throws JSONException if errorMsg is absent, which turns the reply
                        // into what -1.
                        String errorMsgStr = object.get("errorMsg").toString();
                        if (errorMsgStr.equals("ThisTopicHasAlreadyBeenCollectedByThisPerson")) {
                            message.what = 4;
                        }
                    } else if (returnType.equals("notLogin")) {
                        message.what = 2;
                    } else if (returnType.equals("fail")) {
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

    //话题评论Json解析
    public void replyJsonHelper(final String topicId, final String commentId, final String content) {

        // On success the handler refetches the topic, so the new comment appears as the server
        // stored it.
        Handler handler = new Handler(getActivity().getMainLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    // After the toast the topic is reloaded with the topicID field from the
                    // arguments, not the topicId parameter, and jsonParser's handler replaces the
                    // list.
                    toast.initToast("评论成功");
                    //更新topicContentList
                    getTopicContent(topicID);
                } else if (msg.what == 2) {
                    toast.initToast("请登录学术圈");
                } else {
                    toast.initToast("评论话题失败");
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl += "/appcontroller/commentTopic";

                // commentId is "0" when replying to the topic itself.
                String result = jsonHelper.commentTopicPOSTString(targetUrl, topicId, commentId, content);
                try {
                    JSONObject object = new JSONObject(result);
                    String returnType = object.get("returnType").toString();
                    if (returnType.equals("success")) {
                        // Written from the worker thread; if the layer key is missing the reply
                        // counts as a JSON error (-1) even though the server reported success.
                        commentLayer = object.get("layer").toString();
                        message.what = 1;
                    } else if (returnType.equals("notLogin")) {
                        message.what = 2;
                    } else if (returnType.equals("fail")) {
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


    //比较两个时间，返回时间差
    private String timeDiffHelper(String uploadTime, String systemTime) {
        // Both strings must use this pattern.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        Date uploadtime = null;
        try {
            uploadtime = df.parse(uploadTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Date systemTimeDate = null;
        try {
            systemTimeDate = df.parse(systemTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Difference in milliseconds, positive when systemTime is the later one.
        long l = systemTimeDate.getTime() - uploadtime.getTime(); //获取时间差
        // Integer division splits it into whole days, remaining hours and remaining minutes.
        // Example: 93,780,000 ms gives day 1, hour 2 (26-24) and min 3 (1563-1440-120).
        long day = l / (24 * 60 * 60 * 1000);
        long hour = (l / (60 * 60 * 1000) - day * 24);
        long min = ((l / (60 * 1000)) - day * 24 * 60 - hour * 60);
        // Only the largest non-zero unit is shown, so the example above becomes 1天前; under a
        // minute, including a zero difference, shows 1分钟前.
        if (day < 31) {
            if (day >= 1) {
                uploadTime = day + "天前";
            } else {
                if (hour >= 1) {
                    uploadTime = hour + "小时前";
                } else {
                    if (min < 1) {
                        uploadTime = "1分钟前";
                    } else {
                        uploadTime = min + "分钟前";
                    }
                }
            }
        }
        // The parameter is reused as the result, so a gap of 31 days or more returns the upload
        // time text unchanged.
        return uploadTime;
    }

    //数据转换函数
    private personModel setPersonModel(JSONObject obj) throws JSONException {
        // Copies eleven fields as strings. Each key must exist or JSONException reaches the
        // calling parser, and a JSON null becomes the text "null".
        personModel model = new personModel();

        String id = obj.get("id").toString();
        model.setID(id);

        String name = obj.get("name").toString();
        model.setName(name);

        String phone = obj.get("phone").toString();
        model.setPhone(phone);

        String sex = obj.get("sex").toString();
        model.setSex(sex);

        String cityFather = obj.get("cityFather").toString();
        model.setCityFather(cityFather);

        String city = obj.get("city").toString();
        model.setCity(city);

        String cityId = obj.get("cityId").toString();
        model.setCityID(cityId);

        String role = obj.get("role").toString();
        model.setRole(role);

        String workingPlace = obj.get("workingPlace").toString();
        model.setWorkingPlace(workingPlace);

        String nickname = obj.get("nickname").toString();
        model.setNickname(nickname);

        String mail = obj.get("mail").toString();
        model.setMail(mail);

        return model;
    }

}
