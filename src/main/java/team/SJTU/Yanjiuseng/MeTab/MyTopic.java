/*
 * A fragment that lists the signed-in user's own topics and lets them open, edit or delete each
 * one. Each list request runs on a worker thread, which parses the server's JSON into TopicModel
 * objects in a private list and then sends a result code to a Handler on the main looper. That
 * Handler is the only place that changes topicList and refreshes the ListView and adapter. A first
 * request replaces the list and a paged request adds to it. After the first edit, a back-stack
 * listener clears the list and reloads it.
 */
package team.SJTU.Yanjiuseng.MeTab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.Helper.CustomProgressDialog;
import team.SJTU.Yanjiuseng.Helper.CustomToast;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel.personModel;
import team.SJTU.Yanjiuseng.MessageTab.MessageJsonHelper;
import team.SJTU.Yanjiuseng.MessageTab.Topic.TopicContent;
import team.SJTU.Yanjiuseng.MessageTab.Topic.TopicModel;
import team.SJTU.Yanjiuseng.R;

public class MyTopic extends Fragment {

    private View myTopicView;
    private ListView topicListView;
    /**
     * Shown as soon as the view is created and dismissed either by the load Handler or by the
     * timeout thread in showProgressDialog, whichever comes first.
     */
    private CustomProgressDialog progressDialog = new CustomProgressDialog
            (this, "正在获取话题列表", "请稍后.......", true, true);
    //定义超时时长
    private int timeOutInterval = 10000;
    private CustomToast toast = new CustomToast(this);
    private MessageJsonHelper jsonHelper = new MessageJsonHelper(this);
    private MyTopicAdapter adapter;
    /**
     * Reset to false before a reload and set to true each time a list request's worker finishes,
     * whatever the outcome.
     */
    private boolean mytopicFinished = false;
    /**
     * Kept so onDestroy can unregister the same instance that editTopicJumper added.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * Shared by the Handlers, the item-click listener and the adapter; it is changed only on the
     * main thread, so ListView positions index straight into it.
     */
    private ArrayList<TopicModel> topicList = new ArrayList<TopicModel>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated first because createBackBtn and createMyTopicList look up their views inside
        // myTopicView.
        myTopicView = inflater.inflate(R.layout.fragment_my_topic,container,false);

        createBackBtn();

        //展示等待条
        showProgressDialog();

        //获取我的话题
        getMyTopicList();

        return myTopicView;
    }

    @Override
    public void onDestroy() {
        // Without this removal the listener would keep reloading into a destroyed fragment on
        // later back-stack changes.
        if( backStackListener != null && getFragmentManager() != null ) {
            getFragmentManager().removeOnBackStackChangedListener( backStackListener );
        }
        super.onDestroy();
    }

    //返回按钮的响应
    private void createBackBtn() {

        ImageView backBtn = (ImageView)myTopicView.findViewById(R.id.backBtn);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //返回
                getFragmentManager().popBackStack();
            }
        });

    }

    //等待界面的显示
    private void showProgressDialog() {
        // The thread below wakes every 200 ms and, once 10000 ms have passed (about 50 wakes),
        // dismisses the dialog and ends, even when the load never answers.
        progressDialog.showDialog();
        new Thread(){
            public void run(){
                long startTime = System.currentTimeMillis();
                Boolean freshCountDown = false;

                while(!freshCountDown){
                    try {
                        Thread.sleep(200);

                        long endTime = System.currentTimeMillis();
                        long time = endTime - startTime;

                        //超时
                        if( time >= timeOutInterval){
                            //消除进度条
                            progressDialog.dismissDialog();
                            freshCountDown = true;
                        }


                    } catch (InterruptedException e) {e.printStackTrace();}
                }
            }
        }.start();
    }

    //创建话题列表
    private void createMyTopicList() {

        // An empty list hides the ListView and shows the empty-state text; a non-empty one does
        // the reverse and attaches a new adapter on each call.
        if( topicList.size() == 0){
            //确定listview
            topicListView = (ListView)myTopicView.findViewById(R.id.topic_lv);
            topicListView.setVisibility(View.GONE);
            //提示显示
            TextView alert_tv = (TextView)myTopicView.findViewById(R.id.alertTitle);
            alert_tv.setVisibility(View.VISIBLE);

        }else{
            //提示去除
            TextView alert_tv = (TextView)myTopicView.findViewById(R.id.alertTitle);
            alert_tv.setVisibility(View.GONE);
            //确定listview
            topicListView = (ListView)myTopicView.findViewById(R.id.topic_lv);

            //话题列表点击事件
            topicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {

                    //监听点击的事件
                    jumpToTopicContent(topicList.get( position ).getId());
                }
            });

            //自定义适配器
            adapter = new MyTopicAdapter(getActivity(), topicList, this);

            //设置话题列表适配器
            topicListView.setAdapter( adapter );
        }
    }


    /**
     * The last topic's id goes in as a query parameter; because topicList is non-empty at that
     * point, topicJsonParser treats the answer as a later page and appends it.
     */
    public void getMoreTopic(String topicId){

        //获取更多话题
        topicJsonParser("/appcontroller/getMyTopicList?" + "topicId=" + topicId);


    }


    //新建一个activity显示，用系统自带相册播放
    public void imagePreView(String url){
        Intent it = new Intent(Intent.ACTION_VIEW);
        Uri mUri = Uri.parse(url);
        it.setDataAndType(mUri, "image/*");
        startActivity(it);
    }


    //删除话题
    public void cancelTopc( final String id, final int position) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(
                getActivity());

        dialog.setTitle("是否删除该话题？");

        dialog.setPositiveButton("确定",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index captured when the dialog opened is the one the success Handler later
                // removes from topicList.
                cancelHelper( id, position );
           }

           });

        // The negative button only closes the dialog.
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
        }
        });

        dialog.show();

    }



    //编辑话题
    //编辑入口
    public void editTopicJumper( String topicId, String title,
                                 String content, String anonymous, String share ){

        //跳转到编辑话题页面
        EditTopic nextFrag= new EditTopic();

        //携带基本信息进入下一页
        Bundle bundle = new Bundle();
        // These keys are what EditTopic is expected to read from its arguments.
        bundle.putString( "topicId" , topicId );
        bundle.putString( "title" , title );
        bundle.putString( "content" , content );
        bundle.putString( "anonymous" , anonymous );
        bundle.putString( "share" , share );

        nextFrag.setArguments(bundle);

        FragmentManager fm = getFragmentManager();

        //监听返回事件
        // The listener is added only once, however often topics are edited.
        if( backStackListener == null ) {
            // Because it is registered here, a reload after back-stack changes starts only after
            // the first edit, not on plain opening or viewing a topic.
            backStackListener = topicListner();
            fm.addOnBackStackChangedListener( backStackListener );
        }

        FragmentTransaction ft = fm.beginTransaction();

        // Replaces the whole mytopic_rl container, so this fragment's list is hidden until the
        // transaction is popped.
        ft.replace(R.id.mytopic_rl, nextFrag);

        ft.addToBackStack(  "tag"  );

        ft.commit();

    }



    /**
     * Back-stack listeners fire on every change, pushes as well as pops, so each such change
     * empties the list and requests the first page again.
     */
    private FragmentManager.OnBackStackChangedListener topicListner() {

        FragmentManager.OnBackStackChangedListener result =
            new FragmentManager.OnBackStackChangedListener() {
                public void onBackStackChanged() {

                    // Skips the reload once the fragment is detached, since the Handler in
                    // topicJsonParser needs getActivity().
                    if( getActivity() == null || getActivity().getMainLooper() == null ) {
                        return;
                    }else{
                        //重新设置
                        mytopicFinished = false;
                        //清空列表
                        topicList.clear();
                        // Refreshed right after clearing, so the ListView never reads removed rows
                        // while the request is in flight.
                        adapter.notifyDataSetChanged();

                        //重新加载，由topicJsonParser的handler显示结果
                        getMyTopicList();

                    }

                }
            };

        return result;
    }


    public void jumpToTopicContent(String topicId){

        FragmentManager fm = getFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();

        TopicContent nextFrag= new TopicContent();

        //传入参数
        Bundle bundle = new Bundle();
        // Note the key here is "topicID", unlike "topicId" in editTopicJumper.
        bundle.putString("topicID", topicId );
        nextFrag.setArguments(bundle);

        ft.replace(R.id.mytopic_rl, nextFrag);
        ft.addToBackStack( "TopicContent" );
        ft.commit();

    }

    //获取我的话题
    private void getMyTopicList(){

        // No query parameter, so the server returns the first page.
        topicJsonParser( "/appcontroller/getMyTopicList" );

    }


    private void cancelHelper( final String id , final int position ) {
        // Codes: 1 removes the row, 2 asks the user to log in, -1 reports a network or parse
        // error, anything else (3, or the default 0 from an unknown returnType) reports failure.
        Handler handler = new Handler(getActivity().getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if(msg.what == 1){
                    //删除列表
                    topicList.remove( position );
                    //显示结果
                    adapter.notifyDataSetChanged();

                }else if( msg.what == 2 ){
                    toast.initToast("请登录学术圈");
                }else if( msg.what == -1 ){
                    toast.initToast("请检查网络连接");
                }else{
                    toast.initToast("取消收藏失败");
                }
            }};

        new Thread (new Runnable(){

            public void run() {
                // A new Message has what 0, which stays if returnType matches none of the
                // branches.
                Message message = new Message();
                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl = targetUrl + "/appcontroller/deleteTopic";

                //请求删除话题
                String result = jsonHelper.deleteTopicPOSTString( targetUrl, id );

                try {
                    // An unparsable or error body ends in the catch and becomes code -1.
                    JSONObject object = new JSONObject(result);

                    String returnType = object.get("returnType").toString();

                    //根据返回类型设置结果
                    if( returnType.equals("success") ){
                        message.what = 1;

                    }else if( returnType.equals("notLogin")){
                        message.what = 2;

                    }else if( returnType.equals("fail")){
                        message.what = 3;

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }

                // The Handler delivers this on the main thread, where topicList may safely be
                // changed.
                handler.sendMessage(message);

            }})
            .start();

    }

    //传递请求地址
    private void topicJsonParser(final String url){

        // An empty topicList asks for the first page (on opening, or after the back-stack listener
        // cleared it), whose topics replace the list; a later page's topics are added after it.
        final boolean firstPage = topicList.size() == 0;
        // Filled only by the worker thread and read only by the Handler after the message arrives,
        // so the two threads never touch topicList together.
        final ArrayList<TopicModel> loadedList = new ArrayList<TopicModel>();

        // Result codes: 1 success with data, 2 not logged in, 3 no topics on a first page, 4 no
        // more topics on a later page, 5 server "fail", -1 JSON or network error; 5 and the
        // default 0 both fall into the last branch.
        Handler handler = new Handler(getActivity().getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The worker may finish after the fragment has been detached; then nothing is
                // shown.
                if (getActivity() == null) {
                    return;
                }

                if(msg.what == 1){
                    if( firstPage ){
                        // On a first page this drops anything already shown, so a reload does not
                        // duplicate topics.
                        topicList.clear();
                    }
                    topicList.addAll( loadedList );
                    //显示结果
                    createMyTopicList();

                    // Dismissed in every branch, so the dialog closes on any outcome that arrives
                    // before the timeout.
                    progressDialog.dismissDialog();

                    // createMyTopicList has already set a new adapter on a non-empty list; this
                    // call also covers the case where it was not rebuilt.
                    adapter.notifyDataSetChanged();

                }else if( msg.what == 2 ){
                    toast.initToast("请登录学术圈");
                    progressDialog.dismissDialog();
                }else if( msg.what == 3 ){
                    toast.initToast("没有话题");
                    progressDialog.dismissDialog();
                }else if( msg.what == 4 ){
                    toast.initToast("没有更多的话题");
                    progressDialog.dismissDialog();
                }else if( msg.what == -1 ){
                    toast.initToast("请检查网络连接");
                    progressDialog.dismissDialog();
                }else{
                    toast.initToast("获取话题失败");
                    progressDialog.dismissDialog();
                }
            }};

        new Thread (new Runnable(){

            public void run() {
                Message message = new Message();
                // The site root comes from a string resource and the path comes from the caller,
                // e.g. the first-page path or one carrying a topicId.
                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl= targetUrl + url;

                //请求话题列表
                String result = jsonHelper.GetJsonObject(targetUrl);

                try {
                    JSONObject object = new JSONObject(result);

                    // A body without returnType throws here and becomes code -1.
                    String returnType = object.get("returnType").toString();

                    //获取成功
                    if( returnType.equals("success") ){

                        //设置返回值
                        message.what = 1;

                        //抓取系统时间
                        String systemTime = object.get("systemTime").toString();

                        //抓取data数组
                        JSONArray dataArray = object.getJSONArray("data");

                        //话题信息为空
                        if( dataArray == null || dataArray.length() == 0 ){
                            // An empty data array keeps code 1 only if it was never set; here it
                            // becomes 3 or 4, and the loop below then adds nothing.
                            if( firstPage ){
                                //没有话题
                                message.what = 3;

                            }else{
                                //没有更多的了
                                message.what = 4;
                            }
                        }

                        //对话题信息进行解析
                        for( int i = 0; i < dataArray.length(); i++) {

                            //抓取json单元
                            JSONObject item = dataArray.getJSONObject(i);

                            // Each field is read with get(), so a single missing key throws and
                            // turns the whole page into code -1 with no topics added.
                            TopicModel model = new TopicModel();

                            String ID = item.get("id").toString();
                            model.setId(ID);

                            JSONObject uploaderObject = item.getJSONObject("uploader");
                            // The uploader is a nested object, parsed field by field in
                            // setPersonModel.
                            personModel uploaderModel = setPersonModel(  uploaderObject );
                            model.setUploader( uploaderModel );

                            String title = item.get("title").toString();
                            model.setTitle( title );

                            String content = item.get("content").toString();
                            model.setContent( content );

                            // Picture entries are kept as strings, so imagePreView can use one as
                            // a URL.
                            JSONArray picJSONArray = item.getJSONArray("picArray");
                            ArrayList<String> array = new ArrayList<String>();
                            for(int j = 0; j < picJSONArray.length(); j++){
                                array.add( picJSONArray.get( j ).toString() );
                            }
                            model.setPicArray( array );

                            String time = item.get("time").toString();
                            // Ages are measured against the server's own systemTime rather than
                            // the device clock.
                            String timeparse = timeDiffHelper( time, systemTime );
                            model.setTime(timeparse);

                            String commentsNum = item.get("commentsNum").toString();
                            model.setCommentsNum(commentsNum);

                            String share = item.get("share").toString();
                            model.setShare(share);

                            String anonymous = item.get("anonymous").toString();
                            model.setAnonymous(anonymous);

                            //加入loadedList，由handler放入topicList
                            loadedList.add(model);
                        }


                    }else if( returnType.equals("notLogin")){
                        //未登录
                        message.what = 2;

                    }else if( returnType.equals("fail")){
                        //获取数据失败
                        message.what = 5;

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Sent as a network error, even when the server answered but with malformed
                    // JSON.
                    message.what = -1;
                }

                // Set on every outcome, including a JSON failure.
                mytopicFinished = true;

                // Sent last, after loadedList is complete, so the Handler sees every parsed topic.
                handler.sendMessage(message);

            }})
            .start();

    }

    //时间差计算
    private String timeDiffHelper(String  uploadTime, String systemTime){

        //格式转变
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        //转为date类型
        Date uploadtime = null;
        try {
            // Both strings must match "yyyy-MM-dd HH:mm:ss".
            uploadtime = df.parse( uploadTime );
        } catch (ParseException e) {e.printStackTrace();}

        Date systemTimeDate = null;
        try {
            systemTimeDate = df.parse( systemTime );
        } catch (ParseException e) {e.printStackTrace();}

        // 计算差多少天
        long diff = systemTimeDate.getTime() - uploadtime.getTime();
        //换算出天数
        long day = diff/(24*60*60*1000);
        // Hours and minutes are remainders after the larger units. E.g. a diff of 94200000 ms (26
        // h 10 min) gives day 1, hour 26-24=2, min 1570-1440-120=10, and the result is "1天前".
        long hour = ( diff/(60*60*1000) - day*24 );
        long min = ( (diff/(60*1000)) - day*24*60-hour*60 );

        // At 31 days or more the raw upload time string is returned unchanged.
        String result = uploadTime;

        if ( day < 31 ){
            if(day >= 1){
                result = day + "天前";
            }else{
                if(hour >= 1){
                    result = hour + "小时前";
                }else{
                    // Under a minute, including a negative diff when the upload time is after
                    // systemTime, shows as one minute. E.g. diff 30000 ms gives min 0 and the
                    // result "1分钟前".
                    if ( min < 1){
                        result = "1分钟前";
                    }else {
                        result = min + "分钟前";
                    }
                }
            }
        }

        return result;
    }


    //返回人的信息
    private personModel setPersonModel(JSONObject obj) throws JSONException {

        // Every field is read with get(), so a missing key throws JSONException to the caller
        // instead of leaving the field empty.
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
