/*
 * Builds a one-screen game in code and passes its lifecycle and buttons on to HUCNSdk. onCreate
 * lays out a status line and three buttons, then starts the SDK login with this activity as both
 * host and listener. onResume and onStop report foreground and background to the SDK, and the
 * listener callbacks rewrite the status line or close the activity.
 */
package cn.selrilor.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.sdk.HUCNSDkListener;
import cn.selrilor.sdk.HUCNSdk;

/**
 * The example game: the host's part only. It logs in through the SDK when it starts, tells the SDK
 * when it goes to the front or the back, and has buttons for entering a server, recharging and exiting.
 */
public class ExampleGameActivity extends Activity implements HUCNSDkListener {

    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        status.setText("未登录");
        layout.addView(status);
        addButton(layout, "进入服务器", v -> HUCNSdk.getInstance().ServerLogin(1));
        addButton(layout, "充值", v -> HUCNSdk.getInstance().Recharge("1"));
        // The exit call gets a Handler on the main looper, so any message the SDK sends to it
        // finishes the activity on the UI thread; returning true marks the message as handled.
        addButton(layout, "退出游戏", v -> HUCNSdk.getInstance().GameExit(new Handler(Looper.getMainLooper(), msg -> {
            finish();
            return true;
        })));
        setContentView(layout);
        // Login comes last, once status exists and the layout is shown, because LoginSuccess and
        // cancelLogin write into status.
        HUCNSdk.Login(this, this);
    }

    private void addButton(LinearLayout layout, String text, View.OnClickListener l) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(l);
        layout.addView(button);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HUCNSdk.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        HUCNSdk.onStop(this);
    }

    @Override
    public void LoginSuccess(String userId, String sign, String timestamp) {
        status.setText("已登录：" + userId);
    }

    @Override
    public void exitApp() {
        finish();
    }

    @Override
    public void cancelLogin() {
        status.setText("未登录（取消了登录）");
    }
}
