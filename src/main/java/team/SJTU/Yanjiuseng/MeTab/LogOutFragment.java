/*
 * The log-out click runs its steps in order on the UI thread: it asks ECDeviceKit to log out, with
 * the kit uninitialised only later in the callback, then wipes the stored login state, then
 * replaces the whole task with the start activity.
 */
package team.SJTU.Yanjiuseng.MeTab;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.yuntongxun.kitsdk.ECDeviceKit;
import com.yuntongxun.kitsdk.listener.OnLogoutSDKListener;

import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.Welcome.AppStartActivity;

/**
 * Settings page of the me tab: logging out signs out of the IM service, clears the saved session
 * and returns to the start page, so the next start asks for a login.
 */
public class LogOutFragment extends Fragment {
    private View logOutView;//设置视图

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logOutView = inflater.inflate(R.layout.log_out, container, false);
        createBackButton();
        createLogOutButton();
        return logOutView;
    }

    public void createBackButton() {
        ImageView backBtn = (ImageView) logOutView.findViewById(R.id.button_log_out_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    public void createLogOutButton() {
        Button logOutBtn = (Button) logOutView.findViewById(R.id.button_log_out);
        logOutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //退出云通讯
                ECDeviceKit.logout(new OnLogoutSDKListener() {
                    @Override
                    public void onLogout() {
                        // Runs only when the kit reports the logout done, which may be after this
                        // fragment's activity has finished.
                        ECDeviceKit.unInitial();
                    }
                });
                //清除session与cookie，下次启动需要重新登录
                getActivity().deleteFile("session");
                // commit writes synchronously, so the cookie is gone before the next activity can
                // read it.
                getActivity().getSharedPreferences("cookieStore", Context.MODE_PRIVATE).edit().clear().commit();
                //回到启动页
                Intent intent = new Intent(getActivity(), AppStartActivity.class);
                // CLEAR_TASK together with NEW_TASK drops every activity in the task, so back from
                // the start page cannot return to screens of the old session.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                getActivity().finish();
            }
        });
    }
}
