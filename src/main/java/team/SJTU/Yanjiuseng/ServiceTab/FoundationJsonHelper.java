/*
 * Two request builders, for claiming a fund and for resetting a password. Each passes the url and
 * its named fields, in the order written, to the inherited post and returns its String.
 */
package team.SJTU.Yanjiuseng.ServiceTab;

import android.app.Activity;

import team.SJTU.Yanjiuseng.Helper.JsonHelper;

/**
 * 基金与密码页面的网络请求
 */
public class FoundationJsonHelper extends JsonHelper {

    public FoundationJsonHelper(Activity activity) {
        super(activity);
    }

    /** 认领基金 */
    public String claimFundPOSTString(String url, String fundId, String type) {
        return post(url, "fundId", fundId, "type", type);
    }

    /** 重设密码 */
    public String resetPwdPOSTString(String url, String pwd, String phone) {
        return post(url, "pwd", pwd, "phone", phone);
    }
}
