/*
 * Lets the user pick one role from a list fetched from the server and saves the choice.
 * onCreateView wires the cancel and save buttons and starts a background fetch whose parsed
 * entries fill the shared list. A main-thread Handler then builds the adapter and shows any error
 * toast. Row selection goes through whichClicked, which keeps a single entry marked and records
 * its text and a 1-based id. Save sends that id to the changeUserInfo endpoint on another thread
 * and, on success, writes the role text to a private file and pops the back stack.
 */
package team.SJTU.Yanjiuseng.MeTab.PersonalInfoEditor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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

import team.SJTU.Yanjiuseng.MeTab.MeAdaptor.RoleListAdaptor;
import team.SJTU.Yanjiuseng.MeTab.MeModel.ListModel;
import team.SJTU.Yanjiuseng.R;

public class RoleChoosingFragment extends Fragment {

    private View roleChoosingView;
    private ImageView cancelBtn;
    private TextView saveBtn;
    /**
     * Text of the chosen entry; written to the "role" file only after the server accepts the save.
     */
    private String role;
    /**
     * Cookie header value loaded from preferences before each request; empty when none is stored.
     */
    private String cookieStr;
    private RoleListAdaptor adapter;
    /**
     * Filled by the fetch thread and displayed by the adapter; each entry's chosen flag is 0 or 1.
     */
    private ArrayList<ListModel> list = new ArrayList<ListModel>();
    /**
     * Index of the currently marked entry, or -1 while nothing is chosen; the save button checks
     * it before sending anything.
     */
    private int lastPosition = -1;
    /**
     * Value sent as val for roleId; it is derived from the list index, not read from the fetched
     * data.
     */
    private int roleID;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The list must be fully filled before the adapter is created, so the fetch handler creates it
     * once the fetch thread finishes, whatever its outcome. The fetch handler is bound to this thread,
     * so its toasts appear only after this method returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        roleChoosingView = inflater.inflate(R.layout.fragment_role_choosing, container, false);
        createCancelButton();
        createSaveButton();
        getRoleList();
        return roleChoosingView;
    }

    public void createCancelButton() {
        cancelBtn = roleChoosingView.findViewById(R.id.button_roleChoose_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel discards the selection: nothing is sent or written, and the previous
                // screen is shown again.
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Builds the adapter over the shared list and attaches it to the ListView; the fetch handler
     * calls it on the main thread once the list is complete or the fetch has failed.
     */
    public void createRoleList() {
        ListView lv = roleChoosingView.findViewById(R.id.role_choosing_list);
        adapter = new RoleListAdaptor(getActivity(), list, this);
        lv.setAdapter(adapter);
    }

    /**
     * Keeps exactly one entry marked by unmarking the previous index, marking the new one and
     * refreshing the view. Example: clicking index 2 and then index 5 sets entry 2 back to 0 and
     * entry 5 to 1, and leaves lastPosition at 5 and roleID at 6. The position must be within the
     * list, or get throws.
     */
    public void whichClicked(int position) {
        role = list.get(position).getItem_text();
        if (lastPosition != -1) {
            list.get(lastPosition).setIsChosen(0);
        }
        list.get(position).setIsChosen(1);
        // The role id is the list index plus one, so index 0 sends val=1; the id field in the
        // fetched data plays no part here.
        roleID = position+1;
        lastPosition = position;
        adapter.notifyDataSetChanged();
    }

    public void getRoleList() {
        // A Handler made without a Looper argument binds to the calling thread, here the main
        // thread, so createRoleList and the toasts run there.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The adapter is built before the outcome is checked, so a notLogin reply or a
                // parse failure shows an empty list, or the entries parsed before the failure,
                // along with the toast.
                createRoleList();
                // what stays 0 when returnType is neither success nor notLogin; no branch then
                // matches and only the list is built.
                if (msg.what == 1) {

                } else if (msg.what == 2) {
                    initToast("请登陆学术圈");
                } else if (msg.what < 0) {
                    initToast("获取职称列表失败");
                }
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                String result;
                // A network failure yields an empty string, which the JSONObject constructor
                // rejects with JSONException, so the request takes the -1 path.
                result = GetJsonObject();
                try {
                    JSONObject object;
                    object = new JSONObject((result));
                    String returnType = object.get("returnType").toString();
                    if (returnType.equals("success")) {
                        message.what = 1;
                        JSONArray dataArray = object.getJSONArray("data");
                        int arraySize = dataArray.length();

                        for(int i = 0;i<arraySize;i++){

                            JSONObject oj = dataArray.getJSONObject(i);

                            // The value is discarded, but a missing id still throws JSONException
                            // and ends parsing with what -1; entries added before that point stay
                            // in the list.
                            oj.getString("id");

                            String name = oj.getString("role");

                            ListModel model = new ListModel();
                            model.setItem_text(name);
                            // Every fetched entry starts unmarked; only whichClicked sets the
                            // flag.
                            model.setIsChosen(0);
                            list.add(model);

                        }

                    } else if (returnType.equals("notLogin")) {
                        message.what = 2;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                // Sent on the success, notLogin and parse-failure paths.
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Stores the chosen role text in the private file "role", replacing any earlier content.
     */
    private void updateName() throws IOException {
        write("role", role);
    }

    public void createSaveButton() {
        saveBtn = roleChoosingView.findViewById(R.id.button_roleChoose_save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent until a row has been chosen, which also guarantees that roleID
                // has been set.
                if(lastPosition == -1){
                    initToast("请选择职称");
                }else {
                    // Created inside the click listener, which runs on the main thread, so replies
                    // are handled there.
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
                                    // success, so a failed save leaves it unchanged.
                                    updateName();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // The screen closes only on success; on notLogin or a failure the
                                // user stays on it and can retry.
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
                            // The request reads roleID when the thread runs, which is the value
                            // set by the most recent click.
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
     * Reads the "cookie" entry of the "cookieStore" preferences, defaulting to an empty string; it
     * needs an attached activity.
     */
    private void getCookie() {
        SharedPreferences preferences = getActivity().getSharedPreferences("cookieStore", Context.MODE_PRIVATE);
        cookieStr = preferences.getString("cookie", "");
    }

    /**
     * Performs a blocking GET for the role list and returns the body with a newline after each
     * line. After an I/O error it returns whatever was read, possibly an empty string. It must run
     * off the main thread, as Android rejects network calls there.
     */
    private String GetJsonObject() {
        getCookie();
        String targetUrl = this.getResources().getString(R.string.webSite);
        targetUrl += "/appcontroller/getRoleList";
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpRequest = new HttpGet(targetUrl);
        StringBuilder sb = new StringBuilder();
        try {
            httpRequest.setHeader("Cookie", cookieStr);
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Releases the client's connections on every exit path, including after an exception.
            httpClient.getConnectionManager().shutdown();
        }
        return sb.toString();
    }

    private String changeUserInfoJson() {
        getCookie();
        String targetUrl = this.getResources().getString(R.string.webSite);
        // Example: roleID 3 produces the path /appcontroller/changeUserInfo?keyword=roleId&val=3
        // after the configured site address.
        targetUrl += "/appcontroller/changeUserInfo?keyword=roleId&val=" + roleID;
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpRequest = new HttpGet(targetUrl);
        StringBuilder sb = new StringBuilder();
        try {
            httpRequest.setHeader("Cookie", cookieStr);
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Shows a long, centered toast with the custom layout. It returns without showing anything
     * when the fragment is detached, which covers handler messages that arrive after the user has
     * left the screen.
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

    /**
     * Reads a whole private file in 1024-byte chunks and returns its text. It returns null on any
     * exception, such as a missing file.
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
     * Replaces the file's contents with msg. A null msg writes nothing and leaves any existing
     * file as it is. The stream is closed even if the write fails, and all errors are printed and
     * swallowed.
     */
    public void write(String fileName, String msg) {
        try {
            if (msg != null) {
                FileOutputStream fos = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    fos.write(msg.getBytes());
                } finally {
                    fos.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
