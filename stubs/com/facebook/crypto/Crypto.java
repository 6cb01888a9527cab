/*
 * Stand-in for Conceal (its AAR holds only Android native libraries, which no desktop JVM loads).
 * Hands on to javax.crypto: AES-GCM with the key chain's key and a new IV, the entity name as
 * associated data; the output is the IV followed by the cipher text and tag.
 */
package com.facebook.crypto;

import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    public final KeyChain keyChain;

    public Crypto(KeyChain keyChain) {
        this.keyChain = keyChain;
    }

    /**
     * Always true here; Conceal reports whether its native library loaded.
     */
    public boolean isAvailable() {
        return true;
    }

    public byte[] encrypt(byte[] plainText, Entity entity) throws KeyChainException, CryptoInitializationException, IOException {
        byte[] iv = keyChain.getNewIV();
        byte[] sealed = run(Cipher.ENCRYPT_MODE, iv, plainText, entity);
        // No version and cipher-ID header bytes precede the IV as in Conceal's format, so output
        // from either can't be read by the other.
        byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return out;
    }

    /**
     * A wrong key, entity or altered text fails with IOException.
     */
    public byte[] decrypt(byte[] cipherText, Entity entity) throws KeyChainException, CryptoInitializationException, IOException {
        int ivLength = CryptoConfig.KEY_256.ivLength;
        if (cipherText.length < ivLength) {
            throw new IOException("Cipher text too short");
        }
        return run(Cipher.DECRYPT_MODE, Arrays.copyOf(cipherText, ivLength),
                Arrays.copyOfRange(cipherText, ivLength, cipherText.length), entity);
    }

    public byte[] run(int mode, byte[] iv, byte[] data, Entity entity) throws KeyChainException, CryptoInitializationException, IOException {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(keyChain.getCipherKey(), "AES"), new GCMParameterSpec(128, iv));
        } catch (GeneralSecurityException e) {
            throw new CryptoInitializationException(e);
        }
        cipher.updateAAD(entity.getBytes());
        try {
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
