/*
 * Runs an ApiCall on whatever thread executes this runnable and hands the outcome to the main
 * thread as a UiResultRunnable. A returned String goes with successCallback as kind 0, and any
 * Exception goes with errorCallback as kind 1. requestId is passed unchanged so the UI side can
 * drop outcomes of superseded requests.
 */
package app.core.util;

import app.norlanor.FlowActivity;

import java.util.function.Consumer;

/**
 * Runs a blocking API call off the main thread and posts the result or the error back to the
 * activity via {@link UiResultRunnable}.
 */
public final class BackgroundTaskRunnable implements Runnable {

    public final FlowActivity activity;
    public final ApiClient apiClient;
    public final ApiCall loader;
    public final long requestId;
    public final Consumer successCallback;
    public final Runnable errorCallback;

    public BackgroundTaskRunnable(
            FlowActivity activity,
            ApiClient apiClient,
            ApiCall loader,
            long requestId,
            Consumer successCallback,
            Runnable errorCallback) {
        this.activity = activity;
        this.apiClient = apiClient;
        this.loader = loader;
        this.requestId = requestId;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    @Override
    public final void run() {
        try {
            // This call sits inside the same try as the loader, so if it throws, the loader never
            // runs and the error path is taken.
            apiClient.bootstrapProfile("");
            String result = loader.call(apiClient);
            // Kind 0 makes UiResultRunnable cast the callback to Consumer and call it without a
            // null check, so successCallback must be non-null.
            activity.runOnUiThread(new UiResultRunnable(activity, requestId, successCallback, result, 0));
        } catch (Exception e) {
            // Kind 1 casts the result to Exception and runs errorCallback only if it is non-null,
            // so a null errorCallback still shows the error.
            activity.runOnUiThread(new UiResultRunnable(activity, requestId, errorCallback, e, 1));
        }
    }
}
