/*
 * Shows the comments of one post as list rows, reusing recycled row views through a ViewHolder
 * kept in each view's tag. Each row shows the commenter, an optional reply target, and URL-decoded
 * content. A tap on a row's reply area calls FriendCircle.replyComment with two values: the post's
 * index in the outer list, fixed when the adapter is built, and the comment's own index.
 */
package com.yuntongxun.kitsdk.ui.PersonalInfo.FriendCircleAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yuntongxun.eckitsdk.R;
import com.yuntongxun.kitsdk.ui.PersonalInfo.FriendCircle;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel.commentModel;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel.personModel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class CommentListViewAdapter extends BaseAdapter{
	private ArrayList<commentModel> commentsList;
	private LayoutInflater inflater;
	private String text;
	private int number;
	private String str;
	/**
	 * Index of the owning post in the outer list, passed back unchanged with every reply tap so
	 * the caller knows which post's comment was tapped.
	 */
	private int mainlist_position;
	private Context context;
	private FriendCircle friendCircle;
	private static final String TAG="CommentListViewAdapter";
	/**
	 * The list is stored by reference, so later changes to the caller's list show up here on the
	 * next redraw.
	 */
	public CommentListViewAdapter(Context context,ArrayList<commentModel> commentsList
			,FriendCircle friendCircle,int mainlist_position){
		this.context=context;
		this.commentsList=commentsList;
		this.friendCircle=friendCircle;
		this.mainlist_position=mainlist_position;
		inflater=LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return commentsList.size();
	}

	@Override
	public Object getItem(int position) {
		return commentsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever comments are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Inflate and look up the child views only for a fresh row; a recycled row brings its
		// holder back through the tag.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.listview_comment_item,null);
			viewHolder = new ViewHolder();//减少findviewbyID次数
			viewHolder.commenter_tv=(TextView) convertView.findViewById(R.id.commenter);
			viewHolder.comment_tv=(TextView)convertView.findViewById(R.id.comment);
			viewHolder.commentTo_tv=(TextView)convertView.findViewById(R.id.commentTo);
			viewHolder.content_tv=(TextView)convertView.findViewById(R.id.content);
			viewHolder.reply_ll=(LinearLayout) convertView.findViewById(R.id.ll_reply);
			convertView.setTag(viewHolder);
		} else{
			viewHolder=(ViewHolder) convertView.getTag();
		}
		personModel commenter=commentsList.get(position).getCommenter();
		// Falls back to the nickname only when the name is null; an empty name is still shown as
		// is.
		if(commenter.getName()==null){
			viewHolder.commenter_tv.setText(commenter.getNickname());
		}
		else{
			viewHolder.commenter_tv.setText(commenter.getName());
		}
		personModel commentTo=commentsList.get(position).getCommentTo();
		// Both views are made visible first because a recycled row may have been hidden by an
		// earlier comment that had no reply target.
		viewHolder.comment_tv.setVisibility(View.VISIBLE);
		viewHolder.commentTo_tv.setVisibility(View.VISIBLE);
		// A null reply target hides both the connecting label and the target's name, so the row
		// reads as a plain comment.
		if(commentTo==null)
		{
			viewHolder.comment_tv.setVisibility(View.GONE);
			viewHolder.commentTo_tv.setVisibility(View.GONE);

		}
		else if(commentTo.getName()==null)
			viewHolder.commentTo_tv.setText(commentTo.getNickname());
		else
			viewHolder.commentTo_tv.setText(commentTo.getName());
		try {
			// Content arrives URL-encoded; for example "a+b%21" decodes to "a b!", which is then
			// shown after a full-width colon.
			String content=URLDecoder.decode(commentsList.get(position).getContent(), "UTF-8");
			viewHolder.content_tv.setText("：" + content);
		} catch (UnsupportedEncodingException e) {
		
			e.printStackTrace();
		}

		// The listener is replaced on every bind, and it captures this call's final position, so a
		// recycled row never reports the comment it showed before.
		viewHolder.reply_ll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				friendCircle.replyComment(mainlist_position, position);
				
			}
		});
		return convertView;
	}	

	public class ViewHolder
	{
		private TextView commenter_tv;
		private TextView commentTo_tv;
		private TextView comment_tv;
		private TextView content_tv;
		private LinearLayout reply_ll;
	}
}
