/*
 * A Fragment for finding people to follow. On creation it loads a server recommendation list. The
 * user can then search by name or phone text, upload every phone number in the device contacts, or
 * open the direction and association search fragments, whose results come back through private
 * files. All results sit in eleven parallel ArrayLists that filledData turns into
 * SearchingListModel rows for SearchingListAdapter. Each network call runs on its own thread,
 * fills the lists while holding the fragment's monitor, then posts a numeric Message code to a
 * main-looper Handler that updates the views. Small private files written by write and read by
 * read carry flags and the chosen person's details between fragments.
 */
package team.SJTU.Yanjiuseng.MessageTab;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.Helper.CustomProgressDialog;
import team.SJTU.Yanjiuseng.Helper.CustomToast;
import team.SJTU.Yanjiuseng.MessageTab.AddingFriendsHelper.SearchingListAdapter;
import team.SJTU.Yanjiuseng.MessageTab.AddingFriendsHelper.SearchingListModel;
import team.SJTU.Yanjiuseng.R;

/**
 * 功能：增加新的关注人
 * */
public class AddingNewFriends extends Fragment {

    /**
     * view相关变量
     */
    private View addingFriendsView;
    private ImageView cancelBtn;
    private RelativeLayout layout_contacts_list;
    private RelativeLayout layout_direction;
    private RelativeLayout layout_association;

    /** 辅助类 */
    private CustomToast toast = new CustomToast(this);
    /**
     * Performs the HTTP calls: GetJsonObject for GET requests and getPOSTString for the contact
     * upload. Each returns the response body as a String that the parsers feed to JSONObject.
     */
    private MessageJsonHelper jsonHelper = new MessageJsonHelper(this);

    /**
     * Digits-only numbers gathered by getPhoneContacts and serialized by phoneJson. clearList also
     * empties it, so each contact search starts from an empty list.
     */
    private ArrayList phoneList = new ArrayList(); // store contacts' phone numbers

    /**
     * 从服务器获取到的联系人列表
     */
    private ArrayList idList = new ArrayList();
    /**
     * This list and idList, nameList, nickNameList, roleList, workingPlaceList, directionList,
     * fatherDirectionList, childDirectionList, followStateList and headPicList are parallel: index
     * i of each describes the same person. The parsers and getSearchingResult append to them in
     * the same order, and clearList empties them together. filledData reads index i of every list
     * for each i below nameList.size(), so no list may be shorter than nameList.
     */
    private ArrayList search_phoneList = new ArrayList();
    /**
     * Holds the real name, or the nickname when the name is "null" or empty. Its size is the row
     * count and the test for an empty result.
     */
    private ArrayList nameList = new ArrayList();
    private ArrayList nickNameList = new ArrayList();
    private ArrayList roleList = new ArrayList();
    private ArrayList workingPlaceList = new ArrayList();
    /**
     * Only the first top-level direction name per person, or "" when the person has none.
     */
    private ArrayList directionList = new ArrayList();
    /**
     * All top-level direction names of a person, each followed by one space, e.g. "A B ".
     */
    private ArrayList fatherDirectionList = new ArrayList();
    /**
     * For each top-level direction, its child names joined by spaces and ended with "#". For
     * example "a1 a2 ##" means A has children a1 and a2, and B has none.
     */
    private ArrayList childDirectionList = new ArrayList();
    private ArrayList followStateList = new ArrayList();
    private ArrayList headPicList = new ArrayList();

    /** 显示联系人列表变量 */
    private SearchingListAdapter adapter;
    /**
     * Stays null until contactsListShow first runs, which is why the empty-result branch of
     * SearchingJsonParser checks it before use.
     */
    private ListView sortListView;
    /**
     * The rows last handed to the adapter. storePersonalInfo indexes into it by list position, so
     * it must match what is on screen.
     */
    private List<SearchingListModel> SourceDateList;

    /** 超时设定变量 */
    private int timeOutInterval = 10000;

    /** 判断页面是否是返回到前一个页面的变量 */
    private boolean fragmentBack = false;
    /**
     * Last value read from the isBackFromSearch file by the back-stack listener.
     */
    private String isBack = "";

    /** 显示加载状况 */
    private CustomProgressDialog progressDialog = new CustomProgressDialog(this, "正在获取推荐列表","请稍后.......",true, true);
    /**
     * Shared by the name search and the contact search. Each handler dismisses it on a result, and
     * its timer thread dismisses it after progressInterval in any case.
     */
    private CustomProgressDialog contact_list_progressDialog = new CustomProgressDialog(this, "正在获取联系人列表", "请稍后.......",true,true);
    /**
     * Milliseconds, 10000 here, after which both progress dialogs are dismissed by their timer
     * threads even if no response has arrived.
     */
    private int progressInterval = 10000;

    /**
     * 该函数就是打开fragment时调用到的主函数
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the FragmentManager
        // attaches it.
        addingFriendsView =  inflater.inflate(R.layout.fragment_adding_new_friends, container, false);

        // The back-stack listener reloads only when this file reads "F". Writing "T" here means a
        // freshly built view does not start out asking for that reload.
        write("isBackFromSearch", "T");
        createBackButton();
        createSearchingNameEditText();
        createSearchingContactsList();
        createSearchingDirection();
        createSearchingAssociation();

        // The dialog is shown first so the request started next is covered. The recommendation
        // handler dismisses it on success, and the timer dismisses it otherwise.
        showProgressDialog();
        getRecommandationList();

        return addingFriendsView;
    }

    /**
     * 返回按键功能
     * 实现返回按钮跳转到前一个Fragment
     * */
    public void createBackButton() {
        cancelBtn = (ImageView) addingFriendsView.findViewById(R.id.backBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks that the user left on purpose, so the back-stack listener skips its reload
                // while this fragment is being popped.
                fragmentBack = true;
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * 现实进度条，这部分工具类是用来加载联系人列表、搜索联系人的时间
     * 进度条过程中会加载动画
     * 用户可以点击取消
     * */
    // 显示进度条函数
    private void showProgressDialog(){
        // Polls every 200 ms instead of sleeping once. After elapsed time reaches progressInterval
        // (about 50 iterations for 10000 ms), it dismisses the dialog from this background thread,
        // even if the handler already dismissed it.
        progressDialog.showDialog();
        new Thread(){
            public void run(){
                long startTime = System.currentTimeMillis();
                Boolean freshCountDown =false;
                while( !freshCountDown ){
                    try {
                        sleep(200);

                        long endTime = System.currentTimeMillis();
                        long time = endTime - startTime;

                        if(time<progressInterval){
                            continue;
                        }
                        progressDialog.dismissDialog();
                        freshCountDown = true;
                    }
                    catch (InterruptedException e){ e.printStackTrace();}
                }
            }
        }.start();
    }

    // 显示获取联系人列表时的进度条
    private void contact_list_showProgressDialog(){
        // Same 200 ms polling as showProgressDialog, applied to the contact-list dialog.
        contact_list_progressDialog.showDialog();
        new Thread(){
            public void run(){
                long startTime = System.currentTimeMillis();
                Boolean freshCountDown =false;
                while( !freshCountDown ){
                    try {
                        sleep(200);

                        long endTime = System.currentTimeMillis();
                        long time = endTime - startTime;

                        if(time<progressInterval){
                            continue;
                        }
                        contact_list_progressDialog.dismissDialog();
                        freshCountDown = true;
                    }
                    catch (InterruptedException e){ e.printStackTrace();}
                }
            }
        }.start();
    }

    /**
     * 创建根据联系人姓名/手机号搜索的模块
     * */
    private void createSearchingNameEditText(){

        final EditText searchEdit = (EditText) addingFriendsView.findViewById(R.id.et_searching_name_phone);
        ImageView search_btn = (ImageView)addingFriendsView.findViewById(R.id.search_btn);

        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String searchInfo = searchEdit.getText().toString();
                // Old rows are dropped before the dialog and request start. The query text is read
                // again from the EditText for the request.
                clearList();
                contact_list_showProgressDialog();
                searchingByName(searchEdit.getText().toString());
            }
        });

    }

    /**
     * 创建通讯录中搜索新的关注人的module
     * */
    private void createSearchingContactsList(){
        layout_contacts_list = (RelativeLayout) addingFriendsView.findViewById(R.id.searching_contacts_list);

        layout_contacts_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearList();
                // Both flags are reset before the dialog and request, so a finished flag left from
                // the previous search cannot end a wait early.
                searchingPhoneFinished = false;
                searchingPhoneFailed = false;
                // The dialog is shown before searchingContactsList, which reads the whole address
                // book on this UI thread before starting the request.
                contact_list_showProgressDialog();
                searchingContactsList();
            }
        });
    }

    /**
     * 创建根据关注方向搜索新的关注人的module
     * */
    private void createSearchingDirection(){
        layout_direction = (RelativeLayout)addingFriendsView.findViewById(R.id.searching_direction);

        layout_direction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToSearchingDirection();
            }
        });
    }

    /**
     * 创建通过单位、高校或会议搜索的module
     * */
    private void createSearchingAssociation(){
        layout_association = (RelativeLayout)addingFriendsView.findViewById(R.id.searching_association);

        layout_association.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToSearchingAssociation();
            }
        });
    }

    /**
     * 显示联系人列表信息
     * */
    public void contactsListShow(){

        // Hides the "no contact" panel and shows the result list. Callers that find nameList empty
        // then swap the two back.
        RelativeLayout tv = (RelativeLayout)addingFriendsView.findViewById(R.id.rl_nocontact);
        tv.setVisibility(View.GONE);

        sortListView = (ListView)addingFriendsView.findViewById(R.id.searching_result_list);
        sortListView.setVisibility(View.VISIBLE);

        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // A new snapshot and a new adapter are built on every call, so the list always reflects
        // the parallel lists as they are at this moment.
        SourceDateList = filledData();
        adapter = new SearchingListAdapter(this,getActivity(), SourceDateList, this);

        sortListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * 向ListView中添加信息
     * */
    private synchronized List<SearchingListModel> filledData() {

        List<SearchingListModel> mSortList = new ArrayList<SearchingListModel>();

        Log.v("debug", "nameList size " + nameList.size());

        for(int i = 0; i < nameList.size(); ++i) {

            SearchingListModel sortModel = new SearchingListModel();
            sortModel.setName(nameList.get(i).toString());
            sortModel.setNickName(nickNameList.get(i).toString());
            sortModel.setPhone(search_phoneList.get(i).toString());
            sortModel.setRole(roleList.get(i).toString());
            sortModel.setWorkingPlace(workingPlaceList.get(i).toString());
            sortModel.setDirection(directionList.get(i).toString());
            sortModel.setFatherDirection(fatherDirectionList.get(i).toString());
            sortModel.setChildrenDirection(childDirectionList.get(i).toString());
            sortModel.setID(idList.get(i).toString());
            sortModel.setFollowState(followStateList.get(i).toString());
            sortModel.setHeadPic(headPicList.get(i).toString());
            mSortList.add(sortModel);
        }

        return mSortList;

    }

    /**
     * 获取系统推荐列表(先只在手机开始加载时获取一次)
     * */
    public void getRecommandationList() {

        // The relative path is appended to the webSite string resource inside the parser thread.
        RecommandationJsonParser("/appcontroller/getSystemRecommend");
    }

    /**
     * 通过自己的通讯录找到联系人列表
     * step 1: 获取所有的电话号码
     * step 2: 发送HTTP request
     * step 3: 解析response中的json
     * step 4: 在list view中显示
     * */
    public void searchingContactsList(){

        // Clearing phoneList here as well keeps getPhoneContacts from appending the address book
        // onto numbers left from an earlier run, which would otherwise upload every number twice.
        clearList();
        // 获取所有的电话号码
        getPhoneContacts(getActivity().getContentResolver(), phoneList);
        String phone = phoneJson(phoneList);
        // HTTP读取信息
        Log.v("debug", "phoneJson " + phone);
        // Flag 1 makes SearchingJsonParser send phone as a POST body instead of issuing a GET.
        SearchingJsonParser("/appcontroller/searchContactList", 1, phone);

    }

    /**
     * 将phone拼装成json格式
     * */
    public static String phoneJson(ArrayList phoneList){
        String phone = "";
        phone = phone + "[";
        for(int i = 0; i < phoneList.size(); ++i){
            String item = phoneList.get(i).toString();
            if( !item.equals(" ") ){
                phone = phone + "{\"phone\":\"" + item +"\"}";

                if( i < phoneList.size() - 1)
                    phone = phone + ",";
            }
        }
        phone = phone + "]";

        return phone;
    }
    /**
     * 利用Fragment切换的方式跳到关注方向查找方式
     * */
    public void jumpToSearchingDirection(){

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        SearchingByDirection nextFrag = new SearchingByDirection();

        //fragment之间的交流
        nextFrag.setTargetFragment(this, 2);

        // Replaces whatever is in the layout_addingFriends container with the search fragment.
        ft.replace(R.id.layout_addingFriends,nextFrag);
        // Putting the transaction on the back stack lets Back pop to this fragment, which is what
        // fires the back-stack listener.
        ft.addToBackStack("tag");
        ft.commit();
    }

    /**
     * 利用Fragment切换的方式跳到通过单位查找方式
     * */
    public void jumpToSearchingAssociation(){

        // Same navigation as jumpToSearchingDirection, but tagged with request code 1.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        SearchingByAssociation nextFrag = new SearchingByAssociation();

        //fragment之间的交流
        nextFrag.setTargetFragment(this, 1);

        ft.replace(R.id.layout_addingFriends, nextFrag);
        ft.addToBackStack("tag");
        ft.commit();
    }


    /**
     * 利用Fragment切换的方式跳转到联系人信息界面
     * */
    public void jumpToContactPersonalInfo(){

        // Writes "1" into the fromAddingFriends file before switching. Unlike the search
        // fragments, no target fragment is set, so nothing returns through onActivityResult.
        write("fromAddingFriends", "1");
        ContactPersonalInfo nextFrag = new ContactPersonalInfo();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.layout_addingFriends,nextFrag);
        ft.addToBackStack("tag");
        ft.commit();
    }

    /**
     * Request code 1 (association) and 2 (direction) get the same handling: drop the current rows,
     * reload the search_asso files, and redraw. Any other code, or a result other than RESULT_OK,
     * changes nothing.
     */
    @Override
    //requestCode判断是从哪个搜索fragment返回的
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        if(requestCode == 1 && resultCode == Activity.RESULT_OK){
            clearList();
            getSearchingResult(); //读取option界面搜索出来的联系人列表
            contactsListShow(); // 显示在联系人列表中
            // contactsListShow always makes the list visible, so an empty result has to be
            // switched back to the "no contact" panel afterwards.
            if( nameList.size() == 0 ) {
                sortListView.setVisibility(View.GONE);
                RelativeLayout tv = (RelativeLayout)addingFriendsView.findViewById(R.id.rl_nocontact);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else if(requestCode == 2 && resultCode == Activity.RESULT_OK){
            clearList();
            getSearchingResult();
            contactsListShow();
            if( nameList.size() == 0 ) {
                sortListView.setVisibility(View.GONE);
                RelativeLayout tv = (RelativeLayout)addingFriendsView.findViewById(R.id.rl_nocontact);
                tv.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * 返回栈变化时的监听
     * 若是从搜索界面返回，则刷新联系人列表
     * */
    private FragmentManager.OnBackStackChangedListener getListener() {
        // Reloads only when the user did not press this fragment's own back button and the flag
        // file reads "F". It then writes "T" so later back-stack changes do not reload the same
        // results again.
        FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                //读取值，判断是否是从搜索界面中返回重新刷新界面
                isBack = read("isBackFromSearch");
                if(!fragmentBack && isBack.equals("F")) {
                    clearList();
                    getSearchingResult();
                    contactsListShow();
                    if (nameList.size() == 0) {
                        sortListView.setVisibility(View.GONE);
                        RelativeLayout tv = (RelativeLayout) addingFriendsView.findViewById(R.id.rl_nocontact);
                        tv.setVisibility(View.VISIBLE);
                    }
                    write("isBackFromSearch", "T");
                }
            }
        };
        return  result;
    }

    /**
     * JSON解析函数
     * 解析系统推荐列表
     * */
    private void RecommandationJsonParser(final String url){

        // Bound to the main looper so handleMessage can touch views, while the parsing runs on the
        // worker thread below.
        Handler handler = new Handler(getActivity().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Codes: 1 is success, 2 is notLogin, 3 is fail, and -1 is a JSON error. Any other
                // returnType leaves what at 0, so nothing is shown. Only success dismisses the
                // dialog here; in every other case the timer thread dismisses it.
                if (msg.what == 1) {
                    progressDialog.dismissDialog();
                    contactsListShow();
                }
                else if(msg.what == 2) { toast.initToast("请登录学术圈");}
                else if(msg.what == -1) { toast.initToast("请检查网络连接");}
                else if(msg.what == 3 || msg.what < 0 ) { toast.initToast("获取推荐列表失败");}
            }
        };

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                Message message = new Message();

                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl += url;
                Log.v("debug", "url: "+targetUrl);

                // If the body is not a JSON object, new JSONObject throws and the message becomes
                // -1.
                String result = jsonHelper.GetJsonObject(targetUrl);

                // Holds the fragment's monitor while appending, so filledData and clearList cannot
                // run in the middle of a person's entries.
                synchronized (AddingNewFriends.this) {
                try {
                    JSONObject object = new JSONObject(result);
                    String returnType = object.get("returnType").toString();

                    if(returnType.equals("success")){
                        message.what = 1;
                        JSONArray dataArray = object.getJSONArray("data");

                        // Appends to the lists without clearing them first, so recommendations are
                        // added after any rows already present.
                        for(int i = 0; i < dataArray.length(); ++i){

                            JSONObject item = dataArray.getJSONObject(i);
                            String ID = item.get("id").toString();
                            idList.add(ID);

                            String phoneNum = item.get("phone").toString();
                            search_phoneList.add(phoneNum);

                            String name = item.get("name").toString();
                            String nickName = item.get("nickname").toString();
                            // JSONObject turns a JSON null into the text "null", which is why that
                            // string is tested alongside "". For example name null with nickname
                            // "abc" stores "abc" in nameList.
                            if( name.equals("null") || name.equals("") )
                                nameList.add(nickName);
                            else
                                nameList.add(name);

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

                            // For example direction [{name:A, children:[{name:a1},{name:a2}]},
                            // {name:B, children:[]}] gives directionList "A", fatherDirectionList
                            // "A B ", and childDirectionList "a1 a2 #" followed by "#", that is
                            // "a1 a2 ##".
                            if( directionArray.length() > 0 ) {

                                String direction = directionArray.getJSONObject(0).get("name").toString();

                                directionList.add(direction);

                                String fatherDirectionName = "";
                                String childrenDirectionName = "";

                                for(int j = 0; j < directionArray.length(); ++j) {

                                    JSONObject childDirItem = directionArray.getJSONObject(j);

                                    String directionName = childDirItem.get("name").toString();
                                    fatherDirectionName = fatherDirectionName + directionName +" ";

                                    JSONArray childDirArray = childDirItem.getJSONArray("children");

                                    String childDirectionName = "";

                                    for(int k = 0; k < childDirArray.length(); ++k) {

                                        JSONObject dirItem = childDirArray.getJSONObject(k);
                                        childDirectionName = childDirectionName + dirItem.get("name").toString() + " ";
                                    }

                                    childrenDirectionName = childrenDirectionName + childDirectionName + "#";
                                }

                                fatherDirectionList.add(fatherDirectionName);
                                childDirectionList.add(childrenDirectionName);

                            }
                            else{

                                // Empty strings keep the three direction lists the same length as
                                // the others when a person has no directions.
                                directionList.add("");
                                fatherDirectionList.add("");
                                childDirectionList.add("");
                            }

                        }
                    }
                    else if(returnType.equals("notLogin")) { message.what = 2;}
                    else if(returnType.equals("fail")) {message.what = 3;}

                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                }

                // Set after parsing, whatever the outcome, and before the message is posted.
                getRecommandationFinished = true;
                handler.sendMessage(message);
            }
        });

        thread.start();
    }

    private boolean getRecommandationFinished = false;

    /**
     * 读取联系人的电话号码，加入phoneList
     * */
    public static void getPhoneContacts(ContentResolver cr, ArrayList phoneList) {

        // 取得电话本中开始一项的光标
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        int contactIdIndex = 0, nameIndex = 0;
        if (cursor.getCount() > 0) {
            //取得contact id的索引值
            contactIdIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID );
            //取得联系人名字
            nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        }

        while (cursor.moveToNext()) {

            String contactID = cursor.getString(contactIdIndex);
            String name = cursor.getString(nameIndex);

            // 使用ContentResolver查找联系人的电话号码
            Cursor phoneCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactID,null,null);

            int phoneNumberCount = 0;
            if (phoneCur.getCount() > 0) {
                phoneNumberCount = phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            }

            while (phoneCur.moveToNext()) {
                String phoneNumber = phoneCur.getString(phoneNumberCount);
                String changedPhone = phoneHelper(phoneNumber);
                // Every number of every contact is appended, duplicates included.
                phoneList.add(changedPhone);
            }
            // Each per-contact cursor is closed inside the loop, before the next contact is
            // queried.
            phoneCur.close();
        }
        cursor.close();

    }

    /**
     * 对于读取出手机联系人的函数的辅助函数
     * 将读取出来的电话号码变成数字形式
     * */
    private static String phoneHelper(String phone) {

        String result = "";
        for(int i = 0; i < phone.length(); ++i) {
            int chr = (int)phone.charAt(i);
            if ( chr >= 48 && chr <= 57)
                result += (char)chr;
        }

        return result;
    }

    /**
     * 利用姓名进行联系人的搜索
     * */
    private void searchingByName(String val) {

        // Reset so searchingByNameInterval waits for this request rather than the previous one.
        searchingNameFinished = false;
        // The one-argument URLEncoder.encode uses the platform default charset. For example "a b"
        // is sent as "a+b".
        SearchingJsonParser("/appcontroller/searchFriend?val=" + URLEncoder.encode(val), 0, "");
    }

    /**
     * JSON解析函数
     * 解析搜索好友
     * */
    private void SearchingJsonParser(final String url, final int flag, final String phoneList){

        Handler handler = new Handler(getActivity().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what == 1) {
                    // The contact search checks for an empty list here. The name search does not,
                    // because an empty data array already arrives as code 4.
                    if (flag == 1) {

                        contactsListShow();
                        if (nameList.size() == 0) {
                            sortListView.setVisibility(View.GONE);
                            RelativeLayout tv = (RelativeLayout) addingFriendsView.findViewById(R.id.rl_nocontact);
                            tv.setVisibility(View.VISIBLE);
                        }

                        write("isBackFromSearch", "T");
                        searchingPhoneFinished = false;
                        searchingPhoneFailed = false;
                        contact_list_progressDialog.dismissDialog();
                    }
                    else if (flag == 0) {

                        contactsListShow();
                        write("isBackFromSearch", "T");
                        searchingNameFinished = false;
                        searchingNameFailed = false;
                        contact_list_progressDialog.dismissDialog();

                    }
                }
                else if(msg.what == 2) {
                    toast.initToast("请登录学术圈");
                    contact_list_progressDialog.dismissDialog();
                }
                else if(msg.what == 4){
                    contact_list_progressDialog.dismissDialog();
                    if (sortListView != null)
                        sortListView.setVisibility(View.GONE);
                    RelativeLayout tv = (RelativeLayout)addingFriendsView.findViewById(R.id.rl_nocontact);
                    tv.setVisibility(View.VISIBLE);
                }
                else if(msg.what == -1) {toast.initToast("请检查网络连接");}
                else if(msg.what == 3 || msg.what < 0 ) {
                    toast.initToast("搜索失败");
                    contact_list_progressDialog.dismissDialog();
                }
            }
        };

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                Message message = new Message();
                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl += url;
                Log.v("debug", "url: "+targetUrl);

                String result = "";
                // The flag decides between GET and POST. The response in both cases shares the
                // parsing below.
                if(flag == 0)
                    result = jsonHelper.GetJsonObject(targetUrl);
                else if(flag == 1)
                    result = jsonHelper.getPOSTString(targetUrl, phoneList);

                synchronized (AddingNewFriends.this) {
                try {
                    JSONObject object = new JSONObject(result);
                    String returnType = object.get("returnType").toString();

                    if(returnType.equals("success")){

                        // Clears inside the synchronized block so the results replace any rows
                        // appended after the click, for example by the recommendation thread.
                        // clearList is synchronized on the same object, and Java monitors are
                        // reentrant, so this does not block.
                        clearList();

                        JSONArray dataArray = object.getJSONArray("data");

                        // An empty data array yields code 4 instead of 1.
                        if( dataArray.length() == 0 ) {
                            message.what = 4;
                        }
                        else {

                            for (int i = 0; i < dataArray.length(); ++i) {

                                JSONObject item = dataArray.getJSONObject(i);
                                String ID = item.get("id").toString();
                                idList.add(ID);

                                String phoneNum = item.get("phone").toString();
                                search_phoneList.add(phoneNum);

                                String name = item.get("name").toString();
                                String nickName = item.get("nickname").toString();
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

                                String followState = item.get("follow").toString();
                                followStateList.add(followState);


                                JSONArray directionArray = item.getJSONArray("direction");

                                if (directionArray.length() > 0) {

                                    String direction = directionArray.getJSONObject(0).get("name").toString();

                                    directionList.add(direction);

                                    String fatherDirectionName = "";
                                    String childrenDirectionName = "";

                                    for (int j = 0; j < directionArray.length(); ++j) {

                                        JSONObject childDirItem = directionArray.getJSONObject(j);

                                        String directionName = childDirItem.get("name").toString();
                                        fatherDirectionName = fatherDirectionName + directionName + " ";

                                        JSONArray childDirArray = childDirItem.getJSONArray("children");

                                        String childDirectionName = "";

                                        for (int k = 0; k < childDirArray.length(); ++k) {

                                            JSONObject dirItem = childDirArray.getJSONObject(k);
                                            childDirectionName = childDirectionName + dirItem.get("name").toString() + " ";
                                        }

                                        childrenDirectionName = childrenDirectionName + childDirectionName + "#";
                                    }

                                    fatherDirectionList.add(fatherDirectionName);
                                    childDirectionList.add(childrenDirectionName);

                                } else {

                                    directionList.add("");
                                    fatherDirectionList.add("");
                                    childDirectionList.add("");
                                }
                            }
                            // Set only after every item is parsed, so a JSONException partway
                            // through turns the message into -1.
                            message.what = 1;
                        }
                    }
                    else if(returnType.equals("notLogin")) {
                        message.what = 2;
                    }
                    else if(returnType.equals("fail")) {message.what = 3;}



                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                }

                // The finished flags are set after parsing, whatever the outcome. The polling
                // interval methods read them.
                if(flag == 0)
                    searchingNameFinished = true;
                else if(flag == 1)
                    searchingPhoneFinished = true;

                handler.sendMessage(message);
            }
        });

        thread.start();
    }

    /**
     * 设置关注的函数/接口
     * isFans为false时 state = 1，否则 state = 0
     * */
    public void setFollow(boolean isFans, String ID) {
        // For example isFans true sends state=0, and isFans false sends state=1. The ID is
        // concatenated into the query without encoding.
        int state = 0;

        if (isFans == false)
            state = 1;
        // Reset before the request starts so setFollowInterval waits for this call.
        setFollowFinished = false;
        setFollowJsonParser("/appcontroller/setFollow?userId=" + ID + "&state=" + state);

    }

    /**
     * JSON解析函数
     * 解析设置关注
     * */
    private void setFollowJsonParser(final String url) {

        Handler handler = new Handler(getActivity().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Success shows nothing. A returnType not listed in the parser leaves what at 0,
                // which is also silent.
                if(msg.what == 1) {}
                else if(msg.what == 2) {toast.initToast("该用户不存在");}
                else if(msg.what == 3) {toast.initToast( "不能设置针对自己的权限");}
                else if(msg.what == 4) {toast.initToast("type不存在");}
                else if(msg.what == 5) {toast.initToast("val不存在");}
                else if(msg.what == 6) {toast.initToast("请登录学术圈");}
                else if(msg.what == -1) {toast.initToast("请检查网络连接");}
            }
        };

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                Message message = new Message();

                String targetUrl = getResources().getString(R.string.webSite);
                targetUrl += url;

                // No synchronized block here because this parser touches none of the shared lists.
                String result = jsonHelper.GetJsonObject(targetUrl);

                try {
                    JSONObject object = new JSONObject(result);
                    String returnType = object.get("returnType").toString();

                    if(returnType.equals("success")){
                        message.what= 1;
                    }
                    else if(returnType.equals("idNotValid")) {message.what = 2;}
                    else if(returnType.equals("cannotSetAuthorityForSelf")) {message.what = 3;}
                    else if(returnType.equals("typeIncorrect")) {message.what = 4;}
                    else if(returnType.equals("valIncorrect")) {message.what = 5;}
                    else if(returnType.equals("notLogin")) {message.what = 6;}

                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                // The message is posted before setFollowFinished is set, so a caller polling that
                // flag wakes only after the toast has been queued.
                handler.sendMessage(message);
                setFollowFinished = true;
            }
        });

        thread.start();

    }

    /**
     * Set by the contact-search parser thread, and reset by the click handler and by the success
     * handler.
     */
    private boolean searchingPhoneFinished = false;
    private boolean searchingPhoneFailed = false;

    /**
     * Blocks the calling thread, checking every 200 ms. It returns as soon as
     * searchingPhoneFinished is true. Otherwise, once 10000 ms have passed (about 50 checks), it
     * shows a toast, sets searchingPhoneFailed, and returns.
     */
    public void searchingPhoneInterval() {

        long startTime = System.currentTimeMillis();
        searchingPhoneFailed = false;
        while( !searchingPhoneFinished ) {
            try {
                Thread.sleep(200);

                long endTime = System.currentTimeMillis();
                long time = endTime - startTime;

                if(time<timeOutInterval)
                    continue;

                toast.initToast("超时，搜索通讯录失败");
                searchingPhoneFailed = true;
                break;
            }
            catch (InterruptedException e){ e.printStackTrace();}
        }
    }

    private boolean searchingNameFinished = false;
    private boolean searchingNameFailed = false;

    /**
     * Same polling as searchingPhoneInterval, but for the name search flags.
     */
    private void searchingByNameInterval() {

        long startTime = System.currentTimeMillis();
        while( !searchingNameFinished ){
            try {
                Thread.sleep(200);

                long endTime = System.currentTimeMillis();
                long time = endTime - startTime;

                if(time<timeOutInterval)
                    continue;

                toast.initToast("超时，搜索联系人失败");
                searchingNameFailed = true;
                break;
            }
            catch (InterruptedException e){ e.printStackTrace();}
        }
    }

    private boolean setFollowFinished = false;
    private boolean setFollowFailed = false;
    /**
     * Same polling for the follow request. Callers read the outcome afterwards through
     * getSetFollowFailed.
     */
    public void setFollowInterval() {

        long startTime = System.currentTimeMillis();
        setFollowFailed = false;
        while( !setFollowFinished ) {
            try {
                Thread.sleep(200);

                long endTime = System.currentTimeMillis();
                long time = endTime - startTime;

                if(time<timeOutInterval)
                    continue;

                toast.initToast("超时，关注失败");
                setFollowFailed = true;
                break;
            }
            catch (InterruptedException e){ e.printStackTrace();}
        }
    }

    public boolean getSetFollowFailed() { return setFollowFailed; }

    /**
    * 对于从ListView中点击item跳转到个人信息界面，必须将用户的基本信息存储到本地
     * @param position item的位置
    * */
    public void storePersonalInfo(int position){

        SearchingListModel model = SourceDateList.get(position);

        String personID = model.getID();
        write("message_personID", personID);

        String personName = model.getName();
        write("message_personName", personName);

        String personNickName = model.getNickName();
        write("message_personNickName", personNickName);

        String personPhone = model.getPhone();
        write("message_phoneNum", personPhone);

        String personRole = model.getRole();
        write("message_personRole", personRole);

        String workingPlace = model.getWorkingPlace();
        write("message_personWorkingPlace", workingPlace);

        String fatherDirection = model.getFatherDirection();
        write("message_personFatherDirection", fatherDirection);

        String childDirection = model.getChildrenDirection();
        write("message_personChildDirection", childDirection);

        String headPic = model.getHeadPic();
        write("message_personHeadPic", headPic);

    }

    /**
     * Synchronized on the same monitor as the parser threads so a clear never interleaves with an
     * append. It also empties phoneList, which is outside the parallel set.
     */
    private synchronized void clearList() {

        /** 清空联系人列表 */
        idList.clear();
        nameList.clear();
        nickNameList.clear();
        search_phoneList.clear();
        search_phoneList.clear();
        roleList.clear();
        workingPlaceList.clear();
        directionList.clear();
        fatherDirectionList.clear();
        childDirectionList.clear();
        followStateList.clear();
        phoneList.clear();
        headPicList.clear();

    }

    private synchronized void getSearchingResult() {

        // A missing file reads as "", and "".split("\n") is [""], so the empty test skips loading.
        // String.split also drops trailing empty strings, so "a\nb\n" gives ["a","b"].
        String resultArray[] = read("search_asso_idList").split("\n");

        if( resultArray.length > 0 && resultArray[0].equals("") ) {}
        else {

            getSearchingResultHelper("search_asso_idList", idList);
            getSearchingResultHelper("search_asso_nameList", nameList);
            getSearchingResultHelper("search_asso_phoneList", search_phoneList);
            getSearchingResultHelper("search_asso_nickNameList", nickNameList);
            getSearchingResultHelper("search_asso_roleList", roleList);
            getSearchingResultHelper("search_asso_workingPlaceList", workingPlaceList);
            getSearchingResultHelper("search_asso_directionList", directionList);
            getSearchingResultHelper("search_asso_fatherDirectionList", fatherDirectionList);
            getSearchingResultHelper("search_asso_childDirectionList", childDirectionList);
            getSearchingResultHelper("search_asso_followStateList", followStateList);
            getSearchingResultHelper("search_asso_headPicList", headPicList);
        }
    }

    /**
     * Appends without clearing, so callers run clearList first to keep the lists aligned.
     */
    private void getSearchingResultHelper(String fileName, ArrayList list) {

        String resultArray[] = read(fileName).split("\n");
        for(int i = 0; i < resultArray.length; ++i)
            list.add(resultArray[i]);
    }

    /**
    * 读取本地文件内容，文件不存在时返回空字符串，其他错误时返回null
    * */
    public String read(String fileName){

        try
        {
            // Reads in 1024-byte chunks until read returns -1 and decodes all bytes at once with
            // the default charset.
            FileInputStream inStream = getActivity().openFileInput(fileName);
            byte[] buffer = new byte[1024];
            int hasRead = 0;
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            while ((hasRead = inStream.read(buffer)) != -1){
                sb.write(buffer, 0, hasRead);
            }
            inStream.close();
            return sb.toString();
        }
        catch (FileNotFoundException e){
            e.printStackTrace();
        }
        catch (Exception e){
            e.printStackTrace();
            return null;
        }
        // Reached only after FileNotFoundException, since a successful read returns inside the
        // try.
        return "";
    }

    /**
     * A null msg writes nothing. Otherwise MODE_PRIVATE replaces the whole file with msg encoded
     * in the default charset; for example write("isBackFromSearch", "T") leaves the file holding
     * just "T". Failures are only logged.
     */
    public void write(String fileName, String msg){

        if(null != msg){
            try {
                FileOutputStream fos = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
                fos.write(msg.getBytes());
                fos.close();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
