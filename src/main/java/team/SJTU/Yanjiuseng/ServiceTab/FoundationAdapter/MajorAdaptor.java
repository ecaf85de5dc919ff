/*
 * Backs a checkable list of text items for the Foundation_Major_Search screen. Each row shows an
 * item's text and a checked or unchecked icon taken from its chosen state. A tap on the row or on
 * the icon reports the position together with the flag given at construction. The adapter only
 * draws state: the icon changes only after the screen updates the list and the rows are redrawn.
 */
package team.SJTU.Yanjiuseng.ServiceTab.FoundationAdapter;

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
import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.ServiceTab.Foundation_Major_Search;

public class MajorAdaptor extends BaseAdapter {


    private ArrayList<ListModel> list = null;

    private Context mContext;
    private Foundation_Major_Search fragment;
    private ViewHolder viewHolder = null;
    /**
     * Passed back unchanged with every click, so the receiving screen can tell apart adapters
     * built with different values.
     */
    private int flag;

    static final class ViewHolder {
        RelativeLayout item_ll;
        TextView item_tv;
        ImageView cb;
    }

    public MajorAdaptor(Context mContext, ArrayList<ListModel> list, Foundation_Major_Search fragment, int flag) {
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
    public View getView(final int position, View view, ViewGroup arg2) {
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.list_adaptor_item, null);
            viewHolder.item_ll = (RelativeLayout) view.findViewById(R.id.item_ll);
            viewHolder.item_tv = (TextView) view.findViewById(R.id.item_tv);
            viewHolder.cb = (ImageView) view.findViewById(R.id.cb);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.item_tv.setText(list.get(position).getItem_text());
        // Only the value 1 counts as chosen; 0 or any other value shows the unchecked icon.
        if(list.get(position).getIsChosen()==1)
            viewHolder.cb.setImageResource(R.drawable.check_true);
        else
            viewHolder.cb.setImageResource(R.drawable.check_false);

        // The icon and the whole row trigger the same callback. Both are rebound on each call
        // because recycled rows change position.
        viewHolder.cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.whichClicked(position, flag);
            }
        });
        viewHolder.item_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.whichClicked(position,flag);
            }
        });
        return view;
    }
}
