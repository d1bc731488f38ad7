// Stand-in for the AWS Android SDK class of this name, which the package registry does not serve.
package com.amazonaws.services.s3.model;

/**
 * Stand-in for the AWS Android SDK's CannedAccessControlList (the SDK is not served by the package
 * registry here): the access an uploaded object gets, sent as the "x-amz-acl" header.
 */
public enum CannedAccessControlList {
    PublicRead("public-read");

    private final String headerValue;

    CannedAccessControlList(String headerValue) {
        this.headerValue = headerValue;
    }

    @Override
    public String toString() {
        return headerValue;
    }
}
