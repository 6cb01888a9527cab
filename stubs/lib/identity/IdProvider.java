/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 * An identifier of this installation.
 */
package lib.identity;

import java.util.UUID;

public class IdProvider {

    public static final IdProvider instance = new IdProvider();
    public final String id = UUID.randomUUID().toString();

    public static IdProvider getInstance() {
        return instance;
    }

    public String getId() {
        return id;
    }
}
