/*
 * Stand-in for Conceal (its AAR holds only Android native libraries, which no desktop JVM loads).
 * Where the keys and IVs come from.
 */
package com.facebook.crypto.keychain;

import com.facebook.crypto.exception.KeyChainException;

public interface KeyChain {

    byte[] getCipherKey() throws KeyChainException;

    byte[] getMacKey() throws KeyChainException;

    byte[] getNewIV() throws KeyChainException;

    void destroyKeys();
}
