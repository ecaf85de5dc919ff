/*
 * Draws the 27 index letters in equal vertical slots and turns the touch's Y position into a slot
 * index. While the finger moves, each new letter highlights its slot, goes to the listener once
 * and shows in the optional dialog; lifting or cancelling clears both.
 */
package com.yuntongxun.kitsdk.ui.InviteFriendHelper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 联系人列表右侧的字母导航条：触摸到一个字母时通知监听者，并在提示框中显示该字母.
 */
public class SideBar extends View {
    /**
     * The array's order is the slot order used both for drawing and for mapping touches back to a
     * letter.
     */
    public static final String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private OnTouchingLetterChangedListener listener;
    private TextView textDialog;
    /**
     * -1 means no letter is touched, so nothing is highlighted.
     */
    private int choose = -1; // 当前触摸的字母
    private final Paint paint = new Paint();

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        // 12 scaled pixels, so the letters follow the user's font size setting.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setTextView(TextView textDialog) {
        this.textDialog = textDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float singleHeight = (float) getHeight() / letters.length;
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#03A9F4") : Color.DKGRAY);
            float x = (getWidth() - paint.measureText(letters[i])) / 2;
            // The baseline sits a quarter slot above each slot's bottom; with a height of 540 each
            // slot is 20 px and "A" is drawn at y = 15.
            canvas.drawText(letters[i], x, singleHeight * (i + 1) - singleHeight / 4, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Y divided by the height gives a fraction of the bar; y = 100 on a 540 px bar gives 100 /
        // 540 * 27 = 5, which is "F". Y values past the bottom produce indexes of 27 or more,
        // which the range check drops.
        int index = (int) (event.getY() / getHeight() * letters.length);
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            choose = -1;
            if (textDialog != null) {
                textDialog.setVisibility(View.INVISIBLE);
            }
        } else if (index != choose && index >= 0 && index < letters.length) {
            choose = index;
            if (listener != null) {
                listener.onTouchingLetterChanged(letters[index]);
            }
            if (textDialog != null) {
                textDialog.setText(letters[index]);
                textDialog.setVisibility(View.VISIBLE);
            }
        }
        // Redraws after every event so the highlight follows choose.
        invalidate();
        // Returning true claims the gesture, so the view goes on receiving move and up events
        // after the down.
        return true;
    }
}
