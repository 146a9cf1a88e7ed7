package stacktrace.frames;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a single stack frame of a specific {@link Throwable}
 */
public final class Frame {
  private Method method;
  private Local[] locals;

  /**
   * Gets the {@link Method} related with this stack frame.
   *
   * @return The related method
   */
  public Method getMethod() {
    return method;
  }

  @Override
  public String toString() {
    return "Frame{" +
        ", locals=" + Arrays.toString(locals) +
        '}';
  }

  /**
   * No locals, whether null or a zero-length array, gives the shared immutable empty map.
   * Otherwise a new HashMap is returned.
   */
  public Map<String, Object> toMap() {
    if (locals == null || locals.length == 0) {
      return Collections.emptyMap();
    }

    final Map<String, Object> values = new HashMap<String, Object>();

    for (Local local : locals) {

    }

    return values;
  }


  public static final class Local {

  }
}
