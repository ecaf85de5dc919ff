package team.SJTU.Yanjiuseng.ServiceTab.FoundationAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import team.SJTU.Yanjiuseng.MeTab.MeModel.ListModel;
import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.ServiceTab.FoundationYearSearch;

/**
 * The major list's rows with check icons; a tap on a row or its icon is reported to the year
 * picker, which sets the chosen state.
 */
public class YearAdaptor extends MajorAdaptor {

    private FoundationYearSearch activity;

    public YearAdaptor(Context mContext, ArrayList<ListModel> list, FoundationYearSearch activity) {
        this(mContext, list);
        this.activity = activity;
    }

    protected YearAdaptor(Context mContext, ArrayList<ListModel> list) {
        super(mContext, list, null, 0);
    }

    /**
     * Tells the screen which row was tapped.
     */
    protected void clicked(int position) {
        activity.whichClicked(position);
    }

    @Override
    public View getView(final int position, View view, ViewGroup arg2) {
        view = super.getView(position, view, arg2);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked(position);
            }
        };
        view.findViewById(R.id.cb).setOnClickListener(listener);
        view.findViewById(R.id.item_ll).setOnClickListener(listener);
        return view;
    }
}
