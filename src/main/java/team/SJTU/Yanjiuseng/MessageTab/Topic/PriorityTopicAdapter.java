/*
 * Shows a list of TopicModel items as rows of R.layout.priority_item, each titled with the item's
 * title after URL-decoding it as UTF-8. Tapping a row passes that item's id to
 * SpecificTopic.jumpToTopicContent, along with the FragmentManager of the fragment given to the
 * constructor, so that fragment must still be attached when a row is tapped.
 */
package team.SJTU.Yanjiuseng.MessageTab.Topic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import team.SJTU.Yanjiuseng.R;

public class PriorityTopicAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Holds only the holder of the row currently being bound; each getView call overwrites it.
	 */
	private ViewHolder viewHolder = null;
	private ImageLoader imageLoader;
	private ArrayList<TopicModel> list = null;
	private SpecificTopic fragment;
    /**
     * The list is stored by reference, so items the caller adds later appear after
     * notifyDataSetChanged.
     */
    public PriorityTopicAdapter(Context mContext, ArrayList<TopicModel> list, SpecificTopic frag)
    {
    	this.mContext = mContext;
    	this.list = list;
    	this.fragment = frag;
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
		// The position doubles as the id, so an id names a slot rather than a topic once the list
		// changes.
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A row is inflated only when no recycled view is passed in; a recycled view brings back
		// its holder through the tag set below.
		if(convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.priority_item, null);
			viewHolder.priority_ll = (LinearLayout) convertView.findViewById(R.id.priority_ll);
			viewHolder.priority_title_tv = (TextView) convertView.findViewById(R.id.priority_title_tv);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		try {
			String decodedContent = URLDecoder.decode(list.get(position).getTitle(), "UTF-8");
			viewHolder.priority_title_tv.setText(decodedContent);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The listener is set again on every bind so that a recycled row opens the topic now at
		// its position, not the one it was first built for.
		viewHolder.priority_ll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SpecificTopic.jumpToTopicContent(fragment.getFragmentManager(), list.get(position).getId());
			}
		});
		return convertView;
	}
 
	final static class ViewHolder {
		public LinearLayout priority_ll;
		public TextView priority_title_tv;
	}

}
