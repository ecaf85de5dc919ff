/*
 * Binds a topic thread to a list: row 0 is the opening post with its title, and each later row is
 * a numbered reply floor with a like toggle and an optional reply-to label. getView inflates one
 * layout per row view, keeps its child views in a ViewHolder stored as the view's tag, and resets
 * every view whose state differs between rows, so recycled views show no data from an earlier row.
 * User actions go to the TopicContentActivity given in the constructor: like or dislike, reply,
 * picture preview, and loading more replies from the footer of the last row. Avatars and pictures
 * load through Universal Image Loader, and an avatar shown from cache is fetched again.
 */
package com.yuntongxun.kitsdk.ui.PersonalInfo.FriendCircleAdapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.yuntongxun.eckitsdk.R;
import team.SJTU.Yanjiuseng.MessageTab.Topic.TopicModel;
import com.yuntongxun.kitsdk.ui.PersonalInfo.PersonalInfoActivity;
import com.yuntongxun.kitsdk.ui.PersonalInfo.TopicContentActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class TopicContentAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Receives every callback from the row listeners and supplies the resources used to build the
	 * avatar URL.
	 */
	private TopicContentActivity activity;
	/**
	 * Holds the same list object the caller passed in, so rows the caller adds show up after the
	 * adapter is notified; index 0 is always treated as the opening post.
	 */
	private ArrayList<TopicModel> list = null;
	/**
	 * Reassigned on every getView call, so it holds only the holder of the row bound most
	 * recently; listeners must not rely on it after binding.
	 */
	private ViewHolder viewHolder = null;
	private ImageLoader imageLoader;

	/**
	 * Caches the child views of one inflated row so findViewById runs only when a row is first
	 * inflated.
	 */
	static final class ViewHolder {
		ImageView uploader_img;
		TextView uploader_name;
		TextView time;
		TextView topic_title;
		TextView topic_content;
		ImageView topic_img;
		TextView floor_tv;
		TextView reply_floor_tv;
		LinearLayout topic_img_ll1;
		LinearLayout topic_img_ll2;
		LinearLayout topic_img_ll3;
		ImageView topic_img1;
		ImageView topic_img2;
		ImageView topic_img3;
		ImageView topic_img4;
		ImageView topic_img5;
		ImageView topic_img6;
		ImageView topic_img7;
		ImageView topic_img8;
		ImageView topic_img9;
		ImageView praiseBtn;
		TextView praiseCnt;
		Button commentBtn;
		RelativeLayout footer_rl;
		TextView footer_tv;
	}

	public TopicContentAdapter(Context mContext, ArrayList<TopicModel> list, TopicContentActivity activity) {
		super();
		this.mContext = mContext;
		this.list = list;
		this.activity = activity;
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so an id changes when rows are inserted before it.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A null convertView means a new row must be inflated and its views looked up; otherwise
		// the holder saved in the tag is reused and every field below gets overwritten.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.zc_topic_content_item, null);
			viewHolder.uploader_img = (ImageView) convertView.findViewById(R.id.faceBtn);
			viewHolder.uploader_name = (TextView) convertView.findViewById(R.id.topic_uploader_name);
			viewHolder.time = (TextView) convertView.findViewById(R.id.topic_time);

			viewHolder.floor_tv = (TextView) convertView.findViewById(R.id.floor_tv);
			viewHolder.reply_floor_tv = (TextView) convertView.findViewById(R.id.reply_floor_tv);

			viewHolder.topic_content = (TextView) convertView.findViewById(R.id.topic_content_tv);
			viewHolder.topic_img = (ImageView) convertView.findViewById(R.id.topic_img);
			viewHolder.topic_title = (TextView) convertView.findViewById(R.id.topic_title_tv);
			viewHolder.topic_img_ll1 = (LinearLayout) convertView.findViewById(R.id.topic_img_ll1);
			viewHolder.topic_img_ll2 = (LinearLayout) convertView.findViewById(R.id.topic_img_ll2);
			viewHolder.topic_img_ll3 = (LinearLayout) convertView.findViewById(R.id.topic_img_ll3);
			viewHolder.topic_img1 = (ImageView) convertView.findViewById(R.id.circleImg1);
			viewHolder.topic_img2 = (ImageView) convertView.findViewById(R.id.circleImg2);
			viewHolder.topic_img3 = (ImageView) convertView.findViewById(R.id.circleImg3);
			viewHolder.topic_img4 = (ImageView) convertView.findViewById(R.id.circleImg4);
			viewHolder.topic_img5 = (ImageView) convertView.findViewById(R.id.circleImg5);
			viewHolder.topic_img6 = (ImageView) convertView.findViewById(R.id.circleImg6);
			viewHolder.topic_img7 = (ImageView) convertView.findViewById(R.id.circleImg7);
			viewHolder.topic_img8 = (ImageView) convertView.findViewById(R.id.circleImg8);
			viewHolder.topic_img9 = (ImageView) convertView.findViewById(R.id.circleImg9);

			viewHolder.praiseBtn = (ImageView) convertView.findViewById(R.id.praiseImage);
			viewHolder.praiseCnt = (TextView) convertView.findViewById(R.id.praiseCnt);

			viewHolder.commentBtn = (Button) convertView.findViewById(R.id.commentBtn);

			viewHolder.footer_rl = (RelativeLayout) convertView.findViewById(R.id.xlistview_footer_content);
			viewHolder.footer_tv = (TextView) convertView.findViewById(R.id.xlistview_footer_hint_textview);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Both branches set the visibility of the title, picture, praise and reply views, because
		// a recycled view may last have shown the other kind of row.
		if (position == 0) {

			viewHolder.floor_tv.setText("楼主");

			viewHolder.praiseBtn.setVisibility(View.GONE);
			viewHolder.praiseCnt.setVisibility(View.GONE);

			viewHolder.reply_floor_tv.setVisibility(View.GONE);

			viewHolder.topic_img.setVisibility(View.VISIBLE);
			viewHolder.topic_title.setVisibility(View.VISIBLE);
			try {
				// The title arrives URL-encoded, as the content does.
				viewHolder.topic_title.setText(URLDecoder.decode(list.get(position).getTitle(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		} else {
			viewHolder.topic_img.setVisibility(View.GONE);
			viewHolder.topic_title.setVisibility(View.GONE);
			// The floor label is the layer string plus a suffix, so a layer of "3" shows as "3楼".
			String layer = list.get(position).getLayer();
			viewHolder.floor_tv.setText(layer + "楼");

			String replyToLayer = null;
			// Expects commentLayer to be non-null, or equals throws a NullPointerException. The
			// value "1" means a reply to the opening post and hides the label; any other value,
			// for example "4", shows "回复4楼".
			if (list.get(position).getCommentLayer().equals("1")) {
				viewHolder.reply_floor_tv.setVisibility(View.GONE);
			} else {
				replyToLayer = list.get(position).getCommentLayer();
				viewHolder.reply_floor_tv.setVisibility(View.VISIBLE);
				viewHolder.reply_floor_tv.setText("回复" + replyToLayer + "楼");
			}

			String isLike = list.get(position).getIsLike();
			// Both branches make the button visible; only the icon differs, chosen by whether
			// isLike is "1".
			if (isLike.equals("1")) {
				viewHolder.praiseBtn.setVisibility(View.VISIBLE);
				viewHolder.praiseBtn.setImageResource(R.drawable.liked_thumb);
			} else {
				viewHolder.praiseBtn.setVisibility(View.VISIBLE);
				viewHolder.praiseBtn.setImageResource(R.drawable.like_thumb);
			}

			viewHolder.praiseCnt.setVisibility(View.VISIBLE);
			String cmt_num = list.get(position).getLikeNum();
			viewHolder.praiseCnt.setText(cmt_num);

			viewHolder.praiseBtn.setVisibility(View.VISIBLE);
			// The listener captures position and reads the model at click time, so it sees the
			// current like state rather than the state when the row was bound.
			viewHolder.praiseBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// update the clicked row's own button, not the last bound holder
					if (list.get(position).getIsLike().equals("1")) {
						String floor = list.get(position).getId();
						activity.dislikeSomeone(position, floor, "0");
					} else if (list.get(position).getIsLike().equals("0")) {
						String floor = list.get(position).getId();
						((ImageView) v).setImageResource(R.drawable.liked_thumb);
						activity.likeTopicHelper(position, floor, "1", "点赞失败");
					}
				}
			});
		}

		// Every row, the opening post included, sends replyComment with its own position.
		viewHolder.commentBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.replyComment(1, position);
			}
		});

		// Only the last row shows the load-more footer, and the others hide it again in case a
		// recycled view had it. With five rows, only position 4 shows it, and a click passes the
		// ids of rows 0 and 4.
		if (position == list.size() - 1) {
			viewHolder.footer_rl.setVisibility(View.VISIBLE);
			viewHolder.footer_rl.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String topicId = list.get(0).getId();// 请求第一层，取楼主的唯一ID，设为首层标识
					int totalLayer = list.size();
					String commentId = list.get(totalLayer - 1).getId();// 取出最后一个模型的唯一ID，设为最旧标识

					activity.getMoreTopicContent(topicId, commentId);
				}
			});
		} else {
			viewHolder.footer_rl.setVisibility(View.GONE);
		}

		// Content and the three picture rows are made visible for every row; the individual
		// picture slots are hidden or shown further down.
		viewHolder.topic_content.setVisibility(View.VISIBLE);
		viewHolder.topic_img_ll1.setVisibility(View.VISIBLE);
		viewHolder.topic_img_ll2.setVisibility(View.VISIBLE);
		viewHolder.topic_img_ll3.setVisibility(View.VISIBLE);

		String anonymous = list.get(position).getAnonymous();
		// Expects anonymous to be non-null. The value "1" shows a fixed label; otherwise the
		// uploader's name is used, falling back to the nickname when the name is null or empty.
		if (anonymous.equals("1")) {
			viewHolder.uploader_name.setText("匿名发布");
		} else {
			String name = list.get(position).getUploader().getName();
			String nickName = list.get(position).getUploader().getNickname();
			if (name != null && !name.equals("")) {
				viewHolder.uploader_name.setText(name);
			} else {
				viewHolder.uploader_name.setText(nickName);
			}
		}

		if (anonymous.equals("1")) {
			// Cancelling first stops a load still pending for a recycled view from replacing the
			// anonymous face once it finishes.
			imageLoader.cancelDisplayTask(viewHolder.uploader_img);
			viewHolder.uploader_img.setImageResource(R.drawable.anonymous_face);
			// The click listener from an earlier binding may still be attached, so making the view
			// unclickable is what keeps an anonymous avatar from opening a profile.
			viewHolder.uploader_img.setClickable(false);
		} else {
			final String uploaderPhone = list.get(position).getUploader().getPhone();

			String targetUrl = activity.getResources().getString(R.string.webSite);
			final String headPicHead = targetUrl + "/appcontroller/getUserHeadPicByPhone?phone=";

			// The avatar URL is the site base from resources, a fixed path and the uploader's
			// phone number appended without encoding.
			String imagePath = headPicHead + uploaderPhone;

			imageLoader.displayImage(imagePath, viewHolder.uploader_img, new SimpleImageLoadingListener() {

				// Set in onLoadingStarted and read in onLoadingComplete; each displayImage call
				// creates its own listener, so this flag belongs to a single load.
				boolean cacheFound;

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// Checks the memory cache first and the disk cache only on a miss; a disk
					// entry counts only if its file exists.
					List<String> memCache = MemoryCacheUtils.findCacheKeysForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
					cacheFound = !memCache.isEmpty();
					if (!cacheFound) {
						File discCache = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
						if (null != discCache) {
							cacheFound = discCache.exists();
						}
					}
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// When the avatar came from cache, both cache entries are removed and the
					// image is displayed again, which forces a network fetch. The second call
					// passes no listener, so it does not repeat this step.
					if (cacheFound) {
						MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
						DiskCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getDiskCache());
						ImageLoader.getInstance().displayImage(imageUri, (ImageView) view);
					}

				}
			});

			viewHolder.uploader_img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, PersonalInfoActivity.class);
					intent.putExtra("phoneNum", list.get(position).getUploader().getPhone());
					activity.startActivity(intent);
				}
			});
			// Set after the listener is attached, so avatars of rows that earlier showed an
			// anonymous post can be clicked again.
			viewHolder.uploader_img.setClickable(true);
		}

		// 开始编辑用户发表的时间
		String time = list.get(position).getTime();
		viewHolder.time.setText(time);

		// Content arrives URL-encoded; a "+" decodes to a space and "%E4%BD%A0" to one Chinese
		// character. UTF-8 is a charset every Java platform must support, so the catch block is
		// not reached in practice.
		String content = list.get(position).getContent();
		try {
			content = URLDecoder.decode(content, "UTF-8");
			viewHolder.topic_content.setText(content);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// All nine slots are hidden first, so a recycled row never keeps pictures from an earlier
		// post.
		viewHolder.topic_img1.setVisibility(View.GONE);
		viewHolder.topic_img2.setVisibility(View.GONE);
		viewHolder.topic_img3.setVisibility(View.GONE);
		viewHolder.topic_img4.setVisibility(View.GONE);
		viewHolder.topic_img5.setVisibility(View.GONE);
		viewHolder.topic_img6.setVisibility(View.GONE);
		viewHolder.topic_img7.setVisibility(View.GONE);
		viewHolder.topic_img8.setVisibility(View.GONE);
		viewHolder.topic_img9.setVisibility(View.GONE);

		ArrayList<String> picArray = list.get(position).getPicArray();
		// No pictures leaves all nine slots hidden by the reset above.
		if (picArray == null || picArray.size() == 0) {

		} else {
			// Same singleton as the field, fetched again into a local variable.
			ImageLoader imageLoader = ImageLoader.getInstance();
			int picArraySize = picArray.size();

			// Each check that follows shows one more slot, so four pictures fill slots 1 to 4 and
			// leave 5 to 9 hidden. Pictures past the ninth are never shown.
			if (picArraySize >= 1) {
				viewHolder.topic_img1.setVisibility(View.VISIBLE);
				imageLoader.displayImage(list.get(position).getPicArray().get(0), viewHolder.topic_img1);
				// Each preview listener reads the picture URL at click time, using the position
				// captured at binding.
				viewHolder.topic_img1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.imagePreView(list.get(position).getPicArray().get(0));
					}
				});
			}
			if (picArraySize >= 2) {
				viewHolder.topic_img2.setVisibility(View.VISIBLE);
				imageLoader.displayImage(list.get(position).getPicArray().get(1), viewHolder.topic_img2);
				viewHolder.topic_img2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.imagePreView(list.get(position).getPicArray().get(1));
					}
				});
			}
			if (picArraySize >= 3) {
				viewHolder.topic_img3.setVisibility(View.VISIBLE);
				imageLoader.displayImage(list.get(position).getPicArray().get(2), viewHolder.topic_img3);
				viewHolder.topic_img3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.imagePreView(list.get(position).getPicArray().get(2));
					}
				});
			}
			if (picArraySize >= 4) {
				viewHolder.topic_img4.setVisibility(View.VISIBLE);
				imageLoader.displayImage(list.get(position).getPicArray().get(3), viewHolder.topic_img4);
				viewHolder.topic_img4.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.imagePreView(list.get(position).getPicArray().get(3));
					}
				});
			}
			if (picArraySize >= 5) {
				viewHolder.topic_img5.setVisibility(View.VISIBLE);
				imageLoader.displayImage(list.get(position).getPicArray().get(4), viewHolder.topic_img5);
				viewHolder.topic_img5.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.imagePreView(list.get(position).getPicArray().get(4));
					}
				});
			}
			if (picArraySize >= 6) {
				viewHolder.topic_img6.setVisibility(View.VISIBLE);
				imageLoader.displayImage(list.get(position).getPicArray().get(5), viewHolder.topic_img6);
				viewHolder.topic_img6.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.imagePreView(list.get(position).getPicArray().get(5));
					}
				});
			}
			if (picArraySize >= 7) {
				viewHolder.topic_img7.setVisibility(View.VISIBLE);
				imageLoader.displayImage(list.get(position).getPicArray().get(6), viewHolder.topic_img7);
				viewHolder.topic_img7.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.imagePreView(list.get(position).getPicArray().get(6));
					}
				});
			}
			if (picArraySize >= 8) {
				viewHolder.topic_img8.setVisibility(View.VISIBLE);
				imageLoader.displayImage(list.get(position).getPicArray().get(7), viewHolder.topic_img8);
				viewHolder.topic_img8.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.imagePreView(list.get(position).getPicArray().get(7));
					}
				});
			}
			if (picArraySize >= 9) {
				viewHolder.topic_img9.setVisibility(View.VISIBLE);
				imageLoader.displayImage(list.get(position).getPicArray().get(8), viewHolder.topic_img9);
				viewHolder.topic_img9.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.imagePreView(list.get(position).getPicArray().get(8));
					}
				});
			}
		}

		// The same view object comes back for reuse, whether it was inflated here or recycled.
		return convertView;
	}

}
