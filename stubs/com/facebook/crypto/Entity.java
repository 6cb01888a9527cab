/*
 * Stand-in for Conceal (its AAR holds only Android native libraries, which no desktop JVM loads).
 * The name the cipher text is bound to.
 */
package com.facebook.crypto;

import java.nio.charset.StandardCharsets;

public class Entity {

    public final String name;

    public Entity(String name) {
        this.name = name;
    }

    public static Entity create(String name) {
        return new Entity(name);
    }

    public byte[] getBytes() {
        return name.getBytes(StandardCharsets.UTF_8);
    }
}
