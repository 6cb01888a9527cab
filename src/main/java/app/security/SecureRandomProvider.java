/*
 * Hands out a new, self-seeded SecureRandom on each call.
 */
package app.security;

import java.security.SecureRandom;

public class SecureRandomProvider {

    public static SecureRandom create() {
        return new SecureRandom();
    }
}
