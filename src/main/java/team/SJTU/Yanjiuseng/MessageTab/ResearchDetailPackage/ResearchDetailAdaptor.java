/*
 * Binds each ResearchDetailModel in the given list to a research_detail_item row, reusing recycled
 * rows and setting major4's text and visibility on every bind.
 */
package team.SJTU.Yanjiuseng.MessageTab.ResearchDetailPackage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import team.SJTU.Yanjiuseng.R;

/**
 * Rows of research directions: the direction, with its parent above it on the rows marked to show it.
 */
public class ResearchDetailAdaptor extends BaseAdapter {
    private Context mContext;
    /**
     * Kept by reference, so changes to the caller's list show after notifyDataSetChanged.
     */
    private ArrayList<ResearchDetailModel> list;

    public ResearchDetailAdaptor(Context mContext, ArrayList<ResearchDetailModel> list) {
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
        // The id is just the position, so it shifts when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.research_detail_item, null);
        }
        TextView major4_tv = (TextView) view.findViewById(R.id.major4_tv);
        major4_tv.setText(list.get(position).getMajor4());
        // Visibility is set both ways each time because a recycled row may still be GONE from the
        // item it showed before.
        major4_tv.setVisibility(list.get(position).isMajor4Show() ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.major5_tv)).setText(list.get(position).getMajor5());
        return view;
    }
}
