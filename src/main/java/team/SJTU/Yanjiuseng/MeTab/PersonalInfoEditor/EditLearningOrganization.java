/*
 * Shows and edits up to three of the signed-in user's learning associations on one fragment
 * screen, each taking a slot whose id field holds "-1" while the slot is empty. At creation the
 * fragment fetches the user's associations over HTTP on a worker thread, waits for them, and maps
 * the first three into slots and rows. Picking or changing an association hands the slot index and
 * all three ids to EditLearningGroupList, and the choice comes back through onActivityResult.
 * Deleting calls the server and then clears the slot locally. The display list and the id list
 * change together and stay index-aligned.
 */
package team.SJTU.Yanjiuseng.MeTab.PersonalInfoEditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

import team.SJTU.Yanjiuseng.R;

public class EditLearningOrganization extends Fragment {
	private View editLGroupView;
	/**
	 * Read from shared preferences before every request and sent as the Cookie header.
	 */
	private String cookieStr = "";
	/**
	 * Parallel to userAssociationIDList: entry i is the joined display string of the four name
	 * levels, and the id list's entry i is that association's fourth-level id. Every add, set and
	 * remove below touches both lists at the same index.
	 */
	private ArrayList userAssociationList = new ArrayList();  
	private ArrayList userAssociationIDList = new ArrayList();
	/**
	 * Written by the fetch thread and polled by the UI thread in onCreateView. Volatile makes the
	 * write visible to the poller. It is set once and never reset.
	 */
	private volatile boolean getUserAssoFinished = false;
	
	/**
	 * Filled by turnUserAssociationToStr for slots one to three and read only by showUserGroup; an
	 * empty string means no row is shown for that slot.
	 */
	private String fatherLGroup1 = "";
	private String fatherLGroup2 = "";
	private String fatherLGroup3 = "";
	
	private String childLGroup1 = "";
	private String childLGroup2 = "";
	private String childLGroup3 = "";
	
	/**
	 * Slot ids; "-1" marks an empty slot. Every add, delete and show decision compares against
	 * "-1", and all three are passed to the list picker so it knows what is already chosen.
	 */
	private String ID1 = "-1";
	private String ID2 = "-1";
	private String ID3 = "-1";
	
	private boolean fragmentBack = false;
	private String isBack = "";
	
	/**
	 * Handshake with the delete thread: the dialog handler clears deleteFinished, polls it, and
	 * then reads deleteSucceeded. deleteSucceeded is written before deleteFinished is set.
	 */
	private volatile boolean deleteFinished = false;
	private volatile boolean deleteSucceeded = false;
	
    /**
     * Builds the screen in a fixed order. The fetch must finish before turnUserAssociationToStr
     * and getAssociationID read the lists, and those must run before showUserGroup reads the slot
     * fields. As a result this method does not return until the worker thread sets the flag.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Defines the xml file for the fragment
    	editLGroupView = inflater.inflate(R.layout.edit_learning_organization, container, false); 
    	
    	// Writes the marker "T" to a private app file of that name, overwriting what was there.
    	write("isBackFromSubject", "T");
    	
    	createBackButton();
    	
    	//获取并展示学会信息
    	getUserAssociation();
    	// Polls every 200 ms. The fetch thread sets the flag even when parsing fails, so the loop
    	// ends for JSON errors. Toasts from the fetch's handler run only after this method
    	// returns, because the handler lives on this same thread.
    	while(!getUserAssoFinished){
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    	
    	turnUserAssociationToStr();
    	getAssociationID();
    	showUserGroup();
    	
    	createDeleteBtn();
        return editLGroupView;
    }
    
    /**
     * Pops the fragment back stack, returning to whatever transaction added this fragment.
     */
    public void createBackButton(){
    	ImageView backBtn = (ImageView) editLGroupView.findViewById(R.id.button_LGroup_back);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fragmentBack = true;
				getFragmentManager().popBackStack();
			}
		});
    }
    
    /**
     * Makes the add row visible and sets its listener. It is called again after each delete, and
     * the new listener replaces the old one. The slot index is computed at click time, so it
     * reflects deletes made since.
     */
    public void createAddGroupRel(){
		RelativeLayout rl_add_button = (RelativeLayout)editLGroupView.findViewById(R.id.rl_add_button);
		rl_add_button.setVisibility(View.VISIBLE); 
		rl_add_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first empty slot is passed as the slot index for the new pick. With all three
				// slots filled the list size is passed, which matches no slot.
				int size = ID1.equals("-1") ? 0 : ID2.equals("-1") ? 1 : ID3.equals("-1") ? 2 : userAssociationList.size();
				// Replaces this fragment's container with the picker and keeps the transaction on
				// the back stack, so going back from the picker restores this screen.
				FragmentManager fm = getFragmentManager();
            	FragmentTransaction ft = fm.beginTransaction();
            	EditLearningGroupList editLGroupList = new EditLearningGroupList();
            	Bundle bundle = new Bundle();
            	bundle.putInt("WhichClicked", size);
            	bundle.putString("ID1", ID1);
            	bundle.putString("ID2", ID2);
            	bundle.putString("ID3", ID3);
            	editLGroupList.setArguments(bundle);
            	// Request code 1 is what onActivityResult checks; the picker's result comes back
            	// to this fragment through that target.
            	editLGroupList.setTargetFragment(EditLearningOrganization.this, 1);
            	ft.replace(R.id.edit_LGroup_layout, editLGroupList);
            	ft.addToBackStack(null);
            	ft.commit();
			}
		});
    }
 
    
    /**
     * Sets up three near-identical delete links, one per slot. Each asks for confirmation, calls
     * the server, waits for the answer, and only on success removes the entry from both lists,
     * hides the row and shows the add button.
     */
    public void createDeleteBtn(){
    	TextView deleteTV1 = (TextView) editLGroupView.findViewById(R.id.delete_topic_tv1);
		deleteTV1.setOnClickListener( new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle("是否删除该学会？");
				dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	// An already-empty slot makes no request and only shows a toast.
			        	if(ID1.equals("-1")){
			        		initToast("学会1已删除");
			        	}else{
			        		// Cleared before the request starts so the loop below waits for this
			        		// delete and not for an earlier one.
			        		deleteFinished = false;
			        		deleteUserAssociation(ID1);
			        		while(!deleteFinished){
			        			try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
			        		}
			        		
			        		// On any result other than success, including notLogin, an unknown
			        		// returnType or a parse error, the lists and the row are left as they
			        		// were.
			        		if(!deleteSucceeded){
			        			return;
			        		}
			        		// Slot one is removed at index 0 directly. This relies on slot one
			        		// sitting at index 0 of both lists while it is filled, which
			        		// getAssociationID and onActivityResult keep.
			        		userAssociationList.remove(0);
			        		userAssociationIDList.remove(0);
			        		RelativeLayout rl = (RelativeLayout)editLGroupView.findViewById(R.id.group1);
			        		rl.setVisibility(View.GONE);
			        		createAddGroupRel();
			        		ID1 = "-1";
			        	}
			        }
			    });
			    dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	// 不做操作
			        }
			    });
			    dialog.show();
			}
		});
		TextView deleteTV2 = (TextView) editLGroupView.findViewById(R.id.delete_topic_tv2);
		deleteTV2.setOnClickListener( new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle("是否删除该学会？");
				dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	if(ID2.equals("-1")){
			        		initToast("学会2已删除");
			        	}else{
			        		deleteFinished = false;
			        		deleteUserAssociation(ID2);
			        		while(!deleteFinished){
			        			try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
			        		}
			        		
			        		if(!deleteSucceeded){
			        			return;
			        		}
			        		// Slots two and three look their id up instead, because after earlier
			        		// deletes and additions their list position can differ from the slot
			        		// number.
			        		int index = userAssociationIDList.indexOf(ID2);
			        		userAssociationList.remove(index);
			        		userAssociationIDList.remove(index);
			        		RelativeLayout rl = (RelativeLayout)editLGroupView.findViewById(R.id.group2);
			        		rl.setVisibility(View.GONE);
			        		// The add button is shown again because at least one slot is now free.
			        		createAddGroupRel();
			        		ID2 = "-1";
			        	}
			        }
			    });
			    dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	// 不做操作
			        }
			    });
			    dialog.show();
			}
		});
		TextView deleteTV3 = (TextView) editLGroupView.findViewById(R.id.delete_topic_tv3);
		deleteTV3.setOnClickListener( new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle("是否删除该学会？");
				dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	if(ID3.equals("-1")){
			        		initToast("学会3已删除");
			        	}else{
			        		deleteFinished = false;
			        		deleteUserAssociation(ID3);
			        		while(!deleteFinished){
			        			try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
			        		}
			        		
			        		if(!deleteSucceeded){
			        			return;
			        		}
			        		int index = userAssociationIDList.indexOf(ID3);
			        		userAssociationList.remove(index);
			        		userAssociationIDList.remove(index);
			        		RelativeLayout rl = (RelativeLayout)editLGroupView.findViewById(R.id.group3);
			        		rl.setVisibility(View.GONE);
			        		createAddGroupRel();
			        		ID3 = "-1";
			        	}
			        }
			    });
			    dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	// 不做操作
			        }
			    });
			    dialog.show();
			}
		});
    }
    
    /**
     * Copies the first three ids into slots in list order; with fewer entries the remaining slots
     * keep "-1". For example, two entries fill ID1 and ID2 and leave ID3 empty.
     */
    private void getAssociationID(){
    	if(userAssociationIDList.size() > 0){
    		ID1 = userAssociationIDList.get(0).toString();
    	}
    	if(userAssociationIDList.size() > 1){
    		ID2 = userAssociationIDList.get(1).toString();
    	}
    	if(userAssociationIDList.size() > 2){
    		ID3 = userAssociationIDList.get(2).toString();
    	}
    }
    
    /**
     * Receives the picker's choice through the target-fragment link. Slot 0, 1 or 2 decides which
     * id, which row and which list position are updated, and the row gets a fresh listener that
     * reopens the picker for that same slot.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	    if(requestCode == 1 && resultCode == Activity.RESULT_OK && data != null){
	    	String fGroup = data.getStringExtra("fatherGroup");
	    	String cGroup = data.getStringExtra("childGroup");
	    	String id = data.getStringExtra("group_id");
	    	// The outgoing bundle key is WhichClicked, while the result extra read here is
	    	// whichClicked. A missing extra gives -1, which matches no branch, so nothing changes
	    	// except the final add-button check.
	    	int whichClicked = data.getIntExtra("whichClicked", -1);
	    	if(whichClicked == 0){
	    		// Looked up before ID1 is overwritten; the old id tells whether the slot already
	    		// had a list entry to replace.
	    		int index = userAssociationIDList.indexOf(ID1);
	    		ID1 = id;
	    		// Replaces the entry if the slot is already filled. Otherwise it inserts at index 0,
	    		// where slot one sits while it is filled.
	    		if(index >= 0){
	    			userAssociationIDList.set(index, id);
		    		userAssociationList.set(index, fGroup + " " + cGroup);
	    		}else{
	    			userAssociationIDList.add(0, id);
	    			userAssociationList.add(0, fGroup + " " + cGroup);
	    		}
	    		RelativeLayout rl = (RelativeLayout)editLGroupView.findViewById(R.id.group1);
	    		rl.setVisibility(View.VISIBLE);
	    		TextView group_tv11 = (TextView) editLGroupView.findViewById(R.id.group_tv11);
				group_tv11.setText(fGroup);
				TextView group_tv13 = (TextView) editLGroupView.findViewById(R.id.group_tv13);
				group_tv13.setText(cGroup);
				
				// Captured so the inner listener can register this fragment as the picker's
				// target.
				final EditLearningOrganization organization = this;
				rl.setOnClickListener(new OnClickListener() {
				    @Override
				    public void onClick(View v) {
				    	FragmentManager fm = getFragmentManager();
		            	FragmentTransaction ft = fm.beginTransaction();
		            	EditLearningGroupList editLGroupList = new EditLearningGroupList();
		            	Bundle bundle = new Bundle();
		            	bundle.putInt("WhichClicked", 0);
		            	bundle.putString("ID1", ID1);
		            	bundle.putString("ID2", ID2);
		            	bundle.putString("ID3", ID3);
		            	editLGroupList.setArguments(bundle);
		            	editLGroupList.setTargetFragment(organization, 1);
		            	ft.replace(R.id.edit_LGroup_layout, editLGroupList);
		            	ft.addToBackStack("tag");
		            	ft.commit();
				    }
				});
	    	}else if(whichClicked == 1){
	    		// For slots two and three an empty slot appends to the end of the lists rather
	    		// than inserting at a fixed position.
	    		int index = userAssociationIDList.indexOf(ID2);
	    		ID2 = id;
	    		if(index >= 0){
	    			userAssociationIDList.set(index, id);
		    		userAssociationList.set(index, fGroup + " " + cGroup);
	    		}else{
	    			userAssociationIDList.add(id);
	    			userAssociationList.add(fGroup + " " + cGroup);
	    		}
	    		RelativeLayout rl = (RelativeLayout)editLGroupView.findViewById(R.id.group2);
	    		rl.setVisibility(View.VISIBLE);
	    		TextView group_tv21 = (TextView) editLGroupView.findViewById(R.id.group_tv21);
				group_tv21.setText(fGroup);
				TextView group_tv23 = (TextView) editLGroupView.findViewById(R.id.group_tv23);
				group_tv23.setText(cGroup);
				
				final EditLearningOrganization organization = this;
				rl.setOnClickListener(new OnClickListener() {
				    @Override
				    public void onClick(View v) {
				    	FragmentManager fm = getFragmentManager();
		            	FragmentTransaction ft = fm.beginTransaction();
		            	EditLearningGroupList editLGroupList = new EditLearningGroupList();
		            	Bundle bundle = new Bundle();
		            	bundle.putInt("WhichClicked", 1);
		            	bundle.putString("ID1", ID1);
		            	bundle.putString("ID2", ID2);
		            	bundle.putString("ID3", ID3);
		            	editLGroupList.setArguments(bundle);
		            	editLGroupList.setTargetFragment(organization, 1);
		            	ft.replace(R.id.edit_LGroup_layout, editLGroupList);
		            	ft.addToBackStack("tag");
		            	ft.commit();
				    }
				});
	    	}else if(whichClicked == 2){
	    		int index = userAssociationIDList.indexOf(ID3);
	    		ID3 = id;
	    		if(index >= 0){
	    			userAssociationIDList.set(index, id);
		    		userAssociationList.set(index, fGroup + " " + cGroup);
	    		}else{
	    			userAssociationIDList.add(id);
	    			userAssociationList.add(fGroup + " " + cGroup);
	    		}
	    		RelativeLayout rl = (RelativeLayout)editLGroupView.findViewById(R.id.group3);
	    		rl.setVisibility(View.VISIBLE);
	    		TextView group_tv21 = (TextView) editLGroupView.findViewById(R.id.group_tv31);
				group_tv21.setText(fGroup);
				TextView group_tv23 = (TextView) editLGroupView.findViewById(R.id.group_tv33);
				group_tv23.setText(cGroup);
				
				final EditLearningOrganization organization = this;
				rl.setOnClickListener(new OnClickListener() {
				    @Override
				    public void onClick(View v) {
				    	FragmentManager fm = getFragmentManager();
		            	FragmentTransaction ft = fm.beginTransaction();
		            	EditLearningGroupList editLGroupList = new EditLearningGroupList();
		            	Bundle bundle = new Bundle();
		            	bundle.putInt("WhichClicked", 2);
		            	bundle.putString("ID1", ID1);
		            	bundle.putString("ID2", ID2);
		            	bundle.putString("ID3", ID3);
		            	editLGroupList.setArguments(bundle);
		            	editLGroupList.setTargetFragment(organization, 1);
		            	ft.replace(R.id.edit_LGroup_layout, editLGroupList);
		            	ft.addToBackStack("tag");
		            	ft.commit();
				    }
				});
				
	    	}
	    	// The add button hides once all three slots are filled; there is no room for a fourth.
	    	if(!ID1.equals("-1") && !ID2.equals("-1") && !ID3.equals("-1")){
				RelativeLayout rl_add_button = (RelativeLayout)editLGroupView.findViewById(R.id.rl_add_button);
				rl_add_button.setVisibility(View.GONE); 
	    	}

	    }
    }
    
    /**
     * Shows a row for each slot whose parent and child texts are both non-empty. Each row's
     * listener reopens the picker with that row's slot index and the current ids.
     */
    public void showUserGroup(){
		if(!fatherLGroup1.equals("") && !childLGroup1.equals("")){
			RelativeLayout rl = (RelativeLayout)editLGroupView.findViewById(R.id.group1);
    		rl.setVisibility(View.VISIBLE);
    		TextView group_tv11 = (TextView) editLGroupView.findViewById(R.id.group_tv11);
			group_tv11.setText(fatherLGroup1);
			TextView group_tv13 = (TextView) editLGroupView.findViewById(R.id.group_tv13);
			group_tv13.setText(childLGroup1);
			
			final EditLearningOrganization organization = this;
			rl.setOnClickListener(new OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	FragmentManager fm = getFragmentManager();
	            	FragmentTransaction ft = fm.beginTransaction();
	            	EditLearningGroupList editLGroupList = new EditLearningGroupList();
	            	Bundle bundle = new Bundle();
	            	bundle.putInt("WhichClicked", 0);
	            	bundle.putString("ID1", ID1);
	            	bundle.putString("ID2", ID2);
	            	bundle.putString("ID3", ID3);
	            	editLGroupList.setArguments(bundle);
	            	editLGroupList.setTargetFragment(organization, 1);
	            	ft.replace(R.id.edit_LGroup_layout, editLGroupList);
	            	ft.addToBackStack("tag");
	            	ft.commit();
			    }
			});
		}
		if(!fatherLGroup2.equals("") && !childLGroup2.equals("")){
			RelativeLayout rl = (RelativeLayout)editLGroupView.findViewById(R.id.group2);
    		rl.setVisibility(View.VISIBLE);
    		TextView group_tv21 = (TextView) editLGroupView.findViewById(R.id.group_tv21);
			group_tv21.setText(fatherLGroup2);
			TextView group_tv23 = (TextView) editLGroupView.findViewById(R.id.group_tv23);
			group_tv23.setText(childLGroup2);
			
			final EditLearningOrganization organization = this;
			rl.setOnClickListener(new OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	FragmentManager fm = getFragmentManager();
	            	FragmentTransaction ft = fm.beginTransaction();
	            	EditLearningGroupList editLGroupList = new EditLearningGroupList();
	            	Bundle bundle = new Bundle();
	            	bundle.putInt("WhichClicked", 1);
	            	bundle.putString("ID1", ID1);
	            	bundle.putString("ID2", ID2);
	            	bundle.putString("ID3", ID3);
	            	editLGroupList.setArguments(bundle);
	            	editLGroupList.setTargetFragment(organization, 1);
	            	ft.replace(R.id.edit_LGroup_layout, editLGroupList);
	            	ft.addToBackStack("tag");
	            	ft.commit();
			    }
			});
		}
		// Only slot three decides the add button: when it is filled the button is hidden,
		// otherwise createAddGroupRel shows it.
		if(!fatherLGroup3.equals("") && !childLGroup3.equals("")){
			RelativeLayout rl = (RelativeLayout)editLGroupView.findViewById(R.id.group3);
    		rl.setVisibility(View.VISIBLE);
    		TextView group_tv31 = (TextView) editLGroupView.findViewById(R.id.group_tv31);
			group_tv31.setText(fatherLGroup3);
			TextView group_tv33 = (TextView) editLGroupView.findViewById(R.id.group_tv33);
			group_tv33.setText(childLGroup3);
			
			final EditLearningOrganization organization = this;
			rl.setOnClickListener(new OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	FragmentManager fm = getFragmentManager();
	            	FragmentTransaction ft = fm.beginTransaction();
	            	EditLearningGroupList editLGroupList = new EditLearningGroupList();
	            	Bundle bundle = new Bundle();
	            	bundle.putInt("WhichClicked", 2);
	            	bundle.putString("ID1", ID1);
	            	bundle.putString("ID2", ID2);
	            	bundle.putString("ID3", ID3);
	            	editLGroupList.setArguments(bundle);
	            	editLGroupList.setTargetFragment(organization, 1);
	            	ft.replace(R.id.edit_LGroup_layout, editLGroupList);
	            	ft.addToBackStack("tag");
	            	ft.commit();
			    }
			});
			
			RelativeLayout rl_add_button = (RelativeLayout)editLGroupView.findViewById(R.id.rl_add_button);
			rl_add_button.setVisibility(View.GONE); 
		}else{
			createAddGroupRel();
		}

    }
    
    /**
     * Reads the value stored under "cookie" in the private "cookieStore" preferences, or an empty
     * string if none is stored.
     */
    private void getCookie(){
		SharedPreferences sp = getActivity().getSharedPreferences("cookieStore",Context.MODE_PRIVATE);
		cookieStr = sp.getString("cookie", "");
    }
    
    /**
     * Fetches the association tree on a new thread and flattens it into the two lists. A handler
     * created on the calling thread reports the outcome: 1 success, 2 notLogin, a negative value
     * for parse errors. Any other returnType leaves what at 0, which shows nothing.
     */
    private void getUserAssociation(){
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == 1){
					
				}else if(msg.what == 2){
					initToast("请登陆学术圈");
				}else if(msg.what < 0){
					initToast("获取职称列表失败");
				}
			}
		};	
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				// An I/O failure in GetJsonObject yields an empty or partial body. The JSONObject
				// constructor then throws JSONException, which lands in the -1 branch.
				String result = GetJsonObject("/appcontroller/getUserAssociations");
				try {
					JSONObject object = new JSONObject(result);
			    	String returnType = object.get("returnType").toString();
			    	if(returnType.equals("success")){
			    		message.what = 1;
			    		JSONArray dataArray = object.getJSONArray("data");
			    		int arraySize = dataArray.length();
			    		// Walks four nested levels of children. One output entry is made per
			    		// fourth-level node, so a first-level node with no descendants at depth
			    		// four adds nothing.
			    		for(int i=0; i<arraySize; i++){
			    			String userAssociation = "";
			    			
			    			JSONObject oj = dataArray.getJSONObject(i);
			    			// only the ids of the fourth level are kept; the others are just required to be present
			    			oj.getString("id");
			    			String name = oj.getString("name");
			    			userAssociation += name + " ";
			    			JSONArray lgroup2Array = oj.getJSONArray("children");
			    			for(int a=0; a<lgroup2Array.length(); a++){
			    				JSONObject lgroup2Oj = lgroup2Array.getJSONObject(a);
			    				lgroup2Oj.getString("id");
			    				String lgroup2_name = lgroup2Oj.getString("name");
			    				String userAssociation2 = userAssociation + lgroup2_name + " ";
			    				
			    				JSONArray lgroup3Array = lgroup2Oj.getJSONArray("children");
			    				for(int b=0; b<lgroup3Array.length(); b++){
			    					JSONObject lgroup3Oj = lgroup3Array.getJSONObject(b);
			    					lgroup3Oj.getString("id");
				    				String lgroup3_name = lgroup3Oj.getString("name");
				    				String userAssociation3 = userAssociation2 + lgroup3_name + " ";
				    				
				    				JSONArray lgroup4Array = lgroup3Oj.getJSONArray("children");
				    				for(int c=0; c<lgroup4Array.length(); c++){
				    					JSONObject lgroup4Oj = lgroup4Array.getJSONObject(c);
				    					String lgroup4_id = lgroup4Oj.getString("id");
					    				String lgroup4_name = lgroup4Oj.getString("name");
					    				// The four names are joined by single spaces. For example,
					    				// levels A, B, C and D give "A B C D" with D's id stored
					    				// alongside.
					    				String userAssociation4 = userAssociation3 + lgroup4_name;
					    				
					    				userAssociationList.add(userAssociation4);
					    				userAssociationIDList.add(lgroup4_id);
				    				}
			    				}
			    			}
			    		}
			    	}else if(returnType.equals("notLogin")){
			    		message.what = 2;
			    	}
				} catch (JSONException e) {
					e.printStackTrace();
					message.what = -1;
				}
				// Set before the message is sent and on both the success and exception paths, so
				// the poller in onCreateView always stops.
				getUserAssoFinished = true;
				handler.sendMessage(message);
			}
		}).start();
    }
    
    /**
     * Splits each of the first three entries at the second space into a parent part (levels one
     * and two) and a child part (levels three and four). For "A B C D" the first space is at 1 and
     * the second at 3, giving "A B" and "C D". Each entry needs at least two spaces, or substring
     * receives -1 and throws.
     */
    private void turnUserAssociationToStr(){
    	for(int i=0; i<userAssociationList.size(); i++){
    		String s = userAssociationList.get(i).toString();
    		int secondSpaceIndex = s.indexOf(" ", s.indexOf(" ")+1);
    		String fatherAsso = s.substring(0, secondSpaceIndex);
    		String childAsso = s.substring(secondSpaceIndex+1);
    		if(i==0){
    			fatherLGroup1 = fatherAsso;
    			childLGroup1 = childAsso;
    		}else if(i==1){
    			fatherLGroup2 = fatherAsso;
    			childLGroup2 = childAsso;
    		}else if(i==2){
    			fatherLGroup3 = fatherAsso;
    			childLGroup3 = childAsso;
    		}
    	}

    }
    
    /**
     * Sends the delete request for one id on a new thread. The result code goes both to a handler
     * for the toast and to deleteSucceeded for the waiting dialog code.
     */
    private void deleteUserAssociation(final String id){
    	final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == 1){
					initToast("该学会已删除");
				}else if(msg.what == 2){
					initToast("请登陆学术圈");
				}else if(msg.what < 0){
					initToast("删除学会失败");
				}
			}
		};	
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				Log.v("debug","id "+id);
				// The id is appended to the query string as is.
				String result = GetJsonObject("/appcontroller/deleteUserAssociation?id=" + id);
				try {
					JSONObject object = new JSONObject(result);
			    	String returnType = object.get("returnType").toString();
			    	if(returnType.equals("success")){
			    		message.what = 1;
			    	}else if(returnType.equals("notLogin")){
			    		message.what = 2;
			    	}
				} catch (JSONException e) {
					e.printStackTrace();
					message.what = -1;
				}
				// Only an explicit success counts; 0, 2 and -1 all leave it false.
				deleteSucceeded = message.what == 1;
				handler.sendMessage(message);
				// Set after the message is posted and whatever the server returned. The caller
				// removes the local entry only when the delete succeeded.
				deleteFinished = true;
			}
		}).start();
    }
    
    /**
     * Performs a blocking GET against the base address from the webSite string resource plus the
     * given path. It returns the body with each line followed by a newline, and returns an empty
     * string when there is no entity or the request fails. It must run off the main thread, as
     * both callers do.
     */
    private String GetJsonObject(String url){
    	getCookie();
    	
    	String result = "";
		// The path passed in must begin with "/" to join correctly, as both call sites do.
		String targetUrl = this.getResources().getString(R.string.webSite); 
    	targetUrl += url;
    	HttpClient client = new DefaultHttpClient();  
    	HttpGet get = new HttpGet(targetUrl);
    	StringBuilder sb=new StringBuilder();
    	try  
    	{  	
			get.setHeader("Cookie", cookieStr);
			
    	    HttpResponse response = client.execute(get);
    	    HttpEntity entity = response.getEntity();  
    	    if (entity != null) {  
    	       BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));  
    	       String line = null;  
    	       // readLine strips line endings, so each line gets "\n" back. The parsed JSON is
    	       // unaffected.
    	       while ((line = reader.readLine()) != null) {  
    	            sb.append(line + "\n");
   
    	       }
    	       
    	       reader.close();
    	    }
    	} catch (IOException e) {  
    	    e.printStackTrace();  
    	}  
    	// Runs whether or not the request failed, releasing the client's connections after each
    	// call.
    	client.getConnectionManager().shutdown();
    	result = sb.toString();
    	
    	return result;
    }
    
    /**
     * Reads a private app file in 1024-byte chunks and decodes each chunk with the platform
     * default charset. Any exception, such as a missing file, returns null.
     */
    public String read(String fileName) {
		try {
			FileInputStream inStream = this.getActivity().openFileInput(fileName);
			byte[] buffer = new byte[1024];
			int hasRead = 0;
			StringBuilder sb = new StringBuilder();
			// Decoding chunk by chunk can split a multi-byte character across two reads.
			while ((hasRead = inStream.read(buffer)) != -1) {
				sb.append(new String(buffer, 0, hasRead));
			}
			
			inStream.close();
			return sb.toString();
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}
    
    /**
     * Overwrites the private file with the string's default-charset bytes. A null message writes
     * nothing, and errors are only printed.
     */
    public void write(String fileName, String msg){
		if (msg != null) {
			try {
				FileOutputStream fos = this.getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
				fos.write(msg.getBytes());
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
    // 创建toast_layout的View代替Toast中的View对象
	private void initToast(String toastText){
		// Inflates toast_layout and puts the text in its toast_message view. The result is shown
		// as a long, centered custom toast.
		LayoutInflater inflater = this.getActivity().getLayoutInflater();  
		View toastRoot = inflater.inflate(R.layout.toast_layout, null);  
		TextView message = (TextView) toastRoot.findViewById(R.id.toast_message); 
		message.setText(toastText);
		Toast toastStart = new Toast(this.getActivity().getApplicationContext());  
		toastStart.setGravity(Gravity.CENTER, 0, 0);  
		toastStart.setDuration(Toast.LENGTH_LONG);  
		toastStart.setView(toastRoot);  
		toastStart.show();
	}
}
