/* Stand-in for the IM UI kit's top bar: a left button, a title and a right button. */
package com.yuntongxun.kitsdk.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yuntongxun.eckitsdk.R;

public class TopBarView extends LinearLayout {
    private final ImageButton left;
    private final TextView title;
    private final ImageButton right;

    public TopBarView(Context context) {
        super(context);
        left = new ImageButton(context);
        left.setId(R.id.btn_left);
        title = new TextView(context);
        right = new ImageButton(context);
        right.setId(R.id.btn_right);
        addView(left);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(right);
    }

    /** Shows the two buttons' pictures and the title; both buttons report to listener. */
    public void setTopBarToStatus(int type, int leftDrawable, int rightDrawable, int titleRes, View.OnClickListener listener) {
        left.setImageResource(leftDrawable);
        right.setImageResource(rightDrawable);
        title.setText(titleRes);
        left.setOnClickListener(listener);
        right.setOnClickListener(listener);
    }
}
