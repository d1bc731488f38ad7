// Stand-in for the AWS Android SDK class of this name, which the package registry does not serve.
package com.amazonaws.auth;

/**
 * Stand-in for the AWS Android SDK's AWSCredentials (the SDK is not served by the package registry
 * here): an access key and its secret.
 */
public interface AWSCredentials {

    String getAWSAccessKeyId();

    String getAWSSecretKey();
}
