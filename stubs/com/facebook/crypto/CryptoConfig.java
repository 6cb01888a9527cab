/*
 * Stand-in for Conceal (its AAR holds only Android native libraries, which no desktop JVM loads).
 * Key and IV sizes, in bytes.
 */
package com.facebook.crypto;

public enum CryptoConfig {
    /**
     * Conceal also has KEY_128.
     */
    KEY_256(32, 12);

    public final int keyLength;
    public final int ivLength;

    CryptoConfig(int keyLength, int ivLength) {
        this.keyLength = keyLength;
        this.ivLength = ivLength;
    }
}
