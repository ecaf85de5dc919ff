package team.SJTU.Yanjiuseng.MeTab.MeAdaptor;

import android.content.Context;

import java.util.ArrayList;

import team.SJTU.Yanjiuseng.MeTab.MeModel.ListModel;
import team.SJTU.Yanjiuseng.MeTab.PersonalInfoEditor.WorkingPlaceChoosingFragment;

/**
 * Adapter for the working place choice list: the same rows as the role list, taps go to the
 * working place fragment.
 */
public class PlaceAdaptor extends RoleListAdaptor {
    private WorkingPlaceChoosingFragment fragment;

    public PlaceAdaptor(Context mContext, ArrayList<ListModel> list, WorkingPlaceChoosingFragment fragment) {
        super(mContext, list, null);
        this.fragment = fragment;
    }

    @Override
    protected void clicked(int position) {
        fragment.whichClicked(position);
    }
}
