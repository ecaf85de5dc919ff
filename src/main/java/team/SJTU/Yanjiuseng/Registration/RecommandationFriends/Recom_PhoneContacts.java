package team.SJTU.Yanjiuseng.Registration.RecommandationFriends;

import android.app.Activity;
import android.os.Bundle;

import team.SJTU.Yanjiuseng.R;

/**
 * Recommendation from the phone's contacts, offered after the system's recommendations. The back end
 * has no endpoint for it, so the page only says that no contact can be recommended; back returns to
 * the list.
 */
public class Recom_PhoneContacts extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recom_phone_contacts);
    }
}
