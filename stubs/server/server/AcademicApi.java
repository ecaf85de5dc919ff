/* Part of the back end stand-in (see Server.java): endpoints written from the app code that calls them. */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * The back end's endpoints for the academic circle (posts with pictures or a shared link,
 * likes, comments, collections, shares, background pictures), topic details with their comment
 * floors, a person's profile and who may see whose circle.
 * Store: "academics" (posts: id, uploader phone or admin name, content, pictures, link, uploadTime,
 * priority, likes, comments) and "topics" (id, type 1-5, priority, uploader, title, content, pictures,
 * time, anonymous, share, comments with layerId/commentLayer/likes/isDelete); per user "collections"
 * and "authority" (type "0" not see their circle, "1" they may not see mine, "2" no messages: phones).
 */
class AcademicApi {
    static final int PAGE = 10;
    private Server server;

    void register(Server server) {
        this.server = server;
        seedPictures();
        server.on("getAcademicPic", false, r -> server.pictures.get(r.param("name")));
        server.on("getAcademic", true, r -> posts(r.user, null, r.param("id")));
        server.on("getAcademicByPhone", true, r -> {
            String phone = r.param("phone");
            if (!phone.equals(r.user)) {
                if (hidden(phone, r.user)) {
                    return Server.reply("error").put("errorMsg", "notHaveAuthority");
                }
                if (!follows(r.user, phone)) {
                    return Server.reply("error").put("errorMsg", "notFollow");
                }
            }
            return posts(r.user, phone, r.param("id"));
        });
        server.on("getMyAcademicBackgroundPic", true, r -> server.pictures.get("background/" + r.user));
        server.on("getUserAcademicBackgroundPic", true, r -> {
            JSONObject user = byId(r.param("userId"));
            return user == null ? null : server.pictures.get("background/" + user.getString("phone"));
        });
        server.on("uploadAcademicBackgroundPic", true, r -> {
            if (!r.files.containsKey("item_pic")) {
                return Server.reply("fail");
            }
            server.pictures.put("background/" + r.user, r.files.get("item_pic"));
            return Server.reply("success");
        });
        server.on("postAcademicPic", true, r -> {
            if (!r.files.containsKey("item_pic")) {
                return Server.reply("fail");
            }
            String name = "academic/" + r.user + "/" + (server.pictures.size() + 1) + ".png";
            server.pictures.put(name, r.files.get("item_pic"));
            return Server.success(name);
        });
        server.on("postAcademic", true, r -> {
            String content = r.param("content") == null ? "" : r.param("content");
            JSONArray pictures = new JSONArray();
            String ids = r.param("picIDs");
            if (ids != null && !ids.isEmpty()) {
                for (String name : ids.split(",")) {
                    if (server.pictures.containsKey(name)) {
                        pictures.put(name);
                    }
                }
            }
            if (content.isEmpty() && pictures.length() == 0) {
                return Server.reply("fail");
            }
            addPost(server, r.user, content, pictures, null);
            return Server.reply("success");
        });
        server.on("deleteAcademic", true, r -> {
            JSONArray posts = server.data.getJSONArray("academics");
            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.getJSONObject(i);
                if (post.get("id").toString().equals(r.param("id")) && r.user.equals(post.optString("uploader"))) {
                    posts.remove(i);
                    return Server.reply("success");
                }
            }
            return Server.reply("fail");
        });
        server.on("likeOperation", true, r -> {
            JSONObject post = find("academics", r.param("id"));
            if (post == null) {
                return Server.reply("fail");
            }
            mark(post.getJSONArray("likes"), r.user, "1".equals(r.param("type")));
            return Server.reply("success");
        });
        server.on("addAcademicComment", true, r -> {
            JSONObject post = find("academics", r.param("id"));
            String content = r.param("content");
            if (post == null || content == null || content.isEmpty()) {
                return Server.reply("fail");
            }
            String uploader = post.optString("uploader", null);
            String to = r.param("phone");
            if ((uploader != null && !mayComment(r.user, uploader)) || (to != null && !mayComment(r.user, to))) {
                return Server.reply("error").put("errorMsg", "toIsNotFriend");
            }
            post.getJSONArray("comments").put(new JSONObject().put("commenter", r.user)
                    .put("commentTo", to == null ? JSONObject.NULL : to).put("content", content).put("commentTime", now()));
            return Server.reply("success");
        });
        server.on("collectLink", true, r -> {
            JSONArray posts = server.data.getJSONArray("academics");
            for (int i = 0; i < posts.length(); i++) {
                JSONObject link = posts.getJSONObject(i).optJSONObject("link");
                if (link != null && link.get("id").toString().equals(r.param("id"))) {
                    collect(r.user, link);
                    return Server.reply("success");
                }
            }
            return Server.reply("fail");
        });
        server.on("shareLink", true, r -> {
            JSONObject post = find("academics", r.param("id"));
            if (post == null || post.optJSONObject("link") == null) {
                return Server.reply("fail");
            }
            addPost(server, r.user, r.param("content") == null ? "" : r.param("content"), new JSONArray(), post.getJSONObject("link"));
            return Server.reply("success");
        });

        server.on("getTopicById", true, r -> {
            JSONObject topic = find("topics", r.param("topicId"));
            if (topic == null) {
                return Server.reply("fail");
            }
            JSONObject data = topicJson(server, topic, r.user);
            data.put("comments", floors(topic, r.user, null));
            return Server.success(data);
        });
        server.on("getMoreTopicComments", true, r -> {
            JSONObject topic = find("topics", r.param("topicId"));
            if (topic == null) {
                return Server.reply("fail");
            }
            if (find(topic.getJSONArray("comments"), r.param("commentId")) == null && !r.param("commentId").equals(r.param("topicId"))) {
                return Server.reply("error").put("errorMsg", "commentIdIsNotExist");
            }
            return Server.success(floors(topic, r.user, r.param("commentId")));
        });
        server.on("commentTopic", true, r -> {
            JSONObject topic = find("topics", r.param("topicId"));
            String content = r.param("content");
            if (topic == null || content == null || content.isEmpty()) {
                return Server.reply("fail");
            }
            JSONArray comments = topic.getJSONArray("comments");
            int repliedLayer = 1;
            if (!"0".equals(r.param("commentId"))) {
                JSONObject replied = find(comments, r.param("commentId"));
                if (replied == null) {
                    return Server.reply("fail");
                }
                repliedLayer = replied.getInt("layerId");
            }
            int layer = comments.length() == 0 ? 2 : comments.getJSONObject(comments.length() - 1).getInt("layerId") + 1;
            comments.put(new JSONObject().put("id", nextCommentId()).put("uploader", r.user).put("content", content)
                    .put("time", now()).put("layerId", layer).put("commentLayer", repliedLayer)
                    .put("likes", new JSONArray()).put("isDelete", "0"));
            return Server.reply("success").put("layer", layer);
        });
        server.on("likeTopicComment", true, r -> {
            JSONArray topics = server.data.getJSONArray("topics");
            for (int i = 0; i < topics.length(); i++) {
                JSONObject comment = find(topics.getJSONObject(i).getJSONArray("comments"), r.param("id"));
                if (comment != null) {
                    mark(comment.getJSONArray("likes"), r.user, "1".equals(r.param("type")));
                    return Server.reply("success");
                }
            }
            return Server.reply("fail");
        });
        server.on("collectTopic", true, r -> {
            JSONObject topic = find("topics", r.param("topicId"));
            if (topic == null) {
                return Server.reply("fail");
            }
            JSONArray collections = list(server.user(r.user), "collections");
            for (int i = 0; i < collections.length(); i++) {
                if (collections.getJSONObject(i).getString("link").equals("#" + topic.get("id"))) {
                    return Server.reply("error").put("errorMsg", "ThisTopicHasAlreadyBeenCollectedByThisPerson");
                }
            }
            collect(r.user, topicLink(topic));
            return Server.reply("success");
        });
        server.on("shareTopic", true, r -> {
            JSONObject topic = find("topics", r.param("topicId"));
            if (topic == null) {
                return Server.reply("fail");
            }
            addPost(server, r.user, "", new JSONArray(), topicLink(topic));
            return Server.reply("success");
        });

        server.on("getUserInfoByPhone", true, r -> {
            JSONObject user = server.user(r.param("phone"));
            if (user == null) {
                return Server.reply("fail");
            }
            String phone = user.getString("phone");
            String relation = phone.equals(r.user) ? "4" : follows(r.user, phone) ? "1" : follows(phone, r.user) ? "3" : "2";
            return Server.success(new JSONObject().put("id", idOf(user)).put("name", AccountApi.orNull(user.optString("name")))
                    .put("nickname", user.opt("nickname")).put("role", AccountApi.orNull(user.optString("role")))
                    .put("workingPlace", AccountApi.orNull(user.optString("workingPlace"))).put("relation", relation)
                    .put("direction", directions(user)));
        });
        server.on("getAuthority", true, r -> {
            JSONObject target = byId(r.param("id"));
            if (target == null) {
                return Server.reply("fail");
            }
            boolean set = contains(authority(r.user, r.param("type")), target.getString("phone"));
            return Server.success(set ? "1" : "0");
        });
        server.on("setAuthority", true, r -> {
            JSONObject target = byId(r.param("id"));
            if (target == null || authority(r.user, r.param("type")) == null) {
                return Server.reply("fail");
            }
            mark(authority(r.user, r.param("type")), target.getString("phone"), "1".equals(r.param("val")));
            return Server.reply("success");
        });
    }

    /** A user's id as the app knows it: the stored id, or the phone when the store gives none. */
    static String idOf(JSONObject user) {
        return user.has("id") ? user.get("id").toString() : user.getString("phone");
    }

    /** The person object the app's screens read (uploader, commenter, replied-to user). */
    static JSONObject person(Server server, String phone) {
        JSONObject user = server.user(phone);
        JSONObject person = new JSONObject().put("id", idOf(user)).put("phone", phone);
        for (String[] key : new String[][] {{"name", "name"}, {"sex", "gender"}, {"cityFather", "cityFather"},
                {"city", "city"}, {"cityId", "cityId"}, {"role", "role"}, {"workingPlace", "workingPlace"},
                {"nickname", "nickname"}, {"mail", "mail"}}) {
            person.put(key[0], user.has(key[1]) ? user.get(key[1]) : JSONObject.NULL);
        }
        return person;
    }

    /** Address of a stored picture. */
    static String pictureUrl(String name) {
        String port = System.getProperty("server.port", System.getenv("SERVER_PORT"));
        return "http://localhost:" + (port == null ? "18080" : port) + "/appcontroller/getAcademicPic?name=" + name;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** The topic's fields the topic screens read, without its comments; the title URL-encoded, as they decode it. */
    static JSONObject topicJson(Server server, JSONObject topic, String viewer) {
        JSONArray pictures = new JSONArray();
        for (int i = 0; i < topic.getJSONArray("pictures").length(); i++) {
            pictures.put(pictureUrl(topic.getJSONArray("pictures").getString(i)));
        }
        return new JSONObject().put("id", topic.get("id")).put("uploader", person(server, topic.getString("uploader")))
                .put("title", URLEncoder.encode(topic.getString("title"), StandardCharsets.UTF_8))
                .put("content", topic.get("content")).put("picArray", pictures)
                .put("time", topic.get("time")).put("commentsNum", String.valueOf(topic.getJSONArray("comments").length()))
                .put("anonymous", topic.get("anonymous")).put("share", topic.get("share"))
                .put("type", topic.get("type")).put("priority", topic.get("priority"));
    }

    /** A page of the topic's comment floors, after the floor with id "after" (or from the first). */
    private JSONArray floors(JSONObject topic, String viewer, String after) {
        JSONArray comments = topic.getJSONArray("comments");
        JSONArray page = new JSONArray();
        boolean started = after == null || find(comments, after) == null;
        for (int i = 0; i < comments.length() && page.length() < PAGE; i++) {
            JSONObject c = comments.getJSONObject(i);
            if (started) {
                page.put(new JSONObject().put("id", c.get("id")).put("uploader", person(server, c.getString("uploader")))
                        .put("content", c.get("content")).put("time", c.get("time")).put("layerId", c.get("layerId"))
                        .put("commentLayer", c.get("commentLayer")).put("likeNum", c.getJSONArray("likes").length())
                        .put("isLike", contains(c.getJSONArray("likes"), viewer) ? "1" : "0").put("isDelete", c.get("isDelete")));
            } else if (c.get("id").toString().equals(after)) {
                started = true;
            }
        }
        return page;
    }

    /** Posts the viewer sees, newest first: one person's (owner) or the circle's, after the post "after". */
    private JSONObject posts(String viewer, String owner, String after) {
        JSONArray all = server.data.getJSONArray("academics");
        JSONArray page = new JSONArray();
        boolean started = after == null || after.isEmpty();
        for (int i = all.length() - 1; i >= 0 && page.length() < PAGE; i--) {
            JSONObject post = all.getJSONObject(i);
            String uploader = post.optString("uploader", null);
            boolean shown = owner != null ? owner.equals(uploader)
                    : uploader == null || uploader.equals(viewer)
                    || (follows(viewer, uploader) && !hidden(uploader, viewer) && !contains(authority(viewer, "0"), uploader));
            if (started && shown) {
                page.put(postJson(post, viewer));
            } else if (post.get("id").toString().equals(after)) {
                started = true;
            }
        }
        return Server.success(page).put("systemTime", now());
    }

    private JSONObject postJson(JSONObject post, String viewer) {
        String uploader = post.optString("uploader", null);
        JSONObject json = new JSONObject().put("id", post.get("id")).put("content", post.get("content"))
                .put("uploadTime", post.get("uploadTime")).put("priority", post.get("priority"))
                .put("likes", String.valueOf(post.getJSONArray("likes").length()))
                .put("alreadyLiked", contains(post.getJSONArray("likes"), viewer) ? "1" : "0");
        JSONObject link = post.optJSONObject("link");
        JSONArray pictures = new JSONArray();
        for (int i = 0; i < post.getJSONArray("pictures").length(); i++) {
            pictures.put(pictureUrl(post.getJSONArray("pictures").getString(i)));
        }
        json.put("type", link == null ? "0" : "1").put("picArray", pictures);
        if (link != null) {
            // the circle lists URL-decode a link's text
            json.put("link", new JSONObject().put("id", link.get("id"))
                    .put("content", URLEncoder.encode(link.getString("content"), StandardCharsets.UTF_8))
                    .put("link", link.get("link")).put("image", link.getString("image").isEmpty() ? "" : pictureUrl(link.getString("image"))));
        }
        if (uploader == null) {
            json.put("uploaderType", "1").put("admin", post.get("admin")).put("whetherFriend", JSONObject.NULL);
        } else {
            json.put("uploaderType", "0").put("uploader", circlePerson(uploader)).put("whetherFriend",
                    uploader.equals(viewer) ? JSONObject.NULL : friends(viewer, uploader) ? "1" : "0");
        }
        JSONArray comments = new JSONArray();
        for (int i = 0; i < post.getJSONArray("comments").length(); i++) {
            JSONObject c = post.getJSONArray("comments").getJSONObject(i);
            comments.put(new JSONObject().put("commenter", circlePerson(c.getString("commenter")))
                    .put("commentTo", c.isNull("commentTo") ? JSONObject.NULL : circlePerson(c.getString("commentTo")))
                    .put("commentTime", c.get("commentTime")).put("content", c.get("content")));
        }
        return json.put("comments", comments);
    }

    /** A person as the circle's screens read one: an unset name is null (the topic screens take "" as unset). */
    private JSONObject circlePerson(String phone) {
        JSONObject person = person(server, phone);
        return person.put("name", AccountApi.orNull(person.optString("name")));
    }

    static void addPost(Server server, String phone, String content, JSONArray pictures, JSONObject link) {
        JSONArray posts = server.data.getJSONArray("academics");
        JSONObject post = new JSONObject().put("id", nextId(posts)).put("uploader", phone).put("content", content)
                .put("pictures", pictures).put("uploadTime", now()).put("priority", "0")
                .put("likes", new JSONArray()).put("comments", new JSONArray());
        if (link != null) {
            post.put("link", link);
        }
        posts.put(post);
    }

    /** The link a shared or collected topic becomes: "#id" opens the topic. */
    static JSONObject topicLink(JSONObject topic) {
        JSONArray pictures = topic.getJSONArray("pictures");
        return new JSONObject().put("id", "topic" + topic.get("id")).put("content", topic.get("title"))
                .put("link", "#" + topic.get("id")).put("image", pictures.length() == 0 ? "" : pictures.getString(0));
    }

    private void collect(String phone, JSONObject link) {
        JSONArray collections = list(server.user(phone), "collections");
        collections.put(new JSONObject().put("collectId", nextCollectId()).put("id", link.get("id"))
                .put("image", link.getString("image").isEmpty() ? "" : pictureUrl(link.getString("image")))
                .put("content", link.get("content")).put("link", link.get("link")));
    }

    /** Comment floors are numbered across all topics, so a floor's id alone finds it. */
    private int nextCommentId() {
        int max = 100;
        JSONArray topics = server.data.getJSONArray("topics");
        for (int i = 0; i < topics.length(); i++) {
            max = Math.max(max, nextId(topics.getJSONObject(i).getJSONArray("comments")) - 1);
        }
        return max + 1;
    }

    private int nextCollectId() {
        int max = 0;
        JSONArray users = server.data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONArray collections = users.getJSONObject(i).optJSONArray("collections");
            for (int j = 0; collections != null && j < collections.length(); j++) {
                max = Math.max(max, collections.getJSONObject(j).getInt("collectId"));
            }
        }
        return max + 1;
    }

    /** The user's research directions grouped under their parents in the store's direction tree. */
    private JSONArray directions(JSONObject user) {
        JSONArray result = new JSONArray();
        JSONArray mine = user.optJSONArray("directions");
        JSONArray tree = server.data.optJSONArray("directions");
        for (int i = 0; mine != null && i < mine.length(); i++) {
            String name = mine.getString(i);
            String parent = name;
            for (int j = 0; tree != null && j < tree.length(); j++) {
                JSONArray children = tree.getJSONObject(j).optJSONArray("children");
                for (int k = 0; children != null && k < children.length(); k++) {
                    Object child = children.get(k);
                    String childName = child instanceof JSONObject ? ((JSONObject) child).optString("name") : child.toString();
                    if (childName.equals(name)) {
                        parent = tree.getJSONObject(j).getString("name");
                    }
                }
            }
            JSONObject group = null;
            for (int j = 0; j < result.length(); j++) {
                if (result.getJSONObject(j).getString("name").equals(parent)) {
                    group = result.getJSONObject(j);
                }
            }
            if (group == null) {
                group = new JSONObject().put("name", parent).put("children", new JSONArray());
                result.put(group);
            }
            group.getJSONArray("children").put(new JSONObject().put("name", name));
        }
        return result;
    }

    /** The phones the user set for an authority type ("0", "1" or "2"); null for another type. */
    private JSONArray authority(String phone, String type) {
        if (!"0".equals(type) && !"1".equals(type) && !"2".equals(type)) {
            return null;
        }
        JSONObject user = server.user(phone);
        if (!user.has("authority")) {
            user.put("authority", new JSONObject());
        }
        JSONObject authority = user.getJSONObject("authority");
        if (!authority.has(type)) {
            authority.put(type, new JSONArray());
        }
        return authority.getJSONArray(type);
    }

    /** True when owner does not let viewer see owner's circle. */
    private boolean hidden(String owner, String viewer) {
        return contains(authority(owner, "1"), viewer);
    }

    private boolean follows(String phone, String other) {
        JSONObject user = server.user(phone);
        return user != null && contains(list(user, "follows"), other);
    }

    private boolean friends(String a, String b) {
        return follows(a, b) && follows(b, a);
    }

    /** Commenting needs a friend, but one's own posts and comments are open to oneself. */
    private boolean mayComment(String phone, String other) {
        return phone.equals(other) || friends(phone, other);
    }

    private JSONObject byId(String id) {
        JSONArray users = server.data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (idOf(users.getJSONObject(i)).equals(id)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject find(String key, String id) {
        return find(server.data.getJSONArray(key), id);
    }

    private static JSONObject find(JSONArray items, String id) {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).get("id").toString().equals(id)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static int nextId(JSONArray items) {
        int max = 0;
        for (int i = 0; i < items.length(); i++) {
            max = Math.max(max, items.getJSONObject(i).getInt("id"));
        }
        return max + 1;
    }

    private static JSONArray list(JSONObject object, String key) {
        if (!object.has(key)) {
            object.put(key, new JSONArray());
        }
        return object.getJSONArray(key);
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.get(i).toString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** Adds or removes value, once. */
    private static void mark(JSONArray array, String value, boolean on) {
        for (int i = array.length() - 1; i >= 0; i--) {
            if (array.get(i).toString().equals(value)) {
                array.remove(i);
            }
        }
        if (on) {
            array.put(value);
        }
    }

    /** The seed's pictures: one solid colour each, told apart by their colour. */
    private void seedPictures() {
        int[] colours = {0x42A5F5, 0xEF5350, 0x66BB6A, 0xFFA726, 0xAB47BC};
        int n = 0;
        for (String key : new String[] {"academics", "topics"}) {
            JSONArray items = server.data.getJSONArray(key);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONArray pictures = item.getJSONArray("pictures");
                for (int j = 0; j < pictures.length(); j++) {
                    server.pictures.put(pictures.getString(j), png(colours[n++ % colours.length]));
                }
                JSONObject link = item.optJSONObject("link");
                if (link != null && !link.getString("image").isEmpty()) {
                    server.pictures.put(link.getString("image"), png(colours[n++ % colours.length]));
                }
            }
        }
    }

    /** A 64x64 PNG of one colour. */
    private static byte[] png(int rgb) {
        int size = 64;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int at = y * (1 + size * 3) + 1 + x * 3;
                raw[at] = (byte) (rgb >> 16);
                raw[at + 1] = (byte) (rgb >> 8);
                raw[at + 2] = (byte) rgb;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
            z.write(raw);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] head = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(head);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(head, 0, 4);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }
}
