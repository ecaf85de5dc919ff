/*
 * Shows a long toast centred on screen, with a view inflated from toast_layout and the given text
 * in its toast_message view. The activity passed to the constructor supplies the layout inflater
 * and the application context, and each initToast call builds and shows a new Toast.
 */
package com.yuntongxun.kitsdk.ui.InviteFriendHelper;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.yuntongxun.eckitsdk.R;

public class CustomToast {

    private Activity activity;

    public CustomToast(Activity activity) {
        this.activity = activity;
    }

    public void initToast(String showText){

        LayoutInflater inflater = activity.getLayoutInflater();

        // Inflated with no parent because the view goes to the Toast rather than into an existing
        // hierarchy.
        View layout = inflater.inflate(R.layout.toast_layout,null);

        TextView text = (TextView)layout.findViewById(R.id.toast_message);
        text.setText(showText);

        // The Toast is built on the application context, not on the activity itself.
        Toast toast = new Toast(activity.getApplicationContext());

        toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

}
