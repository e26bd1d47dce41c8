/*
 * Bridges the web app to PlayerActivity. play checks and trims the address, packs the call's
 * options into intent extras and starts the player for a result. playerClosed turns the extras the
 * player returns into the call's answer, so the call stays open until the player activity
 * finishes. While the player runs, its reportProgress calls reach the most recently loaded plugin
 * through the static weak reference that load sets, and go out as progress events.
 */
package com.torlaro.iptv;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.ref.WeakReference;

/**
 * Opens the native full-screen player and reports back when it closes.
 */
@CapacitorPlugin(name = "NativePlayer")
public class NativePlayerPlugin extends Plugin {
    // A weak reference, so progress reported while no plugin is around is
    // simply dropped.
    private static WeakReference<NativePlayerPlugin> current = new WeakReference<>(null);

    @Override
    public void load() {
        // Each load replaces the reference, so progress events go to the latest plugin instance.
        current = new WeakReference<>(this);
    }

    /** Called by the player; safe to call with nobody listening. */
    static void reportProgress(long positionMs, long durationMs) {
        NativePlayerPlugin plugin = current.get();
        if (plugin == null) return;
        JSObject event = new JSObject();
        event.put("positionMs", positionMs);
        event.put("durationMs", durationMs);
        plugin.notifyListeners("progress", event);
    }

    @PluginMethod
    public void play(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.trim().isEmpty()) {
            call.reject("No stream address to play.");
            return;
        }

        Double startMs = call.getDouble("startPositionMs");
        Intent intent = new Intent(getContext(), PlayerActivity.class);
        intent.putExtra(PlayerActivity.EXTRA_URL, url.trim());
        intent.putExtra(PlayerActivity.EXTRA_TITLE, call.getString("title", ""));
        intent.putExtra(PlayerActivity.EXTRA_SUBTITLE, call.getString("subtitle", ""));
        // A missing start position becomes 0, and longValue truncates any fractional milliseconds
        // in the JavaScript number.
        intent.putExtra(PlayerActivity.EXTRA_START_MS, startMs == null ? 0L : startMs.longValue());
        intent.putExtra(PlayerActivity.EXTRA_USER_AGENT, call.getString("userAgent"));

        startActivityForResult(call, intent, "playerClosed");
    }

    @ActivityCallback
    private void playerClosed(PluginCall call, ActivityResult result) {
        // With no saved call there is nothing to resolve, so the result is ignored.
        if (call == null) return;

        Intent data = result.getData();
        JSObject out = new JSObject();
        // The call resolves even when playback stopped on an error; the error
        // travels in the result.
        out.put("positionMs", data == null ? 0L : data.getLongExtra(PlayerActivity.RESULT_POSITION_MS, 0));
        out.put("durationMs", data == null ? 0L : data.getLongExtra(PlayerActivity.RESULT_DURATION_MS, 0));
        out.put("ended", data != null && data.getBooleanExtra(PlayerActivity.RESULT_ENDED, false));
        String error = data == null ? null : data.getStringExtra(PlayerActivity.RESULT_ERROR);
        // The error key is only present when the player recorded an error.
        if (error != null) out.put("error", error);
        call.resolve(out);
    }
}
