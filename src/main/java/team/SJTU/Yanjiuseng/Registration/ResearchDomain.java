/*
 * Lets a registering user build a list of research directions, each a parent (major4) and child
 * (major5) pair, then sends the account with those directions to the server's addUser endpoint.
 * Directions arrive from picker activities through onActivityResult. They are kept in list, which
 * backs the list view's adapter, and counted per parent ID in directionMap; deleting and editing
 * adjust both together. The next button runs registerAUser, which posts on a worker thread and
 * hands a result code to a main-thread Handler. That Handler shows a toast, or on success stores
 * the cookies and account details and moves on.
 */
package team.SJTU.Yanjiuseng.Registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.MeTab.MeModel.DomainModel;
import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.Registration.PersonalInfoCompletion.PersonalInfoJsonHelper;
import team.SJTU.Yanjiuseng.Registration.ResearchDomainAdaptor.DomainHomeAdaptor;

public class ResearchDomain extends Activity {
    private DomainHomeAdaptor adaptor;
    /**
     * Set by getPOSTString from the HTTP client's cookie store after the request runs, and read by
     * cookieToStrAndStore when registration succeeds.
     */
    private List<Cookie> cookies;
    /**
     * Scratch list rebuilt on each press of the choose button: one "parent child" string per
     * direction plus the add prompt, written out by saveChosenResearch.
     */
    private ArrayList<String> nameList = new ArrayList<String>();
    private ArrayList<String> nameIDList = new ArrayList<String>();
    /**
     * nickName, phone, pwd and directions are refilled by getPOSTPara before each request, so
     * their initial values are never sent.
     */
    private String nickName = "";
    private String phone = "";
    private String pwd = "";
    private String majorId = "";
    private String directions = "";
    /**
     * The chosen directions in display order; the adapter holds this same list, so changes show
     * after notifyDataSetChanged.
     */
    private ArrayList<DomainModel> list = new ArrayList<DomainModel>();
    /**
     * For each major4 ID, how many entries in list carry it; every add, edit and delete keeps this
     * count matched to list, which is the invariant releaseMajor4 relies on.
     */
    private HashMap<String,Integer> directionMap = new HashMap<String,Integer>();
    private PersonalInfoJsonHelper jsonHelper = new PersonalInfoJsonHelper(this);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.research_domain);
        // The major chosen on the previous screen; it is sent with the registration and handed to
        // both pickers.
        majorId = getIntent().getStringExtra("majorId");
        // The layout must be set before these calls, since each of them looks up views in it.
        createBackBtn();
        createNextBtn();
        createResearchList();
        createChoosingResearchBtn();
    }

    /**
     * The two-list picker reads the chosen directions ("parent child" lines, the add prompt last),
     * the clicked parent and the major from what is saved here.
     */
    public void createChoosingResearchBtn() {
        findViewById(R.id.choosing_research_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilt from scratch so an earlier press leaves no stale lines.
                nameList.clear();
                for (DomainModel model : list) {
                    nameList.add(model.getMajor4() + " " + model.getMajor5());
                }
                nameList.add("点击添加研究方向");
                saveChosenResearch("ChosenResearch");
                // Clears any parent left from an earlier visit to the picker.
                saveFatherResearch("");
                getSharedPreferences("subjectMap", MODE_PRIVATE).edit().putString("subjectID", majorId).commit();
                // Request code 3 routes the result to the first branch of onActivityResult.
                startActivityForResult(new Intent(ResearchDomain.this, ChoosingResearchDomainActivity.class), 3);
            }
        });
    }

    public void createBackBtn() {
        ImageView backBtn = (ImageView) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void createNextBtn() {
        TextView nextBtn = (TextView) findViewById(R.id.nextBtn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //注册
                registerAUser();
            }
        });
    }

    public void createResearchList() {
        ListView lv = (ListView) findViewById(R.id.direction_lv);
        // Also called again from deleteDirection when the list empties, which replaces the adapter
        // with a new one over the same list.
        adaptor = new DomainHomeAdaptor(this, list, this);
        lv.setAdapter(adaptor);

        // With no directions, the add row and note are shown and the add row opens the list picker
        // in add mode; otherwise both are hidden.
        if ( list.size() == 0 ) {
            RelativeLayout add_direction_rl = (RelativeLayout) findViewById(R.id.add_direction_rl);
            add_direction_rl.setVisibility(View.VISIBLE);

            add_direction_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    jumpToDomainChoosing(1,-1);
                }
            });
            TextView note_tv = (TextView) findViewById(R.id.note_tv);
            note_tv.setVisibility(View.VISIBLE);
        }
        else {
            RelativeLayout add_direction_rl = (RelativeLayout) findViewById(R.id.add_direction_rl);
            add_direction_rl.setVisibility(View.GONE);

            TextView note_tv = (TextView) findViewById(R.id.note_tv);
            note_tv.setVisibility(View.GONE);
        }


    }

    /**
     * Opens DirectionListActivity in add mode (flag 1, request 1, position -1) or edit mode (flag
     * 2, request 2, the given position); any other flag opens nothing. Both pass the IDs already
     * chosen and the parent counts so the picker sees the current selection.
     */
    public void jumpToDomainChoosing(int flag, int position) {
        String id_str = "";
        // Joins every major5 ID with single spaces, e.g. IDs 12 and 34 give "12 34"; an empty list
        // gives "".
        if (list.size()!=0) {
            id_str = list.get(0).getMajor5_ID();
        }
        for (int i=1; i<list.size(); i++) {
            id_str += " " + list.get(i).getMajor5_ID();
        }

        String majorMap = "";

        // Each count becomes "id count#", so a map holding a=2 and b=1 gives "a 2#b 1#" in the
        // map's iteration order, which HashMap does not fix.
        Iterator iter = directionMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            majorMap += (String)entry.getKey()+" "+String.valueOf(entry.getValue())+"#";
        }
        Log.v("debug","majorMap "+majorMap);
        if (flag==1) {
            Intent in = new Intent(ResearchDomain.this, DirectionListActivity.class);
            in.putExtra("position",-1);
            in.putExtra("id_str",id_str);
            in.putExtra("majorMap",majorMap);
            in.putExtra("majorId",majorId);
            in.putExtra("flag",flag);
            startActivityForResult(in, 1);
        }
        else if (flag==2) {
            Intent in = new Intent(ResearchDomain.this, DirectionListActivity.class);
            in.putExtra("position",position);
            in.putExtra("id_str",id_str);
            in.putExtra("majorMap",majorMap);
            in.putExtra("majorId",majorId);
            in.putExtra("flag",flag);
            startActivityForResult(in, 2);
        }
    }

    /**
     * Takes one count off a major4 ID in directionMap. Relies on the directionMap invariant. When
     * the count reaches 1 the key is removed rather than kept at 0, so jumpToDomainChoosing never
     * sends zero counts.
     */
    private void releaseMajor4(String major4ID) {
        int cnt = directionMap.get(major4ID);
        if (cnt==1) {
            directionMap.remove(major4ID);
        }
        else {
            directionMap.put(major4ID,cnt-1);
        }
    }

    /**
     * Asks for confirmation; only the positive button changes anything.
     */
    public void deleteDirection(final int position) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("是否删除该研究领域？");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                        // The count is released before the removal because list.get(position) must
                        // still find the entry being deleted.
                        releaseMajor4(list.get(position).getMajor4_ID());

                        list.remove(position);
                        adaptor.notifyDataSetChanged();
                        // With the last direction gone, the add row and the note show again.
                        if (list.size() == 0) createResearchList();
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.show();
    }

    /**
     * Must be called on the main thread: the Handler is bound to the calling thread's looper, and
     * its messages update the UI.
     */
    public void registerAUser() {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Codes come from the worker thread below; 1 is success and 2 to 8 are server
                // rejections.
                if (msg.what == 1) {
                    //注册成功，保存cookie
                    cookieToStrAndStore();
                    // This local nickName shadows the field; both values here come from the
                    // helper's register_ keys, not from accountInfo.
                    String nickName = jsonHelper.read("register_nickName");
                    String phoneNum = jsonHelper.read("register_phoneNum");
                    jsonHelper.write("userLoginNickName",nickName);
                    jsonHelper.write("userRemarkName",nickName);
                    jsonHelper.write("userPhoneNumber", phoneNum);

                    Intent in = new Intent(ResearchDomain.this, MajorChoosingClosing.class);
                    startActivity(in);
                } else if (msg.what == 2) {
                    initToast("电话号码格式不对");
                } else if (msg.what == 3) {
                    initToast("昵称长度不对");
                } else if (msg.what == 4) {
                    initToast("电话已存在");
                }
                else if (msg.what == 5) {
                    initToast("昵称已存在");
                }
                else if (msg.what == 6) {
                    initToast("专业ID为空");
                }
                else if (msg.what == 7) {
                    initToast("研究方向为空");
                }
                else if (msg.what == 8) {
                    initToast("研究方向不是数组");
                }
                else if (msg.what == -1) {
                    initToast("请检查网络连接");
                } else if (msg.what < 0) {
                    initToast("获取专业失败");
                }
            }

        };
        new Thread(new Runnable() {
            public void run() {
                // what starts at 0, so a returnType not listed below sends 0, which no branch of
                // the handler acts on.
                Message message = new Message();
                String result = null;
                try {
                    result = getPOSTString();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(result);
                    String returnType = jsonObject.get("returnType").toString();
                    if (returnType.equals("success")) {
                        message.what = 1;
                    } else if (returnType.equals("phoneFormatIncorrect")) {
                        message.what = 2;
                    } else if (returnType.equals("nicknameLengthLimit")) {
                        message.what = 3;
                    }
                    else if (returnType.equals("phoneExist")) {
                        message.what = 4;
                    }
                    else if (returnType.equals("nicknameExist")) {
                        message.what = 5;
                    }
                    else if (returnType.equals("majorIdIsNull")) {
                        message.what = 6;
                    }
                    else if (returnType.equals("directionsIsNull")) {
                        message.what = 7;
                    }
                    else if (returnType.equals("directionsIsNotArray")) {
                        message.what = 8;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Builds and posts a UTF-8 form to the webSite resource plus /appcontroller/addUser and
     * returns the body with each line ending in "\n". A caught failure in sending or reading is
     * printed and leaves the result empty, so an unreachable server yields "".
     */
    private String getPOSTString() throws UnsupportedEncodingException {
        String targetUrl = getResources().getString(R.string.webSite);
        targetUrl += "/appcontroller/addUser";
        DefaultHttpClient httpclient = new DefaultHttpClient();

        HttpPost httppost = new HttpPost(targetUrl);
        // Must run before the pairs below are built, since it fills the fields they read.
        getPOSTPara();

        List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
        valuePairs.add(new BasicNameValuePair("nickname", nickName));
        valuePairs.add(new BasicNameValuePair("phone", phone));
        valuePairs.add(new BasicNameValuePair("pwd", pwd));
        valuePairs.add(new BasicNameValuePair("majorId", majorId));
        valuePairs.add(new BasicNameValuePair("directions", directions));

        StringBuilder sb = new StringBuilder();
        try {
            httppost.setEntity(new UrlEncodedFormEntity(valuePairs, "UTF-8"));

            HttpResponse response = httpclient.execute(httppost);

            HttpEntity entity = response.getEntity();
            // Taken from the client after the request, so it holds whatever cookies the response
            // set; registerAUser only reaches code 1 after a parsed reply, so this is in place by
            // then.
            cookies = httpclient.getCookieStore().getCookies();
            if (entity != null) {
                BufferedReader reader = new BufferedReader( new InputStreamReader(entity.getContent()));
                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                } finally {
                    reader.close();
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Placed after the catch blocks so the caught exceptions still reach the shutdown.
        httpclient.getConnectionManager().shutdown();

        return sb.toString();
    }

    /**
     * Reads the account fields from accountInfo, using "" for any missing key, and writes
     * directions as a JSON array of id objects by hand. For major5 IDs "12", "" and "34" it gives
     * [{"id":"12"},{"id":"34"}]; empty IDs are skipped and an empty list gives [].
     */
    private void getPOSTPara() {
        SharedPreferences getAccountInfo = getSharedPreferences("accountInfo", MODE_PRIVATE);
        nickName = getAccountInfo.getString("name","");
        phone = getAccountInfo.getString("phone","");
        pwd = getAccountInfo.getString("pwd","");
        // Reset first so a repeated registration does not append to an earlier array.
        directions = "";
        directions += "[";
        for (int i=0; i<list.size(); i++) {
            String item = list.get(i).getMajor5_ID();
            if (!item.equals("")) {
                // A comma goes before every item after the first one written.
                if (!directions.equals("[")) {
                    directions += ",";
                }
                directions += "{\"id\":\"" + item + "\"}";
            }
        }
        directions += "]";
        Log.v("debug", "nickName "+nickName);
        Log.v("debug", "phone "+phone);
        Log.v("debug", "majorId "+majorId);
        Log.v("debug", "directions "+directions);
    }

    private void saveFatherResearch(String fatherResearch) {
        SharedPreferences sharedPreferences = getSharedPreferences("fatherResearchInList", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("fatherResearch", fatherResearch);
        editor.commit();
    }

    /**
     * Overwrites the file. A nameList of size 1 holds only the add prompt, so the file ends empty.
     * Otherwise each entry is followed by a newline, and a last entry starting with the prompt
     * text is left out, so "A a", "B b" and the prompt give "A a\nB b\n\n".
     */
    private void saveChosenResearch(String fileName) {
        try {
            FileOutputStream fos = openFileOutput(fileName,MODE_PRIVATE);
            if (nameList.size() == 1) {
                fos.write("".getBytes());
            }
            else {
                int listSize = nameList.size();
                for (int i=0; i<listSize; i++) {
                    Log.v("debug", "item:"+nameList.get(i));
                    if (i==listSize-1) {
                        if (!nameList.get(i).startsWith("点击添")) {
                            fos.write(nameList.get(i).getBytes());
                        }
                    } else {
                        fos.write(nameList.get(i).getBytes());
                    }
                    fos.write("\n".getBytes());

                }
            }
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; any other result code leaves the list as it is.
        if (resultCode != RESULT_CANCELED) {
            switch (resultCode) {
                case RESULT_OK:
                    switch (requestCode) {
                        case 3:
                            // saved with nothing picked: no direction
                            if (data.getStringExtra("directionID").equals("")) break;
                            // "direction" is "parent child"; the picker saved each parent's name under its id.
                            // It is handed on in the extras of the list picker and added as case 1 adds.
                            String[] direction = data.getStringExtra("direction").split(" ", 2);
                            // The "directionMap" preferences file is separate from the field of
                            // that name. It is scanned in full: if several keys hold the same
                            // parent name the last one met wins, and if none does, major4Id is
                            // never put.
                            for (Map.Entry<String, ?> entry : getSharedPreferences("directionMap", MODE_PRIVATE).getAll().entrySet()) {
                                if (direction[0].equals(entry.getValue())) data.putExtra("major4Id", entry.getKey());
                            }
                            data.putExtra("major4Str", direction[0]);
                            data.putExtra("major5Id", data.getStringExtra("directionID"));
                            data.putExtra("major5Str", direction[1]);
                        // Request 3 has no break, so it falls through into this branch with the
                        // extras set above.
                        case 1:
                            // Hidden because the list is about to hold at least one entry.
                            RelativeLayout add_direction_rl = (RelativeLayout) findViewById(R.id.add_direction_rl);
                            add_direction_rl.setVisibility(View.GONE);

                            TextView note_tv = (TextView) findViewById(R.id.note_tv);
                            note_tv.setVisibility(View.GONE);

                            String major5Id = data.getStringExtra("major5Id");
                            String major5Str = data.getStringExtra("major5Str");
                            String major4Id = data.getStringExtra("major4Id");
                            String major4Str = data.getStringExtra("major4Str");
                            Log.v("debug", "major4Id "+major4Id);
                            DomainModel model = new DomainModel();
                            model.setMajor4_ID(major4Id);
                            model.setMajor4(major4Str);
                            model.setMajor5_ID(major5Id);
                            model.setMajor5(major5Str);

                            // Appended at the end, then its parent's count goes up by one, or
                            // starts at 1 for a new parent.
                            list.add(model);

                            if (directionMap.containsKey(major4Id)) {
                                int cnt = directionMap.get(major4Id);
                                directionMap.put(major4Id,cnt+1);
                            }
                            else {
                                directionMap.put(major4Id,1);
                            }

                            adaptor.notifyDataSetChanged();
                            break;
                        case 2:
                            RelativeLayout add_direction_rl2 = (RelativeLayout) findViewById(R.id.add_direction_rl);
                            add_direction_rl2.setVisibility(View.GONE);

                            TextView note_tv2 = (TextView) findViewById(R.id.note_tv);
                            note_tv2.setVisibility(View.GONE);

                            String major5Id2 = data.getStringExtra("major5Id");
                            String major5Str2 = data.getStringExtra("major5Str");
                            String major4Id2 = data.getStringExtra("major4Id");
                            String major4Str2 = data.getStringExtra("major4Str");
                            int position = data.getIntExtra("position",-1);
                            DomainModel model2 = new DomainModel();
                            model2.setMajor4_ID(major4Id2);
                            model2.setMajor4(major4Str2);
                            model2.setMajor5_ID(major5Id2);
                            model2.setMajor5(major5Str2);

                            // Position -1 means no entry is replaced; otherwise the old entry's
                            // parent count is released before the entry is overwritten.
                            if (position!=-1) {
                                releaseMajor4(list.get(position).getMajor4_ID());
                                list.set(position,model2);
                            }

                            // An edit moves one count from the replaced entry's major4 ID to the
                            // new one, adding the new ID with count 1 if it is absent.
                            if (!directionMap.containsKey(major4Id2)) {
                               // Example: list holds one entry under x with x=1, edited at 0 to
                               // parent y: x is removed, y is absent and gets 1. Edited to x
                               // instead: x is removed, then added back as 1.
                               directionMap.put(major4Id2,1);
                            }
                            else if (position!=-1) {
                               directionMap.put(major4Id2,directionMap.get(major4Id2)+1);
                            }

                            adaptor.notifyDataSetChanged();
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Joins cookies whose name and value are both non-empty as name=value; pairs, e.g. a=1;b=2;.
     * The string is stored under cookie in cookieStore and then written to the session file.
     */
    private void cookieToStrAndStore(){
        StringBuffer sb = new StringBuffer();
        for(int i=0;i<cookies.size();i++) {
            Cookie cookie = cookies.get(i);
            String cookieName = cookie.getName();
            String cookieValue = cookie.getValue();
            if (!TextUtils.isEmpty(cookieName) && !TextUtils.isEmpty(cookieValue)) {
                sb.append(cookieName + "=");
                sb.append(cookieValue + ";");
            }
        }
        SharedPreferences accountSharedPreferences = getSharedPreferences("cookieStore", MODE_PRIVATE);
        SharedPreferences.Editor editor = accountSharedPreferences.edit();
        editor.putString("cookie", sb.toString());
        editor.commit();

        saveCookieToLocal(sb.toString());
    }

    private void saveCookieToLocal(String cookie) {
        // The session file is overwritten with today's date in yyyy-MM-dd form, a space and the
        // cookie string, encoded with the platform default charset.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date();
        String curDateStr = format.format(curDate);
        String record = curDateStr + " "+cookie;
        File file = new File(getFilesDir(), "session");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            byte[] bytes = record.getBytes();
            fos.write(bytes);
            fos.close();
        } catch (FileNotFoundException e){
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows toastText in the custom toast layout, centered on screen for the long duration.
     */
    private void initToast(String toastText)
    {
        View toastRoot = ResearchDomain.this.getLayoutInflater().inflate(R.layout.toast_layout,null);
        TextView message = (TextView) toastRoot.findViewById(R.id.toast_message);
        message.setText(toastText);
        Toast toastStart = new Toast(ResearchDomain.this);
        toastStart.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER, 0, 0);
        toastStart.setDuration(Toast.LENGTH_LONG);
        toastStart.setView(toastRoot);
        toastStart.show();
    }
}
