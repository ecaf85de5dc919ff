/*
 * Renders a topic feed as ListView rows, inflating the single layout topic_list_item for every row
 * and switching its sections on or off per position. When the list holds exactly one entry flagged
 * fake, that row shows only the category header and alert title. Otherwise each row shows one
 * topic's uploader, time, comment count and decoded title, with the category header added on the
 * first row and a load-more footer on the last. Category taps and footer taps call back into
 * MessageFragment, and avatar taps open PersonalInfoActivity. Badge counts for the five categories
 * come from numList by index.
 */
package team.SJTU.Yanjiuseng.MessageTab.Topic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.yuntongxun.kitsdk.ui.PersonalInfo.PersonalInfoActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import team.SJTU.Yanjiuseng.MessageTab.MessageFragment;
import team.SJTU.Yanjiuseng.R;

/**
 * Row data, badge counts and click callbacks all come from objects passed in through the
 * constructor; the adapter keeps no state of its own beyond the current holder.
 */
public class TopicAdapter extends BaseAdapter{


	private Context mContext;
	/**
	 * The caller's list reference is stored as is, and getCount and getView read it on every call.
	 */
	private ArrayList<TopicModel> list = null;
	private MessageFragment fragment;
	/**
	 * Reassigned on every getView call to the holder of the row being bound; the click listeners
	 * capture position and list rather than this field.
	 */
	private ViewHolder viewHolder = null;
	/**
	 * Badge counts read by index 0 to 4, one per category; when non-empty it must hold at least
	 * five entries, or getView throws.
	 */
	private ArrayList<String> numList = null;
	private ImageLoader imageLoader;


	public TopicAdapter(Context mContext, ArrayList<TopicModel> list, ArrayList<String> nlist, MessageFragment frag) {
		this.mContext = mContext;
		this.list = list;
		this.fragment = frag;
		this.numList = nlist;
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
		return position;
	}
	
	/**
	 * Caches the child views of one inflated row so recycled rows skip findViewById; stored as the
	 * row's tag, and both branches of getView fill the same fields.
	 */
	static final class ViewHolder {	
		LinearLayout topSection;
		LinearLayout topic_ll1;
		LinearLayout topic_ll2;
		LinearLayout topic_ll3;
		LinearLayout topic_ll4;
		LinearLayout topic_ll5;
		TextView orangeDot1;
		TextView orangeDot2;
		TextView orangeDot3;
		TextView orangeDot4;
		TextView orangeDot5;
		RelativeLayout alertTitle;
		RelativeLayout content_rl;
		ImageView uploader_img;
		TextView uploader_name;
		TextView time;
		TextView commentNum;
		TextView topic_content;
		RelativeLayout footer_rl;
		TextView footer_tv;
	}

	/**
	 * Every row carries every section, so each branch must set the visibility of each section it
	 * uses, or a recycled row keeps what its last binding showed.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {

		// A single fake entry is a placeholder, so the row shows the header and nothing else. A
		// single real entry takes the else branch, where position 0 is both first and last, so it
		// gets the header and the footer.
		if(list.size() == 1 && list.get(0).getIsFake()){

			// Inflating with a null parent means layout params on the root of topic_list_item are
			// not applied.
			if(convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.topic_list_item, null);

				viewHolder.topSection = (LinearLayout) convertView.findViewById(R.id.topSection);

				viewHolder.topic_ll1 = (LinearLayout) convertView.findViewById(R.id.topic_cata_ll1);
				viewHolder.topic_ll2 = (LinearLayout) convertView.findViewById(R.id.topic_cata_ll2);
				viewHolder.topic_ll3 = (LinearLayout) convertView.findViewById(R.id.topic_cata_ll3);
				viewHolder.topic_ll4 = (LinearLayout) convertView.findViewById(R.id.topic_cata_ll4);
				viewHolder.topic_ll5 = (LinearLayout) convertView.findViewById(R.id.topic_cata_ll5);

				viewHolder.orangeDot1 = (TextView) convertView.findViewById(R.id.orangeDot1);
				viewHolder.orangeDot2 = (TextView) convertView.findViewById(R.id.orangeDot2);
				viewHolder.orangeDot3 = (TextView) convertView.findViewById(R.id.orangeDot3);
				viewHolder.orangeDot4 = (TextView) convertView.findViewById(R.id.orangeDot4);
				viewHolder.orangeDot5 = (TextView) convertView.findViewById(R.id.orangeDot5);

				viewHolder.alertTitle = (RelativeLayout) convertView.findViewById(R.id.rl_alertTitle);
				viewHolder.content_rl = (RelativeLayout) convertView.findViewById(R.id.content_rl);
				viewHolder.uploader_img = (ImageView) convertView.findViewById(R.id.faceBtn);
				viewHolder.uploader_name = (TextView) convertView.findViewById(R.id.topic_uploader_name);
				viewHolder.time = (TextView) convertView.findViewById(R.id.topic_time);
				viewHolder.commentNum = (TextView) convertView.findViewById(R.id.commentnum);
				viewHolder.topic_content = (TextView) convertView.findViewById(R.id.topic_content_tv);
				viewHolder.footer_rl = (RelativeLayout) convertView.findViewById(R.id.xlistview_footer_content);
				viewHolder.footer_tv = (TextView) convertView.findViewById(R.id.xlistview_footer_hint_textview);

				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The placeholder row never offers load-more, so the footer is hidden even if a
			// recycled view had shown it.
			viewHolder.footer_rl.setVisibility(View.GONE);

			viewHolder.topSection.setVisibility(View.VISIBLE);

			// A count of "0" hides its dot, and any other string is shown as is. For example,
			// ["0","3","0","0","12"] hides dots 1, 3 and 4 and shows "3" on dot 2 and "12" on dot
			// 5.
			if(numList != null && numList.size() > 0) {
				if (numList.get(0).equals("0")) {
					viewHolder.orangeDot1.setVisibility(View.GONE);
				} else {
					viewHolder.orangeDot1.setVisibility(View.VISIBLE);
					viewHolder.orangeDot1.setText(numList.get(0));
				}

				if (numList.get(1).equals("0")) {
					viewHolder.orangeDot2.setVisibility(View.GONE);
				} else {
					viewHolder.orangeDot2.setVisibility(View.VISIBLE);
					viewHolder.orangeDot2.setText(numList.get(1));
				}

				if (numList.get(2).equals("0")) {
					viewHolder.orangeDot3.setVisibility(View.GONE);
				} else {
					viewHolder.orangeDot3.setVisibility(View.VISIBLE);
					viewHolder.orangeDot3.setText(numList.get(2));
				}

				if (numList.get(3).equals("0")) {
					viewHolder.orangeDot4.setVisibility(View.GONE);
				} else {
					viewHolder.orangeDot4.setVisibility(View.VISIBLE);
					viewHolder.orangeDot4.setText(numList.get(3));
				}

				if (numList.get(4).equals("0")) {
					viewHolder.orangeDot5.setVisibility(View.GONE);
				} else {
					viewHolder.orangeDot5.setVisibility(View.VISIBLE);
					viewHolder.orangeDot5.setText(numList.get(4));
				}
			}

			// The alert title replaces the topic body in the placeholder row; the content and
			// title views are hidden.
			viewHolder.alertTitle.setVisibility(View.VISIBLE);
			viewHolder.content_rl.setVisibility(View.GONE);

			viewHolder.topic_content.setVisibility(View.GONE);

			// Category ids passed to the fragment run 1 to 5, matching topic_cata_ll1 to ll5.
			viewHolder.topic_ll1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.jumpToSpecificTopic(1);
				}
			});
			viewHolder.topic_ll2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.jumpToSpecificTopic(2);
				}
			});
			viewHolder.topic_ll3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.jumpToSpecificTopic(3);
				}
			});
			viewHolder.topic_ll4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.jumpToSpecificTopic(4);
				}
			});
			viewHolder.topic_ll5.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.jumpToSpecificTopic(5);
				}
			});

		}
		else{

			if(convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.topic_list_item, null);

				viewHolder.topSection = (LinearLayout) convertView.findViewById(R.id.topSection);

				viewHolder.topic_ll1 = (LinearLayout) convertView.findViewById(R.id.topic_cata_ll1);
				viewHolder.topic_ll2 = (LinearLayout) convertView.findViewById(R.id.topic_cata_ll2);
				viewHolder.topic_ll3 = (LinearLayout) convertView.findViewById(R.id.topic_cata_ll3);
				viewHolder.topic_ll4 = (LinearLayout) convertView.findViewById(R.id.topic_cata_ll4);
				viewHolder.topic_ll5 = (LinearLayout) convertView.findViewById(R.id.topic_cata_ll5);

				viewHolder.orangeDot1 = (TextView) convertView.findViewById(R.id.orangeDot1);
				viewHolder.orangeDot2 = (TextView) convertView.findViewById(R.id.orangeDot2);
				viewHolder.orangeDot3 = (TextView) convertView.findViewById(R.id.orangeDot3);
				viewHolder.orangeDot4 = (TextView) convertView.findViewById(R.id.orangeDot4);
				viewHolder.orangeDot5 = (TextView) convertView.findViewById(R.id.orangeDot5);

				viewHolder.alertTitle = (RelativeLayout) convertView.findViewById(R.id.rl_alertTitle);
				viewHolder.content_rl = (RelativeLayout) convertView.findViewById(R.id.content_rl);
				viewHolder.uploader_img = (ImageView) convertView.findViewById(R.id.faceBtn);
				viewHolder.uploader_name = (TextView) convertView.findViewById(R.id.topic_uploader_name);
				viewHolder.time = (TextView) convertView.findViewById(R.id.topic_time);
				viewHolder.commentNum = (TextView) convertView.findViewById(R.id.commentnum);
				viewHolder.topic_content = (TextView) convertView.findViewById(R.id.topic_content_tv);
				viewHolder.footer_rl = (RelativeLayout) convertView.findViewById(R.id.xlistview_footer_content);
				viewHolder.footer_tv = (TextView) convertView.findViewById(R.id.xlistview_footer_hint_textview);

				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Only the last row shows the footer. With 10 topics that is position 9, and tapping
			// it passes that topic's id to getMoreTopic.
			if(position == list.size()-1) {
				viewHolder.footer_rl.setVisibility(View.VISIBLE);
				viewHolder.footer_rl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String id = list.get(position).getId();
						fragment.getMoreTopic(id);
					}
				});
			}
			else{
				// Hidden explicitly because a recycled view may come from the row that last showed
				// the footer.
				viewHolder.footer_rl.setVisibility(View.GONE);
			}

			// Only the first real row carries the category header, with the same badge and click
			// handling as the placeholder row.
			if(position == 0){
				viewHolder.topSection.setVisibility(View.VISIBLE);

				if(numList != null && numList.size() > 0) {
					if (numList.get(0).equals("0")) {
						viewHolder.orangeDot1.setVisibility(View.GONE);
					} else {
						viewHolder.orangeDot1.setVisibility(View.VISIBLE);
						viewHolder.orangeDot1.setText(numList.get(0));
					}

					if (numList.get(1).equals("0")) {
						viewHolder.orangeDot2.setVisibility(View.GONE);
					} else {
						viewHolder.orangeDot2.setVisibility(View.VISIBLE);
						viewHolder.orangeDot2.setText(numList.get(1));
					}

					if (numList.get(2).equals("0")) {
						viewHolder.orangeDot3.setVisibility(View.GONE);
					} else {
						viewHolder.orangeDot3.setVisibility(View.VISIBLE);
						viewHolder.orangeDot3.setText(numList.get(2));
					}

					if (numList.get(3).equals("0")) {
						viewHolder.orangeDot4.setVisibility(View.GONE);
					} else {
						viewHolder.orangeDot4.setVisibility(View.VISIBLE);
						viewHolder.orangeDot4.setText(numList.get(3));
					}

					if (numList.get(4).equals("0")) {
						viewHolder.orangeDot5.setVisibility(View.GONE);
					} else {
						viewHolder.orangeDot5.setVisibility(View.VISIBLE);
						viewHolder.orangeDot5.setText(numList.get(4));
					}
				}

				viewHolder.topic_ll1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fragment.jumpToSpecificTopic(1);
					}
				});
				viewHolder.topic_ll2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fragment.jumpToSpecificTopic(2);
					}
				});
				viewHolder.topic_ll3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fragment.jumpToSpecificTopic(3);
					}
				});
				viewHolder.topic_ll4.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fragment.jumpToSpecificTopic(4);
					}
				});
				viewHolder.topic_ll5.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fragment.jumpToSpecificTopic(5);
					}
				});
			}
			else{
				// Recycled views that were once row 0 would otherwise keep the header.
				viewHolder.topSection.setVisibility(View.GONE);
			}

			// Reverses the placeholder layout, in case this view was last bound as the fake row.
			viewHolder.alertTitle.setVisibility(View.GONE);
			viewHolder.content_rl.setVisibility(View.VISIBLE);

			viewHolder.topic_content.setVisibility(View.VISIBLE);

			// "1" marks an anonymous post. Any other value shows the uploader's name, or the
			// nickname when the name is null or empty.
			String anonymous = list.get(position).getAnonymous();
			if(anonymous.equals("1")) {
				viewHolder.uploader_name.setText("匿名发布");
			}
			else{
				String name = list.get(position).getUploader().getName();
				String nickName = list.get(position).getUploader().getNickname();
				if (name == null || name.equals(""))
					viewHolder.uploader_name.setText(nickName);
				else
					viewHolder.uploader_name.setText(name);
			}

			// Cancelling first stops a pending avatar load for the view's previous row from
			// replacing the anonymous face after it is set. Taps are disabled so no profile opens.
			if(anonymous.equals("1")) {
				imageLoader.cancelDisplayTask(viewHolder.uploader_img);
				viewHolder.uploader_img.setImageResource(R.drawable.anonymous_face);
				viewHolder.uploader_img.setClickable(false);
			}
			else{
				String uploaderPhone = list.get(position).getUploader().getPhone();
				// The avatar URL is the webSite string resource plus the getUserHeadPicByPhone
				// path, with the uploader's phone as the query value.
				final String targetUrl = fragment.getResources().getString(R.string.webSite);
				String headPicHead = targetUrl + "/appcontroller/getUserHeadPicByPhone?phone=";

				final String headerUri = headPicHead + uploaderPhone;

				// The listener forces a fresh avatar. If the image was already in memory or disk
				// cache when loading started, both entries are evicted once it is shown and it is
				// loaded again, so the cached picture appears first and the server copy replaces
				// it.
				imageLoader.displayImage(headerUri, viewHolder.uploader_img, new SimpleImageLoadingListener() {
					// One listener instance per displayImage call, so each load keeps its own flag
					// between the start and complete callbacks.
					boolean cacheFound;

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						List<String> memCache = MemoryCacheUtils.findCacheKeysForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
						cacheFound = !memCache.isEmpty();
						if (!cacheFound) {
							// Disk cache is checked only when memory has no key for the URI; a
							// returned file counts only if it exists.
							File discCache = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
							if (discCache != null) {
								cacheFound = discCache.exists();
							}
						}
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (cacheFound) {
							MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
							DiskCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getDiskCache());
							// This second load passes no listener, so it does not trigger another
							// eviction and reload.
							ImageLoader.getInstance().displayImage(imageUri, (ImageView) view);
						}
					}
				});

				// Re-enabled because an anonymous binding of this recycled view may have turned
				// clicks off.
				viewHolder.uploader_img.setClickable(true);
				viewHolder.uploader_img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The profile screen gets the uploader's phone under the extra key
						// "phoneNum", read from the list at tap time.
						Intent intent = new Intent(fragment.getActivity(), PersonalInfoActivity.class);
						intent.putExtra("phoneNum", list.get(position).getUploader().getPhone());
						fragment.getActivity().startActivity(intent);
					}
				});
			}

			// Time and comment count are shown exactly as the model stores them, with no
			// formatting.
			String time = list.get(position).getTime();
			viewHolder.time.setText(time);

			String commentnum = list.get(position).getCommentsNum();
			viewHolder.commentNum.setText(commentnum);

			String title = list.get(position).getTitle();

			// Titles arrive URL-encoded and are decoded as UTF-8, so "a%20b+c" becomes "a b c". If
			// decoding throws, setText is skipped and a recycled row keeps its previous title.
			try {
				title = URLDecoder.decode(title,"UTF-8");
				viewHolder.topic_content.setText(title);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return convertView;
	}


}
