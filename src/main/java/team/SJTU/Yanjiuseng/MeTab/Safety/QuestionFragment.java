/*
 * Shows the security question screen with a back icon and a save label. Both controls only pop the
 * back stack, returning to the account safety screen that pushed this one. The save handler reads
 * nothing from the layout and sends nothing. onCreateView must inflate questionView before the two
 * create methods run, because they look up their controls in it.
 */
package team.SJTU.Yanjiuseng.MeTab.Safety;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import team.SJTU.Yanjiuseng.R;

//问题设置界面
public class QuestionFragment extends Fragment {
    private View questionView;//问题设置视图

    private ImageView backBtn;//返回按钮
    private TextView saveBtn;//保存按钮

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        questionView = inflater.inflate(R.layout.question,container,false);

        createBackButton();
        createSaveButton();

        return questionView;
    }

    public void createBackButton(){
        backBtn = (ImageView) questionView.findViewById(R.id.button_question_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    public void createSaveButton(){
        saveBtn = (TextView) questionView.findViewById(R.id.button_question_save);

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops exactly like the back button does, so leaving by save or by back has the
                // same effect.
                getFragmentManager().popBackStack();
            }
        });
    }
}
