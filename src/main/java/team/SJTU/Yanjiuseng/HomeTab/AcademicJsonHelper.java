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

    /** 点赞或取消点赞 */
    public String likePOSTString(String url, String id, String type) {
        return post(url, "id", id, "type", type);
    }

    /** 评论 */
    public String commentPOSTString(String url, String content, String id) {
        return post(url, "content", content, "id", id);
    }

    /** 回复phone的评论 */
    public String replyPOSTString(String url, String content, String id, String phone) {
        return post(url, "content", content, "id", id, "phone", phone);
    }

    /** 收藏 */
    public String collectPOSTString(String url, String id) {
        return post(url, "id", id);
    }

    /** 分享（转发）并附言 */
    public String transferPOSTString(String url, String content, String id) {
        return post(url, "content", content, "id", id);
    }

    /** 发表动态，picIDs为已上传图片的id，以逗号分隔 */
    public String getIssuePOSTString(String url, String content, List<String> picIDList) {
        return post(url, "content", content, "picIDs", join(picIDList));
    }

    /** 删除动态 */
    public String deleteAcademicPOSTString(String url, String id) {
        return post(url, "id", id);
    }
}
