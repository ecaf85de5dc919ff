/*
 * Adapts a list of TopicModel rows for a ListView, shared by SpecificTopic (flag 1) and
 * SearchingTopic (flag 2), and calls back into whichever fragment owns it. The list is the owner's
 * own ArrayList held by reference, so the owner appends to it and calls notifyDataSetChanged. Each
 * row shows the uploader's name or an anonymous label, an avatar fetched by phone number through
 * Universal Image Loader, the time, the comment count and a URL-decoded title. The last row also
 * shows a footer that asks the owner for the next page after that row's id.
 */
package team.SJTU.Yanjiuseng.MessageTab.Topic;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import team.SJTU.Yanjiuseng.R;

public class SpecificTopicAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<TopicModel> list = null;
	private ViewHolder viewHolder = null;
	private SpecificTopic fragment;
	private SearchingTopic topicFragment;
	private int flag;  // 1 代表SpecificTopic，2 代表SearchingTopic
	private ImageLoader imageLoader;

	public SpecificTopicAdapter(Context mContext, ArrayList<TopicModel> list,
			int flag, SpecificTopic frag, SearchingTopic topicFrag) {
		this.mContext = mContext;
		this.list = list;
		fragment = frag;
		topicFragment = topicFrag;
		this.flag = flag;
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
		// The row position doubles as the id.
		return position;
	}
	
	/**
	 * Caches a row's child views in the row's tag so a recycled row skips findViewById.
	 */
	static final class ViewHolder {
		public TextView alertTitle;
		public RelativeLayout content_rl;
		public ImageView uploader_img;
		public TextView uploader_name;
		public TextView time;
		public TextView commentNum;
		public TextView topic_content;
		public RelativeLayout footer_rl;
		public TextView footer_tv;
	}


	
	@Override
	public View getView(final int position, View view, ViewGroup arg2) {

		// A null view means nothing to recycle, so a new row is inflated and its holder stored as
		// its tag; otherwise the holder comes back from the tag.
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(
					R.layout.specific_topic_item, null);
			viewHolder.alertTitle = (TextView) view
					.findViewById(R.id.alertTitle);
			
			viewHolder.content_rl = (RelativeLayout) view
					.findViewById(R.id.content_rl);

			viewHolder.uploader_img = (ImageView) view
					.findViewById(R.id.faceBtn);
		
			viewHolder.uploader_name = (TextView) view.findViewById(R.id.topic_uploader_name);
		
			viewHolder.time = (TextView) view.findViewById(R.id.topic_time);
			
			viewHolder.commentNum = (TextView) view.findViewById(R.id.commentnum);
			
			viewHolder.topic_content = (TextView) view
					.findViewById(R.id.topic_content_tv);
			
			viewHolder.footer_rl = (RelativeLayout) view
					.findViewById(R.id.xlistview_footer_content);
			viewHolder.footer_tv = (TextView) view
					.findViewById(R.id.xlistview_footer_hint_textview);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// Only the last row shows the footer, and recycled rows must hide it explicitly. Example:
		// with 10 items, position 9 shows it and a click passes item 9's id to getMoreTopic.
		if (position == list.size() - 1) {
			viewHolder.footer_rl.setVisibility(View.VISIBLE);
			viewHolder.footer_rl.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String id = list.get(position).getId();
					// flag picks the fragment field to use; SpecificTopic passes null for the
					// SearchingTopic one.
					if(flag == 1){
						fragment.getMoreTopic(id);
					}else if(flag == 2){
						topicFragment.getMoreTopic(id);
					}	
				}
			});
		} else {
			viewHolder.footer_rl.setVisibility(View.GONE);
		}
		viewHolder.content_rl.setVisibility(View.VISIBLE);
		viewHolder.topic_content.setVisibility(View.VISIBLE);
		
		String anonymous = list.get(position).getAnonymous();	
		// "1" marks an anonymous topic; otherwise the name shows, falling back to the nickname
		// when the name is null or empty.
		if(anonymous.equals("1")){
			viewHolder.uploader_name.setText("匿名发布");
		}else{
			String name = list.get(position).getUploader().getName();
			String nickName = list.get(position).getUploader().getNickname();
			if (name == null || name.equals("")) {
				viewHolder.uploader_name.setText(nickName);
			} else {
				viewHolder.uploader_name.setText(name);
			}
		}
				
		if(anonymous.equals("1")){
			// Cancelling keeps an earlier avatar request for this recycled ImageView from
			// replacing the anonymous face.
			imageLoader.cancelDisplayTask(viewHolder.uploader_img);
			viewHolder.uploader_img.setImageResource(R.drawable.anonymous_face);

		}else{
			String uploaderPhone = list.get(position).getUploader().getPhone();		
			String targetUrl="";
			 if(flag == 1){
				 targetUrl=fragment.getResources().getString(R.string.webSite);
			 }else if(flag == 2){
				 targetUrl=topicFragment.getResources().getString(R.string.webSite);
			 }
		   	 // The avatar URL is keyed by the uploader's phone, with the site address taken from
		   	 // the owning fragment's resources.
		   	 final String headPicHead = targetUrl + "/appcontroller/getUserHeadPicByPhone?phone=" + uploaderPhone;
		   	 imageLoader.displayImage(headPicHead, viewHolder.uploader_img, new SimpleImageLoadingListener() {
	 		    	// Set in onLoadingStarted and read in onLoadingComplete of the same request.
	 		    	boolean cacheFound;  
	 			@Override
	 			public void onLoadingStarted(String url, View view) {	
	 				List<String> memCache = MemoryCacheUtils.findCacheKeysForImageUri(url, ImageLoader.getInstance().getMemoryCache());
	 				cacheFound = !memCache.isEmpty();   
	 				if (!cacheFound) {
	 					File discCache = DiskCacheUtils.findInCache(url,
	 							ImageLoader.getInstance().getDiskCache());  
	 					if (discCache != null) {  
	 						cacheFound = discCache.exists();   
	 					}   
	 				} 
	 			}  
	 			@Override  
	 			public void onLoadingComplete(String imageUri, View view,  
	 					Bitmap loadedImage) {  
	 				if (cacheFound) {  //释放图片（这里是必须的释放，否则每次都加载图片这张图片都不会更新）
	 					MemoryCacheUtils.removeFromCache(imageUri, ImageLoader  
	 							.getInstance().getMemoryCache());  
	 					DiskCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance()  
	 							.getDiskCache());		
	 					// This redisplay has no listener, so it does not trigger another eviction.
	 					ImageLoader.getInstance().displayImage(imageUri, (ImageView) view);
	 				}  
	 			}  
	 		});    	   	
		}
		
		String time = list.get(position).getTime();
		viewHolder.time.setText(time);
		
		String commentnum = list.get(position).getCommentsNum();
		viewHolder.commentNum.setText(commentnum);
		
		String title = list.get(position).getTitle();
		
		try {
			// URLDecoder turns + into a space and %XX into bytes read as UTF-8, so a+b%21 becomes
			// a b!; UTF-8 is always supported in Java, so the catch is not expected to run.
			String decodedTitle = URLDecoder.decode(title, "UTF-8");
			viewHolder.topic_content.setText(decodedTitle);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return view;
	}

}
