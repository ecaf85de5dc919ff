/*
 * Lets the user pick a two-level major: a parent in the left list, then one of its children in the
 * right list, and returns the pair to the caller. onCreate wires the back and save buttons and
 * calls getMajorList. Its worker thread fetches JSON through GetJsonString, parses parent names
 * and per-parent child lists, and caches every id-to-name pair in the "majorMap" preferences. It
 * then posts to the UI thread, which appends both lists and builds the parent list. Picking a
 * parent rebuilds the child list and disables save until a child is picked. Save stores both
 * indices in the same preferences and returns "parent child" as the "major" extra.
 */
package team.SJTU.Yanjiuseng.Registration;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.R;

public class MajorListActivity extends Activity{
	
	// filled on the UI thread once the loader thread has parsed the majors
	private List majorList = new CopyOnWriteArrayList();
	/**
	 * Child names of the selected parent. createChildList assigns it by reference to one entry of
	 * majorChildrenList, so it is the very list backing the child adapter, and click positions
	 * index it directly.
	 */
	private ArrayList childrenList = new ArrayList();
	/**
	 * One child list per parent, in the same order as majorList. It is appended only on the UI
	 * thread, from the runnable the loader posts.
	 */
	private ArrayList<ArrayList<String>> majorChildrenList = new ArrayList<ArrayList<String>>();
	/**
	 * fatherMajor and childMajor are joined with a space and returned on save; both stay empty
	 * until the user picks.
	 */
	private String fatherMajor = "";
	private String childMajor = "";
	/**
	 * fatherIndex and childIndex stay -1 until a click or a restore; saveMajorMap persists exactly
	 * these values.
	 */
	private int fatherIndex = -1;
	private int childIndex = -1;
	/**
	 * The row views currently painted sky blue, kept so the next click can paint them white again;
	 * only createColoredMajorList sets them.
	 */
	private TextView previousSelectedFatherTV = null;
	private TextView previousSelectedChildTV = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.major_list);
		createBack();
		createSave();
		// Returns at once; the lists appear later, when the worker thread posts the parsed majors
		// back.
		getMajorList();
		Intent i = getIntent();
		String colored = i.getStringExtra("currentmajor");
		// The father list is built once the loader thread has delivered the majors
	}

	
	
	/**
	 * Visible rows come from the ListView's attached children; any other position gets a detached
	 * view built by the adapter. Example: first visible position 3 with 5 children gives the range
	 * 3..7, so pos 5 returns getChildAt(2).
	 */
	private View getViewByPosition(int pos, ListView listView) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
	    final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

	    if (pos < firstListItemPosition || pos > lastListItemPosition ) {
	        return listView.getAdapter().getView(pos, null, listView);
	    } else {
	        final int childIndex = pos - firstListItemPosition;
	        return listView.getChildAt(childIndex);
	    }
	}
	
	/**
	 * Rebuilds both lists from the indices saved by saveMajorMap and highlights the stored pair.
	 * It needs majorList and majorChildrenList already filled, and stored indices inside their
	 * bounds; the -1 defaults make get(-1) throw IndexOutOfBoundsException.
	 */
	private void createColoredMajorList(){
		SharedPreferences majorSharedPreferences;
		majorSharedPreferences=getSharedPreferences("majorMap", MODE_PRIVATE); 
		fatherIndex = majorSharedPreferences.getInt("fatherIndex", -1);
		childIndex = majorSharedPreferences.getInt("childIndex", -1);
		
		childrenList = majorChildrenList.get(fatherIndex);
		
		fatherMajor = majorList.get(fatherIndex).toString();
		childMajor = childrenList.get(childIndex).toString();
		
		// Save starts enabled because a complete parent and child pair is already restored.
		Button saveBtn = (Button)findViewById(R.id.major_list_saveBtn);
		saveBtn.setClickable(true);
		saveBtn.setTextColor(getResources().getColor(R.color.skyblue));
		
		final ListView lv = (ListView) findViewById(R.id.major_father_list);
		ArrayAdapter adapter = new ArrayAdapter<String>(this,
	             R.layout.listview_center_checkbox, majorList);
	    lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    lv.setAdapter(adapter);
	    // post defers the highlight until the list has laid out its rows, so getViewByPosition can
	    // find the visible child.
	    lv.post(new Runnable() {
	      @Override
	      public void run() {
	    	  
	    	  previousSelectedFatherTV = (TextView) getViewByPosition(fatherIndex, lv);
		      previousSelectedFatherTV.setBackgroundColor(getResources().getColor(
		  				R.color.skyblue));
	      }
	    });
	    // A new parent invalidates the old child, so save is disabled and the child list is
	    // rebuilt for the new position.
	    lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				previousSelectedFatherTV.setBackgroundColor(getResources().getColor(
	    				R.color.white));
				
				previousSelectedFatherTV = (TextView)getViewByPosition(position, lv);
				previousSelectedFatherTV.setBackgroundColor(getResources().getColor(
	    				R.color.skyblue));
				Button saveBtn = (Button)findViewById(R.id.major_list_saveBtn);
				saveBtn.setClickable(false);
				saveBtn.setTextColor(getResources().getColor(R.color.darkGrey));
				
				fatherMajor = majorList.get(position).toString();
				fatherIndex = position;
				// createChildList replaces the child list's adapter and click listener, so later
				// child clicks run its handler, which does not move the child highlight.
				createChildList(position);
			}
	    });
	    final ListView childlv = (ListView) findViewById(R.id.major_children_list);
	    ArrayAdapter childadapter = new ArrayAdapter<String>(this,
	             R.layout.textview_in_listview,majorChildrenList.get(fatherIndex));
	    childlv.setAdapter(childadapter);
	    childlv.post(new Runnable() {
	      @Override
	      public void run() {
	    	  previousSelectedChildTV = (TextView) getViewByPosition(childIndex, childlv);
	    	  previousSelectedChildTV.setBackgroundColor(getResources().getColor(
			  			R.color.skyblue));
	      }
	    });
	    childlv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				previousSelectedChildTV.setBackgroundColor(getResources().getColor(
	    				R.color.white));
				
				previousSelectedChildTV = (TextView)getViewByPosition(position, childlv);
				previousSelectedChildTV.setBackgroundColor(getResources().getColor(
	    				R.color.skyblue));
				
				childMajor = childrenList.get(position).toString();
				childIndex = position;
				
				Button saveBtn = (Button)findViewById(R.id.major_list_saveBtn);
				saveBtn.setClickable(true);
				saveBtn.setTextColor(getResources().getColor(R.color.skyblue));
			}
	    });
	}
	
	/**
	 * Loads majors on a worker thread. majorList and majorChildrenList are filled together from the
	 * same loop, so index i of one always belongs to index i of the other.
	 */
	public void getMajorList(){
		
		// Created on the UI thread that calls getMajorList. It runs both the posted list-building
		// runnable and the status message.
		final Handler handler = new Handler() {  
     		@Override  
     		public void handleMessage(Message msg) {  
     			super.handleMessage(msg);  
     			if (msg.what==1) {
     				
     			} else if (msg.what==-1) {
     				// -1 is set when JSON parsing fails. That includes the empty text
     				// GetJsonString returns after a network error, because new JSONObject("")
     				// throws JSONException.
     				initToast("请检查网络连接");
     			} else if (msg.what<0) {
     				initToast("获取专业失败");
     			}
     		}
     	};
     	
     	new Thread(new Runnable() {
            @Override
            public void run() {
          	Message message = new Message();
        		String result = GetJsonString();
        		
        		try {
        			
        			JSONObject object = new JSONObject(result); 
        			JSONArray dataArray = object.getJSONArray("data"); 
      
        			// A flat map from id to name for both parents and children, so the two levels
        			// share one key space. The same file also holds the saved indices.
        			SharedPreferences.Editor editor = getSharedPreferences("majorMap", MODE_PRIVATE).edit();  
        			
        			// The worker fills these local lists and hands them over whole, so it never
        			// touches the activity's fields itself.
        			final ArrayList<String> names = new ArrayList<String>();
        			final ArrayList<ArrayList<String>> children = new ArrayList<ArrayList<String>>();
        			int arraySize = dataArray.length();
        			for(int i=0; i<arraySize; i++){
        				
        				JSONObject oj = dataArray.getJSONObject(i);
        				String id = oj.getString("id");
        				String name = oj.getString("name");
        				
        				editor.putString(id, name);
        				names.add(name);
        				
        				JSONArray childrenArray = oj.getJSONArray("children");
        				ArrayList childList = new ArrayList();
        				for(int j=0; j<childrenArray.length(); j++){
        					JSONObject childOj = childrenArray.getJSONObject(j);
        					String childID = childOj.getString("id");
        					String childName = childOj.getString("name");
        					editor.putString(childID, childName);
        					childList.add(childName);
        				}
        				children.add(childList);
        			}
        			// Queued before sendMessage on the same looper, so the lists are built before
        			// the status message is handled. If parsing throws midway, nothing is posted
        			// and the editor is never committed.
        			handler.post(new Runnable() {
        				@Override
        				public void run() {
        					majorList.addAll(names);
        					majorChildrenList.addAll(children);
        					createFatherList();
        				}
        			});
        			// A synchronous write on the worker thread. It runs after the post, so the
        			// lists may be on screen before the cache is written.
        			editor.commit(); // 操作完成一定要 commit.  
        			
        			message.what = 1;
        		} catch (JSONException e) {
        			e.printStackTrace();
        			message.what = -1;
        		}
        		handler.sendMessage(message);  
            	}
         	}).start();
       
	}
	/**
	 * Returns the response body of a GET to the webSite resource plus the major-list path, with
	 * each line followed by "\n". A null entity or an IOException yields whatever was read so far,
	 * possibly an empty string. The connection manager is shut down in every case.
	 */
	private String GetJsonString() {
		String targetUrl = getResources().getString(R.string.webSite);
		targetUrl += "/appcontroller/getMajorList";
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(targetUrl); 
		StringBuilder sb = new StringBuilder();
		try {
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(entity.getContent()));
				try {
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
				} finally {
					reader.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return sb.toString();
	}
	
	/**
	 * The adapter is backed by majorList itself. This runs after addAll has filled it, so every
	 * parsed parent is shown.
	 */
	public void createFatherList(){
		final ListView lv = (ListView) findViewById(R.id.major_father_list);
		ArrayAdapter adapter = new ArrayAdapter<String>(this,
	             R.layout.listview_center_checkbox, majorList);
	    lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    lv.setAdapter(adapter);	    
	    lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Button saveBtn = (Button)findViewById(R.id.major_list_saveBtn);
				// Save stays disabled until a child of the new parent is picked.
				saveBtn.setClickable(false);
				saveBtn.setTextColor(getResources().getColor(R.color.darkGrey));
				
				fatherMajor = majorList.get(position).toString();
				fatherIndex = position;
				createChildList(position);
			}
	    });
	}
	
	/**
	 * Points childrenList at the chosen parent's list and gives the child ListView a fresh adapter
	 * and listener. The old childMajor and childIndex remain until a child is clicked, but save is
	 * disabled meanwhile.
	 */
	public void createChildList(int position){
		final ListView lv = (ListView) findViewById(R.id.major_children_list);
		childrenList = majorChildrenList.get(position);
		
		ArrayAdapter adapter = new ArrayAdapter<String>(this,
	             R.layout.listview_center_checkbox,childrenList);
	    lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    lv.setAdapter(adapter);
	    lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				childMajor = childrenList.get(position).toString();
				childIndex = position;
				
				Button saveBtn = (Button)findViewById(R.id.major_list_saveBtn);
				saveBtn.setClickable(true);
				saveBtn.setTextColor(getResources().getColor(R.color.skyblue));
			}
	    });
	    
	}
	
	/**
	 * Returns RESULT_CANCELED with an empty intent; nothing is saved.
	 */
	public void createBack() {
		Button backBtn = (Button) findViewById(R.id.major_list_backBtn);

		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				MajorListActivity.this.setResult(RESULT_CANCELED, intent);

				finish();
			}
		});
	}
	
	/**
	 * Stores positions, not names, so a restore depends on the server returning the list in the
	 * same order.
	 */
	private void saveMajorMap() {
		SharedPreferences accountSharedPreferences;
		accountSharedPreferences=getSharedPreferences("majorMap", MODE_PRIVATE); //实例化SharedPreferences对象 
		SharedPreferences.Editor editor = accountSharedPreferences.edit(); //实例化SharedPreferences.Editor对象 
		editor.putInt("fatherIndex", fatherIndex); 
		editor.putInt("childIndex", childIndex);

		editor.commit();
	}
	
	public void createSave() {
		Button backBtn = (Button) findViewById(R.id.major_list_saveBtn);

		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveMajorMap();
				// Example: parent "A" and child "B" give "A B".
				String majorStr = fatherMajor + " " + childMajor;
				Intent intent = new Intent();
				intent.putExtra("major", majorStr);
				MajorListActivity.this.setResult(RESULT_OK, intent);

				finish();
			}
		});
	}
	/**
	 * Shows a long toast, centred on screen, with the custom toast_layout view.
	 */
	private void initToast(String toastText) {
		LayoutInflater inflater = getLayoutInflater();
		View toastRoot = inflater.inflate(R.layout.toast_layout, null);
		TextView message = (TextView)toastRoot.findViewById(R.id.toast_message);
		message.setText(toastText);
		Toast toastStart = new Toast(MajorListActivity.this);
		toastStart.setGravity(Gravity.CENTER, 0, 0);
		toastStart.setDuration(Toast.LENGTH_LONG);
		toastStart.setView(toastRoot);
		toastStart.show();
	}

}
