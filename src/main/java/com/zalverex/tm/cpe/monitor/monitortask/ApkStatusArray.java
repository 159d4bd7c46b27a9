package com.zalverex.tm.cpe.monitor.monitortask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The status of the apps the user installed, as taken at one moment; kept in a file between boots.
 */
public class ApkStatusArray implements Serializable {
    /**
     * Saved files load only while this value and the field layout still match them.
     */
    private static final long serialVersionUID = 1L;

    /**
     * One app: its package, its version and whether its process was running.
     */
    static class ApkStatus implements Serializable {
        private static final long serialVersionUID = 1L;

        final String mPackageName;
        final String mVersionName;
        final boolean mRunning;

        ApkStatus(String packageName, String versionName, boolean running) {
            mPackageName = packageName;
            mVersionName = versionName;
            mRunning = running;
        }
    }

    private final ArrayList<ApkStatus> mApkStatus = new ArrayList<ApkStatus>();

    void add(ApkStatus status) {
        mApkStatus.add(status);
    }

    List<ApkStatus> getApkStatus() {
        // Returns the list itself, so changes through it change this object.
        return mApkStatus;
    }
}
