/*
 * Binds sorted contacts to rows that show a header letter on the first row of each initial, a name
 * and an invite checkbox. Every checked state that differs from what the manager was last told is
 * reported to it through report, which keeps the reported set and the manager's view in step.
 */
package com.yuntongxun.kitsdk.ui.InviteFriendHelper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.yuntongxun.eckitsdk.R;
import com.yuntongxun.kitsdk.ui.group.MobileContactSelectActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 邀请好友列表的适配器：每个字母的第一行显示该字母，每行一个复选框，勾选变化交给getInvitePosition.
 */
public class SortAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * The list is used as given and not copied; each row's sort letters must be non-empty, since
     * section lookups read their first char.
     */
    private final List<SortModel> list;
    private final Context mContext;
    private final MobileContactSelectActivity manager;
    /** 已经报告给manager为勾选的联系人. */
    private final Set<SortModel> reported = new HashSet<SortModel>();

    public SortAdapter(Context mContext, List<SortModel> list, MobileContactSelectActivity manager) {
        this.mContext = mContext;
        this.list = list;
        this.manager = manager;
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.invite_contact_item, parent, false);
        }
        TextView letter = (TextView) view.findViewById(R.id.catalog);
        TextView name = (TextView) view.findViewById(R.id.contact_name);
        CheckBox check = (CheckBox) view.findViewById(R.id.invite_check);
        SortModel model = list.get(position);

        // A row shows the header when it is the first with its initial; for initials "A", "A", "B"
        // rows 0 and 2 show it, and each check scans the list from the start.
        letter.setVisibility(position == getPositionForSection(getSectionForPosition(position)) ? View.VISIBLE : View.GONE);
        letter.setText(model.getSortLetters());
        name.setText(model.getName());

        // A recycled view still holds the listener of the row it showed before; removing it first
        // keeps setChecked from reporting that row's position with this row's state.
        check.setOnCheckedChangeListener(null);
        check.setChecked(model.getIsInvite());
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                report(position, isChecked);
            }
        });
        // 点击整行时列表已改了该联系人的状态，在这里补报
        if (model.getIsInvite() != reported.contains(model)) {
            report(position, model.getIsInvite());
        }
        return view;
    }

    /**
     * reported is updated before the manager is called, so a rebind caused by that call sees the
     * state as already sent.
     */
    private void report(int position, boolean isChecked) {
        if (isChecked) {
            reported.add(list.get(position));
        } else {
            reported.remove(list.get(position));
        }
        manager.getInvitePosition(position, isChecked);
    }

    /** 该行首字母的char值. */
    public int getSectionForPosition(int position) {
        // The section is the initial's char value, so "A" gives 65.
        return list.get(position).getSortLetters().charAt(0);
    }

    /** 首字母为section的第一行，没有则为-1. */
    public int getPositionForSection(int section) {
        // Linear scan from the top; returns -1 when no row has that initial.
        for (int i = 0; i < getCount(); i++) {
            if (list.get(i).getSortLetters().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object[] getSections() {
        return null;
    }
}
