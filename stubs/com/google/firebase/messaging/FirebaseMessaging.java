// Stand-in for Firebase Cloud Messaging's client (the real one needs Google Play services): one
// token, made when first needed, and the topics that token is subscribed to.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;
    private final Set<String> topics = new HashSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Nothing starts on its own here, so there is no automatic token to turn on or off. */
    public void setAutoInitEnabled(boolean enabled) {}

    public synchronized Task<String> getToken() {
        if (token == null) token = UUID.randomUUID().toString();
        return Task.done(token);
    }

    /** Drops the token and with it every topic subscription. */
    public synchronized Task<Void> deleteToken() {
        token = null;
        topics.clear();
        return Task.done(null);
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        if (!valid(topic)) return Task.failed(new IllegalArgumentException("Invalid topic name: " + topic));
        getToken();
        topics.add(topic);
        return Task.done(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        if (!valid(topic)) return Task.failed(new IllegalArgumentException("Invalid topic name: " + topic));
        topics.remove(topic);
        return Task.done(null);
    }

    /** The names FCM accepts: letters, digits and -_.~% only. */
    private static boolean valid(String topic) {
        return topic != null && topic.matches("[a-zA-Z0-9-_.~%]{1,900}");
    }
}
