/*
 * Lets the user pick an association through four nested levels of a tree fetched from the server,
 * then fetches that association's members and returns to the fragment that opened this one.
 * onCreateView shows a progress dialog and starts getAssociationList on a worker thread; on
 * success its handler builds the four section tabs and the first-level list from the stored reply.
 * whichClicked records a row choice per level in firstTab to fourthTab, and each level's list is
 * rebuilt from the stored reply by walking "children" arrays with those indices. The finish button
 * starts a search for the chosen fourth-level id. On success the parsed member fields are written
 * to private files, one line per member, and the target fragment's onActivityResult is called
 * before the back stack is popped.
 */
package team.SJTU.Yanjiuseng.MessageTab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.Helper.CustomProgressDialog;
import team.SJTU.Yanjiuseng.Helper.CustomToast;
import team.SJTU.Yanjiuseng.MeTab.MeAdaptor.SearchAssoAdaptor;
import team.SJTU.Yanjiuseng.MeTab.MeModel.ListModel;
import team.SJTU.Yanjiuseng.R;

/**
 * Selection state and network results live in fields shared by UI callbacks and worker threads.
 * The handlers read them on the UI thread only after each worker has finished writing them.
 */
public class SearchingByAssociation extends Fragment
{
    /**
     * Root view inflated in onCreateView; every findViewById here goes through it, so button and
     * section setup must run after inflation.
     */
    private View searchingBYAssociationView;

    /**
     * 10 000 ms for the progress-dialog timer, which polls every 200 ms, so about 50 checks before
     * it closes the dialog.
     */
    private int timeOutInterval = 10*1000;

    private ImageView cancelBtn ;

    /**
     * Id of the chosen fourth-level item, sent as the associationId query value; it stays empty
     * until the finish button is pressed with a level-4 choice.
     */
    private String lgroupID = "";

    private CustomToast toast = new CustomToast(this);

    /**
     * GetJsonObject is called from worker threads with the full URL, and its returned text is
     * parsed as a JSON object.
     */
    private MessageJsonHelper jsonHelper = new MessageJsonHelper(this);


    private HashMap<String,String> ID_NameMap = new HashMap<String,String>();
    private HashMap<String,String> Name_IDMap = new HashMap<String,String>();

    private HashMap<String,String> LGroup12_IDMap = new HashMap<String,String>();
    private HashMap<String,String> LGroup23_IDMap = new HashMap<String,String>();
    private HashMap<String,String> LGroup34_IDMap = new HashMap<String,String>();

    /**
     * Eleven parallel lists: index i in each one belongs to the i-th member of the last successful
     * search reply. clearList empties all of them together before refilling, which keeps the
     * indices aligned.
     */
    private ArrayList idList = new ArrayList<String>();
    private ArrayList phoneList = new ArrayList<String>();
    private ArrayList nickNameList = new ArrayList<String>();
    private ArrayList nameList = new ArrayList<String>();
    private ArrayList roleList = new ArrayList<String>();
    private ArrayList workingPlaceList = new ArrayList<String>();
    private ArrayList directionList = new ArrayList<String>();
    private ArrayList fatherDirectionList = new ArrayList<String>();
    private ArrayList childDirectionList = new ArrayList<String>();
    private ArrayList followStateList = new ArrayList<String>();
    private ArrayList headPicList = new ArrayList<String>();

    /**
     * Written by the search worker thread when it finishes, whatever the outcome, which is why it
     * is volatile.
     */
    private volatile boolean searchingFinished = false;
    /**
     * Set to true whenever the search reply's code is anything but 1, including unknown returnType
     * values.
     */
    private boolean searchAssoFailed = false;
    /**
     * Set by the association-list worker once it has finished, whether the fetch succeeded or
     * failed.
     */
    private boolean getAssoFinished = false;


    /**
     * Whole text of a successful association-list reply; every getTabNList call reparses it. It is
     * set to "" on notLogin or parse failure, and in that case the tabs are never built.
     */
    private String groupJson = "";

    /**
     * Display text of the chosen item at each level, joined into the "已选" subtitle. Choosing at
     * one level clears the strings for every deeper level.
     */
    private String tab1Str = "";
    private String tab2Str = "";
    private String tab3Str = "";
    private String tab4Str = "";

    /**
     * Index of the chosen row at each level, with -1 meaning none. firstTab indexes "data",
     * secondTab indexes data[firstTab].children, and so on. The section listeners allow a level
     * only after every higher level is set.
     */
    private int firstTab = -1;
    private int secondTab = -1;
    private int thirdTab = -1;
    private int fourthTab = -1;


    /**
     * Shown in onCreateView and dismissed by the list handler on success, or by the timer in
     * showProgressDialog.
     */
    private CustomProgressDialog progressDialog = new CustomProgressDialog(this, "正在获取学会列表", "请稍后.......",
            true, true);
    /**
     * List shown at the moment. createTabList replaces it every time a section opens, so the
     * positions passed to whichClicked and the level indices refer to it.
     */
    private ArrayList<ListModel> group_list = new ArrayList<ListModel>();
    private SearchAssoAdaptor adaptor;

    /**
     * Order matters: the view is inflated before the buttons look up their views, and the dialog
     * is shown before the fetch that may dismiss it starts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        searchingBYAssociationView = inflater.inflate(R.layout.fragment_searching_by_association,container,false);
        createBackButton(); //创建按钮
        createFinishButton();

        showProgressDialog();

        getAssociationList();
        return searchingBYAssociationView;
    }

    /**
     * Starts a background countdown that closes the dialog once timeOutInterval has elapsed, even
     * if the fetch never answers. An interrupted sleep just loops again; startTime is fixed, so
     * elapsed time is still measured from the start.
     */
    private void showProgressDialog()
    {
        progressDialog.showDialog();
        new Thread() {
            public void run()
            {
                long startTime = System.currentTimeMillis();
                Boolean freshCountDown = false;
                while (!freshCountDown)
                {
                    try
                    {
                        Thread.sleep(200);
                        long endTime = System.currentTimeMillis();
                        long time = endTime - startTime;

                        // Compares wall-clock time rather than counting iterations: after 10 200
                        // ms, time ≥ 10 000, so the dialog is dismissed and the loop exits.
                        if(time < timeOutInterval) continue;
                        else
                        {
                            progressDialog.dismissDialog();
                            freshCountDown = true;
                        }
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    private void showMap()
    {
        Map.Entry<String,String> entry;

        Iterator<Map.Entry<String, String>> ID_Name_entries = ID_NameMap.entrySet().iterator();
        Log.v("debug", "IDName********************************");
        while (ID_Name_entries.hasNext())
        {
            entry = ID_Name_entries.next();
            Log.v("debug", entry.getKey().toString() + " " + entry.getValue().toString());
        }


        Iterator<Map.Entry<String, String>> entries = Name_IDMap.entrySet().iterator();
        Log.v("debug", "Name_IDMap****************************");
        while (entries.hasNext())
        {
            entry = entries.next();
            Log.v("debug", entry.getKey().toString() + " " + entry.getValue().toString());
        }

        entries = LGroup12_IDMap.entrySet().iterator();
        Log.v("debug", "LGroup12_IDMap**********************");
        while (entries.hasNext())
        {
            entry = entries.next();
            Log.v("debug", entry.getKey().toString() + " " + entry.getValue().toString());
        }

        entries = LGroup23_IDMap.entrySet().iterator();
        Log.v("debug", "LGroup23_IDMap**********************");
        while (entries.hasNext())
        {
            entry = entries.next();
            Log.v("debug", entry.getKey().toString() + " " + entry.getValue().toString());
        }

        entries = LGroup34_IDMap.entrySet().iterator();
        Log.v("debug", "LGroup34_IDMap**********************");
        while (entries.hasNext())
        {
            entry = entries.next();
            Log.v("debug", entry.getKey().toString() + " " + entry.getValue().toString());
        }
    }



    /**
     * Leaves without calling the target's onActivityResult, so the caller receives no result on
     * this path.
     */
    public void createBackButton()
    {
        cancelBtn = (ImageView) searchingBYAssociationView.findViewById(R.id.backbtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    public void createFinishButton()
    {
        TextView finishBtn = (TextView) searchingBYAssociationView.findViewById(R.id.save_btn);
        finishBtn.setTextColor(getResources().getColor(R.color.white));
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //尚未选择学会时不做处理
                if(fourthTab == -1) return;

                // Every section tap resets fourthTab to -1, so when it is set, group_list is still
                // the level-4 list that it indexes.
                lgroupID = group_list.get(fourthTab).getItem_id();
                // The flags are cleared before the request starts. The reply handler stores the
                // lists and returns to the caller only on a "success" reply.
                searchingFinished = false;
                searchAssoFailed = false;
                searchingAssociation();
            }
        });
    }

    /**
     * Wires the four section headers. Tapping a section shows only its underline, resets the
     * indices from that level down, and rebuilds the list for that level. A section shows a toast
     * instead unless every higher level is chosen: tapping section 3 with firstTab=2 and
     * secondTab=-1 shows the type prompt.
     */
    public void createSection()
    {
        final View line1 = searchingBYAssociationView.findViewById(R.id.line1);
        final View line2 = searchingBYAssociationView.findViewById(R.id.line2);
        final View line3 = searchingBYAssociationView.findViewById(R.id.line3);
        final View line4 = searchingBYAssociationView.findViewById(R.id.line4);

        TextView tab1_tv = (TextView) searchingBYAssociationView.findViewById(R.id.section1);
        tab1_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                line1.setVisibility(View.VISIBLE);
                line2.setVisibility(View.GONE);
                line3.setVisibility(View.GONE);
                line4.setVisibility(View.GONE);

                // All indices are cleared so that deeper lists can never be built from an old path
                // through the tree.
                firstTab = -1;
                secondTab = -1;
                thirdTab = -1;
                fourthTab = -1;


                createTabList(1);
            }
        });

        TextView tab2_tv = (TextView) searchingBYAssociationView.findViewById(R.id.section2);
        tab2_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(firstTab == -1) {
                    toast.initToast("请先选择学会地域");
                }
                else
                {
                    line1.setVisibility(View.GONE);
                    line2.setVisibility(View.VISIBLE);
                    line3.setVisibility(View.GONE);
                    line4.setVisibility(View.GONE);

                    secondTab = -1;
                    thirdTab = -1;
                    fourthTab = -1;

                    createTabList(2);
                }
            }
        });

        TextView tab3_tv = (TextView) searchingBYAssociationView.findViewById(R.id.section3);
        tab3_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(firstTab == -1) {
                    toast.initToast("请先选择学会地域");
                } else if(secondTab == -1)
                {
                    toast.initToast("请先选择学会类型");
                }
                else
                {
                    line1.setVisibility(View.GONE);
                    line2.setVisibility(View.GONE);
                    line3.setVisibility(View.VISIBLE);
                    line4.setVisibility(View.GONE);

                    thirdTab = -1;
                    fourthTab = -1;

                    createTabList(3);
                }
            }
        });

        TextView tab4_tv = (TextView) searchingBYAssociationView.findViewById(R.id.section4);
        tab4_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(firstTab == -1) {
                    toast.initToast("请先选择学会地域");
                } else if(secondTab == -1)
                {
                    toast.initToast("请先选择学会类型");
                }else if(thirdTab == -1)
                {
                    toast.initToast("请先选择一级学会");
                }
                else
                {
                    line1.setVisibility(View.GONE);
                    line2.setVisibility(View.GONE);
                    line3.setVisibility(View.GONE);
                    line4.setVisibility(View.VISIBLE);

                    fourthTab = -1;

                    createTabList(4);
                }
            }
        });
    }

    /**
     * The adaptor receives this fragment and the level flag, so a row choice can be reported as
     * (position, flag). A flag outside 1–4 keeps the current group_list but still installs a new
     * adaptor.
     */
    public void createTabList(int flag)
    {
        ListView lv = (ListView) searchingBYAssociationView.findViewById(R.id.group_lv);

        if(flag == 1)
            group_list = getTab1List();
        else if(flag == 2)
            group_list = getTab2List();
        else if(flag == 3)
            group_list = getTab3List();
        else if(flag == 4)
            group_list = getTab4List();

        adaptor = new SearchAssoAdaptor(getActivity(), group_list, this, flag);
        lv.setAdapter(adaptor);
    }

    /**
     * Turns each entry of the top-level "data" array into an unchosen ListModel holding its id and
     * name. On a JSONException it returns the entries parsed before the failure, possibly none.
     */
    private ArrayList<ListModel> getTab1List()
    {
        ArrayList<ListModel> returnList = new ArrayList<>();

        try
        {
            JSONArray dataArray = new JSONObject(groupJson).getJSONArray("data");
            int arraySize = dataArray.length();

            for(int i = 0; i < arraySize; i++)
            {
                JSONObject oj = dataArray.getJSONObject(i);
                String id = oj.getString("id");
                String name = oj.getString("name");

                ListModel model = new ListModel();
                model.setIsChosen(0);
                model.setItem_id(id);
                model.setItem_text(name);
                returnList.add(model);
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return returnList;
    }

    /**
     * Second level: the "children" of data[firstTab]. It needs a valid firstTab; any JSON failure
     * yields the items collected so far.
     */
    private ArrayList<ListModel> getTab2List()
    {
        ArrayList<ListModel> returnList = new ArrayList<>();

        try
        {
            JSONArray dataArray = new JSONObject(groupJson).getJSONArray("data");
            JSONArray lgroup2Array = dataArray.getJSONObject(firstTab).getJSONArray("children");

            for(int j = 0; j < lgroup2Array.length(); j++)
            {
                JSONObject lgroup2Oj = lgroup2Array.getJSONObject(j);
                String id = lgroup2Oj.getString("id");
                String name = lgroup2Oj.getString("name");

                ListModel model = new ListModel();
                model.setIsChosen(0);
                model.setItem_id(id);
                model.setItem_text(name);
                returnList.add(model);
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return returnList;
    }

    /**
     * Third level: data[firstTab].children[secondTab].children, built the same way as the other
     * levels.
     */
    private ArrayList<ListModel> getTab3List()
    {
        ArrayList<ListModel> returnList = new ArrayList<>();

        try
        {
            JSONArray dataArray = new JSONObject(groupJson).getJSONArray("data");
            JSONArray lgroup2Array = dataArray.getJSONObject(firstTab).getJSONArray("children");
            JSONArray lgroup3Array = lgroup2Array.getJSONObject(secondTab).getJSONArray("children");

            for(int j = 0; j < lgroup3Array.length(); j++)
            {
                JSONObject lgroup3Oj = lgroup3Array.getJSONObject(j);
                String id = lgroup3Oj.getString("id");
                String name = lgroup3Oj.getString("name");

                ListModel model = new ListModel();
                model.setIsChosen(0);
                model.setItem_id(id);
                model.setItem_text(name);
                returnList.add(model);
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return returnList;
    }

    /**
     * Fourth level: the path is data[firstTab].children[secondTab].children[thirdTab].children.
     * For example, indices 0, 2 and 1 give the children of the second entry under the third entry
     * of the first region.
     */
    private ArrayList<ListModel> getTab4List()
    {
        ArrayList<ListModel> returnList = new ArrayList<>();

        try
        {
            JSONObject object = new JSONObject(groupJson);
            JSONArray dataArray = object.getJSONArray("data");
            JSONObject tab1Obj = dataArray.getJSONObject(firstTab);
            JSONArray lgroup2Array = tab1Obj.getJSONArray("children");
            JSONObject tab2Obj = lgroup2Array.getJSONObject(secondTab);
            JSONArray lgroup3Array = tab2Obj.getJSONArray("children");
            JSONArray lgroup4Array = lgroup3Array.getJSONObject(thirdTab).getJSONArray("children");

            for(int j = 0; j < lgroup4Array.length(); j++)
            {
                JSONObject lgroup4Oj = lgroup4Array.getJSONObject(j);
                String id = lgroup4Oj.getString("id");
                String name = lgroup4Oj.getString("name");

                ListModel model = new ListModel();
                model.setIsChosen(0);
                model.setItem_id(id);
                model.setItem_text(name);
                returnList.add(model);
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return returnList;
    }


    /**
     * Records a row choice at level flag. It clears the text and indices of deeper levels, unmarks
     * the previous row at this level, marks the new one, updates the subtitle and redraws the
     * list. Choosing row 3 and then row 1 at level 2 leaves row 3 unmarked, row 1 marked and
     * secondTab=1.
     */
    public void whichClicked(int position, int flag)
    {
        if(flag == 1) //第一个
        {
            tab1Str = group_list.get(position).getItem_text();
            tab2Str = "";
            tab3Str = "";
            tab4Str = "";

            secondTab = -1;
            thirdTab = -1;
            fourthTab = -1;

            // The old index can be used on group_list only because a section tap resets it to -1
            // whenever a new list is shown.
            if(firstTab != -1) group_list.get(firstTab).setIsChosen(0);
            group_list.get(position).setIsChosen(1);

            firstTab = position;

            TextView subtitle = (TextView) searchingBYAssociationView.findViewById(R.id.chosen_tv);
            subtitle.setText("已选：" + tab1Str);
            adaptor.notifyDataSetChanged();

        }else if(flag == 2) //第二个
        {
            tab2Str = group_list.get(position).getItem_text();
            tab3Str = "";
            tab4Str = "";

            thirdTab = -1;
            fourthTab = -1;

            if(secondTab != -1) group_list.get(secondTab).setIsChosen(0);
            group_list.get(position).setIsChosen(1);

            secondTab = position;

            TextView subtitle = (TextView) searchingBYAssociationView.findViewById(R.id.chosen_tv);
            subtitle.setText("已选：" + tab1Str + " " + tab2Str);
            adaptor.notifyDataSetChanged();

        }else if(flag == 3) //第三个
        {
            tab3Str = group_list.get(position).getItem_text();
            tab4Str = "";

            fourthTab = -1;

            if(thirdTab != -1) group_list.get(thirdTab).setIsChosen(0);
            group_list.get(position).setIsChosen(1);

            thirdTab = position;

            TextView subtitle = (TextView) searchingBYAssociationView.findViewById(R.id.chosen_tv);
            subtitle.setText("已选：" + tab1Str + " " + tab2Str + " " + tab3Str);
            adaptor.notifyDataSetChanged();

        }else if(flag == 4) //第四个
        {
            tab4Str = group_list.get(position).getItem_text();

            if(fourthTab != -1) group_list.get(fourthTab).setIsChosen(0);
            group_list.get(position).setIsChosen(1);

            fourthTab = position;

            TextView subtitle = (TextView) searchingBYAssociationView.findViewById(R.id.chosen_tv);
            subtitle.setText("已选：" + tab1Str + " " + tab2Str + " " + tab3Str +" " + tab4Str);
            adaptor.notifyDataSetChanged();
        }

    }

    /**
     * The Handler is created on the thread that calls this method (onCreateView, the UI thread),
     * so handleMessage runs there. The worker maps the reply to a code: 1 for success, 2 for
     * notLogin, -1 for unparsable. Any other returnType leaves the code at 0, which the handler
     * ignores, so the dialog stays until the timer closes it.
     */
    private void getAssociationList()
    {
        final Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == 1) {
                    // Section listeners are attached only once the tree has arrived, so no tab can
                    // index an empty groupJson.
                    createSection();
                    createTabList(1);

                    progressDialog.dismissDialog();

                } else if (msg.what == 2) //未登录
                {
                    toast.initToast("请登陆学术圈");
                } else if (msg.what < 0) //获取失败
                {
                    toast.initToast("获取学会列表失败");
                }
            }
        };


        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Message message = new Message();

                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl += "/appcontroller/getAssociationList";

                String result = jsonHelper.GetJsonObject(targetUrl);

                try
                {
                    String returnType = (new JSONObject(result)).get("returnType").toString();
                    if (returnType.equals("success")) //获取成功
                    {
                        message.what = 1;
                        // Only a successful reply is kept, because the tab builders reparse this
                        // text on every section change.
                        groupJson = result;
                    } else if (returnType.equals("notLogin")) //未登录
                    {
                        message.what = 2;
                        groupJson = "";
                    }
                }
                catch (JSONException e) //解析失败
                {
                    e.printStackTrace();
                    message.what = -1;
                    groupJson = "";
                }

                getAssoFinished = true;
                handler.sendMessage(message);
            }
        };

        new Thread(runnable).start();
    }


    /**
     * The chosen id goes into the path as the query value, and a failure text specific to this
     * search is passed along.
     */
    private void searchingAssociation()
    {
        SearchingJsonParser("/appcontroller/searchAssociation?associationId=" + lgroupID, "搜索学会失败");
    }


    /**
     * Runs the search on a worker thread and reports back through a handler on the activity's main
     * looper. The worker fills the member lists only for a "success" reply. Codes: 1 success, 2
     * notLogin, 3 fail, -1 unparsable; any other returnType leaves 0, which shows nothing.
     */
    private void SearchingJsonParser(final String url, final String wrongOutput)
    {
        final Handler handler = new Handler(getActivity().getMainLooper())
        {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A screen left before the reply has nothing left to show it in.
                if (getActivity() == null) {
                    return;
                }

                if (msg.what == 1) { //成功时无需提示
                    storeList();

                    Intent intent = new Intent();
                    // The Intent carries no extras; the member data reaches the caller only
                    // through the files storeList has just written.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    getFragmentManager().popBackStack();
                } else if (msg.what == 2) //未登录
                {
                    toast.initToast("请登录学术圈");
                } else if (msg.what == -1) //解析失败
                {
                    toast.initToast("请检查网络连接");
                } else if (msg.what == 3 || msg.what < 0) //提交搜索任务失败
                {
                    toast.initToast(wrongOutput);
                }
            }
        };

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Message message = new Message();

                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl += url;

                String result = jsonHelper.GetJsonObject(targetUrl);
                try
                {
                    JSONObject object = new JSONObject(result);
                    String returnType = object.get("returnType").toString();
                    if (returnType.equals("success")) //提交搜索任务成功
                    {
                        message.what = 1;

                        // Lists are cleared only on success, so a failed search leaves the
                        // previous results in place.
                        clearList();
                        JSONArray dataArray = object.getJSONArray("data");

                        for(int i = 0; i < dataArray.length(); i++)
                        {
                            JSONObject item = dataArray.getJSONObject(i);

                            String ID = item.get("id").toString();
                            idList.add(ID);

                            String phoneNum = item.get("phone").toString();
                            phoneList.add(phoneNum);

                            String name = item.get("name").toString();
                            String nickName = item.get("nickname").toString();

                            // A JSON null name becomes the string "null". In that case, or for an
                            // empty name, the nickname stands in: name null and nickname "x" put
                            // "x" into nameList, and nickNameList still gets "x" too.
                            if (!name.equals("null") && !name.equals("")) {
                                nameList.add(name);
                            } else {
                                nameList.add(nickName);
                            }
                            nickNameList.add(nickName);

                            String role = item.get("role").toString();
                            roleList.add(role);

                            String workingPlace = item.get("workingPlace").toString();
                            workingPlaceList.add(workingPlace);

                            String followState = item.get("follow").toString();
                            followStateList.add(followState);

                            String headPic = item.get("headPic").toString();
                            headPicList.add(headPic);

                            JSONArray directionArray = item.getJSONArray("direction");

                            // Only the first direction's name is kept here; a member with no
                            // directions gets "".
                            String direction = "";
                            if (directionArray.length() != 0) {
                                direction = directionArray.getJSONObject(0).get("name").toString();
                            }
                            directionList.add(direction);

                            // Father names are joined with trailing spaces. Each father's child
                            // names are joined the same way and closed with "#", so the k-th "#"
                            // group matches the k-th father. For A(children a1, a2) and B(no
                            // children) the result is "A B " and "a1 a2 ##".
                            String fatherDirectionName = "";
                            String childrenDirectionName = "";
                            for (int j = 0; j < directionArray.length(); j++) //父方向
                            {
                                JSONObject childDirItem = directionArray.getJSONObject(j);

                                String directionName = childDirItem.get("name").toString();
                                fatherDirectionName += (directionName + " ");

                                //遍历子方向
                                JSONArray childDirArray = childDirItem.getJSONArray("children");
                                String childDirectionName = "";
                                for (int k = 0; k < childDirArray.length(); k++) {
                                    JSONObject dirItem = childDirArray.getJSONObject(k);
                                    childDirectionName += (dirItem.get("name").toString() + " ");
                                }
                                childrenDirectionName += (childDirectionName + "#");
                            }

                            fatherDirectionList.add(fatherDirectionName);
                            childDirectionList.add(childrenDirectionName);
                        }
                    } else if (returnType.equals("notLogin")) //未登录
                    {
                        message.what = 2;
                    } else if (returnType.equals("fail")) {
                        message.what = 3;
                    }
                } catch (JSONException e) //解析失败
                {
                    e.printStackTrace();
                    message.what = -1;
                }

                // Set after the lists are filled and before the message is sent.
                if (message.what != 1) searchAssoFailed = true;
                searchingFinished = true;
                handler.sendMessage(message);
            }
        };

        new Thread(runnable).start();
    }


    /**
     * Must clear all eleven lists together; clearing only some would misalign the member indices.
     */
    private void clearList()
    {
        idList.clear();
        phoneList.clear();
        nickNameList.clear();
        nameList.clear();
        roleList.clear();
        workingPlaceList.clear();
        directionList.clear();
        fatherDirectionList.clear();
        childDirectionList.clear();
        followStateList.clear();
        headPicList.clear();
    }


    /**
     * Writes one private file per list, each prefixed "search_asso_", so line k of every file
     * describes member k.
     */
    private void storeList()
    {
        storeListHelper(idList, "search_asso_idList");
        storeListHelper(phoneList, "search_asso_phoneList");
        storeListHelper(nickNameList, "search_asso_nickNameList");
        storeListHelper(nameList, "search_asso_nameList");
        storeListHelper(roleList, "search_asso_roleList");
        storeListHelper(workingPlaceList, "search_asso_workingPlaceList");
        storeListHelper(directionList, "search_asso_directionList");
        storeListHelper(fatherDirectionList, "search_asso_fatherDirectionList");
        storeListHelper(childDirectionList, "search_asso_childDirectionList");
        storeListHelper(followStateList, "search_asso_followStateList");
        storeListHelper(headPicList, "search_asso_headPicList");
    }

    /**
     * MODE_PRIVATE replaces any earlier contents. Each element is written as its toString plus
     * "\n" in the default charset, and an empty list leaves an empty file.
     */
    private void storeListHelper(ArrayList list, String fileName)
    {
        FileOutputStream fos = null;
        try
        {
            fos = getActivity().openFileOutput(fileName, getActivity().MODE_PRIVATE);
            for(int i = 0; i < list.size(); i++)
            {
                fos.write((list.get(i) + "\n").getBytes());
            }
            fos.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Reads the whole file in 1024-byte chunks, decoding each chunk into the builder. It returns
     * "" when the file does not exist and null for any other failure.
     */
    public String read(String fileName)
    {
        try
        {
            FileInputStream inStream = getActivity().openFileInput(fileName);
            byte[] buffer = new byte[1024];
            StringBuilder sb = new StringBuilder();
            int hasRead = 0;
            while ((hasRead = inStream.read(buffer)) != -1)
            {
                sb.append(new String(buffer, 0, hasRead));
            }

            inStream.close();
            return sb.toString();
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return "";
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Replaces the file's contents with msg; a null msg leaves the file untouched.
     */
    public void write(String fileName, String msg)
    {
        if (msg != null)
        {
            try
            {
                FileOutputStream fos = getActivity().openFileOutput(fileName, getActivity().MODE_PRIVATE);
                fos.write(msg.getBytes());

                fos.close();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


}
