/*
 * Binds ListModel entries to list_adaptor_item rows for DomainChoosing, showing each entry's text
 * and a check image chosen by getIsChosen. A tap on the image or on the row calls the fragment's
 * whichClicked with the position and the construction-time flag. The fragment changes the chosen
 * state; this adapter only reflects it when rows are bound again.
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

import team.SJTU.Yanjiuseng.MeTab.DomainChoosing;
import team.SJTU.Yanjiuseng.MeTab.MeModel.ListModel;
import team.SJTU.Yanjiuseng.R;

public class DomainChoosingAdaptor extends BaseAdapter {
    private DomainChoosing fragment;
    private Context mContext;
    /**
     * Kept by reference and indexed directly by position, so it must not shrink while the list
     * view still holds positions from an earlier bind.
     */
    private ArrayList<ListModel> list = null;
    private ViewHolder viewHolder = null;
    /**
     * Sent back with each click, so the fragment can tell which list, built with which flag,
     * produced it.
     */
    private int flag;

    public DomainChoosingAdaptor(Context mContext,
                                 ArrayList<ListModel> list,
                                 DomainChoosing fragment,int flag) {   //传过来的context,用于获得布局管理器
        this.mContext = mContext;
        this.list = list;
        this.fragment=fragment;
        this.flag=flag;
    }

    @Override
    public int getCount() {         //获得ListView中条目的个数
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position is returned as the id, so ids follow list order rather than the entries
        // themselves.
        return position;
    }
    @Override
    public View getView(final int position,
                        View view,
                        ViewGroup parent) {
        // New rows are inflated only when no recycled row is passed in; a recycled row keeps its
        // holder in the view tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            // 获得布局管理器
            view = LayoutInflater.from(mContext).inflate(R.layout.list_adaptor_item,null);
            // 获得控件
            viewHolder.item_ll    = (RelativeLayout) view.findViewById(R.id.item_ll);
            viewHolder.item_tv    = (TextView) view.findViewById(R.id.item_tv);
            viewHolder.cb         = (ImageView) view.findViewById(R.id.cb);

            view.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // listview显示item
        viewHolder.item_tv.setText(list.get(position).getItem_text());
        //判断checkbox，选中则显示对钩
        if(list.get(position).getIsChosen()==1){
            viewHolder.cb.setImageResource(R.drawable.check_true);
        }
        else {
            viewHolder.cb.setImageResource(R.drawable.check_false);
        }
        //checkbox被点击，调用fragment的whichClicked函数获得点击事件
        viewHolder.cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.whichClicked(position,flag);
            }
        });
        //listItem被点击，调用fragment的whichClicked函数获得点击事件
        viewHolder.item_ll.setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.whichClicked(position,flag);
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
