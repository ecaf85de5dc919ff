/*
 * Lets the user pick a province and then a city, and saves the city both to the server and to
 * local files. onCreateView wires the buttons and section tabs, starts a background download of
 * the two-level city list and shows the province list; a Handler on the UI thread copies the
 * parsed data into the fields once that thread finishes. The two tabs swap one ListView between
 * the province list and the cities of the chosen province, and whichClicked keeps the
 * single-choice marks in step. Saving sends the chosen city ID on another thread and, on success,
 * writes names and ID to private files and closes the fragment.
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
import android.widget.ImageView;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.MeTab.MeAdaptor.CityAdaptor;
import team.SJTU.Yanjiuseng.MeTab.MeModel.ListModel;
import team.SJTU.Yanjiuseng.R;

public class CityChoosingFragment extends Fragment {
    private View cityChoosingView;
    private String cookieStr;
    private ImageView cancelBtn;
    private TextView saveBtn;
    private CityAdaptor adaptor;
    private HashMap<String, String> cityIDMap = new HashMap<>();
    /**
     * Province rows in server order; the position of a province here is also the index of its
     * cities in cityChildrenList.
     */
    private ArrayList<ListModel> cityFatherList = new ArrayList<ListModel>();
    /**
     * City list currently or last shown; childrenPosition indexes into this list, and
     * createCityChildList replaces it with the chosen province's list.
     */
    private ArrayList<ListModel> cityChildList = new ArrayList<>();
    /**
     * One city list per province, built in the same loop as the province rows, so index i here
     * matches entry i of cityFatherList.
     */
    private ArrayList<ArrayList<ListModel>> cityChildrenList = new ArrayList<>();
    /**
     * Names shown in the chosen_tv subtitle and written by updateName; childCity is reset to an
     * empty string whenever the province changes.
     */
    private String fatherCity, childCity, cityID;
    /**
     * A value of -1 means nothing is chosen yet; fatherPosition gates the city tab and
     * childrenPosition gates saving.
     */
    private int fatherPosition = -1, childrenPosition = -1, fatherIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cityChoosingView = inflater.inflate(R.layout.fragment_city_choosing, container, false);
        createCancelButton();
        createSaveButton();
        getCityList();
        // The province list starts empty and is filled by the handler in getCityList once the
        // loading thread has finished.
        createSection();
        // Must follow getCityList so that adaptor is set before the load handler calls
        // notifyDataSetChanged; that handler's message is queued on this thread's looper and so is
        // processed only after onCreateView returns.
        createCityFatherList();
        return cityChoosingView;
    }

    /**
     * Wires the two tab labels: section1 shows the province list under the line1 marker, and
     * section2 shows the chosen province's cities under line2, refusing with a prompt until a
     * province has been chosen.
     */
    public void createSection(){
        TextView father_tv = (TextView) cityChoosingView.findViewById(R.id.section1);
        father_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cityChoosingView.findViewById(R.id.line1).setVisibility(View.VISIBLE);
                cityChoosingView.findViewById(R.id.line2).setVisibility(View.GONE);
                createCityFatherList();
            }
        });
        TextView child_tv = (TextView) cityChoosingView.findViewById(R.id.section2);
        child_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fatherPosition == -1){
                    initToast("请先选择省/市");
                }else{
                    cityChoosingView.findViewById(R.id.line1).setVisibility(View.GONE);
                    cityChoosingView.findViewById(R.id.line2).setVisibility(View.VISIBLE);
                    createCityChildList(fatherPosition);
                }
            }
        });
    }

    /**
     * A new adaptor is built each time the province tab is shown, but over the same
     * cityFatherList, so earlier choice marks stay visible.
     */
    public void createCityFatherList(){
        ListView lv = (ListView) cityChoosingView.findViewById(R.id.place_lv);
        adaptor = new CityAdaptor(getActivity(), cityFatherList, this, 0);
        lv.setAdapter(adaptor);
    }

    /**
     * Handles a row click, where flag 0 means the province list and 1 the city list. Example: with
     * city 3 of province 1 chosen, clicking province 2 clears city 3's mark, resets
     * childrenPosition to -1 and childCity, unmarks province 1 and marks province 2, so a city
     * must be picked again before saving is allowed.
     */
    public void whichClicked(int position, int flag){
        if(flag == 0){
            fatherCity = cityFatherList.get(position).getItem_text();
            if(childrenPosition != -1){
                // cityChildList still refers to the list the city was chosen from, because
                // createCityChildList only replaces it when the city tab is opened.
                cityChildList.get(childrenPosition).setIsChosen(0);
            }
            childrenPosition = -1;
            childCity = "";
            if(fatherPosition != -1){
                cityFatherList.get(fatherPosition).setIsChosen(0);
            }
            cityFatherList.get(position).setIsChosen(1);
            fatherPosition = position;
            TextView subtitle = (TextView)cityChoosingView.findViewById(R.id.chosen_tv);
            subtitle.setText("已选："+ fatherCity);
            adaptor.notifyDataSetChanged();
        }else if(flag == 1){
            // Only one city is marked at a time: the previous one is unmarked before the new one
            // is set.
            childCity = cityChildList.get(position).getItem_text();
            if(childrenPosition != -1){
                cityChildList.get(childrenPosition).setIsChosen(0);
            }
            cityChildList.get(position).setIsChosen(1);
            childrenPosition = position;
            TextView subtitle = (TextView)cityChoosingView.findViewById(R.id.chosen_tv);
            subtitle.setText("已选："+ fatherCity + " "+ childCity);
            adaptor.notifyDataSetChanged();
        }
    }
    /**
     * Shows the cities of the province at fatherPosition and makes that list the one whichClicked
     * and the save request read from.
     */
    public void createCityChildList(int fatherPosition){
        ListView lv = (ListView) cityChoosingView.findViewById(R.id.place_lv);
        cityChildList = cityChildrenList.get(fatherPosition);
        adaptor = new CityAdaptor(getActivity(), cityChildList,this, 1);
        lv.setAdapter(adaptor);
    }

    /**
     * Downloads the province and city tree on a new thread and parses it into local lists. The
     * fields the adaptors read change only inside the handler, which runs on the thread that
     * called this method, so the shown lists are never altered from the worker thread.
     */
    public void getCityList() {
        final ArrayList<ListModel> loadedFatherList = new ArrayList<>();
        final ArrayList<ArrayList<ListModel>> loadedChildrenList = new ArrayList<>();
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // what is 1 on success, 2 when not logged in and negative for an unparsable reply;
                // any other returnType leaves what at 0, and nothing happens.
                if(msg.what == 1){
                    //列表获取成功，无需提示
                    cityFatherList.addAll(loadedFatherList);
                    cityChildrenList.addAll(loadedChildrenList);
                    adaptor.notifyDataSetChanged();
                }else if (msg.what == 2){
                    initToast("请登陆学术圈");
                }else if (msg.what < 0){
                    initToast("获取职称列表失败");
                }
            }
        };

        Thread submitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                String result = GetJsonObject();
                try {
                    JSONObject object = new JSONObject(result);
                    String returnType = object.get("returnType").toString();
                    if (returnType.equals("success")) {
                        message.what = 1;
                        JSONArray dataArray = object.getJSONArray("data");
                        String name, id;
                        int arraySize = dataArray.length();
                        // Each element yields one province row, with no ID set, and one city list
                        // built from its children array, where each city keeps its ID for the save
                        // request.
                        for (int i = 0; i<arraySize; i++){
                            //添加省/直辖市等一级菜单
                            JSONObject oj = dataArray.getJSONObject(i);
                            id = oj.getString("id");
                            name = oj.getString("name");
                            ListModel model = new ListModel();
                            model.setItem_text(name);
                            model.setIsChosen(0);
                            loadedFatherList.add(model);
                            //添加城市列表
                            JSONArray childrenArray = oj.getJSONArray("children");
                            ArrayList<ListModel> childList = new ArrayList<>();
                            for(int j = 0; j< childrenArray.length(); j++){
                                JSONObject childOj = childrenArray.getJSONObject(j);
                                String childID = childOj.getString("id");
                                String childName = childOj.getString("name");
                                ListModel childModel = new ListModel();
                                childModel.setItem_text(childName);
                                childModel.setItem_id(childID);
                                childModel.setIsChosen(0);
                                childList.add(childModel);
                            }
                            loadedChildrenList.add(childList);
                        }
                    } else if (returnType.equals("notLogin")) {
                        message.what = 2;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reached also for an empty or non-JSON body, for example when GetJsonObject
                    // caught an IOException and read nothing; since what was set to 1 before
                    // parsing, a failure inside the loop overwrites it here, so partly parsed
                    // lists are never copied into the fields.
                    message.what = -1;
                }
                handler.sendMessage(message);
            }
        });
        submitThread.start();
    }

    /**
     * Fetches the city list with a GET to the configured site plus the getCityList path, sending
     * the stored cookie, and reads the body line by line with a newline after each line. It runs
     * on the worker thread; on IOException the error is printed and whatever was read so far is
     * returned, possibly nothing.
     */
    private String GetJsonObject(){
        getCookie();
        String targetUrl = getResources().getString(R.string.webSite);
        targetUrl += "/appcontroller/getCityList";
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(targetUrl);
        StringBuilder builder = new StringBuilder();
        try {
            httpGet.setHeader("Cookie", cookieStr);
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(entity.getContent())
                );
                try {
                    for (String s = reader.readLine(); s != null; s = reader.readLine()) {
                        builder.append(s + "\n");
                    }
                } finally {
                    reader.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
       return builder.toString();
    }

    /**
     * Stores the chosen province name, city name and city ID in three private files; it is called
     * only after the server accepted the change, by which time changeUserInfoJson has set cityID.
     */
    private void updateName(){
        write("cityFather", fatherCity);
        write("city", childCity);
        write("cityId", cityID);
    }

    public void createCancelButton(){
        cancelBtn = (ImageView) cityChoosingView.findViewById(R.id.button_cityChoose_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Leaves without saving; nothing chosen here is written anywhere.
              getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Saving requires a chosen city. The request runs on a new thread, and its handler, created on
     * the UI thread during the click, writes the files and pops the fragment only on a success
     * reply.
     */
    public void createSaveButton(){
        saveBtn = (TextView) cityChoosingView.findViewById(R.id.button_cityChoose_save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(childrenPosition == -1){
                    initToast("请选择市/区");
                }else{
                    final Handler handler = new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // A screen left before the reply has nothing left to close.
                            if (getActivity() == null) {
                                return;
                            }
                            if(msg.what == 1){
                                //提交成功，关闭Fragment
                                updateName();
                                getFragmentManager().popBackStack();
                            }else if (msg.what == 2){
                                initToast("请登陆学术圈");
                            }else if (msg.what < 0){
                                initToast("登陆失败");
                            }
                        }
                    };

                    Thread submitThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Message message = new Message();
                            String result = changeUserInfoJson();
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
                                // Same result codes as the list load: 1 for success, 2 when not
                                // logged in, -1 for an unparsable body and 0 for any other
                                // returnType, which the handler ignores.
                                message.what = -1;
                            }
                            handler.sendMessage(message);
                        }
                    });
                    submitThread.start();
                }
            }
        });
    }

    /**
     * Loads the session cookie saved under the key cookie in the cookieStore preferences into
     * cookieStr; both request methods call it first, from their worker threads, and it needs the
     * fragment attached for getActivity.
     */
    private void getCookie() {
        SharedPreferences pre = getActivity().getSharedPreferences("cookieStore", Context.MODE_PRIVATE);
        cookieStr = pre.getString("cookie","");
    }

    /**
     * Sends the chosen city's ID as the cityId value of changeUserInfo and returns the raw body,
     * read the same way as in GetJsonObject. It also stores the ID in cityID, which updateName
     * later writes; childrenPosition is known to be set because the save click checked it.
     */
    private String changeUserInfoJson(){
        getCookie();
        cityID = cityChildList.get(childrenPosition).getItem_id();
        String targetUrl = getResources().getString(R.string.webSite);
        targetUrl += "/appcontroller/changeUserInfo?keyword=cityId&val=" + cityID;
        Log.v("debug","cityID " + cityID);
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(targetUrl);
        StringBuilder builder = new StringBuilder();
        try {
            httpGet.setHeader("Cookie", cookieStr);
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(entity.getContent())
                );
                try {
                    for (String s = reader.readLine(); s != null; s = reader.readLine()) {
                        builder.append(s + "\n");
                    }
                } finally {
                    reader.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }
    /**
     * Shows the text in the custom toast layout, centred, for the long duration. Nothing is shown
     * when the fragment is detached, since it calls getActivity().
     */
    private void initToast(String toastText) {
        if (getActivity() == null) {
            return;
        }
        View toastRoot = getActivity().getLayoutInflater().inflate(R.layout.toast_layout, null);
        TextView message = (TextView) toastRoot.findViewById(R.id.toast_message);
        message.setText(toastText);
        Toast toastStart = new Toast(getActivity().getApplicationContext());
        toastStart.setGravity(Gravity.CENTER, 0, 0);
        toastStart.setDuration(Toast.LENGTH_LONG);
        toastStart.setView(toastRoot);
        toastStart.show();
    }
    //读取文件信息
    public String read(String fileName) {
        // Reads the whole private file in 1024-byte chunks; any failure, including a missing file,
        // is printed and null is returned.
        try {
            FileInputStream inStream = getActivity().openFileInput(fileName);
            byte[] buffer = new byte[1024];
            int hasRead = 0;
            StringBuilder sb = new StringBuilder();
            while ((hasRead = inStream.read(buffer)) != -1) {
                sb.append(new String(buffer, 0, hasRead));
            }

            inStream.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    //写入文件
    public void write(String fileName, String msg) {
        // A null value writes nothing, so the file keeps its previous content; otherwise
        // MODE_PRIVATE without MODE_APPEND replaces the file's content rather than adding to it.
        if (msg!=null) {
            try {
                FileOutputStream fos = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
                fos.write(msg.getBytes());
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
