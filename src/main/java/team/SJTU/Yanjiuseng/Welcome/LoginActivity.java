/*
 * Drives sign-in from the login screen. A click posts the phone and password to the server's
 * verifyAccount endpoint on a worker thread, stores the returned session cookies, and passes a
 * numeric result code to a main-thread Handler. On success the account fields and password are
 * saved locally. A second request then fetches the remark name using the stored cookie, and its
 * Handler starts the ECDeviceKit login through init_ui_sdk, which repeats its connect cycle until
 * its counter passes 3, then sets up ImageLoader and relaunches the app. The worker threads and
 * Handlers share the account fields, cookies and remarkName through instance state.
 */
package team.SJTU.Yanjiuseng.Welcome;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import team.SJTU.Yanjiuseng.R;

public class LoginActivity extends Activity{

	/**
	 * Filled on worker threads: phoneNum and pwd from the text fields, and id, nickName and name
	 * from the verify response. The Handlers read them afterwards and write them to private files.
	 */
	private String id , phoneNum, pwd , nickName, name;
	private Button loginButton;
	/**
	 * Cookies taken from the HTTP client after the verify request; cookieStr is their serialized
	 * form, reloaded from preferences for the remark-name request.
	 */
	private List<Cookie> cookies;
	private String cookieStr;
	private String remarkName;
	/**
	 * Set true once the remark-name thread has parsed its response, whatever the outcome.
	 */
	private Boolean remarkNameFinished = false;
	private String onDisconnectInfo = "";
	private boolean loginBool = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		// Taken from the launching Intent; getStringExtra returns null when the extra is absent,
		// so the null check must come before equals, and any non-empty value triggers the toast.
		onDisconnectInfo = getIntent().getStringExtra("onDisconnectInfo");
		if(onDisconnectInfo != null && !onDisconnectInfo.equals("")) {
			initToast("您的设备已经在另一台设备登录科研人，请重新登录科研人");
		}

		createRegisterBtn();
		verifyAccount();
		createForgetPwdBtn();

	}

	/**
	 * flag counts connect cycles, and getRemarkName starts it at 1. Each CONNECT_SUCCESS with flag
	 * 1, 2 or 3 logs out, uninitializes and calls this method again with flag + 1. So only the
	 * call with flag 4 reaches the branch that sets up ImageLoader and restarts the app.
	 */
	private void init_ui_sdk(final int flag){
		final String appID = getResources().getString(R.string.app_id);
		final String appToken = getResources().getString(R.string.app_token);

		// phoneNum serves as the SDK user id and remarkName as its display name; both are set by
		// the verifyAccount and getRemarkName steps that run before this call.
		ECDeviceKit.init(phoneNum, remarkName, getApplicationContext(),
				new OnInitSDKListener() {
					@Override
					public void onInitialized() {
						ECAuthParameters mParmeter = new ECAuthParameters();
						mParmeter.setAppKey(appID);
						mParmeter.setUserId(phoneNum);
						mParmeter.setUserName(remarkName);
						mParmeter.setAppToken(appToken);
						mParmeter.setLoginMode(ECInitParams.LoginMode.AUTO);
						mParmeter.setLoginType(ECInitParams.LoginAuthType.NORMAL_AUTH);
						// The SDK login is started only inside onInitialized, so a failed init
						// reaches the empty onError and no login is attempted.
						ECDeviceKit.login(mParmeter, new OnConnectSDKListener() {

							@Override
							public void onDisconnect(ECError error) {
								Log.v("debug", "onDisconnect");
							}

							@Override
							public void onConnectState(ECDevice.ECConnectState state, ECError error) {
								Log.v("debug", "onConnectState");
								if (state == ECDevice.ECConnectState.CONNECT_FAILED) {
									// On a failed connect, code 175004 shows a toast saying
									// another device holds the account; any other code is only
									// logged with the current flag. In both cases the cycle stops
									// here.
									if (error.errorCode == 175004) {
										Log.v("debug", "账号异地登陆");
										initToast("其他设备已登录您的账户，请注销该设备");
									} else {
										Log.v("debug", "连接状态失败" + flag);
									}
									return;
								} else if (state == ECDevice.ECConnectState.CONNECT_SUCCESS) {
									Log.v("debug", "登陆成功" + flag);
									if (flag <= 3) {
										ECDeviceKit.logout(new OnLogoutSDKListener() {
											@Override public void onLogout() {
												ECDeviceKit.unInitial();
											}
										});
										loginButton = (Button) findViewById(R.id.loginButton);
										loginButton.setText("正在登录中...");
										init_ui_sdk(flag + 1);
									}
									else {
										// Reached only with flag 4: ImageLoader gets a default
										// configuration and offline messages are set to be
										// received automatically, and then the app is relaunched.
										ImageLoader.getInstance().init(
												ImageLoaderConfiguration.createDefault(getApplicationContext()));
										IMKitManager.setAutoReceiverOfflineMsg(true);
										restartApplication();
									}
								}
							}

							public void onConnect() {
								Log.v("debug", "onConnect");
							}
						});
					}

					@Override public void onError(Exception e) {
					}
				});
	}

	private void restartApplication() {
		final Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// The launcher Intent starts as a fresh task with CLEAR_TASK, so the login screen and the
		// other activities of the old task are finished and the app opens at its launch activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	/**
	 * Reads the current text of both fields. GetJsonObject calls it on the worker thread at each
	 * click, so edits made between clicks are picked up.
	 */
	private void getPhoneAndPwd() {
		EditText phoneET = (EditText) findViewById(R.id.phoneEditText);
		phoneNum = phoneET.getText().toString();
		EditText pwdET = (EditText) findViewById(R.id.pwdEditText);
		pwd = pwdET.getText().toString();
	}

	private void createRegisterBtn() {
		TextView regiButton = (TextView) findViewById(R.id.login_registerBtn);
		regiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivity(in);
			}
		});
	}

	private void createForgetPwdBtn() {
		TextView regiButton = (TextView) findViewById(R.id.forget_pwd_btn);
		regiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(LoginActivity.this, ForgetPasswordWelcome.class);
				startActivity(in);
			}
		});
	}

	/**
	 * Stores the typed password under key "pwd" in the userInfo preferences; commit writes
	 * synchronously.
	 */
	private void savePwd() {
		SharedPreferences accountSharedPreferences= getSharedPreferences("userInfo", MODE_PRIVATE);
		SharedPreferences.Editor editor=accountSharedPreferences.edit();
		editor.putString("pwd", pwd);
		editor.commit();
	}

	private void getRemarkName() {
		// Bound to the main looper so the toasts and the SDK start run on the UI thread. The file
		// write and init_ui_sdk(1) happen before the result code is checked, so the SDK login
		// proceeds even when no remark name was fetched; remarkName then keeps its previous value,
		// and write skips a null.
		final Handler handler = new Handler(this.getMainLooper()) {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				write("userRemarkName", remarkName);
				init_ui_sdk(1);
				if (msg.what == 1) {

				} else if (msg.what == 2) {
					initToast("请登录学术圈");
				} else if (msg.what == -1) {
					initToast("请检查网络连接");
				} else {
					initToast("获取备注名失败");
				}

			}
		};

		new Thread(new Runnable() {
			public void run() {
			Message message = new Message();
			String targetUrl = getResources().getString(R.string.webSite);
			// The server identifies the session from the cookie saved by the verify request, so
			// this request only works after GetJsonObject has stored it.
			targetUrl += "/appcontroller/getRemarkName?phone=" + phoneNum;

			String result = remarkNameJsonHelper(targetUrl);

			// If the request failed, result is empty and new JSONObject throws, giving code -1 and
			// the network toast. An unrecognized returnType leaves what at 0, which shows the
			// remark-name failure toast.
			try {
				JSONObject jsonObject = new JSONObject(result);
				String returnType = jsonObject.get("returnType").toString();
				if (returnType.equals("success")) {
					remarkName = jsonObject.get("data").toString();
					Log.v("debug", "remarkName " + remarkName);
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
			remarkNameFinished = true;
			handler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * Yields "" when no cookie was ever saved, so the request then goes out with an empty Cookie
	 * header.
	 */
	private void getCookie() {
		SharedPreferences mySharedPreferences = getSharedPreferences("cookieStore", MODE_PRIVATE);
		cookieStr = mySharedPreferences.getString("cookie", "");
	}

	/**
	 * Sends a GET with the saved cookie and returns the body with each line followed by "\n". On
	 * an IOException the error is printed and whatever was read so far is returned, often the
	 * empty string; a response with no entity also yields "".
	 */
	public String remarkNameJsonHelper(String targetUrl) {
		//DefaultHttpClient用于发送和接收Http，并且自动处理重定向
		getCookie();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		//要查询的地址
		HttpGet get = new HttpGet(targetUrl);
		//保存json数据的StringBuilder对象
		StringBuilder jsonString = new StringBuilder();

		try {

			get.setHeader("Cookie", cookieStr);
			//发送请求，并将响应内容放到HttpResponse
			HttpResponse httpResponse = httpClient.execute(get);
			//getEntity()方法是获取到一个Entity对象
			HttpEntity entity = httpResponse.getEntity();
			//如果Entity不为空
			if (entity != null) {
				//逐行读取响应内容
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(entity.getContent()));
				String line = "";
				while ((line = bufferedReader.readLine()) != null) {
					jsonString.append(line + "\n");
				}
				bufferedReader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.v("debug", jsonString.toString());
		return jsonString.toString();
	}

	//设置登录按钮的点击事件及登录结果的处理
	public void verifyAccount() {

		// Created in onCreate on the UI thread, so the default constructor binds it to the main
		// looper. Codes: 1 success, 2 unknown phone, 3 wrong password, -1 empty or unparsable
		// response. A returnType other than the three expected leaves what at 0, which matches no
		// branch, so nothing is shown.
		final  Handler handler=new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (msg.what == 1) {
					// The saves come before getRemarkName, whose request needs phoneNum and whose
					// handler starts the SDK login.
					savePwd();
					write("userLoginID", id);
					write("userLoginNickName", nickName);
					write("userLoginName", name);
					write("userPhoneNumber", phoneNum);
					Log.v("debug", "phoneNum " + phoneNum);

					// 备注名取回后（无论成功与否）由getRemarkName的handler继续登录
					getRemarkName();
				} else if (msg.what == 2) {
					initToast("手机号不存在");
				} else if (msg.what == 3) {
					initToast("密码错误");
				} else if (msg.what == -1) {
					initToast("请检查网络连接");
				} else if (msg.what < 0) {
					initToast("登录失败");
				}

			}
		};

		loginButton = (Button) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Network I/O runs off the UI thread; each click starts a new thread, so repeated
				// clicks send repeated requests.
				new Thread(new Runnable() {
					public void run(){
						Message message=new Message();

						String result= GetJsonObject();
						try {
							JSONObject jsonObject = new JSONObject(result);


							// get throws JSONException when a key is missing, so a success
							// response that lacks id, nickname or name also ends as code -1.
							String returnType = jsonObject.get("returnType").toString();
							if (returnType.equals("success")) {
								id = jsonObject.get("id").toString();
								nickName = jsonObject.get("nickname").toString();
								name = jsonObject.get("name").toString();
								Log.v("debug", "id " + id);
								Log.v("debug", "nickName " + nickName);
								message.what = 1;
							} else if (returnType.equals("phoneNotExist")) {
								message.what = 2;
							} else if (returnType.equals("pwdIncorrect")) {
								message.what = 3;
							}

						}
						catch (JSONException e) {
							e.printStackTrace();
							message.what = -1;
						}
						handler.sendMessage(message);
					}
				}).start();
			}
		});
	}

	/**
	 * Serializes the cookies as name=value; pairs, skipping any cookie whose name or value is
	 * empty. For example, cookies a=1 and b=2 give "a=1;b=2;". The string is stored in the
	 * cookieStore preferences for getCookie and in the session file.
	 */
	private void cookieToStrAndStore() {
		StringBuffer stringBuffer = new StringBuffer();

		for(int i=0;i<cookies.size();i++){
			Cookie cookie = cookies.get(i);
			String cookieName = cookie.getName();
			String cookieValue = cookie.getValue();
			if(!TextUtils.isEmpty(cookieName)
					&& !TextUtils.isEmpty(cookieValue)){
				stringBuffer.append(cookieName + "=");
				stringBuffer.append(cookieValue + ";");
			}
		}

		SharedPreferences accountSharedPreferences = getSharedPreferences("cookieStore", MODE_PRIVATE);
		SharedPreferences.Editor editor = accountSharedPreferences.edit();
		editor.putString("cookie", stringBuffer.toString());
		editor.commit();

		//连同当前日期保存到本地文件
		saveCookieToLocal(stringBuffer.toString());
	}

	/**
	 * Overwrites the session file in internal storage with the current date in yyyy-MM-dd form, a
	 * space, and the cookie string. An empty cookie string leaves only the date and a trailing
	 * space.
	 */
	private void saveCookieToLocal(String cookie) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date();
		String curDateStr = sdf.format(curDate);
		curDateStr = curDateStr + " " + cookie;

		//将日期和cookie写入session文件
		File file_session = new File(getFilesDir(), "session");
		try {
			FileOutputStream fos_session = new FileOutputStream(file_session);
			// getBytes encodes with the platform default charset.
			byte[] byte1=curDateStr.getBytes();
			fos_session.write(byte1);
			fos_session.close();
		} catch (FileNotFoundException fe) {
			fe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	//向服务器验证账号密码，返回响应内容的字符串
	private String GetJsonObject(){

		// Posts phone and pwd as a UTF-8 form. Cookies are captured only when the response has an
		// entity, and before its body is read. The returned string is empty on an IOException,
		// which the caller turns into code -1.
		getPhoneAndPwd();
		// 账号和密码放在POST表单中发送，不出现在URL里
		List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
		valuePairs.add(new BasicNameValuePair("phone", phoneNum));
		valuePairs.add(new BasicNameValuePair("pwd", pwd));
		final String targetUrl = getResources().getString(R.string.webSite)
				+ "/appcontroller/verifyAccount";

		//DefaultHttpClient用于发送和接收Http，并且自动处理重定向
		DefaultHttpClient httpClient = new DefaultHttpClient();
		//要查询的地址
		HttpPost post = new HttpPost(targetUrl);
		//保存json数据的StringBuilder对象
		StringBuilder jsonString = new StringBuilder();

		try {
			post.setEntity(new UrlEncodedFormEntity(valuePairs, "UTF-8"));
			//发送请求，并将响应内容放到HttpResponse
			HttpResponse httpResponse = httpClient.execute(post);
			//getEntity()方法是获取到一个Entity对象
			HttpEntity entity = httpResponse.getEntity();
			//如果Entity不为空
			if (entity != null) {

				//保存服务器返回的cookie
				cookies = httpClient.getCookieStore().getCookies();
				cookieToStrAndStore();

				//逐行读取响应内容
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(entity.getContent()));
				String line = "";
				while ((line = bufferedReader.readLine()) != null) {
					jsonString.append(line + "\n");
				}
				bufferedReader.close();
			}


		} catch (IOException e) {
			e.printStackTrace();
		}

		return jsonString.toString();
	}

	/**
	 * Shows a long, centered toast built from the custom toast_layout view instead of the default
	 * toast text.
	 */
	private void initToast(String toastText) {
		/*自定义布局来显示toast*/
		View toastRoot = getLayoutInflater().inflate(R.layout.toast_layout, null);
		TextView Message = (TextView) toastRoot.findViewById(R.id.toast_message);
		Message.setText(toastText);

		/*初始化Toast*/
		Toast toastStart = new Toast(this);
		toastStart.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0,0);
		toastStart.setDuration(Toast.LENGTH_LONG);
		toastStart.setView(toastRoot);
		toastStart.show();
	}

	/**
	 * Reads a private file in 1024-byte chunks, decoding each chunk with the default charset, and
	 * returns its text. Any exception, such as a missing file, is printed and null is returned.
	 */
	public String read(String filename) {
		try {
			FileInputStream inStream = this.openFileInput(filename);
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
		return null;

	}

	/**
	 * Replaces the named private file with msg's bytes. A null msg writes nothing and leaves any
	 * existing file as it was, and write errors are only printed.
	 */
	public void write(String filename, String msg) {

		if (msg!=null) {
			try {
				FileOutputStream fos =openFileOutput(filename,MODE_PRIVATE);
				fos.write(msg.getBytes());
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
