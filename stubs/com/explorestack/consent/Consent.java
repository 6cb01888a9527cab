/*
 * Stand-in for the ad consent SDK (not served). The consent the form closed with.
 */
package com.explorestack.consent;

public class Consent {
}
