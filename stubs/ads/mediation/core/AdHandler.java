/*
 * Stand-in for a type of the ad mediation SDK that the first commit uses but lacks.
 */
package ads.mediation.core;

public class AdHandler {
}
