/* Stand-in for the IM SDK's chat manager: keeps the signed-in user's person info. */
package com.yuntongxun.ecsdk;

import com.yuntongxun.ecsdk.platformtools.ECHandlerHelper;

public class ECChatManager {
    public interface OnSetPersonInfoListener {
        void onSetPersonInfoComplete(ECError error, int version);
    }

    private PersonInfo personInfo;
    private int version;

    public void setPersonInfo(String nickName, PersonInfo.Sex sex, String birth, final OnSetPersonInfoListener listener) {
        personInfo = new PersonInfo(nickName, sex, birth);
        final int current = ++version;
        ECHandlerHelper.postRunnOnUI(new Runnable() {
            @Override
            public void run() {
                listener.onSetPersonInfoComplete(new ECError(200), current);
            }
        });
    }

    public PersonInfo getPersonInfo() {
        return personInfo;
    }
}
