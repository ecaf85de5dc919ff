/*
 * Declares the paged group queries: queryCommand starts one, and the page methods feed each
 * received JSON array back until QueryCallback reports the end.
 */
package com.yuntongxun.ecsdk.core.group;

import com.yuntongxun.ecsdk.core.RequestListener;

/**
 * 分页查询群组与群成员的接口：请求类型26为用户已加入的群组，27为群成员.
 */
public interface GroupQueryApi {
    /**
     * These are the requestType values that queryCommand takes.
     */
    int QUERY_OWN_GROUPS = 26;
    int QUERY_GROUP_MEMBERS = 27;

    /** 一次查询（全部分页）结束后回调. */
    interface QueryCallback {
        void onQueryFinished(GroupQueryApi api);
    }

    /** 从第一页开始一次查询，结果交给listener. */
    void queryCommand(int requestType, String groupId, RequestListener listener);

    /** 收到一页用户群组，page为该页的JSON数组. */
    boolean queryOwnGroups(int errorCode, String page);

    /** 收到群groupId的一页成员，page为该页的JSON数组. */
    boolean queryGroupMembers(int errorCode, String groupId, String page);

    void release();
}
