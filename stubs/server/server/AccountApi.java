/* Part of the back end stand-in (see Server.java): endpoints written from the app code that calls them. */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The back end's endpoints for logging in and what the start page fetches for a signed-in user
 * (own info, head picture, remark names of friends, follows and followers).
 * A user's id is the phone; the head picture is server.pictures under "head/" + phone, a grey placeholder without one.
 */
class AccountApi {
    static final String HEAD_PICTURE = "head/";

    private byte[] placeholder;

    void register(Server server) {
        server.on("verifyAccount", false, r -> {
            JSONObject user = server.user(r.param("phone"));
            if (user == null) {
                return Server.reply("phoneNotExist");
            }
            if (!user.getString("pwd").equals(r.param("pwd"))) {
                return Server.reply("pwdIncorrect");
            }
            r.login(user.getString("phone"));
            return Server.reply("success").put("id", id(server, user)).put("nickname", user.optString("nickname"))
                    .put("name", orNull(user.optString("name")));
        });
        server.on("getRemarkName", true, r -> {
            JSONObject user = server.user(r.param("phone"));
            return user == null ? Server.reply("fail") : Server.success(remarkName(server.user(r.user), user));
        });
        server.on("getUserInfo", true, r -> Server.success(userInfo(server, server.user(r.user))));
        server.on("getUserHeadPicByPhone", false, r -> {
            byte[] picture = server.pictures.get(HEAD_PICTURE + r.param("phone"));
            return picture != null ? picture : placeholder();
        });
        server.on("getFriend", true, r -> Server.success(people(server, r.user, true, true)));
        server.on("getMyFollow", true, r -> Server.success(people(server, r.user, true, false)));
        server.on("getFollowMe", true, r -> Server.success(people(server, r.user, false, true)));
    }

    /** A user's id, as the app gets it in lists of people and at login: the phone. */
    static String id(Server server, JSONObject user) {
        return user.getString("phone");
    }

    /** An unset field as the app reads one: JSON null (its screens take the text "null" as not set). */
    static Object orNull(String value) {
        return value.isEmpty() ? JSONObject.NULL : value;
    }

    static boolean follows(JSONObject user, String phone) {
        JSONArray follows = user.optJSONArray("follows");
        for (int i = 0; follows != null && i < follows.length(); i++) {
            if (follows.getString(i).equals(phone)) {
                return true;
            }
        }
        return false;
    }

    /** The name viewer gave to person, else person's name (nickname when there is no name). */
    static String remarkName(JSONObject viewer, JSONObject person) {
        JSONObject remarks = viewer == null ? null : viewer.optJSONObject("remarkNames");
        if (remarks != null && remarks.has(person.getString("phone"))) {
            return remarks.getString(person.getString("phone"));
        }
        String name = person.optString("name");
        return name.isEmpty() ? person.optString("nickname") : name;
    }

    /** The users that phone follows (iFollow), that follow phone (followsMe), or both (friends). */
    private static JSONArray people(Server server, String phone, boolean iFollow, boolean followsMe) {
        JSONObject me = server.user(phone);
        JSONArray users = server.data.getJSONArray("users");
        JSONArray list = new JSONArray();
        for (int i = 0; i < users.length(); i++) {
            JSONObject other = users.getJSONObject(i);
            if (other != me && (!iFollow || follows(me, other.getString("phone")))
                    && (!followsMe || follows(other, phone))) {
                list.put(person(server, me, other));
            }
        }
        return list;
    }

    /** A person as lists of people show one: ids, names, place, head picture address and direction tree. */
    static JSONObject person(Server server, JSONObject viewer, JSONObject user) {
        String phone = user.getString("phone");
        return new JSONObject().put("id", id(server, user)).put("phone", phone).put("name", orNull(user.optString("name")))
                .put("nickname", user.optString("nickname")).put("remarkName", remarkName(viewer, user))
                .put("sex", user.optString("gender")).put("role", orNull(user.optString("role")))
                .put("workingPlace", orNull(user.optString("workingPlace")))
                .put("headPic", "http://localhost:" + port() + "/appcontroller/getUserHeadPicByPhone?phone=" + phone)
                .put("direction", RegistrationApi.prune(server.data.getJSONArray("directions"), user.getJSONArray("directions")));
    }

    /**
     * The user's own info as getUserInfo answers it. The city is a district of the store's cities: the one
     * named so, or, for a city named by its province, the district holding the user's working place.
     */
    static JSONObject userInfo(Server server, JSONObject user) {
        String city = user.optString("city");
        String cityId = "";
        String cityFather = "";
        JSONArray cities = server.data.getJSONArray("cities");
        for (int i = 0; i < cities.length(); i++) {
            JSONObject parent = cities.getJSONObject(i);
            JSONArray children = parent.optJSONArray("children");
            for (int j = 0; children != null && j < children.length(); j++) {
                JSONObject child = children.getJSONObject(j);
                if (child.optString("name").equals(city)
                        || parent.optString("name").equals(city) && hasPlace(child, user.optString("workingPlace"))) {
                    cityFather = parent.optString("name");
                    city = child.optString("name");
                    cityId = child.optString("id");
                }
            }
        }
        return new JSONObject().put("id", id(server, user)).put("name", orNull(user.optString("name")))
                .put("phone", user.getString("phone")).put("sex", user.optString("gender"))
                .put("cityFather", cityFather).put("city", orNull(city)).put("cityId", cityId)
                .put("role", orNull(user.optString("role"))).put("workingPlace", orNull(user.optString("workingPlace")))
                .put("nickname", user.optString("nickname")).put("mail", user.optString("mail"));
    }

    private static boolean hasPlace(JSONObject district, String name) {
        JSONArray places = district.optJSONArray("places");
        for (int i = 0; places != null && i < places.length(); i++) {
            if (places.getJSONObject(i).optString("name").equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String port() {
        String port = System.getProperty("server.port", System.getenv("SERVER_PORT"));
        return port == null ? "18080" : port;
    }

    /** A plain grey square, the head picture of a user who has none. */
    private synchronized byte[] placeholder() throws IOException {
        if (placeholder == null) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 64 * 64; i++) {
                image.setRGB(i % 64, i / 64, 0xC0C0C0);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            placeholder = out.toByteArray();
        }
        return placeholder;
    }
}
