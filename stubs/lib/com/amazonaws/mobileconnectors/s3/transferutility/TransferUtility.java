// Stand-in for the AWS Android SDK class of this name, which the package registry does not serve.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the AWS Android SDK's TransferUtility (the SDK is not served by the package registry
 * here): uploads a file with one HTTP PUT to the client's endpoint/bucket/key on a background
 * thread, reporting IN_PROGRESS, progress, then COMPLETED, or the error and FAILED, or CANCELED.
 */
public class TransferUtility {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final int BUFFER_SIZE = 8192;

    private final AmazonS3Client s3;
    private final Map<Integer, TransferObserver> transfers = new ConcurrentHashMap<>();

    private TransferUtility(AmazonS3Client s3) {
        this.s3 = s3;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private AmazonS3Client s3;

        /** The SDK keeps it for its transfer records; the stand-in keeps none. */
        public Builder context(Context context) {
            return this;
        }

        public Builder s3Client(AmazonS3Client s3) {
            this.s3 = s3;
            return this;
        }

        public TransferUtility build() {
            if (s3 == null) throw new IllegalArgumentException("AmazonS3 client is required");
            return new TransferUtility(s3);
        }
    }

    public TransferObserver upload(String bucket, String key, File file, CannedAccessControlList cannedAcl) {
        TransferObserver observer = new TransferObserver(NEXT_ID.getAndIncrement());
        transfers.put(observer.getId(), observer);
        new Thread(() -> put(observer, bucket, key, file, cannedAcl)).start();
        return observer;
    }

    /** Stops the transfer; false when it is not running. */
    public boolean cancel(int id) {
        TransferObserver observer = transfers.get(id);
        if (observer == null) return false;
        observer.cancelled = true;
        return true;
    }

    private void put(TransferObserver observer, String bucket, String key, File file, CannedAccessControlList cannedAcl) {
        observer.reportState(TransferState.IN_PROGRESS);
        HttpURLConnection connection = null;
        try {
            long total = file.length();
            ClientConfiguration config = s3.getClientConfiguration();
            connection = (HttpURLConnection) s3.getUrl(bucket, key).openConnection();
            connection.setConnectTimeout(config.getConnectionTimeout());
            connection.setReadTimeout(config.getSocketTimeout());
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(total);
            String type = URLConnection.guessContentTypeFromName(file.getName());
            connection.setRequestProperty("Content-Type", type != null ? type : "application/octet-stream");
            connection.setRequestProperty("x-amz-acl", cannedAcl.toString());
            try (InputStream input = new FileInputStream(file); OutputStream output = connection.getOutputStream()) {
                byte[] buffer = new byte[BUFFER_SIZE];
                long sent = 0;
                long reportedPercent = -1;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (observer.cancelled) throw new IOException("Upload of " + key + " cancelled");
                    output.write(buffer, 0, count);
                    sent += count;
                    // One report per whole percent keeps the main thread from flooding.
                    long percent = sent * 100 / total;
                    if (percent != reportedPercent) {
                        reportedPercent = percent;
                        observer.reportProgress(sent, total);
                    }
                }
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) throw new IOException("Upload of " + key + " failed with HTTP " + code);
            observer.reportProgress(total, total);
            observer.reportState(TransferState.COMPLETED);
        } catch (Exception e) {
            if (observer.cancelled) {
                observer.reportState(TransferState.CANCELED);
            } else {
                observer.reportError(e);
                observer.reportState(TransferState.FAILED);
            }
        } finally {
            if (connection != null) connection.disconnect();
            transfers.remove(observer.getId());
        }
    }
}
