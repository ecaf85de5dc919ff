/*
 * Binds the comment rows shown under one post. Each row shows the commenter, an optional reply
 * target and URL-decoded text. Tapping a row's reply area sends the post index and the comment
 * index to whichever of the two fragments was supplied. Inflated rows are reused through a
 * ViewHolder kept in the view tag, so every bind resets any visibility it may have changed.
 */
package team.SJTU.Yanjiuseng.HomeTab.AcademicCircleAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel.commentModel;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel.personModel;
import team.SJTU.Yanjiuseng.HomeTab.FriendAcademicCircle;
import team.SJTU.Yanjiuseng.HomeTab.HomeFragment;
import team.SJTU.Yanjiuseng.R;

public class CommentListViewAdapter extends BaseAdapter {
	private static final String TAG = "CommentListViewAdapter";
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<commentModel> commentsList;
	private HomeFragment homeFrag;
	private FriendAcademicCircle friendFrag;
	/**
	 * Index of the owning post in the outer list; it is handed back unchanged on reply so the
	 * fragment can find that post.
	 */
	private int mainlist_position;
	private int number;
	private String str;
	private String text;

	public CommentListViewAdapter(Context context,
			ArrayList<commentModel> commentsList, HomeFragment HomeFrag,
			FriendAcademicCircle friendFrag, int mainlist_position) {
		this.context = context;
		this.commentsList = commentsList;
		this.homeFrag = HomeFrag;
		this.friendFrag = friendFrag;
		this.mainlist_position = mainlist_position;
		this.inflater = LayoutInflater.from(context);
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
		return position;
	}

	/**
	 * Caches a row's child views; it is stored with setTag on first inflation so recycled rows
	 * skip findViewById.
	 */
	public class ViewHolder {
		private TextView commenter_tv;
		private TextView comment_tv;
		private TextView commentTo_tv;
		private TextView content_tv;
		private LinearLayout reply_ll;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_comment_item, null);
			viewHolder = new ViewHolder();
			viewHolder.commenter_tv = (TextView) convertView.findViewById(R.id.commenter);
			viewHolder.comment_tv = (TextView) convertView.findViewById(R.id.comment);
			viewHolder.commentTo_tv = (TextView) convertView.findViewById(R.id.commentTo);
			viewHolder.content_tv = (TextView) convertView.findViewById(R.id.content);
			viewHolder.reply_ll = (LinearLayout)convertView.findViewById(R.id.ll_reply);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		//set commenter name
		personModel commenter = commentsList.get(position).getCommenter();
		// The nickname is used only when name is null; an empty name is still shown as it is.
		if (commenter.getName() == null)
			viewHolder.commenter_tv.setText(commenter.getNickname());
		else
			viewHolder.commenter_tv.setText(commenter.getName());
		//set commentTo name (if has)
		personModel commentTo = commentsList.get(position).getCommentTo();
		// Both target views are made visible first because a recycled row may have hidden them for
		// a comment without a target; without this reset, a later reply bound to that row would
		// show no target name.
		viewHolder.comment_tv.setVisibility(View.VISIBLE);
		viewHolder.commentTo_tv.setVisibility(View.VISIBLE);
		if (commentTo == null) {
			//hide textview
			viewHolder.comment_tv.setVisibility(View.GONE);
			viewHolder.commentTo_tv.setVisibility(View.GONE);
		} else if (commentTo.getName() == null)
			viewHolder.commentTo_tv.setText(commentTo.getNickname());
		else
			viewHolder.commentTo_tv.setText(commentTo.getName());
		//set comment content
		try {
			// Content arrives URL-encoded, so for example "a%2Cb+c" becomes "a,b c". Java always
			// supports UTF-8, so the catch branch does not run in practice.
			String decodedContent = URLDecoder.decode(commentsList.get(position).getContent(), "UTF-8");
			viewHolder.content_tv.setText("：" + decodedContent);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		viewHolder.reply_ll.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The route depends on which fragment is null: FriendCircleAdapter passes a null
				// HomeFragment, so its rows go to friendFrag. If both fragments are non-null, the
				// click does nothing.
				if(homeFrag==null){
					friendFrag.replyComment(mainlist_position, position);
				}else if(friendFrag==null){
					homeFrag.replyComment(mainlist_position, position);
				}
			}
		});

		return convertView;
	}


}
