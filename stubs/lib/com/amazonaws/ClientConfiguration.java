// Stand-in for the AWS Android SDK class of this name, which the package registry does not serve.
package com.amazonaws;

/**
 * Stand-in for the AWS Android SDK's ClientConfiguration (the SDK is not served by the package
 * registry here): the connect and socket timeouts, in milliseconds, of the stand-in S3 uploads.
 */
public class ClientConfiguration {

    private int connectionTimeout = 15000;
    private int socketTimeout = 15000;

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }
}
