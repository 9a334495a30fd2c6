package com.sellerel.mscriptslibrary.data;

/**
 * Receives the answer of a service call: the response text, or a failure message.
 */
public interface ServiceCallbackListener {
    void onResponse(String response);

    void onFailure(String message);
}
