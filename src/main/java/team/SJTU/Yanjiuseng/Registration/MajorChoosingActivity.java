/*
 * Lets the user pick a three-level discipline tree (first level, second level, then a leaf major)
 * and passes the chosen leaf's id on to ResearchDomain. onCreate starts a background fetch of the
 * whole tree into majorJson, and a main-looper Handler then wires the three section tabs and shows
 * the first level. Each level's list is rebuilt from majorJson, with firstTab and secondTab as
 * positions into the JSON "data" array and its "children" arrays. group_list holds whatever level
 * createTabList built last, so each index field only means something against the list it was set
 * on. A result from MajorListActivity can fill the first two levels in one step.
 */
package team.SJTU.Yanjiuseng.Registration;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.yuntongxun.kitsdk.ui.InviteFriendHelper.ContactJsonHelper;
import com.yuntongxun.kitsdk.ui.InviteFriendHelper.CustomToast;
import com.yuntongxun.kitsdk.ui.PersonalInfo.CustomProgressDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.MeTab.MeModel.ListModel;
import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.Registration.ResearchDomainAdaptor.DomainAdaptor;

public class MajorChoosingActivity extends Activity {
	private DomainAdaptor adaptor;
	private CustomToast toast=new CustomToast(this);

	private CustomProgressDialog progressDialog= new CustomProgressDialog(this,
			"正在获取学科专业列表", "请稍后.......", true, true);
	/**
	 * Milliseconds (10 s) after which the progress dialog is dismissed whether or not the fetch
	 * has returned.
	 */
	private int timeOutInterval =10*1000;
    private ContactJsonHelper jsonHelper=new ContactJsonHelper(this);

	/**
	 * Display names of the picked item at each level, joined with spaces for the subtitle and the
	 * "currentmajor" extra.
	 */
	private String tab1Str="";
	private String tab2Str="";
	private String tab3Str="";

    /**
     * Position of the picked item at each level, -1 for none; picking or reopening a level resets
     * the levels below it to -1.
     */
    private int firstTab=-1;
    private int secondTab=-1;
    private int thirdTab=-1;

	/**
	 * Whole server response, or "" before a successful fetch and after a failed one;
	 * onActivityResult tests for "" before rebuilding lists.
	 */
	private String majorJson="";
	private ArrayList<ListModel> group_list=new ArrayList<ListModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.majorchoosing);
		createFinishButton();
		createMajorListButton();
		// getMajorList only starts a thread and returns at once, so the dialog appears while the
		// request is still running.
		getMajorList();
		showProgressDialog();
	}

	public void createFinishButton(){
		TextView okBtn=(TextView)findViewById(R.id.nextBtn);
		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// thirdTab is set only by a level-3 pick and is cleared by every section click and
				// every level-1 or level-2 pick, so when it is not -1 group_list is the level-3
				// list it indexes.
				if(thirdTab==-1){
					toast.initToast("请选择专业");
				}else{
					String majorId=group_list.get(thirdTab).getItem_id();
					Intent in=new Intent(MajorChoosingActivity.this,ResearchDomain.class);
					in.putExtra("majorId",majorId);

					Log.v("debug","majorId "+majorId);
					MajorChoosingActivity.this.startActivity(in);
				}
			}
		});

	}

	/** The two-level major list picks the first two levels at once; the third is then picked here. */
	public void createMajorListButton(){
		findViewById(R.id.major_list_tv).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in=new Intent(MajorChoosingActivity.this,MajorListActivity.class);
				// With nothing picked yet, this extra is just a single space.
				in.putExtra("currentmajor",tab1Str+" "+tab2Str);
				MajorChoosingActivity.this.startActivityForResult(in,1);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// MajorListActivity saves the positions it returns in "majorMap"; they index the same list
		// (-1 when it was saved with nothing picked, which changes nothing here).
		SharedPreferences majorMap=getSharedPreferences("majorMap", MODE_PRIVATE);
		// requestCode is not checked, so any RESULT_OK qualifies; the list must have been fetched
		// and a child position saved.
		if(resultCode==RESULT_OK&&!majorJson.equals("")&&majorMap.getInt("childIndex",-1)!=-1){
			// Order matters: whichClicked(…,1) sets firstTab, which getTab2List needs, and
			// whichClicked(…,2) sets secondTab, which the section-3 guard and getTab3List need.
			createTabList(1);
			whichClicked(majorMap.getInt("fatherIndex",-1),1);
			createTabList(2);
			whichClicked(majorMap.getInt("childIndex",-1),2);
			// Runs the section-3 listener from createSection, which moves the underline and builds
			// the level-3 list under the restored choices.
			findViewById(R.id.section3).performClick();
		}
	}

	/**
	 * flag 1–3 picks which level to rebuild from majorJson; any other value keeps the current
	 * group_list but still attaches a new adapter.
	 */
	public void createTabList(int flag){
		ListView lv=(ListView)findViewById(R.id.domain_lv);
		if(flag==1){
            group_list=getTab1List();
		}else if(flag==2){
            group_list=getTab2List();
		}else if(flag==3){
            group_list=getTab3List();
		}
		adaptor =new DomainAdaptor(MajorChoosingActivity.this,group_list,MajorChoosingActivity.this,flag);

		lv.setAdapter(adaptor);

	}

	/**
	 * Called once, after a successful fetch. Each tab shows only its own underline, clears its
	 * level and the levels below, and rebuilds its list; tabs 2 and 3 show a toast instead while a
	 * higher level is unpicked.
	 */
	public void createSection(){
		final View line1=findViewById(R.id.line1);
		final View line2=findViewById(R.id.line2);
		final View line3=findViewById(R.id.line3);
		final TextView tab1_tv=(TextView)findViewById(R.id.section1);
		tab1_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				line1.setVisibility(View.VISIBLE);
				line2.setVisibility(View.GONE);
				line3.setVisibility(View.GONE);
                firstTab=-1;
                secondTab=-1;
                thirdTab=-1;
                createTabList(1);
			}
		});

		final TextView tab2_tv=(TextView)findViewById(R.id.section2);
		tab2_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                if(firstTab==-1){
                    toast.initToast("请先选择一级学科");
                }else{
                    line1.setVisibility(View.GONE);
                    line2.setVisibility(View.VISIBLE);
                    line3.setVisibility(View.GONE);
                    secondTab=-1;
                    thirdTab=-1;
                    createTabList(2);

                }

			}
		});

		final TextView tab3_tv=(TextView)findViewById(R.id.section3);
		tab3_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                if(firstTab==-1){
                    toast.initToast("请先选择一级学科");
                }else if(secondTab==-1){
                    toast.initToast("请先选择二级学科");
                }else{
                    line1.setVisibility(View.GONE);
                    line2.setVisibility(View.GONE);
                    line3.setVisibility(View.VISIBLE);
                    thirdTab=-1;
                    createTabList(3);
                }
			}
		});
	}

	/**
	 * position indexes the current group_list, which must be the list for flag's level. For
	 * example, picking position 2 at level 1 after position 0 unmarks item 0, marks item 2, sets
	 * firstTab to 2, clears the level-2 and level-3 names and indices, and shows "已选：" followed by
	 * item 2's name.
	 */
	public void whichClicked(int position,int flag){
		if (flag==1) {

			tab1Str=group_list.get(position).getItem_text();

			tab2Str="";
			tab3Str="";
			secondTab=-1;
			thirdTab=-1;

            // Unmarks the previous pick on this level so only one row shows as chosen.
            if(firstTab!=-1){
                group_list.get(firstTab).setIsChosen(0);
            }
			group_list.get(position).setIsChosen(1);
            firstTab=position;
            TextView subtitle = (TextView)findViewById(R.id.chosen_tv);
            subtitle.setText("已选：" + tab1Str);
            adaptor.notifyDataSetChanged();

			
		}else if(flag==2){
			tab2Str=group_list.get(position).getItem_text();

			tab3Str="";
			thirdTab=-1;

            if(secondTab!=-1){
                group_list.get(secondTab).setIsChosen(0);
            }
            group_list.get(position).setIsChosen(1);
            secondTab=position;
            TextView subtitle = (TextView)findViewById(R.id.chosen_tv);
            subtitle.setText("已选：" + tab1Str+" "+tab2Str);
            adaptor.notifyDataSetChanged();

            

			
		}else if(flag==3){
			tab3Str=group_list.get(position).getItem_text();

            if(thirdTab!=-1){
                group_list.get(thirdTab).setIsChosen(0);
            }
            group_list.get(position).setIsChosen(1);
            thirdTab=position;
            TextView subtitle = (TextView)findViewById(R.id.chosen_tv);
            subtitle.setText("已选：" + tab1Str+" "+tab2Str+" "+tab3Str);
            adaptor.notifyDataSetChanged();

            
		}
	}

    private void showProgressDialog(){
        progressDialog.showDialog();
        // Dismiss the dialog once the timeout has elapsed
        new Thread(){
            public void run(){
                long startTime=System.currentTimeMillis();
                long time;
                Boolean fresh=false;
                while(!fresh){
                    try{
                        Thread.sleep(200);
                        long endTime=System.currentTimeMillis();
                        time=endTime-startTime;
                        if(time<timeOutInterval){

                        }else{
                            progressDialog.dismissDialog();
                            fresh =true;
                        }
                    }catch(InterruptedException  e){
                        e.printStackTrace();
                    }
                }

            }
        }.start();
    }


    private void getMajorList(){
        majorJsonParser("/appcontroller/getMajorList");
    }

    public void majorJsonParser(final String url){
        // Bound to the main looper so the UI work below runs on the UI thread. what is 1 on
        // success, 2 when not logged in, -1 when the response is not valid JSON, and otherwise
        // stays 0 (for example returnType "error") and gets the generic failure toast. Only
        // success dismisses the dialog here; in the other cases the timer thread dismisses it.
        final Handler handler=new Handler(MajorChoosingActivity.this.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what==1){
                    createSection();
                    createTabList(1);
                    progressDialog.dismissDialog();
                }else if(msg.what==2){
                    toast.initToast("请登录学术圈");
                }
                else if(msg.what==(-1)){
                    toast.initToast("请检查网络连接");
                }
                else{
                    toast.initToast("获取学术圈失败");
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message=new Message();
                // Full URL is the webSite string resource followed by the given path, such as
                // "/appcontroller/getMajorList".
                String targetUrl=getResources().getString(R.string.webSite);
                targetUrl=targetUrl+url;
                String result=jsonHelper.GetJsonObject(targetUrl);

                try{
                    JSONObject object=new JSONObject(result);
                    String returnType=object.get("returnType").toString();
                    if(returnType.equals("success")){
                        message.what=1;
                        // majorJson is stored before sendMessage so the handler's createTabList(1)
                        // can read it.
                        majorJson=result;
                    }else if(returnType.equals("notLogin")){
                        message.what=2;
                        majorJson="";
                    }

                }catch(JSONException e){
                    e.printStackTrace();
                    message.what=(-1);
                    majorJson="";

                }
                handler.sendMessage(message);
            }
        }).start();

    }

    /**
     * Expects {"data":[{"id":…,"name":…},…]} and turns each entry into an unselected ListModel; on
     * a JSONException it returns whatever entries were parsed before it, possibly none.
     */
    private ArrayList<ListModel> getTab1List(){
        ArrayList<ListModel> returnList=new ArrayList<ListModel>();
        try{
            JSONObject dataObj=new JSONObject(majorJson);
            JSONArray dataArray=dataObj.getJSONArray("data");
            int arraySize=dataArray.length();
            for(int i=0;i<arraySize;i++){
                JSONObject oj= dataArray.getJSONObject(i);
                String id=oj.getString("id");
                String name=oj.getString("name");

               ListModel model=new ListModel();
                model.setIsChosen(0);
                model.setItem_id(id);
                model.setItem_text(name);
               returnList.add(model);
            }

        }catch(JSONException e){
            e.printStackTrace();
        }
        return returnList;
    }

    private ArrayList<ListModel> getTab2List(){
        ArrayList<ListModel> returnList=new ArrayList<ListModel>();
        try{
            JSONObject dataObj=new JSONObject(majorJson);
            JSONArray dataArray=dataObj.getJSONArray("data");

            // Takes the children of the first-level entry at firstTab, so firstTab must be set;
            // the section-2 guard ensures that.
            JSONObject lgroup1Oj= dataArray.getJSONObject(firstTab);
            JSONArray lgroup2Array=lgroup1Oj.getJSONArray("children");

            for(int j=0;j<lgroup2Array.length();j++){
                JSONObject lgroup2Oj=lgroup2Array.getJSONObject(j);
                String id=lgroup2Oj.getString("id");
                String name=lgroup2Oj.getString("name");

                ListModel model=new ListModel();
                model.setIsChosen(0);
                model.setItem_id(id);
                model.setItem_text(name);

                returnList.add(model);
            }

        }catch(JSONException e){
            e.printStackTrace();
        }
        return returnList;

    }

    private ArrayList<ListModel> getTab3List(){
        ArrayList<ListModel> returnList=new ArrayList<ListModel>();
        try{
            JSONObject dataObj=new JSONObject(majorJson);
            JSONArray dataArray=dataObj.getJSONArray("data");

            JSONObject lgroup1Oj= dataArray.getJSONObject(firstTab);
            JSONArray lgroup2Array=lgroup1Oj.getJSONArray("children");

            // Goes one level deeper with secondTab into the chosen second-level entry's
            // "children", giving the leaf majors whose ids the finish button sends.
            JSONObject lgroup2Oj=lgroup2Array.getJSONObject(secondTab);
            JSONArray lgroup3Array=lgroup2Oj.getJSONArray("children");
            for(int j=0;j<lgroup3Array.length();j++){
                JSONObject lgroup3Oj=lgroup3Array.getJSONObject(j);
                String id=lgroup3Oj.getString("id");
                String name=lgroup3Oj.getString("name");

                ListModel model=new ListModel();
                model.setIsChosen(0);
                model.setItem_id(id);
                model.setItem_text(name);

                returnList.add(model);
            }

        }catch(JSONException e){
            e.printStackTrace();
        }

        return returnList;
    }
}
