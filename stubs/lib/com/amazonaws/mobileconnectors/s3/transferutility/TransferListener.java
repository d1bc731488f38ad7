// Stand-in for the AWS Android SDK class of this name, which the package registry does not serve.
package com.amazonaws.mobileconnectors.s3.transferutility;

/**
 * Stand-in for the AWS Android SDK's TransferListener (the SDK is not served by the package
 * registry here): hears a transfer's state, progress and error, on the main thread.
 */
public interface TransferListener {

    void onStateChanged(int id, TransferState state);

    void onProgressChanged(int id, long bytesCurrent, long bytesTotal);

    void onError(int id, Exception ex);
}
