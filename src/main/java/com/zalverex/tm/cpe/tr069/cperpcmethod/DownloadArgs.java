package com.zalverex.tm.cpe.tr069.cperpcmethod;

import java.util.ArrayList;
import java.util.List;

/**
 * The arguments of Download: the text of each argument in document order (CommandKey, FileType,
 * URL, Username, Password, FileSize, TargetFileName, DelaySeconds, SuccessURL, FailureURL, then
 * the two extension fields: download path and app type), and the CommandKey.
 */
public class DownloadArgs extends CpeRpcMethodRequestArgs {
    /**
     * Arguments are looked up by position in the order above: index 0 is CommandKey, 2 is URL, 10
     * the download path, 11 the app type.
     */
    private final List<String> mArguments = new ArrayList<String>();
    private String mCommandKey = "";

    public List<String> getArguments() {
        return mArguments;
    }

    public String getCommandKey() {
        return mCommandKey;
    }

    public void setCommandKey(String commandKey) {
        mCommandKey = commandKey;
    }
}
