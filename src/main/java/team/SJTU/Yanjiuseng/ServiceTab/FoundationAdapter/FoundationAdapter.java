/*
 * Backs a list of fund search results. Each row shows a result's person and project name, and a
 * tap on the row or its icon calls the owning FoundationSearchResult screen with that row's
 * position. The last row also shows a footer; tapping it asks the same screen for more results and
 * passes the id of the last loaded item. The adapter keeps the caller's list by reference, so rows
 * show whatever the list holds when they are next drawn.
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

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.ServiceTab.FoundationModel.SearchingResultModel;
import team.SJTU.Yanjiuseng.ServiceTab.FoundationSearchResult;

public class FoundationAdapter extends BaseAdapter {


    private ArrayList<SearchingResultModel> list = null;

    private Context mContext;
    private ImageLoader imageLoader;
    private FoundationSearchResult activity;
    /**
     * Holds the row being bound right now. It is reassigned on every getView call, so it carries
     * no state from one row to the next.
     */
    private ViewHolder viewHolder = null;

    /**
     * Caches a row's child views in the row's tag, so a recycled row does not repeat the
     * findViewById lookups.
     */
    static final class ViewHolder {
        RelativeLayout item_ll;
        TextView person_name_tv;
        TextView project_name_tv;
        ImageView click_iv;
        RelativeLayout footer_rl;
        TextView footer_tv;
    }

    public FoundationAdapter(Context mContext, ArrayList<SearchingResultModel> list, FoundationSearchResult activity) {
        this.mContext = mContext;
        this.list = list;
        this.activity = activity;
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
            view = LayoutInflater.from(mContext).inflate(
                    R.layout.search_result_item, null);
            viewHolder.item_ll = (RelativeLayout) view.findViewById(R.id.item_ll);
            viewHolder.person_name_tv = (TextView) view.findViewById(R.id.person_name_tv);
            viewHolder.project_name_tv = (TextView) view.findViewById(R.id.project_name_tv);
            viewHolder.click_iv = (ImageView) view.findViewById(R.id.click_iv);

            // The footer views are looked up inside each inflated row, so every row carries a
            // footer and visibility decides which row shows it.
            viewHolder.footer_rl = (RelativeLayout) view.findViewById(R.id.xlistview_footer_content);
            viewHolder.footer_tv = (TextView) view.findViewById(R.id.xlistview_footer_hint_textview);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // the last item shows a footer for loading more funds
        if(position == list.size()-1){
            // With 20 items, only position 19 shows the footer, and its click sends the id of item
            // 19, the last one loaded.
            viewHolder.footer_rl.setVisibility(View.VISIBLE);
            viewHolder.footer_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String fundId = list.get(position).getId();
                    activity.moreFund(fundId);
                }
            });
        } else {
            // A recycled row may have shown the footer when it sat last, so every other position
            // must hide it explicitly.
            viewHolder.footer_rl.setVisibility(View.GONE);
        }

        viewHolder.person_name_tv.setText(list.get(position).getPerson());
        viewHolder.project_name_tv.setText(list.get(position).getProjectName());
        // Listeners are rebound on every call because a recycled row now stands for a new
        // position. The captured final position is the value passed on.
        viewHolder.item_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.jumpToSpecificFoundation(position);
            }
        });
        viewHolder.click_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.jumpToSpecificFoundation(position);
            }
        });
        return view;
    }
}
