/*
 * Lets the user pick one research direction and one child keyword under it, then passes the pair
 * back through private files. onCreateView starts a background download of the directions for the
 * stored subject ID, which fills dirList and dirChildrenList in matching order and saves id/name
 * pairs to the "directionMap" preferences. Meanwhile it parses the already chosen entries from the
 * "ResearchMap" file into per-direction counts, then waits for the download flag before building
 * the direction list. Tapping a direction fills the child list, and tapping a child enables Save.
 * Save checks the limits and writes "updatedResearch" as "direction child" before popping the back
 * stack.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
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

public class EditResearchChoosing extends Fragment{
	private View editResearchChoosingView;
	// copy-on-write, so the wait in onCreateView sees what the list thread adds
	private List dirList = new CopyOnWriteArrayList();
	// Set by the list thread once it has finished, whether or not the download succeeded
	private volatile boolean dirListLoaded = false;
	/**
	 * Entry i holds the child names of dirList entry i, and createChildList looks children up by
	 * the tapped direction's position.
	 */
	private ArrayList<ArrayList<String>> dirChildrenList = new ArrayList<ArrayList<String>>();
	private ArrayList childrenList = new ArrayList();
	/**
	 * Current selection, set by the two list click handlers and read by Save.
	 */
	private String fatherDir = "";
	private String childDir = "";
	/**
	 * Number of distinct directions among the stored choices, counted by getFatherResearchList.
	 */
	private int fatherResearchCnt = 0;
	/**
	 * Raw "direction child" entries read from the ResearchMap file.
	 */
	private ArrayList researchList = new ArrayList();
	/**
	 * Maps each stored direction to how many of its children are already chosen.
	 */
	private HashMap<String, Integer> researchMap = new HashMap<String, Integer>();
	/**
	 * Child part of every stored entry, used by Save to reject a keyword chosen twice.
	 */
	private ArrayList childResearchList = new ArrayList();
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        editResearchChoosingView = inflater.inflate(R.layout.fragment_edit_research_choosing, container, false);
        createBackButton();
        createSaveButton();
        getDirectionList();
        
    	// Must run before getFatherResearchList, which only reads what this puts into
    	// researchList.
    	loadingResearchMap("ResearchMap");
    	getFatherResearchList();
        
        // Wait until the background thread has finished filling the direction list
        while(!dirListLoaded) {
        }
        
        createFatherList();
        return editResearchChoosingView;
    }  
	
	
	public void createBackButton() {
		Button backBtn = (Button)editResearchChoosingView.findViewById(R.id.edit_research_choosing_back);
		backBtn.setOnClickListener(new View.OnClickListener() {  
            @Override
            public void onClick(View v) {
            	// Clearing updatedResearch means no pair from an earlier visit is left in that
            	// file.
            	write("isBackFromSubject", "T");
            	write("updatedResearch", "");
                getFragmentManager().popBackStack();
            }
        });
	}
	
	public void createSaveButton() {
		Button saveBtn = (Button)editResearchChoosingView.findViewById(R.id.edit_research_choosing_save);
		saveBtn.setOnClickListener(new View.OnClickListener() {  
            @Override
            public void onClick(View v) {
            	// Checks run in order: duplicate keyword, then too many directions, then too many
            	// keywords under one direction; each refusal shows a toast and clears
            	// updatedResearch.
            	if( childResearchList.indexOf(childDir) != -1 ) {
            		initToast("该关键字已经被选择");
            		write("updatedResearch", "");
            	}
            	else if(!researchMap.containsKey(fatherDir) && fatherResearchCnt == 3 ) {
            		initToast("研究方向至多只能选3个");
            		write("updatedResearch", "");
            	}
            	else if(researchMap.containsKey(fatherDir) ) {
            		int researchChosenCnt = researchMap.get(fatherDir);
            		String clickedResearch = read("fatherResearch");
            		// Five keywords under a direction block another one, unless the direction
            		// equals the value in the fatherResearch file; e.g. map {A:5}, fatherResearch
            		// "A" and fatherDir "A" is accepted, but fatherResearch "B" is refused.
            		if( researchChosenCnt == 5 && !fatherDir.equals(clickedResearch) ) {
                		initToast("关键字只能选择5个");
                		write("updatedResearch", "");
                	}
            		else {
            			write("isBackFromSubject", "T");
                		write("updatedResearch", fatherDir + " " + childDir);
                        getFragmentManager().popBackStack();
            		}
            	}
            	else {
            		write("isBackFromSubject", "T");
            		write("updatedResearch", fatherDir + " " + childDir);
                    getFragmentManager().popBackStack();
            	}	      	
            }
        });
		// setOnClickListener makes a view clickable, so this has to come after it to leave Save
		// disabled until a child is tapped.
		saveBtn.setClickable(false);
	}
	
	/**
	 * Splits each entry at its first space: entries "A x", "A y", "B z" give researchMap {A:2,
	 * B:1}, fatherResearchCnt 2 and childResearchList [x, y, z].
	 */
	public void getFatherResearchList() {
		for(int i=0; i<researchList.size(); i++) {
			int spaceIndex = researchList.get(i).toString().indexOf(" ");
			String fatherResearch = researchList.get(i).toString().substring(0, spaceIndex);
			String childResearch = researchList.get(i).toString().substring(spaceIndex+1);
			if( researchMap.containsKey(fatherResearch) ) {
				int childResearchCnt = researchMap.get(fatherResearch);
				childResearchCnt++;
				researchMap.put(fatherResearch, childResearchCnt);
			}
			else {
				researchMap.put(fatherResearch, 1);
				fatherResearchCnt++;
			}
			childResearchList.add(childResearch);
		}
	}
	
	
	public void getDirectionList() {
		// Built on the calling UI thread, so the failure toast is shown from that thread and not
		// the download thread.
		final Handler handler=new Handler()  
        {  
            public void handleMessage(Message msg)  
            {  
                super.handleMessage(msg);  
                // A negative what is only set when parsing fails; success posts a message that
                // shows nothing.
                if(msg.what < 0) {
                    initToast("获取研究方向失败");
                }
            }  
        };  
		
		new Thread(new Runnable() {  
            public void run() {  
            	Message message=new Message();
		  		String result=GetJsonString();
		  		try {
		  			JSONObject object = new JSONObject(result);
		  			JSONArray dataArray = object.getJSONArray("data");
		  			SharedPreferences.Editor editor = getActivity().getSharedPreferences("directionMap",Context.MODE_PRIVATE).edit();
		  			for(int i = 0, arraySize = dataArray.length(); i<arraySize; i++) {
		  				JSONObject oj = dataArray.getJSONObject(i);
		  				String id = oj.getString("id");
		  				String name = oj.getString("name");
		  				editor.putString(id, name);
		  				// Names are added in server order, which is the order the direction list
		  				// shows.
		  				dirList.add(name);
		  				JSONArray childrenArray = oj.getJSONArray("children");
		  				ArrayList childList = new ArrayList();
		  				for(int j = 0; j<childrenArray.length(); j++) {
		  					JSONObject childOj = childrenArray.getJSONObject(j);
		  					String childID = childOj.getString("id");
		  					String childName = childOj.getString("name");
			  				// Child directions are stored both ways: id to name and name to id
			  				editor.putString(childID, childName);
			  				editor.putString(childName, childID);
			  				childList.add(childName);
		  				}
		  				dirChildrenList.add(childList);
		  			}
		  			// Preferences are committed only after the whole array parses; a JSONException
		  			// part way through discards every put.
		  			editor.commit();
		  			message.what = 1;
		  		} catch (JSONException e) {
		  			e.printStackTrace();
		  			message.what = -1;
		  		} finally {
		  			dirListLoaded = true;
		  		}
		  		handler.sendMessage(message);
            }
		}).start();
	}
	
		
	/**
	 * Asks the server for the directions of the major whose ID is in the "subjectID" file and
	 * returns the body, one "\n" per line. On an IOException it returns what was read so far,
	 * often "", which then fails JSON parsing and gives the failure toast.
	 */
	private String GetJsonString()
	{
		String subjectID = read("subjectID");
		String targetUrl = getResources().getString(R.string.webSite);
		targetUrl += "/appcontroller/getDirectionList?majorId=" + subjectID;
	     String linepart = "";
	     HttpEntity httpEntity = null;
	     BufferedReader br = null;
	     DefaultHttpClient httpClient = new DefaultHttpClient();
	     HttpGet httpGet = new HttpGet(targetUrl);
	     
	     StringBuilder sb = new StringBuilder();
	     try 
	     {
	    	HttpResponse httpResponse = httpClient.execute(httpGet);
			httpEntity =  httpResponse.getEntity();
			if(httpEntity!=null)
			{
				br = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
				while (true)
				{
					linepart = br.readLine();
					if (linepart == null)
						break;
					sb.append(linepart + "\n");
				}
				br.close();
			}
		} 
	     catch (IOException e) {
			e.printStackTrace();
		}
	     finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException ignored) {
				}
			}
			// Shutting the connection manager releases the client's connections, since a new
			// client is made on each call.
			httpClient.getConnectionManager().shutdown();
		}
		return sb.toString();
	}
	
	public void createFatherList()
	{
		ListView lv = (ListView)editResearchChoosingView.findViewById(R.id.edit_research_choosing_father_list);
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.listview_center_checkbox, dirList);
        // Mode 1 is ListView.CHOICE_MODE_SINGLE, so only one direction stays checked.
        lv.setChoiceMode(1);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
            public void onItemClick(AdapterView<?> arg0, View view, int position,
                    long id) {
        		Button saveBtn = (Button)editResearchChoosingView.findViewById(R.id.edit_research_choosing_save);
            	// Choosing another direction disables Save again, so the childDir of the
            	// previously shown direction cannot be saved with it.
            	saveBtn.setClickable(false);
            	saveBtn.setTextColor(getResources().getColor(R.color.darkGrey));
            	fatherDir = dirList.get(position).toString();	
            	createChildList(position);
            }
        });
    }
	
	public void createChildList(int position)
	{
		ListView lv = (ListView)editResearchChoosingView.findViewById(R.id.edit_research_choosing_children_list);
        // The field is replaced so the child click handler below reads names from the list now
        // shown.
        childrenList = dirChildrenList.get(position);
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.listview_center_checkbox, childrenList);
        lv.setChoiceMode(1);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
            public void onItemClick(AdapterView<?> arg0, View view, int position,
                    long id) {
            	childDir = childrenList.get(position).toString();
            	Button saveBtn = (Button)editResearchChoosingView.findViewById(R.id.edit_research_choosing_save);
            	saveBtn.setClickable(true);
            	saveBtn.setTextColor(getResources().getColor(R.color.welcomeGreen));
            }
        });
    }
	
	 /**
	  * The file holds entries joined by '#'; empty pieces are skipped, so "A x#B y#" gives ["A x",
	  * "B y"].
	  */
	 public void loadingResearchMap(String fileName) {
			String[] researchArray = read(fileName).split("#");
			for(int i=0; i<researchArray.length; i++) {
				if(!researchArray[i].equals(""))
				researchList.add(researchArray[i]);
			}
		}
    
    /**
     * Reads the whole file in 1024-byte chunks; a missing file gives "".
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
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
	
	 /**
	  * MODE_PRIVATE overwrites the file rather than appending; a null message writes nothing.
	  */
	 public void write(String fileName, String msg) {
	    	if (msg == null)
	        {
	        	return;
	        }
	         try {
	              FileOutputStream fos = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE); 
	              fos.write(msg.getBytes());
	              fos.close();
	         } catch(Exception e) {
	              e.printStackTrace();
	         }
	 }
	 
	 /**
	  * Shows the text in the app's own toast layout, centred, for the long duration.
	  */
	 private void initToast(String toastText) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View toastRoot = inflater.inflate(R.layout.toast_layout, null);
	        TextView message = (TextView) toastRoot.findViewById(R.id.toast_message);
	        message.setText(toastText);
	        Toast toastStart = new Toast(getActivity().getApplicationContext());
	        toastStart.setGravity(Gravity.CENTER, 0, 0);
	        toastStart.setDuration(Toast.LENGTH_LONG);
	        toastStart.setView(toastRoot);
	        toastStart.show();
		}
}
