/*
 * Holds a single integer color identifier as a compile-time constant.
 */
package color;

public final class ColorIds {
  public static final int colorId = 2131296553;
}
