/*
 * Stand-in for Conceal (its AAR holds only Android native libraries, which no desktop JVM loads).
 */
package com.facebook.crypto.exception;

public class CryptoInitializationException extends Exception {

    public CryptoInitializationException(Throwable cause) {
        super(cause);
    }
}
