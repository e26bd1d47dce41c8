package com.torlaro.iptv;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The web app in a Capacitor bridge, with the native player and update
 * plugins registered.
 */
public class WebAppActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which sets up the bridge.
        registerPlugin(NativePlayerPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
