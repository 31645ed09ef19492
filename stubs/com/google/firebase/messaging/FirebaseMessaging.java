/*
 * Stand-in for the Firebase Cloud Messaging client. The FCM service and the Google Play services
 * it needs can't be had here, so this does the client's part alone: it keeps this device's set of
 * subscribed topics and logs, at each change, what changed and the set as it now stands.
 * Only the members that Settings2Activity calls.
 */
package com.google.firebase.messaging;

import android.util.Log;

import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new TreeSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Returns void and adds the topic at once; Firebase's returns a Task that completes
     * asynchronously.
     */
    public void subscribeToTopic(String topic) {
        topics.add(topic);
        Log.i(TAG, "subscribed to " + topic + "; topics: " + topics);
    }

    public void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        Log.i(TAG, "unsubscribed from " + topic + "; topics: " + topics);
    }
}
