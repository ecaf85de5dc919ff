/* Stand-in for the IM UI kit's group list: plain; lists the signed-in user's groups. */
package com.yuntongxun.kitsdk.ui.group;

import android.app.Activity;

public class GroupListActivity extends Activity {
}
