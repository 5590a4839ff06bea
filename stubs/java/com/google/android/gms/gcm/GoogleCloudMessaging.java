// Stand-in for Google Play services' GCM client: the real one needs Play services on a device and
// Google's servers. register hands out a made-up token ("gcm-token-<n>"), the same one for every
// call in a process; getMessageType reads an intent as the real one does.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final AtomicInteger tokensIssued = new AtomicInteger();
    private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();
    private static String token;

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (token == null) {
            token = "gcm-token-" + tokensIssued.incrementAndGet();
        }
        return token;
    }

    /** A GCM push arrives with action RECEIVE; without a message_type extra it is a message. */
    public String getMessageType(Intent intent) {
        if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
