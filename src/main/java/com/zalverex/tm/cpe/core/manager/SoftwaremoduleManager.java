package com.zalverex.tm.cpe.core.manager;

import com.zalverex.tm.cpe.core.manager.listener.OperatorListner;

/**
 * Installs, updates, uninstalls, starts and stops apps.
 */
public interface SoftwaremoduleManager {

    /**
     * Results come back through the listener rather than as a return value. install reports to
     * onInstallSuccess or onInstallFailed.
     */
    void install(String pkgName, String version, String downloadUrl, int installType, boolean runImmediately,
            boolean bootStart, OperatorListner listener);

    void update(String pkgName, String version, String downloadUrl, int installType, boolean runImmediately,
            boolean bootStart, OperatorListner listener);

    void uninstall(String pkgName, int uninstallType, OperatorListner listener);

    void start(String pkgName, OperatorListner listener);

    void stop(String pkgName, OperatorListner listener);

    void executeCmd(String action, OperatorListner listener);
}
