/*
 * Stand-in for Firebase Cloud Messaging's message, a push service that is not served here. The
 * host side builds one with its id, sent time and data, and hands it to the service.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final String mMessageId;
    private final long mSentTime;
    private final Map<String, String> mData;

    public RemoteMessage(String messageId, long sentTime, Map<String, String> data) {
        mMessageId = messageId;
        mSentTime = sentTime;
        mData = data;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public long getSentTime() {
        return mSentTime;
    }
}
