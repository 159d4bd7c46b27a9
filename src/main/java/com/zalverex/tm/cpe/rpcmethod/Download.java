package com.zalverex.tm.cpe.rpcmethod;

import android.util.Log;

import com.zalverex.tm.cpe.core.CpeRpcMethodHandler;
import com.zalverex.tm.cpe.tr069.cperpcmethod.CpeRpcMethodRequestArgs;
import com.zalverex.tm.cpe.tr069.cperpcmethod.CpeRpcMethodResponse;
import com.zalverex.tm.cpe.tr069.cperpcmethod.DownloadArgs;
import com.zalverex.tm.cpe.tr069.cperpcmethod.DownloadResponse;

/**
 * The Download RPC method: answered at once with status 1; the download listeners get the
 * request's arguments by position and do the transfer, which they end with TransferComplete.
 */
public class Download extends CpeRpcMethodHandler {
    private static final String TAG = "Download";

    @Override
    protected CpeRpcMethodResponse handleCpeRpcMethodRequest(CpeRpcMethodRequestArgs requestArgs) {
        DownloadResponse response = new DownloadResponse();
        response.setId(requestArgs.getId());
        return response;
    }

    @Override
    protected void postHandleCpeRpcMethod(CpeRpcMethodRequestArgs requestArgs, CpeRpcMethodResponse methodResponse) {
        DownloadArgs args = (DownloadArgs) requestArgs;
        Log.d(TAG, "download " + args.getArguments());
        mContext.sendBoardCast("tr069.rpcmethod.download", args.getArguments().toArray(new String[0]),
                args.getCommandKey(), args.getId());
    }
}
