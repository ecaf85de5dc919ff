/*
 * Binds each SearchingResultModel to a search_result_item row that shows the person and project
 * name. Taps on the row or on its icon go to MyFund.jumpToSpecificFoundation with the row
 * position. The adapter reads directly from the list it was given, the same one MyFund fills, so
 * its count follows that list.
 */
package team.SJTU.Yanjiuseng.MeTab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.ServiceTab.FoundationModel.SearchingResultModel;

public class MyFundAdapter extends BaseAdapter{
	private Context mContext;
	private ArrayList<SearchingResultModel> list = null;
	private MyFund fragment;
	
	/**
	 * Holds the holder of the row bound most recently; each getView call reassigns it before use.
	 */
	private ViewHolder viewHolder = null;
	static final class ViewHolder{
		RelativeLayout item_ll, footer_rl;
		TextView person_name_tv, project_name_tv, footer_tv;
		ImageView click_iv;
	}
	
	private ImageLoader imageLoader;
	
	public MyFundAdapter(Context mContext, ArrayList<SearchingResultModel> list, MyFund fragment){
		this.mContext = mContext;
		this.list = list;
		this.fragment = fragment;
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
		// The position also serves as the id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new ViewHolder();

			// Holder views are looked up once per inflated row and cached in its tag, so recycled
			// rows skip findViewById.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.search_result_item, null);
			viewHolder.item_ll = (RelativeLayout) convertView.findViewById(R.id.item_ll);
			viewHolder.person_name_tv = (TextView) convertView.findViewById(R.id.person_name_tv);
			viewHolder.project_name_tv = (TextView) convertView.findViewById(R.id.project_name_tv);
			viewHolder.click_iv = (ImageView) convertView.findViewById(R.id.click_iv);
			viewHolder.footer_rl = (RelativeLayout) convertView.findViewById(R.id.xlistview_footer_content);
			viewHolder.footer_tv = (TextView) convertView.findViewById(R.id.xlistview_footer_hint_textview);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Both branches hide the footer, so it is hidden on every row, the last one included.
		if(position == list.size()-1){
			viewHolder.footer_rl.setVisibility(View.GONE);
		}else{
			viewHolder.footer_rl.setVisibility(View.GONE);
		}
		
		viewHolder.person_name_tv.setText(list.get(position).getPerson()); 
		viewHolder.project_name_tv.setText(list.get(position).getProjectName()); 
		
		// Listeners are set on every bind because a recycled row would otherwise still report the
		// position it was first bound to.
		viewHolder.item_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.jumpToSpecificFoundation(position);
			}
		});
		
		viewHolder.click_iv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				fragment.jumpToSpecificFoundation(position);
			}	
		});
		
		return convertView;
	}

}
