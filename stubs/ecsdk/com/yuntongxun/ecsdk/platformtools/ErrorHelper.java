/* Stand-in for the IM SDK's error helper. */
package com.yuntongxun.ecsdk.platformtools;

import com.yuntongxun.ecsdk.ECError;

public class ErrorHelper {
    public static ECError toError(int errorCode) {
        return new ECError(errorCode);
    }
}
