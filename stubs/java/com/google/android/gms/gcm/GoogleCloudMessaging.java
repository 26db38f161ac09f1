/*
 * Stand-in for Google Play services' GoogleCloudMessaging (GCM, a Play services part that is not
 * served, and a messaging host that can't be had here). register hands out this device's
 * registration id for the app and its sender ids, the same one each time for the same pair.
 * Messages reach the app as GCM's do, through the RECEIVE broadcast: Device.push sends it.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /** Registers the app for messages from the senders; a blank sender id is refused. */
    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].trim().isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String key = context.getPackageName() + ":" + String.join(",", senderIds);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
