package sylelor.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.Settings;

import sylelor.provider.metadata.Msg;

/**
 * The sylelor settings and the message-center store.
 */
public final class SylelorStore {

    /**
     * Global device settings, kept in the platform's Settings.Global.
     */
    public static final class Global {
        /**
         * Reads straight from Settings.Global, which gives null for a name that was never set.
         */
        public static String getString(ContentResolver resolver, String name) {
            return Settings.Global.getString(resolver, name);
        }

        public static boolean putString(ContentResolver resolver, String name, String value) {
            return Settings.Global.putString(resolver, name, value);
        }
    }

    /**
     * Messages for the message-center app.
     */
    public static final class Messages {
        /**
         * The message-center provider's table. Tests find inserted messages by comparing against
         * this URI.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://sylelor.provider.messages/message");

        /**
         * Copies every Msg field under its column name, nulls included. Returns what
         * ContentResolver.insert gives, which can be null when the provider refuses the row.
         */
        public static Uri putMessage(ContentResolver resolver, Msg msg) {
            ContentValues values = new ContentValues();
            values.put("title", msg.mTitle);
            values.put("user_id", msg.mUserId);
            values.put("source", msg.mSource);
            values.put("category", msg.mCategory);
            values.put("extra", msg.mExtra);
            values.put("data", msg.mData);
            values.put("img_url", msg.mImgUrl);
            values.put("time", msg.mTime);
            return resolver.insert(CONTENT_URI, values);
        }
    }
}
