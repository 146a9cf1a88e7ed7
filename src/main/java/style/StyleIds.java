package style;

public final class StyleIds {
  /**
   * A compile-time constant, so callers inline it and need rebuilding if it changes.
   */
  public static final int themeId = 2131821063;
}
