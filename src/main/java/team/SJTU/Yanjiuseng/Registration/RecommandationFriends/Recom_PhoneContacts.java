package team.SJTU.Yanjiuseng.Registration.RecommandationFriends;

import java.util.ArrayList;

import team.SJTU.Yanjiuseng.MessageTab.AddingNewFriends;
import team.SJTU.Yanjiuseng.MessageTab.MessageJsonHelper;
import team.SJTU.Yanjiuseng.R;

/**
 * Recommendation from the phone's contacts, offered after the system's recommendations: the list's rows,
 * filled with the registered people whose numbers are in the address book (the back end's
 * searchContactList, asked as the message tab's AddingNewFriends asks it). 完成 enters the app.
 */
public class Recom_PhoneContacts extends Recommandation_List {
    @Override
    protected String getRecommandResult(String url) {
        ArrayList phoneList = new ArrayList();
        AddingNewFriends.getPhoneContacts(getContentResolver(), phoneList);
        return new MessageJsonHelper(this).getPOSTString(getResources().getString(R.string.webSite)
                + "/appcontroller/searchContactList", AddingNewFriends.phoneJson(phoneList));
    }

    @Override
    protected void showNormalDia() {
        enterApp();
    }
}
