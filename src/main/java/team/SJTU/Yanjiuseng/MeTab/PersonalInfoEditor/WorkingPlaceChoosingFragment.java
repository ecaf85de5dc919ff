/*
 * Lets the user choose a workplace within a city that was saved earlier in private files, then
 * stores the choice on the server and locally. onCreateView reads the parent city, city and city
 * id files and shows them in a subtitle. It then wires the buttons and starts a background fetch
 * of the workplaces for that city id, after which a main-thread Handler builds the adapter.
 * whichClicked keeps a single entry marked. Save sends the marked entry's server id to
 * changeUserInfo on another thread and, on success, writes its name to the workingPlace file and
 * pops the back stack.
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.MeTab.MeAdaptor.PlaceAdaptor;
import team.SJTU.Yanjiuseng.MeTab.MeModel.ListModel;
import team.SJTU.Yanjiuseng.R;

public class WorkingPlaceChoosingFragment extends Fragment {

    private View workingPlaceView;
    private ImageView cancelBtn;
    private TextView saveBtn;
    /**
     * workingPlace is the chosen name that is written locally; workingPlaceId is the server id of
     * the marked entry, captured when the save request is built.
     */
    private String cookieStr, workingPlace, workingPlaceId;
    /**
     * Values read from private files; each one is null when its file cannot be read.
     */
    private String cityFatherName, cityChildName, cityChildID;
    /**
     * Filled by the fetch thread with a name, an id and an unmarked flag for each entry; read by
     * the adapter and by changeUserInfoJson.
     */
    private ArrayList<ListModel> workingPlaceList = new ArrayList<>();
    private PlaceAdaptor adaptor;
    /**
     * Index of the marked entry, or -1 when none is marked; it guards the save request.
     */
    private int place_position = -1;
    private volatile boolean getWorkingListFinished = false;

    /**
     * 初始化
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        workingPlaceView = inflater.inflate(R.layout.fragment_working_place_choosing, container, false);
        // The files must be read first, because updateSubtitle shows the names and the fetch
        // thread builds its URL from cityChildID.
        getCityFatherAndChildName();
        updateSubtitle();
        createCancelButton();
        createSaveButton();
        // The fetch handler builds the adapter once the fetch thread has ended, so it is built over
        // a list that is no longer being filled.
        getWorkingPlaceList();
        return workingPlaceView;
    }

    /**
     * 获取父城市与子城市的名称及子城市ID
     */
    private void getCityFatherAndChildName() {
        // A missing file makes read return null, so the field stays null.
        cityFatherName = read("cityFather");
        cityChildName = read("city");
        cityChildID = read("cityId");
    }

    /**
     * 更新子标题信息，如"在北京 北京市选择工作单位"
     */
    private void updateSubtitle() {
        TextView subtitle_tv = workingPlaceView.findViewById(R.id.chosen_tv);
        // String concatenation turns a null name into the literal text null in the subtitle.
        subtitle_tv.setText("在" + cityFatherName + " " + cityChildName + "选择工作单位");
    }

    /**
     * 创建工作单位的listView
     */
    public void createWorkingPlaceList() {
        ListView lv = workingPlaceView.findViewById(R.id.place_lv);
        // Passes this fragment to the adapter along with the shared list.
        adaptor = new PlaceAdaptor(getActivity(), workingPlaceList, this);
        lv.setAdapter(adaptor);
    }

    /**
     * 当选中单位之后，改变选中的单位样式
     * 要求：注意只能选择一个单位。
     */
    public void whichClicked(int position) {
        // Keeps a single entry marked. Example: clicking index 1 and then index 3 sets entry 1
        // back to 0 and entry 3 to 1, and leaves place_position at 3.
        workingPlace = workingPlaceList.get(position).getItem_text();
        if (place_position != -1) {
            workingPlaceList.get(place_position).setIsChosen(0);
        }
        workingPlaceList.get(position).setIsChosen(1);
        place_position = position;
        adaptor.notifyDataSetChanged();
    }

    /**
     * 获取工作单位列表
     */
    public void getWorkingPlaceList() {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A detached fragment has no activity, so the handler builds no adapter and shows
                // no toast.
                if (getActivity() == null) {
                    return;
                }
                // The adapter is built before the outcome is checked, so a notLogin reply or a
                // parse failure shows an empty or partial list.
                createWorkingPlaceList();
                // what stays 0 for any other returnType, and then only the list is built.
                if (msg.what == 1) {

                } else if (msg.what == 2) {
                    initToast("请登陆学术圈");
                } else if (msg.what < 0) {
                    initToast("获取工作地点列表失败");
                }
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                String result;
                // A network failure returns an empty string, which JSONObject rejects with
                // JSONException, giving what -1.
                result = GetJsonObject();
                try {
                    JSONObject object;
                    object = new JSONObject((result));
                    String returnType = object.get("returnType").toString();
                    if (returnType.equals("success")) {
                        message.what = 1;
                        JSONArray dataArray = object.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {
                            //遍历数组
                            JSONObject workingplaceoj = dataArray.getJSONObject(i);
                            // A missing id or name throws, which ends the loop with what -1;
                            // entries added earlier remain in the list.
                            String id = workingplaceoj.getString("id");
                            String name = workingplaceoj.getString("name");
                            ListModel model = new ListModel();
                            model.setItem_text(name);
                            model.setItem_id(id);
                            model.setIsChosen(0);
                            workingPlaceList.add(model);
                        }
                    } else if (returnType.equals("notLogin")) {
                        message.what = 2;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                // Set on the success, notLogin and parse-failure paths; the handler builds the list
                // on each of them.
                getWorkingListFinished = true;
                handler.sendMessage(message);
            }
        }).start();

    }

    /**
     * Writes the chosen name into the private file "workingPlace", replacing its content.
     */
    private void updateWorkingPlace() throws IOException {
        write("workingPlace", workingPlace);
    }

    /**
     * 按下取消按钮，回退栈返回上一个界面
     */
    public void createCancelButton() {
        cancelBtn = workingPlaceView.findViewById(R.id.button_workingPlaceChoose_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sends and writes nothing.
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * 按下保存按钮，改变服务器上的用户信息，同时也将数据写入文件中
     */
    public void createSaveButton() {
        saveBtn = workingPlaceView.findViewById(R.id.button_workingPlaceChoose_save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard ensures that changeUserInfoJson indexes a marked entry.
                if (place_position == -1) {
                    initToast("请选择工作单位");
                } else {
                    final Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // A screen left before the reply has nothing left to close.
                            if (getActivity() == null) {
                                return;
                            }
                            if (msg.what == 1) {
                                try {
                                    // The local file is written only after the server reports
                                    // success.
                                    updateWorkingPlace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // The screen closes only on success; on other replies the user
                                // stays on it.
                                getFragmentManager().popBackStack();
                            } else if (msg.what == 2) {
                                initToast("请登陆学术圈");
                            } else if (msg.what < 0) {
                                initToast("登陆失败");
                            }
                        }
                    };
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Message message = new Message();
                            String result;
                            // Runs on the background thread and reads workingPlaceList and
                            // place_position as they are when the thread runs.
                            result = changeUserInfoJson();
                            try {
                                JSONObject object;
                                object = new JSONObject((result));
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
                            handler.sendMessage(message);
                        }
                    }).start();
                }

            }
        });
    }

    /**
     * Loads the stored cookie, defaulting to an empty string; it needs an attached activity.
     */
    private void getCookie() {
        SharedPreferences preferences = getActivity().getSharedPreferences("cookieStore", Context.MODE_PRIVATE);
        cookieStr = preferences.getString("cookie", "");
    }

    /**
     * Performs a blocking GET for the current city's workplaces and returns the body with a
     * newline after each line. After an I/O error it returns whatever was read, possibly an empty
     * string. It must run off the main thread.
     */
    private String GetJsonObject() {
        getCookie();
        String targetUrl = this.getResources().getString(R.string.webSite);
        // Example: a cityId file holding 12 gives
        // /appcontroller/getWorkingPlaceListByCity?cityId=12; a null id produces cityId=null.
        targetUrl += "/appcontroller/getWorkingPlaceListByCity?cityId=" + cityChildID;
        Log.v("debug", "targetURL: " + targetUrl);
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpRequest = new HttpGet(targetUrl);
        StringBuilder sb = new StringBuilder();
        try {
            httpRequest.setHeader("Cookie", cookieStr);
            //使用execute方法发送HTTPGet请求，并返回HttpResponse对象
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            // 获得服务器返回的数据
            //getEntity()方法获取服务器响应的内容
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                String line = null;
                //读数据，一行一行遍历读出来
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.v("debug", sb.toString());
        return sb.toString();
    }

    private String changeUserInfoJson() {
        getCookie();
        // Unlike the role screen, the value sent is the server's own id stored in the marked
        // entry, not an index-based number.
        workingPlaceId = workingPlaceList.get(place_position).getItem_id();
        String targetUrl = this.getResources().getString(R.string.webSite);
        targetUrl += "/appcontroller/changeUserInfo?keyword=workingPlaceId&val=" + workingPlaceId;
        Log.v("debug", "workingPlaceId:" + workingPlaceId);
        //定义HttpClient类，用来发送Http请求
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpRequest = new HttpGet(targetUrl);
        StringBuilder sb = new StringBuilder();
        try {
            httpRequest.setHeader("Cookie", cookieStr);
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            // 获得服务器返回的数据
            //getEntity()方法获取服务器响应的内容
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                String line = null;
                //读数据，一行一行遍历读出来
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.v("debugRole", sb.toString());
        return sb.toString();
    }

    /**
     * Shows a long, centered custom toast. It has no detached check of its own: the handlers check
     * getActivity before calling it, and the save click can only happen while the view is shown.
     */
    private void initToast(String toastText) {
        View toastRoot = getActivity().getLayoutInflater().inflate(R.layout.toast_layout, null);
        TextView message = (TextView) toastRoot.findViewById(R.id.toast_message);
        message.setText(toastText);
        Toast toastStart = new Toast(getActivity().getApplicationContext());
        toastStart.setGravity(Gravity.CENTER, 0, 0);
        toastStart.setDuration(Toast.LENGTH_LONG);
        toastStart.setView(toastRoot);
        toastStart.show();
    }

    /**
     * Reads a whole private file in 1024-byte chunks and returns its text, or null on any
     * exception such as a missing file.
     */
    public String read(String fileName) {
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

    /**
     * Replaces the file's contents with msg. A null msg writes nothing, and errors are printed and
     * swallowed.
     */
    public void write(String fileName, String msg) {
        try {
            if (msg != null) {
                FileOutputStream fos = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
                fos.write(msg.getBytes());
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
