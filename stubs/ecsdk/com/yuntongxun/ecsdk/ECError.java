/* Stand-in for the IM SDK's error value (the SDK is not served by any registry). */
package com.yuntongxun.ecsdk;

public class ECError {
    public int errorCode;

    public ECError(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ECError{errorCode=" + errorCode + "}";
    }
}
