// Stand-in for the AWS Android SDK class of this name, which the package registry does not serve.
package com.amazonaws.regions;

/**
 * Stand-in for the AWS Android SDK's Region (the SDK is not served by the package registry here):
 * a region by name, e.g. "us-east-1".
 */
public class Region {

    private final String name;

    private Region(String name) {
        this.name = name;
    }

    public static Region getRegion(String name) {
        return new Region(name);
    }

    public String getName() {
        return name;
    }
}
