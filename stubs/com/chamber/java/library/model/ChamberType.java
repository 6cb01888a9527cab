/*
 * Stand-in for SharedChamber (not served). The key size the chamber is built with.
 */
package com.chamber.java.library.model;

public enum ChamberType {
    KEY_256
}
