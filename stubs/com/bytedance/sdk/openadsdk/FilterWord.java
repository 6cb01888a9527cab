/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 * A reason a user gives for disliking an ad.
 */
package com.bytedance.sdk.openadsdk;

public class FilterWord {

    public String id;
    public String name;
}
