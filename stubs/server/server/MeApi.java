package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The back end's endpoints of issue 8 (the me tab): the user's research directions, own topics,
 * collections, password and email. A user's directions are the names of leaves of the "directions" tree,
 * and collections are kept on the user as "collections": [{collectId, id, image, content, link}].
 */
class MeApi {
    void register(Server server) {
        server.on("getUserDirections", true, r -> Server.success(userDirections(server, server.user(r.user))));
        server.on("changeUserDirections", true, r -> {
            JSONArray chosen = new JSONArray(r.param("directions"));
            JSONArray names = new JSONArray();
            for (int i = 0; i < chosen.length(); i++) {
                JSONObject[] found = leaf(server.data.get("directions"), null, chosen.getJSONObject(i).get("id").toString());
                if (found == null) {
                    return Server.reply("fail");
                }
                names.put(found[0].get("name").toString());
            }
            server.user(r.user).put("directions", names);
            return Server.reply("success");
        });
        server.on("getMyTopicList", true, r -> {
            JSONArray topics = server.data.getJSONArray("topics");
            JSONArray mine = new JSONArray();
            boolean after = r.param("topicId") == null;
            for (int i = topics.length() - 1; i >= 0; i--) {
                JSONObject topic = topics.getJSONObject(i);
                if (!after) {
                    after = topic.get("id").toString().equals(r.param("topicId"));
                } else if (topic.get("uploader").toString().equals(r.user) && mine.length() < 10) {
                    mine.put(topicItem(server, topic));
                }
            }
            return Server.success(mine).put("systemTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        });
        server.on("editTopic", true, r -> {
            JSONObject topic = ownTopic(server, r.param("topicId"), r.user);
            if (topic == null) {
                return Server.reply("fail");
            }
            for (String key : new String[] {"title", "content", "share", "anonymous"}) {
                topic.put(key, r.param(key));
            }
            return Server.reply("success");
        });
        server.on("deleteTopic", true, r -> {
            String id = r.param("id") != null ? r.param("id") : r.param("topicId");
            JSONObject topic = ownTopic(server, id, r.user);
            if (topic == null) {
                return Server.reply("fail");
            }
            JSONArray topics = server.data.getJSONArray("topics");
            for (int i = 0; i < topics.length(); i++) {
                if (topics.get(i) == topic) {
                    topics.remove(i);
                }
            }
            return Server.reply("success");
        });
        server.on("getCollections", true, r -> Server.success(collections(server.user(r.user))));
        server.on("deleteCollect", true, r -> {
            JSONArray collections = collections(server.user(r.user));
            for (int i = 0; i < collections.length(); i++) {
                if (collections.getJSONObject(i).get("collectId").toString().equals(r.param("id"))) {
                    collections.remove(i);
                    return Server.reply("success");
                }
            }
            return Server.reply("fail");
        });
        server.on("bindEmail", true, r -> {
            server.user(r.user).put("mail", r.param("email"));
            return Server.reply("success");
        });
        server.on("changePwd", true, r -> {
            JSONObject user = server.user(r.user);
            if (!user.getString("pwd").equals(r.param("oldPwd"))) {
                return Server.reply("oldPwdIncorrect");
            }
            user.put("pwd", r.param("newPwd"));
            return Server.reply("success");
        });
    }

    /** The user's directions grouped under their parents: [{id, name, children: [{id, name}]}]. */
    static JSONArray userDirections(Server server, JSONObject user) {
        JSONArray groups = new JSONArray();
        JSONArray names = user.optJSONArray("directions");
        for (int i = 0; names != null && i < names.length(); i++) {
            JSONObject[] found = leaf(server.data.get("directions"), null, names.getString(i));
            if (found == null) {
                continue;
            }
            JSONObject group = null;
            for (int j = 0; j < groups.length(); j++) {
                if (groups.getJSONObject(j).get("id").toString().equals(found[1].get("id").toString())) {
                    group = groups.getJSONObject(j);
                }
            }
            if (group == null) {
                group = new JSONObject().put("id", found[1].get("id")).put("name", found[1].get("name")).put("children", new JSONArray());
                groups.put(group);
            }
            group.getJSONArray("children").put(new JSONObject().put("id", found[0].get("id")).put("name", found[0].get("name")));
        }
        return groups;
    }

    /** The leaf (no children) of the tree whose id or name is key, with its parent, or null. */
    static JSONObject[] leaf(Object tree, JSONObject parent, String key) {
        if (tree instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) tree).length(); i++) {
                JSONObject[] found = leaf(((JSONArray) tree).get(i), parent, key);
                if (found != null) {
                    return found;
                }
            }
        } else if (tree instanceof JSONObject) {
            JSONObject node = (JSONObject) tree;
            JSONArray children = node.optJSONArray("children");
            if (children != null && children.length() > 0) {
                return leaf(children, node, key);
            }
            if (parent != null && (node.opt("id").toString().equals(key) || node.opt("name").toString().equals(key))) {
                return new JSONObject[] {node, parent};
            }
        }
        return null;
    }

    private static JSONArray collections(JSONObject user) {
        if (!user.has("collections")) {
            user.put("collections", new JSONArray());
        }
        return user.getJSONArray("collections");
    }

    private static JSONObject ownTopic(Server server, String id, String phone) {
        JSONArray topics = server.data.getJSONArray("topics");
        for (int i = 0; i < topics.length(); i++) {
            JSONObject topic = topics.getJSONObject(i);
            if (topic.get("id").toString().equals(id) && topic.get("uploader").toString().equals(phone)) {
                return topic;
            }
        }
        return null;
    }

    /** A topic as MyTopic reads it, the uploader as a person. */
    private static JSONObject topicItem(Server server, JSONObject topic) {
        JSONObject user = server.user(topic.get("uploader").toString());
        JSONObject uploader = new JSONObject().put("id", user.get("phone")).put("name", user.opt("name"))
                .put("phone", user.get("phone")).put("sex", user.opt("gender")).put("cityFather", "").put("city", user.opt("city"))
                .put("cityId", "").put("role", user.opt("role")).put("workingPlace", user.opt("workingPlace"))
                .put("nickname", user.opt("nickname")).put("mail", user.optString("mail"));
        JSONArray comments = topic.optJSONArray("comments");
        return new JSONObject().put("id", topic.get("id")).put("uploader", uploader).put("title", topic.opt("title"))
                .put("content", topic.opt("content")).put("picArray", topic.has("picArray") ? topic.get("picArray") : new JSONArray())
                .put("time", topic.opt("time")).put("commentsNum", comments == null ? 0 : comments.length())
                .put("share", topic.opt("share")).put("anonymous", topic.opt("anonymous"));
    }
}
