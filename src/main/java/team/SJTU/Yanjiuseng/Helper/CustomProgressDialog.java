/*
 * Shows a platform progress dialog over the host fragment's activity, using the title, text,
 * indeterminate and cancelable settings kept from the constructor. showDialog must run before
 * dismissDialog, because the dialog field is only assigned there. Each showDialog call builds a
 * new dialog and replaces the stored one.
 */
package team.SJTU.Yanjiuseng.Helper;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

public class CustomProgressDialog
{
    private String  title;//标题

    private String  content;//进度条文本内容

    private ProgressDialog  dialog;

    private boolean indeterminate;//是否模糊
    private boolean cancelable; //进度条是否可取消

    private Fragment    fragment;

    public                  CustomProgressDialog(Fragment fra, String title,
        String content, boolean indeterminate, boolean cancelable)
    {
        fragment = fra;
        this.title = title;
        this.content = content;
        this.indeterminate = indeterminate;
        this.cancelable = cancelable;
    }

    public void     showDialog()
    {
        // The fragment must be attached here: getActivity() supplies the window the dialog appears
        // in.
        dialog = ProgressDialog.show(fragment.getActivity(), title, content,
                indeterminate, cancelable);
    }

    public void     dismissDialog()
    {
        dialog.dismiss();
    }
}
