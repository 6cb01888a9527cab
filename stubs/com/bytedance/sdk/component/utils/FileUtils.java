/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 */
package com.bytedance.sdk.component.utils;

import java.io.File;

public class FileUtils {

    public static void delete(File file) {
        file.delete();
    }
}
