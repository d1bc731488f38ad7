// Stand-in for the AWS Android SDK class of this name, which the package registry does not serve.
package com.amazonaws.auth;

/**
 * Stand-in for the AWS Android SDK's AWSCredentialsProvider (the SDK is not served by the package
 * registry here): where a client gets its credentials.
 */
public interface AWSCredentialsProvider {

    AWSCredentials getCredentials();
}
