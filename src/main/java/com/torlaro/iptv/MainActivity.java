package com.torlaro.iptv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torlaro.iptv.tv.TvActivity;
import com.torlaro.iptv.tv.UiChooser;

/**
 * The entry activity. It picks the native TV interface or the web app and
 * hands straight over to it.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent in = getIntent();

        // An explicit "ui" extra ("tv" or "web") overrides the device check.
        String uiOverride = in == null ? null : in.getStringExtra("ui");
        // "tv" forces the native interface and "web" the web app. With no extra, or any other
        // value, UiChooser decides.
        boolean nativeTv =
            "tv".equals(uiOverride) || (!"web".equals(uiOverride) && UiChooser.useNativeTv(this));

        Intent next = new Intent(this, nativeTv ? TvActivity.class : WebAppActivity.class);

        // The launching intent's action, data and extras are passed on.
        if (in != null) {
            next.setAction(in.getAction());
            next.setData(in.getData());
            if (in.getExtras() != null) next.putExtras(in.getExtras());
        }

        startActivity(next);
        // This activity finishes at once, so Back from the next screen does not return here.
        finish();

        // No transition animation for this hop.
        overridePendingTransition(0, 0);
    }
}
