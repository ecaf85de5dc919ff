/*
 * Lets the user pick a province/municipality and then a city/district, and saves the chosen
 * district's id to the server. onCreate wires the cancel and save buttons and starts getCityList.
 * getCityList downloads a two-level list on a worker thread into cityFatherList and the parallel
 * cityChildrenList, then on the main thread sets up the two section tabs and shows the top level.
 * whichClicked records the single chosen row per level in fatherPosition and childrenPosition.
 * Saving needs a chosen district: a worker thread sends its id, and on success the id is written
 * locally and "province district" is returned to the caller as the EditCity extra.
 */
package team.SJTU.Yanjiuseng.Registration.PersonalInfoCompletion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.yuntongxun.kitsdk.ui.InviteFriendHelper.CustomToast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.MeTab.MeModel.ListModel;
import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.Registration.PersonalInfoAdaptor.Regi_CityAdaptor;

public class EditCity extends Activity {

    /**
     * Display names of the chosen rows; the save result joins them with one space, e.g. "A B".
     */
    private String fatherCity, childCity; // 被选择的省/市, 市/区

    private int fatherIndex;
    /**
     * Set by the save worker thread from the chosen district row, then read by the save handler on
     * the main thread, which writes it locally.
     */
    private String cityID;
    /**
     * Replaced each time a level is shown; whichClicked refreshes whichever adaptor is current.
     */
    private Regi_CityAdaptor adaptor;

    private ArrayList<ListModel> cityFatherList; // 城市 [省/市]
    private ArrayList<ListModel> cityChildList; // 城市 [市/区]
    /**
     * Entry i holds the districts of cityFatherList row i; both lists are filled in the same loop
     * so their indexes stay aligned.
     */
    private ArrayList<ArrayList<ListModel>> cityChildrenList; // 城市 二维数组

    private PersonalInfoJsonHelper jsonHelper;
    private CustomToast toast;


    /**
     * -1 means no province chosen; the district tab refuses to open until this is set.
     */
    private int fatherPosition; // 城市已被选择项
    /**
     * Indexes cityChildList, the district list last shown; -1 means none, and save refuses to run.
     */
    private int childrenPosition; // 城市二维数据已被选择项


    {
        // Runs before onCreate, so the lists exist before the loader thread adds to them; both
        // positions start at -1, meaning nothing chosen.
        cityFatherList = new ArrayList<>();
        cityChildList = new ArrayList<>();
        cityChildrenList = new ArrayList<>();
        jsonHelper = new PersonalInfoJsonHelper(this);
        toast = new CustomToast(this);
        fatherPosition = -1;
        childrenPosition = -1;
    }

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_city);

        // The section tabs and the list are set up later, in getCityList's handler, once the city
        // data has arrived.
        createCancelButton();
        createSaveButton();
        getCityList();

    }


    void createCancelButton(){

        ImageView cancelBtn = (ImageView) findViewById(R.id.button_cityChoose_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The caller gets RESULT_CANCELED and no city extra.
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        });
    }


    void createSaveButton(){

        TextView saveBtn = (TextView) findViewById(R.id.button_cityChoose_save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (childrenPosition == -1) {
                    toast.initToast("请选择市/区");
                }
                else {

                    // Created on the main thread inside the click, so handleMessage runs there and
                    // may touch views and call finish.
                    final Handler handler = new Handler() { //定义handler
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // Codes from the worker: 1 success, 2 notLogin, -1 reply not parsable
                            // (including an empty reply), -2 any other returnType.
                            if (msg.what == 1) {
                                Intent intent = new Intent();
                                // The id is stored locally only after the server accepted it, and
                                // before the result is returned.
                                jsonHelper.write("register_cityChildID",cityID);
                                intent.putExtra("EditCity", fatherCity + " " + childCity);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } else if(msg.what == 2){
                                jsonHelper.initToast("请登陆学术圈");
                            } else if(msg.what == -1){
                                jsonHelper.initToast("请检查网络连接");
                            } else if(msg.what < 0) {
                                jsonHelper.initToast("登陆失败");
                            }
                        }
                    };

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Message message = new Message();

                            // childrenPosition was checked at click time and points into the
                            // district list most recently shown by createCityChildList.
                            cityID = cityChildList.get(childrenPosition).getItem_id();

                            // 先获取生成想要请求的服务器URL
                            String targetUrl = getResources().getString(R.string.webSite);
                            targetUrl += "/appcontroller/changeUserInfo?keyword=cityId&val=" + cityID;
                            String result = jsonHelper.GetJsonObject(targetUrl);
                            try {
                                // A reply that is not JSON or lacks returnType throws
                                // JSONException and ends up as code -1.
                                String returnType = new JSONObject(result).get("returnType").toString();
                                if (returnType.equals("success")) {
                                    message.what = 1;

                                } else if(returnType.equals("notLogin")){
                                    message.what = 2;
                                } else {
                                    message.what = -2;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                message.what = -1;
                            }
                            handler.sendMessage(message);
                        }
                    }).start();

                }
            }
        });

    }

    public void createSection(){

        // section1 shows the province list; line1 and line2 mark which tab is active.
        TextView father_tv = (TextView) findViewById(R.id.section1);
        father_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.line1).setVisibility(View.VISIBLE);
                findViewById(R.id.line2).setVisibility(View.GONE);
                createCityFatherList();
            }
        });

        TextView child_tv = (TextView) findViewById(R.id.section2);
        child_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The district list comes from cityChildrenList at fatherPosition, so a province
                // must be chosen first.
                if(fatherPosition == -1) {
                    toast.initToast("请先选择省/市");
                }
                else {
                    findViewById(R.id.line1).setVisibility(View.GONE);
                    findViewById(R.id.line2).setVisibility(View.VISIBLE);
                    createCityChildList(fatherPosition);
                }
            }
        });

    }


    /**
     * Builds a fresh level-0 adaptor; the chosen flags live in the ListModel rows, so the
     * highlight survives switching tabs.
     */
    public void createCityFatherList(){
        ListView lv = (ListView) findViewById(R.id.place_lv);
        adaptor = new Regi_CityAdaptor(this, cityFatherList, this, 0);
        lv.setAdapter(adaptor);
    }

    public void createCityChildList(int fatherPosition){

        ListView lv = (ListView) findViewById(R.id.place_lv);
        // cityChildList now refers to the chosen province's list, so whichClicked with flag 1 and
        // the save thread both index into it.
        cityChildList = cityChildrenList.get(fatherPosition);

        adaptor = new Regi_CityAdaptor(this, cityChildList, this, 1);
        lv.setAdapter(adaptor);
    }


    /**
     * flag 0 and 1 match the level values given to the adaptor in createCityFatherList and
     * createCityChildList. Example: with province 0 chosen, whichClicked(2, 0) unmarks row 0,
     * marks row 2, sets fatherPosition to 2 and clears the district choice.
     */
    public void whichClicked(int position, int flag){
        if (flag == 0) {
            //父层次
            fatherCity = cityFatherList.get(position).getItem_text();

            // A new province invalidates the district index, so save is blocked until a district
            // is chosen again.
            childrenPosition = -1; // 父母层次更改之后城市二维列表没有选择项
            childCity = "";

            // Unmarks the previous row so at most one province is flagged.
            if (fatherPosition != -1) {
                cityFatherList.get(fatherPosition).setIsChosen(0);
            }

            cityFatherList.get(position).setIsChosen(1);

            fatherPosition = position; // 保存下城市二维列表已被选择的项

            TextView subtitle = (TextView) findViewById(R.id.chosen_tv);
            subtitle.setText("已选：" + fatherCity);

            adaptor.notifyDataSetChanged();
        }
        else if (flag == 1) {

            //子层次
            childCity = cityChildList.get(position).getItem_text();

            // Same single-choice rule for the district level.
            if (childrenPosition != -1) {
                cityChildList.get(childrenPosition).setIsChosen(0);
            }

            cityChildList.get(position).setIsChosen(1);

            childrenPosition = position;

            TextView subtitle = (TextView) findViewById(R.id.chosen_tv);
            // The subtitle shows both levels, e.g. "已选：A B".
            subtitle.setText("已选：" + fatherCity + " " + childCity);

            adaptor.notifyDataSetChanged();
        }
    }


    /**
     * The handler always calls createSection and createCityFatherList, so after a failure the tabs
     * still work over whatever rows were loaded.
     */
    public void getCityList() {
        final Handler handler = new Handler() { //定义handler
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 从服务器获取城市列表信息完毕之后
            createSection();
            createCityFatherList();
            // what stays 0 when returnType is neither success nor notLogin, so no toast appears in
            // that case.
            if (msg.what == 1) {
                // 获取成功, 无需提示
            } else if(msg.what == 2){
                jsonHelper.initToast("请登陆学术圈");
            } else if(msg.what == -1){
                jsonHelper.initToast("请检查网络连接");
            } else if(msg.what < 0) {
                jsonHelper.initToast("获取职称列表失败");
            }
        }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();

                // 先获取生成想要请求的服务器URL
                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl += "/appcontroller/getCityList";
                String result = jsonHelper.GetJsonObject(targetUrl);

                try {
                    JSONObject object = new JSONObject(result);
                    String returnType = object.get("returnType").toString();
                    if (returnType.equals("success")) {
                        message.what = 1;
                        // Each data element has name and children; each child has id and name.
                        JSONArray dataArray = object.getJSONArray("data");

                        int arraySize = dataArray.length();

                        for (int i = 0; i < arraySize; i++) {

                            JSONObject oj = dataArray.getJSONObject(i);

                            oj.getString("id");
                            String cityName =  oj.getString("name");;

                            // 先储存省/市
                            ListModel model = new ListModel();

                            model.setItem_text(cityName);
                            model.setIsChosen(0);
                            // Province rows get no id; only district ids are ever saved.
                            cityFatherList.add(model);

                            // 获取市/区列表
                            JSONArray childrenArray = oj.getJSONArray("children");

                            // 子层次市/区
                            ArrayList<ListModel> childList = new ArrayList<>();

                            for (int j = 0; j < childrenArray.length(); j++) {

                                JSONObject childOj = childrenArray.getJSONObject(j);

                                String childID = childOj.getString("id");
                                String childName =  childOj.getString("name");;

                                ListModel childModel = new ListModel();

                                childModel.setItem_text(childName);
                                childModel.setItem_id(childID);
                                childModel.setIsChosen(0);
                                childList.add(childModel);

                            }
                            // Added once per province, right after its row, to keep the indexes
                            // paired.
                            cityChildrenList.add(childList);

                        }

                    }
                    else if(returnType.equals("notLogin")){
                        message.what = 2;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Rows added before a parse error stay in the lists.
                    message.what = -1;
                }

                // Sent only after the loop ends, so the main thread reads the lists only after the
                // worker has stopped writing them.
                handler.sendMessage(message);
            }
        }).start();
    }



}
