/*
 * Lets the user pick one subject from those listed under the stored father and child majors, and
 * saves the pick to internal files. On view creation it reads fatherMajor, childMajor and subject
 * from internal storage. It then fetches the whole major tree from the server on a worker thread
 * and keeps only the subjects under the matching father and child entries. The worker fills
 * subjectIDMap and a local list, then posts a message to a main-thread Handler, which copies the
 * names into the list the adapter shows. Tapping a row enables Save, which writes the subject name
 * and its looked-up ID and then pops the back stack.
 */
package team.SJTU.Yanjiuseng.MeTab.PersonalInfoEditor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.R;

public class EditSubjectList extends Fragment{
    private View editSubjectListView;
    private String fatherMajor = "";
    private String fatherMajorID = "";
    private String childMajor = "";
    private String childMajorID = "";
    private String subject = "";
    private String subjectID = "";
    /**
     * Backs the adapter, so the handler adds to this same list and calls notifyDataSetChanged
     * instead of making a new adapter.
     */
    private ArrayList subjectList = new ArrayList();
    private int fatherIndex = -1;
    private int childIndex = -1;
    /**
     * Maps subject name to server id for the matched child major only; filled on the worker thread
     * and read by updateSubjectAndID when Save is tapped.
     */
    private HashMap<String,String> subjectIDMap = new HashMap<String, String>();
    /**
     * Set by getCookie just before each request; empty when no cookie was stored.
     */
    private String cookieStr;
    private Button saveBtn;
    private ArrayAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        editSubjectListView=inflater.inflate(R.layout.edit_subject_list,container,false);

        createBackButton();
        createSaveButton();
        getMajor();
        // This starts the request before createSubjectList assigns adapter. That order works
        // because the handler runs on the main thread and cannot take the message until
        // onCreateView has returned.
        getSubjectList();

        // The subject list starts empty and is filled by the handler in getSubjectList once the
        // worker thread has finished.
        createSubjectList();

        return editSubjectListView;
    }
    public void createBackButton(){
        Button backBtn = (Button) editSubjectListView.findViewById(R.id.edit_subject_list_backBtn);
        backBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaves without writing, so the stored subject stays as it was.
                        getFragmentManager().popBackStack();
                    }
                }
        );
    }
    public void createSubjectList(){
        ListView lv = (ListView)editSubjectListView.findViewById(R.id.edit_subject_list);
        adapter = new ArrayAdapter(getActivity(),R.layout.listview_center_checkbox,subjectList);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);//单选
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                        // Keeps only the name; its id is looked up in subjectIDMap at save time.
                        subject=subjectList.get(position).toString();
                        Button saveBtn=(Button)editSubjectListView.findViewById(R.id.edit_subject_list_saveBtn);
                        // Save starts unclickable (see createSaveButton), so the user can save
                        // only after tapping a row; the green text marks it as enabled.
                        saveBtn.setClickable(true);
                        saveBtn.setTextColor(getResources().getColor(R.color.welcomeGreen));
                    }
                }
        );

    }
    /**
     * read returns null for a missing file; a null fatherMajor or childMajor then matches no
     * entry, so the list stays empty even though the load reports success.
     */
    private void getMajor(){
        fatherMajor=read("fatherMajor");
        childMajor=read("childMajor");
        subject=read("subject");
    }
    public void getSubjectList(){
        // The worker fills this separate list; subjectList, which the adapter shows, is changed
        // only in handleMessage on the main thread.
        final ArrayList loadedList = new ArrayList();
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // what is 1 for success, 2 for notLogin, and -1 when the body is not valid JSON or
                // has no returnType; any other returnType leaves what at 0, and nothing is shown.
                if (msg.what==1){
                    // nothing to show on success
                    subjectList.addAll(loadedList);
                    adapter.notifyDataSetChanged();
                }else if (msg.what==2){
                    initToast("请登陆学术圈");
                } else if (msg.what < 0){
                    initToast("获取职称列表失败");
                }
            }
        };
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        String result = GetJsonObject();
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String returnType = jsonObject.get("returnType").toString();

                            if (returnType.equals("success")){
                                JSONObject jsonObjectData = new JSONObject(result);
                                JSONArray jsonArrayData = jsonObjectData.getJSONArray("data");
                                // Walks three levels: father entries in data, then their children,
                                // then those children's children as subjects, going down only
                                // where the name equals fatherMajor and then childMajor. Example:
                                // data [{name A, children [{name B, children [{id 7, name C}]}]}]
                                // with fatherMajor A and childMajor B yields subjectIDMap {C=7}
                                // and loadedList [C].
                                for (int i = 0; i < jsonArrayData.length(); i++){
                                    JSONObject objectFather = jsonArrayData.getJSONObject(i);
                                    String tempMajor=objectFather.getString("name");
                                    if (tempMajor.equals(fatherMajor)){
                                        JSONArray jsonArrayTemp = objectFather.getJSONArray("children");
                                        for (int j=0;j<jsonArrayTemp.length();j++){
                                            JSONObject objectChild = jsonArrayTemp.getJSONObject(j);
                                            tempMajor=objectChild.getString("name");
                                            if (tempMajor.equals(childMajor)){
                                                JSONArray jsonArrayTemp2 = objectChild.getJSONArray("children");
                                                for (int k=0;k<jsonArrayTemp2.length();k++){
                                                    JSONObject objectSubject = jsonArrayTemp2.getJSONObject(k);
                                                    // A local that shadows the subjectID field; the
                                                    // field is set only in updateSubjectAndID.
                                                    String subjectID=objectSubject.getString("id");
                                                    String subjectName=objectSubject.getString("name");
                                                    // For a repeated name, put keeps the last id, but
                                                    // the name is added to the list twice.
                                                    subjectIDMap.put(subjectName,subjectID);
                                                    loadedList.add(subjectName);
                                                }
                                            }
                                        }
                                    }
                                }
                                message.what = 1;
                            } else if (returnType.equals("notLogin")){
                                message.what = 2;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            message.what = -1; // 解析失败
                        }
                        handler.sendMessage(message);
                    }
                }
        ).start();
    }
    private void getCookie(){
        SharedPreferences preferences = getActivity().getSharedPreferences("cookieStore", Context.MODE_PRIVATE);
        cookieStr  = preferences.getString("cookie","");
    }
    /**
     * Runs on the worker thread. Sends a GET to the webSite string plus
     * /appcontroller/getMajorList with the stored cookie, and returns the body with a newline
     * after each line. After an IOException it returns only what was read, often "", which then
     * fails JSON parsing and makes the caller post what -1.
     */
    private String GetJsonObject(){
        getCookie();
        String targetUrl=getResources().getString(R.string.webSite);
        targetUrl += "/appcontroller/getMajorList";
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(targetUrl);
        StringBuilder builder = new StringBuilder();
        try {
            /*增添cookie*/
            httpGet.setHeader("Cookie", cookieStr);
            HttpResponse httpResponse  = httpClient.execute(httpGet);
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null){
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(entity.getContent()));
                String line = null;
                while ((line = bufferedReader.readLine()) != null){
                    builder.append(line+"\n");
                }
                bufferedReader.close();
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        Log.v("debug", builder.toString());
        return builder.toString();
    }
    /**
     * Writes the name, then its id from subjectIDMap. A name missing from the map gives a null id,
     * which write skips, so the old subjectID file stays.
     */
    private void updateSubjectAndID(){
        write("subject",subject);
        subjectID=subjectIDMap.get(subject);
        write("subjectID",subjectID);
    }
    public void createSaveButton(){
        saveBtn =(Button) editSubjectListView.findViewById(R.id.edit_subject_list_saveBtn);
        saveBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateSubjectAndID();
                        getFragmentManager().popBackStack();
                    }
                }
        );
        // Must follow setOnClickListener, which makes the view clickable. Reversing the two lines
        // would let Save be tapped before any row is chosen.
        saveBtn.setClickable(false);
    }
    private void initToast(String toastText){
        // The handler can run after the fragment has left its activity; returning here avoids
        // inflating without one.
        if (getActivity() == null) {
            return;
        }
        View toastRoot = getActivity().getLayoutInflater().inflate(R.layout.toast_layout,null);
        TextView message = (TextView)toastRoot.findViewById(R.id.toast_message);
        message.setText(toastText);
        Toast toastStart = new Toast(getActivity().getApplicationContext());
        toastStart.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL,0,0);
        toastStart.setDuration(Toast.LENGTH_LONG);
        toastStart.setView(toastRoot);
        toastStart.show();
    }
    /**
     * Reads the whole internal file in 1024-byte chunks, each decoded with the platform default
     * charset. Returns null on any exception, including a missing file.
     */
    public String read(String fileName){

        try{
            FileInputStream inStream = this.getActivity().openFileInput(fileName);
            byte[] buffer = new byte[1024];
            int hasRead = 0;
            StringBuilder sb = new StringBuilder();
            while((hasRead = inStream.read(buffer)) != -1){
                sb.append(new String(buffer,0,hasRead));
            }

            inStream.close();
            return sb.toString();
        }catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }
    /**
     * MODE_PRIVATE replaces the file's contents rather than appending; a null msg writes nothing
     * and keeps any old file.
     */
    public void write(String fileName, String msg){
        if(msg != null){
            try{
                FileOutputStream fos = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
                fos.write(msg.getBytes());
                fos.close();
            }catch(Exception e){
                e.printStackTrace();
            }

        }
    }
}
