package com.zalverex.tm.cpe.container.upgrade;

import com.zalverex.tm.cpe.container.upgrade.task.UpgradeTask;

/**
 * Ends an upgrade task's wait for its install when the package has been added.
 */
public class DefaultAppInstallListener {

    private final UpgradeTask mTask;

    public DefaultAppInstallListener(UpgradeTask task) {
        mTask = task;
    }

    /**
     * The package has been added: the install succeeded.
     */
    public void onAppInstalled(String packageName) {
        // Both flags are set before the notify, so a task woken by it already sees installSuccess
        // as true.
        mTask.installSuccess = true;
        mTask.mIsWait = false;
        // notify needs the task's monitor, so the waiting side must wait on the same task object.
        synchronized (mTask) {
            mTask.notify();
        }
    }
}
