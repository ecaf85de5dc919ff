/*
 * Shows the user's stored major and subject on two buttons and saves the chosen subject to the
 * server. The values come from private files; the major and subject buttons replace this layout
 * with EditMajorList or EditSubjectList on the back stack. A back-stack listener rereads the files
 * and rebinds the buttons on each stack change, unless this screen's own Back or Save has already
 * run. Save sends subjectID with the stored cookie on a background thread and, on "success",
 * writes "isBackFromSubject" and pops. onDestroy removes the listener so it stops firing once the
 * fragment is gone.
 */
package team.SJTU.Yanjiuseng.MeTab.PersonalInfoEditor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.R;

public class EditSubject extends Fragment{
	
	private View editSubjectView;
	private Button saveBtn;
	private String fatherMajor = "";
	private String fatherMajorID = "";
	private String childMajor = "";
	private String childMajorID = "";
	private String subject = "";
	private String subjectID = "";
	/**
	 * These two flags are set just before popping, so the listener skips rebinding a screen that
	 * is leaving.
	 */
	private boolean fragmentBack = false;
	private boolean fragmentSave = false;
	private String cookieStr = "";
	/**
	 * Made once at field creation, so the same instance can be removed and re-added on each button
	 * tap and removed in onDestroy.
	 */
	private FragmentManager.OnBackStackChangedListener backStackListener = getListener();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		editSubjectView=inflater.inflate(R.layout.edit_subject, container, false);
        createBackButton();
        createSaveButton();
        // Listeners are attached first; updateButtonText comes last because it depends on the
        // fields getMajorAndSubject fills.
        showMajorList();
        showSubjectList();
        getMajorAndSubject();
        updateButtonText();
        return editSubjectView;
	}
	
	@Override
	public void onDestroy() {
		// The listener is registered on the FragmentManager, which lives longer than this
		// fragment.
		getFragmentManager().removeOnBackStackChangedListener(backStackListener);
		super.onDestroy();
	}
	
	private void getMajorAndSubject()
	{
		fatherMajor = read("fatherMajor");
		fatherMajorID = read("fatherMajorID");
		childMajor = read("childMajor");
		childMajorID = read("childMajorID");
		subject = read("subject");
		subjectID = read("subjectID");
	}
	
	private void updateButtonText()
	{
		Button majorBtn=(Button)editSubjectView.findViewById(R.id.edit_subject_majorButton);
		// Trimming drops the joining space when a part is empty: fatherMajor "A" and childMajor ""
		// give "A".
		majorBtn.setText((fatherMajor + " " + childMajor).trim());
		Button subjectBtn=(Button)editSubjectView.findViewById(R.id.edit_subject_subjectButton);
		subjectBtn.setText(subject);
		// With no major stored, the subject list stays closed: it would wait for good for no subjects.
		subjectBtn.setClickable(!childMajor.equals(""));
		saveBtn=(Button)editSubjectView.findViewById(R.id.button_edit_subject_save);
		// Save is only enabled once a subject has been stored.
		if(subject.equals(""))
		{
			saveBtn.setTextColor(getResources().getColor(R.color.darkGrey));
			saveBtn.setClickable(false);
		}
		else
		{
			saveBtn.setTextColor(getResources().getColor(R.color.welcomeGreen));
			saveBtn.setClickable(true);
		}
	}

	public void createBackButton() {
		Button backBtn = (Button)editSubjectView.findViewById(R.id.button_edit_subject_back);
		backBtn.setOnClickListener(new View.OnClickListener() {  
            @Override
            public void onClick(View v) {
            	fragmentBack = true;
            	write("isBackFromSubject", "T");
                getFragmentManager().popBackStack();
            }
        });
	}
	
	public void createSaveButton() {
		saveBtn = (Button)editSubjectView.findViewById(R.id.button_edit_subject_save);
		saveBtn.setOnClickListener(new View.OnClickListener() {  
            @Override
            public void onClick(View v) {
            	// Made on the UI thread inside the click, so its replies run there and may pop the
            	// back stack.
            	final Handler handler = new Handler() {
        			@Override
        			public void handleMessage(Message msg) {
        				super.handleMessage(msg);
        				// A screen left before the reply has nothing left to close.
        				if (getActivity() == null) {
        					return;
        				}
        				// 1 means "success" and 2 "notLogin"; any other returnType leaves what at
        				// 0, which does nothing.
        				if (msg.what == 1) {
        					fragmentSave = true;
        					write("isBackFromSubject", "T");
                        	getFragmentManager().popBackStack();
        				}
        				else if (msg.what == 2) {
        					initToast("请登陆学术圈");
        				}
        				else if (msg.what < 0) {
        					initToast("登陆失败");
        				}
        			}
        		};
        		
        		new Thread(new Runnable() {
        			public void run() {
        				Message message = new Message();
        				String result = null;
        				try {
							result = GetJsonObject();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
        				JSONObject job = null;
        				try {
							job = new JSONObject(result);
							String returnType = job.get("returnType").toString();
							if (returnType.equals("success"))
								message.what = 1;
							else if (returnType.equals("notLogin"))
								message.what = 2;
						} catch (JSONException e) {
							e.printStackTrace();
							message.what = -1;
						}
        				handler.sendMessage(message);
        			}
        		}).start();
            }
        });
		// Placed after setOnClickListener, which would otherwise leave the button clickable;
		// updateButtonText sets the final state.
		saveBtn.setClickable(false);
	}
	
	/**
	 * Uses "" when no cookie has been stored.
	 */
	private void getCookie() {
		SharedPreferences cookieStore=getActivity().getSharedPreferences("cookieStore", Context.MODE_PRIVATE);
		cookieStr = cookieStore.getString("cookie", "");
	}
	
	/**
	 * Sends subjectID, URL-encoded as UTF-8, to changeUserInfo with the stored cookie and returns
	 * the body one "\n" per line. An IOException gives what was read so far, often "", which then
	 * fails JSON parsing and shows the failure toast.
	 */
	private String GetJsonObject() throws UnsupportedEncodingException {

		getCookie();
		
		String targetUrl = getResources().getString(R.string.webSite);
		targetUrl += "/appcontroller/changeUserInfo?keyword=majorId&val=";
		targetUrl += URLEncoder.encode(subjectID, "UTF-8");
	    String linepart = "";
	    HttpEntity httpEntity = null;
	    DefaultHttpClient httpClient = new DefaultHttpClient();
	    HttpGet httpGet = new HttpGet(targetUrl);

	    StringBuilder sb = new StringBuilder();
	    try {
	        httpGet.setHeader("Cookie",  cookieStr);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			httpEntity =  httpResponse.getEntity();
			if(httpEntity!=null){
				BufferedReader br =new BufferedReader(new InputStreamReader(httpEntity.getContent()));
				while (true){
					linepart = br.readLine();
					if (linepart == null){break;}
					sb.append(linepart + "\n");
				}
				br.close();
			}
	    } catch (IOException e) {e.printStackTrace();}
		return sb.toString();
	}
	
	public void showMajorList() {
        Button majorBtn=(Button)editSubjectView.findViewById(R.id.edit_subject_majorButton);
        majorBtn.setOnClickListener(new View.OnClickListener() {  
            @Override
            public void onClick(View v) {
            	FragmentManager fm = getFragmentManager();
            	// The same listener is registered once, however often the button is tapped.
            	fm.removeOnBackStackChangedListener(backStackListener);
            	fm.addOnBackStackChangedListener(backStackListener);
            	FragmentTransaction ft = fm.beginTransaction();
            	EditMajorList editsublist = new EditMajorList();
            	// The list screen takes over this layout, and adding to the back stack lets
            	// popping return here and fire the listener.
            	ft.replace(R.id.edit_subject_layout, editsublist);	
            	ft.addToBackStack("tag");
            	ft.commit();
            }
        });
	}
	
	public void showSubjectList() {
		Button subjectBtn=(Button)editSubjectView.findViewById(R.id.edit_subject_subjectButton);
		subjectBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				FragmentManager fm = getFragmentManager();
				fm.removeOnBackStackChangedListener(backStackListener);
				fm.addOnBackStackChangedListener(backStackListener);
				FragmentTransaction ft = fm.beginTransaction();
				EditSubjectList editsublist = new EditSubjectList();
            	// Same pattern as the major button, opening the subject list in its place.
            	ft.replace(R.id.edit_subject_layout, editsublist);	
            	ft.addToBackStack("tag");
            	ft.commit();
			}
		});
	}
	
	private FragmentManager.OnBackStackChangedListener getListener() {
		FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener()
        {
            // Runs on every back-stack change, push or pop; rereading the files lets new values
            // written there appear on the buttons.
            public void onBackStackChanged() {
            	if(!fragmentBack && !fragmentSave) {
            		createBackButton();
            		showMajorList();
                    showSubjectList();
                    getMajorAndSubject();
                    updateButtonText();
            	}	
            }
        };
        return result;
	}
	
	/**
	 * Returns "" on any failure, including a missing file, which updateButtonText takes as not chosen.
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
        return "";
    }
	
	/**
	 * MODE_PRIVATE overwrites the file; a null message is ignored.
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
