/* Part of the back end stand-in (see Server.java): endpoints written from the app code that calls them. */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The back end's endpoints for fund search, a fund's details, claiming a fund and the user's
 * claimed funds. Funds are the seed's "funds"; a user's claims are the fund ids in its "claimedFunds".
 */
class FundApi {
    /** Funds a search answers at once; the next page starts after the fundId it is given. */
    static final int PAGE = 10;

    private Server server;

    void register(Server server) {
        this.server = server;
        server.on("searchFund", true, r -> search(r));
        server.on("getFundDetail", true, r -> {
            JSONObject fund = fund(r.param("fundId"));
            return fund == null ? Server.reply("fail") : Server.success(fund);
        });
        server.on("claimFund", true, r -> claim(r));
        server.on("getMyFundList", true, r -> {
            JSONArray claimed = claims(r.user);
            JSONArray list = new JSONArray();
            for (int i = 0; i < claimed.length(); i++) {
                JSONObject fund = fund(claimed.getString(i));
                if (fund != null) {
                    list.put(brief(fund));
                }
            }
            return Server.success(list);
        });
    }

    /** The funds matching every condition given (keyword, majorId, workingPlace, year), a page at a time. */
    private JSONObject search(Server.Request r) {
        String keyword = r.param("keyword") == null ? "" : r.param("keyword");
        String place = r.param("workingPlace");
        String year = r.param("year");
        JSONObject major = r.param("majorId") == null ? null : major(server.data.getJSONArray("majors"), r.param("majorId"));
        boolean started = r.param("fundId") == null;
        JSONArray funds = server.data.getJSONArray("funds");
        JSONArray page = new JSONArray();
        for (int i = 0; i < funds.length() && page.length() < PAGE; i++) {
            JSONObject fund = funds.getJSONObject(i);
            if (!started) {
                started = fund.getString("id").equals(r.param("fundId"));
                continue;
            }
            if ((fund.getString("keyword").contains(keyword) || fund.getString("projectName").contains(keyword))
                    && (place == null || fund.getString("workingPlace").contains(place))
                    && (year == null || fund.get("year").toString().equals(year))
                    && (r.param("majorId") == null || major != null && covers(major, fund.getString("major")))) {
                page.put(brief(fund));
            }
        }
        return Server.success(page);
    }

    /** type "1" claims the fund for the user, "0" cancels the claim. */
    private JSONObject claim(Server.Request r) {
        String id = r.param("fundId");
        String type = r.param("type");
        if (fund(id) == null || !("1".equals(type) || "0".equals(type))) {
            return Server.reply("fail");
        }
        JSONObject user = server.user(r.user);
        JSONArray claimed = claims(r.user);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < claimed.length(); i++) {
            if (!claimed.getString(i).equals(id)) {
                kept.put(claimed.getString(i));
            }
        }
        if (type.equals("1")) {
            kept.put(id);
        }
        user.put("claimedFunds", kept);
        return Server.reply("success");
    }

    private JSONArray claims(String phone) {
        JSONObject user = server.user(phone);
        return user.has("claimedFunds") ? user.getJSONArray("claimedFunds") : new JSONArray();
    }

    private JSONObject fund(String id) {
        JSONArray funds = server.data.getJSONArray("funds");
        for (int i = 0; i < funds.length(); i++) {
            if (funds.getJSONObject(i).getString("id").equals(id)) {
                return funds.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject brief(JSONObject fund) {
        return new JSONObject().put("id", fund.get("id")).put("person", fund.get("person"))
                .put("projectName", fund.get("projectName"));
    }

    /** The node of the majors tree with that id, or null. */
    private static JSONObject major(JSONArray nodes, String id) {
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            if (node.get("id").toString().equals(id)) {
                return node;
            }
            JSONObject found = node.has("children") ? major(node.getJSONArray("children"), id) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** True when the major is the node's name or the name of one below it. */
    private static boolean covers(JSONObject node, String major) {
        if (node.getString("name").equals(major)) {
            return true;
        }
        JSONArray children = node.has("children") ? node.getJSONArray("children") : new JSONArray();
        for (int i = 0; i < children.length(); i++) {
            if (covers(children.getJSONObject(i), major)) {
                return true;
            }
        }
        return false;
    }
}
