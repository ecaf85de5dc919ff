/*
 * Lets the user pick one subject under a major chosen on an earlier screen, and returns the
 * subject's name and id to the caller. The caller passes two indexes and the major's display text.
 * A worker thread fetches the whole major tree as JSON, walks to the chosen branch and appends
 * each subject to subjectList. A Handler on the UI thread then builds the list view and either
 * dismisses the dialog or shows a toast. The adaptor calls whichClicked on a tap, the next button
 * returns RESULT_OK with the marked item, and the back button returns RESULT_CANCELED.
 */
package team.SJTU.Yanjiuseng.ServiceTab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.yuntongxun.kitsdk.ui.InviteFriendHelper.CustomToast;
import com.yuntongxun.kitsdk.ui.PersonalInfo.CustomProgressDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.MeTab.MeModel.ListModel;
import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.ServiceTab.FoundationAdapter.SubjectAdaptor;

public class FoundationSubjectSearch extends Activity{
    private SubjectAdaptor adaptor;
    /**
     * Shown while the list loads. It is dismissed by the handler on success, or by the watchdog
     * thread in showProgressDialog once timeOutInterval has passed.
     */
    private CustomProgressDialog progressDialog = new CustomProgressDialog(this,"正在获取学科列表","请稍后.......",true,true);
    /**
     * In milliseconds, so 10000 means the watchdog closes the dialog after 10 seconds even if no
     * answer has arrived.
     */
    private int timeOutInterval = 10000;
    private CustomToast toast = new CustomToast(this);
    private FoundationJsonHelper jsonHelper = new FoundationJsonHelper(this);
    /**
     * The worker thread in jsonParser fills this list, and the adaptor and whichClicked read it.
     * Each item carries an id, a text and an isChosen flag of 0 or 1.
     */
    private ArrayList<ListModel> subjectList = new ArrayList<ListModel>();

    /**
     * Indexes into the JSON tree, passed in by the caller. They are -1 when the extra is absent.
     * An index outside the array makes getJSONObject throw JSONException, and that ends as the -1
     * message.
     */
    private int firstPosition = -1;
    private int secondPosition = -1;
    private String subject = "";
    private String subjectID = "";
    private String major = "";

    /**
     * Index of the marked row in subjectList, or -1 while nothing is chosen. The next button will
     * not finish while it is -1.
     */
    private int subjectPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foundation_subject_search);

        Intent intent = getIntent();
        firstPosition = intent.getIntExtra("firstPosition",-1);
        secondPosition = intent.getIntExtra("secondPosition",-1);
        major = intent.getStringExtra("major");
        //change the title text
        updateChosenTv();
        createBackBtn();
        createNextBtn();
        // The dialog is shown before the request starts, so it covers the whole load.
        showProgressDialog();
        getSubjectList();
        // The adapter is built in the handler only after the worker thread has finished, so it is
        // handed a list that is no longer being filled.
    }

    private void updateChosenTv(){
        //update the title's content
        TextView chosenTv = (TextView) findViewById(R.id.chosen_tv);
        chosenTv.setText(major);
    }

    private void createBackBtn(){
        ImageView backBtn = (ImageView) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent();
                // An empty intent with RESULT_CANCELED tells the caller that no subject was
                // picked.
                FoundationSubjectSearch.this.setResult(RESULT_CANCELED,intent);
                FoundationSubjectSearch.this.finish();
                FoundationSubjectSearch.this.finish();
            }
        });
    }

    private void createNextBtn(){
        TextView nextBtn = (TextView) findViewById(R.id.nextBtn);
        nextBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // A result can only be returned after whichClicked has marked a row.
                if(subjectPosition == -1){
                    toast.initToast("请选择专业");
                }else{
                    Log.v("debug","subject " + subject);
                    Log.v("debug","subjectID " + subjectID);
                    // The id is read at submit time from the marked row, so it always matches the
                    // subject name set in whichClicked.
                    subjectID = subjectList.get(subjectPosition).getItem_id();
                    Intent intent = new Intent();
                    intent.putExtra("subject",subject);
                    intent.putExtra("subjectID",subjectID);
                    FoundationSubjectSearch.this.setResult(RESULT_OK,intent);
                    FoundationSubjectSearch.this.finish();
                }
            }
        });
    }

    private void showProgressDialog(){
        // A separate watchdog thread polls every 200 ms. Once 10,000 ms or more have passed since
        // startTime, it dismisses the dialog and leaves the loop.
        progressDialog.showDialog();
        new Thread(){
            public void run(){
                long startTime = System.currentTimeMillis();
                Boolean freshCountDown = false;
                while(!freshCountDown){
                    try{
                        // An interrupted sleep is only logged, and the loop keeps polling until
                        // the time is up.
                        Thread.sleep(200);
                        long endTime = System.currentTimeMillis();
                        long time = endTime-startTime;
                        if (time < timeOutInterval)
                            continue;
                        progressDialog.dismissDialog();
                        freshCountDown = true;
                    }catch(InterruptedException e){
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    private void createSubjectList(){
        ListView lv = (ListView) findViewById(R.id.major_lv);
        // The activity itself is passed as the callback target, so row taps come back to
        // whichClicked.
        adaptor = new SubjectAdaptor(this,subjectList,this);
        lv.setAdapter(adaptor);
    }

    /**
     * Called by the adaptor with the tapped row. The old mark is cleared before the new one is
     * set, so at most one row has isChosen 1. For example, tapping row 2 and then row 5 leaves
     * only row 5 marked. The list is then redrawn.
     */
    public void whichClicked(int position){
        subject = subjectList.get(position).getItem_text().toString();

        if(subjectPosition != -1){
            //the item has been chosen before
            subjectList.get(subjectPosition).setIsChosen(0);
        }
        subjectList.get(position).setIsChosen(1);
        subjectPosition = position;
        TextView subtitle = (TextView) findViewById(R.id.chosen_tv);
        // The subtitle shows the major from the caller followed by the chosen subject.
        subtitle.setText("已选：" + major + " " + subject);
        adaptor.notifyDataSetChanged();
    }

    private void getSubjectList(){
        // Uses the same endpoint as the major screen, which returns the whole tree. This screen
        // reads only one branch of it.
        jsonParser("/appcontroller/getMajorList","获取专业列表失败",1);
    }

    private void jsonParser(final String url, final String wrongOutput,final int flag){
        // Created on the calling UI thread, so handleMessage runs there and may touch views.
        Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                super.handleMessage(msg);
                // The list view is built for every message. After a parse failure it shows
                // whatever rows were appended before the exception.
                createSubjectList();
                // The worker sets 1 when parsing finished and -1 when a JSONException was thrown.
                if(msg.what == 1){
                    progressDialog.dismissDialog();
                }else if (msg.what == 2){
                    toast.initToast("请登录学术圈");
                }else if(msg.what == -1){
                    toast.initToast("请检查网络连接");
                }else if(msg.what == 3 || msg.what < 0){
                    toast.initToast(wrongOutput);
                }
            }
        };
        new Thread(new Runnable(){
            @Override
            public void run(){
                Message message = new Message();
                // The target is the base site from string resources plus the path, for example the
                // base followed by "/appcontroller/getMajorList".
                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl += url;
                String result = jsonHelper.GetJsonObject(targetUrl);
                try {
                    JSONObject object = new JSONObject(result);
                    JSONArray dataArray = object.getJSONArray("data");
                    // Walks data[firstPosition].children[secondPosition].children. For example,
                    // firstPosition 0 and secondPosition 2 list the children of the third child of
                    // the first top-level entry.
                    JSONObject oj = dataArray.getJSONObject(firstPosition);
                    JSONArray childrenArray = oj.getJSONArray("children");
                    JSONObject childOj = childrenArray.getJSONObject(secondPosition);
                    JSONArray subjectArray = childOj.getJSONArray("children");
                    for(int i = 0; i < subjectArray.length(); i++){
                        JSONObject subjectOj = subjectArray.getJSONObject(i);
                        String subjectID = subjectOj.getString("id");
                        String subjectName = subjectOj.getString("name");
                        ListModel model = new ListModel();
                        // Every row starts unmarked, so whichClicked is the only place that sets a
                        // mark.
                        model.setIsChosen(0);
                        model.setItem_id(subjectID);
                        model.setItem_text(subjectName);
                        subjectList.add(model);
                    }
                    message.what = 1;
                }catch(JSONException e){
                    e.printStackTrace();
                    message.what = -1;
                }
                // Sent on success and on failure alike, so the list is always built by the handler.
                handler.sendMessage(message);
            }
        }).start();
    }
}
