/*
 * Connects the shared choice rows to DirectionListActivity: each tap on a row or its check image
 * calls whichClicked(position, flag). The flag is the one given at construction and is passed
 * unchanged on every tap.
 */
package team.SJTU.Yanjiuseng.Registration.ResearchDomainAdaptor;

import android.content.Context;

import java.util.ArrayList;

import team.SJTU.Yanjiuseng.MeTab.MeModel.ListModel;
import team.SJTU.Yanjiuseng.Registration.PersonalInfoAdaptor.ChoiceAdaptor;
import team.SJTU.Yanjiuseng.Registration.DirectionListActivity;

/** Rows of DirectionListActivity's list; a tap calls its whichClicked. */
public class DirectionAdaptor extends ChoiceAdaptor {
    private DirectionListActivity activity;
    private int flag;

    public DirectionAdaptor(Context mContext, ArrayList<ListModel> list, DirectionListActivity activity, int flag) {
        super(mContext, list);
        this.activity = activity;
        this.flag = flag;
    }

    @Override
    protected void clicked(int position) {
        activity.whichClicked(position, flag);
    }
}
