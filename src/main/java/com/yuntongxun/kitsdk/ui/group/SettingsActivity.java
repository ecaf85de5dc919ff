/*
 * A settings screen that only inflates activity_settings. It holds numeric codes 1 to 5 naming
 * config types; its click handler does nothing.
 */
package com.yuntongxun.kitsdk.ui.group;

import android.os.Bundle;
import android.view.View;

import com.yuntongxun.eckitsdk.R;
import com.yuntongxun.kitsdk.ui.ECSuperActivity;

public class SettingsActivity extends ECSuperActivity implements View.OnClickListener {
	/**
	 * 服务器IP
	 */
	public static final int CONFIG_TYPE_SERVERIP = 1;
	/**
	 * APPKEY
	 */
	public static final int CONFIG_TYPE_APPKEY = 2;
	/**
	 * TOKEN
	 */
	public static final int CONFIG_TYPE_TOKEN = 3;

	public static final int CONFIG_TYPE_GROUP_NAME = 4;

	public static final int CONFIG_TYPE_GROUP_NOTICE = 5;

	private static final String TAG = "ECDemo.SettingsActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

    }

    @Override
	protected int getLayoutId() {
		// The layout is set directly in onCreate through setContentView, not from this value.
		return 0;
	}

	
	@Override
	public void onClick(View v) {
	}

}
