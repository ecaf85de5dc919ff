/*
 * Shows the details of one fund and lets the user claim it or cancel a claim. The launching intent
 * supplies the fund id and a fromWhere code: "1" offers claiming and "0" offers cancelling. That
 * code labels the button and is sent as the claim type. Creating the screen starts a background
 * GET for the details and a progress dialog, which a second thread closes after about ten seconds.
 * Each network call runs on its own thread, stores parsed values in fields and posts a numeric
 * result code to a main-looper Handler, which updates the views or shows a toast.
 */
package team.SJTU.Yanjiuseng.ServiceTab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.yuntongxun.kitsdk.ui.InviteFriendHelper.CustomToast;
import com.yuntongxun.kitsdk.ui.PersonalInfo.CustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.R;

//基金申请信息查看界面
public class SpecificFoundation extends Activity {
    /**
     * The fetch thread fills these detail values before it posts code 1. The main-thread handler
     * reads them only after that message arrives, so sending the message orders the writes before
     * the reads.
     */
    private String person;
    private String projectName;
    private String money;
    private String year;
    private String domain;
    private String workingPlace;
    private String keyword;
    private String project_num;
    private String type;
    /**
     * Created at field initialisation with this activity as its context. A successful fetch closes
     * it, and so does the timeout thread.
     */
    private CustomProgressDialog progressDialog = new CustomProgressDialog(this, "正在获取详细信息", "请稍后.......",true,true);
    /**
     * Timeout for the progress dialog in milliseconds; the timer thread checks it every 200 ms.
     */
    private int timeOutInterval = 10000;
    private CustomToast toast = new CustomToast(this);
    private FoundationJsonHelper jsonHelper = new FoundationJsonHelper(this);

    private boolean fundFinished = false;
    /**
     * Replaced in onCreate by the intent extra. It is used both in the detail URL and in claim
     * requests.
     */
    private String fundId = "";
    /**
     * Must be present in the intent, because createClaimBtn calls equals on it. "1" or "0" chooses
     * the button style; any other value keeps the layout's default look, but a click still opens
     * the dialog.
     */
    private String fromWhere = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_specific_foundation);
        Intent intent = getIntent();
        fundId = intent.getStringExtra("fundId");
        fromWhere = intent.getStringExtra("fromWhere");

        // The buttons are set up before the fetch starts, so the screen responds while the request
        // is running. The dialog timer starts only when showProgressDialog runs, just after the
        // fetch thread is launched.
        createBackBtn();
        createClaimBtn();
        getFundInfo();
        showProgressDialog();
    }

    private void createBackBtn(){
        ImageView backBtn = (ImageView) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showProgressDialog(){
        progressDialog.showDialog();
        // start a new thread for counting down
        new Thread(){
            // The loop ends only once elapsed time reaches timeOutInterval. With 10000 ms and 200
            // ms sleeps, dismissDialog runs between about 10.0 and 10.2 s after the start, even if
            // a successful fetch already closed the dialog.
            public void run(){
                long startTime = System.currentTimeMillis();
                Boolean freshCountDown = false;
                while(!freshCountDown){
                    try {
                        Thread.sleep(200);
                        long endTime = System.currentTimeMillis();
                        long time = endTime - startTime;
                        if(time < timeOutInterval)
                            continue;
                        // when time >= timeOutInterval
                        progressDialog.dismissDialog();
                        freshCountDown = true;
                    }catch (InterruptedException e){
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Asks for confirmation before any request is sent. Type "1" titles the dialog as a claim and
     * any other value as a cancellation. Only the positive button calls claimFund; the negative
     * button just closes the dialog.
     */
    public void claimHelper(final String fundId,final String type){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        String dialogTitle;
        if(type.equals("1")){
            dialogTitle="是否认领该项目？";
        } else {
            dialogTitle = "是否取消认领该项目？";
        }
        dialog.setTitle(dialogTitle);
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                claimFund(fundId, type);
            }
        });
        dialog.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    private void createClaimBtn(){
        Button claimBtn = (Button) findViewById(R.id.claimBtn);
        if(fromWhere.equals("1")){
            claimBtn.setTextColor(getResources().getColor(R.color.white));
            claimBtn.setBackground(getResources().getDrawable(R.drawable.green_round_corner));
            claimBtn.setText("认领");
        }
        else if(fromWhere.equals("0")){
            claimBtn.setTextColor(getResources().getColor(R.color.white));
            claimBtn.setBackground(getResources().getDrawable(R.drawable.red_round_corner));
            claimBtn.setText("取消认领");
        }
        claimBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                claimHelper(fundId, fromWhere);
            }
        });
    }

    //根据基金的ID获取详细信息
    private void getFundInfo(){
        // The path is relative; jsonParser puts the webSite string resource in front of it.
        String url = "/appcontroller/getFundDetail?fundId=" + fundId;
        String wrongOutput = "搜索基金详情失败";
        jsonParser(url, wrongOutput);
    }

    //认领基金
    private void claimFund(final String fundId, String type){
        String url = "/appcontroller/claimFund";
        String wrongOutput = "";
        // Picks the failure toast text by type: "1" gives a failed-claim message, "0" a
        // failed-cancellation message, and any other value leaves it empty.
        if(type.equals("1")) {
            wrongOutput = "认领基金失败";
        } else if(type.equals("0")){
            wrongOutput = "取消认领基金失败";
        }
        final String finalWrongOutput = wrongOutput;
        claimJsonHelper(url, fundId, type, finalWrongOutput);
    }

    //获取基金详细信息
    private void jsonParser(final String url, final String wrongOutput){
        // 获取到数据后修改视图
        final Handler handler = new Handler(getMainLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The worker below sends these result codes: 1 for success, 2 for not logged in, 3
                // for a server failure and -1 for a response that could not be parsed.
                if (msg.what == 1) {
                    //将获取到的信息展示在页面上
                    TextView person_tv = (TextView) findViewById(R.id.person_name);
                    person_tv.setText(person);
                    TextView project_tv = (TextView) findViewById(R.id.project_name);
                    project_tv.setText(projectName);
                    TextView money_tv = (TextView) findViewById(R.id.money);
                    // org.json turns a JSON null into the text "null" through toString, so that
                    // text is replaced with a placeholder. The same check follows for each
                    // optional field, but person and projectName are shown as received.
                    if(money.equals("null"))
                        money_tv.setText("无");
                    else
                        money_tv.setText(money);
                    TextView year_tv = (TextView) findViewById(R.id.year);
                    if(year.equals("null"))
                        year_tv.setText("无");
                    else
                        year_tv.setText(year);
                    TextView domain_tv = (TextView) findViewById(R.id.domain);
                    if(domain.equals("null"))
                        domain_tv.setText("无");
                    else
                        domain_tv.setText(domain);
                    TextView place_tv = (TextView) findViewById(R.id.place);
                    if(workingPlace.equals("null"))
                        place_tv.setText("无");
                    else
                        place_tv.setText(workingPlace);
                    TextView keyword_tv = (TextView) findViewById(R.id.keyword);
                    if(keyword.equals("null"))
                        keyword_tv.setText("无");
                    else
                        keyword_tv.setText(keyword);
                    TextView project_num_tv = (TextView) findViewById(R.id.project_num);
                    if(project_num.equals("null"))
                        project_num_tv.setText("无");
                    else
                        project_num_tv.setText(project_num);
                    TextView project_type_tv = (TextView) findViewById(R.id.project_type);
                    if(type.equals("null"))
                        project_type_tv.setText("无");
                    else
                        project_type_tv.setText(type);

                    // Only success closes the dialog here; after any other code it stays open
                    // until the timeout thread dismisses it.
                    progressDialog.dismissDialog();
                } else if (msg.what == 2) {
                    toast.initToast("请登录学术圈");
                } else if (msg.what == -1) {
                    toast.initToast("请检查网络连接");
                } else if(msg.what == 3 || msg.what < 0){
                    toast.initToast(wrongOutput);
                }
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new Message has what set to 0, so a returnType other than the three known
                // values posts a code that no branch of the handler acts on.
                Message message = new Message();
                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl += url;
                // Runs on this worker thread. The result must be JSON text with a returnType
                // field, or handling falls to the -1 branch.
                String result = jsonHelper.GetJsonObject(targetUrl);

                JSONObject object;
                try {
                    object = new JSONObject(result);
                    String returnType = object.get("returnType").toString();
                    if(returnType.equals("success")){
                        JSONObject dataArray = object.getJSONObject("data");
                        person = dataArray.get("person").toString();
                        projectName = dataArray.get("projectName").toString();
                        money = dataArray.get("money").toString();
                        year = dataArray.get("year").toString();
                        domain = dataArray.get("domain").toString();
                        workingPlace = dataArray.get("workingPlace").toString();
                        keyword = dataArray.get("keyword").toString();
                        project_num = dataArray.get("num").toString();
                        // The detail field named type is only displayed; claim requests use
                        // fromWhere instead.
                        type = dataArray.get("type").toString();

                        message.what = 1;
                    } else if(returnType.equals("notLogin")){
                        message.what = 2;
                    } else if(returnType.equals("fail")){
                        message.what = 3;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                // Posting to the main-looper handler moves the view updates back onto the UI
                // thread.
                handler.sendMessage(message);
            }
        }).start();
    }

    //认领基金
    private void claimJsonHelper(final String url, final String fundId, final String type, final String wrongOutput){
        // 获取到数据后修改视图
        final Handler handler = new Handler(getMainLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // On success the user sees a toast, RESULT_OK is returned with an empty intent to
                // any activity that started this one for a result, and the screen closes. On
                // failure the screen stays open and a toast is shown.
                if (msg.what == 1) {
                    String successOutput = "";
                    if(type.equals("1")) {
                        successOutput = "认领成功";
                    } else if(type.equals("0")){
                        successOutput = "取消认领成功";
                    }
                    toast.initToast(successOutput);
                    Intent intent=new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (msg.what == 2) {
                    toast.initToast("请登录学术圈");
                } else if (msg.what == -1) {
                    toast.initToast("请检查网络连接");
                } else if(msg.what == 3 || msg.what < 0){
                    toast.initToast(wrongOutput);
                }
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl += url;
                // The fund id and type go as POST parameters, so one endpoint serves both claiming
                // and cancelling.
                String result = jsonHelper.claimFundPOSTString(targetUrl, fundId, type);
                JSONObject object;
                try {
                    object = new JSONObject(result);
                    String returnType = object.get("returnType").toString();
                    if(returnType.equals("success")){
                        message.what = 1;
                    } else if(returnType.equals("notLogin")){
                        message.what = 2;
                    } else if(returnType.equals("fail")){
                        message.what = 3;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response that is not a JSON object, or that lacks returnType, ends up here
                    // and is reported to the user as a connection problem.
                    message.what = -1;
                }
                handler.sendMessage(message);
            }
        }).start();
    }
}
