/*
 * Collects filters for a fund search and opens the result screen with them. Discipline, speciality
 * and year are each chosen in a picker activity started for a result with request codes 1, 2 and
 * 4. onActivityResult stores what each picker returns in fields and on the labels. The keyword and
 * place are read from text fields only when the search button is pressed. searchFoundation then
 * passes keyword, majorId, place and year as extras.
 */
package team.SJTU.Yanjiuseng.ServiceTab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yuntongxun.kitsdk.ui.InviteFriendHelper.CustomToast;

import team.SJTU.Yanjiuseng.R;

public class FoundationSearch extends Activity{
    /**
     * Each filter starts as "", so a filter the user never set is sent as an empty string, which
     * the result screen leaves out of its query.
     */
    private String rawStr="";
    private String major="";
    private String subject="";
    /**
     * Holds the discipline ID after request 1, then is replaced by the speciality ID after request
     * 2, so the search sends the most specific ID chosen so far.
     */
    private String majorId="";
    private String workingPlace = "";
    private String year = "";
    /**
     * Built along with the activity object and reused for every message shown here.
     */
    private CustomToast toast = new CustomToast(this);
    /**
     * Both stay -1 until a discipline is chosen; then they hold the list positions the discipline
     * picker returned, which are handed on to the speciality picker.
     */
    private int firstPosition = -1;
    private int secondPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foundation_search);

        //创建返回按钮
        createBackBtn();

        //创建高级开始搜索按钮
        createSearchBtn();

        //创建学科选择按钮
        createMajorChoosingBtn();

        //创建专业选择按钮
        createSubjectChoosingBtn();

        //创建年份选择按钮
        createYearChoosingBtn();
    }

    private void createBackBtn(){
        ImageView backBtn = (ImageView)findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FoundationSearch.this.finish();
            }
        });
    }

    private void createSearchBtn(){
        Button searchBtn = (Button)findViewById(R.id.advanceSearch);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //用于前往相应的搜索页面并显示结果
                searchFoundation();
            }
        });
    }

    private void createMajorChoosingBtn(){
        RelativeLayout major_btn = (RelativeLayout)findViewById(R.id.major_layout);
        major_btn.setOnClickListener(new RelativeLayout.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent in = new Intent(FoundationSearch.this , Foundation_Major_Search.class);
                startActivityForResult(in, 1);
            }
        });
    }

    private void createSubjectChoosingBtn(){
        RelativeLayout major_btn = (RelativeLayout)findViewById(R.id.subject_layout);
        major_btn.setOnClickListener(new RelativeLayout.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The speciality picker needs the discipline and its positions, so it opens only
                // after request 1 has returned a discipline.
                if(major.equals("")){
                    toast.initToast("请先选择学科");
                }else{
                    Intent in = new Intent(FoundationSearch.this , FoundationSubjectSearch.class);
                    in.putExtra("major",major);
                    in.putExtra("firstPosition",firstPosition);
                    in.putExtra("secondPosition",secondPosition);
                    startActivityForResult(in , 2);
                }
            }
        });
    }

    private void createYearChoosingBtn(){
        RelativeLayout major_btn = (RelativeLayout)findViewById(R.id.year_layout);
        major_btn.setOnClickListener(new RelativeLayout.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent in = new Intent(FoundationSearch.this , FoundationYearSearch.class);
                startActivityForResult(in , 4);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker keeps every earlier choice; only a log line is written.
        if(resultCode == RESULT_CANCELED)
            Log.v("debug","majorId "+majorId+".");
        else if(resultCode == RESULT_OK){
            switch(requestCode)
            {
                //学科搜索返回数据
                case 1:
                    // A RESULT_OK picker is expected to attach these extras; getExtras is used
                    // without a check.
                    major = data.getExtras().getString("major");
                    majorId =  data.getExtras().getString("majorID");
                    firstPosition = data.getExtras().getInt("firstIndex");
                    secondPosition = data.getExtras().getInt("secondIndex");
                    TextView major_btn = (TextView) findViewById(R.id.major_btn);
                    major_btn.setText(major);
                    TextView subject_btn = (TextView) findViewById(R.id.subject_btn);
                    // A new discipline resets the speciality label, and majorId now holds the
                    // discipline ID until a speciality is picked again.
                    subject_btn.setText("请选择专业");
                    break;
                //专业搜索返回数据
                case 2:
                    // The speciality ID replaces the discipline ID in majorId, so only one ID
                    // reaches the search.
                    subject = data.getExtras().getString("subject");
                    majorId = data.getExtras().getString("subjectID");
                    TextView subject_btn1 = (TextView) findViewById(R.id.subject_btn);
                    subject_btn1.setText(subject);
                    break;
                //年份搜索返回数据
                case 4:
                    // Year keeps "" until the year picker returns, and an empty year is dropped
                    // from the query.
                    year = data.getExtras().getString("year");
                    TextView year_btn = (TextView) findViewById(R.id.year_btn);
                    year_btn.setText(year);
                    break;
            }
            return;
        }
    }

    public void searchFoundation(){
        EditText editText=(EditText)findViewById(R.id.foundation_keyword_et);
        // Text fields are read at tap time, so any edit made up to the tap is included.
        rawStr=editText.getText().toString();

        EditText workingPlace_btn = (EditText)findViewById(R.id.place_et);
        workingPlace = workingPlace_btn.getText().toString();

        // Keyword and place are sent as typed; the result screen encodes them for the URL.
        Intent in = new Intent(this , FoundationSearchResult.class);
        in.putExtra("keyword",rawStr);
        in.putExtra("majorId",majorId);
        in.putExtra("workingPlace" , workingPlace);
        in.putExtra("year" ,year);
        startActivity(in);
    }
}
