/*
 * Binds each ListModel to a list_adaptor_item row, showing its text and a check image chosen by
 * getIsChosen, and routes taps on the row or the image through the clicked hook. The list is held
 * by reference, not copied, so changes to it show on the next redraw.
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
import team.SJTU.Yanjiuseng.MeTab.PersonalInfoEditor.RoleChoosingFragment;
import team.SJTU.Yanjiuseng.R;

/**
 * Adapter for the role choice list: each row shows the item text and a check image, and a tap on
 * the row or the check goes back to the fragment.
 */
public class RoleListAdaptor extends BaseAdapter {
    private Context mContext;
    private RoleChoosingFragment fragment;
    private ArrayList<ListModel> list;

    public RoleListAdaptor(Context mContext, ArrayList<ListModel> list, RoleChoosingFragment fragment) {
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
        return position;
    }

    /** Tells the fragment which row was tapped. */
    protected void clicked(int position) {
        // PlaceAdaptor overrides this and passes a null fragment, so this body is reached only
        // when a RoleChoosingFragment was supplied.
        fragment.whichClicked(position);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Recycled rows keep their old text, image and listener, so all three are set again on
        // every bind below.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_adaptor_item, null);
        }
        ((TextView) view.findViewById(R.id.item_tv)).setText(list.get(position).getItem_text());
        ImageView cb = (ImageView) view.findViewById(R.id.cb);
        // Only the value 1 counts as chosen; any other value shows the unchecked image.
        cb.setImageResource(list.get(position).getIsChosen() == 1 ? R.drawable.check_true : R.drawable.check_false);
        // A new listener per bind captures this call's position, so a recycled row reports its
        // current item.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked(position);
            }
        };
        cb.setOnClickListener(listener);
        ((RelativeLayout) view.findViewById(R.id.item_ll)).setOnClickListener(listener);
        return view;
    }
}
