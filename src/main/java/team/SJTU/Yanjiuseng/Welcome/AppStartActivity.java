/*
 * Start screen with two buttons from app_start: login opens LoginActivity and register opens
 * RegisterActivity.
 */
package team.SJTU.Yanjiuseng.Welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import team.SJTU.Yanjiuseng.R;

/**
 * 初始页面：未登录时由启动页打开，通向登录与注册
 */
public class AppStartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or both lookups return null.
        setContentView(R.layout.app_start);

        findViewById(R.id.app_start_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish is never called, so this screen stays on the back stack and Back from
                // login or register returns here.
                startActivity(new Intent(AppStartActivity.this, LoginActivity.class));
            }
        });
        findViewById(R.id.app_start_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AppStartActivity.this, RegisterActivity.class));
            }
        });
    }
}
