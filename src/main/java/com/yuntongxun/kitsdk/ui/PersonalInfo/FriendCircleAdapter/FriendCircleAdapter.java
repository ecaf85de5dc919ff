/*
 * Renders the friend-circle post list, one row per FriendCircleModel, and builds a nested
 * CommentListViewAdapter for each post's comments. getView reuses the row's ViewHolder and fills
 * in several parts: an owner-only delete control, decoded text, a date, like and comment counts, a
 * like icon, a collect control, and either up to nine pictures or a link preview. Every visible
 * part is reset on each bind because views are recycled. Every user action is forwarded to
 * FriendCircle together with the row position, and each click listener reads modelList when the
 * click happens, not when the row is bound.
 */
package com.yuntongxun.kitsdk.ui.PersonalInfo.FriendCircleAdapter;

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
import com.yuntongxun.eckitsdk.R;
import com.yuntongxun.kitsdk.ui.PersonalInfo.FriendCircle;
import com.yuntongxun.kitsdk.ui.PersonalInfo.FriendCircleModel.FriendCircleModel;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleView.CommentListView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class FriendCircleAdapter extends BaseAdapter{
	private ArrayList<FriendCircleModel> modelList;
	/**
	 * Overwritten on every bind that has comments, so it only refers to the adapter of the row
	 * bound most recently.
	 */
	private CommentListViewAdapter commentAdapter;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Used for the link preview image; the picture branch fetches its own local instance of the
	 * same singleton.
	 */
	private ImageLoader imageLoader;
	private FriendCircle friendCircle;
	/**
	 * Must be non-null, because getView unboxes it to decide whether to show the delete control.
	 */
	private Boolean isOwner;
	/**
	 * Shared across all getView calls and reassigned on each one; the click listeners never read
	 * it, so they are unaffected when it changes.
	 */
	ViewHolder viewHolder;
	public FriendCircleAdapter(Context context,FriendCircle friendCircle,ArrayList<FriendCircleModel> list,Boolean isOwner){
		this.context=context;
		modelList=list;
		this.friendCircle=friendCircle;
		this.isOwner=isOwner;
		imageLoader=ImageLoader.getInstance();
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only a fresh row is inflated and has its views looked up; a recycled row gets its holder
		// back from the tag.
		if(convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.zc_listview_circle_item,null);
			viewHolder.delete_tv=(TextView)convertView.findViewById(R.id.tv_delete);
			viewHolder.date_day_tv=(TextView)convertView.findViewById(R.id.date_day);
			viewHolder.date_month_tv=(TextView)convertView.findViewById(R.id.date_month);
			viewHolder.content_tv=(TextView)convertView.findViewById(R.id.content);
			viewHolder.cmtListView=(CommentListView)convertView.findViewById(R.id.cmt_list_view);
			viewHolder.praiseBtn=(ImageView)convertView.findViewById(R.id.praiseImage);
			viewHolder.praiseCnt_tv=(TextView)convertView.findViewById(R.id.praiseCnt);
			viewHolder.commentBtn=(Button)convertView.findViewById(R.id.commentBtn);
			viewHolder.commentCnt_tv=(TextView)convertView.findViewById(R.id.commentCnt);
			viewHolder.dynamicimg1=(ImageView)convertView.findViewById(R.id.circleImg1);
			viewHolder.dynamicimg2=(ImageView)convertView.findViewById(R.id.circleImg2);
			viewHolder.dynamicimg3=(ImageView)convertView.findViewById(R.id.circleImg3);
			viewHolder.dynamicimg4=(ImageView)convertView.findViewById(R.id.circleImg4);
			viewHolder.dynamicimg5=(ImageView)convertView.findViewById(R.id.circleImg5);
			viewHolder.dynamicimg6=(ImageView)convertView.findViewById(R.id.circleImg6);
			viewHolder.dynamicimg7=(ImageView)convertView.findViewById(R.id.circleImg7);
			viewHolder.dynamicimg8=(ImageView)convertView.findViewById(R.id.circleImg8);
			viewHolder.dynamicimg9=(ImageView)convertView.findViewById ( R.id.circleImg9 );
			viewHolder.link_img=(ImageView) convertView.findViewById(R.id.linkImg);
			viewHolder.linkContent_tv=(TextView)convertView.findViewById(R.id.link_tv);
			viewHolder.collect_tv=(TextView)convertView.findViewById(R.id.tv_collect);
			convertView.setTag(viewHolder);//设置Tag
		}
		else
		{
			viewHolder=(ViewHolder) convertView.getTag();
		}
		// The owner gets a delete control that passes both the post id and the row position to
		// FriendCircle.
		if(isOwner)
		{
			viewHolder.delete_tv.setVisibility ( View.VISIBLE );
			viewHolder.delete_tv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					friendCircle.deleteAcademicCircle(modelList.get(position).getId(), position);
					
				}
			});
		}
		else
		{
			viewHolder.delete_tv.setVisibility(View.GONE);
		}
		String content=modelList.get(position).getContent();
		// Empty text hides the content view entirely; otherwise the text is URL-decoded before it
		// is shown.
		if(content.equals ( "" )) {
			viewHolder.content_tv.setVisibility ( View.GONE );
		}
		else {
			viewHolder.content_tv.setVisibility ( View.VISIBLE );
			try {
				content= URLDecoder.decode(content, "UTF-8");
				viewHolder.content_tv.setText ( content);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace ();
			}

		}
		String date_day=modelList.get(position).getUploadDate_day();
		// For the three relative labels (today, yesterday, the day before) the month view is
		// hidden; any other day value is shown together with its month.
		if(date_day.equals("今天")||date_day.equals("昨天")||date_day.equals("前天"))
		{
			viewHolder.date_day_tv.setText(date_day);
			viewHolder.date_month_tv.setVisibility(View.GONE);
		}
		else
		{
			viewHolder.date_day_tv.setText(date_day);
			viewHolder.date_month_tv.setVisibility(View.VISIBLE);
			viewHolder.date_month_tv.setText(modelList.get(position).getUploadDate_month());
		}
		String praiseCnt=modelList.get(position).getLikes();
		// The like count is a string, and "0" is shown as blank rather than as a zero.
		if(!praiseCnt.equals ( "0" ))viewHolder.praiseCnt_tv.setText(praiseCnt);
		else
			viewHolder.praiseCnt_tv.setText("");
		// The comment count is the size of the post's comment list; a null list blanks the count.
		if(modelList.get(position).getCommentsList()!=null)
			viewHolder.commentCnt_tv.setText(""+modelList.get(position).getCommentsList().size());
		else
			viewHolder.commentCnt_tv.setText("");
		// An already-liked value of "0" selects the not-yet-liked icon; any other value shows the
		// green heart.
		if(modelList.get(position).getAlreadyLiked().equals("0"))
		{
			viewHolder.praiseBtn.setImageResource(R.drawable.friendactivity_comment_likeicon_pressed);
		}
		else
		{
			viewHolder.praiseBtn.setImageResource(R.drawable.greenheart);
		}
		viewHolder.praiseBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Neither liking nor unliking waits here: friendCircle's reply handler redraws the
				// list on success, and the icon follows getAlreadyLiked.
				if(modelList.get(position).getAlreadyLiked().equals("0"))
				{
					//赞
					String circleID=modelList.get(position).getId();
					// Sends "1" to like the post; the branch is chosen from the model's state at
					// click time.
					friendCircle.likeSomeone(position, circleID,"1");
				}
				else
				{
					//取消赞
					String circleID=modelList.get(position).getId();
					// Sends "0", asking to remove this post's like.
					friendCircle.dislikeSomeone(position, circleID, "0");
				}
			}
		});
		// Only posts of type "1" show the collect control, which passes the post's link id.
		if(modelList.get(position).getType().equals("1"))
		{
			viewHolder.collect_tv.setVisibility(View.VISIBLE);
			viewHolder.collect_tv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					friendCircle.collect(modelList.get(position).getLink_ID());
					
				}
			});
			
		}
		else
			viewHolder.collect_tv.setVisibility(View.GONE);
		// All nine picture views and the link preview are hidden first, so a recycled row shows
		// none of its old content. For example, a row that showed three pictures and is reused for
		// a one-picture post shows only the first.
		viewHolder.dynamicimg1.setVisibility(View.GONE);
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
		// A non-null picture list selects the picture branch, and a null list selects the link
		// preview. A non-null but empty list therefore shows neither.
		if( modelList.get(position).getPicArray()!=null)
		{
			ImageLoader imageLoader=ImageLoader.getInstance();
			int picArraySize=modelList.get(position).getPicArray().size();

			// The thresholds cascade; for example, a size of 4 passes the first four checks and
			// shows views 1 to 4. Entries past the ninth are never shown.
			if(picArraySize>=1)
			{
				viewHolder.dynamicimg1.setVisibility(View.VISIBLE);
				imageLoader.displayImage(modelList.get(position).getPicArray().get(0),viewHolder.dynamicimg1);
				// Tapping a picture passes the URL of that same index to zoominImage.
				viewHolder.dynamicimg1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						friendCircle.zoominImage(modelList.get(position).getPicArray().get(0));

					}
				});
			}
			if(picArraySize>=2)
			{
				viewHolder.dynamicimg2.setVisibility(View.VISIBLE);
				imageLoader.displayImage(modelList.get(position).getPicArray().get(1),viewHolder.dynamicimg2);
				viewHolder.dynamicimg2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						friendCircle.zoominImage(modelList.get(position).getPicArray().get(1));

					}
				});
			}
			if(picArraySize>=3)
			{
				viewHolder.dynamicimg3.setVisibility(View.VISIBLE);
				imageLoader.displayImage(modelList.get(position).getPicArray().get(2),viewHolder.dynamicimg3);
				viewHolder.dynamicimg3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						friendCircle.zoominImage(modelList.get(position).getPicArray().get(2));

					}
				});
			}
			if(picArraySize>=4)
			{
				viewHolder.dynamicimg4.setVisibility(View.VISIBLE);
				imageLoader.displayImage(modelList.get(position).getPicArray().get(3),viewHolder.dynamicimg4);
				viewHolder.dynamicimg4.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						friendCircle.zoominImage(modelList.get(position).getPicArray().get(3));

					}
				});
			}
			if(picArraySize>=5)
			{
				viewHolder.dynamicimg5.setVisibility(View.VISIBLE);
				imageLoader.displayImage(modelList.get(position).getPicArray().get(4),viewHolder.dynamicimg5);
				viewHolder.dynamicimg5.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						friendCircle.zoominImage(modelList.get(position).getPicArray().get(4));

					}
				});
			}
			if(picArraySize>=6)
			{
				viewHolder.dynamicimg6.setVisibility(View.VISIBLE);
				imageLoader.displayImage(modelList.get(position).getPicArray().get(5),viewHolder.dynamicimg6);
				viewHolder.dynamicimg6.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						friendCircle.zoominImage(modelList.get(position).getPicArray().get(5));

					}
				});
			}
			if(picArraySize>=7)
			{
				viewHolder.dynamicimg7.setVisibility(View.VISIBLE);
				imageLoader.displayImage(modelList.get(position).getPicArray().get(6),viewHolder.dynamicimg7);
				viewHolder.dynamicimg7.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						friendCircle.zoominImage(modelList.get(position).getPicArray().get(6));

					}
				});
			}
			if(picArraySize>=8)
			{
				viewHolder.dynamicimg8.setVisibility(View.VISIBLE);
				imageLoader.displayImage(modelList.get(position).getPicArray().get(7),viewHolder.dynamicimg8);
				viewHolder.dynamicimg8.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						friendCircle.zoominImage(modelList.get(position).getPicArray().get(7));

					}
				});
			}
			if(picArraySize>=9)
			{
				viewHolder.dynamicimg9.setVisibility(View.VISIBLE);
				imageLoader.displayImage(modelList.get(position).getPicArray().get(8),viewHolder.dynamicimg9);
				viewHolder.dynamicimg9.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						friendCircle.zoominImage(modelList.get(position).getPicArray().get(8));

					}
				});
			}


		}
		else
		{
			// Link preview: an image that can be zoomed, plus a decoded title that opens the link
			// when tapped.
			viewHolder.link_img.setVisibility(View.VISIBLE);
			imageLoader.displayImage(modelList.get(position).getLink_Image(), viewHolder.link_img);
			viewHolder.link_img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					friendCircle.zoominImage(modelList.get(position).getLink_Image());
					
				}
			});
			viewHolder.linkContent_tv.setVisibility(View.VISIBLE);
			try {
				// The link title is stored URL-encoded and is decoded the same way as the post
				// text.
				String title=URLDecoder.decode(modelList.get(position).getLink_Content(),"UTF-8");
				viewHolder.linkContent_tv.setText(title);
			} catch (UnsupportedEncodingException e) {
			
				e.printStackTrace();
			}
			viewHolder.linkContent_tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String link=modelList.get(position).getLink_Link();
					// A leading "#" marks a topic id; for example, "#42" opens topic "42" inside
					// the app.
					if(link.startsWith("#"))//官方发表的话题-话题帖子的内容
					{
						String topicID=link.substring(1);
						friendCircle.jumpToTopicContent(topicID);
					}
					else
					{
						if(!link.startsWith("http://") && !link.startsWith("https://"))//普通的话题-网址，缺少http://或https://时在头上加上http://
							link="http://"+modelList.get(position).getLink_Link();
						Uri uri = Uri.parse(link);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						// Opens the link with an ACTION_VIEW intent started through friendCircle.
						friendCircle.startActivity(it);
					}
				}
			});
		}
		viewHolder.commentBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the comment dialog for this row's post.
				friendCircle.showCommentDialog(position);
				
			}
		});
		if(modelList.get(position).getCommentsList()!=null)
		{
			viewHolder.cmtListView.setVisibility(View.VISIBLE);
			// A new adapter is built for each bind, carrying this row's position so that reply
			// taps on its comments name the correct post.
			commentAdapter=new CommentListViewAdapter(context, modelList.get(position).getCommentsList(),
						friendCircle, position);
			viewHolder.cmtListView.setAdapter(commentAdapter );
		}
		else
		{
			// Setting a null adapter clears the comment rows left over from the post that last
			// used this recycled view.
			commentAdapter=null;
			viewHolder.cmtListView.setAdapter(commentAdapter );
		}
		return convertView;
	
	}
   /**
    * Caches the row's child views so they are looked up only once per inflated row.
    */
   static final class ViewHolder
	{
		private TextView date_month_tv;
		private TextView date_day_tv;
		private TextView content_tv;
		private CommentListView cmtListView;
		private ImageView praiseBtn;
		private TextView praiseCnt_tv;
		private TextView commentCnt_tv;//评论数
		private Button commentBtn;
		private TextView delete_tv;
		private TextView linkContent_tv;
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
		private TextView collect_tv;
	}

}
