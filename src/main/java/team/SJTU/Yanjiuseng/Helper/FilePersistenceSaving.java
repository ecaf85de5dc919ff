/*
 * Declares an Activity subclass that adds no members of its own.
 */
package team.SJTU.Yanjiuseng.Helper;

import android.app.Activity;

public class FilePersistenceSaving extends Activity
{
}
