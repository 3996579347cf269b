/*
 * Static helpers for ad revenue values that scale micro amounts to whole units and name precision
 * codes.
 */
package ads;

public abstract class RevenueUtils {
  // Converts an amount given in micros to whole units.
  public static final double microsToUnits(long v) {
    // Divides as a double, so 2500000 becomes 2.5 and 1 becomes 0.000001.
    return ((double)v) / 1000000;
  }

  /**
   * Codes 0 to 3 map to names; any other code, such as 7 or -1, falls through to UNKNOWN.
   */
  public static final String precisionName(int v) {
    switch (v) {
      case 0: {
        return "UNKNOWN";
      }
      case 1: {
        return "ESTIMATED";
      }
      case 2: {
        return "PUBLISHER_PROVIDED";
      }
      case 3: {
        return "PRECISE";
      }
    }
    return "UNKNOWN";
  }
}
