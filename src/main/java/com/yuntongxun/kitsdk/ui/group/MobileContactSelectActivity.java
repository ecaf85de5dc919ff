/*
 * Loads the friend list from a web endpoint on a worker thread, shows it as a letter-sorted list
 * with a side index bar, and invites the chosen contacts into the group named by the intent
 * extras. getFriend calls jsonParser, whose thread fills ten parallel ArrayLists and posts a
 * Message to a main-looper Handler. That handler always calls initViews, which builds SortModel
 * rows from the lists, sorts and shows them, and wires the buttons. Selection lives in each row's
 * invite flag and is counted in inviteCnt through getInvitePosition. The ok button sends the
 * chosen phone numbers to GroupMemberService.inviteMembers.
 */
package com.yuntongxun.kitsdk.ui.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.yuntongxun.eckitsdk.R;
import com.yuntongxun.ecsdk.ECGroupManager;
import com.yuntongxun.kitsdk.ui.InviteFriendHelper.CharacterParser;
import com.yuntongxun.kitsdk.ui.InviteFriendHelper.ContactJsonHelper;
import com.yuntongxun.kitsdk.ui.InviteFriendHelper.CustomToast;
import com.yuntongxun.kitsdk.ui.InviteFriendHelper.PinyinComparator;
import com.yuntongxun.kitsdk.ui.InviteFriendHelper.SideBar;
import com.yuntongxun.kitsdk.ui.InviteFriendHelper.SortAdapter;
import com.yuntongxun.kitsdk.ui.InviteFriendHelper.SortModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人选择界面
 */
public class MobileContactSelectActivity extends Activity {

    /* 对象 */
    private SideBar sideBar; // 侧边导航条
    private ListView sortListView; // 联系人List
    private TextView dialog;
    private SortAdapter adapter;
    private CharacterParser characterParser; // 汉字转换成拼音的类
    private PinyinComparator pinyinComparator; // 根据拼音来排列ListView里面的数据类

    /* 联系人数据 */
    private List<SortModel> SourceDateList; // 联系人信息
    /**
     * Parallel lists: index i of every list describes the same friend, and filledData reads index
     * i from all ten, so each parse step must add exactly one entry to each list.
     */
    private ArrayList idList = new ArrayList(); // 用户id
    private ArrayList phoneList = new ArrayList(); // 用户手机号
    private ArrayList nameList = new ArrayList(); // 用户真实姓名
    private ArrayList nickNameList = new ArrayList(); // 用户昵称
    private ArrayList roleList = new ArrayList(); // 用户类型
    private ArrayList workingPlaceList = new ArrayList(); // 用户工作地点
    private ArrayList directionList = new ArrayList(); // 用户兴趣
    private ArrayList fatherDirectionList = new ArrayList(); // 用户父兴趣
    private ArrayList childDirectionList = new ArrayList(); // 用户子兴趣
    private ArrayList headPicList = new ArrayList();
    /* 工具类 */
    private CustomToast toast = new CustomToast(this); // 自定义提示框
    private ContactJsonHelper jsonHelper = new ContactJsonHelper(this); // json解析工具
    /* 群聊数据 */
    private String groupID;
    private String groupName;
    /**
     * Sizes the phone-number array in okBtn, so it must equal the number of rows whose invite flag
     * is set when ok is pressed.
     */
    private int inviteCnt = 0; // 被邀请人的数目

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_contact_select);

        Intent intent = getIntent();
        groupID = intent.getStringExtra("groupID");
        groupName = intent.getStringExtra("groupName");

        Log.v("debug", "contact_groupID " + groupID);
        Log.v("debug", "contact_groupName " + groupName);

        getFriend();
        // initViews reads the filled lists, so it runs from the handler in jsonParser once the
        // worker thread started by getFriend has finished.
    }

    /***
     * 函数功能:初始化各种View的模块
     *
     * @return 无返回值
     */
    public void initViews() {
        // sideBarShow must run first: it creates characterParser and pinyinComparator, which
        // filledData and the sort in contactsListShow use.
        sideBarShow();
        contactsListShow();
        backBtn();
        okBtn();
    }

    /***
     * 函数功能:返回按钮，执行退出请求
     *
     * @return 无返回值
     */
    public void backBtn() {
        TextView backTV = (TextView) findViewById(R.id.cancelBtn);
        backTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /***
     * 函数功能:确定按钮，提交邀请请求
     *
     * @return 无返回值
     */
    public void okBtn() {

        TextView okTv = (TextView) findViewById(R.id.okBtn);
        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The array is filled in list order, and userCnt is the next free slot.
                String[] selectUser = new String[inviteCnt]; // 被邀请的联系人的手机号
                int userCnt = 0;
                for (int i = 0; i < SourceDateList.size(); i++) {
                    if (SourceDateList.get(i).getIsInvite()) {
                        selectUser[userCnt++] = SourceDateList.get(i).getPhone();
                        Log.v("debug", i + " " + SourceDateList.get(i).getPhone() + " " + SourceDateList.get(i).getID() + " is invited");
                    }
                }
                // The selected phone numbers are the member IDs sent with the invite, in
                // FORCE_PULL mode, with a message built from the group name.
                GroupMemberService.inviteMembers(groupID, "群[" + groupName + "]邀请你", ECGroupManager.InvitationMode.FORCE_PULL, selectUser);
                toast.initToast("邀请成功");
                // The screen closes once the invite is sent; the toast stays up after it.
                finish();
            }
        });
        // setOnClickListener makes a view clickable, so the button is disabled after it;
        // getInvitePosition enables it again once inviteCnt is above zero.
        okTv.setClickable(false);
    }

    /***
     * 函数功能:显示联系人列表
     *
     * @return 无返回值
     */
    public void contactsListShow() {
        sortListView = (ListView) findViewById(R.id.contacts_lv);
        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A row tap flips that row's invite flag and redraws the list; inviteCnt is
                // changed only through getInvitePosition.
                boolean isInvite = SourceDateList.get(i).getIsInvite();
                if (isInvite)
                    SourceDateList.get(i).setIsInvite(false);
                else
                    SourceDateList.get(i).setIsInvite(true);
                adapter.notifyDataSetChanged();
            }
        });

        // 填充联系人数据
        SourceDateList = filledData();
        // 根据a-z进行排序源数据
        Collections.sort(SourceDateList, pinyinComparator);
        adapter = new SortAdapter(this, SourceDateList, this);
        sortListView.setAdapter(adapter);
    }

    /***
     * 函数功能:显示侧栏按钮
     *
     * @return 无返回值
     */
    private void sideBarShow() {
        characterParser = CharacterParser.getInstance();

        pinyinComparator = new PinyinComparator();

        sideBar = (SideBar) findViewById(R.id.sidebar);
        dialog = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(dialog);

        // 设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    sortListView.setSelection(position);
                }
            }
        });
    }

    /***
     * 函数功能:隐藏侧栏按钮
     *
     * @return 无返回值
     */
    private void HideSideBar() {
        // GONE removes the side bar from the layout, so it takes no space.
        sideBar = (SideBar) findViewById(R.id.sidebar);
        sideBar.setVisibility(View.GONE);
    }

    /***
     * 函数功能:填充联系人数据
     *
     * @return 联系人数据列表 mSortList
     */
    private List<SortModel> filledData() {

        List<SortModel> mSortList = new ArrayList<SortModel>();

        // Driven by nameList's size, so every other list must be at least as long.
        for (int i = 0; i < nameList.size(); i++) {
            SortModel sortModel = new SortModel();
            sortModel.setName(nameList.get(i).toString());
            // 汉字转换成拼音
            String selling = characterParser.getSelling(nameList.get(i).toString());
            // Takes the first pinyin letter as the section: "zhang" gives "Z", and an empty result
            // gives "#".
            String sortString = selling.length() > 0 ? selling.substring(0, 1).toUpperCase() : "#";
            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                sortModel.setSortLetters(sortString.toUpperCase());
            } else {
                sortModel.setSortLetters("#");
            }

            sortModel.setRole(roleList.get(i).toString());
            sortModel.setNickName(nickNameList.get(i).toString());
            sortModel.setPhone(phoneList.get(i).toString());
            sortModel.setWorkingPlace(workingPlaceList.get(i).toString());
            sortModel.setDirection(directionList.get(i).toString());
            sortModel.setFatherDirection(fatherDirectionList.get(i).toString());
            sortModel.setChildrenDirection(childDirectionList.get(i).toString());
            sortModel.setID(idList.get(i).toString());
            sortModel.setHeadPic(headPicList.get(i).toString());
            sortModel.setIsInvite(false);
            mSortList.add(sortModel);
        }

        return mSortList;
    }

    /***
     * 函数功能:获取好友信息
     *
     * @return 无返回值
     */
    public void getFriend() {
        // The path is added to the webSite string resource to form the full request URL.
        String url = "/appcontroller/getFriend";
        String wrongOutput = "获取好友列表错误";
        jsonParser(url, wrongOutput);
    }

    /***
     * 函数功能:json解析的帮助类函数
     *
     * @param url
     *            路由
     * @param wrongOutput
     *            错误输出
     * @return 无返回值
     */
    private void jsonParser(final String url, final String wrongOutput) {
        // Bound to the main looper, so initViews and the toasts run on the UI thread, not the
        // worker thread.
        final Handler handler = new Handler(getMainLooper()) {
            @Override
            // Handler机制实现同步更新
            // 当内部收到msg时判定.what为什么值,当逐个为判定更新相对应的内容。
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Runs before the status check, so the list is built on failure too, from whatever
                // the lists hold (empty if no load has succeeded).
                initViews();
                // Codes set by the worker: 1 success, 2 notLogin, 3 fail, -1 parse error; 0 stays
                // for any other returnType, and neither 0 nor 1 shows a toast.
                if (msg.what == 2) { // notLogin
                    toast.initToast("请登录学术圈");
                } else if (msg.what == 3 || msg.what < 0) { // fail
                    toast.initToast(wrongOutput);
                }
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl = targetUrl + url;
                String result = jsonHelper.GetJsonObject(targetUrl);
                try {
                    // 获取好友信息,并更新列表
                    JSONObject object = new JSONObject(result);
                    // A missing key throws JSONException, which ends in message.what = -1.
                    String returnType = object.get("returnType").toString();
                    if (returnType.equals("success")) {
                        message.what = 1;
                        // Clearing before adding keeps a reload from appending duplicates.
                        clearList();
                        JSONArray dataArray = object.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject item = dataArray.getJSONObject(i);
                            String ID = item.get("id").toString();
                            idList.add(ID);
                            String phoneNum = item.get("phone").toString();
                            phoneList.add(phoneNum);
                            String name = item.get("name").toString();
                            String nickName = item.get("nickname").toString();
                            // A JSON null name turns into the string "null" through toString, so
                            // both that and an empty name fall back to the nickname.
                            if (name.equals("null") || name.equals(""))
                                nameList.add(nickName);
                            else
                                nameList.add(name);
                            nickNameList.add(nickName);
                            String role = item.get("role").toString();
                            roleList.add(role);
                            String workingPlace = item.get("workingPlace").toString();
                            workingPlaceList.add(workingPlace);
                            String headPic = item.get("headPic").toString();
                            headPicList.add(headPic);
                            JSONArray directionArray = item.getJSONArray("direction");
                            Log.v("debug", "directionArray " + directionArray.toString());
                            // First direction name goes to directionList; father names are joined
                            // with spaces, and each direction's child names end with "#". Example:
                            // A with children a1, a2, then B with none, gives "A", "A B " and "a1
                            // a2 ##".
                            if (directionArray.length() > 0) {
                                String direction = directionArray.getJSONObject(0).get("name").toString();
                                directionList.add(direction);
                                String fatherDirectionName = "";
                                String childrenDirectionName = "";
                                for (int j = 0; j < directionArray.length(); j++) {
                                    JSONObject childDirItem = directionArray.getJSONObject(j);
                                    String directionName = childDirItem.get("name").toString();
                                    fatherDirectionName = fatherDirectionName + directionName + " ";
                                    JSONArray childDirArray = childDirItem.getJSONArray("children");
                                    String childDirectionName = "";
                                    for (int k = 0; k < childDirArray.length(); k++) {
                                        JSONObject dirItem = childDirArray.getJSONObject(k);
                                        childDirectionName = childDirectionName + dirItem.get("name").toString() + " ";
                                    }
                                    childrenDirectionName = childrenDirectionName + childDirectionName + "#";
                                }
                                fatherDirectionList.add(fatherDirectionName);
                                childDirectionList.add(childrenDirectionName);
                            }
                            else {
                                // Empty placeholders keep the three direction lists the same
                                // length as the others.
                                directionList.add("");
                                fatherDirectionList.add("");
                                childDirectionList.add("");
                            }
                        }
                    } else if (returnType.equals("notLogin")) {
                        message.what = 2;
                    } else if (returnType.equals("fail")) {
                        message.what = 3;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                // The handler is notified on every outcome, including parse failure, so initViews
                // always runs once the request returns.
                handler.sendMessage(message);
            }
        }).start();
    }

    /***
     * 函数功能:清除联系人列表
     *
     * @return 无返回值
     */
    private void clearList() {
        // All ten lists are cleared together so they stay the same length.
        idList.clear();
        nameList.clear();
        phoneList.clear();
        nickNameList.clear();
        roleList.clear();
        workingPlaceList.clear();
        directionList.clear();
        fatherDirectionList.clear();
        childDirectionList.clear();
        headPicList.clear();
    }

    /**
     * Sets the given row's invite flag and moves inviteCnt by one. The ok button turns grey and
     * disabled at zero and white and enabled otherwise. Example: check two rows gives 2, uncheck
     * both and it is disabled again.
     */
    public void getInvitePosition(int i, boolean isChecked) {
        SourceDateList.get(i).setIsInvite(isChecked);
        if (isChecked)
            inviteCnt++;
        else
            inviteCnt--;
        if (inviteCnt == 0) {
            TextView okBtn = (TextView) findViewById(R.id.okBtn);
            okBtn.setTextColor(getResources().getColor(R.color.okdarkGrey));
            okBtn.setClickable(false);
        }
        else {
            TextView okBtn = (TextView) findViewById(R.id.okBtn);
            okBtn.setTextColor(getResources().getColor(R.color.white));
            okBtn.setClickable(true);
        }
    }
}
