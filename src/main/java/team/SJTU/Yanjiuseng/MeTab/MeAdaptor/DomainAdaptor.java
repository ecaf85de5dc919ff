/*
 * Shows a list of DomainModel entries with the domain_list_item layout, one row per entry. Each
 * row holds a major4 line that may be hidden, a major5 line, a delete control, and, on the last
 * row only, an add area with a note. Clicks are handed to DomainSeparationFragment with the row
 * position: the add area calls jumpToDomainChoosing with 1, the major5 line calls it with 2, and
 * delete calls deleteDirection. The adapter only reads the list; adding, changing and removing
 * entries are all left to the fragment.
 */
package team.SJTU.Yanjiuseng.MeTab.MeAdaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import team.SJTU.Yanjiuseng.MeTab.DomainSeparationFragment;
import team.SJTU.Yanjiuseng.MeTab.MeModel.DomainModel;
import team.SJTU.Yanjiuseng.R;

public class DomainAdaptor extends BaseAdapter {
    private Context mContext;
    private DomainSeparationFragment fragment;
    private ArrayList<DomainModel> list=null;
    /**
     * Set from the current row's tag or a new holder on each getView; no state survives between
     * calls.
     */
    private DomainAdaptor.ViewHolder viewHolder = null;

    public DomainAdaptor(Context mContext,ArrayList<DomainModel> list,
                         DomainSeparationFragment fragment) {   //传过来的context,用于获得布局管理器
        this.mContext = mContext;
        this.list=list;
        this.fragment=fragment;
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
        // The position doubles as the id, so an entry's id changes when entries before it are
        // deleted.
        return position;
    }
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // Inflation happens only without a recycled row; the holder stored in the tag lets
        // recycled rows skip the seven findViewById calls.
        if (view == null) {
            viewHolder = new DomainAdaptor.ViewHolder();
            // 获得布局管理器
            view = LayoutInflater.from(mContext).inflate(R.layout.domain_list_item,null);
            // 获得控件
            viewHolder.major4_rl = (RelativeLayout) view.findViewById(R.id.major4_rl);
            viewHolder.major5_rl = (RelativeLayout) view.findViewById(R.id.major5_rl);
            viewHolder.major4_tv    = (TextView) view.findViewById(R.id.major4_tv);
            viewHolder.major5_tv    = (TextView) view.findViewById(R.id.major5_tv);
            viewHolder.delete_tv    =(TextView) view.findViewById(R.id.delete_tv);
            viewHolder.add_direction_rl=(RelativeLayout)
                    view.findViewById(R.id.add_direction_rl);
            viewHolder.note_tv=(TextView)view.findViewById(R.id.note_tv);

            view.setTag(viewHolder);
        }else {
            viewHolder = (DomainAdaptor.ViewHolder) view.getTag();
        }
        //若列表为空，则显示“添加方向”
        if(list.size()==0){
            viewHolder.add_direction_rl.setVisibility(View.VISIBLE);
            viewHolder.note_tv.setVisibility(View.VISIBLE);
            //点击“添加方向”，调用jumpToDomainChoosing实现链接
            viewHolder.add_direction_rl.setOnClickListener(new  View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.jumpToDomainChoosing(1,position);
                }
            });
            //在无数据的时候，隐藏具体的学科方向
            viewHolder.major5_rl.setVisibility(View.GONE);
            viewHolder.major4_rl.setVisibility(View.GONE);
        }else{
            //只有最后一个listItem才显示“添加方向”
            if(position==list.size()-1){
                viewHolder.add_direction_rl.setVisibility(View.VISIBLE);
                viewHolder.note_tv.setVisibility(View.VISIBLE);
                viewHolder.add_direction_rl.setOnClickListener(new
                                                                       android.view.View.OnClickListener() {
                                                                           @Override
                                                                           public void onClick(View v) {
                                                                               //实现链接增加方向、设置flag=1
                                                                               fragment.jumpToDomainChoosing(1,position);
                                                                           }
                                                                       });
            }else{
                viewHolder.add_direction_rl.setVisibility(View.GONE);
                viewHolder.note_tv.setVisibility(View.GONE);
            }
            //根据isMajor4Show决定是否显示学科大类
            if(list.get(position).isMajor4Show()) {
                viewHolder.major4_rl.setVisibility(View.VISIBLE);
            }else{
                viewHolder.major4_rl.setVisibility(View.GONE);
            }
            //点击学科方向，链接变化（变化时为flag=2）
            viewHolder.major5_rl.setVisibility(View.VISIBLE);
            viewHolder.major5_rl.setOnClickListener(new
                                                            android.view.View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    fragment.jumpToDomainChoosing(2,position);
                                                                }
                                                            });
            //显示大类名和专业方向
            viewHolder.major4_tv.setText(list.get(position).getMajor4());
            viewHolder.major5_tv.setText(list.get(position).getMajor5());
            //点击删除，调用fragment里的deleteDirection实现删除
            viewHolder.delete_tv.setOnClickListener(new  View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.deleteDirection(position);
                }
            });
        }
        return view;
    }
    final static class ViewHolder {
        RelativeLayout major4_rl;
        RelativeLayout major5_rl;
        TextView major4_tv;
        TextView major5_tv;
        TextView delete_tv;
        RelativeLayout add_direction_rl;
        TextView note_tv;
    }
}
