/*
 * Stand-in for a type of the ad mediation SDK that the code here uses.
 */
package ads.mediation.core;

public enum AdErrorCategory {
    INTERNAL_LOAD_ERROR,
    INTERNAL_SHOW_ERROR
}
