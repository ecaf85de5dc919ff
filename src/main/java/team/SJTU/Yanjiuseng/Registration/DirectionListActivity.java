/*
 * Shows a two-tab picker for a research field (first level) and a direction within it (second
 * level), and returns the choice to the caller. onCreate reads the major ID, the space-separated
 * IDs already chosen and a '#'-separated field summary from the intent. It then starts a worker
 * thread that fetches the direction tree while a progress dialog runs with a 10-second cap. On
 * success the raw JSON is kept in directionJson, and each tab's list is rebuilt from it when
 * shown; whichClicked records one selection per tab. The finish button checks the duplicate,
 * three-field and five-direction limits before returning IDs, names and the original position.
 */
package team.SJTU.Yanjiuseng.Registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.yuntongxun.kitsdk.ui.InviteFriendHelper.ContactJsonHelper;
import com.yuntongxun.kitsdk.ui.InviteFriendHelper.CustomToast;
import com.yuntongxun.kitsdk.ui.PersonalInfo.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.MeTab.MeModel.ListModel;
import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.Registration.ResearchDomainAdaptor.DirectionAdaptor;

public class DirectionListActivity extends Activity {

    private DirectionAdaptor adaptor;
    /**
     * IDs of second-level directions already chosen, split from the id_str extra on spaces.
     */
    private String[] major5_idArray;
    /**
     * Entries of the majorMap extra split on '#'; its length is what the finish button compares
     * with 3 for the field limit.
     */
    private String[] majorMapArray;
    private CustomToast toast = new CustomToast(this);
    private CustomProgressDialog progressDialog = new CustomProgressDialog(
            this, "正在获取研究方向列表", "请稍后.......", true, true);
    // 指定超时时间10s
    private int timeOutInterval = 10000;
    private ContactJsonHelper jsonHelper = new ContactJsonHelper(this);

    private String tab1Str="";
    private String tab2Str="";
    //保存的是用户选择的第一级、第二级研究方向的名称

    private int firstTab = -1;
    /**
     * -1 means nothing selected; secondTab is reset whenever the first level changes or either tab
     * is rebuilt.
     */
    private int secondTab = -1;
    //保存的是用户选择的第一级、第二级研究方向在ListView的序号

    // 研究方向信息Json
    private String directionJson = "";

    /**
     * Holds the models of whichever tab is shown, so positions passed to whichClicked and
     * secondTab index the list currently on screen.
     */
    private ArrayList<ListModel> group_list = new ArrayList<ListModel>();
    //保存的是当前列表显示的研究方向

    private String major4Id = "";
    private String majorId="";
    private String id_str="";
    private String majorMap="";
    /**
     * Passed back unchanged as the "position" extra of the result; -1 when the intent lacks it.
     */
    private int target_position=-1;
    private int flag=-1;
    private HashMap<String,String> major5CntMap = new HashMap<String, String>();
    //键是一级研究方向（major4）的id
    //值是该研究方向下已选择的研究方向个数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subject_list);

        //获得专业ID和其名称
        Intent intent = getIntent();
        // majorMap and id_str must be present in the intent, since both are split below without a
        // null check.
        majorId = intent.getStringExtra("majorId");
        id_str = intent.getStringExtra("id_str");
        majorMap = intent.getStringExtra("majorMap");
        target_position = intent.getIntExtra("position",-1);
        flag = intent.getIntExtra("flag",-1);

        majorMapArray = majorMap.split("#");
        for(int i = 0; i < majorMapArray.length; i++) {
            String item = majorMapArray[i];
            if(item.equals("")) continue;
            // Each non-empty entry is "<major4 id> <count>"; e.g. "#12 3#15 5" splits into "", "12
            // 3", "15 5" and gives {12→"3", 15→"5"}, with the count kept as a string.
            int spaceIndex = item.indexOf(" ");
            String major4ID = item.substring(0,spaceIndex);
            String major5Cnt = item.substring(spaceIndex+1);
            major5CntMap.put(major4ID,major5Cnt);
        }
        major5_idArray = id_str.split(" ");
        createBackBtn();
        createFinishButton();
        //访问后端
        getDirectionList();
        // The dialog is dismissed by the handler on success or network error, or by the timer
        // thread after timeOutInterval.
        showProgressDialog();
    }

    public void createBackBtn(){
        ImageView backBtn = (ImageView) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    //导入数据的确认按钮
    public void createFinishButton(){
        TextView okBtn = (TextView) findViewById(R.id.nextBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // secondTab stays -1 until a second-level item is clicked.
                if(secondTab != -1){
                    boolean isChosen = false;

                    String major5Id=group_list.get(secondTab).getItem_id();
                    String major5Str=group_list.get(secondTab).getItem_text();

                    // Linear search over the chosen IDs; a match refuses the pick whatever field
                    // it belongs to.
                    for(int i = 0; i < major5_idArray.length; i++) {
                        if(major5_idArray[i].equals(major5Id)){
                            isChosen = true;
                            break;
                        }
                    }

                    if(isChosen){
                        toast.initToast("您已经选择了该研究领域");
                    }
                    else {
                        // A new field is refused when three summary entries exist; a known field
                        // is refused when its stored count string is exactly "5", e.g. {12→"5"}
                        // blocks field 12 but {12→"4"} lets it through.
                        if((majorMapArray.length == 3) && (!major5CntMap.containsKey(major4Id))){
                            //提示用户最多只能选择3个研究领域
                            toast.initToast("您只能选择3个研究领域");
                        }
                        else if(major5CntMap.containsKey(major4Id) && major5CntMap.get(major4Id).equals("5")){
                            //提示用户当前研究领域下面已经有五个研究方向
                            toast.initToast("您已经在该研究领域下选择了5个研究方向");
                        }
                        else {
                            // The result carries both levels' IDs and names plus the slot position
                            // from the intent.
                            Intent intent = new Intent();
                            intent.putExtra("major5Id", major5Id);
                            intent.putExtra("major5Str", major5Str);
                            intent.putExtra("major4Id", major4Id);
                            intent.putExtra("major4Str", tab1Str);
                            intent.putExtra("position", target_position);

                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                }
                else {
                    toast.initToast("请选择研究方向");
                }
            }
        });
    }

    //节区注入列表模式的数据填充
    public void createTabList(int flag) {
        ListView lv  = (ListView)findViewById(R.id.domain_lv);

        // Any flag other than 1 or 2 keeps the current group_list. A new adaptor is built each
        // time, and every model starts with isChosen 0.
        if(flag == 1){
            group_list = getTab1List();
        }
        else if(flag == 2){
            group_list = getTab2List();
        }
        adaptor = new DirectionAdaptor(this,group_list,this,flag);
        lv.setAdapter(adaptor);
    }

    //提供节区与按钮列表的切换
    public void createSection() {
        final View line1 = findViewById(R.id.line1);
        final View line2 = findViewById(R.id.line2);

        TextView tab1_tv = (TextView) findViewById(R.id.section1);
        tab1_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning to the first tab clears both selections, since its models are rebuilt
                // unchosen.
                line1.setVisibility(View.VISIBLE);
                line2.setVisibility(View.GONE);
                firstTab = -1;
                secondTab = -1;
                createTabList(1);
            }
        });
        TextView tab2_tv = (TextView) findViewById(R.id.section2);
        tab2_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second tab needs firstTab, which getTab2List uses as its index into the data
                // array.
                if(firstTab == -1){
                    toast.initToast("请先选择研究领域");
                }
                else{
                    line1.setVisibility(View.GONE);
                    line2.setVisibility(View.VISIBLE);
                    secondTab = -1;
                    createTabList(2);
                }
            }
        });
    }

    //用户选择研究方向的操作
    public void whichClicked(int position,int flag) {

        // flag says which tab the position belongs to; only that tab's models are in group_list at
        // the time.
        if(flag == 1){

            tab1Str = group_list.get(position).getItem_text();
            //用户所选专业的某一个研究方向的名称

            tab2Str = "";

            // Choosing a new field discards any second-level choice, so secondTab is cleared
            // below.
            major4Id = group_list.get(position).getItem_id();
            //用户所选专业的某一个研究方向的ID

            secondTab = -1;

            // Clears the mark on the previous pick, so at most one item per tab is marked, then
            // refreshes the adaptor.
            if(firstTab!=-1) {
                group_list.get(firstTab).setIsChosen(0);
            }
            group_list.get(position).setIsChosen(1);
            firstTab = position;
            TextView subtitle = (TextView) findViewById(R.id.chosen_tv);
            subtitle.setText("已选："+ tab1Str);
            adaptor.notifyDataSetChanged();
        }
        else if(flag == 2){

            tab2Str = group_list.get(position).getItem_text();

            if(secondTab != -1){

                group_list.get(secondTab).setIsChosen(0);
            }
            group_list.get(position).setIsChosen(1);
            secondTab = position;
            TextView subtitle = (TextView) findViewById(R.id.chosen_tv);
            subtitle.setText("已选："+ tab1Str + " " + tab2Str);
            adaptor.notifyDataSetChanged();
        }
    }

    private void showProgressDialog() {
        progressDialog.showDialog();
        // Polls every 200 ms and, once timeOutInterval (10000 ms, about 50 polls) has passed,
        // dismisses the dialog whether or not the request finished.
        new Thread() {
            public void run() {
                long startTime = System.currentTimeMillis();
                long time = 0;
                Boolean freshCountDown = false;

                while (!freshCountDown) {
                    try {
                        // 静止200ms
                        Thread.sleep(200);
                        long endTime = System.currentTimeMillis();
                        time = endTime - startTime;
                        if (time < timeOutInterval) {
                            continue;
                        }
                        freshCountDown = true;
                        progressDialog.dismissDialog();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    private void getDirectionList() {
        String getDirectionsString = "/appcontroller/getDirectionList?majorId="+majorId;
        directionJsonParser(getDirectionsString);
    }

    public void directionJsonParser(final String url) {
        // Bound to the main looper, so list building in handleMessage runs on the UI thread.
        final Handler handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only the success and network-error cases dismiss the dialog here; the other two
                // leave it to the timer thread.
                if (msg.what == 1) {
                    // 设置研究方向节区切换按钮
                    createSection();
                    // 填充第一级研究方向列表
                    createTabList(1);
                    progressDialog.dismissDialog();
                } else if (msg.what == 2) {
                    toast.initToast("请登录学术圈");
                } else if (msg.what == -1) {
                    toast.initToast("网络连接异常，请重试");
                    progressDialog.dismissDialog();
                } else {
                    // Reached when returnType is neither "success" nor "notLogin", leaving what at
                    // its default of 0.
                    toast.initToast("获取学术圈失败");
                }
            }
        };
        new Thread(new Runnable() {
            public void run() {
                Message message = new Message();
                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl += url;

                // 获取服务器数据
                String result = jsonHelper.GetJsonObject(targetUrl);
                try {
                    JSONObject responseJonObject = new JSONObject(result);
                    // A missing returnType throws JSONException and so is reported as -1, like a
                    // body that cannot be parsed.
                    String typeString = responseJonObject.get("returnType")
                            .toString();
                    if (typeString.equals("success")) {
                        message.what = 1;
                        // The whole response is kept and parsed again each time a tab list is
                        // built.
                        directionJson = result;
                    } else if (typeString.equals("notLogin")) {
                        message.what = 2;
                        directionJson = "";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                    directionJson = "";
                }
                handler.sendMessage(message);
            }
        }).start();
    }

    //填充第一级研究方向列表
    private ArrayList<ListModel> getTab1List() {
        ArrayList<ListModel> returnList = new ArrayList<ListModel>();

        // A parse failure returns the items read so far, possibly none; directionJson is empty
        // after any non-success response, which yields an empty list.
        try {
            // 获取服务器返回data部分
            JSONObject responseJsonObject = new JSONObject(directionJson);
            JSONArray dataArray = responseJsonObject.getJSONArray("data");    //获取第一层数据数组
            int arraySize = dataArray.length();
            for (int i = 0; i < arraySize; i++) {

                // 获取数组中的每个字段
                JSONObject oj = dataArray.getJSONObject(i);
                String id = oj.getString("id");
                String name = oj.getString("name");

                // 填入数据
                ListModel model = new ListModel();
                model.setIsChosen(0);
                model.setItem_id(id);
                model.setItem_text(name);
                returnList.add(model);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnList;
    }

    //填充第二级研究方向列表
    private ArrayList<ListModel> getTab2List() {
        ArrayList<ListModel> returnList = new ArrayList<ListModel>();

        try {
            // 获取服务器返回data部分
            JSONObject responseJsonObject = new JSONObject(directionJson);
            JSONArray dataArray = responseJsonObject.getJSONArray("data");    //获取第一层数据数组
            // firstTab is a position in the first-tab list, built from this same data array in
            // order, so it selects the chosen field's entry.
            JSONObject oj = dataArray.getJSONObject(firstTab);
            JSONArray lgroup2Array = oj.getJSONArray("children");
            for (int j = 0; j < lgroup2Array.length(); j++) {

                JSONObject lgroup2Oj = lgroup2Array.getJSONObject(j);
                String id = lgroup2Oj.getString("id");
                String name = lgroup2Oj.getString("name");
                ListModel model = new ListModel();
                model.setIsChosen(0);
                model.setItem_id(id);
                model.setItem_text(name);

                returnList.add(model);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnList;
    }
}
