/*
 * Connects the shared choice rows to EditLearningGroupList: every tap on a row or its check image
 * becomes whichClicked(position, flag). The flag is fixed at construction and passed unchanged, so
 * the activity gets both the row and this list's flag.
 */
package team.SJTU.Yanjiuseng.Registration.PersonalInfoAdaptor;

import android.content.Context;

import java.util.ArrayList;

import team.SJTU.Yanjiuseng.MeTab.MeModel.ListModel;
import team.SJTU.Yanjiuseng.Registration.PersonalInfoCompletion.EditLearningGroupList;

/** Rows of EditLearningGroupList's list; a tap calls its whichClicked. */
public class Regi_GroupAdaptor extends ChoiceAdaptor {
    private EditLearningGroupList activity;
    private int flag;

    public Regi_GroupAdaptor(Context mContext, ArrayList<ListModel> list, EditLearningGroupList activity, int flag) {
        super(mContext, list);
        this.activity = activity;
        this.flag = flag;
    }

    @Override
    protected void clicked(int position) {
        activity.whichClicked(position, flag);
    }
}
