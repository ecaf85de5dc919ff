/*
 * Connects the shared choice rows to EditWorkingPlace: a tap at position n, on the row or its
 * check image, calls whichClicked(n). No flag is kept or passed, unlike the city and group
 * adaptors.
 */
package team.SJTU.Yanjiuseng.Registration.PersonalInfoAdaptor;

import android.content.Context;

import java.util.ArrayList;

import team.SJTU.Yanjiuseng.MeTab.MeModel.ListModel;
import team.SJTU.Yanjiuseng.Registration.PersonalInfoCompletion.EditWorkingPlace;

/** Rows of EditWorkingPlace's list; a tap calls its whichClicked. */
public class Regi_PlaceAdaptor extends ChoiceAdaptor {
    private EditWorkingPlace activity;

    public Regi_PlaceAdaptor(Context mContext, ArrayList<ListModel> list, EditWorkingPlace activity) {
        super(mContext, list);
        this.activity = activity;
    }

    @Override
    protected void clicked(int position) {
        activity.whichClicked(position);
    }
}
