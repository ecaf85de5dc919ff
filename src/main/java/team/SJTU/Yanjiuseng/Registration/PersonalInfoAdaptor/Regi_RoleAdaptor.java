/*
 * Connects the shared choice rows to EditRole: a tap on the row or its check image at position n
 * calls whichClicked(n), with no extra flag.
 */
package team.SJTU.Yanjiuseng.Registration.PersonalInfoAdaptor;

import android.content.Context;

import java.util.ArrayList;

import team.SJTU.Yanjiuseng.MeTab.MeModel.ListModel;
import team.SJTU.Yanjiuseng.Registration.PersonalInfoCompletion.EditRole;

/** Rows of EditRole's list; a tap calls its whichClicked. */
public class Regi_RoleAdaptor extends ChoiceAdaptor {
    private EditRole activity;

    public Regi_RoleAdaptor(Context mContext, ArrayList<ListModel> list, EditRole activity) {
        super(mContext, list);
        this.activity = activity;
    }

    @Override
    protected void clicked(int position) {
        activity.whichClicked(position);
    }
}
