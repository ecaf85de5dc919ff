/*
 * Lets the user edit a list of research directions, stored in a private file as '#'-terminated
 * "parent child" entries, with a placeholder row kept last for adding more. Creating the view
 * loads that list into a ListView and, on a background thread, fetches a name-to-ID map of child
 * directions for the user's major. Tapping a row writes its position to private files and swaps in
 * EditResearchChoosing. A back-stack listener then reads the chosen text from "updatedResearch",
 * puts it into that row, saves the file and rebuilds the list. Save maps each row to an ID, posts
 * them with the stored cookie, and on success persists the list and pops back.
 */
package team.SJTU.Yanjiuseng.MeTab.PersonalInfoEditor;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.R;

public class EditResearch extends Fragment{
	private View editResearchView;
	private ResearchAdapter researchAdapter;
	
	// concurrent, so the save thread sees what the list thread puts
	private Map<String, String> directionIDMap = new ConcurrentHashMap<String, String>();
	/**
	 * Holds the ID strings for the current rows. It is rebuilt by getKeywordIDList before each
	 * POST.
	 */
	private ArrayList keywordIDList = new ArrayList();
	/**
	 * The same list object is handed to the adapter, so edits here show after
	 * notifyDataSetChanged. Rows are "parent child" split at the first space.
	 */
	private ArrayList researchList = new ArrayList();
	/**
	 * -1 means no row shows the delete and cancel buttons.
	 */
	private int longClickPosition = -1;
	/**
	 * These two flags are set when this fragment leaves through its own back or save action, so
	 * the back-stack listener skips reloading on that pop.
	 */
	private boolean fragmentBack = false;
	private boolean fragmentSave = false;
	private String cookieStr = "";
	private String directions = "";
	/**
	 * Built once at field initialisation so the same instance can be removed and re-added. Its
	 * body only runs later, when getActivity is available.
	 */
	private OnBackStackChangedListener backStackListener = getListener();
	
	/**
	 * Binds to the looper of the thread that constructs the fragment. The adapter's delete and
	 * cancel buttons send what 1 here to redraw the list.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			//收到更新列表的信号时更新
			if(msg.what == 1){
				researchAdapter.notifyDataSetChanged();
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		editResearchView = inflater.inflate(R.layout.edit_research, container, false);
		
		createBackButton();
		createSaveButton();
		// The list must be loaded before createFatherList wraps researchList in the adapter.
		loadingResearchMap("ResearchMap");
		createFatherList();
		//获取所有研究方向和ID的对应关系
		getDirectionList();
		
		return editResearchView;
	}
	
	@Override
	public void onDestroy() {
		// Unregisters the listener so back-stack changes after destruction no longer reach this
		// fragment.
		getFragmentManager().removeOnBackStackChangedListener(backStackListener);
		super.onDestroy();
	}
	
	public void createBackButton(){
		Button backBtn = (Button) editResearchView.findViewById(R.id.edit_research_backBtn);
		backBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// Emptying ResearchMap means a later loadingResearchMap finds no entries, only the
				// placeholder.
				fragmentBack = true;
				write("isBackFromSubject", "T");
				write("ResearchMap", "");
				getFragmentManager().popBackStack();
			}
		});
	}
	
	public void  createSaveButton(){
		Button saveBtn = (Button) editResearchView.findViewById(R.id.edit_research_saveBtn);
		saveBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// The map is filled by getDirectionList's thread. Until it is, no row could be
				// turned into an ID, so save is refused.
				if(directionIDMap.isEmpty()){
					initToast("获取研究方向失败");
					return;
				}
				changeUserDirections();
			}
		});
	}
	
	private void getCookie(){
		cookieStr = getActivity().getSharedPreferences("cookieStore", Context.MODE_PRIVATE).getString("cookie", "");
	}
	
	public void changeUserDirections()
	{	
		//Handler负责处理返回消息
		Handler handler = new Handler(){
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				// A screen left before the reply has nothing left to close.
				if (getActivity() == null) {
					return;
				}
				// Success sets fragmentSave before popping, so the listener does not run its
				// reload. A returnType other than success or notLogin leaves what at 0, which no
				// branch handles.
				if(msg.what == 1){
					fragmentSave = true;
					write("isBackFromSubject", "F");
					saveNewResearchMap("ResearchMap");
					getFragmentManager().popBackStack();
				}
				else if(msg.what == 2){
					initToast("请登陆学术圈");
				}
				else if(msg.what < 0){
					initToast("登陆失败");
				}
			}
		};
		
		new Thread(new Runnable(){
			public void run(){
				//将POST返回的结果封装到message中
				Message message = new Message();  
				
				String result = null;
				try {
					// getPOSTString catches network errors itself and returns "". new
					// JSONObject("") then throws, so a failed request ends as what -1.
					result = getPOSTString();
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				
				/*获取POST到的JSON对象，根据returnType的类型分类*/
				String returnType;
				try {
					// get throws JSONException when the reply has no returnType key, which also
					// gives -1.
					returnType = new JSONObject(result).get("returnType").toString();
					if(returnType.equals("success")){
						message.what = 1;
					}
					else if(returnType.equals("notLogin")){
						message.what = 2;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.what = -1;
				}
				// The reply is handled on the thread that called changeUserDirections, the click's
				// UI thread.
				handler.sendMessage(message); 
			}
		}).start();	
	}
	
	//往网站提交研究方向
	private String getPOSTString() throws UnsupportedEncodingException
	{
		//从SharedPreference获取cookie信息
		getCookie();
		// The endpoint is the webSite string resource with the path appended.
		String targetUrl = getResources().getString(R.string.webSite);
		targetUrl += "/appcontroller/changeUserDirections";	  	
    	DefaultHttpClient httpclient = new DefaultHttpClient();  
    	
        HttpPost httppost = new HttpPost(targetUrl);    
        
        //想网站提交的参数
        getPOSTPara();
        // directions has just been rebuilt by getPOSTPara, which has to run before the form field
        // is built.
        List <NameValuePair> valuePairs = new ArrayList<NameValuePair>();
        valuePairs.add(new BasicNameValuePair("directions", directions));
        
        StringBuilder sb = new StringBuilder();
        try  
        {	//设置Cookie字符串
        	// The cookie is sent as stored; with none stored it is the empty default from
        	// getCookie.
        	httppost.setHeader("Cookie", cookieStr);
            HttpEntity entity = new UrlEncodedFormEntity(valuePairs, HTTP.UTF_8);
            httppost.setEntity(entity);  
  
            // This blocking call is why the method runs on a worker thread.
            HttpResponse response = httpclient.execute(httppost);  
  
            HttpEntity result = response.getEntity();  
  
            if (result != null)  
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(result.getContent()));  
  
                String line = null;  
                //以下内容不应该在UI线程执行  
                try
                {
                    while ((line = reader.readLine()) != null)   
                    {
                        // Each line gets a trailing newline, which JSON parsing ignores as
                        // whitespace.
                        sb.append(line + "\n");  
                    }  
                }
                finally
                {
                    reader.close();  
                }
            } 
            
  
        }   
        catch (UnsupportedEncodingException e)   
        {  
            e.printStackTrace();  
        } 
        catch (ClientProtocolException e)
        {
        	e.printStackTrace();
        } catch (IOException e)
        {
        	e.printStackTrace();
        }
		
        // Whatever was read is returned, or "" when an exception stopped the read.
        return sb.toString();
	}
	
	//研究方向修改完后找到方向对应的IDlist
	private void getKeywordIDList()
	{
		// Clearing keeps repeated saves from adding the same IDs twice.
		keywordIDList.clear();
		for(int i = 0; i < researchList.size(); i ++)
		{
			// The child name is the text after the first space: "A B" gives "B". With no space,
			// indexOf is -1 and substring(0) keeps the whole text.
			int spaceIndex = researchList.get(i).toString().indexOf(" ");
			String childResearch = researchList.get(i).toString().substring(spaceIndex + 1);
			//排除最后一个无用的方向
			if(!childResearch.startsWith("点击添加"))
			{
				// Names missing from the server's map are dropped silently, so such rows post no
				// ID.
				String id = directionIDMap.get(childResearch);
				if(id != null)
					keywordIDList.add(id);
			}
		}
	}
	//将研究方向ID拼接成JSON数组字符串，如[{"id":"50"},{"id":"100"}]
	private void getPOSTPara()
	{
		getKeywordIDList();
		// Reset so a second save does not append to the previous string.
		directions = "";
		directions += "[";
		for(int i = 0; i < keywordIDList.size(); i++)
		{
			String item = keywordIDList.get(i).toString();
			// Example: IDs "50" and "100" give [{"id":"50"},{"id":"100"}]. The comma is added only
			// after items that are not last by index.
			if(!item.equals(" "))
			{
				directions += "{\"id\":\"" + item + "\"}";
				if(i < keywordIDList.size() - 1)
				    directions += ",";
			}
		}
		directions  += "]";
	}
	
	public void getDirectionList(){
		//Handler负责处理返回消息
		Handler handler = new Handler(){
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				if(msg.what == 1){
					//获取研究方向和ID成功
				}
				else if(msg.what < 0){
					initToast("获取研究方向失败");
				}
			}
		};
		
		new Thread(new Runnable(){
			public void run(){
				//将GET返回的结果封装到message中
				Message message = new Message();  
				
				// Runs on the worker thread. A network failure returns "", which fails parsing
				// below.
				String result = getDirectionIDJSON();
				/*解析返回的JSON对象，记录每个子方向名称与ID的对应关系*/
				try {
					// Expected shape: {"data":[{"children":[{"id":..,"name":..}]}]}. Only children
					// are recorded, and a repeated child name keeps the last ID seen.
					JSONObject directionListOj = new JSONObject(result);
					JSONArray directionListJsonArray = directionListOj.getJSONArray("data");
					int arraySize = directionListJsonArray.length();
					for(int i = 0; i < arraySize; i++)
					{	
						JSONObject directionJsonOj = directionListJsonArray.getJSONObject(i);
						JSONArray directionChildrenJsonArray = directionJsonOj.getJSONArray("children");
						
						for(int j = 0; j < directionChildrenJsonArray.length(); j ++)
						{
							JSONObject childOj = directionChildrenJsonArray.getJSONObject(j);
							String childID = childOj.getString("id");
							String childName = childOj.getString("name");
							directionIDMap.put(childName, childID);
						}
						
					}
					
					// Entries put before a parse error stay in the map even though what becomes
					// -1.
					message.what = 1;
					
				} catch (JSONException e) {
					e.printStackTrace();
					message.what = -1;
				}
				handler.sendMessage(message); 
			}
		}).start();	
	}
	
	private String getDirectionIDJSON()
	{
		//从本地获取用户所属专业
		String subjectID = read("subjectID");
		String targetUrl = getResources().getString(R.string.webSite);
		// subjectID comes from a private file. If the file is missing, read gives "" and majorId
		// is sent empty.
		targetUrl += "/appcontroller/getDirectionList?majorId=" + subjectID;
    	DefaultHttpClient httpclient = new DefaultHttpClient();  	
        HttpGet httpget = new HttpGet(targetUrl);    
        
        StringBuilder sb = new StringBuilder();
        try  
        {	
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity result = response.getEntity();
  
            if (result != null)  
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(result.getContent()));  
  
                String line = null;  
                /*以下内容不应该在UI线程执行*/
                try
                {
                    while ((line = reader.readLine()) != null)   
                    {
                        sb.append(line + "\n");  
                    }  
                }
                finally
                {
                    reader.close();  
                }
            } 
        }   
        catch (IOException e)   
        {  
            e.printStackTrace();  
        } 
		
        return sb.toString();
	}
	
	public void loadingResearchMap(String fileName){
		// Each saved entry ends with '#', and split drops the trailing empty piece. A missing or
		// emptied file reads as "", which splits to one empty piece: that is no entry.
		String[] researchArray = read(fileName).split("#");
		for(int i=0; i<researchArray.length; i++){
			if(!researchArray[i].equals(""))
			researchList.add(researchArray[i]);
		}
		// The placeholder is appended after the saved rows, so it starts out last.
		researchList.add("点击添加新的研究方向");
	}
	
	//保存修改后的研究方向列表到本地
	private void saveNewResearchMap(String fileName){
		FileOutputStream fos;
		try {
			// MODE_PRIVATE overwrites the file. Each real row is written with a trailing '#', the
			// format loadingResearchMap splits on.
			fos = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
			for(int i = 0; i < researchList.size(); i++){
				if(!(researchList.get(i).toString().equals("点击添加新的研究方向"))){
					fos.write((researchList.get(i).toString()+"#").getBytes());
				}
			}
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void createFatherList(){
		ListView lv = (ListView) editResearchView.findViewById(R.id.edit_research_list);
		
		// A fresh adapter over the same researchList is made each time this runs, including from
		// the back-stack listener.
		researchAdapter = new ResearchAdapter(getActivity(), researchList);
		
		lv.setAdapter(researchAdapter);
		lv.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long id) {
				
					// Tapping any row dismisses a pending delete prompt.
					longClickPosition = -1;
				
					// The position is stored as text so the listener can parse it after the
					// chooser closes.
					write("researchListPosition", position+"");
					
					int spaceIndex = researchList.get(position).toString().indexOf(" ");
					// A row without a space, such as the placeholder, writes no fatherResearch,
					// leaving the previous value in that file.
					if(spaceIndex!=-1){
						String fatherResearch = researchList.get(position).toString().substring(0, spaceIndex);
						write("fatherResearch", fatherResearch);
					}
					//跳转至选择界面前，创建一个监听事件，监听fragment退栈的事件，以决定是否更新研究方向列表的内容
					FragmentManager fm = getFragmentManager();
					// The same listener is registered once, however often rows are clicked.
					fm.removeOnBackStackChangedListener(backStackListener);
					// Removing first makes the add idempotent, so repeated taps never register the
					// listener twice.
					fm.addOnBackStackChangedListener(backStackListener);
					
					FragmentTransaction ft = fm.beginTransaction();
					EditResearchChoosing edit_res_choosing = new EditResearchChoosing();

					ft.replace(R.id.edit_research_layout, edit_res_choosing);
					// Adding to the back stack is what lets the chooser's pop trigger the
					// listener.
					ft.addToBackStack("tag");
					ft.commit();
			}
		});
		lv.setOnItemLongClickListener(new OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id){
				// Only this position shows the delete and cancel controls on the next redraw.
				longClickPosition = position;
				researchAdapter.notifyDataSetChanged();
				return false;
			}
		});
	}
	
	//监听事件，监听fragment退栈的事件，以决定是否更新研究方向列表的内容
	private OnBackStackChangedListener getListener(){
		OnBackStackChangedListener result = new OnBackStackChangedListener(){
			public void onBackStackChanged(){
				// The listener runs on every back-stack change, pushes included, unless this
				// fragment itself is leaving.
				if(!fragmentBack && !fragmentSave){
					createBackButton();
					createSaveButton();
					
					String positionStr = read("researchListPosition");
					// parseInt needs the position written by a prior row tap. An empty file would
					// throw NumberFormatException.
					int position = Integer.parseInt(positionStr);									
					
					String updatedResearch = read("updatedResearch");
					if(!(updatedResearch.equals(""))){
						researchList.set(position, updatedResearch);
						
						// Filling the last row, the placeholder, adds a new placeholder only while
						// the list is under 15 rows. If the set leaves 15 rows, none is added and
						// the list is full.
						if(position == researchList.size()-1 && researchList.size() < 15){
							researchList.add("点击添加新的研究方向");
						}
					}
					
					// Cleared so a later stack change without a new choice does not reapply the
					// old text.
					write("updatedResearch", "");
					
					saveNewResearchMap("ResearchMap");
					
					// Rebuilds the ListView's adapter so the changed list is shown.
					createFatherList();
				}
			}
		};
		return result;
	}
	
	/**
	 * Returns the file as text in the default charset. It gives "" when the file is missing and
	 * null on other read errors.
	 */
	public String read(String fileName){
		try {
			FileInputStream inStream = getActivity().openFileInput(fileName);
			byte[] buffer = new byte[1024];
			int hasRead = 0;
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			while((hasRead=inStream.read(buffer))!=-1){
				byteStream.write(buffer, 0, hasRead);
			}
			inStream.close();
			return byteStream.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return "";
	}
	
	public void write(String fileName, String msg){
		try{
			// A null message leaves the file untouched, while "" truncates it.
			if(msg==null){return;}
			else{
				FileOutputStream fos = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
				fos.write(msg.getBytes());
				fos.close();
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	class ResearchAdapter extends BaseAdapter{
		private ArrayList datalist;
		private LayoutInflater inflater;
		private Context context;
		
		public ResearchAdapter(Context context, ArrayList datalist){
			this.datalist=datalist;
			this.inflater=LayoutInflater.from(context);
			this.context=context;
		}
		
		public int getCount(){
			return datalist.size();
		}
		
		public Object getItem(int position){
			// Returns the position rather than the row text.
			return position;
		}
		
		public long getItemId(int position){
			return position;
		}
		
		/**
		 * One holder field is shared across all getView calls and reassigned each time.
		 */
		ViewHolder holder=null;
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if(convertView==null){
				convertView=inflater.inflate(R.layout.zc_research_list_item, null);
				holder=new ViewHolder();
				holder.tv_title=(TextView) convertView.findViewById(R.id.research_content);
				holder.layout_other=(LinearLayout)convertView.findViewById(R.id.layout_other);
				holder.btn_del=(Button) convertView.findViewById(R.id.btn_del);
				holder.btn_cancel=(Button) convertView.findViewById(R.id.btn_cancel);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}

			holder.tv_title.setText(datalist.get(position).toString());
			
			//判断是否是长按,如果是长按则弹出删除选项
			if(position==longClickPosition){
				// The placeholder row never gets delete controls.
				if(!(researchList.get(longClickPosition).equals("点击添加新的研究方向"))){
					holder.layout_other.setVisibility(View.VISIBLE);
					holder.btn_del.setClickable(true); 
					holder.btn_cancel.setClickable(true);
					
					holder.btn_del.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {							
							// Size 2 means one real direction plus the placeholder: [A,
							// placeholder] refuses to delete A.
							if(datalist.size()==2){
								initToast("必须得有研究方向");
							}
							else{							
								// After removal, the placeholder is re-added if the last row is no
								// longer it. This happens when the list was full: 15 real rows,
								// delete one, giving 14 plus the placeholder.
								datalist.remove(longClickPosition);
								if(!(datalist.get(datalist.size()-1).equals("点击添加新的研究方向"))){
									datalist.add("点击添加新的研究方向");
								}

								longClickPosition = -1;
								// The deletion reaches the file only on a successful save or the
								// next listener run.
								handler.sendEmptyMessage(1);
							}								
						}			
					});
			
					holder.btn_cancel.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							longClickPosition = -1;
							handler.sendEmptyMessage(1);				
						}
			
					});
				}
			}else{
				// Resetting recycled views keeps a stale delete prompt from appearing on another
				// row.
				holder.layout_other.setVisibility(View.GONE);
				holder.btn_del.setClickable(false);
				holder.btn_cancel.setClickable(false);
			}
			
			return convertView;
		}
		
		class ViewHolder{
			TextView tv_title;
			LinearLayout layout_other;
			Button btn_del;
			Button btn_cancel;
		}
	}
	
	private void initToast(String toastText)
	{
		// Shows a centered long toast with a custom layout. Nothing is shown when the fragment is
		// detached, since it calls getActivity().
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
}
