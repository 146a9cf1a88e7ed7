/*
 * Keeps a per-thread map from Throwable to its Frame array, with weakly held keys, and a shared
 * set of package names to ignore.
 */
package stacktrace.frames;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class ThrowableFrames {
  private static Set<String> ignoredPackages = new HashSet<String>();
  private static ThreadLocal<WeakHashMap<Throwable, Frame[]>> framesByThrowable = new ThreadLocal<WeakHashMap<Throwable, Frame[]>>() {
    @Override
    protected WeakHashMap<Throwable, Frame[]> initialValue() {
      return new WeakHashMap<Throwable, Frame[]>();
    }
  };


  public static void ignorePackage(String str) {
    ignoredPackages.add(str);
  }

  /**
   * Reads only the calling thread's map, so it returns null for a throwable that has no entry on
   * this thread or whose entry is gone. An entry is dropped once its Throwable is no longer
   * strongly reachable.
   */
  public static Frame[] getFrames(Throwable e) {
    return ((Map<Throwable, Frame[]>) framesByThrowable.get()).get(e);
  }
}
