/*
 * Optional global hooks for creating and wrapping RxJava schedulers. initScheduler either calls
 * the generator directly or passes it to initHandler, and a null result is rejected in both paths.
 * decorateScheduler returns the scheduler unchanged unless schedulerHandler is set, in which case
 * the handler's result is returned. Both handler fields are volatile and are read once per call.
 */
package rxjava.schedulers.hooks;

import io.reactivex.Scheduler;
import io.reactivex.functions.Function;
import io.reactivex.internal.util.ExceptionHelper;

import java.util.concurrent.Callable;

public final class SchedulerHooks {

  private static volatile Function<Callable<Scheduler>, Scheduler> initHandler;
  private static volatile Function<Scheduler, Scheduler> schedulerHandler;

  /**
   * Any Throwable from the handler, checked or not, is rethrown through ExceptionHelper.wrapOrThrow, so
   * callers never see a checked exception.
   */
  static <T, R> R applyHandler(Function<T, R> handler, T subject) {
    try {
      return handler.apply(subject);
    } catch (Throwable e) {
      throw ExceptionHelper.wrapOrThrow(e);
    }
  }

  /**
   * The null check sits outside applyHandler's try, so a handler that returns null raises a plain
   * NullPointerException that is not passed through wrapOrThrow.
   */
  static Scheduler applyInitHandler(Function<Callable<Scheduler>, Scheduler> handler, Callable<Scheduler> schedulerGenerator) {
    final Scheduler scheduler = applyHandler(handler, schedulerGenerator);
    if (scheduler == null) {
      throw new NullPointerException("Scheduler Callable returned null");
    }
    return scheduler;
  }

  static Scheduler callDefaultScheduler(Callable<Scheduler> schedulerGenerator) {
    try {
      // Checked exceptions from call() are converted by wrapOrThrow, so initScheduler declares
      // none.
      final Scheduler scheduler = schedulerGenerator.call();
      // This check sits inside the try, so its NullPointerException is also passed through
      // ExceptionHelper.wrapOrThrow.
      if (scheduler == null) {
        throw new NullPointerException("Scheduler Callable returned null");
      }
      return scheduler;
    } catch (Throwable e) {
      throw ExceptionHelper.wrapOrThrow(e);
    }
  }

  public static Scheduler initScheduler(Callable<Scheduler> generator) {
    if (generator == null) {
      throw new NullPointerException("scheduler == null");
    }
    // The handler is read into a local once, so the null check and the call use the same handler
    // even if the field changes concurrently.
    Function<Callable<Scheduler>, Scheduler> f = initHandler;
    if (f == null) {
      return callDefaultScheduler(generator);
    }
    return applyInitHandler(f, generator);
  }

  public static Scheduler decorateScheduler(Scheduler scheduler) {
    if (scheduler == null) {
      throw new NullPointerException("scheduler == null");
    }
    Function<Scheduler, Scheduler> f = schedulerHandler;
    // With no handler, the same instance comes back undecorated.
    if (f == null) {
      return scheduler;
    }
    return applyHandler(f, scheduler);
  }

}
