package com.zalverex.tm.cpe.container.upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The container's upgrade service: keeps one install listener for each package that is being
 * installed and hands it the package-added broadcast of that package.
 */
public class IUpgradeServiceImp extends BroadcastReceiver {
    private static final String TAG = "IUpgradeServiceImp";

    /**
     * The map is static, so it is shared by every receiver instance, including the one each task
     * registers. Registrations and broadcasts may come on different threads.
     */
    private static final Map<String, DefaultAppInstallListener> LISTENERS =
            new ConcurrentHashMap<String, DefaultAppInstallListener>();

    /**
     * The listener is called once, by the next package-added broadcast of packageName.
     */
    public static void registeAppInstallListener(String packageName, DefaultAppInstallListener listener) {
        // A second registration for the same package replaces the first, which then never hears
        // the broadcast.
        LISTENERS.put(packageName, listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A package-added intent carries its package as the data uri "package:name".
        if (!Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || intent.getData() == null) {
            return;
        }
        // The scheme-specific part of "package:a.b" is "a.b".
        String packageName = intent.getData().getSchemeSpecificPart();
        // Removing the listener makes it fire once. The same action also arrives when an installed
        // package is replaced.
        DefaultAppInstallListener listener = LISTENERS.remove(packageName);
        Log.i(TAG, "package added: " + packageName + ", listener " + (listener != null));
        if (listener != null) {
            listener.onAppInstalled(packageName);
        }
    }
}
