/*
 * Builds the message tab's conversation, contact and topic lists inside one inflated view and
 * shows one at a time through showTab. Contacts come from three endpoints on worker threads: each
 * reply is turned into SortModels, stored in its own list, flagged finished and handed to the main
 * thread, where contactsListShow copies, sorts and rebinds the chosen list. Topics are fetched
 * page by page and appended to topicList on the main thread. Placeholder rows keep the contact and
 * topic lists from being empty, and taps on them are ignored. A tapped contact's details go
 * through local files to ContactPersonalInfo.
 */
package team.SJTU.Yanjiuseng.MessageTab;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.yuntongxun.kitsdk.ECDeviceKit;
import com.yuntongxun.kitsdk.ui.ECConversationListActivity;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.Helper.CustomToast;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel.personModel;
import team.SJTU.Yanjiuseng.MessageTab.ContactsList.LayoutHelper.PinyinComparator;
import team.SJTU.Yanjiuseng.MessageTab.ContactsList.LayoutHelper.SortAdapter;
import team.SJTU.Yanjiuseng.MessageTab.ContactsList.LayoutHelper.SortModel;
import team.SJTU.Yanjiuseng.MessageTab.Topic.SpecificTopic;
import team.SJTU.Yanjiuseng.MessageTab.Topic.TopicAdapter;
import team.SJTU.Yanjiuseng.MessageTab.Topic.TopicModel;
import team.SJTU.Yanjiuseng.R;

/**
 * 消息页：会话、联系人（好友、我关注的、关注我的）与话题
 */
public class MessageFragment extends Fragment {

    private View messageView;
    private CustomToast toast = new CustomToast(this);
    /**
     * Used here to read and write local files by name and to fetch a URL's body as a string on
     * worker threads.
     */
    private MessageJsonHelper jsonHelper = new MessageJsonHelper(this);

    /** 会话 */
    private ArrayList conversationList = new ArrayList();
    private ConversationAdaptor conversationAdaptor;

    /** 联系人：1好友，2我关注的，3关注我的 */
    private List<SortModel> friendList = new ArrayList<SortModel>();
    private List<SortModel> myFocusList = new ArrayList<SortModel>();
    private List<SortModel> followMeList = new ArrayList<SortModel>();
    private List<SortModel> shownList = new ArrayList<SortModel>();
    /**
     * Number of the contact list on show, 1 to 3; saved to a file when a contact is opened.
     */
    private int whichClicked = 1;
    private SortAdapter sortAdapter;
    /**
     * Each flag is set true by a worker thread when its fetch ends, whether it succeeded or not,
     * and is exposed through the public getters and setters; volatile makes the write visible
     * across threads.
     */
    private volatile boolean friendsFinished = false;
    private volatile boolean myFocusFinished = false;
    private volatile boolean followMeFinished = false;

    /** 话题 */
    private ArrayList<TopicModel> topicList = new ArrayList<TopicModel>();
    private ArrayList<String> numList = new ArrayList<String>();
    private TopicAdapter topicAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        messageView = inflater.inflate(R.layout.fragment_message, container, false);
        createTabs();
        createConversationList();
        createContactsList();
        createTopicList();
        // Runs after the builders because showTab refreshes conversationAdaptor, which
        // createConversationList sets.
        showTab(1);
        return messageView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 从聊天返回时刷新未读数
        conversationAdaptor.notifyDataSetChanged();
    }

    private void createTabs() {
        int[] tabs = {R.id.conversation_tab, R.id.contacts_tab, R.id.topic_tab};
        for (int i = 0; i < tabs.length; i++) {
            // A final copy per iteration for the listener, so the tabs map to 1, 2 and 3 in
            // showTab.
            final int which = i + 1;
            messageView.findViewById(tabs[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(which);
                }
            });
        }
    }

    /** 1会话，2联系人，3话题 */
    private void showTab(int which) {
        messageView.findViewById(R.id.conversation_lv).setVisibility(which == 1 ? View.VISIBLE : View.GONE);
        messageView.findViewById(R.id.contacts_lv).setVisibility(which == 2 ? View.VISIBLE : View.GONE);
        messageView.findViewById(R.id.topic_lv).setVisibility(which == 3 ? View.VISIBLE : View.GONE);
        if (which == 1) {
            conversationAdaptor.notifyDataSetChanged();
        }
    }

    private void createConversationList() {
        // Two fixed labels; the tapped row's index, not its text, decides where the tap goes.
        conversationList.add("单聊");
        conversationList.add("群聊");
        ListView conversation_lv = (ListView) messageView.findViewById(R.id.conversation_lv);
        conversationAdaptor = new ConversationAdaptor(getActivity(), conversationList);
        conversation_lv.setAdapter(conversationAdaptor);
        conversation_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 opens the kit's conversation list activity; any other row opens its group
                // list.
                if (position == 0) {
                    startActivity(new Intent(getActivity(), ECConversationListActivity.class));
                } else {
                    ECDeviceKit.getIMKitManager().startGroupListActivity();
                }
            }
        });
    }

    private void createContactsList() {
        ListView contacts_lv = (ListView) messageView.findViewById(R.id.contacts_lv);
        contacts_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Placeholder rows from contactsListShow carry no person, so taps on them are
                // ignored.
                if (!shownList.get(position).getIsFake()) {
                    jumpToContactPersonalInfo(shownList.get(position));
                }
            }
        });
        // Shows the empty placeholder at once; getFriend fills in the real list when its reply
        // arrives.
        contactsListShow(1);
        getFriend();
    }

    private void createTopicList() {
        ListView topic_lv = (ListView) messageView.findViewById(R.id.topic_lv);
        topicAdapter = new TopicAdapter(getActivity(), topicList, numList, this);
        topic_lv.setAdapter(topicAdapter);
        topic_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!topicList.get(position).getIsFake()) {
                    SpecificTopic.jumpToTopicContent(getFragmentManager(), topicList.get(position).getId());
                }
            }
        });
        // A placeholder topic gives the list a row before the first page loads; topicJsonParser
        // drops it once a non-empty page comes.
        TopicModel fake = new TopicModel();
        fake.setIsFake(true);
        topicList.add(fake);
        topicJsonParser("/appcontroller/getTopicContent");
    }

    /**
     * The three loaders differ only in endpoint, list number and failure toast; the number picks
     * the target list, remark file and finished flag in contactsJsonParser.
     */
    public void getFriend() {
        contactsJsonParser("/appcontroller/getFriend", 1, "获取好友列表失败");
    }

    public void getMyFollow() {
        contactsJsonParser("/appcontroller/getMyFollow", 2, "获取我关注的列表失败");
    }

    public void getFollowMe() {
        contactsJsonParser("/appcontroller/getFollowMe", 3, "获取关注我的列表失败");
    }

    public void setFriendsFinished(boolean finished) {
        friendsFinished = finished;
    }

    public boolean getFriendFinished() {
        return friendsFinished;
    }

    public void setMyFocusFinished(boolean finished) {
        myFocusFinished = finished;
    }

    public boolean getMyFocusFinished() {
        return myFocusFinished;
    }

    public void setFollowMeFinished(boolean finished) {
        followMeFinished = finished;
    }

    public boolean getFollowMeFinished() {
        return followMeFinished;
    }

    /**
     * 显示联系人列表：1好友，2我关注的，3关注我的；列表为空时只显示顶部
     */
    public void contactsListShow(int which) {
        whichClicked = which;
        // Any value other than 1 or 2 selects followMeList.
        List<SortModel> source = which == 1 ? friendList : which == 2 ? myFocusList : followMeList;
        // Sorting a copy leaves the stored lists in their fetched order.
        shownList = new ArrayList<SortModel>(source);
        Collections.sort(shownList, new PinyinComparator());
        if (shownList.size() == 0) {
            SortModel fake = new SortModel();
            fake.setIsFake(true);
            shownList.add(fake);
        }
        // The first row, real or placeholder, carries the list number for the adapter.
        shownList.get(0).setWhichClicked(which);
        ListView contacts_lv = (ListView) messageView.findViewById(R.id.contacts_lv);
        // A new adapter per call, since shownList is a new object each time.
        sortAdapter = new SortAdapter(getActivity(), shownList, this);
        contacts_lv.setAdapter(sortAdapter);
    }

    public void jumpToAddingNewFriends() {
        replaceInMessage(new AddingNewFriends(), "AddingNewFriends");
    }

    public void jumpToSpecificTopic(int whichTopic) {
        SpecificTopic nextFrag = new SpecificTopic();
        Bundle bundle = new Bundle();
        bundle.putInt("whichTopic", whichTopic);
        nextFrag.setArguments(bundle);
        replaceInMessage(nextFrag, "SpecificTopic");
    }

    /** 取id所在话题之后的话题 */
    public void getMoreTopic(String id) {
        topicJsonParser("/appcontroller/getTopicContent?topicId=" + id);
    }

    /** 联系人的信息存入本地，供ContactPersonalInfo读取 */
    private void jumpToContactPersonalInfo(SortModel model) {
        // Each value goes to a fixed file name, so opening another contact overwrites the previous
        // one's details.
        jsonHelper.write("message_personID", model.getID());
        jsonHelper.write("message_personName", model.getName());
        jsonHelper.write("message_personNickName", model.getNickName());
        jsonHelper.write("message_phoneNum", model.getPhone());
        jsonHelper.write("message_personRole", model.getRole());
        jsonHelper.write("message_personWorkingPlace", model.getWorkingPlace());
        jsonHelper.write("message_personFatherDirection", model.getFatherDirection());
        jsonHelper.write("message_personChildDirection", model.getChildrenDirection());
        jsonHelper.write("message_personHeadPic", model.getHeadPic());
        jsonHelper.write("message_isFriend", model.getIsFriend());
        // itemClicked records which of the three lists the contact came from, and
        // fromAddingFriends is set to "0" on this path.
        jsonHelper.write("itemClicked", "" + whichClicked);
        jsonHelper.write("fromAddingFriends", "0");
        replaceInMessage(new ContactPersonalInfo(), "ContactPersonalInfo");
    }

    /**
     * Swaps the layout_message container and adds the change to the back stack under the tag, so
     * back returns to the message tab.
     */
    private void replaceInMessage(Fragment nextFrag, String tag) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.layout_message, nextFrag);
        ft.addToBackStack(tag);
        ft.commit();
    }

    /**
     * 获取联系人列表，flag：1好友，2我关注的，3关注我的；结束后显示该列表
     */
    private void contactsJsonParser(final String url, final int flag, final String errorStr) {
        final Handler handler = new Handler(getActivity().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    contactsListShow(flag);
                } else if (msg.what == 2) {
                    toast.initToast("请登录学术圈");
                } else {
                    toast.initToast(errorStr);
                }
            }
        };
        // Each list has its own remarks file; these names must match the files the remarks were
        // saved under.
        final String remarkFile = flag == 1 ? "friend_remarkName" : flag == 2 ? "myFollow_remarkName" : "followMe_remark";
        // Read on the UI thread before the worker starts; a null read counts as no remarks.
        final String remarks = jsonHelper.read(remarkFile) == null ? "" : jsonHelper.read(remarkFile);
        // The friend phones are taken now from friendList, so a follow-me fetch that starts before
        // the friends arrive marks every entry "0".
        final String friendPhones = flag == 3 ? phonesOf(friendList) : "";
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                String targetUrl = getResources().getString(R.string.webSite) + url;
                String result = jsonHelper.GetJsonObject(targetUrl);
                List<SortModel> list = new ArrayList<SortModel>();
                try {
                    JSONObject object = new JSONObject(result);
                    String returnType = object.get("returnType").toString();
                    if (returnType.equals("success")) {
                        JSONArray dataArray = object.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {
                            list.add(sortModel(dataArray.getJSONObject(i), remarks, flag, friendPhones));
                        }
                        message.what = 1;
                    } else if (returnType.equals("notLogin")) {
                        message.what = 2;
                    } else {
                        // Any other returnType becomes 3 and shows errorStr.
                        message.what = 3;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                // The stored list is replaced only on success, so a failed refresh keeps the old
                // entries; the finished flag is set either way.
                if (flag == 1) {
                    if (message.what == 1) friendList = list;
                    friendsFinished = true;
                } else if (flag == 2) {
                    if (message.what == 1) myFocusList = list;
                    myFocusFinished = true;
                } else {
                    if (message.what == 1) followMeList = list;
                    followMeFinished = true;
                }
                // Sent after the list is stored, so contactsListShow on the main thread sees the
                // new data.
                handler.sendMessage(message);
            }
        }).start();
    }

    /** 显示名：启动时写下的备注名，没有则用姓名，再没有则用昵称 */
    private SortModel sortModel(JSONObject item, String remarks, int flag, String friendPhones) throws JSONException {
        // Any missing key throws JSONException, so one bad entry makes the whole fetch report -1
        // and the stored list stays unchanged.
        SortModel model = new SortModel();
        model.setID(item.get("id").toString());
        String phone = item.get("phone").toString();
        model.setPhone(phone);
        String name = item.get("name").toString();
        String nickName = item.get("nickname").toString();
        model.setNickName(nickName);
        // A JSON null reads back as the string "null", hence the text comparison; an empty or null
        // name falls back to the nickname.
        String shownName = (name.equals("null") || name.equals("")) ? nickName : name;
        // Remarks are "phone name" entries joined by "#": with "123 Boss#456 Coach" the person
        // with phone 456 shows as "Coach"; an entry of just "456 " fails the length test, and a
        // later match wins over an earlier one.
        for (String remark : remarks.split("#")) {
            if (remark.startsWith(phone + " ") && remark.length() > phone.length() + 1) {
                shownName = remark.substring(phone.length() + 1);
            }
        }
        model.setName(shownName);
        // The sort letter follows the displayed name, so a remark decides where the contact files
        // alphabetically.
        model.setSortLetters(sortLetter(shownName));
        model.setRole(item.get("role").toString());
        model.setWorkingPlace(item.get("workingPlace").toString());
        model.setHeadPic(item.get("headPic").toString());
        JSONArray directionArray = item.getJSONArray("direction");
        String fatherDirection = "";
        String childDirection = "";
        // For directions [{A: a1, a2}, {B: none}] this builds father "A B " and children "a1 a2
        // ##": one "#" closes each father's group, even an empty one.
        for (int j = 0; j < directionArray.length(); j++) {
            JSONObject dirItem = directionArray.getJSONObject(j);
            fatherDirection = fatherDirection + dirItem.get("name").toString() + " ";
            JSONArray children = dirItem.getJSONArray("children");
            for (int k = 0; k < children.length(); k++) {
                childDirection = childDirection + children.getJSONObject(k).get("name").toString() + " ";
            }
            childDirection = childDirection + "#";
        }
        // Only the first father's name, or the text "null" when there is none.
        model.setDirection(directionArray.length() > 0 ? directionArray.getJSONObject(0).get("name").toString() : "null");
        model.setFatherDirection(fatherDirection);
        model.setChildrenDirection(childDirection);
        // 好友和我关注的都已关注；关注我的要看是否也在好友中
        model.setIsFriend(flag != 3 || friendPhones.contains(" " + phone + " ") ? "1" : "0");
        return model;
    }

    /**
     * Builds " p1 p2 " with a space on each side of every phone, so contains(" 12 ") matches phone
     * 12 but not the 12 inside 123.
     */
    private String phonesOf(List<SortModel> list) {
        String phones = " ";
        for (SortModel model : list) {
            phones = phones + model.getPhone() + " ";
        }
        return phones;
    }

    /** 名字拼音的首字母，大写；不是字母时为# */
    private String sortLetter(String name) {
        if (name.length() == 0) {
            return "#";
        }
        char first = name.charAt(0);
        // pinyin4j returns null for characters that are not Chinese, so "Ann" takes "A" from the
        // character itself; a Chinese first character takes the first letter of its first reading.
        String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(first);
        String letter = (pinyin != null && pinyin.length > 0 ? pinyin[0].substring(0, 1) : String.valueOf(first)).toUpperCase();
        // Digits, symbols and non-Latin letters end as "#"; for example "7up" gives "#".
        return letter.matches("[A-Z]") ? letter : "#";
    }

    /**
     * 获取话题列表（各类话题），结果接在topicList之后
     */
    private void topicJsonParser(final String url) {
        final Handler handler = new Handler(getActivity().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Codes: 1 refreshes the list, 2 is not logged in, 4 is an empty page, and 3 or -1
                // is a failure.
                if (msg.what == 1) {
                    topicAdapter.notifyDataSetChanged();
                } else if (msg.what == 2) {
                    toast.initToast("请登录学术圈");
                } else if (msg.what == 4) {
                    toast.initToast("没有更多话题");
                } else {
                    toast.initToast("获取话题失败");
                }
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                String targetUrl = getResources().getString(R.string.webSite) + url;
                String result = jsonHelper.GetJsonObject(targetUrl);
                ArrayList<TopicModel> models = new ArrayList<TopicModel>();
                try {
                    JSONObject object = new JSONObject(result);
                    String returnType = object.get("returnType").toString();
                    if (returnType.equals("success")) {
                        JSONArray dataArray = object.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {
                            models.add(topicModel(dataArray.getJSONObject(i)));
                        }
                        // An empty page is code 4, the no-more-topics toast, on the first load as
                        // well as on later ones.
                        message.what = dataArray.length() == 0 ? 4 : 1;
                    } else if (returnType.equals("notLogin")) {
                        message.what = 2;
                    } else {
                        message.what = 3;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                final ArrayList<TopicModel> page = models;
                // 列表在主线程修改，再由handler刷新
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The placeholder is removed only when it is the sole row and real topics
                        // arrived, so an empty or failed first load keeps it.
                        if (page.size() > 0 && topicList.size() == 1 && topicList.get(0).getIsFake()) {
                            topicList.clear();
                        }
                        topicList.addAll(page);
                    }
                });
                // Sent after the runnable on the same looper, so the adapter refresh in
                // handleMessage runs once the page is already appended.
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Every key read here must exist; a missing one throws JSONException, which ends the loop in
     * topicJsonParser and reports code -1.
     */
    private TopicModel topicModel(JSONObject item) throws JSONException {
        TopicModel model = new TopicModel();
        model.setId(item.get("id").toString());
        model.setTitle(item.get("title").toString());
        model.setTime(SpecificTopic.timeDiffHelper(item.get("time").toString()));
        model.setCommentsNum(item.get("commentsNum").toString());
        model.setAnonymous(item.get("anonymous").toString());
        JSONObject uploader = item.getJSONObject("uploader");
        personModel person = new personModel();
        person.setID(uploader.get("id").toString());
        person.setName(uploader.get("name").toString());
        person.setNickname(uploader.get("nickname").toString());
        person.setPhone(uploader.get("phone").toString());
        model.setUploader(person);
        JSONArray picJSONArray = item.getJSONArray("picArray");
        ArrayList<String> array = new ArrayList<String>();
        for (int j = 0; j < picJSONArray.length(); j++) {
            array.add(picJSONArray.get(j).toString());
        }
        model.setPicArray(array);
        return model;
    }
}
