/*
 * Base adaptor for the pickers: binds each ListModel's text and isChosen state to a regi_list_item
 * row and turns taps into calls of the abstract clicked, which each subclass routes to its own
 * screen. It never changes isChosen itself, so the check image only changes once the screen
 * updates the list and the rows are drawn again.
 */
package team.SJTU.Yanjiuseng.Registration.PersonalInfoAdaptor;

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

/**
 * The registration pickers' list: each row shows the item text and a check image, and a tap on the
 * row or the check goes back to the picking screen.
 */
public abstract class ChoiceAdaptor extends BaseAdapter {
    private Context mContext;
    private ArrayList<ListModel> list;

    protected ChoiceAdaptor(Context mContext, ArrayList<ListModel> list) {
        this.mContext = mContext;
        this.list = list;
    }

    /** Tells the picking screen which row was tapped. */
    protected abstract void clicked(int position);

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
    public View getView(final int position, View view, ViewGroup parent) {
        // The holder is stored as the row's tag, so findViewById runs once per inflated row and
        // recycled rows just read it back.
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.regi_list_item, null);
            viewHolder.item_ll = (RelativeLayout) view.findViewById(R.id.item_ll);
            viewHolder.item_tv = (TextView) view.findViewById(R.id.item_tv);
            viewHolder.cb = (ImageView) view.findViewById(R.id.cb);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.item_tv.setText(list.get(position).getItem_text());
        // Only isChosen equal to 1 shows check_true; 0 or any other value shows check_false.
        viewHolder.cb.setImageResource(list.get(position).getIsChosen() == 1 ? R.drawable.check_true : R.drawable.check_false);
        // A new listener is made on each bind so it captures this row's current position; one set
        // only at inflation would keep reporting the position the row was first built for. The
        // check and the whole row share it, so both taps give the same result.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked(position);
            }
        };
        viewHolder.cb.setOnClickListener(listener);
        viewHolder.item_ll.setOnClickListener(listener);
        return view;
    }

    static final class ViewHolder {
        RelativeLayout item_ll;
        TextView item_tv;
        ImageView cb;
    }
}
