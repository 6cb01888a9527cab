/*
 * Supplies keys and IVs through the crypto library's KeyChain interface: both keys are decoded
 * from Base64 strings fixed in the code on every call, while each IV is fresh random bytes.
 */
package app.secure.storage;

import android.util.Base64;

import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.security.SecureRandom;

public class CryptoKeyChain implements KeyChain {

  public final SecureRandom random;

  public CryptoKeyChain() {
    this.random = app.security.SecureRandomProvider.create();
  }

  @Override
  public byte[] getCipherKey() throws KeyChainException {
    return Base64.decode("49w97trDsyDydzyMC+DnYH0G6n8xOBVyJPRqFHY/Cyc=", Base64.DEFAULT);
  }

  @Override
  public byte[] getMacKey() throws KeyChainException {
    return Base64.decode("MAC_KEY_PLACEHOLDER", Base64.DEFAULT);
  }

  @Override
  public byte[] getNewIV() throws KeyChainException {
    // The IV length comes from the 256-bit key configuration, so it must match the configuration
    // the crypto object uses.
    byte[] bytes = new byte[CryptoConfig.KEY_256.ivLength];
    random.nextBytes(bytes);
    return bytes;
  }

  @Override
  public void destroyKeys() {}
}
