/* Stand-in for the IM SDK's login parameters' kinds. */
package com.yuntongxun.ecsdk;

public class ECInitParams {
    public enum LoginMode { AUTO, FORCE_LOGIN }

    public enum LoginAuthType { NORMAL_AUTH, PASSWORD_AUTH }
}
