/*
 * Connects the shared choice rows to EditCity: a tap on a row calls whichClicked with that row's
 * position and the flag fixed at construction, e.g. row 2 with flag 1 gives whichClicked(2, 1).
 */
package team.SJTU.Yanjiuseng.Registration.PersonalInfoAdaptor;

import android.content.Context;

import java.util.ArrayList;

import team.SJTU.Yanjiuseng.MeTab.MeModel.ListModel;
import team.SJTU.Yanjiuseng.Registration.PersonalInfoCompletion.EditCity;

/** Rows of EditCity's list; a tap calls its whichClicked. */
public class Regi_CityAdaptor extends ChoiceAdaptor {
    private EditCity activity;
    private int flag;

    public Regi_CityAdaptor(Context mContext, ArrayList<ListModel> list, EditCity activity, int flag) {
        super(mContext, list);
        this.activity = activity;
        this.flag = flag;
    }

    @Override
    protected void clicked(int position) {
        activity.whichClicked(position, flag);
    }
}
