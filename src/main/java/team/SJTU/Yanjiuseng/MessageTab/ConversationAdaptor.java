/*
 * Backs a list of conversation entries whose labels are each item's toString(), with fixed icons
 * for the first two rows. Row 0 is the single-chat entry and also shows an unread marker when the
 * chat SDK reports unread messages across all sessions; row 1 is the group entry.
 */
package team.SJTU.Yanjiuseng.MessageTab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.yuntongxun.kitsdk.db.ConversationSqlManager;

import java.util.ArrayList;

import team.SJTU.Yanjiuseng.R;

public class ConversationAdaptor extends BaseAdapter{

	private ArrayList list = null;
	
	private Context mContext;

	/**
	 * Holds the holder of the row being bound; it is reset on every getView call, so it carries
	 * nothing from one row to the next.
	 */
	private ViewHolder viewHolder = null;

	public ConversationAdaptor(Context mContext, ArrayList list) {
		this.mContext = mContext;
		this.list = list;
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
		// Positions double as ids, so an id stays tied to an entry only while the list order is
		// unchanged.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// A row view is inflated only when no recycled one is passed in; its child views are found
		// once and kept in the tag for reuse.
		if (view == null) {

			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.conversation_list_item, null);
			viewHolder.btn_image = (ImageView) view.findViewById(R.id.face);
			viewHolder.tv_conversation = (TextView) view.findViewById(R.id.conversation);
			viewHolder.tv_tipcnt = (TextView) view.findViewById(R.id.tipcnt_tv);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		viewHolder.tv_conversation.setText(list.get(position).toString());
		if (position == 0) {
            viewHolder.btn_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.single_convers));
            // Queried on each bind of row 0, so the marker follows the total unread count whenever
            // the list is redrawn.
            int allSessionUnreadCount = ConversationSqlManager.getInstance().qureyAllSessionUnreadCount();
            if (allSessionUnreadCount > 0){
                viewHolder.tv_tipcnt.setVisibility(View.VISIBLE);
            }
            else
                viewHolder.tv_tipcnt.setVisibility(View.GONE);
        }
        else if (position == 1){
            viewHolder.btn_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.group_convers));
        }
		
		return view;
	}
	
	static final class ViewHolder {
		ImageView btn_image;
		TextView tv_conversation;
		TextView tv_tipcnt;
	}
}
