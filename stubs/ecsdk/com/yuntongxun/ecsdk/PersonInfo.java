/* Stand-in for the IM SDK's person info. */
package com.yuntongxun.ecsdk;

public class PersonInfo {
    public enum Sex { MALE, FEMALE }

    private final String nickName;
    private final Sex sex;
    private final String birth;

    public PersonInfo(String nickName, Sex sex, String birth) {
        this.nickName = nickName;
        this.sex = sex;
        this.birth = birth;
    }

    public String getNickName() { return nickName; }
    public Sex getSex() { return sex; }
    public String getBirth() { return birth; }
}
