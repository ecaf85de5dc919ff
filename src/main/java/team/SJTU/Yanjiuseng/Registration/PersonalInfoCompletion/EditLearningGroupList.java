/*
 * Lets the user choose one learning group through four cascading levels and save it into one of
 * three slots. onCreate reads the slot's current ids, shows a progress dialog and fetches the
 * group tree on a background thread. A Handler then builds the four section tabs and the first
 * list. Each tab rebuilds the shown list from the stored JSON by walking "children" with the
 * indexes picked on earlier levels, and whichClicked records a pick at a given level. Saving
 * deletes the slot's old association, then adds the new one, and returns the result only after the
 * add succeeds.
 */
package team.SJTU.Yanjiuseng.Registration.PersonalInfoCompletion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.yuntongxun.kitsdk.ui.InviteFriendHelper.ContactJsonHelper;
import com.yuntongxun.kitsdk.ui.InviteFriendHelper.CustomToast;
import com.yuntongxun.kitsdk.ui.PersonalInfo.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.MeTab.MeModel.ListModel;
import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.Registration.PersonalInfoAdaptor.Regi_GroupAdaptor;

public class EditLearningGroupList extends Activity
{
	private Regi_GroupAdaptor adaptor;
    private String fatherLGroup="";
    private String childLGroup="";
    private ArrayList fatherList = new ArrayList();
    private ArrayList fatherNameList = new ArrayList();
    private String childID="";
    private HashMap<String,String> ID_Name=new HashMap<String,String>();
    private HashMap<String,String> Name_ID=new HashMap<String,String>();
    private HashMap<String,String> fatherChildMap = new HashMap<String,String>();
    private boolean canAddAssociation = false;
    private volatile boolean deleteFinished = false;
    
	private ContactJsonHelper jsonHelper = new ContactJsonHelper(this);
	private CustomToast toast = new CustomToast(this);
	
	private String tab1Str="";
	private String tab2Str="";
	private String tab3Str="";
	private String tab4Str="";
	/**
	 * Positions picked on levels one to four, or -1 when that level has no pick. Each index only
	 * has meaning together with the ones before it, because the getTabNList methods use them in
	 * order to walk the tree.
	 */
	private int firstTab=-1;
	private int secondTab=-1;
	private int thirdTab=-1;
	private int fourthTab=-1;
	/**
	 * Slot index from the caller: 0, 1 or 2 selects ID1, ID2 or ID3 in the save handler. It is -1
	 * when the extra is absent.
	 */
	private int whichClicked=-1;
	/**
	 * Raw reply of the list request. The background thread writes it before queuing the success
	 * message, so the main thread reads it only after that message is handled.
	 */
	private String groupJson="";
	/**
	 * Rows currently shown. Positions passed to whichClicked index into this list, and each
	 * rebuild replaces it, so earlier isChosen flags are lost.
	 */
	private ArrayList<ListModel> group_list=new ArrayList<ListModel>();
	
	private boolean getAssoFinished=false;
	private volatile boolean addAssoFinished=false;
	private volatile boolean addAssoSucceeded=false;
	private boolean deleteAssoFinished=false;
    
    /**
     * Ids already held in the three slots, where "-1" marks an empty slot. onCreate overwrites
     * them from the intent extras.
     */
    private String ID1 = "-1";
    private String ID2 = "-1";
    private String ID3 = "-1";
    
    private CustomProgressDialog progressDialog = new CustomProgressDialog(this,"正在获取学会列表","请稍后.......",true,true);
    /**
     * Milliseconds before the progress dialog is closed by the timer: 10000, so about ten seconds.
     */
    private int timeOutInterval = 10000;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_learning_group_list);
		
		Intent intent = getIntent();
		ID1 = intent.getStringExtra("ID1");
		ID2 = intent.getStringExtra("ID2");
		ID3 = intent.getStringExtra("ID3");
		whichClicked = intent.getIntExtra("whichClicked",-1);
		Log.v("debug","ID1 "+ID1);
		Log.v("debug","ID2 "+ID2);
		Log.v("debug","ID3 "+ID3);
		Log.v("debug","whichClicked "+whichClicked);
		
		// The buttons are wired before the list arrives. Saving before a level-four pick only
		// shows a toast, because fourthTab is still -1.
		createBackButton();
		createSaveButton();
		showProgressDialog();
		
		getAssociationList();
	}
	
	private void showProgressDialog()
	{
		progressDialog.showDialog();
		
		// Dismiss the dialog once the timeout has elapsed
		new Thread()
		{
			public void run() 
			{
				// Checks every 200 ms. With the 10000 ms limit it wakes about 50 times, then
				// dismisses the dialog without checking whether the list handler already did.
				long startTime = System.currentTimeMillis();
				Boolean freshCountDown=false;
				
				while(!freshCountDown)
				{	
					try 
					{
						Thread.sleep(200);
						long endTime = System.currentTimeMillis();
						long time = endTime - startTime;
						if(time<timeOutInterval)
							continue;
						
						progressDialog.dismissDialog();
						freshCountDown=true;
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	public void createBackButton()
	{
		ImageView backBtn=(ImageView) findViewById(R.id.backbtn);
		backBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent=new Intent();
				// Back returns RESULT_CANCELED with an empty intent, so the caller gets no
				// selection extras.
				setResult(RESULT_CANCELED,intent);
				
				finish();
			}
		});
	}
	
	public void createSaveButton()
	{
		TextView saveBtn=(TextView) findViewById(R.id.save_btn);
		saveBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// fourthTab is set only by a level-four pick and is reset by every tab click and
				// every pick on a shallower level. A save therefore needs a row picked on the
				// level-four list now shown.
				if(fourthTab==-1)
				{
					toast.initToast("请选择学会");
				}
				else
				{
					// A non-negative fourthTab means group_list currently holds level-four rows,
					// so this index is in range.
					String id = group_list.get(fourthTab).getItem_id();
					
					// All three slots are checked, including the one being replaced. Picking the
					// slot's own current group again is therefore rejected as well.
					if(id.equals(ID1)||id.equals(ID2)||id.equals(ID3))
					{
						toast.initToast("该学会已经被选择");
					}
					else
					{
						// The result is built from the picks at the time of the click. The add
						// reply handler returns it when the association was added.
						Intent intent=new Intent();
						intent.putExtra("fatherGroup", tab1Str+" "+tab2Str);
						intent.putExtra("childGroup", tab3Str+" "+tab4Str);
						intent.putExtra("group_id", id);
						intent.putExtra("whichClicked", whichClicked);
						// "fatherGroup" joins the first two level names
						// and "childGroup" the last two, each pair separated by one space.
						
						// Remove the previously chosen association in this slot, if any. The
						// delete reply handler then adds the new one, so the old association is
						// removed before the new one is added.
						deleteFinished=false;
						// Slot 0 pairs with ID1, slot 1 with ID2 and slot 2 with ID3. An empty
						// slot ("-1") or an unmatched slot index skips the delete and goes
						// straight to the add.
						if(whichClicked==0&&!ID1.equals("-1"))
						{
							deleteUserAssociation(ID1,id,intent);
						}
						else if(whichClicked==1&&!ID2.equals("-1"))
						{
							deleteUserAssociation(ID2,id,intent);
						}
						else if(whichClicked==2&&!ID3.equals("-1"))
						{
							deleteUserAssociation(ID3,id,intent);
						}
						else
						{
							deleteFinished=true;
							addUserAssociation(id,intent);
						}
					}
				}
			}
		});
	}
	
	public void createSection()
	{
		// Prepare the section line
		final View line1=findViewById(R.id.line1);
		final View line2=findViewById(R.id.line2);
		final View line3=findViewById(R.id.line3);
		final View line4=findViewById(R.id.line4);
		
		// Create the section
		TextView tab1_tv=(TextView) findViewById(R.id.section1);
		tab1_tv.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Tab one is always reachable. It clears all four indexes but keeps the tab
				// strings, so the subtitle shows the old path until a new pick is made.
				line1.setVisibility(View.VISIBLE);
				line2.setVisibility(View.GONE);
				line3.setVisibility(View.GONE);
				line4.setVisibility(View.GONE);

				firstTab=-1;
				secondTab=-1;
				thirdTab=-1;
				fourthTab=-1;
				
				createTabList(1);
			}
		});
		
		TextView tab2_tv=(TextView) findViewById(R.id.section2);
		tab2_tv.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Each deeper tab needs every earlier level to have a pick. It keeps those picks
				// and clears only its own level and the deeper ones.
				if(firstTab==-1)
				{
					toast.initToast("请先选择学会地域");
				}
				else
				{
					line1.setVisibility(View.GONE);
					line2.setVisibility(View.VISIBLE);
					line3.setVisibility(View.GONE);
					line4.setVisibility(View.GONE);
					
					secondTab=-1;
					thirdTab=-1;
					fourthTab=-1;
					
					createTabList(2);
				}
			}
		});
		
		TextView tab3_tv=(TextView) findViewById(R.id.section3);
		tab3_tv.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(firstTab==-1)
				{
					toast.initToast("请先选择学会地域");
				}
				else if(secondTab==-1)
				{
					toast.initToast("请先选择学会类型");
				}
				else
				{
					line1.setVisibility(View.GONE);
					line2.setVisibility(View.GONE);
					line3.setVisibility(View.VISIBLE);
					line4.setVisibility(View.GONE);
					
					thirdTab = -1;
					fourthTab = -1;
					
					createTabList(3);
				}
			}
		});
		
		TextView tab4_tv=(TextView) findViewById(R.id.section4);
		tab4_tv.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(firstTab==-1)
				{
					toast.initToast("请先选择学会地域");
				}
				else if(secondTab==-1)
				{
					toast.initToast("请先选择学会类型");
				}
				else if(thirdTab==-1)
				{
					toast.initToast("请先选择一级学会");
				}
				else
				{
					line1.setVisibility(View.GONE);
					line2.setVisibility(View.GONE);
					line3.setVisibility(View.GONE);
					line4.setVisibility(View.VISIBLE);
					
					fourthTab=-1;
					
					createTabList(4);
				}
			}
		});
	}
	
	public void createTabList(int flag)
	{
		// The list is rebuilt from groupJson on every call. A flag outside 1 to 4 leaves
		// group_list unchanged but still creates a new adaptor for it.
		ListView lv=(ListView) findViewById(R.id.group_lv);
		
		if(flag==1)
		{
			group_list=getTab1List();
		}
		else if(flag==2)
		{
			group_list=getTab2List();
		}
		else if(flag==3)
		{
			group_list=getTab3List();
		}
		else if(flag==4)
		{
			group_list=getTab4List();
		}
		
		// The adaptor gets the same level number that whichClicked takes as its flag.
		adaptor = new Regi_GroupAdaptor(this,group_list,this,flag);
		lv.setAdapter(adaptor);
	}
	
	private ArrayList<ListModel> getTab1List()
	{	
		ArrayList<ListModel> returnList = new ArrayList<ListModel>();
		
		try
		{
			// Expects {"data":[{"id","name","children":[...]}]}, with the same shape at every
			// level. An empty or unparsable groupJson gives an empty list. A bad entry stops the
			// loop and keeps the rows read before it.
			JSONArray dataArray = new JSONObject(groupJson).getJSONArray("data");
			
			int arraySize = dataArray.length();
			for(int i=0;i<arraySize;i++)
			{
				JSONObject oj = dataArray.getJSONObject(i);
				
				String id = oj.getString("id");
				String name = oj.getString("name");
				
				ListModel model = new ListModel();
				model.setIsChosen(0);
				model.setItem_id(id);
				model.setItem_text(name);
				
				returnList.add(model);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return returnList;
	}
	
	private ArrayList<ListModel> getTab2List()
	{	
		ArrayList<ListModel> returnList = new ArrayList<ListModel>();
		
		try
		{
			JSONArray dataArray = new JSONObject(groupJson).getJSONArray("data");
			
			// Level two lists data[firstTab].children. For example, firstTab = 2 reads the
			// children of the third top-level entry.
			JSONArray lgroup2Array = dataArray.getJSONObject(firstTab).getJSONArray("children");

			for(int j=0;j<lgroup2Array.length();j++)
			{
				JSONObject lgroup2Oj = lgroup2Array.getJSONObject(j);
				
				String id = lgroup2Oj.getString("id");
				String name = lgroup2Oj.getString("name");
				
				ListModel model = new ListModel();
				model.setIsChosen(0);
				model.setItem_id(id);
				model.setItem_text(name);
				
				returnList.add(model);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return returnList;
	}
	
	private ArrayList<ListModel> getTab3List()
	{	
		ArrayList<ListModel> returnList = new ArrayList<ListModel>();
		
		try
		{
			JSONArray dataArray = new JSONObject(groupJson).getJSONArray("data");
			
			JSONArray lgroup2Array = dataArray.getJSONObject(firstTab).getJSONArray("children");
			
			// The walk goes one level deeper with secondTab. For example, firstTab = 2 and
			// secondTab = 0 list data[2].children[0].children.
			JSONArray lgroup3Array = lgroup2Array.getJSONObject(secondTab).getJSONArray("children");
			
			for(int j=0;j<lgroup3Array.length();j++)
			{
				JSONObject lgroup3Oj = lgroup3Array.getJSONObject(j);
				
				String id = lgroup3Oj.getString("id");
				String name = lgroup3Oj.getString("name");
				
				ListModel model = new ListModel();
				model.setIsChosen(0);
				model.setItem_id(id);
				model.setItem_text(name);
				
				returnList.add(model);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return returnList;
	}
	
	private ArrayList<ListModel> getTab4List()
	{	
		ArrayList<ListModel> returnList = new ArrayList<ListModel>();
		
		try
		{
			JSONObject object=new JSONObject(groupJson);
			JSONArray dataArray = object.getJSONArray("data");
			
			JSONObject tab1Obj=dataArray.getJSONObject(firstTab);
			JSONArray lgroup2Array = tab1Obj.getJSONArray("children");
			
			JSONObject tab2Obj=lgroup2Array.getJSONObject(secondTab);
			JSONArray lgroup3Array = tab2Obj.getJSONArray("children");
			
			// The full path is data[firstTab].children[secondTab].children[thirdTab].children. An
			// index beyond an array raises JSONException, which returns whatever rows were already
			// read.
			JSONArray lgroup4Array = lgroup3Array.getJSONObject(thirdTab).getJSONArray("children");
			
			for(int j=0;j<lgroup4Array.length();j++)
			{
				JSONObject lgroup4Oj = lgroup4Array.getJSONObject(j);
				
				String id = lgroup4Oj.getString("id");
				String name = lgroup4Oj.getString("name");
				
				ListModel model = new ListModel();
				model.setIsChosen(0);
				model.setItem_id(id);
				model.setItem_text(name);
				
				returnList.add(model);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return returnList;
	}
	
	/**
	 * Records a pick at level flag. It clears the names and indexes of deeper levels, moves the
	 * isChosen mark from the old row to the new one, shows the path so far and refreshes the list.
	 * For example, flag 2 at position 3 sets secondTab to 3, resets thirdTab and fourthTab, and
	 * the subtitle shows tab1Str, a space, then tab2Str.
	 */
	public void whichClicked(int position, int flag)
	{
		if(flag==1)
		{
			tab1Str=group_list.get(position).getItem_text();
			tab2Str="";
			tab3Str="";
			tab4Str="";
			
			secondTab=-1;
			thirdTab=-1;
			fourthTab=-1;
			
			// The old index always refers to the list now shown. Any tab click that rebuilds this
			// level also resets the index to -1 first.
			if(firstTab!=-1)
			{
				group_list.get(firstTab).setIsChosen(0);
			}
			group_list.get(position).setIsChosen(1);
			firstTab=position;
			
			TextView subtitle=(TextView) findViewById(R.id.chosen_tv);
			subtitle.setText("已选："+tab1Str);
			
			adaptor.notifyDataSetChanged();
		}
		else if(flag==2)
		{
			tab2Str=group_list.get(position).getItem_text();
			tab3Str="";
			tab4Str="";
			
			thirdTab=-1;
			fourthTab=-1;
			
			if(secondTab!=-1)
			{
				group_list.get(secondTab).setIsChosen(0);
			}
			group_list.get(position).setIsChosen(1);
			secondTab=position;
			
			TextView subtitle=(TextView) findViewById(R.id.chosen_tv);
			subtitle.setText("已选："+tab1Str+" "+tab2Str);
			
			adaptor.notifyDataSetChanged();
		}
		else if(flag==3)
		{
			tab3Str=group_list.get(position).getItem_text();
			tab4Str="";
			
			fourthTab=-1;
			
			if(thirdTab!=-1)
			{
				group_list.get(thirdTab).setIsChosen(0);
			}
			group_list.get(position).setIsChosen(1);
			thirdTab=position;
			
			TextView subtitle=(TextView) findViewById(R.id.chosen_tv);
			subtitle.setText("已选："+tab1Str+" "+tab2Str+" "+tab3Str);
			
			adaptor.notifyDataSetChanged();
		}
		else if(flag==4)
		{
			tab4Str=group_list.get(position).getItem_text();
			
			if(fourthTab!=-1)
			{
				group_list.get(fourthTab).setIsChosen(0);
			}
			group_list.get(position).setIsChosen(1);
			fourthTab=position;
			
			TextView subtitle=(TextView) findViewById(R.id.chosen_tv);
			subtitle.setText("已选："+tab1Str+" "+tab2Str+" "+tab3Str+" "+tab4Str);
			
			adaptor.notifyDataSetChanged();
		}
	}

	private void getAssociationList()
	{
		
		// Built on the calling thread (the main thread in onCreate), so handleMessage runs where
		// views may be changed.
		final Handler handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				
				// Only success builds the tabs and closes the dialog here. For the other replies
				// the dialog stays open until the timer closes it.
				if(msg.what==1)
				{
					createSection();
					createTabList(1);
					progressDialog.dismissDialog();
				}
				else if(msg.what==2)
				{
					toast.initToast("请登陆学术圈");
				}
				else if(msg.what<0)
				{
					toast.initToast("获取学会列表失败");
				}
			}
		};	
		new Thread(new Runnable() 
		{			
			public void run() 
			{
				// what starts at 0. A returnType other than "success" or "notLogin" leaves it at
				// 0, and the handler then takes no branch.
				Message message = new Message();
				
				String targetUrl=getResources().getString(R.string.webSite);
				targetUrl += "/appcontroller/getAssociationList";
				
				String result = jsonHelper.GetJsonObject(targetUrl);
				Log.v("debug", "result "+result);
				
				try
				{
					// The reply must be a JSON object with a returnType key. A missing key or text
					// that is not JSON becomes what = -1.
					String returnType = new JSONObject(result).get("returnType").toString();
					
					if(returnType.equals("success"))
					{
						message.what=1;
						groupJson = result;
					}
					else if(returnType.equals("notLogin"))
					{
						message.what=2;
						groupJson="";
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					message.what=-1;
					groupJson="";
				}

				getAssoFinished=true;
				handler.sendMessage(message);
			}
		}).start();
	}
	
	/**
	 * The add request runs on a background thread, and the handler built here receives its reply.
	 * On success the handler returns the intent built at click time.
	 */
	private void addUserAssociation(final String id, final Intent result)
	{
		addAssoFinished=false;
		addAssoSucceeded=false;
		final Handler handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				
				// Only a successful add ends the activity. Any other reply leaves the user on the
				// page to try again.
				if(msg.what==1)
				{
					setResult(RESULT_OK,result);
					
					finish();
				}
				else if(msg.what==2)
				{
					toast.initToast("请登陆学术圈");
				}
				else if(msg.what==-1)
				{
					toast.initToast("请检查网络连接");
				}
				else if(msg.what<0)
				{
					toast.initToast("获取职称列表失败");
				}
			}
		};
		
		new Thread(new Runnable()
		{
			public void run() 
			{
				Message message = new Message();
				
				Log.v("debug", "id "+id);
				String targetUrl=getResources().getString(R.string.webSite);
				targetUrl+="/appcontroller/addUserAssociation?id="+id;
				
				String result = jsonHelper.GetJsonObject(targetUrl);
				
				try
				{
					String returnType = new JSONObject(result).get("returnType").toString();
					
					if(returnType.equals("success"))
					{
						message.what=1;
					}
					else if(returnType.equals("notLogin"))
					{
						message.what=2;
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					message.what=-1;
				}
				
				// Both flags are written before the message is queued.
				addAssoSucceeded=message.what==1;
				addAssoFinished=true;
				handler.sendMessage(message);
			}
		}).start();
	}
	
	/**
	 * id is the slot's old association to remove, and addID is the new one to add once the delete
	 * reply arrives. result is passed through unchanged to addUserAssociation.
	 */
	private void deleteUserAssociation(final String id, final String addID, final Intent result)
	{
		// This Handler is created from the save click on the main thread, so the chained add also
		// starts from the main thread.
		final Handler handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				
				// A successful delete shows no toast and simply falls through to the add.
				if(msg.what==1)
				{
				}
				else if(msg.what==2)
				{
					toast.initToast("请登陆学术圈");
				}
				else if(msg.what==-1)
				{
					toast.initToast("请检查网络连接");
				}
				else if(msg.what<0)
				{
					toast.initToast("获取职称列表失败");
				}
				// The new association is added whatever the delete reply was.
				addUserAssociation(addID,result);
			}
		};
		
		new Thread(new Runnable()
		{
			public void run() 
			{
				Message message = new Message();
				
				Log.v("debug", "id "+id);
				String targetUrl=getResources().getString(R.string.webSite);
				targetUrl+="/appcontroller/deleteUserAssociation?id="+id;
				
				String result = jsonHelper.GetJsonObject(targetUrl);
				
				try
				{
					String returnType = new JSONObject(result).get("returnType").toString();
					
					if(returnType.equals("success"))
					{
						message.what=1;
					}
					else if(returnType.equals("notLogin"))
					{
						message.what=2;
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					message.what=-1;
				}
				
				// deleteFinished is set only after the result message is queued.
				handler.sendMessage(message);
				deleteFinished=true;
			}
		}).start();
	}

}
