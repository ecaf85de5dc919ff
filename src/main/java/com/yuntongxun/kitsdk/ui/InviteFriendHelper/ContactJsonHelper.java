package com.yuntongxun.kitsdk.ui.InviteFriendHelper;

import android.app.Activity;

import team.SJTU.Yanjiuseng.Helper.JsonHelper;

/**
 * 联系人、个人主页与朋友圈页面的网络请求
 */
public class ContactJsonHelper extends JsonHelper {

    public ContactJsonHelper(Activity activity) {
        super(activity);
    }

    /** 点赞或取消点赞学术圈动态 */
    public String likePOSTString(String url, String id, String type) {
        return post(url, "id", id, "type", type);
    }

    /** 评论学术圈动态 */
    public String commentPOSTString(String url, String content, String id) {
        return post(url, "content", content, "id", id);
    }

    /** 回复学术圈动态中phone的评论 */
    public String replyPOSTString(String url, String content, String id, String phone) {
        return post(url, "content", content, "id", id, "phone", phone);
    }

    /** 收藏学术圈动态 */
    public String collectPOSTString(String url, String id) {
        return post(url, "id", id);
    }

    /** 删除学术圈动态 */
    public String deleteAcademicPOSTString(String url, String id) {
        return post(url, "id", id);
    }

    /** 点赞话题评论 */
    public String likeTopicCommentPOSTString(String url, String id, String type) {
        return post(url, "id", id, "type", type);
    }

    /** 收藏或分享话题 */
    public String collect_sharePOSTString(String url, String topicId) {
        return post(url, "topicId", topicId);
    }

    /** 评论话题，commentId为所回复的评论 */
    public String commentTopicPOSTString(String url, String topicId, String commentId, String content) {
        return post(url, "topicId", topicId, "commentId", commentId, "content", content);
    }
}
