/*
 * Stand-in for Conceal (its AAR holds only Android native libraries, which no desktop JVM loads).
 * Makes the Crypto for a key chain.
 */
package com.facebook.android.crypto.keychain;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.keychain.KeyChain;

public class AndroidConceal {

    public static final AndroidConceal instance = new AndroidConceal();

    public static AndroidConceal get() {
        return instance;
    }

    public Crypto createDefaultCrypto(KeyChain keyChain) {
        return new Crypto(keyChain);
    }
}
