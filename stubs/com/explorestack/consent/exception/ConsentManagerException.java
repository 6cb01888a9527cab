/*
 * Stand-in for the ad consent SDK (not served).
 */
package com.explorestack.consent.exception;

public class ConsentManagerException extends Exception {
}
