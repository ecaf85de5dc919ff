/* Stand-in for the IM UI kit's base screen: a top bar above the layout getLayoutId() names (none for 0). */
package com.yuntongxun.kitsdk.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.yuntongxun.kitsdk.view.TopBarView;

public abstract class ECSuperActivity extends Activity {
    private TopBarView topBarView;

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topBarView = new TopBarView(this);
        if (getLayoutId() != 0) {
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.addView(topBarView);
            getLayoutInflater().inflate(getLayoutId(), root);
            setContentView(root);
        }
    }

    public TopBarView getTopBarView() {
        return topBarView;
    }

    public void hideSoftKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
