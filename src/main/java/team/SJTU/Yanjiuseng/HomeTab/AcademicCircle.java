/*
 * Hosts the four bottom tabs and keeps one lazily created Fragment per tab in a single content
 * area. The first showing of a tab adds its Fragment; later switches only hide the current one and
 * show the chosen one, so each tab keeps its state. The chosen tab's label is highlighted every
 * time.
 */
package team.SJTU.Yanjiuseng.HomeTab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import team.SJTU.Yanjiuseng.MeTab.MeFragment;
import team.SJTU.Yanjiuseng.MessageTab.MessageFragment;
import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.ServiceTab.ServiceFragment;

/**
 * 主页面：底部四个标签（首页、消息、服务、我），内容区一次显示一个标签的Fragment
 */
public class AcademicCircle extends FragmentActivity {
    /**
     * The array's order defines tab indexes 0 to 3, which createTabFragment and fragments use too.
     */
    private static final int[] TAB_IDS = {R.id.tab_home, R.id.tab_message, R.id.tab_service, R.id.tab_me};

    private final Fragment[] fragments = new Fragment[TAB_IDS.length];
    /**
     * -1 means nothing is shown yet, so the first showTab(0) is not skipped as a repeat.
     */
    private int current = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.academic_circle);
        for (int i = 0; i < TAB_IDS.length; i++) {
            // Copied into a final local so each listener keeps its own index.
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
     */
    private Fragment createTabFragment(int tab) {
        switch (tab) {
            case 0:
                return new HomeFragment(); // home tab

            case 1:
                return new MessageFragment(); // messages tab

            case 2:
                return new ServiceFragment(); // service tab

            case 3:
                return new MeFragment(); // me tab

            default:
                return null;
        }
    }

    /** 切换标签：隐藏当前Fragment，显示（首次则添加）所选标签的Fragment */
    private void showTab(int tab) {
        // Tapping the tab already shown changes nothing.
        if (tab == current) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (current >= 0 && fragments[current] != null) {
            ft.hide(fragments[current]);
        }
        if (fragments[tab] == null) {
            fragments[tab] = createTabFragment(tab);
            // A null Fragment adds nothing, which leaves the content area blank; fragments[tab]
            // then stays null, so creation is tried again on the next visit.
            if (fragments[tab] != null) {
                ft.add(R.id.academic_circle_content, fragments[tab]);
            }
        } else {
            ft.show(fragments[tab]);
        }
        // The transaction runs asynchronously, but current is updated at once, so quick repeated
        // taps already see the new tab.
        ft.commit();
        current = tab;
        for (int i = 0; i < TAB_IDS.length; i++) {
            TextView tabView = (TextView) findViewById(TAB_IDS[i]);
            tabView.setSelected(i == tab);
            // Each switch resets every label: sky blue and selected for the chosen tab, dark grey
            // for the others.
            tabView.setTextColor(getResources().getColor(i == tab ? R.color.skyblue : R.color.darkGrey));
        }
    }
}
