/*
 * Stand-in for com.jungly.gridpasswordview.GridPasswordView (no registry serves it): a row of code boxes
 * that holds typed digits. Here a plain text field of six digits; called members only.
 */
package com.jungly.gridpasswordview;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class GridPasswordView extends EditText {
    private static final int LENGTH = 6;
    private OnPasswordChangedListener listener;

    public interface OnPasswordChangedListener {
        void onChanged(String psw);

        void onMaxLength(String psw);
    }

    public GridPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The length here is fixed at six and the attributes are not read for it, unlike the
        // library's view, whose gpvPasswordLength attribute sets how many boxes it shows (six by
        // default).
        setFilters(new InputFilter[] {new InputFilter.LengthFilter(LENGTH)});
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    listener.onChanged(s.toString());
                    if (s.length() == LENGTH) {
                        listener.onMaxLength(s.toString());
                    }
                }
            }
        });
    }

    public void setOnPasswordChangedListener(OnPasswordChangedListener listener) {
        this.listener = listener;
    }

    public void togglePasswordVisibility() {
        setInputType(getInputType() ^ InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    public String getPassWord() {
        return getText().toString();
    }
}
