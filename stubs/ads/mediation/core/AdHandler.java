/*
 * Stand-in for a type of the ad mediation SDK that the code here uses.
 */
package ads.mediation.core;

public class AdHandler {
}
