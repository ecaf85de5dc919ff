/*
 * Reuses the year adaptor's rows and tap wiring but sends taps to FoundationSubjectSearch:
 * YearAdaptor's listeners call clicked, which this class overrides.
 */
package team.SJTU.Yanjiuseng.ServiceTab.FoundationAdapter;

import android.content.Context;

import java.util.ArrayList;

import team.SJTU.Yanjiuseng.MeTab.MeModel.ListModel;
import team.SJTU.Yanjiuseng.ServiceTab.FoundationSubjectSearch;

/**
 * The year list's rows, reporting taps to the subject picker.
 */
public class SubjectAdaptor extends YearAdaptor {

    private FoundationSubjectSearch activity;

    public SubjectAdaptor(Context mContext, ArrayList<ListModel> list, FoundationSubjectSearch activity) {
        // The protected constructor leaves YearAdaptor's own activity null; that field is not
        // reached because clicked is overridden.
        super(mContext, list);
        this.activity = activity;
    }

    @Override
    protected void clicked(int position) {
        activity.whichClicked(position);
    }
}
