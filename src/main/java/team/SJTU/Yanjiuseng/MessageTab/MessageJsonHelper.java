/*
 * Builds the requests for deleting and posting topics, matching phone contacts and changing
 * research directions. Each method hands the url and its field names, each followed by its value,
 * to the inherited post, and returns the String that post gives back.
 */
package team.SJTU.Yanjiuseng.MessageTab;

import android.app.Activity;
import android.support.v4.app.Fragment;

import java.util.List;

import team.SJTU.Yanjiuseng.Helper.JsonHelper;

/**
 * 消息、话题与个人研究方向页面的网络请求
 */
public class MessageJsonHelper extends JsonHelper {

    /**
     * A Fragment or an Activity host is passed straight to JsonHelper.
     */
    public MessageJsonHelper(Fragment fragment) {
        super(fragment);
    }

    public MessageJsonHelper(Activity activity) {
        super(activity);
    }

    /** 删除话题 */
    public String deleteTopicPOSTString(String url, String id) {
        return post(url, "id", id);
    }

    /** 发表话题，picIDs为已上传图片的id，以逗号分隔 */
    public String getIssueTopicPOSTString(String url, String title, String content, List<String> picIDList,
                                          int share, int anonymous, int type) {
        // Int flags go as decimal text, so share 1 is sent as "1".
        return post(url, "title", title, "content", content, "picIDs", join(picIDList),
                "share", String.valueOf(share), "anonymous", String.valueOf(anonymous), "type", String.valueOf(type));
    }

    /** 以通讯录的手机号查找用户，phoneList为JSON数组文本[{"phone":...}] */
    public String getPOSTString(String url, String phoneList) {
        return post(url, "phoneList", phoneList);
    }

    /** 修改用户的研究方向，directions为JSON文本 */
    public String changeUserDirections(String url, String directionJson) {
        return post(url, "directions", directionJson);
    }
}
