/*
 * Lets the user pick one year from a fixed range and returns it to the caller as a string extra.
 * onCreate builds the rows from endYear down to startYear, so the newest year is row 0. The
 * adaptor calls whichClicked on a tap, which keeps at most one row marked and remembers its text.
 * The next button returns that text with RESULT_OK once a row is chosen.
 */
package team.SJTU.Yanjiuseng.ServiceTab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.yuntongxun.kitsdk.ui.InviteFriendHelper.CustomToast;

import java.util.ArrayList;

import team.SJTU.Yanjiuseng.MeTab.MeModel.ListModel;
import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.ServiceTab.FoundationAdapter.YearAdaptor;

public class FoundationYearSearch extends Activity{
    private YearAdaptor adaptor;

    private ArrayList<ListModel> yearList = new ArrayList<>();
    private String year = "";
    /**
     * Both bounds are inclusive. 2017 down to 1983 gives 35 rows, with row 0 "2017" and row 34
     * "1983".
     */
    private int endYear = 2017;
    private int startYear = 1983;
    /**
     * Index of the marked row, or -1 until a year is tapped.
     */
    private int lastPosition = -1;
    private CustomToast toast = new CustomToast(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foundation_year_search);
        //initialize the year list
        for(int i = endYear; i >= startYear; i--){
            ListModel model = new ListModel();
            model.setIsChosen(0);
            // The year is stored as decimal text, which is the form the result extra carries.
            model.setItem_text(i+"");
            yearList.add(model);
        }
        createBackBtn();
        createNextBtn();
        createYearList();
    }

    private void createBackBtn(){
        ImageView backBtn = (ImageView) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent();
                // An empty intent with RESULT_CANCELED tells the caller that no year was picked.
                FoundationYearSearch.this.setResult(RESULT_CANCELED,intent);
                FoundationYearSearch.this.finish();
                FoundationYearSearch.this.finish();
            }
        });
    }

    private void createNextBtn(){
        TextView nextBtn = (TextView) findViewById(R.id.nextBtn);
        nextBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Without a marked row, year is still the empty string, so the user is asked to
                // choose instead.
                if(lastPosition == -1){
                    toast.initToast("请选择年份");
                }else{
                    Intent intent = new Intent();
                    intent.putExtra("year",year);
                    FoundationYearSearch.this.setResult(RESULT_OK,intent);
                    FoundationYearSearch.this.finish();
                }
            }
        });
    }

    private void createYearList(){
        ListView lv = (ListView) findViewById(R.id.year_list);
        // The activity is passed as the callback target, so taps reach whichClicked.
        adaptor = new YearAdaptor(getApplicationContext(),yearList,this);
        lv.setAdapter(adaptor);
    }

    /**
     * Called by the adaptor with the tapped row. The previous mark is cleared before the new one
     * is set. For example, tapping "2010" (row 7) and then "2000" (row 17) leaves only row 17
     * marked, with year "2000".
     */
    public void whichClicked(int position){
        year = yearList.get(position).getItem_text();

        if(lastPosition != -1){
            //the item has been chosen before
            yearList.get(lastPosition).setIsChosen(0);
        }
        yearList.get(position).setIsChosen(1);
        lastPosition = position;
        adaptor.notifyDataSetChanged();
    }
}
