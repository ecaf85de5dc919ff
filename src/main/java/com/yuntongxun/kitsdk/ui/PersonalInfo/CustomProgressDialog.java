/*
 * Wraps a ProgressDialog. The constructor only stores the activity, title, content and flags.
 * showDialog builds and shows the dialog from them, and dismissDialog closes the one most recently
 * shown.
 */
package com.yuntongxun.kitsdk.ui.PersonalInfo;

import android.app.Activity;
import android.app.ProgressDialog;

public class CustomProgressDialog {

    private Activity activity;
    private String title;
    private String content;
    private ProgressDialog dialog;
    private boolean indeterminate;
    private boolean cancelable;

    public CustomProgressDialog(Activity activity,String title,String content,boolean indeterminate,boolean cancelable){

        this.activity = activity;
        this.title = title;
        this.content = content;
        this.indeterminate = indeterminate;
        this.cancelable = cancelable;

    }

    public void showDialog(){
        // Each call replaces the stored reference, so an earlier dialog can no longer be closed
        // through dismissDialog.
        dialog = ProgressDialog.show(activity, title, content, indeterminate, cancelable);
    }

    public void dismissDialog(){
        // showDialog must run first, because until then dialog is null.
        dialog.dismiss();
    }
}
