package com.zalverex.tm.cpe.monitor.monitortask;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.zalverex.tm.cpe.core.CpeContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the status of the apps the user installed and keeps it in a file of the CPE between boots.
 */
public class UserBehavioMonitorTask {
    private static final String TAG = "UserBehavioMonitorTask";
    private static final String APK_STATUS_FILE = "apk_status.ser";

    /**
     * The installed apps that are not part of the system image, each with its version and whether
     * one of its processes is running.
     */
    public static ApkStatusArray getApkStatus(Context context) {
        Set<String> running = new HashSet<String>();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pkgList != null) {
                    for (String pkg : process.pkgList) {
                        running.add(pkg);
                    }
                }
                running.add(process.processName);
            }
        }

        ApkStatusArray array = new ApkStatusArray();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            if (info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            array.add(new ApkStatusArray.ApkStatus(info.packageName, info.versionName,
                    running.contains(info.packageName)));
        }
        return array;
    }

    private static File getFile(CpeContext context) {
        return new File(context.getAndroidContext().getFilesDir(), APK_STATUS_FILE);
    }

    /**
     * Writes the status to the CPE's file, in place of the one kept before.
     */
    public static void serializableToFile(ApkStatusArray apkStatusArray, CpeContext context) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile(context)))) {
            out.writeObject(apkStatusArray);
        } catch (IOException e) {
            Log.e(TAG, "app status not kept: " + e.getMessage());
        }
    }

    /**
     * The status kept in the CPE's file, null when there is none or it cannot be read.
     */
    public static ApkStatusArray deSerializableFromFile(CpeContext context) {
        File file = getFile(context);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (ApkStatusArray) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            Log.e(TAG, "app status not read: " + e.getMessage());
            return null;
        }
    }

    /**
     * [{"packageName":..,"versionName":..,"running":..},...], null when there is no app status.
     */
    public static JSONArray parseToJsonArray(ApkStatusArray apkStatusArray) {
        if (apkStatusArray == null || apkStatusArray.getApkStatus().isEmpty()) {
            return null;
        }
        JSONArray array = new JSONArray();
        try {
            for (ApkStatusArray.ApkStatus status : apkStatusArray.getApkStatus()) {
                JSONObject object = new JSONObject();
                object.put("packageName", status.mPackageName);
                object.put("versionName", status.mVersionName == null ? "" : status.mVersionName);
                object.put("running", status.mRunning);
                array.put(object);
            }
        } catch (JSONException e) {
            Log.e(TAG, "app status not in JSON: " + e.getMessage());
            return null;
        }
        return array;
    }
}
