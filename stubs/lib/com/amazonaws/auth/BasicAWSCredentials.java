// Stand-in for the AWS Android SDK class of this name, which the package registry does not serve.
package com.amazonaws.auth;

/**
 * Stand-in for the AWS Android SDK's BasicAWSCredentials (the SDK is not served by the package
 * registry here): fixed credentials.
 */
public class BasicAWSCredentials implements AWSCredentials {

    private final String accessKey;
    private final String secretKey;

    public BasicAWSCredentials(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    @Override
    public String getAWSAccessKeyId() {
        return accessKey;
    }

    @Override
    public String getAWSSecretKey() {
        return secretKey;
    }
}
