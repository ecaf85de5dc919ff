/*
 * Shows the users the server recommends after registration, lets the user follow or unfollow each
 * one, and then leads into the app. getData starts a background fetch that fills a set of parallel
 * lists. The reply handler, on the main looper, builds MyAdapter over those lists. Follow clicks
 * go through setFollow and setFollowJsonParser, and the reply updates fansList before the activity
 * handler redraws the rows. The finish button calls the server, then asks whether to search the
 * phone contacts. If the user declines, enterApp logs into the messaging SDK through init_ui_sdk
 * and then restarts the app. Every request goes through GetJsonObject, which sends the stored
 * cookie.
 */
package team.SJTU.Yanjiuseng.Registration.RecommandationFriends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECInitParams;
import com.yuntongxun.kitsdk.ECDeviceKit;
import com.yuntongxun.kitsdk.IMKitManager;
import com.yuntongxun.kitsdk.beans.ECAuthParameters;
import com.yuntongxun.kitsdk.listener.OnConnectSDKListener;
import com.yuntongxun.kitsdk.listener.OnInitSDKListener;
import com.yuntongxun.kitsdk.listener.OnLogoutSDKListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.HomeTab.AcademicCircle;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleAdapter.AuthImageDownloader;
import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.Registration.PersonalInfoCompletion.PersonalInfoJsonHelper;

public class Recommandation_List extends Activity {
	
	private long exitTime = 0, interval = 2000;				// 连续按返回按钮两次才结束程序
	
	private ListView listview;
	private MyAdapter adapter;
	/**
	 * The lists below are filled together by JsonParser, one entry per recommended user in reply
	 * order, so one index reaches the same user in each list; the adapter and the row click
	 * handlers read them by row position.
	 */
	private ArrayList idList 				= new ArrayList(); 	// id 列表
	private ArrayList nameList 				= new ArrayList(); 	// 所有联系人的 nickName 列表
	private ArrayList roleList 				= new ArrayList(); 	// 所有联系人的职位 列表
	private ArrayList workingPlaceList 		= new ArrayList(); 	// 所有联系人的工作地点 列表
	private ArrayList directionList 		= new ArrayList(); 	// 所有联系人的第一个研究方向 列表
	private ArrayList fatherDirectionList 	= new ArrayList(); 	// 所有联系人的相关研究方向大类 列表
	private ArrayList childDirectionList 	= new ArrayList(); 	// 所有联系人的相关研究方向小类 列表
	private ArrayList headPicList 			= new ArrayList(); 	// 所有联系人的头像 URL 列表
	private String cookieStr = ""; 													// cookie

	private boolean setFollowFinished = false;
	private boolean recommandFinished = false;			// 获取推荐列表完成标志位
	/**
	 * One Boolean per loaded user, true meaning followed, as the back end's "follow" says.
	 */
	private ArrayList fansList 		= new ArrayList(); 	// 是否是我的fans 列表
	private int currentPosition = -1;
	
	private PersonalInfoJsonHelper jsonHelper = new PersonalInfoJsonHelper(this);
	private String nickName ;
	private String phoneNum ;
	private boolean finishSystemRecommendFinished 	= false;			// 完成推荐请求结束标志
	
	/**
	 * Runs on the main thread because it is created there; what == 1 redraws the list, and
	 * setFollowJsonParser's reply handler sends that message after each follow request.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommandation__list);
		listview = (ListView) findViewById(R.id.listview);
		
		recommandFinished = false;
		setFollowFinished = false;
		// getData starts the fetch. Its reply handler calls initListview, so that the adapter and
		// the empty-list check see the loaded lists.
		getData();		
		
		createFinishBtn();
	}
	
	/**
	 * Called only from JsonParser's reply handler, once the background thread has filled the
	 * lists, so the adapter is built over the loaded data and the empty check sees the final
	 * count.
	 */
	private void initListview() {
		adapter =new MyAdapter(this, getApplicationContext(), nameList, roleList,
				workingPlaceList, directionList, headPicList); 
		listview.setAdapter(adapter) ;	
		
		// 无数据时，显示无联系人界面
		if (nameList.size() == 0) {					
			RelativeLayout noContactLayout = (RelativeLayout)findViewById(R.id.no_contact_rl);
			noContactLayout.setVisibility(View.VISIBLE);
		} else {
			RelativeLayout noContactLayout = (RelativeLayout)findViewById(R.id.no_contact_rl);
			noContactLayout.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 *	获取推荐数据，请求完成后显示列表
	 */
	private void getData() {
		// 读取推荐用户信息
		JsonParser("/appcontroller/getSystemRecommend"); 
		
	}
	
	/**
	 * 点击完成键，结束系统推荐并弹出通讯录推荐对话框
	 */
	private void createFinishBtn() {
		TextView finishBtn = (TextView)findViewById(R.id.nextBtn);
		finishBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
					// The reply handler shows the dialog.
					finishSystemRecommend("/appcontroller/finishSystemRecommend"); 
			}
		});
	}
	
	/**
	 * 完成推荐好友选择
	 * @param url
	 */
	public void finishSystemRecommend(String url) {
		final String urlStr = url;
		// Bound to the main looper so that the toast and the dialog run on the UI thread even
		// though the request runs on a worker thread.
		Handler handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {								
				super.handleMessage(msg);				
				// A returnType other than the three handled strings leaves what at 0, which
				// matches none of these branches, so no toast is shown before the dialog.
				if(msg.what != 1){
				if (msg.what == 2) {
					initToast("请登录学术圈");
				} else if (msg.what == -1) {
					initToast("请检查网络连接");
				} else if (msg.what == 3 || msg.what < 0) {	// 请求失败
					initToast("完成推荐失败");
				} 
				}else {
				}
				// Shown on every outcome, even if finishing failed, unless the screen was left.
				if (!isFinishing()) {
					showNormalDia();
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {				
				Message message = new Message();
				// The relative path is appended to the webSite string resource, so every request
				// here goes to that one host.
				String url = getResources().getString(R.string.webSite) + urlStr;
				Log.v("debug", "url: " + url);
				// An empty reply from GetJsonObject, which is what it returns on an IOException,
				// makes the JSONObject constructor throw, and that ends as what = -1 and the
				// network toast.
				String result = GetJsonObject(url); 
				try {
					JSONObject jsonObject = new JSONObject(result);					
					String returnType = jsonObject.get("returnType").toString();
					if (returnType.equals("success")) {					
						message.what = 1;
					} else if (returnType.equals("notLogin")) {
						message.what = 2;
					} else if (returnType.equals("fail")) {
						message.what = 3;
					}
				} catch (JSONException e) {					
					e.printStackTrace();
					message.what = -1;
				}
				
				// Set on every outcome, including failures, like the message.
				finishSystemRecommendFinished 	= true;
				handler.sendMessage(message);
			}
		}).start();
	}
	
	/**
	 * 弹出是否访问手机通讯录进行推荐的对话框
	 */
	protected void showNormalDia(){
		// The positive button opens the phone-contacts recommendation screen, and the negative
		// button logs in and enters the app through enterApp.
		AlertDialog.Builder normalDia = new AlertDialog.Builder(this);  
		normalDia.setIcon(R.drawable.ic_launcher);   
		normalDia.setTitle("查找您的手机通讯录");  
		normalDia.setMessage("是否允许访问您的手机通讯录并进行用户推荐？");  
		normalDia.setPositiveButton("确定",    // 推荐好友
		new DialogInterface.OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) {             
				Intent in = new Intent(Recommandation_List.this,
						Recom_PhoneContacts.class);		
				startActivity(in);
			}  
        });  
		normalDia.setNegativeButton("以后再说",    // 进入到academicCircle界面
		new DialogInterface.OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) {  				
				enterApp();
			}  
        });  
		normalDia.create().show();  
	}
	
	/**
	 * 进入academicCircle界面
	 */
	protected void enterApp() {
		// The nickname and phone number saved at registration are copied into the login keys, and
		// they are also kept in fields because init_ui_sdk reads them for the SDK user name and
		// user id, so they must be set before that call.
		nickName = jsonHelper.read("register_nickName");
		phoneNum = jsonHelper.read("register_phoneNum");
		
		jsonHelper.write("userLoginNickName", nickName);
		jsonHelper.write("userRemarkName", nickName);
		jsonHelper.write("userPhoneNumber", phoneNum);

		// Starts the chain with flag 1; the app restart happens later, inside the SDK callbacks,
		// not in this method.
		init_ui_sdk(1);
		
		Intent in = new Intent(Recommandation_List.this, AcademicCircle.class);
		// NEW_TASK together with CLEAR_TASK removes this screen and the rest of the registration
		// screens from the task, so back does not return to them.
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(in);
	}
	
	/**
	 * 启动kit_sdk，完成登录，并设置监听，获取返回参数
	 */
	private void init_ui_sdk(final int flag) {
		final String appID = getResources().getString(R.string.app_id);
		final String appToken = getResources().getString(R.string.app_token);		
			    		
			    	
	    	// The phone number serves as the SDK user id, both here and in the login parameters
	    	// below.
	    	ECDeviceKit.init(phoneNum,
	    			nickName, getApplicationContext(),
	                new OnInitSDKListener() {
	                    @Override
	                    public void onInitialized() {
	                        // 初始化成功
	                    	ECAuthParameters parameters = new ECAuthParameters();
	            			parameters.setAppKey(appID);
	            			parameters.setUserId(phoneNum);
	            			parameters.setAppToken(appToken);
	            			parameters.setLoginMode(ECInitParams.LoginMode.AUTO);
	            			parameters.setLoginType(ECInitParams.LoginAuthType.NORMAL_AUTH);
	            			

	            			
	            			ECDeviceKit.login(parameters, new OnConnectSDKListener() {

	            				@Override
	            				public void onDisconnect(ECError error) {
	            					Log.v("debug", "onDisconnect");
	            				}

	            				@Override
	            				public void onConnectState(ECDevice.ECConnectState state, ECError error) {
	            					Log.v("debug", "onConnectState");
	            					// One specific error code gets its own log line; any other
	            					// failure is only logged, and in both cases the chain stops
	            					// here without retrying.
	            					if (state == ECDevice.ECConnectState.CONNECT_FAILED) {
	            						if (error.errorCode==175004) {
	            							Log.v("debug", "账号异地登陆");
	            						} else {
	            							Log.v("debug", "连接状态失败");
	            						}    						
	            					} else if (state == ECDevice.ECConnectState.CONNECT_SUCCESS) {
	            						Log.v("debug", "登陆成功");
	            						
	            						// Each successful connection with flag 1 to 3 logs out,
	            						// uninitializes on logout, and calls this method again
	            						// with flag + 1, so the first call with 1 gives four
	            						// logins in a row, and only the fourth one, with flag 4,
	            						// reaches the else branch.
	            						if(flag<=3){
	            							ECDeviceKit.logout(new OnLogoutSDKListener() {
												
												@Override
												public void onLogout() {													
													ECDeviceKit.unInitial();
												}
											});
	            							
	            							
	            							init_ui_sdk(flag+1);
	            						}else{
	            							// Sets up the image loader with the library defaults
	            							// and enables automatic receipt of offline messages
	            							// before the restart.
	            							ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
	            			            	IMKitManager.setAutoReceiverOfflineMsg(true);
	            			            	restartApplication();
	            						}
	            					}
	            				}

	            				@Override
	            				public void onConnect() {
	            					Log.v("debug", "onConnect");
	            				}
	            			});
	                    }

	                    @Override
	                    public void onError(Exception e) {
	                    	
	                    }
                });
	    	
	}
	
	// 重启APP
	private void restartApplication() {
	   	// The launch intent of this package with the CLEAR_TOP and CLEAR_TASK flags starts the app
	   	// again from its entry activity in a fresh task.
	   	Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
	   	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	   	startActivity(intent);
	}
	
	/**
	 * 获取系统推荐的用户列表
	 */
	private void JsonParser(String url) {
		// Same reply codes as finishSystemRecommend: 1 success, 2 notLogin, 3 fail, -1 for an
		// unparsable reply; the lists are filled only on success.
		final String urlStr = url;
		Handler handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {								
				super.handleMessage(msg);				
				if(msg.what != 1){
				if (msg.what == 2) {
					initToast("请登录学术圈");
				} else if (msg.what == -1) {
					initToast("请检查网络连接");
				} else if (msg.what == 3 || msg.what < 0) {	// 请求失败
					initToast("获取推荐列表失败");
				} 
				}else {
				}
				// The lists are shown on every outcome; a failed fetch leaves them empty.
				initListview();
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {				
				Message message = new Message();
				String url = getResources().getString(R.string.webSite) + urlStr;
				Log.v("debug", "url: " + url);
				// Goes through getRecommandResult instead of calling GetJsonObject directly, so a
				// subclass can override it to supply the reply.
				String result = getRecommandResult(url); 
				try {
					JSONObject jsonObject = new JSONObject(result);					
					String returnType = jsonObject.get("returnType").toString();
					if (returnType.equals("success")) {					
						message.what = 1;															
						// Each element of data is one user; every list gets exactly one entry per
						// element, in array order.
						JSONArray dataArray = jsonObject.getJSONArray("data");
						for (int j=0;j<dataArray.length();j++){
							JSONObject childObject = dataArray.getJSONObject(j);
							
							// 所有人的id
							String ID = childObject.get("id").toString();
							idList.add(ID);
							// A missing follow key makes optString return an empty string, so that
							// user counts as not followed.
							fansList.add(childObject.optString("follow").equals("1"));
							
							// 所有联系人
							String name = childObject.get("name").toString();
							// A JSON null is returned as JSONObject.NULL, whose text is "null", so
							// both that and an empty name fall back to the nickname.
							if (name.equals("null") || name.equals("")) {
								String nickName = childObject.get("nickname").toString();
								nameList.add(nickName);
							} else {
								nameList.add(name);
							}
							
							// 所有联系人的职位
							String role = childObject.get("role").toString();
							roleList.add(role);
							
							// 所有联系人的工作地点
							String workingPlace = childObject.get("workingPlace").toString();
							workingPlaceList.add(workingPlace);
							
							String headPic = childObject.get("headPic").toString();
							headPicList.add(headPic);
							
							// 所有联系人的研究方向
							JSONArray directionArray = childObject.getJSONArray("direction");							
							// Users with no direction get an empty string in all three direction
							// lists, which keeps the lists the same length.
							if (directionArray.length() > 0) {
								String direction = directionArray.getJSONObject(0).get("name").toString();		// 第一个元素
								directionList.add(direction);
								// 创建所有的研究方向的string以显示在个人信息界面
								String fatherDirectionName = "";
								String childrenDirectionName = "";
								for (int k=0;k<directionArray.length();k++) {
									JSONObject fatherObject = directionArray.getJSONObject(k);									
									String directionName = fatherObject.get("name").toString();
									fatherDirectionName = fatherDirectionName+directionName+" ";
									JSONArray childDirectionArray = fatherObject.getJSONArray("children");
									String childDirectionName = "";
									for (int m=0;m<childDirectionArray.length();m++) {
										JSONObject childObject2 = childDirectionArray.getJSONObject(m);
										childDirectionName = childDirectionName + childObject2.get("name").toString()+" ";
									}
									childrenDirectionName = childrenDirectionName + childDirectionName + "#";
								}
								fatherDirectionList.add(fatherDirectionName);
								childDirectionList.add(childrenDirectionName);
								
								
							} else {
								directionList.add("");
								fatherDirectionList.add("");
								childDirectionList.add("");
							}
						}
					} else if (returnType.equals("notLogin")) {
						message.what = 2;
					} else if (returnType.equals("fail")) {
						message.what = 3;
					}
				} catch (JSONException e) {					
					e.printStackTrace();
					message.what = -1;
				}
								
				// Set on every path after the lists are filled.
				recommandFinished 	= true;
				handler.sendMessage(message);
			}
		}).start();
	}
	
	/**
	 * 推荐列表的请求结果
	 */
	protected String getRecommandResult(String url) {
		return GetJsonObject(url);
	}
	
	/**
	 * 关注或取消关注一个用户
	 */
	public void setFollow(boolean isFans, String ID, int position) {
		// isFans true sends state 0 and records not followed; false sends state 1 and records
		// followed. For example, ID 42 that is not yet followed gives setFollow?userId=42&state=1
		// and followed = true.
		int state = isFans?0:1;
		setFollowJsonParser("/appcontroller/setFollow?userId="+ID+"&state="+state, position, !isFans);
	}
	
	/**
	 * 发送关注请求并处理返回结果
	 */
	private void setFollowJsonParser(String url, final int position, final boolean followed) {		
		final String urlStr = url;
		// Reply codes: 1 success, 2 to 6 for the named server errors, -1 for an unparsable reply.
		// An unknown returnType stays 0, so nothing is toasted and fansList is left as it was.
		Handler handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {								
				super.handleMessage(msg);				
				if(msg.what != 1){
				if (msg.what == 2) {
					initToast("该用户不存在");
				} else if (msg.what == 3) {
					initToast("不能设置针对自己的权限");
				} else if (msg.what == 4) {
					initToast("type不存在");
				} else if (msg.what == 5) {
					initToast("val不存在");
				} else if (msg.what == 6) {
					initToast("请登录学术圈");
				} else if (msg.what == -1) {
					initToast("请检查网络连接");
				}
				}else {
					// Only a success reply sets the row to the state sent.
					fansList.set(position, followed);
				}
				// Goes through the activity handler, which refreshes the list on what == 1. The
				// rebound row then shows its state in place of 处理中.
				Recommandation_List.this.handler.sendEmptyMessage(1);
			}
		};
		setFollowFinished = false;
		new Thread(new Runnable() {
			@Override
			public void run() {				
				Message message = new Message();
				String url = getResources().getString(R.string.webSite) + urlStr;
				// Runs the request on this worker thread; the position and the target state travel
				// to the reply handler as final captured values.
				String result = GetJsonObject(url); 
				try {
					JSONObject jsonObject = new JSONObject(result);
					String returnType = jsonObject.get("returnType").toString();
					if (returnType.equals("success")) {					
						message.what = 1;
					} else if (returnType.equals("idNotValid")) {
						message.what = 2;
					} else if (returnType.equals("cannotSetAuthorityForSelf")) {
						message.what = 3;
					} else if (returnType.equals("typeIncorrect")) {
						message.what = 4;
					} else if (returnType.equals("valIncorrect")) {
						message.what = 5;
					} else if (returnType.equals("notLogin")) {
						message.what = 6;
					}
				} catch (JSONException e) {					
					e.printStackTrace();
					message.what = -1;
				}
							
				handler.sendMessage(message);
				setFollowFinished = true;
			}
		}).start();		
	}
	
	/**
	 * 获取cookie
	 */
	private void getCookie() {
		// A missing cookie gives an empty string, which is still sent as the
		// Cookie header.
		SharedPreferences pref = getSharedPreferences("cookieStore", MODE_PRIVATE);  	//私有数据   	  
		// Read again on every request, so a cookie saved by another screen after this one opened
		// is still sent.
		cookieStr = pref.getString("cookie",""); 
	}
	
	/**
	 * 请求cookie，并获取对应的json数据
	 */
	public String GetJsonObject(String url) {
	    // Makes a blocking network call, so every caller here runs it on a worker thread.
	    getCookie();	 
	    // A new client is built for each request, and the finally block shuts its connection
	    // manager down on success and on failure alike.
	    DefaultHttpClient client = new DefaultHttpClient();
	    
	    HttpGet get = new HttpGet(url);    
	    
	    StringBuilder sb = new StringBuilder();
	    
	    try {    
	    	get.setHeader("Cookie", cookieStr);    
	    	HttpResponse response = client.execute(get);                            
	    	HttpEntity entity = response.getEntity();
	    	
	    	// A reply with no entity, or one cut short by an IOException, returns whatever text
	    	// was read, possibly an empty string, which the callers treat as an unparsable reply.
	    	if (entity != null) {  
                BufferedReader reader = new BufferedReader(  
                        new InputStreamReader(entity.getContent()));   
                String line = null;  
                
                while ((line = reader.readLine()) != null) {  
                    // Keeps each line with a trailing newline, which the JSON parser ignores.
                    sb.append(line + "\n");  
                }  
                
                reader.close();  
            } 
	    } catch (IOException e) {
	    	e.printStackTrace();
	    } finally {
	    	client.getConnectionManager().shutdown();
	    }
	    
	    Log.v("debug", sb.toString());
	    return sb.toString();
	}
	
	//　定义ListView的适配器
	class MyAdapter extends BaseAdapter {

		/**
		 * These refer to the activity's own lists, not copies, so the changes JsonParser and the
		 * follow handlers make show up on the next notifyDataSetChanged.
		 */
		private ArrayList nameList, positionList, placeList, assoList, headPicList;
		private Activity acti;
		private LayoutInflater inflater;
		private Context context;
		/**
		 * A single holder is shared across calls; getView reassigns it on each call before use, so
		 * it only carries the views of the row being bound.
		 */
		ViewHolder holder = null;
		
		public MyAdapter(Activity acti,Context context,ArrayList namelist,ArrayList positionlist,ArrayList placelist,ArrayList assolist,
						ArrayList picList) {
			this.nameList = namelist;
			this.acti = acti;
			this.positionList = positionlist;
			this.placeList = placelist;
			this.assoList = assolist;
			this.headPicList = picList;
			this.inflater = LayoutInflater.from(context);
			this.context = context;
		}
		@Override
		public int getCount() {
			// The row count comes from nameList alone; the other lists are read at the same
			// positions.
			return nameList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than a user object; the click handlers read the
			// lists directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// 如果没有已缓存的view，我们就去创建一个
			if (convertView == null) {
				// 获得容器
				convertView = inflater.inflate(
						R.layout.recommandation_list_item, null);
			
				
				// The holder is stored as the view's tag, so a recycled view reaches its child
				// views without searching for them again.
				holder = new ViewHolder();
				holder.layout_info = (RelativeLayout)convertView.findViewById(R.id.layout_info);
				holder.tv_Name = (TextView)convertView.findViewById(R.id.recom_Name);
				holder.tv_Position = (TextView) convertView.findViewById(R.id.recom_Position);
				holder.tv_WorkingPlace = (TextView) convertView.findViewById(R.id.recom_working );
				holder.btn_image = (ImageView) convertView.findViewById(R.id.faceBtn);
				holder.btn_fans =(TextView) convertView.findViewById(R.id.fans_btn) ;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
	
			holder.tv_Name.setText(nameList.get(position).toString());
			// A JSON null role is shown as an empty text rather than the word null.
			if (positionList.get(position).toString().equals("null") ) {
				holder.tv_Position.setText("");
			} else {
				holder.tv_Position.setText(positionList.get(position).toString()); 	
			}
			
			holder.tv_WorkingPlace.setText(placeList.get(position).toString()); 
			// Working place and first direction are joined into one line, and "null" parts are
			// dropped. Example: "SJTU" with direction "" gives "SJTU " and a trailing space, while
			// "null" with "AI" gives "AI".
			String workingPlace = placeList.get(position).toString();
			String direction = assoList.get(position).toString();
			if (workingPlace.equals("null")) {
				if (direction.equals("null")) {
					holder.tv_WorkingPlace.setText("");
				} else {
					holder.tv_WorkingPlace.setText(direction); 
				}					
			} else {
				if (direction.equals("null")) {
					holder.tv_WorkingPlace.setText(workingPlace); 
				} else {
					holder.tv_WorkingPlace.setText(workingPlace + " " + direction);
				}					
			}
			
			//imageLoader显示头像
			ImageLoader imageLoader = ImageLoader.getInstance();
			// Disk and memory caching are on, and images are stretched to the size of the view.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
		    .cacheOnDisk(true)
		    .cacheInMemory(true)
		    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		    .build();
			// Avatars are downloaded through AuthImageDownloader, and the memory cache is limited
			// to 2 * 1024 * 1024 bytes in least-recently-used order; this configuration is built
			// and passed to init each time a row is bound.
			ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(acti.getApplicationContext())
			.imageDownloader(new AuthImageDownloader(acti.getApplicationContext())) 
			.memoryCache(new LRULimitedMemoryCache(2 * 1024 * 1024))
		    .defaultDisplayImageOptions(options)
		    .build();	
			imageLoader.init(imageLoaderConfig);										
								
			ImageLoader.getInstance().displayImage(headPicList.get(position).toString(),
					holder.btn_image, new SimpleImageLoadingListener() {
					boolean cacheFound;
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						// Records whether the avatar was already cached in memory or on disk
						// before this load began, which onLoadingComplete uses to decide on a
						// reload.
						List<String> imageKeys = MemoryCacheUtils
							.findCacheKeysForImageUri(imageUri,
									ImageLoader.getInstance().getMemoryCache());
						cacheFound = !imageKeys.isEmpty();	
					
						if (!cacheFound) {		
							File cachedImage = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
							if (cachedImage != null) {
								cacheFound = cachedImage.exists();
							}																					
						}
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {						
						// 有缓存时清除缓存并重新加载，保证头像为最新
						if (cacheFound) {				
							// When an older copy was cached, it is dropped from both caches and
							// loaded again, so a changed avatar replaces the stale one. The second
							// display call has no listener, so it does not trigger another reload.
							MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());						
							DiskCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getDiskCache());	
							ImageLoader.getInstance().displayImage(imageUri, (ImageView)view);
						}
					}
				});
		
			// 关注
			holder.btn_fans.setOnClickListener(new View.OnClickListener() {									
				@Override
				public void onClick(View v) {
					// Identity comparison works because autoboxed booleans are the shared
					// Boolean.TRUE and Boolean.FALSE instances.
					// The reply handler flips the follow state only on success, and redraws
					// the list on every reply.
					if (fansList.get(position) == Boolean.valueOf(true)) {
						// A followed user is unfollowed; the label stays 处理中 until the reply
						// handler redraws the list.
						String ID = idList.get(position).toString();
						setFollow(true, ID, position);
						
						((TextView) v).setText("处理中");					 	
						initToast("正在加载推荐结果，请耐心等待！");
					} else {
						String ID = idList.get(position).toString();
						setFollow(false, ID, position);
												
						((TextView) v).setText("处理中");						
					}
				}
			});
			
			holder.layout_info.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					// Request code 1 is handled in onActivityResult, which reads back the follow
					// state chosen on the detail screen.
					Intent in = new Intent(Recommandation_List.this, Recommandation_PersonalInfo.class);
					// Encodes the row and its state as "position state", with 1 for followed and 2
					// for not followed; for example, row 3 not followed gives "3 2".
					String fans = (fansList.get(position)==Boolean.valueOf(true)?"1":"2");
					in.putExtra("fans", position+" "+fans);	
					in.putExtra("ID", idList.get(position).toString());	
					in.putExtra("name",nameList.get(position).toString());	
					in.putExtra("role",roleList.get(position).toString());	
					in.putExtra("workingPlace",workingPlaceList.get(position).toString());
					in.putExtra("direction",directionList.get(position).toString());
					in.putExtra("fatherDirection",fatherDirectionList.get(position).toString());
					in.putExtra("childrenDirection",childDirectionList.get(position).toString());
					in.putExtra("headPic",headPicList.get(position).toString());
					startActivityForResult(in, 1);
				}

			});		
			
			// The label and the colour follow fansList, so each redraw replaces the temporary 处理中
			// text.
			if (fansList.get(position) == Boolean.valueOf(true)) {
				holder.btn_fans.setText("取消关注");
				holder.btn_fans.setBackgroundColor(getResources().getColor(R.color.ignoreBtnGrey));	
			} else {
				holder.btn_fans.setText("关注");
				holder.btn_fans.setBackgroundColor(getResources().getColor(R.color.brightRed));	
			}
			return convertView;
			
		}
		
		/**
		 * Holds the views of one row so that they are looked up once per inflated view.
		 */
		class ViewHolder {
			RelativeLayout layout_info;
			TextView tv_Name, tv_Position, tv_WorkingPlace;			
			ImageView btn_image;		
			TextView btn_fans;
		}

	}
	
	
	/**
	 * 得到相应的intent及data，执行不同的操作
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (resultCode == RESULT_OK) {
			switch (requestCode) {						
			case 1:
				// Expects "position state", the same format the row click sends. For example, "3
				// 1" sets row 3 to followed, and any state other than 1 or 2 leaves it unchanged.
				String fansState = data.getExtras().getString("isFans");
				int spaceIndex = fansState.indexOf(" ");
				String positionStr = fansState.substring(0, spaceIndex);
				int position = Integer.parseInt(positionStr);
				String state = fansState.substring(spaceIndex+1);
				if (state.equals("1"))
					fansList.set(position, true);
				else if (state.equals("2"))
					fansList.set(position, false);
			
				// Redraws the rows so that the button of the changed row shows the returned state.
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * 初始化、显示toast
	 */
	private void initToast(String toastText) {
		// Inflates a custom layout so that the message appears centred with the app's own toast
		// style instead of the default one.
		View toastRoot = getLayoutInflater().inflate( R.layout.toast_layout, null);
		TextView message = (TextView) toastRoot.findViewById(R.id.toast_message);
		message.setText(toastText);
		Toast toastStart = new Toast(this);
		toastStart.setGravity(Gravity.CENTER, 0, 0);
		toastStart.setDuration(Toast.LENGTH_LONG);
		toastStart.setView(toastRoot);
		toastStart.show();		
	}
	
	/**
	 * 连续两次单击back键退出程序
	 */
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
         boolean flag;  
         if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {  
              
        	 // Example: a first press at time t shows the toast and stores t; a second press
        	 // before t + 2000 ms exits, while a press at t + 2500 ms only shows the toast again.
        	 if ((System.currentTimeMillis() - exitTime) > interval) {  				
 				initToast("再按一次退出程序");
				exitTime = System.currentTimeMillis();   
        	 } else {  
        		 finish();  
        		 // Ends the process after finishing, not just this activity.
        		 System.exit(0);  
        	 }  
             
              
             flag = true;  
         } else {  
              
             // Keys other than a back press go to the default handling.
             flag = super.onKeyDown(keyCode, event);  
         }  
         return flag;  
    }
}
