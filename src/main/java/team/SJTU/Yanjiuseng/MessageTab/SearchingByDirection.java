/*
 * Runs a three-step picker for a subject, a major and a research direction, then searches people
 * by the chosen direction and hands the results back to the fragment that opened it. A worker
 * thread loads the subject tree into name and child-ID maps, and its main-looper handler then
 * wires the three selection rows. Each row opens the same left/right NumberPicker pair. Its OK
 * handler stores the ID the next row needs (majorID, directionID, finalID), so the rows must be
 * confirmed in order. The final search fills parallel lists, writes each to a private file one
 * entry per line, reports RESULT_OK to the target fragment and pops the back stack.
 */
package team.SJTU.Yanjiuseng.MessageTab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.Helper.CustomToast;
import team.SJTU.Yanjiuseng.R;

public class SearchingByDirection extends Fragment{
    private View searchingByDirectionView;
    private ImageView cancelBtn;
    /**
     * Left and right wheels of the shared selector; createLeftPicker and createRightPicker
     * reconfigure them every time a row opens the selector.
     */
    private NumberPicker leftGroup;
    private NumberPicker rightGroup;
    /**
     * IDs behind the right wheel's rows, index for index with rightSelectorArray; the OK handler
     * reads it to turn the chosen row into majorID or finalID.
     */
    private String[] rightIDArray;
    /**
     * Names shown on the left wheel, one per entry of leftIDArray at the same index; an ID missing
     * from its name map yields a null entry.
     */
    private String[] leftSelectorArray;
    private String[] rightSelectorArray;
    /**
     * IDs behind the left wheel's rows. Stage 0 fills it with subject keys, stage 1 overwrites it
     * with the major's child IDs and stage 2 with direction keys, so it holds the IDs of whichever
     * stage opened the selector last.
     */
    private String[] leftIDArray;
    /**
     * Name of every node in the subject tree, for all three levels, keyed by ID; filled by the
     * majors worker thread.
     */
    private HashMap<String,String> ID_NameMap = new HashMap<String, String>();
    /**
     * Subject ID mapped to its children's IDs as one string with a space after each, e.g. "a b "
     * for children a and b; split(" ") drops the trailing empty piece and gives [a, b].
     */
    private HashMap<String,String> Major12_IDMap = new HashMap<String, String>();
    /**
     * Same format one level down: a stage 0 right-wheel ID, the value kept in majorID, mapped to
     * its children's IDs.
     */
    private HashMap<String,String> Major23_IDMap= new HashMap<String, String>();
    /**
     * Set by the majors worker thread after parsing, whatever the outcome; volatile so the write
     * is visible to the main thread.
     */
    private volatile boolean getMajorFinished =false;
    /**
     * Direction tree for the current directionID: names of both levels by ID, and each top-level
     * direction mapped to its children as a space-terminated ID string. Each direction reply
     * replaces both maps on the main thread.
     */
    private HashMap<String,String> directionID_NameMap = new HashMap<String, String>();
    private HashMap<String,String> direction12_IDMap = new HashMap<String, String>();
    /**
     * Cleared by the direction row before each request and set by the worker thread once the reply
     * is parsed.
     */
    private volatile boolean getDirectionFinished = false;
    /**
     * Right-wheel ID chosen in stage 0; the key into Major23_IDMap for stage 1.
     */
    private String majorID = "";
    /**
     * Left-wheel ID chosen in stage 1; sent as the majorId parameter of the direction request.
     */
    private String directionID = "";
    private String finalID = ""; //研究方向的二级id，作为搜索的id
    private CustomToast toast = new CustomToast(this);
    private MessageJsonHelper jsonHelper = new MessageJsonHelper(this);
    /**
     * Parallel result lists: entry i of each describes the i-th person in the last search reply.
     * The search worker thread clears and refills them, and the main thread writes them to files.
     */
    private ArrayList idList = new ArrayList();
    private ArrayList phoneList = new ArrayList();
    private ArrayList nickNameList = new ArrayList();
    private ArrayList nameList = new ArrayList();
    private ArrayList roleList = new ArrayList();
    private ArrayList workingPlaceList = new ArrayList();
    private ArrayList directionList = new ArrayList();
    private ArrayList fatherDirectionList = new ArrayList();
    private ArrayList childDirectionList = new ArrayList();
    private ArrayList followStateList = new ArrayList();
    private ArrayList headPicList = new ArrayList();
    /**
     * Set true by the search thread after parsing. searchDirFailed is set with it when the code is
     * anything but 1, including the 0 an unknown returnType leaves.
     */
    private volatile boolean  searchingDirFinished =false;
    private boolean  searchDirFailed =false;

    /**
     * The picker buttons get their listeners in the majors' reply handler, once the request thread
     * has finished, so the stage 0 picker always reads a filled or final Major12_IDMap.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        searchingByDirectionView = inflater.inflate(R.layout.fragment_searching_by_direction,container,false);
        createBackButton();
        getMajorList();// 获取专业列表
        return searchingByDirectionView;
    }

    public void createBackButton() { //创建返回按钮
        cancelBtn = (ImageView) searchingByDirectionView.findViewById(R.id.backBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back to the previous back-stack entry without reporting any result to the
                // target fragment.
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Replaces NumberPicker's private mSelectionDivider drawable with a green ColorDrawable
     * through reflection. The loop stops at the first field with that name. If the platform's
     * NumberPicker has no such field, nothing is changed. Exceptions while setting it are only
     * printed.
     */
    private void setNumberPickerDividerColor(NumberPicker numberPicker) {
        java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (java.lang.reflect.Field pf : pickerFields) {
            if(pf.getName().equals("mSelectionDivider")){
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(getResources()
                            .getColor(R.color.green));
                    pf.set(numberPicker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }
    /**
     * Sets each EditText child's text size from fragment_content_TextSize. The mSelectorWheelPaint
     * lookup runs first, so on a NumberPicker without that field NoSuchFieldException skips
     * setTextSize for that child. The field is only made accessible, never written.
     */
    private void setNumberPickerTextSize(NumberPicker numberPicker) {
        int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((EditText) child).setTextSize(getResources().getDimension(R.dimen.fragment_content_TextSize));
                    numberPicker.invalidate();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

            }
        }
    }


    //创建学科的按钮
    private void createMajor1Btn(){ //创建学科按钮
        RelativeLayout major1Btn = (RelativeLayout) searchingByDirectionView.findViewById(R.id.major_rl);
        major1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //直接创建selector作为一个选择器框架
                if (Major12_IDMap.size() == 0) {
                    toast.initToast("获取专业列表失败");
                    return;
                }
                RelativeLayout selector = (RelativeLayout) searchingByDirectionView.findViewById(R.id.selector);
                selector.setVisibility(View.VISIBLE);
                //初始化iDArray
                leftIDArray = new String[Major12_IDMap.size()];
                Iterator<Map.Entry<String,String>> entries = Major12_IDMap.entrySet().iterator();
                int index = 0;
                while(entries.hasNext()){
                    Map.Entry<String,String> entry = entries.next();
                    String key = entry.getKey().toString();
                    leftIDArray[index++] = key;
                }
                // flag picks the stage inside the picker methods: 0 is subjects with their majors
                // on the right, 1 is the major's children on the left only, 2 is directions with
                // sub-directions on the right.
                int flag = 0;
                createLeftPicker(flag); //创建左边的选择器
                // The right wheel starts with the children of the first left row, matching the
                // left wheel's initial value of 0.
                createRightPicker(leftIDArray[0],flag);
                // Listeners are set again on each opening. setOnClickListener replaces the
                // previous listener, so OK acts on the stage opened last.
                createCancelBtn(); //创建取消键
                createOKBtn(flag);
            }
        });
    }

    //创建专业的按钮
    private void createMajor2Btn() { //创建专业按钮
        RelativeLayout major2Btn = (RelativeLayout) searchingByDirectionView.findViewById(R.id.subject_rl);
        major2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView major1Btn = (TextView) searchingByDirectionView.findViewById(R.id.major_tv);
                // An empty subject text means stage 0 was never confirmed. Stage 0's OK also
                // clears this row and the direction row, so a new subject forces both to be picked
                // again.
                if (major1Btn.getText().toString().equals("")) {//提醒先选择学科,在选择专业
                    toast.initToast("先选择学科");
                } else if (Major23_IDMap.get(majorID) == null) {
                    toast.initToast("该学科没有专业");
                } else {
                    RelativeLayout selector = (RelativeLayout) searchingByDirectionView.findViewById(R.id.selector);
                    selector.setVisibility(View.VISIBLE);
                    int flag = 1;
                    createLeftPicker(flag); //创建左边的选择器
                    // Stage 1 uses only the left wheel, so the right picker is just hidden.
                    createRightPicker("",flag);
                    createCancelBtn(); //创建取消键
                    createOKBtn(flag);
                }
            }
        });
    }

    //创建方向的按钮
    private void createMajor3Btn(){ // 创建方向按钮
        RelativeLayout major3Btn = (RelativeLayout) searchingByDirectionView.findViewById(R.id.direction_rl);
        major3Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView major1Btn = (TextView) searchingByDirectionView.findViewById(R.id.major_tv);
                TextView major2Btn = (TextView) searchingByDirectionView.findViewById(R.id.subject_tv);
                // Both earlier rows must be confirmed, because the direction request needs the
                // directionID stored by stage 1.
                if(major1Btn.getText().toString().equals("")) {//提醒先选择学科
                    toast.initToast("先选择学科");
                } else if(major2Btn.getText().toString().equals("")){ //先选择专业
                    toast.initToast("先选择专业");
                } else {
                    // The reply handler replaces the maps with the reply's and shows the
                    // pickers.
                    getDirectionFinished = false;
                    getDirectionList();
                }
            }
        });
    }

    /**
     * Fills the left wheel for the given stage and wires its scroll listener. Stages 0 and 2
     * expect the caller to have filled leftIDArray. Stage 1 fills it here from majorID's entry,
     * which the major row checks before opening.
     */
    private void createLeftPicker(final int flag){
        leftGroup = (NumberPicker)searchingByDirectionView.findViewById(R.id.leftPicker);
        leftGroup.setVisibility(View.VISIBLE);
        // Blocking descendant focus keeps the wheel's inner EditText from taking focus, so the
        // user can scroll but not type.
        leftGroup.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS); //设置不能编辑
        if(flag ==0){ // 左边显示学科类型
            leftSelectorArray = new String[leftIDArray.length]; // 学科
            for(int i=0;i<leftIDArray.length;i++){
                leftSelectorArray[i] = ID_NameMap.get(leftIDArray[i]);
            }
        }
        else if(flag ==1){ // 左边显示专业类型
            leftIDArray = Major23_IDMap.get(majorID).split(" ");
            leftSelectorArray = new String[leftIDArray.length];
            for(int i = 0;i<leftIDArray.length;i++){
                leftSelectorArray[i] = ID_NameMap.get(leftIDArray[i]);
            }
        }
        else if(flag ==2){ //左边显示方向类型
            leftSelectorArray = new String[leftIDArray.length];
            for(int i=0;i<leftIDArray.length;i++){
                leftSelectorArray[i] = directionID_NameMap.get(leftIDArray[i]);
            }
        }
        // Max drops to 0 before setDisplayedValues because NumberPicker indexes the displayed
        // array with its current range. Going from a 5-row list (max 4) to a 2-row list with max
        // still 4 would index past the new array. The real max is set afterwards.
        leftGroup.setMinValue(0);
        leftGroup.setMaxValue(0);
        leftGroup.setDisplayedValues(leftSelectorArray);
        leftGroup.setMinValue(0);
        leftGroup.setMaxValue(leftSelectorArray.length - 1);
        // Each opening starts at row 0, the row the initial right wheel was built for.
        leftGroup.setValue(0);
        leftGroup.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                switch (scrollState) {
                    // The right wheel is rebuilt only when the left wheel comes to rest, not for
                    // every row it passes; getValue is the row it stopped on.
                    case NumberPicker.OnScrollListener.SCROLL_STATE_IDLE: // 只有状态停下来，才切换
                        int fatherListIndex = view.getValue();
                        if(flag ==0){ // 学科列表
                            createRightPicker(leftIDArray[fatherListIndex],flag);
                        }
                        else if(flag==1){ // 专业列表
                            // Stage 1 has no right wheel to follow, so this call only keeps it
                            // hidden.
                            createRightPicker("",flag);
                        }
                        else if(flag ==2){ // 方向列表
                            createRightPicker(leftIDArray[fatherListIndex],flag);
                        }
                        break;
                }
            }
        });
        setNumberPickerDividerColor(leftGroup);//调整分割线颜色
    }


    /**
     * Builds the right wheel from key's children: the subject map in stage 0, the direction map in
     * stage 2. Stage 1 ignores key and hides the wheel. key must be present in the chosen map,
     * since its value is split directly.
     */
    private void createRightPicker(String key,int flag){
        rightGroup = (NumberPicker)searchingByDirectionView.findViewById(R.id.rightPicker);
        if(flag == 1){ // 不显示
            rightGroup.setVisibility(View.GONE);
        }
        else {
            rightGroup.setVisibility(View.VISIBLE);
            rightGroup.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS); //设置不能编辑
            if (flag == 0) { // 学科的专业左边相对应
                // A value "x y " gives rightIDArray [x, y] and, as labels, the names ID_NameMap
                // holds for x and y.
                rightIDArray = Major12_IDMap.get(key).split(" "); //取到对应的所属的专业列表
                rightSelectorArray = new String[rightIDArray.length];
                for(int i=0;i<rightIDArray.length;i++){
                    rightSelectorArray[i] = ID_NameMap.get(rightIDArray[i]);
                }
            }
            else if(flag == 2){ // 右边对应的是具体的
                // key is one of direction12_IDMap's own keys, taken from leftIDArray, so it has a
                // value.
                rightIDArray = direction12_IDMap.get(key).split(" "); //取到对应的子方向列表
                rightSelectorArray = new String[rightIDArray.length];
                for(int i=0;i<rightIDArray.length;i++){
                    rightSelectorArray[i] = directionID_NameMap.get(rightIDArray[i]);
                }
            }
            // Same order as the left wheel: shrink the range, swap the labels, then widen to the
            // new length.
            rightGroup.setMinValue(0);
            rightGroup.setMaxValue(0);
            rightGroup.setDisplayedValues(rightSelectorArray);
            rightGroup.setMinValue(0);
            rightGroup.setMaxValue(rightSelectorArray.length - 1);
            rightGroup.setValue(0);
            setNumberPickerDividerColor(rightGroup);
        }
    }

    /**
     * Only hides the selector; texts and IDs already confirmed in the rows stay as they were.
     */
    private void createCancelBtn(){
        TextView cancelBtn = (TextView) searchingByDirectionView.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RelativeLayout selector = (RelativeLayout) searchingByDirectionView.findViewById(R.id.selector);
                selector.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Stores the ID the next stage needs when OK is tapped. flag is fixed when the selector opens,
     * but the arrays and wheels are read at tap time, so they must still belong to that stage.
     */
    private void createOKBtn(final int flag){
        TextView okBtn = (TextView) searchingByDirectionView.findViewById(R.id.OKBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RelativeLayout selector = (RelativeLayout) searchingByDirectionView.findViewById(R.id.selector);
                selector.setVisibility(View.GONE);
                // leftIndex indexes both leftIDArray and leftSelectorArray, which createLeftPicker
                // built with equal lengths.
                int leftIndex = leftGroup.getValue();
                if(flag ==0){ //学科
                    TextView major1Btn = (TextView) searchingByDirectionView.findViewById(R.id.major_tv);
                    TextView major2Btn = (TextView) searchingByDirectionView.findViewById(R.id.subject_tv);
                    TextView major3Btn = (TextView) searchingByDirectionView.findViewById(R.id.direction_tv);
                    int rightIndex = rightGroup.getValue();
                    // The right-wheel ID becomes majorID, not the subject ID, because
                    // Major23_IDMap is keyed by the second level.
                    majorID = rightIDArray[rightIndex];  // 获取专业的ID
                    major1Btn.setText(leftSelectorArray[leftIndex] + " " +rightSelectorArray[rightIndex ]);
                    // A new subject invalidates the lower choices, so their text is cleared and
                    // the hints put back; the emptiness checks in the row handlers rely on this.
                    major2Btn.setText("");
                    major2Btn.setHint("点击选择专业");
                    major3Btn.setText("");
                    major3Btn.setHint("点击选择方向");

                }
                else if(flag ==1){ //专业
                    TextView major2Btn = (TextView) searchingByDirectionView.findViewById(R.id.subject_tv);
                    // In stage 1 the left wheel holds third-level IDs; the chosen one is what the
                    // direction request sends as majorId.
                    directionID = leftIDArray[leftIndex]; //保存专业三级id，用于获取方向列表
                    major2Btn.setText(leftSelectorArray[leftIndex]);
                    TextView major3Btn = (TextView) searchingByDirectionView.findViewById(R.id.direction_tv);
                    major3Btn.setText("");
                    major3Btn.setHint("点击选择方向");
                }
                else if(flag ==2){ //方向
                    int rightIndex = rightGroup.getValue();
                    // The sub-direction from the right wheel is the ID the search sends as
                    // directionId.
                    finalID = rightIDArray[rightIndex]; //获取最终的搜索Id，方向的最右边
                    TextView major3Btn = (TextView) searchingByDirectionView.findViewById(R.id.direction_tv);
                    major3Btn.setText(leftSelectorArray[leftIndex] + " " +rightSelectorArray[rightIndex ]);
                    // The finish button gets its listener only here, after a direction is
                    // confirmed; confirming again replaces it.
                    createFinishButton(); //创建完成的按钮
                }
            }
        });
    }

    /**
     * Turns the finish text white and makes a tap start the search. The search reads finalID at
     * tap time, so it uses the last confirmed direction.
     */
    public void createFinishButton(){ // 创建完成按钮
        TextView finishBtn = (TextView) searchingByDirectionView.findViewById(R.id.finishBtn);
        finishBtn.setTextColor(getResources().getColor(R.color.white));
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset, then request. The reply handler stores the lists and reports to the
                // target fragment only when the search succeeded.
                searchingDirFinished = false;
                searchDirFailed = false;
                searchingDirection(); //通过搜索研究方向的接口获取信息
            }
        });
    }

    /**
     * Parsing into the shared maps happens on a worker thread in majorJsonParser.
     */
    private void getMajorList(){
        majorJsonParser("/appcontroller/getMajorList");
    }

    /**
     * Fetches the subject tree on a worker thread, fills ID_NameMap, Major12_IDMap and
     * Major23_IDMap there, then posts a code: 1 success, 2 not logged in, 3 fail, -1 JSON error, 0
     * for any other returnType.
     */
    private void majorJsonParser(final String url){ //解析返回信息
        // The handler runs on the main looper, like the picker buttons it wires.
        Handler handler = new Handler(getActivity().getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A screen left before the reply has nothing left to show it in.
                if (getActivity() == null) {
                    return;
                }
                // A notLogin, fail or JSON error also wires the buttons; the subject button then
                // finds the maps empty and says so.
                createMajor1Btn(); //创建学科专业方向的按钮
                createMajor2Btn();
                createMajor3Btn();
                // Code 1 needs no message. Code 0 from an unknown returnType matches no branch and
                // shows nothing.
                if (msg.what == 1) {

                } else if (msg.what == 2) { //未登录
                    toast.initToast("请登录学术圈");
                } else if (msg.what == -1) {
                    toast.initToast("请检查网络连接");
                } else if (msg.what == 3 || msg.what < 0) {
                    toast.initToast("获取专业列表失败");
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                // getResources() runs on the worker thread, so the fragment must still be attached
                // when the thread reaches it.
                String targetUrl = getResources().getString(R.string.webSite)+url;
                String result = jsonHelper.GetJsonObject(targetUrl);
                try {
                    JSONObject object = new JSONObject(result);
                    String returnType = object.get("returnType").toString();
                    if (returnType.equals("success")) {

                        // The code is set before parsing. A JSONException part-way changes it to
                        // -1 but keeps the entries already put into the maps.
                        message.what = 1;
                        JSONArray dataArray = object.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject item = dataArray.getJSONObject(i);
                            String ID = item.get("id").toString();
                            String name = item.get("name").toString();
                            ID_NameMap.put(ID,name);
                            // Child IDs are joined with a space after each. A subject without
                            // children stores "", which later splits to a single empty ID.
                            String ID2Str = "";
                            JSONArray childrenArray = item.getJSONArray("children");
                            for(int j=0;j<childrenArray.length();j++){
                                JSONObject item2 = childrenArray.getJSONObject(j);
                                String ID2 = item2.get("id").toString();
                                String name2 = item2.get("name").toString();
                                ID2Str = ID2Str + ID2 + " ";
                                ID_NameMap.put(ID2,name2);
                                // Third-level IDs are joined the same way, so a major without
                                // children also stores "".
                                String ID3Str ="";
                                JSONArray children2Array = item2.getJSONArray("children");
                                for(int k =0;k<children2Array.length();k++){
                                    JSONObject item3 = children2Array.getJSONObject(k);
                                    String ID3 = item3.get("id").toString();
                                    String name3 = item3.get("name").toString();
                                    ID3Str = ID3Str + ID3 + " ";
                                    ID_NameMap.put(ID3,name3);
                                }
                                Major23_IDMap.put(ID2,ID3Str);
                            }
                            // An ID that appears twice overwrites its earlier entries in these
                            // maps.
                            Major12_IDMap.put(ID,ID2Str);
                        }
                    }
                    else if (returnType.equals("notLogin")) {
                        message.what = 2;
                    } else if (returnType.equals("fail")) {
                        message.what = 3;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                // Set on every path through the try, including JSON errors, like the message.
                getMajorFinished = true;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * directionID comes from stage 1's OK handler and is appended to the URL as is.
     */
    private void getDirectionList(){ // 获取方向列表
        directionJsonParser("/appcontroller/getDirectionList?majorId=" + directionID);
    }

    /**
     * Fetches the direction tree for directionID and, on the main thread, opens the stage 2
     * selector or reports there is nothing to choose. Codes posted: 1 success, 4 empty data, 2 not
     * logged in, 3 fail, -1 JSON error, 0 for any other returnType.
     */
    private void directionJsonParser(final String url){ //解析方向数据
        // The request thread fills these, and the handler copies them into the maps the pickers
        // read, so the maps change only on the main thread.
        final HashMap<String,String> loadedNames = new HashMap<String, String>();
        final HashMap<String,String> loadedIDs = new HashMap<String, String>();
        Handler handler = new Handler(getActivity().getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A screen left before the reply has nothing left to show it in.
                if (getActivity() == null) {
                    return;
                }
                // Any reply replaces the old directions; a failed one leaves the maps empty.
                direction12_IDMap.clear();
                directionID_NameMap.clear();
                direction12_IDMap.putAll(loadedIDs);
                directionID_NameMap.putAll(loadedNames);
                //直接创建selector作为一个选择器框架
                RelativeLayout selector = (RelativeLayout) searchingByDirectionView.findViewById(R.id.selector);
                selector.setVisibility(View.VISIBLE);
                if(direction12_IDMap.size()==0){
                    toast.initToast("该专业没有研究方向");
                }
                else{
                    //初始化iDArray
                    leftIDArray = new String[direction12_IDMap.size()];
                    Iterator<Map.Entry<String, String>> entries = direction12_IDMap.entrySet().iterator();
                    int index = 0;
                    while (entries.hasNext()) {
                        Map.Entry<String, String> entry = entries.next();
                        String key = entry.getKey().toString();
                        leftIDArray[index++] = key;
                    }
                    int flag = 2;
                    createLeftPicker(flag); //创建左边的选择器
                    createRightPicker(leftIDArray[0], flag);
                    createCancelBtn(); //创建取消键
                    createOKBtn(flag);

                }
                if (msg.what == 1) {

                } else if (msg.what == 2) { //未登录
                    toast.initToast("请登录学术圈");
                } else if (msg.what == 4) { //没有研究方向
                    toast.initToast("该专业没有研究方向");
                } else if (msg.what == -1) {
                    toast.initToast("请检查网络连接");
                } else if (msg.what == 3 || msg.what < 0) {
                    toast.initToast("获取研究方向列表失败");
                }
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                String targetUrl = getResources().getString(R.string.webSite)+url;
                String result = jsonHelper.GetJsonObject(targetUrl);
                try {
                    JSONObject object = new JSONObject(result);
                    String returnType = object.get("returnType").toString();
                    if (returnType.equals("success")) {
                        JSONArray dataArray = object.getJSONArray("data");
                        // An empty data array gives code 4. The maps stay empty, so the handler
                        // also sees size 0.
                        if(dataArray.length() ==0){
                            message.what = 4; //没有研究方向
                        }
                        else{ //正常，保存方向信息
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject item = dataArray.getJSONObject(i);
                                String ID = item.get("id").toString();
                                String name = item.get("name").toString();
                                // Only two levels are read here: top-level directions and their
                                // direct children.
                                loadedNames.put(ID,name);
                                String ID2Str = "";
                                JSONArray childrenArray = item.getJSONArray("children");
                                for(int j=0;j<childrenArray.length();j++){
                                    JSONObject item2 = childrenArray.getJSONObject(j);
                                    String ID2 = item2.get("id").toString();
                                    String name2 = item2.get("name").toString();
                                    ID2Str = ID2Str + ID2 + " ";
                                    loadedNames.put(ID2,name2);
                                }
                                // A direction without children stores "", so its right wheel gets
                                // one empty ID.
                                loadedIDs.put(ID,ID2Str);
                            }
                            // Unlike the majors request, code 1 is set only after the whole array
                            // parsed. On a JSONException part-way the code is -1, but loadedIDs
                            // keeps what was read and the handler still copies it.
                            message.what = 1;
                        }
                    }
                    else if (returnType.equals("notLogin")) {
                        message.what = 2;
                    } else if (returnType.equals("fail")) {
                        message.what = 3;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                getDirectionFinished = true;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * The request uses whatever finalID holds when finish is tapped, and logs it at verbose level
     * first.
     */
    private void searchingDirection(){ //发送搜索请求获取对应的研究方向
        Log.v("debug", "finalID " + finalID);
        searchingDirectionJsonParser("/appcontroller/searchDirection?directionId=" + finalID);
    }

    /**
     * Runs the search on a worker thread that fills the parallel result lists, then handles the
     * outcome on the main thread.
     */
    private void searchingDirectionJsonParser(final String url){ // 获取搜索结果，并解析
        Handler handler = new Handler(getActivity().getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A screen left before the reply has nothing left to show it in.
                if (getActivity() == null) {
                    return;
                }
                // Files and the target result are written only when the search succeeded.
                // getTargetFragment must have been set by whoever opened this fragment.
                if (msg.what == 1) {
                    // storeList runs on the main thread after the worker has finished with the
                    // lists; the message hand-off orders the two.
                    storeList(); //将list中的元素存储起来
                    Intent intent = new Intent(); //为了完成结束后返回前一个activity
                    // The Intent is empty; the results travel through the files written just
                    // before.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent); // 回值
                    getFragmentManager().popBackStack(); // 回退
                } else if (msg.what == 2) { //未登录
                    toast.initToast("请登录学术圈");
                } else if (msg.what == -1) {
                    toast.initToast("请检查网络连接");
                } else if (msg.what == 3 || msg.what < 0) {
                    toast.initToast("搜索研究方向失败");
                }
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                String targetUrl = getResources().getString(R.string.webSite)+url;
                String result = jsonHelper.GetJsonObject(targetUrl);
                try {
                    JSONObject object = new JSONObject(result);
                    String returnType = object.get("returnType").toString();
                    if (returnType.equals("success")) {
                        // Code 1 and the clearing come before parsing, so a JSONException part-way
                        // leaves the lists partly refilled with code -1, and the handler then
                        // stores nothing.
                        message.what = 1;
                        clearList(); //清空之前的list
                        JSONArray dataArray = object.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject item = dataArray.getJSONObject(i);
                            String ID = item.get("id").toString();
                            idList.add(ID);

                            String phoneNum = item.get("phone").toString();
                            phoneList.add(phoneNum);

                            String name = item.get("name").toString();
                            String nickName = item.get("nickname").toString();
                            // A JSON null becomes the text "null" through toString, so a null or
                            // empty name falls back to the nickname.
                            if(name.equals("null")||name.equals("")){ //昵称
                                nameList.add(nickName);
                            }
                            else{
                                nameList.add(name);
                            }

                            nickNameList.add(nickName);

                            String role  = item.get("role").toString();
                            roleList.add(role);

                            String workingPlace= item.get("workingPlace").toString();
                            workingPlaceList.add(workingPlace);

                            String followState = item.get("follow").toString();
                            followStateList.add(followState);

                            String headPic = item.get("headPic").toString();
                            headPicList.add(headPic);

                            // getJSONObject(0) throws JSONException when a person has no
                            // directions, which ends the whole parse with code -1.
                            JSONArray directionArray = item.getJSONArray("direction"); //老师的研究方向
                            String direction = directionArray.getJSONObject(0).get("name").toString();
                            // directionList keeps only the first direction's name.
                            directionList.add(direction);
                            String fatherDirectionName = "";
                            String childrenDirectionName = "";
                            // Example: directions A with children x and y, then B with child z,
                            // give father "A B " and child "x y #z #". Names within a group end in
                            // a space, and each group ends in #.
                            for(int j=0;j<directionArray.length();j++) {
                                JSONObject childDirItem = directionArray.getJSONObject(j);
                                String directionName = childDirItem.get("name").toString();
                                fatherDirectionName = fatherDirectionName + directionName + " ";
                                JSONArray childDirArray = childDirItem.getJSONArray("children");
                                String childDirectionName = "";
                                for (int k = 0; k < childDirArray.length(); k++) {
                                    JSONObject dirItem = childDirArray.getJSONObject(k);
                                    String directionName2 = dirItem.get("name").toString();
                                    childDirectionName = childDirectionName + directionName2 + " ";
                                }
                                childrenDirectionName = childrenDirectionName +childDirectionName+"#";
                            }
                            fatherDirectionList.add(fatherDirectionName);
                            childDirectionList.add(childrenDirectionName);
                        }
                    }
                    else if (returnType.equals("notLogin")) {
                        message.what = 2;
                    } else if (returnType.equals("fail")) {
                        message.what = 3;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                // Any code but 1, including 0 from an unknown returnType, marks the search failed
                // before the finished flag is raised.
                if (message.what != 1) {
                    searchDirFailed = true;
                }
                searchingDirFinished = true;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Puts each key into a local list that is not kept. For flag 0 it also rebuilds
     * rightSelectorArray from each entry's value, so afterwards that array holds the names for the
     * last entry in iteration order.
     */
    private void turnMapToArray(Map<String,String> map,int flag){ //将map中的id放到array中
        Iterator<Map.Entry<String,String>> entries = map.entrySet().iterator();
        ArrayList selectorIDList = new ArrayList();
        while(entries.hasNext()){
            Map.Entry<String,String> entry = entries.next();
            String key = entry.getKey().toString();
            String value = entry.getValue().toString();
            selectorIDList.add(key);
            String[] valueArray = value.split(" ");
            if(flag ==0){ //专业到专业
                rightSelectorArray = new String[valueArray.length];
                for(int i=0;i<valueArray.length;i++){
                    rightSelectorArray[i] = ID_NameMap.get(valueArray[i]);
                }
            }
        }
    }

    /**
     * Logs ID_NameMap, Major12_IDMap and Major23_IDMap entry by entry at verbose level under the
     * tag "debug".
     */
    private void showMap(){ //显示获取的学科 专业 方向的map
        Iterator<Map.Entry<String,String>> ID_Name_entries = ID_NameMap.entrySet().iterator();
        Log.v("debug", "IDName********************************");
        while(ID_Name_entries.hasNext()) {
            Map.Entry<String, String> entry = ID_Name_entries.next();
            Log.v("debug", entry.getKey().toString() + " " + entry.getValue().toString());
        }

        Iterator<Map.Entry<String,String>> entries = Major12_IDMap.entrySet().iterator();
        Log.v("debug", "Major12_IDMap****************************");
        while(entries.hasNext()) {
            Map.Entry<String, String> entry = entries.next();
            Log.v("debug", entry.getKey().toString() + " " + entry.getValue().toString());
        }

        entries = Major23_IDMap.entrySet().iterator();
        Log.v("debug", "Major23_IDMap**********************");
        while(entries.hasNext()) {
            Map.Entry<String, String> entry = entries.next();
            Log.v("debug", entry.getKey().toString() + " " + entry.getValue().toString());
        }
    }

    //清空原来的list
    private void clearList(){
        // Empties each result list so a new reply does not append to the previous one; runs on the
        // search worker thread.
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
     * Writes each result list to its own private file in list order, so line i of each file
     * describes the same person.
     */
    private void storeList(){ //将list中的元素存下来
        storeListHelper(idList,"search_asso_idList");
        storeListHelper(phoneList,"search_asso_phoneList");
        storeListHelper(nickNameList,"search_asso_nickNameList");
        storeListHelper(nameList,"search_asso_nameList");
        storeListHelper(roleList,"search_asso_roleList");
        storeListHelper(workingPlaceList,"search_asso_workingPlaceList");
        storeListHelper(directionList,"search_asso_directionList");
        storeListHelper(fatherDirectionList, "search_asso_fatherDirectionList");
        storeListHelper(childDirectionList ,"search_asso_childDirectionList");
        storeListHelper(followStateList,"search_asso_followStateList");
        storeListHelper(headPicList,"search_asso_headPicList");
    }

    /**
     * Writes each entry's toString() followed by a newline, encoded with the platform default
     * charset. MODE_PRIVATE replaces any earlier file, so an empty list leaves an empty file.
     * Errors are only printed, and the file may then hold part of the list.
     */
    private void storeListHelper(ArrayList list,String fileName){ //存储helper
        FileOutputStream fos = null;
        try {
            fos = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
            for(int i=0;i<list.size();i++) {
                fos.write((list.get(i)+"\n").getBytes());
            }
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the whole private file in 1024-byte chunks and decodes it with the default charset. A
     * missing file gives "" and any other failure gives null, so callers have to handle both.
     */
    public String read(String fileName){
        try {
            FileInputStream inStream = getActivity().openFileInput(fileName);
            try {
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int hasRead = 0;
                while ((hasRead = inStream.read(buffer))!=-1) {
                    bytes.write(buffer, 0, hasRead);
                }
                inStream.close();
                return new String(bytes.toByteArray());
            } finally {
                inStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Overwrites the private file with msg in the default charset. A null msg writes nothing and
     * leaves any existing file as it was. Errors are only printed.
     */
    public void write(String fileName,String msg){
        if(msg!=null){
            try {
                FileOutputStream fos = getActivity().openFileOutput(fileName,
                        Context.MODE_PRIVATE);
                fos.write(msg.getBytes());
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
