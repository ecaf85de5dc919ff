/*
 * Fetches the discipline tree on a worker thread and, on success, fills the father list. Picking a
 * father rebuilds the children list from its "children" array, and picking a child completes the
 * choice. The chosen father and child JSONObjects are the state shared between the list listeners
 * and the save button, which needs a child before it writes each name and id to its own private
 * file. A failed fetch leaves both lists empty and shows a toast.
 */
package team.SJTU.Yanjiuseng.MeTab.PersonalInfoEditor;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.util.ArrayList;

import team.SJTU.Yanjiuseng.Helper.CustomToast;
import team.SJTU.Yanjiuseng.R;

/**
 * Chooses the major (a first-level discipline, then one of its second-level ones) from
 * getMajorList. Save writes "fatherMajor", "fatherMajorID", "childMajor" and "childMajorID",
 * which EditSubject and EditSubjectList read, and returns.
 */
public class EditMajorList extends Fragment {
    private View editMajorListView;
    /**
     * Top-level array from the reply's "data"; each entry supplies "name", "id" and a "children"
     * array whose entries give "name" and "id". Set on the worker thread and read by the handler
     * after the success message.
     */
    private JSONArray majors;
    /**
     * Current picks; child is reset whenever father changes, so a saved pair always comes from the
     * same father.
     */
    private JSONObject father, child;
    private CustomToast toast = new CustomToast(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        editMajorListView = inflater.inflate(R.layout.edit_major_list, container, false);
        editMajorListView.findViewById(R.id.edit_major_list_backBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        Button saveBtn = (Button) editMajorListView.findViewById(R.id.edit_major_list_saveBtn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A null child also covers the case where no father was chosen, since child is
                // only set from a children list.
                if (child == null) {
                    toast.initToast("请选择专业");
                    return;
                }
                // optString yields "" for a missing key, so an absent field is saved as an empty
                // file.
                write("fatherMajor", father.optString("name"));
                write("fatherMajorID", father.optString("id"));
                write("childMajor", child.optString("name"));
                write("childMajorID", child.optString("id"));
                getFragmentManager().popBackStack();
            }
        });
        getMajorList();
        return editMajorListView;
    }

    private void getMajorList() {
        final String cookieStr = getActivity().getSharedPreferences("cookieStore", Context.MODE_PRIVATE).getString("cookie", "");
        final String targetUrl = getResources().getString(R.string.webSite) + "/appcontroller/getMajorList";
        final Handler handler = new Handler(getActivity().getMainLooper()) {
            public void handleMessage(Message msg) {
                // Any code but 1 fails: 0 when returnType is not success, and -1 on any exception,
                // including a missing "data" array.
                if (msg.what == 1) {
                    showList(R.id.edit_major_father_list, majors, true);
                } else {
                    toast.initToast("获取专业列表失败");
                }
            }
        };
        new Thread(new Runnable() {
            public void run() {
                Message message = new Message();
                try {
                    HttpGet get = new HttpGet(targetUrl);
                    get.setHeader("Cookie", cookieStr);
                    JSONObject object = new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(get).getEntity(), "UTF-8"));
                    if (object.get("returnType").toString().equals("success")) {
                        majors = object.getJSONArray("data");
                        message.what = 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                handler.sendMessage(message);
            }
        }).start();
    }

    /** Shows the names of the array's items; a pick in the father list shows its children. */
    private void showList(int listId, final JSONArray items, final boolean isFather) {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++) {
            names.add(items.optJSONObject(i).optString("name"));
        }
        ListView lv = (ListView) editMajorListView.findViewById(listId);
        // Single choice mode lets the list mark one tapped row at a time.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.listview_center_checkbox, names));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isFather) {
                    father = items.optJSONObject(position);
                    child = null;
                    showList(R.id.edit_major_children_list, father.optJSONArray("children"), false);
                } else {
                    child = items.optJSONObject(position);
                }
            }
        });
    }

    /**
     * Each call replaces the whole private file named by the key with the string's bytes; errors
     * are only printed, so a failed write still lets save close the screen.
     */
    public void write(String fileName, String msg) {
        try {
            FileOutputStream fos = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(msg.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
