/* Stand-in for the IM SDK's group member. */
package com.yuntongxun.ecsdk.im;

public class ECGroupMember {
    private String belong;
    private String voipAccount;

    public String getBelong() { return belong; }
    public void setBelong(String belong) { this.belong = belong; }
    public String getVoipAccount() { return voipAccount; }
    public void setVoipAccount(String voipAccount) { this.voipAccount = voipAccount; }
}
