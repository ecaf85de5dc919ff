/*
 * Shows one discussion topic and its comment floors, loaded from the server, and lets the user
 * comment, like, collect and share. onCreate reads the topic id from the intent and starts the
 * first load; each network action then runs on its own background thread and reports back through
 * a Handler on the main looper. The parse threads append parsed items to topicContentList, which
 * the adapter shares by reference, so the list changes first and the Handler then calls
 * notifyDataSetChanged. Index 0 of that list is always the topic itself, and collect, share and
 * reply read its id from there, so they return silently until the first load has filled it.
 */
package com.yuntongxun.kitsdk.ui.PersonalInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.yuntongxun.eckitsdk.R;
import com.yuntongxun.kitsdk.ui.InviteFriendHelper.ContactJsonHelper;
import com.yuntongxun.kitsdk.ui.InviteFriendHelper.CustomToast;
import com.yuntongxun.kitsdk.ui.PersonalInfo.FriendCircleAdapter.TopicContentAdapter;
import team.SJTU.Yanjiuseng.MessageTab.Topic.TopicModel;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel.personModel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicContentActivity extends Activity {
	// 控制加载进度
	private volatile boolean topicContentFinished = false;
	/**
	 * Gets its adapter only once a load message arrives with a nonempty list.
	 */
	private ListView topicContent_lv;
	/**
	 * Built with this at field-initialisation time and shared by every request the activity makes.
	 */
	private ContactJsonHelper jsonHelper = new ContactJsonHelper(this);
	private CustomToast toast = new CustomToast(this);
	/**
	 * Index 0 holds the topic head and later entries hold comment floors in server order. Worker
	 * threads add to it and main-thread code reads it, and the adapter is given this same list
	 * instance.
	 */
	private ArrayList<TopicModel> topicContentList = new ArrayList<TopicModel>();
	/**
	 * Null when the intent has no "topicID" extra, in which case the request URL carries the text
	 * "null".
	 */
	private String topicID = "";
	private TopicContentAdapter topicContentAdapter;
	/**
	 * Receives the "layer" value of the last successful commentTopic response, written from the
	 * reply worker thread.
	 */
	private String commentLayer = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the create* methods below look up their views.
		this.setContentView(R.layout.activity_topic_content);

		Intent intent = getIntent();
		topicID = intent.getStringExtra("topicID");

		// The load starts before the buttons are wired. Until it succeeds, the list is empty and
		// collect, share and comment do nothing when tapped.
		createTopicContent();
		createBackButton();
		createCollectBtn();
		createShareBtn();
		createCommentBtn();
	}

	/**
	 * 生成"返回"按钮
	 */
	private void createBackButton() {
		ImageView cancelBtn = (ImageView) findViewById(R.id.backbtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 生成"收藏"按钮
	 */
	private void createCollectBtn() {
		TextView collectBtn = (TextView) findViewById(R.id.collectBtn);
		collectBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collectTopic();
			}
		});
	}

	/**
	 * 生成"分享"按钮
	 */
	private void createShareBtn() {
		TextView shareBtn = (TextView) findViewById(R.id.shareBtn);
		shareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareTopic();
			}
		});
	}

	/**
	 * 生成"评论"按钮
	 */
	private void createCommentBtn() {
		Button commentBtn = (Button) findViewById(R.id.commentBtn);
		commentBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flag 2 replies to the topic itself, so the position argument is not read on that
				// path.
				replyComment(2, -1);
			}
		});
	}

	public void imagePreView(String url) {
		Intent it = new Intent(Intent.ACTION_VIEW);
		Uri mUri = Uri.parse(url);
		it.setDataAndType(mUri, "image/*");
		startActivity(it);
	}

	public void createTopicContent() {
		topicContent_lv = (ListView) findViewById(R.id.topicsList_lv);
		topicContent_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		// 加载评论
		topicContentFinished = false;
		// Clearing first keeps a repeated call from appending a second copy of the topic and its
		// comments.
		topicContentList.clear();
		// jsonParser's handler builds the adapter once the loader thread has parsed the list.
		getTopicContent(topicID);

	}

	/**
	 * 回复指定数据项的评论, flag == 1表明回复别人的评论 flag == 2 表明回复话题, position用来指明是具体哪个人的评论
	 */
	public void replyComment(int flag, int position) {
		// Copied into finals so the anonymous dialog listener can capture them.
		final int flagFinal = flag;
		final int positionFinal = position;
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout1 = (LinearLayout) inflater.inflate(R.layout.comment_edittext, null);
		dialog.setView(layout1);
		final EditText et_search = (EditText) layout1.findViewById(R.id.comment_et);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String commentStr = et_search.getText().toString();
				// Only an exactly empty string is rejected, so whitespace-only text is still sent.
				if (commentStr.equals(""))
					toast.initToast("话题评论不能为空");
				else {
					// 防止出现乱码
					String et_contentStr = null;
					try {
						// The text is URL-encoded before being handed to commentTopicPOSTString.
						// UTF-8 is a required charset on every Java platform, so the catch is not
						// reached in practice.
						et_contentStr = URLEncoder.encode(commentStr, "UTF-8");

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// The topic id comes from list index 0, so the reply is dropped with no
					// message if the topic has not loaded yet.
					if (topicContentList.isEmpty())
						return;
					String topicId = topicContentList.get(0).getId();
					String commentId = "";
					// Position 0 is the topic head, so replying to it maps to "0", the same as
					// flag 2. For example, position 3 takes the id of list item 3, the third
					// comment floor. Any other flag leaves commentId empty.
					if (flagFinal == 1) {
						if (positionFinal == 0) {
							commentId = "0";
						} else
							commentId = topicContentList.get(positionFinal).getId();
					} else if (flagFinal == 2) {
						commentId = "0";
					}
					reply(topicId, commentId, et_contentStr);
				}
			}
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		dialog.show();
	}

	/**
	 * Asks for confirmation, then always passes "0" to likeTopicHelper; the type argument is not
	 * read.
	 */
	public void dislikeSomeone(final int position, final String id, final String type) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("是否取消点赞？");
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				likeTopicHelper(position, id, "0", "取消点赞失败");
			}
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		dialog.show();
	}

	// 获取指定话题的评论
	public void getTopicContent(String id) {
		// id就是要获取具体话题的ID号
		String url = "/appcontroller/getTopicById?topicId=" + id;
		// The error string is shown only for result codes the handler has no specific branch for.
		jsonParser(url, "获取话题" + id + "详细信息失败");
	}

	// 获取话题下面更多的评论
	public void getMoreTopicContent(final String topicId, final String commentId) {
		// The server is asked for comments relative to commentId, and moreTopicJsonParser appends
		// the results after the items already in the list.
		String url = "/appcontroller/getMoreTopicComments?topicId=" + topicId + "&commentId=" + commentId;
		moreTopicJsonParser(url, "获取更多话题内容失败");
	}

	// 收藏某个话题
	public void collectTopic() {
		// Returns without feedback before the first load has put the topic at index 0.
		if (topicContentList.isEmpty())
			return;
		String topicID = topicContentList.get(0).getId();
		String url = "/appcontroller/collectTopic";
		// Collect and share share one request routine and differ only in URL and toast texts.
		collect_shareJsonParser(url, topicID, "收藏成功", "该话题收藏失败");
	}

	// 分享某个话题
	public void shareTopic() {

		if (topicContentList.isEmpty())
			return;
		String topicID = topicContentList.get(0).getId();
		String url = "/appcontroller/shareTopic";
		collect_shareJsonParser(url, topicID, "分享到学术圈成功", "分享话题" + topicID + "到学术圈失败");
	}

	// 回复话题
	public void reply(String topicId, String commentId, String content) {
		// content arrives already URL-encoded from replyComment.
		replyJsonHelper(topicId, commentId, content);

	}

	// 点赞或者取消点赞
	public void likeTopicHelper(final int position, final String id, final String type, final String errorStr) {
		// Bound to the main looper so the UI updates in handleMessage run on the UI thread. Code 1
		// means success, 2 not logged in and -1 a JSON parse failure. Code 3 ("fail") and code 0
		// (an unrecognised returnType) both fall through to errorStr.
		final Handler handler = new Handler(this.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					topicContentAdapter.notifyDataSetChanged();
				} else if (msg.what == 2) {
					toast.initToast("请登录学术圈");
				} else if (msg.what == -1) {
					toast.initToast("请检查网络连接");
				} else
					toast.initToast(errorStr);
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				// A new Message starts with what = 0, which is the value left when returnType
				// matches no branch.
				Message message = new Message();
				String targetUrl = getResources().getString(R.string.webSite);
				targetUrl += "/appcontroller/likeTopicComment";
				String result = jsonHelper.likeTopicCommentPOSTString(targetUrl, id, type);
				JSONObject object = null;
				try {
					object = new JSONObject(result);
					String returnType = object.get("returnType").toString();
					if (returnType.equals("success")) {
						// The shared list item is changed on this worker thread, and the main
						// thread is only told to redraw afterwards through the handler.
						topicContentList.get(position).setIsLike(type);
						// 修改点赞的数量
						String praiseCnt = topicContentList.get(position).getLikeNum();
						// likeNum must be an integer string. For example, "5" becomes "6" for type
						// "1" and "4" for type "0"; any other type leaves it unchanged.
						int i = Integer.parseInt(praiseCnt);
						if (type.equals("1"))
							i++;
						else if (type.equals("0"))
							i--;
						topicContentList.get(position).setLikeNum("" + i);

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
				handler.sendMessage(message);
			}
		}).start();

	}

	private void jsonParser(final String url, final String errorStr) {
		// Codes 1, 2, 3 and -1 come from this loader. Code 4 is never set here, and an
		// unrecognised returnType leaves 0, which goes to errorStr.
		final Handler handler = new Handler(this.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The adapter is created lazily on the main thread, the first time a message finds
				// the list nonempty. If the first load fails with an empty list, it stays null.
				if (topicContentAdapter == null && topicContentList.size() > 0) {
					topicContentAdapter = new TopicContentAdapter(TopicContentActivity.this, topicContentList,
							TopicContentActivity.this);
					topicContent_lv.setAdapter(topicContentAdapter);
				}
				if (msg.what == 1) {
					// Code 1 is set only after the topic head was added, so the adapter exists by
					// this point.
					topicContentAdapter.notifyDataSetChanged();
				} else if (msg.what == 2) {
					toast.initToast("请登录学术圈");
				} else if (msg.what == 3) {
					toast.initToast("获取话题详细信息失败");
				} else if (msg.what == 4) {
					toast.initToast("没有更多的话题楼层");
				} else if (msg.what == -1) {
					toast.initToast("请检查网络连接");
				} else
					toast.initToast(errorStr);
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				String targetUrl = getResources().getString(R.string.webSite);
				targetUrl += url;

				// The request is issued here on the worker thread, and its text is parsed below.
				String result = jsonHelper.GetJsonObject(targetUrl);
				JSONObject object = null;
				try {
					object = new JSONObject(result);
					String returnType = object.get("returnType").toString();
					if (returnType.equals("success")) {
						// In this response "data" is a single object: the topic with its first
						// comments nested under "comments".
						JSONObject item = object.getJSONObject("data");

						// The head model sets no layer or like fields; only the comment models
						// below carry them.
						TopicModel model = new TopicModel();

						String ID = item.get("id").toString();
						model.setId(ID);
						JSONObject uploaderObject = item.getJSONObject("uploader");
						personModel uploaderModel = setPersonModel(uploaderObject);
						model.setUploader(uploaderModel);

						String title = item.get("title").toString();
						model.setTitle(title);
						String content = item.get("content").toString();
						model.setContent(content);

						// Picture URLs are copied in array order as strings.
						JSONArray picJSONArray = item.getJSONArray("picArray");
						ArrayList<String> array = new ArrayList<String>();
						for (int j = 0; j < picJSONArray.length(); j++) {
							array.add(picJSONArray.get(j).toString());
						}
						model.setPicArray(array);

						String time = item.get("time").toString();
						model.setTime(time);
						String commentsNum = item.get("commentsNum").toString();
						model.setCommentsNum(commentsNum);
						String anonymous = item.get("anonymous").toString();
						model.setAnonymous(anonymous);

						// The head is added before any comment, which keeps the topic at index 0
						// as collect, share and reply expect.
						topicContentList.add(model);

						// 遍历comments
						JSONArray commentsArray = item.getJSONArray("comments");
						// Every comment needs all the keys read below. A missing key throws
						// JSONException, which sends code -1, but the models added before the
						// failure stay in the list.
						for (int j = 0; j < commentsArray.length(); j++) {
							JSONObject comment_item = commentsArray.getJSONObject(j);
							TopicModel layerModel = new TopicModel();

							String cmtID = comment_item.get("id").toString();
							layerModel.setId(cmtID);
							JSONObject cmt_uploaderObject = comment_item.getJSONObject("uploader");
							personModel cmt_uploaderModel = setPersonModel(cmt_uploaderObject);
							layerModel.setUploader(cmt_uploaderModel);

							String cmt_content = comment_item.get("content").toString();
							layerModel.setContent(cmt_content);
							String cmt_time = comment_item.get("time").toString();
							layerModel.setTime(cmt_time);
							String layerid = comment_item.get("layerId").toString();
							layerModel.setLayer(layerid);
							String commentLayer = comment_item.get("commentLayer").toString();
							layerModel.setCommentLayer(commentLayer);
							String likeNum = comment_item.get("likeNum").toString();
							layerModel.setLikeNum(likeNum);
							String isLike = comment_item.get("isLike").toString();
							layerModel.setIsLike(isLike);
							String isDelete = comment_item.get("isDelete").toString();
							layerModel.setIsDelete(isDelete);
							// Comments are always stored as not anonymous; only the head takes the
							// server's anonymous value.
							layerModel.setAnonymous("0");
							topicContentList.add(layerModel);
						}

						// Set only after the whole response has been parsed.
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
				// Set on success, on a server failure and on a JSON error alike; the handler is
				// messaged in each of these cases.
				topicContentFinished = true;
				handler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * 获取某个话题下面更多的评论信息
	 */
	private void moreTopicJsonParser(final String url, final String errorStr) {
		// Uses the same codes as the initial loader, plus code 4 when the server reports
		// commentIdIsNotExist.
		final Handler handler = new Handler(this.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					// Relies on the adapter created by the initial load.
					topicContentAdapter.notifyDataSetChanged();
				} else if (msg.what == 2) {
					toast.initToast("请登录学术圈");
				} else if (msg.what == 3) {
					toast.initToast("获取话题详细信息失败");
				} else if (msg.what == 4) {
					toast.initToast("没有更多的话题楼层");
				} else if (msg.what == -1) {
					toast.initToast("请检查网络连接");
				} else
					toast.initToast(errorStr);
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				String targetUrl = getResources().getString(R.string.webSite);
				targetUrl += url;

				String result = jsonHelper.GetJsonObject(targetUrl);
				JSONObject object = null;
				try {
					object = new JSONObject(result);
					String returnType = object.get("returnType").toString();
					if (returnType.equals("success")) {
						// Here "data" is a flat array of comment objects, with no topic head.
						JSONArray dataArray = object.getJSONArray("data");
						// 遍历所有的评论
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject item = dataArray.getJSONObject(i);
							TopicModel model = new TopicModel();

							String ID = item.get("id").toString();
							model.setId(ID);
							JSONObject uploaderObject = item.getJSONObject("uploader");
							personModel uploaderModel = setPersonModel(uploaderObject);
							model.setUploader(uploaderModel);
							String content = item.get("content").toString();
							model.setContent(content);
							String time = item.get("time").toString();
							model.setTime(time);
							String layerid = item.get("layerId").toString();
							model.setLayer(layerid);
							String commentLayer = item.get("commentLayer").toString();
							model.setCommentLayer(commentLayer);
							String likeNum = item.get("likeNum").toString();
							model.setLikeNum(likeNum);
							String isLike = item.get("isLike").toString();
							model.setIsLike(isLike);
							String isDelete = item.get("isDelete").toString();
							model.setIsDelete(isDelete);
							model.setAnonymous("0");

							// Appended after the items already loaded, so older floors keep their
							// positions.
							topicContentList.add(model);
						}
						message.what = 1;
					}

					else if (returnType.equals("error")) {
						// Any other errorMsg leaves what at 0, so the handler shows errorStr.
						String errorMsg = object.get("errorMsg").toString();
						if (errorMsg.equals("commentIdIsNotExist"))
							message.what = 4;
					} else if (returnType.equals("notLogin")) {
						message.what = 2;
					} else if (returnType.equals("fail")) {
						message.what = 3;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.what = -1;
				}
				topicContentFinished = true;
				handler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * 收藏和分享话题之后的返回操作： 根据successStr和errerStr区分是收藏还是分享。
	 */
	private void collect_shareJsonParser(final String url, final String topicID, final String successStr,
			final String errerStr) {
		// Code 4 (already collected) is reached only through the "error" branch below with one
		// specific errorMsg. Any other error message, like "fail", ends in errerStr.
		final Handler handler = new Handler(this.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					toast.initToast(successStr);
				} else if (msg.what == 2) {
					toast.initToast("请登录学术圈");
				} else if (msg.what == 4) {
					toast.initToast("该话题已收藏");
				} else if (msg.what == -1) {
					toast.initToast("请检查网络连接");
				} else
					toast.initToast(errerStr);
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				String targetUrl = getResources().getString(R.string.webSite);
				targetUrl += url;
				// Sends a POST carrying only the topic id; the URL decides whether it collects or
				// shares.
				String result = jsonHelper.collect_sharePOSTString(targetUrl, topicID);
				JSONObject object = null;
				try {
					object = new JSONObject(result);
					String returnType = object.get("returnType").toString();
					if (returnType.equals("success")) {

						message.what = 1;
					} else if (returnType.equals("error")) {
						String error_msg = object.get("errorMsg").toString();
						if (error_msg.equals("ThisTopicHasAlreadyBeenCollectedByThisPerson"))
							message.what = 4;
					} else if (returnType.equals("notLogin")) {
						message.what = 2;
					} else if (returnType.equals("fail")) {
						message.what = 3;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.what = -1;
				}
				handler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * 回复评论之后弹出信息提示
	 */
	public void replyJsonHelper(final String topicId, final String commentId, final String content) {
		// A successful comment only shows a toast. The list is not reloaded, so the new floor
		// appears only after the topic is loaded again.
		final Handler handler = new Handler(this.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					toast.initToast("评论成功");
				} else if (msg.what == 2) {
					toast.initToast("请登录学术圈");
				} else if (msg.what == -1) {
					toast.initToast("请检查网络连接");
				} else
					toast.initToast("评论话题失败");
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				String targetUrl = getResources().getString(R.string.webSite);
				targetUrl += "/appcontroller/commentTopic";
				// content is already URL-encoded by replyComment.
				String result = jsonHelper.commentTopicPOSTString(targetUrl, topicId, commentId, content);
				JSONObject object = null;
				try {
					object = new JSONObject(result);
					String returnType = object.get("returnType").toString();
					if (returnType.equals("success")) {
						// Written on the worker thread before the success message is sent.
						commentLayer = object.get("layer").toString();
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
				handler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * 返回msg距离现在经过的时间
	 */
	private String timeDiffHelper(String uploadTime) {
		// Parses with pattern "yyyy-MM-dd HH:mm:ss". Text that does not match is returned
		// unchanged.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date now = new Date();
		Date uploadtime = null;
		try {
			uploadtime = df.parse(uploadTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (uploadtime == null)
			return uploadTime;

		// A negative difference (an upload time in the future) gives day 0, hour 0 and a negative
		// minute count, which ends in "1分钟前" below.
		long l = now.getTime() - uploadtime.getTime(); // 获取时间差
		// Worked example: l = 93,784,000 ms (1 day 2 h 3 min 4 s) gives day = 1, hour = 26 - 24 =
		// 2, min = 1563 - 1440 - 120 = 3.
		long day = l / (24 * 60 * 60 * 1000); // 判断有多少天
		long hour = l / (60 * 60 * 1000) - day * 24; // 判断还有多少小时
		long min = l / (60 * 1000) - day * 24 * 60 - hour * 60; // 判断还有多少分钟

		// At 31 days or more the original timestamp text is returned. Under a day, whole hours
		// come first, then minutes, and anything under one minute reads "1分钟前".
		if (day < 31) {
			if (day >= 1)
				uploadTime = day + "天前";
			else {
				if (hour >= 1)
					uploadTime = hour + "小时前";
				else if (min < 1)
					uploadTime = "1分钟前";
				else
					uploadTime = min + "分钟前";
			}
		}
		return uploadTime;
	}

	/**
	 * 根据JSONObject返回personModel对象
	 *
	 * @param obj 参数JSONObject 对象
	 * @return 返回personModel类型的model对象
	 */
	private personModel setPersonModel(JSONObject obj) throws JSONException {

		// Every listed key is required; a missing one throws JSONException to the calling loader,
		// which reports code -1. A JSON null value is stored as the text "null", because that is
		// what JSONObject.NULL's toString returns.
		personModel model = new personModel();
		String id = obj.get("id").toString();
		model.setID(id);
		String name = obj.get("name").toString();
		model.setName(name);
		String phone = obj.get("phone").toString();
		model.setPhone(phone);
		String sex = obj.get("sex").toString();
		model.setSex(sex);
		String cityFather = obj.get("cityFather").toString();
		model.setCityFather(cityFather);
		String city = obj.get("city").toString();
		model.setCity(city);
		String cityId = obj.get("cityId").toString();
		model.setCityID(cityId);
		String role = obj.get("role").toString();
		model.setRole(role);
		String workingPlace = obj.get("workingPlace").toString();
		model.setWorkingPlace(workingPlace);
		String nickname = obj.get("nickname").toString();
		model.setNickname(nickname);
		String mail = obj.get("mail").toString();
		model.setMail(mail);

		return model;

	}

}
