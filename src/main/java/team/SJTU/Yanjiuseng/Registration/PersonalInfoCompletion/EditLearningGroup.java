/*
 * Shows up to three learning groups the user has joined, each row holding a father label and a
 * child label, and lets the user add, replace or delete them. On creation, getUserAssociation
 * fetches the user's groups on a worker thread and flattens a four-level tree into two
 * index-aligned lists. Its handler then splits the first three entries into row labels, copies the
 * first three IDs into ID1 to ID3, shows the rows and wires the delete buttons. Tapping a row or
 * the add button opens EditLearningGroupList with all three IDs and a slot index, and
 * onActivityResult writes the picked group back into that slot. A slot is empty while its ID is
 * "-1", and a delete changes local state only after deleteUserAssociation gets a success reply.
 */
package team.SJTU.Yanjiuseng.Registration.PersonalInfoCompletion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yuntongxun.kitsdk.ui.InviteFriendHelper.CustomToast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.R;

public class EditLearningGroup extends Activity {
    private ArrayList cityNameList = new ArrayList();
    private HashMap<String, String> ID_NameMap = new HashMap<>();
    private HashMap<String, String> Name_IDMap = new HashMap<>();
    private HashMap<String, String> LGroup12_IDMap = new HashMap<>();
    private HashMap<String, String> LGroup23_IDMap = new HashMap<>();
    private HashMap<String, String> LGroup34_IDMap = new HashMap<>();
    /**
     * Display strings of the fetched groups, each made of four level names joined by single
     * spaces. The list is index-aligned with userAssociationIDList, so every add, set or remove
     * must touch both lists at the same index.
     */
    private ArrayList userAssociationList = new ArrayList();
    /**
     * Fourth-level group IDs, one per entry of userAssociationList at the same index. Rows find
     * their entry by calling indexOf on this list, never by slot number.
     */
    private ArrayList userAssociationIDList = new ArrayList();
    /**
     * Row labels for slots 1 to 3, set by turnUserAssociationToStr. A row is shown at load time
     * only when both its father and child labels are non-empty.
     */
    private String fatherLGroup1 = "";
    private String fatherLGroup2 = "";
    private String fatherLGroup3 = "";
    private String childLGroup1 = "";
    private String childLGroup2 = "";
    private String childLGroup3 = "";
    /**
     * IDs of the groups held in slots 1 to 3, with "-1" marking an empty slot. The delete dialogs,
     * the add button's slot choice and the hide-add-button check in onActivityResult all test for
     * "-1".
     */
    private String ID1 = "-1";
    private String ID2 = "-1";
    private String ID3 = "-1";


    private boolean fragmentBack = false;
    private String isBack = "";
    /**
     * Cleanup for the row being deleted, set by a delete dialog just before it calls
     * deleteUserAssociation.
     */
    private Runnable afterDelete;

    /**
     * Used for the requests in both worker threads and for the toasts shown after a delete reply.
     */
    private PersonalInfoJsonHelper jsonHelper = new PersonalInfoJsonHelper(this);
    private boolean getListFinished = false;

    private CustomToast toast = new CustomToast(this);

    private int groupCnt = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_learning_group);
        createBackButton();
        // Returns at once. The rows appear only when the worker thread's message reaches the
        // handler.
        getUserAssociation();
    }


    public void createBackButton() {//后退按钮
        ImageView backBtn = (ImageView) findViewById(R.id.button_LGroup_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditLearningGroup.this.finish();
            }
        });
    }

    // 显示用户已加入的学会
    public void showUserGroup() {
        // Labels are filled only from fetched entries, so this row appears only when the fetch
        // returned an entry for slot 1.
        if (!fatherLGroup1.equals("") && !childLGroup1.equals("")) {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.group1);
            rl.setVisibility(View.VISIBLE);
            TextView group_tv11 = (TextView) findViewById(R.id.group_tv11);
            group_tv11.setText(fatherLGroup1);
            TextView group_tv13 = (TextView) findViewById(R.id.group_tv13);
            group_tv13.setText(childLGroup1);
            // Request code 1 routes the pick back through onActivityResult, which reads
            // whichClicked from the returned data to choose the slot to update.
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(EditLearningGroup.this, EditLearningGroupList.class);
                    in.putExtra("ID1", ID1);
                    in.putExtra("ID2", ID2);
                    in.putExtra("ID3", ID3);
                    in.putExtra("whichClicked", 0);
                    startActivityForResult(in, 1);
                }
            });
        }
        if (!fatherLGroup2.equals("") && !childLGroup2.equals("")) {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.group2);
            rl.setVisibility(View.VISIBLE);
            TextView group_tv21 = (TextView) findViewById(R.id.group_tv21);
            group_tv21.setText(fatherLGroup2);
            TextView group_tv23 = (TextView) findViewById(R.id.group_tv23);
            group_tv23.setText(childLGroup2);
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(EditLearningGroup.this, EditLearningGroupList.class);
                    in.putExtra("ID1", ID1);
                    in.putExtra("ID2", ID2);
                    in.putExtra("ID3", ID3);
                    in.putExtra("whichClicked", 1);
                    startActivityForResult(in, 1);
                }
            });
        }
        // Only slot 3 controls the add button here. When slot 3 is filled the button is hidden,
        // otherwise createAddGroupRel shows it, even if slots 1 and 2 are empty.
        if (!fatherLGroup3.equals("") && !childLGroup3.equals("")) {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.group3);
            rl.setVisibility(View.VISIBLE);
            TextView group_tv31 = (TextView) findViewById(R.id.group_tv31);
            group_tv31.setText(fatherLGroup3);
            TextView group_tv33 = (TextView) findViewById(R.id.group_tv33);
            group_tv33.setText(childLGroup3);
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(EditLearningGroup.this, EditLearningGroupList.class);
                    in.putExtra("ID1", ID1);
                    in.putExtra("ID2", ID2);
                    in.putExtra("ID3", ID3);
                    in.putExtra("whichClicked", 2);
                    startActivityForResult(in, 1);
                }
            });
            RelativeLayout rl_add_button = (RelativeLayout) findViewById(R.id.rl_add_button);
            rl_add_button.setVisibility(View.GONE);
        } else {
            createAddGroupRel();
        }
    }

    /**
     * Each row's delete button asks for confirmation, then deletes by that slot's ID. It updates
     * the lists and the row once the server confirms the delete.
     */
    public void createDeleteBtn() {//给各个删除按钮设置触发器
        // The listeners are attached whether or not their rows are visible. Confirming on an empty
        // slot only shows a toast and sends no request.
        TextView deleteTV1 = (TextView) findViewById(R.id.delete_topic_tv1);
        // Captured so that the dialog builders inside the nested listeners get the Activity as
        // their context, not the listener object.
        final EditLearningGroup group = this;
        deleteTV1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(group);
                dialog.setTitle("是否删除该学会？");
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The ID is read when the user confirms, not when the listener is set, so
                        // adds and deletes made since loading are taken into account.
                        if (ID1.equals("-1")) {
                            toast.initToast("学会1已删除");

                        } else {
                            // The field is set before deleteUserAssociation is called because that
                            // method copies it on entry. Reversing the two steps would hand the
                            // request the previous row's cleanup, or null.
                            afterDelete = new Runnable() {
                                @Override
                                public void run() {
                                    // Entries are found by ID because deleting or adding a slot
                                    // can change which list index holds each slot.
                                    int index = userAssociationIDList.indexOf(ID1);
                                    // Both lists are trimmed at the same index so they stay
                                    // aligned.
                                    userAssociationList.remove(index);
                                    userAssociationIDList.remove(index);
                                    RelativeLayout rl = (RelativeLayout) findViewById(R.id.group1);
                                    rl.setVisibility(View.GONE);
                                    // Any delete frees a slot, so the add button is shown again.
                                    createAddGroupRel();
                                    // Reset only after the lookup above, which still needs the old
                                    // ID. Once the slot is "-1", the add button can pick it, for
                                    // example index 1 after slot 2 is deleted while slot 1 is
                                    // filled.
                                    ID1 = "-1";
                                }
                            };
                            deleteUserAssociation(ID1);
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
        });
        TextView deleteTV2 = (TextView) findViewById(R.id.delete_topic_tv2);
        deleteTV2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(group);
                dialog.setTitle("是否删除该学会？");
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (ID2.equals("-1")) {
                            toast.initToast("学会2已删除");

                        } else {
                            // Same steps as slot 1, applied to ID2 and the second row.
                            afterDelete = new Runnable() {
                                @Override
                                public void run() {
                                    int index = userAssociationIDList.indexOf(ID2);
                                    userAssociationList.remove(index);
                                    userAssociationIDList.remove(index);
                                    RelativeLayout rl = (RelativeLayout) findViewById(R.id.group2);
                                    rl.setVisibility(View.GONE);
                                    createAddGroupRel();
                                    ID2 = "-1";
                                }
                            };
                            deleteUserAssociation(ID2);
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
        });
        TextView deleteTV3 = (TextView) findViewById(R.id.delete_topic_tv3);
        deleteTV3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(group);
                dialog.setTitle("是否删除该学会？");
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (ID3.equals("-1")) {
                            toast.initToast("学会3已删除");

                        } else {
                            // Same steps as slot 1, applied to ID3 and the third row.
                            afterDelete = new Runnable() {
                                @Override
                                public void run() {
                                    int index = userAssociationIDList.indexOf(ID3);
                                    userAssociationList.remove(index);
                                    userAssociationIDList.remove(index);
                                    RelativeLayout rl = (RelativeLayout) findViewById(R.id.group3);
                                    rl.setVisibility(View.GONE);
                                    createAddGroupRel();
                                    ID3 = "-1";
                                }
                            };
                            deleteUserAssociation(ID3);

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
        });
    }

    /**
     * Shows the add row and makes it open the picker for the lowest empty slot. The IDs are read
     * at tap time, so slots freed or filled after this call are still seen.
     */
    public void createAddGroupRel() {
        RelativeLayout rl_add_button = (RelativeLayout) findViewById(R.id.rl_add_button);
        rl_add_button.setVisibility(View.VISIBLE);
        rl_add_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(EditLearningGroup.this, EditLearningGroupList.class);
                in.putExtra("ID1", ID1);
                in.putExtra("ID2", ID2);
                in.putExtra("ID3", ID3);
                // The first slot whose ID is "-1" is the next free slot; 3 means none is free.
                int size = ID1.equals("-1") ? 0 : ID2.equals("-1") ? 1 : ID3.equals("-1") ? 2 : 3;
                // For example, ID1="12", ID2="-1" and ID3="30" give 1, so the pick goes to slot 2
                // even though slot 3 is taken.
                in.putExtra("whichClicked", size);
                startActivityForResult(in, 1);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    return;
                }
                String fGroup = data.getStringExtra("fatherGroup");
                String cGroup = data.getStringExtra("childGroup");
                String id = data.getStringExtra("group_id");
                // Defaults to -1 when absent. That matches no slot branch, so only the full-slots
                // check at the end runs.
                int whichClicked = data.getIntExtra("whichClicked", -1);
                if (whichClicked == 0) {
                    // Replace the entry that holds this slot's ID, otherwise append. Entries are
                    // found by ID, so the list order need not follow the slots.
                    int index = userAssociationIDList.indexOf(ID1);
                    // The old ID is looked up before it is overwritten. Swapping these lines would
                    // search for the new ID, leave the old entry in place and append a second one.
                    ID1 = id;
                    if(index>=0){
                        userAssociationIDList.set(index,id);
                        // The stored string is the father and child labels joined by one space,
                        // the same space-separated form as the fetched entries.
                        userAssociationList.set(index,fGroup + " " + cGroup);
                    }else{
                        userAssociationIDList.add(id);
                        userAssociationList.add(fGroup + " " + cGroup);
                    }
                    RelativeLayout rl = (RelativeLayout) findViewById(R.id.group1);
                    rl.setVisibility(View.VISIBLE);
                    TextView group_tv11 = (TextView) findViewById(R.id.group_tv11);
                    group_tv11.setText(fGroup);
                    TextView group_tv13 = (TextView) findViewById(R.id.group_tv13);
                    group_tv13.setText(cGroup);
                    // The listener is set again because a row that was hidden at load time never
                    // got one in showUserGroup.
                    rl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent in = new Intent(EditLearningGroup.this, EditLearningGroupList.class);
                            in.putExtra("ID1", ID1);
                            in.putExtra("ID2", ID2);
                            in.putExtra("ID3", ID3);
                            in.putExtra("whichClicked", 0);
                            startActivityForResult(in, 1);
                        }
                    });
                } else if (whichClicked == 1) {
                    // Same replace-or-append step as slot 1, keyed on ID2.
                    int index = userAssociationIDList.indexOf(ID2);
                    ID2 = id;
                    if(index>=0){
                        userAssociationIDList.set(index,id);
                        userAssociationList.set(index,fGroup + " " + cGroup);
                    }else{
                        userAssociationIDList.add(id);
                        userAssociationList.add(fGroup + " " + cGroup);
                    }
                    RelativeLayout rl = (RelativeLayout) findViewById(R.id.group2);
                    rl.setVisibility(View.VISIBLE);
                    TextView group_tv21 = (TextView) findViewById(R.id.group_tv21);
                    group_tv21.setText(fGroup);
                    TextView group_tv23 = (TextView) findViewById(R.id.group_tv23);
                    group_tv23.setText(cGroup);
                    rl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent in = new Intent(EditLearningGroup.this, EditLearningGroupList.class);
                            in.putExtra("ID1", ID1);
                            in.putExtra("ID2", ID2);
                            in.putExtra("ID3", ID3);
                            in.putExtra("whichClicked", 1);
                            startActivityForResult(in, 1);
                        }
                    });
                } else if (whichClicked == 2) {
                    // Same replace-or-append step as slot 1, keyed on ID3. The views below belong
                    // to the third row despite their local names.
                    int index = userAssociationIDList.indexOf(ID3);
                    ID3 = id;
                    if(index>=0){
                        userAssociationIDList.set(index,id);
                        userAssociationList.set(index,fGroup + " " + cGroup);
                    }else{
                        userAssociationIDList.add(id);
                        userAssociationList.add(fGroup + " " + cGroup);
                    }
                    RelativeLayout rl = (RelativeLayout) findViewById(R.id.group3);
                    rl.setVisibility(View.VISIBLE);
                    TextView group_tv21 = (TextView) findViewById(R.id.group_tv31);
                    group_tv21.setText(fGroup);
                    TextView group_tv23 = (TextView) findViewById(R.id.group_tv33);
                    group_tv23.setText(cGroup);
                    rl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent in = new Intent(EditLearningGroup.this, EditLearningGroupList.class);
                            in.putExtra("ID1", ID1);
                            in.putExtra("ID2", ID2);
                            in.putExtra("ID3", ID3);
                            in.putExtra("whichClicked", 2);
                            startActivityForResult(in, 1);
                        }
                    });
                }
                // With all three slots filled, no more groups can be added.
                if (!ID1.equals("-1") && !ID2.equals("-1") && !ID3.equals("-1")) {
                    RelativeLayout rl_add_button = (RelativeLayout) findViewById(R.id.rl_add_button);
                    rl_add_button.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fetches the user's groups on a worker thread and flattens the four-level tree into parallel
     * lists of names and fourth-level IDs. The handler shows toasts for the not-logged-in and
     * failure cases, then fills in the screen.
     */
    private void getUserAssociation() { // 获取本用户所加入的学会
        // Created on the main thread during onCreate, so handleMessage runs there and may touch
        // views. The worker thread only fills the two lists and sends one message.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A reply that is neither success nor notLogin leaves what at 0. That case, like
                // 1, shows no toast and still goes on to fill the screen.
                if (msg.what == 1) {

                } else if (msg.what == 2) {
                    toast.initToast("请登陆学术圈");
                } else if (msg.what < 0) {
                    toast.initToast("获取职称列表失败");
                }
                // These two calls read the lists filled by the background thread, so they run
                // here, after the fetch has finished.
                turnUserAssociationToStr();
                getAssociationID();
                // showUserGroup must come after both calls because it reads the labels and binds
                // the rows to ID1 to ID3. The delete listeners set next read the IDs only when
                // pressed.
                showUserGroup();
                createDeleteBtn();
            }
        };
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl += "/appcontroller/getUserAssociations";
                // The request runs on this worker thread, off the main thread. Its reply is
                // expected to be a JSON object with a returnType field.
                String result = jsonHelper.GetJsonObject(targetUrl);
                try {
                    // A reply that is not a JSON object throws JSONException, which is caught
                    // below and reported as what -1.
                    JSONObject object = new JSONObject(result);
                    String returnType = object.get("returnType").toString();

                    if (returnType.equals("success")) {
                        message.what = 1;
                        JSONArray dataArray = object.getJSONArray("data");//一级学科
                        int arraySize = dataArray.length();
                        // Each top-level item is walked down through three levels of children
                        // arrays, and only fourth-level leaves become entries. A branch that ends
                        // early adds nothing, and a missing children array throws JSONException.
                        for (int i = 0; i < arraySize; i++) {
                            String userAssociation = "";
                            JSONObject oj = dataArray.getJSONObject(i);
                            oj.getString("id");
                            String name = oj.getString("name");
                            userAssociation = userAssociation + name + " ";
                            JSONArray lgroup2Array = oj.getJSONArray("children");//二级学科
                            for (int j = 0; j < lgroup2Array.length(); j++) {
                                JSONObject lgroup2Oj = lgroup2Array.getJSONObject(j);
                                lgroup2Oj.getString("id");
                                String lgroup2Name = lgroup2Oj.getString("name");
                                // Each level builds its own prefix string, so sibling nodes at the
                                // next level all start from their parent's path instead of
                                // collecting each other's names.
                                String userAssociation2 = userAssociation + lgroup2Name + " ";
                                JSONArray lgroup3Array = lgroup2Oj.getJSONArray("children");//三级学科
                                for (int k = 0; k < lgroup3Array.length(); k++) {
                                    JSONObject lgroup3Oj = lgroup3Array.getJSONObject(k);
                                    lgroup3Oj.getString("id");
                                    String lgroup3Name = lgroup3Oj.getString("name");
                                    String userAssociation3 = userAssociation2 + lgroup3Name + " ";
                                    JSONArray lgroup4Array = lgroup3Oj.getJSONArray("children");//四级学科
                                    for (int m = 0; m < lgroup4Array.length(); m++) {
                                        JSONObject lgroup4Oj = lgroup4Array.getJSONObject(m);
                                        String lgroup4ID = lgroup4Oj.getString("id");
                                        String lgroup4Name = lgroup4Oj.getString("name");
                                        // For example, names A, B, C and D give "A B C D", which
                                        // turnUserAssociationToStr later splits into the father
                                        // label "A B" and the child label "C D".
                                        String userAssociation4 = userAssociation3 + lgroup4Name;
                                        // Both lists are appended in the same step, so index i in
                                        // each list describes the same leaf.
                                        userAssociationList.add(userAssociation4);
                                        userAssociationIDList.add(lgroup4ID);
                                    }
                                }
                            }
                        }
                    } else if (returnType.equals("notLogin")) {
                        // No entries are parsed in this case, so the handler finds empty lists and
                        // shows no rows.
                        message.what = 2;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                // The message is sent after parsing on every path, including a JSON error, so the
                // screen is always filled in. On an error, entries added before it stay in the lists.
                handler.sendMessage(message);
            }
        });
        thread.start();
    }


    /**
     * Drops everything up to and including the first space of a label such as "A B", maps the
     * remainder to an ID through Name_IDMap, and returns that ID's value in LGroup23_IDMap. If the
     * label has no space, the whole text is used. Either lookup gives null when its key is absent.
     */
    private String get23MapStr (String fatherText) {
        int spaceIndex = fatherText.indexOf(" ");
        String fsubGroupStr = fatherText.substring(spaceIndex+1);
        String fsubID = Name_IDMap.get(fsubGroupStr);
        String str23 = LGroup23_IDMap.get(fsubID);
        return str23;
    }

    /**
     * Sends the delete request for one ID on a worker thread. The handler is told after the
     * reply is parsed, whatever the outcome.
     */
    private void deleteUserAssociation(final String id) { // 删除用户所加入的学会
        // afterDelete is copied on entry so this request runs the cleanup set for it, even if
        // another dialog replaces the field before the reply arrives.
        final Runnable onSuccess = afterDelete;
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The local lists and the row change only on success. On any other reply the slot
                // and its row stay as they were.
                if (msg.what == 1) {
                    jsonHelper.initToast("该学会已删除");
                    onSuccess.run();
                } else if (msg.what == 2) {
                    jsonHelper.initToast("请登陆学术圈");
                } else if (msg.what == -1) {
                    jsonHelper.initToast("请检查网络连接");
                } else if (msg.what < 0) {
                    jsonHelper.initToast("获取职称列表失败");
                }
            }
        };
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                Log.v("debug", "id " + id);
                String targetUrl = getResources().getString(R.string.webSite);
                // The ID is appended to the query string unchanged.
                targetUrl += "/appcontroller/deleteUserAssociation?id=" + id;
                String result = jsonHelper.GetJsonObject(targetUrl);
                try {

                    JSONObject object = new JSONObject(result);
                    String returnType = object.get("returnType").toString();
                    if (returnType.equals("success")) {
                        message.what = 1;
                    } else if (returnType.equals("notLogin")) {
                        message.what = 2;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                // Sent on every path, so the handler always gets a result for this request, even
                // after a parse failure.
                handler.sendMessage(message);
            }
        });
        thread.start();
    }

    /**
     * Splits each of the first three entries at its second space into father and child labels for
     * slots 1 to 3. Later entries are read but not stored. This relies on every entry having at
     * least two spaces, which the fetch ensures by joining four names with three spaces.
     */
    private void turnUserAssociationToStr(){
        for (int i = 0; i < userAssociationList.size(); i++) {
            String s = userAssociationList.get(i).toString();
            int secondSpaceIndex = s.indexOf(" ",s.indexOf(" ")+1);
            String fatherAsso = s.substring(0,secondSpaceIndex);
            String childAsso = s.substring(secondSpaceIndex+1);
            if(i==0){
                fatherLGroup1 = fatherAsso;
                childLGroup1 = childAsso;
            }else if(i==1){
                fatherLGroup2 = fatherAsso;
                childLGroup2 = childAsso;
            }else if(i==2){
                fatherLGroup3 = fatherAsso;
                childLGroup3 = childAsso;
            }
        }
    }

    /**
     * Copies the first three IDs into the slots in order, so right after the fetch slot n and row
     * n match entry n-1 of both lists. With fewer entries, the remaining slots keep "-1".
     */
    private void getAssociationID(){
            if(userAssociationIDList.size()>0){
                ID1 = userAssociationIDList.get(0).toString();
            }
            if(userAssociationIDList.size()>1){
                ID2 = userAssociationIDList.get(1).toString();
            }
            if(userAssociationIDList.size()>2){
                ID3 = userAssociationIDList.get(2).toString();
            }
    }

}
