/*
 * Fills each row of a post feed with an owner-only delete action, decoded text, a relative or
 * day-plus-month date, like and comment counts, up to nine images or a link preview, and a nested
 * comment list. Every click listener looks up modelList by row position at click time. Each action
 * (delete, like, unlike, collect, zoom, open topic or URL, comment) is passed to the
 * FriendAcademicCircle fragment. Row views are recycled through ViewHolder, so each bind
 * explicitly sets or hides every view whose state varies from post to post.
 */
package team.SJTU.Yanjiuseng.HomeTab.AcademicCircleAdapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel.FriendCircleModel;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleView.CommentListView;
import team.SJTU.Yanjiuseng.HomeTab.FriendAcademicCircle;
import team.SJTU.Yanjiuseng.R;

public class FriendCircleAdapter extends BaseAdapter {
	/**
	 * Holds the row currently being bound. Each getView call first reassigns it, either to a new
	 * holder or to the one in the view tag, so it only has meaning during one call.
	 */
	ViewHolder viewHolder;
	private Context context;
	private ArrayList<FriendCircleModel> modelList;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private FriendAcademicCircle frag;
	/**
	 * Fixed for the adapter's lifetime; when true, every row gets a delete action that sends the
	 * post id and row position.
	 */
	private Boolean isOwner;
	/**
	 * Refers to the comment adapter built for the most recently bound row; each bind replaces it.
	 */
	private CommentListViewAdapter commentAdapter;

	public FriendCircleAdapter(Context context, FriendAcademicCircle frag, ArrayList<FriendCircleModel> list, Boolean isOwner) {
		this.context = context;
		this.modelList = list;
		this.frag = frag;
		this.isOwner = isOwner;
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		return modelList.size();
	}

	@Override
	public Object getItem(int position) {
		return modelList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The nine fixed image slots set the most pictures a single post can show.
	 */
	static final class ViewHolder {
		private TextView delete_tv;
		private TextView date_day_tv;
		private TextView date_month_tv;
		private TextView content_tv;
		private ImageView dynamicimg1;
		private ImageView dynamicimg2;
		private ImageView dynamicimg3;
		private ImageView dynamicimg4;
		private ImageView dynamicimg5;
		private ImageView dynamicimg6;
		private ImageView dynamicimg7;
		private ImageView dynamicimg8;
		private ImageView dynamicimg9;
		private ImageView link_img;
		private TextView linkContent_tv;
		private TextView collect_tv;
		private CommentListView mListView;
		private ImageView praiseBtn;
		private TextView praiseCnt_tv;
		private Button commentBtn;
		private TextView commentCnt_tv;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.listview_circle_item, null);
			viewHolder.delete_tv = (TextView)convertView.findViewById(R.id.tv_delete);
			viewHolder.date_day_tv = (TextView) convertView.findViewById(R.id.date_day);
			viewHolder.date_month_tv = (TextView) convertView.findViewById(R.id.date_month);
			viewHolder.content_tv = (TextView) convertView.findViewById(R.id.content);
			viewHolder.mListView = (CommentListView) convertView.findViewById(R.id.lv_item_listView);
			viewHolder.praiseBtn = (ImageView)convertView.findViewById(R.id.praiseImage);
			viewHolder.praiseCnt_tv = (TextView) convertView.findViewById(R.id.praiseCnt);
			viewHolder.commentBtn = (Button)convertView.findViewById(R.id.commentBtn);
			viewHolder.commentCnt_tv = (TextView) convertView.findViewById(R.id.commentCnt);
			viewHolder.dynamicimg1 = (ImageView) convertView.findViewById(R.id.circleImg1);
			viewHolder.dynamicimg2 = (ImageView) convertView.findViewById(R.id.circleImg2);
			viewHolder.dynamicimg3 = (ImageView) convertView.findViewById(R.id.circleImg3);
			viewHolder.dynamicimg4 = (ImageView) convertView.findViewById(R.id.circleImg4);
			viewHolder.dynamicimg5 = (ImageView) convertView.findViewById(R.id.circleImg5);
			viewHolder.dynamicimg6 = (ImageView) convertView.findViewById(R.id.circleImg6);
			viewHolder.dynamicimg7 = (ImageView) convertView.findViewById(R.id.circleImg7);
			viewHolder.dynamicimg8 = (ImageView) convertView.findViewById(R.id.circleImg8);
			viewHolder.dynamicimg9 = (ImageView) convertView.findViewById(R.id.circleImg9);
			viewHolder.link_img = (ImageView)convertView.findViewById(R.id.linkImg);
			viewHolder.linkContent_tv = (TextView)convertView.findViewById(R.id.link_tv);
			viewHolder.collect_tv = (TextView)convertView.findViewById(R.id.tv_collect);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}		

		//显示删除
		if(isOwner){
			viewHolder.delete_tv.setVisibility(View.VISIBLE);
			viewHolder.delete_tv.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					frag.deleteAcademicCircle(modelList.get(position).getId(), position);
				}

			});
		}else{
			viewHolder.delete_tv.setVisibility(View.GONE);
		}


		String content = modelList.get(position).getContent();
		// An empty string hides the text view. The content must be non-null, since equals is
		// called on it.
		if(content.equals(""))
			viewHolder.content_tv.setVisibility(View.GONE);
		else{
			viewHolder.content_tv.setVisibility(View.VISIBLE);
			try {
				// Decoded the same way as comment text, so "a+b" is shown as "a b".
				String decodedContent = URLDecoder.decode(content,"UTF-8");
				viewHolder.content_tv.setText(decodedContent);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		String date_day = modelList.get(position).getUploadDate_day();
		// Only the three relative labels (today, yesterday, the day before yesterday) stand alone.
		// Any other day value is shown with its month, and the month view is made visible again
		// because a recycled row may have hidden it.
		if(date_day.equals("今天") || date_day.equals("昨天") || date_day.equals("前天")){
			viewHolder.date_day_tv.setText(date_day);
			viewHolder.date_month_tv.setVisibility(View.GONE);
		}else{
			viewHolder.date_day_tv.setText(date_day);
			viewHolder.date_month_tv.setVisibility(View.VISIBLE);
			viewHolder.date_month_tv.setText(modelList.get(position).getUploadDate_month());
		}
		//set praiseCnt
		String praiseCnt = modelList.get(position).getLikes();
		// Counts are compared as strings, so only exactly "0" shows as blank. Below, the comment
		// count is the list size, or blank when the list is null.
		if(!praiseCnt.equals("0"))
			viewHolder.praiseCnt_tv.setText(praiseCnt);
		else
			viewHolder.praiseCnt_tv.setText("");
		//set commentCnt
		if(modelList.get(position).getCommentsList() != null)
			viewHolder.commentCnt_tv.setText(""+modelList.get(position).getCommentsList().size());
		else
			viewHolder.commentCnt_tv.setText("");

		//set AlreadyLike
		if(modelList.get(position).getAlreadyLiked().equals("0"))
			viewHolder.praiseBtn.setImageResource(R.drawable.friendactivity_comment_likeicon_pressed);
		else
			viewHolder.praiseBtn.setImageResource(R.drawable.greenheart);

		// The icon above uses the pressed like icon for flag "0" and the green heart for any other
		// value. This listener is replaced on each bind, so it always acts on the row's current
		// position.
		viewHolder.praiseBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The action follows the model flag at click time: a like sends "1", an unlike
				// sends "0". The reply handler redraws the list on success, and the icon follows
				// getAlreadyLiked.
				if(modelList.get(position).getAlreadyLiked().equals("0")){
					String circleID = modelList.get(position).getId();
					frag.likeSomeone(position, circleID, "1");
				}else{
					String circleID = modelList.get(position).getId();
					frag.dislikeSomeone(position, circleID,"0");
				}
			}

		});
		//设置文章的收藏功能
		if(modelList.get(position).getType().equals("1")){
			// Only posts of type "1" get the collect action, and it sends the link id rather than
			// the post id.
			viewHolder.collect_tv.setVisibility(View.VISIBLE);
			viewHolder.collect_tv.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					frag.collect(modelList.get(position).getLink_ID());
				}
			});
		}else{
			viewHolder.collect_tv.setVisibility(View.GONE);
		}

		//显示图片（多张或一张）
		viewHolder.dynamicimg1.setVisibility(View.GONE);
		// All nine image slots and both link views are hidden first so a recycled row keeps none
		// of the previous post's media. The branches below then show only what this post has.
		viewHolder.dynamicimg2.setVisibility(View.GONE);
		viewHolder.dynamicimg3.setVisibility(View.GONE);
		viewHolder.dynamicimg4.setVisibility(View.GONE);
		viewHolder.dynamicimg5.setVisibility(View.GONE);
		viewHolder.dynamicimg6.setVisibility(View.GONE);
		viewHolder.dynamicimg7.setVisibility(View.GONE);
		viewHolder.dynamicimg8.setVisibility(View.GONE);
		viewHolder.dynamicimg9.setVisibility(View.GONE);
		viewHolder.link_img.setVisibility(View.GONE);
		viewHolder.linkContent_tv.setVisibility(View.GONE);
		// Any non-null picture list, even an empty one, selects image mode; a null list selects
		// link mode.
		if (modelList.get(position).getPicArray() != null) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			int picArraySize = modelList.get(position).getPicArray().size();
			// The checks are cumulative rather than else-if. For example, a list of 4 URLs shows
			// slots 1 to 4 and leaves 5 to 9 hidden, and any URL past the ninth is never shown.
			// Tapping a slot zooms the URL at that same index.
			if(picArraySize >=1){
				viewHolder.dynamicimg1.setVisibility(View.VISIBLE);
				imageLoader.displayImage(modelList.get(position).getPicArray().get(0), viewHolder.dynamicimg1);
				//查看大图
				viewHolder.dynamicimg1.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						frag.zoominImage(modelList.get(position).getPicArray().get(0));
					}
				});
			}if(picArraySize >=2){
				viewHolder.dynamicimg2.setVisibility(View.VISIBLE);
				imageLoader.displayImage(modelList.get(position).getPicArray().get(1), viewHolder.dynamicimg2);
				viewHolder.dynamicimg2.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						frag.zoominImage(modelList.get(position).getPicArray().get(1));
					}
				});
			}if(picArraySize >=3){
				viewHolder.dynamicimg3.setVisibility(View.VISIBLE);
				imageLoader.displayImage(modelList.get(position).getPicArray().get(2), viewHolder.dynamicimg3);
				viewHolder.dynamicimg3.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						frag.zoominImage(modelList.get(position).getPicArray().get(2));
					}
				});
			}if(picArraySize >=4){
				viewHolder.dynamicimg4.setVisibility(View.VISIBLE);
				imageLoader.displayImage(modelList.get(position).getPicArray().get(3), viewHolder.dynamicimg4);
				viewHolder.dynamicimg4.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						frag.zoominImage(modelList.get(position).getPicArray().get(3));
					}
				});
			}if(picArraySize >=5){
				viewHolder.dynamicimg5.setVisibility(View.VISIBLE);
				imageLoader.displayImage(modelList.get(position).getPicArray().get(4), viewHolder.dynamicimg5);
				viewHolder.dynamicimg5.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						frag.zoominImage(modelList.get(position).getPicArray().get(4));
					}
				});
			}if(picArraySize  >=6){
				viewHolder.dynamicimg6.setVisibility(View.VISIBLE);
				imageLoader.displayImage(modelList.get(position).getPicArray().get(5), viewHolder.dynamicimg6);
				viewHolder.dynamicimg6.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						frag.zoominImage(modelList.get(position).getPicArray().get(5));
					}
				});
			}if(picArraySize >=7){
				viewHolder.dynamicimg7.setVisibility(View.VISIBLE);
				imageLoader.displayImage(modelList.get(position).getPicArray().get(6), viewHolder.dynamicimg7);
				viewHolder.dynamicimg7.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						frag.zoominImage(modelList.get(position).getPicArray().get(6));
					}
				});
			}if(picArraySize >=8){
				viewHolder.dynamicimg8.setVisibility(View.VISIBLE);
				imageLoader.displayImage(modelList.get(position).getPicArray().get(7), viewHolder.dynamicimg8);
				viewHolder.dynamicimg8.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						frag.zoominImage(modelList.get(position).getPicArray().get(7));
					}
				});
			}if(picArraySize >=9){
				viewHolder.dynamicimg9.setVisibility(View.VISIBLE);
				imageLoader.displayImage(modelList.get(position).getPicArray().get(8), viewHolder.dynamicimg9);
				viewHolder.dynamicimg9.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						frag.zoominImage(modelList.get(position).getPicArray().get(8));
					}
				});
			}
		}else{
			//显示文章链接
			viewHolder.link_img.setVisibility(View.VISIBLE);//显示图片
			// In link mode, the preview image loads through the adapter's ImageLoader field, and
			// tapping it opens the same URL in the zoom popup.
			imageLoader.displayImage(modelList.get(position).getLink_Image(), viewHolder.link_img);
			viewHolder.link_img.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					frag.zoominImage(modelList.get(position).getLink_Image());
				}
			});

			viewHolder.linkContent_tv.setVisibility(View.VISIBLE);
			try {
				String decodedTitle = URLDecoder.decode(modelList.get(position).getLink_Content(),"UTF-8");
				viewHolder.linkContent_tv.setText(decodedTitle);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			//连接点击事件
			viewHolder.linkContent_tv.setOnClickListener(new View.OnClickListener(){     
				@Override
				public void onClick(View v) {
					String link = modelList.get(position).getLink_Link();
					if(link.startsWith("#")){
						String topicID = link.substring(1);
						frag.jumpToTopicContent(topicID);
					}else{
						if(!link.startsWith("http://") && !link.startsWith("https://"))
							link = "http://"+modelList.get(position).getLink_Link();
						Uri uri = Uri.parse(link);
						Intent it = new Intent(Intent.ACTION_VIEW,uri);
						frag.startActivity(it);
					}
				}
			});
		}
		//set commentbtn click listener
		viewHolder.commentBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The dialog receives only the row position; the fragment looks the post up
				// itself.
				frag.showCommentDialog(position);
			}
		});
		//Set comment listview
		if(modelList.get(position).getCommentsList()!=null){
			viewHolder.mListView.setVisibility(View.VISIBLE);

			// A fresh comment adapter is built on every bind. It gets a null HomeFragment, so its
			// reply clicks reach frag, and this row's position as the post index.
			commentAdapter = new CommentListViewAdapter(context, modelList.get(position).getCommentsList(),null, frag, position);
			viewHolder.mListView.setAdapter(commentAdapter);
		}else{
			// With no comments, the nested list's adapter is cleared so a recycled row shows none
			// of the previous post's comments.
			commentAdapter = null;
			viewHolder.mListView.setAdapter(commentAdapter);
		}

		return convertView;
	}

}
