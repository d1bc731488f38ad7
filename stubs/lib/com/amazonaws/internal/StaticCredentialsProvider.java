// Stand-in for the AWS Android SDK class of this name, which the package registry does not serve.
package com.amazonaws.internal;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;

/**
 * Stand-in for the AWS Android SDK's StaticCredentialsProvider (the SDK is not served by the
 * package registry here): always the same credentials.
 */
public class StaticCredentialsProvider implements AWSCredentialsProvider {

    private final AWSCredentials credentials;

    public StaticCredentialsProvider(AWSCredentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public AWSCredentials getCredentials() {
        return credentials;
    }
}
