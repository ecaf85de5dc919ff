/*
 * Adds no requests of its own; it only lets registration screens build a JsonHelper from an
 * Activity.
 */
package team.SJTU.Yanjiuseng.Registration.PersonalInfoCompletion;

import android.app.Activity;

import team.SJTU.Yanjiuseng.Helper.JsonHelper;

/**
 * 注册与完善个人信息页面的网络请求、本地文件与Toast
 */
public class PersonalInfoJsonHelper extends JsonHelper {

    public PersonalInfoJsonHelper(Activity activity) {
        super(activity);
    }
}
