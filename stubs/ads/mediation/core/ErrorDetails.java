/*
 * Stand-in for a type of the ad mediation SDK that the code here uses.
 */
package ads.mediation.core;

public interface ErrorDetails {

    int getCode();

    String getDescription();

    String getDomain();

    Object[] getErrorArguments();

    Enum<?> getErrorCategory();
}
