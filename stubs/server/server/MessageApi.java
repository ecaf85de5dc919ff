/* Part of the back end stand-in (see Server.java): endpoints written from the app code that calls them. */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The back end's endpoints for finding people (by phone or name, the phone's contacts, a research
 * direction, an association) and the topics (lists by kind, top topics, posting, searching).
 * Topics are kept as AcademicApi describes them.
 */
class MessageApi {
    /** Topics a list answers at a time. */
    static final int PAGE = 10;

    void register(Server server) {
        server.on("searchFriend", true, r -> {
            String val = r.param("val") == null ? "" : r.param("val").trim();
            JSONArray found = new JSONArray();
            JSONArray users = server.data.getJSONArray("users");
            for (int i = 0; i < users.length() && !val.isEmpty(); i++) {
                JSONObject user = users.getJSONObject(i);
                if (user.getString("phone").equals(val) || user.optString("name").contains(val)
                        || user.optString("nickname").contains(val)) {
                    found.put(user);
                }
            }
            return Server.success(people(server, r.user, found));
        });
        server.on("searchContactList", true, r -> {
            JSONArray phones = new JSONArray(r.param("phoneList"));
            JSONArray found = new JSONArray();
            for (int i = 0; i < phones.length(); i++) {
                JSONObject user = server.user(phones.getJSONObject(i).optString("phone"));
                if (user != null) {
                    found.put(user);
                }
            }
            return Server.success(people(server, r.user, found));
        });
        server.on("searchDirection", true, r -> Server.success(people(server, r.user,
                havingNode(server, "directions", server.data.getJSONArray("directions"), r.param("directionId")))));
        server.on("searchAssociation", true, r -> Server.success(people(server, r.user,
                havingNode(server, "associations", server.data.getJSONArray("associations"), r.param("associationId")))));
        server.on("getTopicContent", true, r -> Server.success(page(server, topics(server, r.param("type"), false, null),
                r.param("topicId"))));
        server.on("getPriorityTopicContent", true, r -> Server.success(topicList(server,
                topics(server, r.param("type"), true, null))));
        server.on("searchTopic", true, r -> {
            String content = r.param("content") == null ? "" : r.param("content").trim();
            if (content.isEmpty()) {
                return Server.reply("fail");
            }
            return Server.success(page(server, topics(server, null, null, content), r.param("topicId")));
        });
        server.on("postTopic", true, r -> {
            String title = r.param("title");
            int type = Integer.parseInt(r.param("type"));
            if (title == null || title.trim().isEmpty() || type < 1 || type > 5) {
                return Server.reply("fail");
            }
            JSONArray pictures = new JSONArray();
            String picIDs = r.param("picIDs");
            for (String name : picIDs == null ? new String[0] : picIDs.split(",")) {
                if (!name.isEmpty()) {
                    pictures.put(name);
                }
            }
            JSONArray topics = server.data.getJSONArray("topics");
            int id = 0;
            for (int i = 0; i < topics.length(); i++) {
                id = Math.max(id, topics.getJSONObject(i).getInt("id"));
            }
            topics.put(new JSONObject().put("id", id + 1).put("type", type).put("priority", "0").put("uploader", r.user)
                    .put("title", title).put("content", r.param("content") == null ? "" : r.param("content"))
                    .put("pictures", pictures).put("time", AcademicApi.now())
                    .put("anonymous", "1".equals(r.param("anonymous")) ? "1" : "0")
                    .put("share", "1".equals(r.param("share")) ? "1" : "0").put("comments", new JSONArray()));
            if ("1".equals(r.param("share"))) {
                // 分享到学术圈: the circle shows the topic as its poster's link post, as shareTopic makes one
                AcademicApi.addPost(server, r.user, "", new JSONArray(), AcademicApi.topicLink(topics.getJSONObject(topics.length() - 1)));
            }
            return Server.reply("success");
        });
    }

    /** Users having, in their list under key, the node with that id in tree (or one of its children). */
    private static JSONArray havingNode(Server server, String key, JSONArray tree, String id) {
        JSONArray names = new JSONArray();
        JSONObject node = RegistrationApi.find(tree, id);
        if (node != null) {
            names.put(node.optString("id")).put(node.optString("name"));
            JSONArray children = node.optJSONArray("children");
            for (int i = 0; children != null && i < children.length(); i++) {
                names.put(children.getJSONObject(i).optString("id")).put(children.getJSONObject(i).optString("name"));
            }
        }
        JSONArray found = new JSONArray();
        JSONArray users = server.data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONArray own = users.getJSONObject(i).optJSONArray(key);
            boolean has = false;
            for (int j = 0; own != null && j < own.length(); j++) {
                for (int k = 0; k < names.length(); k++) {
                    has |= own.get(j).toString().equals(names.getString(k));
                }
            }
            if (has) {
                found.put(users.getJSONObject(i));
            }
        }
        return found;
    }

    /** Users but the viewer, as the finding screens list them. */
    private static JSONArray people(Server server, String viewerPhone, JSONArray users) {
        JSONObject viewer = server.user(viewerPhone);
        JSONArray list = new JSONArray();
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i) != viewer) {
                JSONObject user = users.getJSONObject(i);
                list.put(AccountApi.person(server, viewer, user)
                        .put("follow", AccountApi.follows(viewer, user.getString("phone")) ? "1" : "0"));
            }
        }
        return list;
    }

    /**
     * Topics of a kind (all kinds when type is null), top ones or the rest (either when priority is null),
     * holding the words if given; newest first.
     */
    private static JSONArray topics(Server server, String type, Boolean priority, String words) {
        JSONArray all = server.data.getJSONArray("topics");
        JSONArray chosen = new JSONArray();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject topic = all.getJSONObject(i);
            if ((type == null || topic.get("type").toString().equals(type))
                    && (priority == null || "1".equals(topic.optString("priority")) == priority)
                    && (words == null || holds(topic, words))) {
                chosen.put(topic);
            }
        }
        return chosen;
    }

    /** True when each word is in the topic's title (kept as typed) or content (it may come URL-encoded). */
    private static boolean holds(JSONObject topic, String words) {
        String text = topic.optString("title") + " " + decode(topic.optString("content"));
        for (String word : words.split("\\s+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /** The page of topics after the one with id after (from the start when after is null). */
    private static JSONArray page(Server server, JSONArray topics, String after) {
        JSONArray page = new JSONArray();
        boolean started = after == null;
        for (int i = 0; i < topics.length() && page.length() < PAGE; i++) {
            if (started) {
                page.put(topics.getJSONObject(i));
            }
            started |= topics.getJSONObject(i).get("id").toString().equals(after);
        }
        return topicList(server, page);
    }

    /**
     * Topics as the lists show them: id, uploader, title (URL-encoded, as the lists decode it), pictures, time,
     * number of comments, anonymous.
     */
    private static JSONArray topicList(Server server, JSONArray topics) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < topics.length(); i++) {
            JSONObject topic = topics.getJSONObject(i);
            JSONArray pictures = new JSONArray();
            for (int j = 0; j < topic.getJSONArray("pictures").length(); j++) {
                pictures.put(AcademicApi.pictureUrl(topic.getJSONArray("pictures").getString(j)));
            }
            list.put(new JSONObject().put("id", topic.get("id").toString())
                    .put("uploader", AcademicApi.person(server, topic.getString("uploader")))
                    .put("title", URLEncoder.encode(topic.getString("title"), StandardCharsets.UTF_8))
                    .put("picArray", pictures).put("time", topic.getString("time"))
                    .put("commentsNum", String.valueOf(topic.getJSONArray("comments").length()))
                    .put("anonymous", topic.getString("anonymous")));
        }
        return list;
    }
}
