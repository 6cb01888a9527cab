/*
 * Stand-in for Conceal (its AAR holds only Android native libraries, which no desktop JVM loads).
 */
package com.facebook.crypto.exception;

public class KeyChainException extends Exception {

    public KeyChainException(String message, Throwable cause) {
        super(message, cause);
    }
}
