/* Part of the back end stand-in (see Server.java): endpoints written from the app code that calls them. */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The back end's endpoints of the me tab: the user's research directions, own topics,
 * collections, password and email. A user's directions are the names of leaves of the "directions" tree;
 * collections are kept on the user as "collections": [{collectId, id, image, content, link}].
 */
class MeApi {
    void register(Server server) {
        server.on("getUserDirections", true, r -> Server.success(
                RegistrationApi.prune(server.data.getJSONArray("directions"), server.user(r.user).getJSONArray("directions"))));
        server.on("changeUserDirections", true, r -> {
            JSONArray chosen = new JSONArray(r.param("directions"));
            JSONArray names = new JSONArray();
            for (int i = 0; i < chosen.length(); i++) {
                JSONObject direction = RegistrationApi.find(server.data.getJSONArray("directions"), chosen.getJSONObject(i).get("id").toString());
                if (direction == null) {
                    return Server.reply("fail");
                }
                names.put(direction.getString("name"));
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
                    mine.put(AcademicApi.topicJson(server, topic, r.user));
                }
            }
            return Server.success(mine).put("systemTime", AcademicApi.now());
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
            JSONObject topic = ownTopic(server, r.param("id"), r.user);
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
}
