/*
 * Last screen of major choosing, offering two buttons that each leave the registration flow. One
 * opens PersonalInfoActivity and the other Recommandation_List, each in a new task that replaces
 * the existing back stack and with a "tabPage" extra.
 */
package team.SJTU.Yanjiuseng.Registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.Registration.RecommandationFriends.Recommandation_List;

public class MajorChoosingClosing extends Activity {

    private Button finishBtn_later;
    private Button finishBtn_instant;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.majorchoosingclosing);

        createGoFinishBtn();

        createFinishLaterBtn();



    }

    private void createGoFinishBtn(){
        finishBtn_instant=(Button)findViewById(R.id.goFinishBtn);
        finishBtn_instant.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in=new Intent(MajorChoosingClosing.this,PersonalInfoActivity.class);
                in.putExtra("tabPage",1);
                // NEW_TASK with CLEAR_TASK removes the existing task's activities, so Back cannot
                // return to the registration screens; tabPage 1 is passed along.
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                MajorChoosingClosing.this.startActivity(in);
            }
        });
    }

    private void createFinishLaterBtn(){
        finishBtn_later=(Button)findViewById(R.id.finishLaterBtn);
        finishBtn_later.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent in=new Intent(MajorChoosingClosing.this,Recommandation_List.class);
                // Same stack clearing as the other button, but tabPage is 0.
                in.putExtra("tabPage",0);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                MajorChoosingClosing.this.startActivity(in);
            }
        });
    }

}
