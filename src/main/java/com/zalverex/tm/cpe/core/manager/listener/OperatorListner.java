package com.zalverex.tm.cpe.core.manager.listener;

/**
 * Results of the software module's operations.
 */
public interface OperatorListner {

    void onInstallSuccess(String pkgName, String version, String downloadUrl);

    /**
     * Only install failures carry a fault code. The other failures give just the package and its
     * details.
     */
    void onInstallFailed(String pkgName, String version, String downloadUrl, int faultCode);

    void onUpdateSuccess(String pkgName, String version, String downloadUrl);

    void onUpdateFailed(String pkgName, String version, String downloadUrl);

    void onUninstallSuccess(String pkgName);

    void onUninstallFailed(String pkgName);

    void onStartSuccess(String pkgName);

    void onStartFailed(String pkgName);

    void onStopSuccess(String pkgName);

    void onStopFailed(String pkgName);
}
