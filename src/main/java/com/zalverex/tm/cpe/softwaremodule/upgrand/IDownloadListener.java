package com.zalverex.tm.cpe.softwaremodule.upgrand;

/**
 * Told how a DownloadTask goes.
 */
public interface IDownloadListener {

    /**
     * @param percent how much of the file has come, 100 when all of it has
     */
    void onDownloadSizeChange(int percent);

    /**
     * @param kind SoftwareModuleConstants.NET_EXCEPTION, IO_EXCEPTION or DOWNLOAD_EXCEPTION
     */
    void onDownloadException(int kind);
}
