/*
 * Shows the signed-in user's saved collections in a pull-to-refresh list, lets the user remove one
 * after confirming, and opens a saved topic when asked. A worker thread fetches JSON over HTTP
 * with a cookie read from shared preferences, turns it into CollectionModel items and posts a
 * result code to a Handler on the main looper. That handler is the only place that changes
 * collectionlist, and it refreshes the adapter that wraps the same list. Removal follows the same
 * worker-then-handler path and drops the row by its index. The fetch starts before the adapter
 * exists, which works because the handler cannot run until onCreateView returns.
 */
package team.SJTU.Yanjiuseng.MeTab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.Helper.CustomToast;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleView.XListView;
import team.SJTU.Yanjiuseng.MessageTab.Topic.TopicContent;
import team.SJTU.Yanjiuseng.R;

public class MyCollection extends Fragment implements XListView.IXListViewListener, View.OnClickListener{
	/**
	 * Root view inflated in onCreateView; createBackButton looks up its button through it, so it
	 * must be set first.
	 */
	private View collectionView;
	
	private XListView mListView;
    private ProgressBar pb_head;
    private Handler mHandler;
    private CollectionAdaptor adaptor;
    
    /**
     * Reloaded by getCookie before each request and sent as the raw Cookie header; it is empty
     * when nothing has been stored.
     */
    private String cookieStr = "";
    /**
     * The adapter holds this same instance, so any change here appears after notifyDataSetChanged;
     * only the main-looper handlers change it.
     */
    private ArrayList<CollectionModel> collectionlist = new ArrayList<CollectionModel>();
    private CustomToast toast = new CustomToast(this);
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		collectionView = inflater.inflate(R.layout.fragment_my_collection, container, false);		
		// The fetch runs in the background. Its handler fills collectionlist and refreshes the
		// adapter built below once the result arrives.
		getMyCollection();

		createBackButton();
		
		// Used only by onRefresh, to delay the reload on the UI thread.
		mHandler = new Handler();
		mListView = (XListView) collectionView.findViewById(R.id.ll_main_listView);
		pb_head = (ProgressBar) collectionView.findViewById(R.id.pb_head);
		
        // Messages from getMyCollection queue on the main looper, which is busy running this
        // method, so adaptor is assigned before the first result is handled.
        adaptor = new CollectionAdaptor(this.getActivity().getApplicationContext(), this, this.collectionlist);
        mListView.setAdapter(adaptor);
        mListView.setXListViewListener(this);
		
		return collectionView;
        
	}

	@Override
	public void onLoadMore() {	}

	@Override
	public void onRefresh() {
		pb_head.setVisibility(View.VISIBLE);
        // After a fixed 2000 ms delay the spinner is hidden and the pull state is reset, then the
        // reload starts.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
			pb_head.setVisibility(View.GONE);
            onLoad();
            
            // Clear the list before the new fetch so
            // refetched items are not appended after the old ones.
            collectionlist.clear();
            getMyCollection();
            
            // This redraw shows the cleared, empty list; the items reappear when the fetch's
            // handler adds them and notifies again.
            adaptor.notifyDataSetChanged();
            }
        }, 2000);
		
	}

	@Override
	public void onClick(View v) {
	}
	
    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
    }
    
    public void createBackButton(){
        ImageView backBtn = (ImageView) collectionView.findViewById(R.id.mycollection_backBtn);
        backBtn.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		//jump to previous layout;
        		MyCollection.this.getFragmentManager().popBackStack();
        	}});
    }
    
    /**
     * Replaces the fl_collection container with a TopicContent that gets the id as its topicID
     * argument; the back-stack entry lets back navigation return here.
     */
    public void jumpToTopicContent(String topicId){
    	FragmentManager fm = getFragmentManager();
    	FragmentTransaction ft = fm.beginTransaction();
    	
    	TopicContent nextFrag= new TopicContent();
        Bundle bundle = new Bundle();
        bundle.putString("topicID", topicId);	
        nextFrag.setArguments(bundle);
        
    	ft.replace(R.id.fl_collection, nextFrag);		
    	ft.addToBackStack("TopicContent");		 
    
    	ft.commit();		
    }
	
    /*
     * 通过调用API函数来获取所有收藏的信息
     * what = 1 表示成功
     * what = 2 表示未登录学术圈
     * what = 3 表示出现服务器内部错误
     * what = 4 表示成功返回，但是收藏夹为空
     * what = -1 表示网络故障或者安卓端出现解析错误
     */
    public void getMyCollection(){
        // Bound to the main looper so the list, adapter and toasts are touched on the UI thread.
        // Success (1) shows no toast.
        Handler handler = new Handler(getActivity().getMainLooper()) {
			@Override
            public void handleMessage(Message msg) {
            	super.handleMessage(msg);
            	// Appends rather than replaces, so a reload depends on the list being cleared
            	// first; on failures obj is an empty or partial list.
            	collectionlist.addAll((List<CollectionModel>) msg.obj);
            	adaptor.notifyDataSetChanged();
            	// A code left at 0 by an unknown returnType falls to the last branch, the same as
            	// 3.
            	if(msg.what != 1){
            		if(msg.what == 2)
            			toast.initToast("请登录学术圈");
            		else if(msg.what == 4)
            			toast.initToast("你未收藏");
            		else if(msg.what == -1)
            			toast.initToast("请检查网络连接");
            		else
            			toast.initToast("获取我的收藏失败");
            	}
            }
        };
        
        new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				ArrayList<CollectionModel> fetched = new ArrayList<CollectionModel>();
				// obj is set before parsing, so every outcome, a JSON error included, delivers a
				// list the handler can add.
				message.obj = fetched;
				String targetUrl = getResources().getString(R.string.webSite);
				targetUrl += "/appcontroller/getCollections";
				// On an I/O failure this is the empty string, so the JSONObject constructor throws
				// and the code becomes -1.
				String result = GetJsonObject(targetUrl);
				try {
					JSONObject object = new JSONObject(result);
					String returnType = object.get("returnType").toString();
					//如果返回结果为成功的话，遍历所有收藏并加入列表中
					if(returnType.equals("success")){
						//提取data数据列表
						JSONArray dataArray = object.getJSONArray("data");
						if(dataArray.length() == 0){
							message.what = 4;
						}else{
							// Each item needs all five keys; a missing one makes get throw and
							// jumps to the catch with earlier items already in fetched, so those
							// are still shown.
							for(int i = 0; i < dataArray.length(); i++){
								CollectionModel model = new CollectionModel();
								JSONObject item = dataArray.getJSONObject(i);
								String collectID = item.get("collectId").toString();
								model.setCollectID(collectID);
								String ID = item.get("id").toString();
								model.setId(ID);
								String image = item.get("image").toString();
								model.setImage(image);
								String content = item.get("content").toString();
								model.setContent(content);
								String link = item.get("link").toString();
								model.setLink(link);
								fetched.add(model);
							}
							message.what = 1;
						}
					}else if(returnType.equals("notLogin")){
						message.what = 2;
					}else if(returnType.equals("fail")){
						message.what = 3;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.what = -1;
				}
				// Reached on every path.
				handler.sendMessage(message);
			}
		}).start();
    }
    
    /*
     * 点击取消收藏会产生对应的stickOutDialog,
     * 点击确定的情况下，将调用对应的取消收藏函数
     */
    public void cancelCollection(final String id, final int position){
    	AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
    	dialog.setTitle("是否取消收藏？"); 
    	// The position is captured now and used later to drop the row, so it is the index at the
    	// moment the dialog opened.
    	dialog.setPositiveButton("确定",  new android.content.DialogInterface.OnClickListener(){ 
    		@Override 
    		public void onClick(DialogInterface dialog, int which) {
    			cancelHelper(id, position);
    		} 
    	});
    	// The negative button only closes the dialog.
    	dialog.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener(){
    		@Override 
    		public void onClick(DialogInterface dialog, int which) {} 
    	}); 
    	dialog.show(); 
    }
    
    /*
     * what = 1为取消成功
     * what = 2为未登录学术圈
     * what = 3为取消失败
     * what = -1为网络错误
     */
    private void cancelHelper(final String id, final int position){
    	Handler handler = new Handler(getActivity().getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					// Removes by index, not by id, so collectionlist must not have been reordered
					// or reloaded while the request ran.
					collectionlist.remove(position);
					adaptor.notifyDataSetChanged();
				} else if (msg.what == 2) {
					toast.initToast("请登录学术圈");
				} else if(msg.what == -1) {
					toast.initToast("请检查网络连接");
				} else {
					//服务器出错
					toast.initToast("取消收藏失败");
				}
			}
		};

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				Message message = new Message();
				String targetUrl = getResources().getString(R.string.webSite);
				targetUrl = targetUrl + "/appcontroller/deleteCollect";	
				// Returns the response body, or an empty string on any exception, which the parse
				// below turns into code -1.
				String result = cancelCollectPOSTString(targetUrl, id);
				try {
					JSONObject object = new JSONObject(result);
					String returnType = object.get("returnType").toString();
					if (returnType.equals("success")) {
						message.what = 1;
					} else if (returnType.equals("notLogin")) {
						message.what = 2;
					} else if (returnType.equals("fail")){
						// Any other returnType leaves what at 0, which the handler reports like a
						// server failure.
						message.what = 3;
					}
					} catch (JSONException e) {
						e.printStackTrace();
						// 安卓端解析出错
						message.what = -1;
					}
					handler.sendMessage(message);
				}
			}).start();

    }
    
    private void getCookie() {
        // Reads the value stored under key cookie in the private cookieStore preferences, or the
        // empty string if there is none.
        SharedPreferences sharedPreferences = this.getActivity().getSharedPreferences("cookieStore", Context.MODE_PRIVATE);
        cookieStr = sharedPreferences.getString("cookie", "");
    }
    
    //获取request返回的json字符串
    public String GetJsonObject(String url) {
        // Reloads cookieStr first so each request carries the latest stored cookie; a new client
        // is created and shut down on every call.
        getCookie();
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        String result = null;
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            get.setHeader("Cookie", cookieStr);
            HttpResponse response = client.execute(get);

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                
                // Each line gets its newline back, so a non-empty body always ends in one; a null
                // entity leaves the result empty.
                while ((result = reader.readLine()) != null) {
                    sb.append(result + "\n");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            client.getConnectionManager().shutdown();
        }
        Log.v("debug", sb.toString());
        // Never null: any failure yields the empty string.
        return sb.toString();
    }
    
    
    /**
     * Sends the id as a UTF-8 form field along with the stored cookie and returns the body text,
     * or an empty string if building or sending the request failed.
     */
    private String cancelCollectPOSTString(final String url, String id){
    	getCookie();
    	DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        BufferedReader reader = null;
        List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
        valuePairs.add(new BasicNameValuePair("id", id));
        String result = null;
        StringBuilder sb = new StringBuilder();

        try {
        	httppost.setHeader("Cookie", cookieStr);
        	httppost.setEntity(new UrlEncodedFormEntity(valuePairs, "UTF-8"));
        	HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            
            if (entity != null) {
                reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                
                while ((result = reader.readLine()) != null) {
                    sb.append(result + "\n");
                }
                Log.v("debug", sb.toString());
            }
        } catch (UnsupportedEncodingException e) {
        	e.printStackTrace();
        } catch (ClientProtocolException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
        	if (reader != null) {
        		try {
        			reader.close();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
        	httpclient.getConnectionManager().shutdown();
        }
        
        return sb.toString();
    }

	
}
