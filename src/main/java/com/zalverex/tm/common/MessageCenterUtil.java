package com.zalverex.tm.common;

import android.content.Intent;

import com.zalverex.tm.cpe.core.CpeContext;

import sylelor.provider.SylelorStore;
import sylelor.provider.metadata.Msg;

/**
 * Talks to the message-center app.
 */
public class MessageCenterUtil {

    /**
     * Puts a message for the message center.
     */
    public static void sendMessage(CpeContext context, int category, int source, String userId, String data,
            String title, String extra) {
        Msg msg = new Msg();
        msg.mCategory = category;
        msg.mSource = source;
        msg.mUserId = userId;
        msg.mData = data;
        msg.mTitle = title;
        msg.mExtra = extra;
        // The time is taken when the message is put, in milliseconds since the epoch.
        msg.mTime = System.currentTimeMillis();
        // This runs on the calling thread, through the ContentResolver of the service's Android
        // context.
        SylelorStore.Messages.putMessage(context.getAndroidContext().getContentResolver(), msg);
    }

    /**
     * Broadcasts an action with its type and data.
     */
    public static void sendBroadcast(CpeContext context, String action, String type, String data) {
        // Receivers read the extras under the keys "type" and "data". The intent names no target,
        // so every receiver registered for the action gets it.
        Intent intent = new Intent(action);
        intent.putExtra("type", type);
        intent.putExtra("data", data);
        context.getAndroidContext().sendBroadcast(intent);
    }
}
