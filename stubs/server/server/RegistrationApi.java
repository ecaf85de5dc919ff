/* Part of the back end stand-in (see Server.java): endpoints written from the app code that calls them. */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

/** The back end's endpoints for registration, profile completion, recommendations and password reset. */
class RegistrationApi {
    void register(Server server) {
        JSONObject data = server.data;

        server.onRoot("/SendVerifyCodeByMessage", r -> {
            System.out.println("SMS to " + r.param("phone") + ": " + r.param("code"));
            return Server.reply("success");
        });
        server.on("verifyPhoneNicknamePwd", false, r -> {
            String refused = refusal(server, r.param("phone"), r.param("nickname"));
            if (refused != null) {
                return Server.reply(refused);
            }
            int pwd = r.param("pwd") == null ? 0 : r.param("pwd").length();
            return Server.reply(pwd < 6 || pwd > 32 ? "pwdLengthLimit" : "success");
        });
        server.on("addUser", false, r -> {
            String phone = r.param("phone");
            String refused = refusal(server, phone, r.param("nickname"));
            if (refused != null) {
                return Server.reply(refused);
            }
            JSONObject major = find(data.getJSONArray("majors"), r.param("majorId"));
            if (major == null) {
                return Server.reply("majorIdIsNull");
            }
            JSONArray ids = new JSONArray(r.param("directions") == null ? "[]" : r.param("directions"));
            JSONArray directions = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                JSONObject direction = find(data.getJSONArray("directions"), ids.getJSONObject(i).getString("id"));
                if (direction != null) {
                    directions.put(direction.getString("name"));
                }
            }
            if (directions.length() == 0) {
                return Server.reply("directionsIsNull");
            }
            JSONObject user = new JSONObject().put("phone", phone).put("pwd", r.param("pwd")).put("name", "")
                    .put("nickname", r.param("nickname")).put("gender", "").put("role", "").put("city", "")
                    .put("workingPlace", "").put("majors", new JSONArray().put(major.getString("name")))
                    .put("directions", directions).put("associations", new JSONArray())
                    .put("follows", new JSONArray()).put("remarkNames", new JSONObject());
            data.getJSONArray("users").put(user);
            r.login(phone);
            return Server.reply("success");
        });
        server.on("forgetPwd", false, r -> {
            JSONObject user = server.user(r.param("phone"));
            if (user == null) {
                return Server.reply("fail");
            }
            user.put("pwd", r.param("pwd"));
            return Server.reply("success");
        });

        server.on("getMajorList", false, r -> Server.success(data.getJSONArray("majors")));
        server.on("getDirectionList", false, r -> Server.success(data.getJSONArray("directions")));
        server.on("getCityList", true, r -> Server.success(data.getJSONArray("cities")));
        server.on("getRoleList", true, r -> Server.success(data.getJSONArray("roles")));
        server.on("getWorkingPlaceListByCity", true, r -> {
            JSONObject city = find(data.getJSONArray("cities"), r.param("cityId"));
            return city == null ? Server.reply("fail") : Server.success(city.getJSONArray("places"));
        });
        server.on("changeUserInfo", true, r -> {
            JSONObject user = server.user(r.user);
            String keyword = r.param("keyword");
            String val = r.param("val");
            if ("name".equals(keyword)) {
                user.put("name", val);
            } else if ("sex".equals(keyword)) {
                user.put("gender", "1".equals(val) ? "男" : "女");
            } else if ("roleId".equals(keyword) && find(data.getJSONArray("roles"), val) != null) {
                user.put("role", find(data.getJSONArray("roles"), val).getString("role"));
            } else if ("cityId".equals(keyword) && find(data.getJSONArray("cities"), val) != null) {
                user.put("city", find(data.getJSONArray("cities"), val).getString("name")).put("cityId", val);
            } else if ("workingPlaceId".equals(keyword) && find(data.getJSONArray("cities"), val) != null) {
                user.put("workingPlace", find(data.getJSONArray("cities"), val).getString("name"));
            } else if ("majorId".equals(keyword) && find(data.getJSONArray("majors"), val) != null) {
                user.put("majors", new JSONArray().put(find(data.getJSONArray("majors"), val).getString("name")));
            } else {
                return Server.reply("fail");
            }
            return Server.reply("success");
        });
        server.on("uploadHeadImg", true, r -> {
            byte[] picture = r.files.get("item_pic");
            if (picture == null) {
                return Server.reply("fail");
            }
            server.pictures.put(AccountApi.HEAD_PICTURE + r.user, picture);
            return Server.reply("success");
        });

        server.on("getAssociationList", true, r -> Server.success(data.getJSONArray("associations")));
        server.on("getUserAssociations", true, r ->
                Server.success(prune(data.getJSONArray("associations"), server.user(r.user).getJSONArray("associations"))));
        server.on("addUserAssociation", true, r -> {
            JSONObject association = find(data.getJSONArray("associations"), r.param("id"));
            JSONArray mine = server.user(r.user).getJSONArray("associations");
            if (association == null) {
                return Server.reply("fail");
            }
            if (indexOf(mine, association.getString("name")) < 0) {
                mine.put(association.getString("name"));
            }
            return Server.reply("success");
        });
        server.on("deleteUserAssociation", true, r -> {
            JSONObject association = find(data.getJSONArray("associations"), r.param("id"));
            JSONArray mine = server.user(r.user).getJSONArray("associations");
            int i = association == null ? -1 : indexOf(mine, association.getString("name"));
            if (i < 0) {
                return Server.reply("fail");
            }
            mine.remove(i);
            return Server.reply("success");
        });

        server.on("getSystemRecommend", true, r -> {
            JSONObject me = server.user(r.user);
            JSONArray users = data.getJSONArray("users");
            java.util.List<JSONObject> candidates = new java.util.ArrayList<JSONObject>();
            for (int i = 0; i < users.length(); i++) {
                JSONObject other = users.getJSONObject(i);
                String phone = other.getString("phone");
                if (!phone.equals(r.user) && indexOf(me.getJSONArray("follows"), phone) < 0 && score(me, other) > 0) {
                    candidates.add(other);
                }
            }
            candidates.sort((a, b) -> score(me, b) - score(me, a));
            JSONArray recommended = new JSONArray();
            for (JSONObject other : candidates) {
                recommended.put(AccountApi.person(server, me, other)
                        .put("follow", AccountApi.follows(me, other.getString("phone")) ? "1" : "0"));
            }
            return Server.success(recommended);
        });
        server.on("setFollow", true, r -> {
            JSONObject other = byId(server, r.param("userId"));
            JSONArray follows = server.user(r.user).getJSONArray("follows");
            if (other == null) {
                return Server.reply("idNotValid");
            }
            String phone = other.getString("phone");
            if (phone.equals(r.user)) {
                return Server.reply("cannotSetAuthorityForSelf");
            }
            int i = indexOf(follows, phone);
            if ("1".equals(r.param("state"))) {
                if (i < 0) {
                    follows.put(phone);
                }
            } else if ("0".equals(r.param("state"))) {
                if (i >= 0) {
                    follows.remove(i);
                }
            } else {
                return Server.reply("valIncorrect");
            }
            return Server.reply("success");
        });
        server.on("finishSystemRecommend", true, r -> Server.reply("success"));
    }

    /** Why a phone and nickname can't register, or null. */
    private static String refusal(Server server, String phone, String nickname) {
        if (phone == null || !phone.matches("1\\d{10}")) {
            return "phoneFormatIncorrect";
        } else if (server.user(phone) != null) {
            return "phoneExist";
        } else if (nickname == null || nickname.length() > 32) {
            return "nicknameLengthLimit";
        }
        JSONArray users = server.data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (nickname.equals(users.getJSONObject(i).optString("nickname"))) {
                return "nicknameExist";
            }
        }
        return null;
    }

    /** The user with that id (see AccountApi.id), or null. */
    private static JSONObject byId(Server server, String id) {
        JSONArray users = server.data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (AccountApi.id(server, users.getJSONObject(i)).equals(id)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** The node of a tree ({"id", "name", "children"}, cities also by "places") with that id. */
    static JSONObject find(JSONArray tree, String id) {
        for (int i = 0; tree != null && i < tree.length(); i++) {
            JSONObject node = tree.getJSONObject(i);
            if (node.getString("id").equals(id)) {
                return node;
            }
            JSONObject found = find(node.optJSONArray("children"), id);
            if (found == null) {
                found = find(node.optJSONArray("places"), id);
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The branches of a tree that lead to leaves with the given names. */
    static JSONArray prune(JSONArray tree, JSONArray names) {
        JSONArray kept = new JSONArray();
        for (int i = 0; i < tree.length(); i++) {
            JSONObject node = tree.getJSONObject(i);
            JSONArray children = node.optJSONArray("children");
            if (children == null) {
                if (indexOf(names, node.getString("name")) >= 0) {
                    kept.put(node);
                }
            } else {
                JSONArray keptChildren = prune(children, names);
                if (keptChildren.length() > 0) {
                    kept.put(new JSONObject().put("id", node.getString("id")).put("name", node.getString("name"))
                            .put("children", keptChildren));
                }
            }
        }
        return kept;
    }

    /** How many research directions and majors two users share. */
    private static int score(JSONObject a, JSONObject b) {
        int count = 0;
        for (String key : new String[] {"directions", "majors"}) {
            for (int i = 0; i < a.getJSONArray(key).length(); i++) {
                if (indexOf(b.getJSONArray(key), a.getJSONArray(key).getString(i)) >= 0) {
                    count++;
                }
            }
        }
        return count;
    }

    static int indexOf(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return i;
            }
        }
        return -1;
    }
}
