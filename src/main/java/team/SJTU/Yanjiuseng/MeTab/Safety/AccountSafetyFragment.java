/*
 * Shows the account safety screen and wires its four controls: a back icon and three entries that
 * each open a sub-screen. onCreateView inflates the layout first, then hooks up each control by
 * looking it up in that inflated view, so the create methods must run only after inflation. Every
 * entry replaces the fragment in the rl_accountSafety container and adds the transaction to the
 * back stack. That lets the sub-screen's own back button return here by popping it.
 */
package team.SJTU.Yanjiuseng.MeTab.Safety;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import team.SJTU.Yanjiuseng.R;

//账户设置界面
public class AccountSafetyFragment extends Fragment {
    /**
     * Root of the inflated layout; every create method searches it for its control, so it must be
     * set before they are called.
     */
    private View accountSatyView;//账户设置视图

    private ImageView cancelBtn;//返回按钮
    private RelativeLayout changingPwdBtn;//修改密码按钮
    private RelativeLayout bingEmailBtn;//绑定邮箱
    private Button questionBtn;//设置安全问题按钮

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        accountSatyView = inflater.inflate(R.layout.account_safety,container,false);
        createCancelButton();
        createChangingPwd();
        createBindingEmailButton();
        // The question entry is wired inline here rather than in its own create method, but it
        // follows the same replace-and-push pattern.
        questionBtn = (Button) accountSatyView.findViewById(R.id.button_question);
        questionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back stack entry added here is what QuestionFragment's popBackStack undoes
                // to bring this screen back.
                getFragmentManager().beginTransaction().replace(R.id.rl_accountSafety, new QuestionFragment()).addToBackStack("tag").commit();
            }
        });
        return accountSatyView;
    }

    public void createCancelButton(){
        cancelBtn = (ImageView) accountSatyView.findViewById(R.id.button_account_safety_back);
        //退出账户设置界面，回到上一界面
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes the latest back stack transaction, that is, the replace that brought this
                // screen into view.
                getFragmentManager().popBackStack();
            }
        });
    }

    public void createChangingPwd(){
        //修改密码帧内布局的点击监听事件，点击后进入密码修改界面
        changingPwdBtn = (RelativeLayout) accountSatyView.findViewById(R.id.rel_changePwd);
        changingPwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //手动将更改密码界面引入。
                PasswordChangeFragment nameChangingFrag = new PasswordChangeFragment();
                // A new fragment instance is made on every click, so the password screen always
                // starts with empty fields.
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                //替换当前界面至新的界面
                ft.replace(R.id.rl_accountSafety,nameChangingFrag);
                //加入返回栈
                ft.addToBackStack("tag");
                //提交
                ft.commit();
            }
        });
    }


    public void createBindingEmailButton(){
        //绑定邮箱帧内布局的点击监听事件，点击后进入绑定邮箱界面
        bingEmailBtn = (RelativeLayout) accountSatyView.findViewById(R.id.rel_emailBinding);
        bingEmailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //手动将绑定邮箱的界面引入。
                BindingEmailFragment bindingEmailFrag = new BindingEmailFragment();
                // Same steps as the password entry, only the target fragment differs.
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                //替换当前界面至新的界面
                ft.replace(R.id.rl_accountSafety, bindingEmailFrag);
                //加入返回栈
                ft.addToBackStack("tag");
                //提交
                ft.commit();
            }
        });
    }
}
