package team.SJTU.Yanjiuseng.HomeTab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import team.SJTU.Yanjiuseng.R;

/**
 * 主页面：底部四个标签（首页、消息、服务、我），内容区一次显示一个标签的Fragment
 */
public class AcademicCircle extends FragmentActivity {
    private static final int[] TAB_IDS = {R.id.tab_home, R.id.tab_message, R.id.tab_service, R.id.tab_me};

    private final Fragment[] fragments = new Fragment[TAB_IDS.length];
    private int current = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.academic_circle);
        for (int i = 0; i < TAB_IDS.length; i++) {
            final int tab = i;
            findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(tab);
                }
            });
        }
        showTab(0);
    }

    /**
     * 标签对应的Fragment；为null时该标签为空白页。
     * Each tab's issue changes only its own line (a fully-qualified class name needs no import).
     */
    private Fragment createTabFragment(int tab) {
        switch (tab) {
            case 0:
                return new HomeFragment(); // home tab: HomeFragment joins here (issue 5)

            case 1:
                return new team.SJTU.Yanjiuseng.MessageTab.MessageFragment(); // messages tab (issue 7)

            case 2:
                return new team.SJTU.Yanjiuseng.ServiceTab.ServiceFragment(); // service tab (issue 4)

            case 3:
                return new team.SJTU.Yanjiuseng.MeTab.MeFragment(); // me tab (issue 8)

            default:
                return null;
        }
    }

    /** 切换标签：隐藏当前Fragment，显示（首次则添加）所选标签的Fragment */
    private void showTab(int tab) {
        if (tab == current) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (current >= 0 && fragments[current] != null) {
            ft.hide(fragments[current]);
        }
        if (fragments[tab] == null) {
            fragments[tab] = createTabFragment(tab);
            if (fragments[tab] != null) {
                ft.add(R.id.academic_circle_content, fragments[tab]);
            }
        } else {
            ft.show(fragments[tab]);
        }
        ft.commit();
        current = tab;
        for (int i = 0; i < TAB_IDS.length; i++) {
            TextView tabView = (TextView) findViewById(TAB_IDS[i]);
            tabView.setSelected(i == tab);
            tabView.setTextColor(getResources().getColor(i == tab ? R.color.skyblue : R.color.darkGrey));
        }
    }
}
