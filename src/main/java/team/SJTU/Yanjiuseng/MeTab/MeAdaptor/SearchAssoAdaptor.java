/*
 * Adapts a list of ListModel entries to rows that show the entry text and a check image chosen by
 * its isChosen value. Clicking either the row layout or the image reports the row position,
 * together with the flag given at construction, to SearchingByAssociation.whichClicked, so one
 * fragment can tell apart several lists that use this adaptor. The adaptor holds the caller's list
 * reference, so changes the fragment makes to those models show once notifyDataSetChanged is
 * called.
 */
package team.SJTU.Yanjiuseng.MeTab.MeAdaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import team.SJTU.Yanjiuseng.MeTab.MeModel.ListModel;
import team.SJTU.Yanjiuseng.MessageTab.SearchingByAssociation;
import team.SJTU.Yanjiuseng.R;

public class SearchAssoAdaptor extends BaseAdapter {
    private Context mContext;
    private ArrayList<ListModel> list = null;
    private ViewHolder viewHolder = null;
    private SearchingByAssociation fragment;
    /**
     * Passed back unchanged with every click so the fragment knows which list was touched.
     */
    private int flag;
    public SearchAssoAdaptor(Context mContext, ArrayList<ListModel> list, SearchingByAssociation fragment, int flag){
        this.mContext = mContext;
        this.list = list;
        this.fragment = fragment;
        this.flag = flag;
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

    @Override
    public View getView(int position, View view, ViewGroup arg2) {
        if(view == null){
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.list_adaptor_item, null);
            viewHolder.item_ll = (RelativeLayout) view.findViewById(R.id.item_ll);
            viewHolder.item_tv = (TextView) view.findViewById(R.id.item_tv);
            viewHolder.cb = (ImageView) view.findViewById(R.id.cb);
            view.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.item_tv.setText(list.get(position).getItem_text());
        // Only the value 1 shows the checked image; 0 or any other value shows the unchecked one.
        if(list.get(position).getIsChosen() == 1){
            viewHolder.cb.setImageResource(R.drawable.check_true);
        }else{
            viewHolder.cb.setImageResource(R.drawable.check_false);
        }
        // The image and the whole row report the same click, so tapping anywhere on the row has
        // one effect; listeners are reset on each call because a recycled view may have been bound
        // to another position.
        viewHolder.cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.whichClicked(position, flag);
            }
        });
        viewHolder.item_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.whichClicked(position, flag);
            }
        });
        return view;
    }

    static final class ViewHolder {
        RelativeLayout item_ll;
        TextView item_tv;
        ImageView cb;
    }
}
