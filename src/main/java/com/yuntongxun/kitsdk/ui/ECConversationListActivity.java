/*
 * Hosts the conversation list screen, using the layout from getLayoutId, and sets up a top bar
 * whose two buttons report clicks to this activity's onClick. The left button hides the soft
 * keyboard and closes the screen. The right button hands the click to the custom conversation-list
 * action registered with ECKitCustomProviderManager, if there is one.
 */
package com.yuntongxun.kitsdk.ui;

import android.os.Bundle;
import android.view.View;

import com.yuntongxun.eckitsdk.R;
import com.yuntongxun.kitsdk.core.ECKitCustomProviderManager;
import com.yuntongxun.kitsdk.custom.provider.conversation.ECCustomConversationListActionProvider;
import com.yuntongxun.kitsdk.fragment.ConversationListFragment;

/**
 * 会话列表主页面
 */
public class ECConversationListActivity extends ECSuperActivity implements
		ConversationListFragment.OnUpdateMsgUnreadCountsListener, View.OnClickListener {



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passing this as the listener is what sends both top bar button clicks to onClick below.
		getTopBarView().setTopBarToStatus(1,
				R.drawable.ytx_topbar_back_bt, R.drawable.ytx_conversationlist_top_rightbtn, R.string.app_conmusicate,
				this);
	}


	@Override
	public void OnUpdateMsgUnreadCounts() {

	}

	@Override
	protected int getLayoutId() {
		return R.layout.ytx_layout_conversationlist_activity;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_left) {
			hideSoftKeyboard();
			finish();
		} else if(view.getId() == R.id.btn_right) {
			// The provider is looked up on each click, so an action registered after the screen
			// opened is still used.
			ECCustomConversationListActionProvider action = ECKitCustomProviderManager.getCustomConversationAction();
			// With no registered action, a right button click does nothing.
			if(action != null) {
				action.onCustomConversationListRightavigationBarClick(this);
			}

		}
	}


}
