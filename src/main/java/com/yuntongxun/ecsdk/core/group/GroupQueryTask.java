/*
 * Holds the shared state of one paged query: the items parsed so far, the cursor for the next page
 * and whether one is expected. Subclasses supply parse and idOf and override the matching query
 * method; addPage drives both.
 */
package com.yuntongxun.ecsdk.core.group;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 一种分页查询的状态：已收到的结果、最后一条的id（下一页的游标）与是否还有下一页.
 */
abstract class GroupQueryTask {
    /** 每页条数，与GroupQueryManager请求的一致. */
    static final int PAGE_SIZE = 50;

    private final List<Object> results = new ArrayList<Object>();
    private String lastId;
    private boolean hasMore = true;

    String getLastId() {
        return lastId;
    }

    boolean hasMore() {
        return hasMore;
    }

    List<?> getResults() {
        return results;
    }

    /** 回到第一页，丢弃已收到的结果. */
    void reset() {
        results.clear();
        lastId = null;
        hasMore = true;
    }

    void release() {
        reset();
    }

    /**
     * Both query forms return false unless a subclass overrides the one that fits its request.
     */
    boolean query(String page) {
        return false;
    }

    boolean query(String groupId, String page) {
        return false;
    }

    /** 解析一页的一条. */
    abstract Object parse(JSONObject item) throws JSONException;

    /** 该条的id，作为下一页的游标. */
    abstract String idOf(Object item);

    /** 接收一页：追加结果、移动游标；不足一页说明没有更多. 无法解析时返回false，状态不变. */
    boolean addPage(String page) {
        if (page == null) {
            return false;
        }
        // Items are parsed into a temporary list first, so a JSONException on any item leaves
        // results, lastId and hasMore unchanged.
        List<Object> items = new ArrayList<Object>();
        try {
            JSONArray array = new JSONArray(page);
            for (int i = 0; i < array.length(); i++) {
                items.add(parse(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            return false;
        }
        results.addAll(items);
        // An empty page keeps the previous cursor rather than clearing it.
        if (!items.isEmpty()) {
            lastId = idOf(items.get(items.size() - 1));
        }
        // A full page of 50 items means another may follow; 49 or 0 ends the query.
        hasMore = items.size() >= PAGE_SIZE;
        return true;
    }
}
