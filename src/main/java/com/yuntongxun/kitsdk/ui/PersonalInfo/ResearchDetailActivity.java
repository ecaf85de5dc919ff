/*
 * Shows research directions and their sub-directions, passed as two strings in the intent. The
 * strings are flattened into one row model per sub-direction. The list is then handed to a
 * ResearchAdapter on the ListView.
 */
package com.yuntongxun.kitsdk.ui.PersonalInfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.yuntongxun.eckitsdk.R;
import com.yuntongxun.kitsdk.ui.PersonalInfo.FriendCircleAdapter.ResearchAdapter;
import com.yuntongxun.kitsdk.ui.PersonalInfo.FriendCircleModel.ResearchModel;

import java.util.ArrayList;

public class ResearchDetailActivity extends Activity{

    /**
     * Filled by updateResearch before createList binds it, so the call order in onCreate matters.
     */
    private ArrayList<ResearchModel> list = new ArrayList<ResearchModel>();
    private String[] directionArray;
    private String[] researchArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_research_detail);

        Intent intent = getIntent();
        // Both extras are required; a missing one makes split throw in updateResearch.
        String direction = intent.getStringExtra("direction");
        String childrenDirection = intent.getStringExtra("childrenDirection");

        createBackButton();
        updateResearch(direction, childrenDirection);
        createList();
    }

    /**
     * 创建返回按钮
     */
    public void createBackButton(){
        final ImageView cancelBtn = (ImageView)findViewById(R.id.backBtn);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void updateResearch(String direction, String childrenDirection){
        // Example: direction "A B" with childrenDirection "a1 a2#b1" gives rows (A, a1, label),
        // (A, a2) and (B, b1, label). The -1 limit keeps trailing empty segments. There must be at
        // least as many segments as directions, or indexing fails.
        directionArray = direction.split(" ");
        // directionArray & researchArray的长度一样
        researchArray = childrenDirection.split("#", -1);

        for(int i = 0; i<directionArray.length; i++){
            // An empty segment splits to one empty string, giving one row with an empty
            // sub-direction.
            String[] childResearchArray = researchArray[i].split(" ");

            for(int j = 0; j<childResearchArray.length; j++){
                ResearchModel model = new ResearchModel();
                model.setMajor4(directionArray[i]);
                model.setMajor5(childResearchArray[j]);

                // 下一个大的知识域
                if(j == 0){
                    // Only the first row of a direction shows its label, so each direction appears
                    // once as a group header.
                    model.setIsMajor4Show(true);
                }else{
                    model.setIsMajor4Show(false);
                }

                list.add(model);
            }
        }
    }

    public void createList(){
        ListView direction_lv = (ListView)findViewById(R.id.direction_lv);
        ResearchAdapter adaptor = new ResearchAdapter(getApplicationContext(), list);
        direction_lv.setAdapter(adaptor);
    }
}
