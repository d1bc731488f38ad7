// Stand-in for the AWS Android SDK class of this name, which the package registry does not serve.
package com.amazonaws.services.s3;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Stand-in for the AWS Android SDK's AmazonS3Client (the SDK is not served by the package registry
 * here): knows the storage endpoint and gives path-style object URLs, endpoint/bucket/key, for
 * TransferUtility to upload to. Requests are not signed, so the credentials go unused; the
 * endpoint must be set, as no default host is known.
 */
public class AmazonS3Client {

    private final ClientConfiguration clientConfiguration;
    private String endpoint;

    public AmazonS3Client(AWSCredentialsProvider credentialsProvider, Region region, ClientConfiguration clientConfiguration) {
        this.clientConfiguration = clientConfiguration;
    }

    /** "https://host", or a bare host, which then takes https. */
    public void setEndpoint(String endpoint) {
        String url = endpoint.contains("://") ? endpoint : "https://" + endpoint;
        this.endpoint = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public URL getUrl(String bucketName, String key) {
        if (endpoint == null) throw new IllegalStateException("No endpoint set");
        try {
            return new URL(endpoint + "/" + bucketName + "/" + key);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public ClientConfiguration getClientConfiguration() {
        return clientConfiguration;
    }
}
