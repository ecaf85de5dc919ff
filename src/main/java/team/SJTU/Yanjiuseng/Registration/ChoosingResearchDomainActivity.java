/*
 * Lets the user pick a parent research direction and then one of its child directions, and returns
 * the pair to the calling activity. onCreate first reads the earlier choices from a private file
 * and the major's ID from preferences. A worker thread then fetches the direction tree for that
 * major, fills dirList and dirChildrenList in step, and stores ID/name mappings in the
 * "directionMap" preferences. A UI-thread handler builds the parent list; clicking a parent builds
 * the child list, and clicking a child enables saving. Saving enforces the three-parent and
 * five-children-per-parent limits before returning the result.
 */
package team.SJTU.Yanjiuseng.Registration;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.R;

//这个页面便是确定研究方向的页面

public class ChoosingResearchDomainActivity extends Activity {
    /**
     * dirList and dirChildrenList are filled together by the network thread. Entry i of
     * dirChildrenList holds the children of parent i in dirList, so createChildList can look up
     * children by the clicked parent's position.
     */
    // copy-on-write, so the UI thread sees what the network thread adds
    private List dirList = new CopyOnWriteArrayList();
    //所有父研究方向名称的列表

    private ArrayList<ArrayList<String>> dirChildrenList = new ArrayList<ArrayList<String>>();
    //所有子研究方向名称的列表

    private ArrayList childrenList = new ArrayList();
    //这里存储的是被选中的父研究方向所有子研究方向的名称列表

    private String fatherDir = "";
    //被选中的父研究方向的名称

    private String childDir = "";
    //被选中的子研究方向的名称

    private int fatherIndex = -1;
    //被选中的父研究方向名称在父研究方向列表中的序号

    private int childIndex = -1;
    //被选中的子研究方向名称在子研究方向列表中的序号

    private TextView previousSelectedFatherTV = null;
    //上一个被选中的父研究方向的TextView

    private TextView previousSelectedChildTV = null;
    //上一个被选中的子研究方向的TextView

    private String subjectID = "";
    //研究方向中专业的APIID

    private int chosenFatherResearchCnt = 0;
    /**
     * Maps each parent name read from the saved file to how many of its children were saved;
     * chosenFatherResearchCnt counts its distinct keys. Example: lines "A x", "A y", "B z" give
     * A→2, B→1 and a parent count of 2.
     */
    private HashMap<String, Integer> researchMap = new HashMap<String, Integer>();
    /**
     * Holds child names only, without their parent, so the save check refuses a child name already
     * saved under any parent.
     */
    private ArrayList childResearchList = new ArrayList();
    //之前在注册第六页选好的研究方向列表


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //获取之前在注册第六页选好的研究方向列表，防止重复选择
        setContentView(R.layout.choosing_research_domain);
        // createSave also disables the save button, so nothing can be returned until a child is
        // clicked.
        createBack();
        createSave();
        // Must run before any save click, since it fills researchMap, childResearchList and the
        // parent count that the save checks read; if the file cannot be opened, the exception is
        // caught and all three stay empty.
        loadChosenResearch("ChosenResearch");

        // subjectID has to be set before the request starts, because GetJsonString puts it into
        // the URL; it is empty when no value was stored.
        getSubjectID();

        // The request and parsing run on a worker thread. The parent list is built by the handler
        // once the worker has added all parents to dirList.
        getDirectionList();
    }

    //获取研究方向中专业的APIID
    private void getSubjectID() {
        SharedPreferences subjectSharedPreferences =
                getSharedPreferences("subjectMap", MODE_PRIVATE);
        this.subjectID = subjectSharedPreferences.getString("subjectID","");
    }

    //网络获取父研究方向列表与子研究方向列表
    public void getDirectionList() {
        // Success (1) builds the parent list. A parse failure is reported as -1, and an empty body from a
        // failed request also ends up there.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The no-argument Handler binds to the looper of the thread that creates it, here
                // the UI thread via onCreate, so createFatherList runs where views may be touched.
                if (msg.what == 1) createFatherList();
                else if (msg.what == -1) {
                    initToast("请检查网络连接");
                } else if (msg.what < 0) {
                    initToast("获取研究方向失败");
                }
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                String result = GetJsonString();

                try {
                    JSONObject object = new JSONObject(result);

                    JSONArray dataArray = object.getJSONArray("data");    //获取第一层数据数组
                    SharedPreferences.Editor editor = getSharedPreferences("directionMap", MODE_PRIVATE).edit();
                    // Each parent adds one entry to dirList and one list to dirChildrenList in the
                    // same iteration, which keeps the two index-aligned. If parsing fails midway,
                    // the entries added so far remain, but the handler receives -1 and builds no
                    // list.
                    int arraySize = dataArray.length();
                    for (int i = 0; i < arraySize; i++) {
                        JSONObject oj = dataArray.getJSONObject(i);
                        String id = oj.getString("id");
                        String name = oj.getString("name");

                        // Parent IDs map only to names; children below get both ID→name and
                        // name→ID entries in the same preferences file.
                        editor.putString(id,name);
                        dirList.add(name);

                        JSONArray childrenArray = oj.getJSONArray("children");    //获取第二层数据数组
                        ArrayList childList = new ArrayList();
                        for(int j = 0; j < childrenArray.length(); j++) {
                            JSONObject childOj = childrenArray.getJSONObject(j);
                            String childID = childOj.getString("id");
                            String childName = childOj.getString("name");
                            editor.putString(childID,childName);
                            // The name→ID entry is the one backToResearchDomain reads to return
                            // the chosen child's ID; a child name repeated under two parents keeps
                            // the ID written last.
                            editor.putString(childName,childID);
                            childList.add(childName);
                        }
                        dirChildrenList.add(childList);
                    }
                    // commit writes synchronously on this worker thread, so the mappings are
                    // stored before the handler is notified.
                    editor.commit();
                    message.what = 1;
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }

                handler.sendMessage(message);//通知UI线程获取结果
            }
        }).start();
    }

    //整合父研究方向与子研究方向的页面API
    private String GetJsonString(){
        // Example: a subjectID of 12 gives the webSite string followed by
        // "/appcontroller/getDirectionList?majorId=12".
        String targetUrl = getResources().getString(R.string.webSite);
        targetUrl += "/appcontroller/getDirectionList?majorId=" + subjectID;

        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(targetUrl);
        HttpResponse response;
        StringBuilder sb = new StringBuilder();
        // On an IOException the stack trace is printed and whatever was read so far is returned,
        // which may be an empty string.
        try {
            response = client.execute(get);
            HttpEntity entity = response.getEntity();

            if(entity != null)  {
                BufferedReader reader;
                reader = new BufferedReader(new
                        InputStreamReader(entity.getContent()));

                // Each line is re-terminated with a newline; the JSON parser ignores this
                // whitespace.
                for (String temp = reader.readLine();
                     temp != null; temp = reader.readLine()) {
                    sb.append(temp + "\n");
                }
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Shutting down in finally releases the connection whether or not the read succeeded;
            // each call creates a new client.
            client.getConnectionManager().shutdown();
        }
        return sb.toString();
    }

    //获取ListView中指定位置的View
    private View getViewByPosition(int pos, ListView listView) {
        // Positions inside the visible window map to an existing child by offset, e.g. first
        // visible 4 and pos 6 give child 2; positions outside it get a new view built by the
        // adapter, not attached to the list.
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    //根据父研究方向列表生成父研究方向列表的ListView
    public void createFatherList() {
        ListView lv  = (ListView)findViewById(R.id.research_domain_father_list);
        // The adapter wraps dirList itself, so it shows the parents the worker added.
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.listview_center_checkbox,dirList);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                Button saveBtn = (Button) findViewById(R.id.choosing_res_domain_saveBtn);
                // A new parent click disables saving again, so a child must be picked under the
                // current parent; until then childDir still holds the previous child.
                saveBtn.setClickable(false);
                saveBtn.setTextColor(getResources().getColor(R.color.darkGrey));
                fatherDir = dirList.get(position).toString();
                fatherIndex = position;

                createChildList(position);
            }
        });
    }

    //根据子研究方向列表点击父研究方向后生成子研究方向列表的ListView
    public void createChildList(int position) {
        ListView lv  = (ListView)findViewById(R.id.research_domain_children_list);
        // position indexes dirChildrenList because both lists were filled in the same loop; the
        // child ListView gets a new adapter on every parent click.
        childrenList = dirChildrenList.get(position);
        ArrayAdapter adapter = new ArrayAdapter(this,R.layout.listview_center_checkbox,childrenList);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                // childrenList is the field reassigned on each parent click, so this reads the
                // children currently shown.
                childDir = childrenList.get(position).toString();
                childIndex = position;

                Button saveBtn = (Button) findViewById(R.id.choosing_res_domain_saveBtn);
                saveBtn.setClickable(true);
                saveBtn.setTextColor(getResources().getColor(R.color.skyblue));
            }
        });
    }

    //表明可以回到注册第六页
    public void createBack(){
        Button backBtn = (Button)findViewById(R.id.choosing_res_domain_backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // RESULT_CANCELED tells the caller nothing was chosen; the empty intent carries no
                // extras.
                setResult(RESULT_CANCELED, intent);
                finish();//结束当前的 activity的生命周期
            }
        });
    }

    public void createSave(){
        Button saveBtn = (Button)findViewById(R.id.choosing_res_domain_saveBtn);
        // Checks run in order: a new parent is refused when three are already saved; a child name
        // already saved is refused; a child under a not-yet-saved parent is returned at once;
        // under a saved parent, the five-child limit applies.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //直接显示第六页
                if (chosenFatherResearchCnt == 3 && !researchMap.containsKey(fatherDir))
                    initToast("研究方向只能选择3个");
                else if(childResearchList.indexOf(childDir) == -1) {
                    if (!researchMap.containsKey(fatherDir)) backToResearchDomain();
                    else
                    {
                        int childResearchCnt = researchMap.get(fatherDir);
                        SharedPreferences subjectSharedPreferences =
                                getSharedPreferences("fatherResearchInList", MODE_PRIVATE);
                        String clickedResearch = subjectSharedPreferences.getString("fatherResearch","");
                        // Example: with five children saved under parent A, another child of A is
                        // refused unless the "fatherResearch" value in "fatherResearchInList" is
                        // also A, in which case it is returned.
                        if (childResearchCnt == 5 && !fatherDir.equals(clickedResearch))
                            initToast("每个研究方向只能选择5个关键词");
                        else backToResearchDomain();
                    }
                }
                else initToast("该关键词已被选择");
            }
        });
        // Starts disabled; only a click in the child list enables it.
        saveBtn.setClickable(false);
    }

    //返回第六页的同时返回选择的父子研究方向的String
    private void backToResearchDomain() {
        // The caller receives parent and child joined by one space, the same shape
        // loadChosenResearch splits on the first space.
        String dirStr = fatherDir+ " " + childDir;
        SharedPreferences subjectSharedPreferences =
                getSharedPreferences("directionMap", MODE_PRIVATE);
        // Looks up the child's ID through the name→ID entries the worker stored; a name not found
        // yields an empty ID.
        String subjecID = subjectSharedPreferences.getString(childDir,"");

        Intent intent = new Intent();
        intent.putExtra("direction", dirStr);
        intent.putExtra("directionID", subjecID);
        setResult(RESULT_OK, intent);
        finish();//结束当前的 activity的生命周期
    }

    //获取所有已经选择的研究方向
    private void loadChosenResearch(String fileName) {
        try {
            FileInputStream inStream = openFileInput(fileName);
            // read as text: the lines hold Chinese names, which a byte-wise readLine garbles
            BufferedReader dataIO = new BufferedReader(new InputStreamReader(inStream));
            String strLine = null;

            // Each line is read as parent, a space, then child, split at the first space. A line
            // without a space gives index -1, substring throws, and the catch stops reading with
            // the earlier lines kept.
            while ((strLine = dataIO.readLine()) != null) {
                int spaceIndex = strLine.indexOf(" ");
                String fatherResearch = strLine.substring(0,spaceIndex);
                String childResearch = strLine.substring(spaceIndex + 1);

                // The first line for a parent counts it toward the three-parent limit with one
                // child; later lines for it only raise its child count.
                if (!researchMap.containsKey(fatherResearch)) {
                    chosenFatherResearchCnt++;
                    researchMap.put(fatherResearch,1);
                }
                else {
                    int childResearchCnt = researchMap.get(fatherResearch);
                    childResearchCnt++;
                    researchMap.put(fatherResearch,childResearchCnt);
                }
                childResearchList.add(childResearch);
            }
            inStream.close();
            inStream.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //初始化Toast
    private void initToast(String toastText) {
        // Inflates the custom layout on each call, puts the text into its toast_message view and
        // shows it centered for the long duration.
        View toastRoot =
                ChoosingResearchDomainActivity.this.getLayoutInflater().inflate(R.layout.toast_layout, null);

        TextView message = (TextView) toastRoot.findViewById(R.id.toast_message);
        message.setText(toastText);

        Toast toastStart = new Toast(this);
        toastStart.setGravity(Gravity.CENTER, 0, 0);
        toastStart.setDuration(Toast.LENGTH_LONG);
        toastStart.setView(toastRoot);
        toastStart.show();
    }
}
