/*
 * Builds the academic circle's POST requests through JsonHelper's post, which takes the URL and
 * then each form field name followed by its value.
 */
package team.SJTU.Yanjiuseng.HomeTab;

import android.support.v4.app.Fragment;

import java.util.List;

import team.SJTU.Yanjiuseng.Helper.JsonHelper;

/**
 * 学术圈页面的网络请求
 */
public class AcademicJsonHelper extends JsonHelper {

    public AcademicJsonHelper(Fragment fragment) {
        super(fragment);
    }

    /** 分享（转发）并附言 */
    public String transferPOSTString(String url, String content, String id) {
        return post(url, "content", content, "id", id);
    }

    /** 发表动态，picIDs为已上传图片的id，以逗号分隔 */
    public String getIssuePOSTString(String url, String content, List<String> picIDList) {
        // All picture ids travel in the single picIDs field, made from the list by JsonHelper's
        // join.
        return post(url, "content", content, "picIDs", join(picIDList));
    }
}
