package com.zalverex.tm.cpe.container.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.zalverex.tm.cpe.container.upgrade.task.BaseUpgradeTask;

/**
 * Runs upgrade tasks, each on a thread of its own; while a task runs, the package-added broadcasts
 * reach the install listeners that IUpgradeServiceImp keeps.
 */
public class UpgradeTaskManager {
    private static final String TAG = "UpgradeTaskManager";

    private final Context mContext;

    public UpgradeTaskManager(Context context) {
        mContext = context;
    }

    /**
     * Runs the task, then whenDone, on a new thread.
     */
    public void execute(final BaseUpgradeTask task, final Runnable whenDone) {
        new Thread(TAG) {
            @Override
            public void run() {
                // The receiver is registered only while this task runs. A broadcast outside that
                // window reaches no listener, even one that is still in the map.
                IUpgradeServiceImp receiver = new IUpgradeServiceImp();
                IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
                // Package-added intents carry data, and a filter without a data scheme never
                // matches them.
                filter.addDataScheme("package");
                mContext.registerReceiver(receiver, filter);
                try {
                    task.run();
                } finally {
                    // The receiver is unregistered even when run throws. The exception then goes
                    // on, and the log and whenDone below are skipped.
                    mContext.unregisterReceiver(receiver);
                }
                Log.i(TAG, "task ended, error " + task.getErrorId() + ", installed " + task.installSuccess);
                // whenDone runs on this new thread, not on the caller's.
                whenDone.run();
            }
        }.start();
    }
}
