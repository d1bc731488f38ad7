// Stand-in for the AWS Android SDK class of this name, which the package registry does not serve.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AWS Android SDK's TransferObserver (the SDK is not served by the package
 * registry here): one transfer, passing its reports to the listener on the main thread until
 * cleanTransferListener is called.
 */
public class TransferObserver {

    private final int id;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile TransferListener listener;
    volatile boolean cancelled;

    TransferObserver(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }

    public void cleanTransferListener() {
        listener = null;
    }

    void reportState(TransferState state) {
        // The listener is looked up when the report runs, so one removed meanwhile hears nothing.
        mainHandler.post(() -> {
            TransferListener l = listener;
            if (l != null) l.onStateChanged(id, state);
        });
    }

    void reportProgress(long bytesCurrent, long bytesTotal) {
        mainHandler.post(() -> {
            TransferListener l = listener;
            if (l != null) l.onProgressChanged(id, bytesCurrent, bytesTotal);
        });
    }

    void reportError(Exception ex) {
        mainHandler.post(() -> {
            TransferListener l = listener;
            if (l != null) l.onError(id, ex);
        });
    }
}
