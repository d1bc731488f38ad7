// Stand-in for the AWS Android SDK class of this name, which the package registry does not serve.
package com.amazonaws.mobileconnectors.s3.transferutility;

/**
 * Stand-in for the AWS Android SDK's TransferState (the SDK is not served by the package registry
 * here): the states a stand-in transfer goes through.
 */
public enum TransferState {
    IN_PROGRESS,
    COMPLETED,
    CANCELED,
    FAILED
}
