/*
 * Binds a list of DomainModel research directions to rows of register_domain_list and forwards
 * taps on them to the ResearchDomain activity. Each row shows its two major texts and a delete
 * control. Only the last row also shows the add-direction block with its note. Row, add and delete
 * taps call the activity with the row position, so the activity owns the list and any change to
 * it.
 */
package team.SJTU.Yanjiuseng.Registration.ResearchDomainAdaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import team.SJTU.Yanjiuseng.MeTab.MeModel.DomainModel;
import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.Registration.ResearchDomain;

public class DomainHomeAdaptor extends BaseAdapter {

    private Context mContext = null;
    /**
     * The constructor stores the caller's list itself, so changes the activity makes to it show on
     * the next refresh of this adapter.
     */
    private ArrayList<DomainModel> list = null;
    /**
     * Scratch slot for the holder of the row being bound; every getView call reassigns it.
     */
    private ViewHolder viewHolder = null;
    private ResearchDomain activity;

    public DomainHomeAdaptor(Context mContext, ArrayList<DomainModel> list, ResearchDomain activity) {
        this.mContext = mContext;
        this.list = list;
        this.activity = activity;
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * Ids are just positions, so they shift when an earlier row is deleted.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // Views are inflated and looked up only for a new row; a recycled row brings its holder
        // back through the tag set below.
        if (convertView == null) {
            /** 动态加载布局xml文件 */
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.register_domain_list, null);

            viewHolder.major5_rl = (RelativeLayout)convertView.findViewById(R.id.major5_rl);
            viewHolder.major4_tv = (TextView) convertView.findViewById(R.id.major4_tv);
            viewHolder.major5_tv = (TextView) convertView.findViewById(R.id.major5_tv);
            viewHolder.delete_tv = (TextView)convertView.findViewById(R.id.delete_tv);
            viewHolder.add_direction_rl = (RelativeLayout)convertView.findViewById(R.id.add_direction_rl);
            viewHolder.note_tv = (TextView)convertView.findViewById(R.id.note_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if(list.size() == 0){
            //如果什么都还没添加，就只显示添加研究方向按钮
            viewHolder.add_direction_rl.setVisibility(View.VISIBLE);
            viewHolder.note_tv.setVisibility(View.VISIBLE);
            viewHolder.add_direction_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.jumpToDomainChoosing(1,position);//第一个参数为界面对应flag
                }
            });
            viewHolder.major5_rl.setVisibility(View.GONE);

        }else{
            //如果添加了至少一个研究方向
            //判定最新添加的方向才加号
            //判定是否应该加号
            if(position == list.size()-1){
                viewHolder.add_direction_rl.setVisibility(View.VISIBLE);
                viewHolder.note_tv.setVisibility(View.VISIBLE);
                viewHolder.add_direction_rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.jumpToDomainChoosing(1,position);//第一个参数为界面对应flag
                    }
                });
            }else{
                // A recycled view may have been the last row before, so the add block must be
                // hidden here explicitly. With 3 directions, positions 0 and 1 take this branch
                // and only position 2 shows the add block.
                viewHolder.add_direction_rl.setVisibility(View.GONE);
                viewHolder.note_tv.setVisibility(View.GONE);
            }

            //研究方向都要显示
            viewHolder.major5_rl.setVisibility(View.VISIBLE);
            // Listeners are set again on every bind so the captured position matches the row now
            // shown, not the row the view was first built for.
            viewHolder.major5_rl.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Flag 2 is used for tapping an existing direction, flag 1 for the add block.
                    activity.jumpToDomainChoosing(2,position);//第一个参数为界面对应flag
                }
            });

            viewHolder.major4_tv.setText(list.get(position).getMajor4());
            viewHolder.major5_tv.setText(list.get(position).getMajor5());
            viewHolder.delete_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion is left to the activity; this adapter never edits the list itself.
                    activity.deleteDirection(position);
                }
            });
        }
        return convertView;
    }

    /**
     * Keeps a row's child views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    static final class ViewHolder {
        RelativeLayout add_direction_rl;
        RelativeLayout major5_rl;
        TextView major4_tv;
        TextView major5_tv;
        TextView delete_tv;
        TextView note_tv;
    }

}
