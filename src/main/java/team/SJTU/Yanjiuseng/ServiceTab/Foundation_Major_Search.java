/*
 * A two-level picker. The user chooses a first-level entry and then one of its children. The
 * screen returns the child's id, both names joined by a space, and both indexes. A worker thread
 * fetches the tree as JSON, filling majorList with the top entries and childrenMajorList with one
 * child list per top entry. A Handler on the UI thread then sets up the two section tabs and shows
 * the first level. whichClicked receives a flag of 0 or 1 naming the level tapped, and
 * createChildList swaps in the children of the chosen first-level entry.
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
import team.SJTU.Yanjiuseng.ServiceTab.FoundationAdapter.MajorAdaptor;

public class Foundation_Major_Search extends Activity{

    private MajorAdaptor adaptor;
    /**
     * The watchdog in showProgressDialog force-closes this dialog after timeOutInterval
     * milliseconds, and the handler closes it on success.
     */
    private CustomProgressDialog progressDialog = new CustomProgressDialog(this,"正在获取学科列表","请稍后.......",true,true);
    private int timeOutInterval = 10000;
    private CustomToast toast = new CustomToast(this);
    private FoundationJsonHelper jsonHelper = new FoundationJsonHelper(this);
    /**
     * Row i of majorList and entry i of childrenMajorList describe the same top-level entry,
     * because both are appended in the same loop iteration.
     */
    private ArrayList<ListModel> majorList = new ArrayList<>();
    private ArrayList<ArrayList<ListModel>> childrenMajorList = new ArrayList<>();
    /**
     * Refers to whichever inner list createChildList picked last, so marks set through it are kept
     * in childrenMajorList too. It stays an empty list until section 2 is first opened.
     */
    private ArrayList<ListModel> childrenList = new ArrayList<>();

    private String firstMajor = "";
    /**
     * Index into majorList, or -1 while no first-level entry is chosen.
     */
    private int firstMajorPosition = -1;
    private String secondMajor = "";
    /**
     * Index into childrenList. It goes back to -1 whenever the first-level choice changes.
     */
    private int secondMajorPosition = -1;
    private String majorID = "";

    @Override
    protected void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_foundation__major__search);
        createBackBtn();
        createNextBtn();
        showProgressDialog();
        getMajorList();
        // Both lists must be filled before createSection and createMajorList use them, so the
        // handler calls them only after the worker thread has finished.
    }

    private void createBackBtn(){
        ImageView backBtn = (ImageView) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent();
                Foundation_Major_Search.this.setResult(RESULT_CANCELED,intent);
                Foundation_Major_Search.this.finish();
                Foundation_Major_Search.this.finish();
            }
        });
    }

    private void createNextBtn(){
        TextView nextBtn = (TextView) findViewById(R.id.nextBtn);
        nextBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The second-level index is reset on every first-level tap, so a result always
                // pairs the current first-level entry with one of its own children.
                if(secondMajorPosition == -1){
                    toast.initToast("请选择学科");
                }else{
                    // The id is read at submit time from the marked child row.
                    majorID = childrenList.get(secondMajorPosition).getItem_id();
                    Log.v("debug","majorID " + majorID);
                    Log.v("debug","firstMajor " + firstMajor);
                    Log.v("debug","secondMajor " + secondMajor);
                    Log.v("debug","firstIndex " + firstMajorPosition);
                    Log.v("debug","secondIndex " + secondMajorPosition);

                    Intent intent = new Intent();
                    intent.putExtra("majorID",majorID);
                    // Both names are joined by one space, for example first "A" and second "B"
                    // give "A B".
                    intent.putExtra("major",firstMajor+" "+secondMajor);
                    intent.putExtra("firstIndex",firstMajorPosition);
                    intent.putExtra("secondIndex",secondMajorPosition);
                    Foundation_Major_Search.this.setResult(RESULT_OK,intent);
                    Foundation_Major_Search.this.finish();
                }
            }
        });
    }

    private void showProgressDialog(){
        // The watchdog thread polls every 200 ms and dismisses the dialog once 10,000 ms have
        // passed since startTime. An interrupted sleep is only logged.
        progressDialog.showDialog();
        new Thread(){
            public void run(){
                long startTime = System.currentTimeMillis();
                Boolean freshCountDown = false;
                while(!freshCountDown){
                    try{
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

    /**
     * Builds a fresh adaptor over majorList in mode 0 on each call. Switching back to section 1
     * therefore redraws the marks stored in the models.
     */
    private void createMajorList(){
        ListView lv = (ListView) findViewById(R.id.major_lv);
        adaptor = new MajorAdaptor(Foundation_Major_Search.this,majorList,this,0);
        lv.setAdapter(adaptor);
    }

    /**
     * Section 1 always shows the first level. Section 2 opens only after a first-level entry is
     * chosen. line1 and line2 mark which tab is active.
     */
    public void createSection(){
        TextView father_tv = (TextView) findViewById(R.id.section1);
        father_tv.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                findViewById(R.id.line1).setVisibility(View.VISIBLE);
                findViewById(R.id.line2).setVisibility(View.GONE);
                createMajorList();
            }
        });

        TextView child_tv = (TextView) findViewById(R.id.section2);
        child_tv.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(firstMajorPosition == -1){
                    toast.initToast("请先选择一级学科");
                }else{
                    findViewById(R.id.line1).setVisibility(View.GONE);
                    findViewById(R.id.line2).setVisibility(View.VISIBLE);
                    createChildList(firstMajorPosition);
                }
            }
        });
    }

    /**
     * flag 0 means a row of the first level was tapped, and flag 1 means a row of the children
     * list. Any other value changes nothing.
     */
    public void whichClicked(int position, int flag){
        if(flag == 0){
            //a first-level major was chosen, so the second-level choice is reset
            firstMajor = majorList.get(position).getItem_text().toString();
            // A new first-level choice invalidates the second-level one, and its mark.
            if(secondMajorPosition != -1){
                // childrenList still refers to the previous entry's children at this point, so the
                // old mark is cleared in that list before the index is dropped.
                childrenList.get(secondMajorPosition).setIsChosen(0);
            }
            secondMajorPosition = -1;
            secondMajor = "";

            if(firstMajorPosition != -1){
                majorList.get(firstMajorPosition).setIsChosen(0);
            }
            majorList.get(position).setIsChosen(1);
            firstMajorPosition = position;
            TextView subtitle = (TextView) findViewById(R.id.chosen_tv);
            subtitle.setText("已选：" + firstMajor);
            adaptor.notifyDataSetChanged();
        }else if(flag == 1){
            // The old child mark is cleared before the new one is set, so at most one child row is
            // marked within the shown list.
            secondMajor = childrenList.get(position).getItem_text();
            if(secondMajorPosition != -1){
                childrenList.get(secondMajorPosition).setIsChosen(0);
            }
            childrenList.get(position).setIsChosen(1);
            secondMajorPosition = position;
            TextView subtitle = (TextView) findViewById(R.id.chosen_tv);
            subtitle.setText("已选：" + firstMajor + " " + secondMajor);
            adaptor.notifyDataSetChanged();
        }
    }

    /**
     * position is an index into majorList. Because both lists grow together, it is also a valid
     * index into childrenMajorList once parsing has finished.
     */
    public void createChildList(int position){
        ListView lv = (ListView) findViewById(R.id.major_lv);
        childrenList = childrenMajorList.get(position);
        // Mode 1 makes taps report flag 1, so they update the second-level choice.
        adaptor = new MajorAdaptor(this,childrenList,this,1);
        lv.setAdapter(adaptor);
    }

    private void getMajorList(){
        // Same endpoint as the subject screen. Here every top entry and its children are read, not
        // one branch.
        jsonParser("/appcontroller/getMajorList","获取学科列表失败",1);
    }

    private void jsonParser(final String url, final String wrongOutput,final int flag){
        // Created on the calling UI thread, so handleMessage can build views.
        Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                super.handleMessage(msg);
                // Both run for every message, so the tabs and the list exist even after a parse
                // failure. They show whatever was appended before the exception.
                createSection();
                createMajorList();
                // The worker sets 1 when the whole tree parsed and -1 on a JSONException.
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
                // The target is the base site from string resources plus the path.
                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl += url;
                String result = jsonHelper.GetJsonObject(targetUrl);
                try{
                    JSONObject object = new JSONObject(result);
                    JSONArray dataArray = object.getJSONArray("data");

                    int arraySize = dataArray.length();

                    for(int i = 0; i < arraySize; i ++){
                        JSONObject oj = dataArray.getJSONObject(i);
                        String id = oj.getString("id");
                        String name = oj.getString("name");

                        ListModel model = new ListModel();
                        model.setIsChosen(0);
                        model.setItem_id(id);
                        model.setItem_text(name);
                        majorList.add(model);

                        JSONArray childrenArray = oj.getJSONArray("children");
                        ArrayList<ListModel> childList = new ArrayList<>();
                        // A top entry with an empty children array still gets an empty child list,
                        // which keeps the two lists aligned by index.
                        for(int j = 0; j < childrenArray.length(); j++){
                            JSONObject childOj = childrenArray.getJSONObject(j);
                            String childID = childOj.getString("id");
                            String childName = childOj.getString("name");

                            ListModel childrenModel = new ListModel();
                            childrenModel.setIsChosen(0);
                            childrenModel.setItem_id(childID);
                            childrenModel.setItem_text(childName);

                            childList.add(childrenModel);
                        }

                        // Appended after its parent's row, so entry i always matches majorList row
                        // i.
                        childrenMajorList.add(childList);
                    }
                    message.what = 1;
                }catch(JSONException e){
                    e.printStackTrace();
                    message.what = -1;
                }
                // Sent on both outcomes, so the lists are always built by the handler.
                handler.sendMessage(message);
            }
        }).start();
    }
}
