/*
 * Shows the signed-in user's research directions, fetched from the server with the saved cookie
 * and grouped under parent fields. onCreateView calls getResearchDirection, which runs
 * getUserDirections' HTTP GET on a worker thread, parses the reply into temporary lists, and then
 * hands them to a main-thread handler. The handler copies them into list and childCntList and
 * calls createResearchList, which builds a DomainAdaptor and switches the empty-state views.
 * Adding or editing opens DomainChoosing with this fragment as its target, and its result arrives
 * in onActivityResult, which triggers a refetch. Deleting posts the remaining IDs through
 * changeDirectionJsonParser, and a successful reply also refetches.
 */
package team.SJTU.Yanjiuseng.MeTab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.Helper.CustomToast;
import team.SJTU.Yanjiuseng.MeTab.MeAdaptor.DomainAdaptor;
import team.SJTU.Yanjiuseng.MeTab.MeModel.DomainModel;
import team.SJTU.Yanjiuseng.MessageTab.MessageJsonHelper;
import team.SJTU.Yanjiuseng.R;

public class DomainSeparationFragment extends Fragment {

    private View domainSeparationView;
    private ImageView backBtn;
    private DomainAdaptor adaptor;
    private String fatherMajor = "", fatherMajorID = "", childMajor = "", childMajorID = "";
    private String subject = "", subjectID = "", cookieStr = "";
    private String isBack = "";
    /**
     * The fetch thread sets this once it has finished reading the reply, whether or not the fetch
     * worked.
     */
    private boolean researchFinished = false;
    /**
     * One row per child direction, flattened across parents. Only the main-thread handler replaces
     * its contents, with the whole fetched list at once.
     */
    private ArrayList<DomainModel> list = new ArrayList<DomainModel>();
    /**
     * One entry per parent direction in the form "parentID childCount", in server order.
     */
    private ArrayList<String> childCntList = new ArrayList<String>();
    private CustomToast toast = new CustomToast(this);
    private MessageJsonHelper jsonHelper = new MessageJsonHelper(this);

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        domainSeparationView = inflater.inflate(R.layout.domain_separation, container, false);


        createBackButton();

        // 从服务器拉取用户的研究方向；拉取结束后由getResearchDirection的handler显示研究方向列表
        getResearchDirection();

        return domainSeparationView;
    }

    public void createBackButton() {
        backBtn = (ImageView) domainSeparationView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Builds a new adapter on every call. Each refetch ends here, so the list and the empty-state
     * views always match the latest reply.
     */
    public void createResearchList() {
        ListView lv = (ListView) domainSeparationView.findViewById(R.id.direction_lv);
        adaptor = new DomainAdaptor(getActivity(), list, this);
        lv.setAdapter(adaptor);

        // 初始化界面
        if(list.size() == 0) {
            // The add row and the note appear only when there are no directions. Tapping the row
            // opens DomainChoosing in add mode with no position.
            RelativeLayout add_direction_rl = (RelativeLayout) domainSeparationView.findViewById(R.id.add_direction_rl);
            add_direction_rl.setVisibility(View.VISIBLE);
            add_direction_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 跳转到DomainChoosing，添加新方向
                    jumpToDomainChoosing(1, -1);
                }
            });
            TextView note_tv = (TextView) domainSeparationView.findViewById(R.id.note_tv);
            note_tv.setVisibility(View.VISIBLE);
        } else {
            // Hidden explicitly because an earlier empty fetch may have made them visible.
            RelativeLayout add_direction_rl = (RelativeLayout) domainSeparationView.findViewById(R.id.add_direction_rl);
            add_direction_rl.setVisibility(View.GONE);
            TextView note_tv = (TextView) domainSeparationView.findViewById(R.id.note_tv);
            note_tv.setVisibility(View.GONE);
        }
    }

    /**
     * Flag 1 means add and flag 2 means edit the row at position. Any other flag does nothing.
     * Both the current child IDs and the per-parent child counts are passed so DomainChoosing
     * knows what is already chosen.
     */
    public void jumpToDomainChoosing(int flag, int position) {
        String id_str = "";

        // The child IDs are joined with single spaces; for example, IDs 5, 8 and 9 give "5 8 9",
        // and an empty list gives "".
        if(list.size() != 0) {
            id_str = list.get(0).getMajor5_ID();
        }
        for(int i = 1; i < list.size(); i ++) {
            id_str += " " + list.get(i).getMajor5_ID();
        }
        String majorMap = "";
        // Each count entry is followed by "#"; for example, ["3 2", "4 1"] becomes "3 2#4 1#".
        for(int i = 0; i < childCntList.size(); i ++) {
            majorMap += childCntList.get(i) + "#";
        }
        // In add mode the position is always sent as -1, whatever the caller passed.
        if(flag == 1) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            DomainChoosing nextFrag = new DomainChoosing();
            Bundle bundle = new Bundle();
            bundle.putString("id_str", id_str);
            bundle.putString("majorMap", majorMap);
            bundle.putInt("position", -1);
            bundle.putInt("flag", flag);
            nextFrag.setArguments(bundle);
            // The request code equals the flag, and onActivityResult relies on that to tell add
            // results (1) from edit results (2).
            nextFrag.setTargetFragment(this, flag);
            // Replaces this fragment's container and adds the change to the back stack, so popping
            // the back stack returns here.
            ft.replace(R.id.domain_separation_layout, nextFrag);
            ft.addToBackStack("tag");
            ft.commit();
        } else if(flag == 2) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            DomainChoosing nextFrag = new DomainChoosing();
            Bundle bundle = new Bundle();
            bundle.putString("id_str", id_str);
            bundle.putString("majorMap", majorMap);
            bundle.putInt("position", position);
            bundle.putInt("flag", flag);
            nextFrag.setArguments(bundle);
            nextFrag.setTargetFragment(this, flag);
            ft.replace(R.id.domain_separation_layout, nextFrag);
            ft.addToBackStack("tag");
            ft.commit();
        }
    }

    /**
     * Asks for confirmation first. On confirm, it sends every current child ID except the one at
     * position, so the server keeps the rest as the user's new set.
     */
    public void deleteDirection(final int position) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("是否删除该研究领域？");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArrayList idList = new ArrayList();
                for (int i = 0; i < list.size(); i ++) {
                    idList.add(list.get(i).getMajor5_ID());
                }
                // idList is a raw ArrayList and position is an int, so this removes by index,
                // which lines up with the adapter rows because both come from list.
                idList.remove(position);
                String directionJson = "";
                directionJson += "[";
                for(int i = 0; i < idList.size(); i ++) {
                    String item = idList.get(i).toString();
                    // Entries that are exactly one space are left out of the JSON array.
                    if(!item.equals(" ")) {
                        directionJson += "{\"id\":\"" + item + "\"}";
                        if(i < idList.size() - 1) { directionJson += ","; }
                    }
                }
                directionJson += "]";
                // With remaining IDs 5 and 9 the body is [{"id":"5"},{"id":"9"}]. With none left
                // it is [].
                changeDirectionJsonParser("/appcontroller/changeUserDirections", directionJson);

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
     * Posts the new direction set on a worker thread and reports back through a handler on the
     * main looper. On success it refetches, so the screen shows what the server now holds.
     */
    public void changeDirectionJsonParser(final String url, final String directionJson) {
        final Handler handler = new Handler(getActivity().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what == 1) {
                    // Reset before the refetch so the flag again means the new fetch is still
                    // running.
                    researchFinished = false;
                    getResearchDirection();
                } else if(msg.what == 2) {
                    toast.initToast("请登录学术圈");
                } else if(msg.what == -1) {
                    toast.initToast("请检查网络连接");
                } else {
                    // Reached when returnType is neither "success" nor "notLogin", because what
                    // then keeps its default of 0.
                    toast.initToast("获取学术圈失败");
                }
            }
        };
        new Thread(new Runnable() {
            public void run() {
                Message message = new Message();
                // The server base address comes from a string resource, and the endpoint path is
                // appended to it.
                String targetUrl = DomainSeparationFragment.this.getResources().getString(R.string.webSite);
                targetUrl+=url;

                String result = jsonHelper.changeUserDirections(targetUrl, directionJson);

                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(result);
                    String returnType = jsonObject.get("returnType").toString();
                    if(returnType.equals("success")) {
                        message.what = 1;
                    } else if(returnType.equals("notLogin")) {
                        message.what = 2;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not JSON, or that has no returnType, is reported as a
                    // network problem.
                    message.what = -1;
                }
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * The request code is the flag given in jumpToDomainChoosing. Both add and edit results
     * refetch, but only when the result is RESULT_OK and data is not null.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if(data != null) {
                researchFinished = false;
                getResearchDirection();
            }
        } else if(requestCode == 2 && resultCode == Activity.RESULT_OK) {
            if(data != null) {
                researchFinished = false;
                getResearchDirection();
            }
        }
    }

    /**
     * The session cookie comes from the "cookieStore" preferences. When nothing is saved it is the
     * empty string.
     */
    private void getCookie() {
        cookieStr = this.getActivity().getSharedPreferences("cookieStore", Context.MODE_PRIVATE).getString("cookie", "");

    }

    /**
     * Fetches directions on a worker thread and flattens them into one DomainModel per child
     * direction. childCntList gets "parentID childCount" for each parent. The handler puts what
     * was read into list and childCntList and redraws the list on every outcome.
     */
    public void getResearchDirection() {
        // Filled on the worker thread and only copied into list on the main thread, so the
        // adapter's list is never changed off the UI thread.
        final ArrayList<DomainModel> loadedList = new ArrayList<DomainModel>();
        final ArrayList<String> loadedCntList = new ArrayList<String>();
        // 消息处理
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // If the fragment has been detached while the fetch ran, the result is dropped
                // instead of touching views without an activity.
                if (getActivity() == null) {
                    return;
                }
                list.clear();
                list.addAll(loadedList);
                childCntList.clear();
                childCntList.addAll(loadedCntList);
                createResearchList();
                // Success needs no message because the redraw above already shows the data.
                if(msg.what == 1) {
                } else if(msg.what == 2) {
                    Toast.makeText(getActivity().getApplicationContext(), "请登陆学术圈", Toast.LENGTH_SHORT).show();
                } else if(msg.what == -1) {
                    Toast.makeText(getActivity().getApplicationContext(), "请检查网络连接", Toast.LENGTH_SHORT).show();
                } else if(msg.what < 0) {
                    Toast.makeText(getActivity().getApplicationContext(), "获取用户信息失败", Toast.LENGTH_SHORT).show();
                }
            }
        };

        new Thread(new Runnable() {
            public void run() {
                Message message = new Message();
                String result = getUserDirections();
                JSONObject jsonObject;
                try {
                    // If the request failed, getUserDirections returns an empty or partial body,
                    // parsing throws, and the handler shows the network message.
                    jsonObject = new JSONObject(result);
                    String returnType = jsonObject.get("returnType").toString();
                    if (returnType.equals("success")) {
                        JSONArray dataArray = jsonObject.getJSONArray("data");
                        for(int i = 0; i < dataArray.length(); i ++) {
                            JSONObject fatherResearchOj = dataArray.getJSONObject(i);
                            String major4 = fatherResearchOj.get("name").toString();
                            String major4_ID = fatherResearchOj.get("id").toString();

                            JSONArray keywordArray = fatherResearchOj.getJSONArray("children");
                            // For example, a parent with id 7 and three children adds "7 3".
                            loadedCntList.add(major4_ID + " " + keywordArray.length());
                            for(int j = 0; j < keywordArray.length(); j ++) {
                                JSONObject childResearchOj = keywordArray.getJSONObject(j);
                                String major5 = childResearchOj.get("name").toString();
                                String major5_ID = childResearchOj.get("id").toString();

                                DomainModel model = new DomainModel();
                                model.setMajor4(major4);
                                model.setMajor4_ID(major4_ID);
                                model.setMajor5(major5);
                                model.setMajor5_ID(major5_ID);
                                // Only the first child of each parent is flagged to show the
                                // parent name, which gives the list its group headers.
                                if (j == 0) {
                                    model.setIsMajor4Show(true);
                                } else {
                                    model.setIsMajor4Show(false);
                                }
                                loadedList.add(model);
                            }
                            // Set inside the parent loop, so a successful reply with an empty data
                            // array leaves what at 0 and the handler only redraws the empty state.
                            message.what = 1;
                        }
                    } else if(returnType.equals("notLogin")) {
                        message.what = 2;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                }
                // Reached after both success and JSONException, so the handler also redraws the list
                // on a failed parse.
                researchFinished = true;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Runs on the caller's thread and blocks on the network, so it is only called from the fetch
     * thread. It returns the response body line by line, each line followed by "\n".
     */
    private String getUserDirections() {
        getCookie();

        String targetUrl = getResources().getString(R.string.webSite);
        targetUrl += "/appcontroller/getUserDirections";
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(targetUrl);
        StringBuilder sb = new StringBuilder();
        try {

            // The server identifies the user by this cookie. If it is empty, the reply is expected
            // to be notLogin.
            get.setHeader("Cookie", cookieStr);

            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(entity.getContent()));
                String line = null;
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

    /**
     * Reads a private app file in 1024-byte chunks, turning each chunk into a String with the
     * platform default charset.
     */
    public String read(String fileName){
        try {
            FileInputStream inStream = getActivity().openFileInput(fileName);
            byte[]buffer =new byte[1024];
            int hasRead =0;
            StringBuilder sb =new StringBuilder();
            while((hasRead = inStream.read(buffer))!= -1){
                sb.append(new String(buffer,0, hasRead));
            }

            inStream.close();
            return sb.toString();
        } catch(FileNotFoundException e) {
            e.printStackTrace();
            // A missing file yields "", while any other read failure yields null, so callers must
            // handle both.
            return "";
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The file is private and overwritten. A null msg writes nothing.
     */
    public void write(String fileName, String msg){
        if (msg!=null){
            try {
                FileOutputStream fos =getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
                // The message is encoded with the platform default charset. Failures are only
                // printed, so the caller gets no sign that the write failed.
                fos.write(msg.getBytes());
                fos.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
