package com.torlaro.iptv;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
    /** Does the OS currently allow this app to install other apks? */
    @PluginMethod
    public void canInstall(PluginCall call) {
        JSObject result = new JSObject();
        result.put("allowed", UpdateInstaller.installAllowed(getContext()));
        call.resolve(result);
    }

    /** Open the system screen where this app gets to install others. */
    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        try {
            UpdateInstaller.openInstallSettings(getContext());
            call.resolve();
        } catch (RuntimeException e) {
            // Any runtime failure to open the screen is reported as the setting being absent.
            call.reject("This device has no setting to allow installing apps.");
        }
    }

    /**
     * Download {@code url}, check {@code sha256}, and hand the file to the
     * system installer. Progress arrives as {@code progress} events with a
     * {@code percent} field; the result resolves once the installer has
     * opened, not once it has finished.
     */
    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        String url = call.getString("url");
        String sha256 = call.getString("sha256");
        Double sizeField = call.getDouble("size");

        // Only https addresses and a 64-digit hex checksum are accepted.
        if (url == null || !url.startsWith("https://") || sha256 == null
                || !sha256.matches("(?i)[0-9a-f]{64}")) {
            call.reject("The update is missing its address or checksum.");
            return;
        }

        if (!UpdateInstaller.installAllowed(getContext())) {
            // Installing from an unknown source is switched off.
            JSObject result = new JSObject();
            // This resolves rather than rejects, so the web side can tell it apart from a failure
            // and offer openInstallSettings.
            result.put("status", "needs-permission");
            call.resolve(result);
            return;
        }

        // A missing size is passed as 0, and a fractional one is cut, so 1234.9 becomes 1234.
        long expectedSize = sizeField == null ? 0 : sizeField.longValue();

        // Download off the bridge thread.
        new Thread(() -> {
            try {
                File apk = UpdateInstaller.download(getContext(), url, sha256, expectedSize,
                    percent -> {
                        JSObject event = new JSObject();
                        event.put("percent", percent);
                        notifyListeners("progress", event);
                    });
                UpdateInstaller.openInstaller(getContext(), apk);
                JSObject result = new JSObject();
                result.put("status", "installing");
                // This resolves from the worker thread, after openInstaller returns.
                call.resolve(result);
            } catch (Exception e) {
                // An exception without a message still rejects, with a generic text.
                call.reject(
                    e.getMessage() == null ? "The update could not be downloaded." : e.getMessage());
            }
        }, "app-update").start();
    }
}
