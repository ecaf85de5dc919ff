/*
 * Lists a person's research directions grouped under parent directions, built from the two strings
 * that the profile screen sends. updateResearch splits them into one ResearchDetailModel per child
 * direction in a list, which createList then hands to a ResearchDetailAdaptor for the ListView;
 * the back button just closes the screen.
 */
package team.SJTU.Yanjiuseng.Registration.RecommandationFriends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import team.SJTU.Yanjiuseng.MessageTab.ResearchDetailPackage.ResearchDetailAdaptor;
import team.SJTU.Yanjiuseng.MessageTab.ResearchDetailPackage.ResearchDetailModel;
import team.SJTU.Yanjiuseng.R;

public class Recommandation_ResearchDetail extends Activity {

    private ArrayList<ResearchDetailModel> list = new ArrayList<ResearchDetailModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // updateResearch must fill list before createList hands it to the adapter.
        setContentView(R.layout.recommandation__research_detail);
        createBackBtn();
        updateResearch();
        createList();
    }

    private void createBackBtn(){
        ImageView backBtn = (ImageView)findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              finish();
            }
        });
    }

    /**
     * 创建ListView列表
     */
    public void createList(){
        ListView direction_lv = (ListView)findViewById(R.id.direction_lv);
        ResearchDetailAdaptor adaptor = new ResearchDetailAdaptor(this,list);
        direction_lv.setAdapter(adaptor);
    }

    /**
     * 通过给定的string数据，得到最终显示的数据结构
     */
    private void updateResearch(){
        Intent intent = getIntent();
        String fatherDir = intent.getStringExtra("FDirection");
        String childrenDir = intent.getStringExtra("CDirection");
        String[] fatherDirArray = fatherDir.split(" ");
        // "#" separates one group of children per parent direction, in the same order; -1 keeps
        // trailing empty groups so the indices line up. There must be at least as many groups as
        // parents, or the lookup below throws.
        String[] childrenDir_ = childrenDir.split("#", -1);
        for(int i = 0; i < fatherDirArray.length; i++){
             // For example FDirection "A B" with CDirection "a1 a2#b1" gives rows (A, a1), (A, a2)
             // and (B, b1); an empty group still gives one row with an empty child.
             String[] tempChildrenDirArray = childrenDir_[i].split(" ");
            for(int j = 0; j < tempChildrenDirArray.length; j++){
                 ResearchDetailModel model = new ResearchDetailModel();
                 model.setMajor4(fatherDirArray[i]);
                 model.setMajor5(tempChildrenDirArray[j]);
                 // Only the first child of each group shows its parent name, so the name acts as
                 // the group heading.
                 if(j == 0){
                     model.setIsMajor4Show(true);
                 }else{
                     model.setIsMajor4Show(false);
                 }
                list.add(model);
            }
        }
    }
}
