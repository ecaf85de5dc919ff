/*
 * Runs a fund search with the filters FoundationSearch passed in and lists the hits. onCreate
 * reads the extras, sets up the list and adapter, shows a progress dialog and starts the first
 * request. jsonParser fetches JSON on a worker thread, parses items into a local list and posts a
 * status code to a main-looper Handler. That handler appends the items to searchResultList and
 * updates the views. moreFund repeats the query with an added fundId to append another page, and
 * jumpToSpecificFoundation opens one hit by its id.
 */
package team.SJTU.Yanjiuseng.ServiceTab;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.yuntongxun.kitsdk.ui.InviteFriendHelper.CustomToast;
import com.yuntongxun.kitsdk.ui.PersonalInfo.CustomProgressDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.ServiceTab.FoundationAdapter.FoundationAdapter;
import team.SJTU.Yanjiuseng.ServiceTab.FoundationModel.SearchingResultModel;

public class FoundationSearchResult extends Activity{

    private FoundationAdapter adapter;
    private ListView result_lv;
    private String keyword = "";
    private String majorId = "";
    private String workingPlace = "";
    private String year = "";
    private String fundId = "";
    /**
     * Backs the adapter. In this file it is changed only on the main thread, cleared by
     * searchFoundation and appended to in the handler, and each append is followed by
     * notifyDataSetChanged.
     */
    private ArrayList<SearchingResultModel> searchResultList = new ArrayList<SearchingResultModel>();
    private CustomProgressDialog progressDialog = new CustomProgressDialog(this, "正在搜索", "请稍后.......", true, true);
    /**
     * Milliseconds the progress dialog may stay up; once 10000 ms have passed, the timer thread
     * closes it whatever state the request is in.
     */
    private int timeOutInterval = 10000;
    private CustomToast toast = new CustomToast(this);
    private FoundationJsonHelper jsonHelper = new FoundationJsonHelper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foundation_search_result);

        //获取从搜索页传过来的搜索栏内容
        getResearchContent();

        // The views are created before the request starts, so result_lv and adapter exist when
        // the handler's messages run on the main looper.
        //监听和显示搜索结果
        createSearchingResult();

        //创建返回按钮
        createBackBtn();

        //显示加载框
        showProgressDialog();

        //从json获取数据源
        searchFoundation();
    }

    private void createBackBtn() {
        ImageView backBtn = (ImageView)findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FoundationSearchResult.this.finish();
            }
        });
    }

    private void showProgressDialog(){
        progressDialog.showDialog();
        // Polls every 200 ms instead of sleeping once, and an interrupt is only printed, so the
        // loop runs until 10 s have passed, about 50 polls.
        new Thread(){
            public void run() {
                long startTime = System.currentTimeMillis();
                Boolean freshCountDown = false;
                while(!freshCountDown){
                    try {
                        Thread.sleep(200);
                        long endTime = System.currentTimeMillis();
                        long time = endTime - startTime;
                        if(time<timeOutInterval)
                            continue;
                        progressDialog.dismissDialog();
                        freshCountDown = true;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    private void createSearchingResult(){
        result_lv = (ListView)findViewById(R.id.result_lv);
        result_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // Built once over searchResultList; later searches and pages change that list instead of
        // replacing the adapter.
        adapter = new FoundationAdapter(this , searchResultList,this);
        result_lv.setAdapter(adapter);
    }

    public void jumpToSpecificFoundation(int position){
        Intent in = new Intent(FoundationSearchResult.this , SpecificFoundation.class);
        // position indexes searchResultList, so it has to come from the list as it stands now.
        String fundId = searchResultList.get(position).getId();
        in.putExtra("fundId",fundId);
        in.putExtra("fromWhere","1");
        startActivity(in);
    }

    /**
     * Builds the same query as searchFoundation, adds fundId, and does not clear the list, so new
     * results are appended. Flag 2 turns an empty reply into the "暂无更多基金" toast instead of the
     * no-result view. Example: keyword x, majorId 12, fundId 40 gives
     * /appcontroller/searchFund?keyword=x&majorId=12&fundId=40.
     */
    public void moreFund(String fundId){
        String url = "/appcontroller/searchFund?keyword=";

        url+=this.keyword;

        if(!this.majorId.equals("")){
            url+="&majorId="+this.majorId;
        }
        if(!this.workingPlace.equals("")){
            url+="&workingPlace="+this.workingPlace;
        }
        if(!this.year.equals("")){
            url+="&year="+this.year;
        }
        url+="&fundId="+fundId;

        //从Json中加载搜索结果
        jsonParser(url,"点击加载更多失败",2);
    }

    private void getResearchContent(){
        Intent intent = getIntent();
        // FoundationSearch always puts all four extras, and the equals checks in the query
        // builders depend on them being non-null.
        // Typed text is encoded for the query string; a space in it would stop the request.
        this.keyword = Uri.encode(intent.getStringExtra("keyword"));
        // majorId and year come from pickers and are placed in the URL without encoding.
        this.majorId = intent.getStringExtra("majorId");
        this.workingPlace = Uri.encode(intent.getStringExtra("workingPlace"));
        this.year = intent.getStringExtra("year");
    }

    private void searchFoundation() {
        // Example: keyword x, majorId 12, empty place and year give
        // /appcontroller/searchFund?keyword=x&majorId=12; a filter is appended only when it is
        // non-empty.
        String url = "/appcontroller/searchFund?keyword=";

        url+=this.keyword;

        if(!this.majorId.equals("")){
            url+="&majorId="+this.majorId;
        }
        if(!this.workingPlace.equals("")){
            url+="&workingPlace="+this.workingPlace;
        }
        if(!this.year.equals("")){
            url+="&year="+this.year;
        }
        //将这个search的结果清空
        clearList();

        //从Json中加载搜索结果
        jsonParser(url,"搜索基金失败",1);
    }

    private void jsonParser(final String url , final String wrongOutput , final int flag){
        // The worker thread fills this before it sends the message, and the handler reads it only
        // after the message arrives, so the handler sees it only once parsing has ended.
        final ArrayList<SearchingResultModel> newItems = new ArrayList<SearchingResultModel>();
        Handler handler = new Handler(getMainLooper()) {
            // 重写消息处理函数
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                //搜索成功
                if(msg.what == 1){
                    // Status codes set by the worker: 1 items parsed, 2 notLogin, 3 fail, 4 empty
                    // first search, 5 empty further page, -1 reply not parseable. Any other
                    // returnType leaves what at 0, and no branch runs.
                    searchResultList.addAll(newItems);
                    result_lv.setVisibility(View.VISIBLE);
                    TextView no_result_tv = (TextView)findViewById(R.id.no_result_tv);
                    no_result_tv.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    progressDialog.dismissDialog();
                }else if(msg.what == 2){//未登录学术圈

                    // For codes 2 and 3 the dialog is left open for the timer thread to close.
                    toast.initToast("请登录学术圈");
                }else if(msg.what == 4){//搜索无结果

                    // An empty first search hides the list and shows the no-result text instead.
                    result_lv.setVisibility(View.GONE);
                    TextView no_result_tv = (TextView)findViewById(R.id.no_result_tv);
                    no_result_tv.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    progressDialog.dismissDialog();

                }else if(msg.what == 5){//暂无更多基金
                    progressDialog.dismissDialog();
                    toast.initToast("暂无更多基金");
                }else if(msg.what == -1){//网络连接错误
                    progressDialog.dismissDialog();
                    toast.initToast("请检查网络连接");
                }else if(msg.what == 3||msg.what<0){

                    // Shows the caller's text: "搜索基金失败" for a first search, "点击加载更多失败" for a
                    // further page.
                    toast.initToast(wrongOutput);
                }
            }
        };

        new Thread(new Runnable(){
            @Override
            public void run(){
                Message message = new Message();
                // The server base address comes from resources, and the relative path is appended
                // to it.
                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl+=url;
                // The reply goes straight into JSONObject, so a reply that is not JSON ends in the
                // catch with code -1 and shows the network-connection toast.
                String result = jsonHelper.GetJsonObject(targetUrl);

                try {
                    JSONObject object = new JSONObject(result);
                    String returnType = object.get("returnType").toString();
                    //搜索成功
                    if(returnType.equals("success")){
                        JSONArray dataArray = object.getJSONArray("data");
                        //没有返回数据
                        if(dataArray.length()==0){
                            // flag selects the empty case: 1 (first search) gives 4, 2 (further
                            // page) gives 5.
                            if(flag == 1)
                                message.what = 4;
                            else if(flag == 2)
                                message.what = 5;
                        }else{
                            for (int i=0;i<dataArray.length();i++){
                                JSONObject item = dataArray.getJSONObject(i);
                                SearchingResultModel model = new SearchingResultModel();
                                // Every item needs id, person and projectName. A missing key
                                // throws, the code becomes -1, and the items parsed so far are not
                                // added to the list.
                                String id = item.get("id").toString();
                                String name = item.get("person").toString();
                                String projectName = item.get("projectName").toString();
                                model.setId(id);
                                model.setPerson(name);
                                model.setProjectName(projectName);
                                newItems.add(model);
                            }
                            message.what = 1;
                        }
                    }else if(returnType.equals("notLogin")){
                        message.what = 2;
                    }else if(returnType.equals("fail")){
                        message.what = 3;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                // This is sent on both the parsed and the JSONException paths.
                handler.sendMessage(message);
            }
        }).start();
    }

    private void clearList(){
        this.searchResultList.clear();
    }
}
