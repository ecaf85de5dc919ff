/* Stand-in for the IM SDK's marker of request listeners. */
package com.yuntongxun.ecsdk.core;

public interface RequestListener {
}
