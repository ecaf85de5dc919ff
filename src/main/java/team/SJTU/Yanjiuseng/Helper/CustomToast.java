/*
 * Shows a long-duration toast centred on screen whose view is inflated from toast_layout, with the
 * given text placed in its toast_message field. The fragment must be attached when initToast runs,
 * since its activity provides both the inflater and the context.
 */
package team.SJTU.Yanjiuseng.Helper;

import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import team.SJTU.Yanjiuseng.R;

public class CustomToast
{
    private Fragment    fragment;

    public                  CustomToast(Fragment fra)
    {
        fragment = fra;
    }

    public void             initToast(String showText)
    {
        // The layout is inflated with no parent because a toast's view has no container of its
        // own.
        View      toastRoot = fragment.getActivity().
            getLayoutInflater().inflate(R.layout.toast_layout, null);
        TextView message = (TextView) toastRoot.findViewById(R.id.toast_message);
        message.setText(showText);
        Toast toastStart = new Toast(fragment.getActivity().getApplicationContext());
        toastStart.setGravity(Gravity.CENTER, 0, 0);
        toastStart.setDuration(Toast.LENGTH_LONG);
        toastStart.setView(toastRoot);
        toastStart.show();
    }
}
