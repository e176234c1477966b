/*
 * Stand-in for the OneSignal push-notification SDK, which cannot be had here.
 * It keeps what the app sets and sends nothing: only the members MainActivity calls.
 */
package com.onesignal;

import android.content.Context;

public class OneSignal {
    public enum OSInFocusDisplayOption { Notification }

    static Builder builder;
    static boolean locationShared = true;

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static void setLocationShared(boolean enable) {
        locationShared = enable;
    }

    public static class Builder {
        final Context context;
        OSInFocusDisplayOption displayOption;
        boolean unsubscribeWhenNotificationsAreDisabled;

        Builder(Context context) {
            this.context = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            this.displayOption = displayOption;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            unsubscribeWhenNotificationsAreDisabled = set;
            return this;
        }

        public void init() {
            builder = this;
        }
    }
}
