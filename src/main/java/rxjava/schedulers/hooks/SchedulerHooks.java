package rxjava.schedulers.hooks;

import errors.ErrorUtils;

import functions.Mapper;

import java.util.concurrent.Callable;

import scheduling.WorkScheduler;

public final class SchedulerHooks {

  private static volatile Mapper<Callable<WorkScheduler>, WorkScheduler> initHandler;
  private static volatile Mapper<WorkScheduler, WorkScheduler> schedulerHandler;

  /**
   * Any Throwable from the handler, checked or not, is rethrown through ErrorUtils.wrap, so
   * callers never see a checked exception.
   */
  static <T, R> R applyHandler(Mapper<T, R> handler, T subject) {
    try {
      return handler.apply(subject);
    } catch (Throwable e) {
      throw ErrorUtils.wrap(e);
    }
  }

  static WorkScheduler applyInitHandler(Mapper<Callable<WorkScheduler>, WorkScheduler> handler, Callable<WorkScheduler> schedulerGenerator) {
    final WorkScheduler scheduler = applyHandler(handler, schedulerGenerator);
    // A handler that returns null is rejected, so initScheduler never returns null.
    if (scheduler == null) {
      throw new NullPointerException("Scheduler Callable returned null");
    }
    return scheduler;
  }

  static WorkScheduler callDefaultScheduler(Callable<WorkScheduler> schedulerGenerator) {
    try {
      final WorkScheduler scheduler = schedulerGenerator.call();
      // This check sits inside the try, so its NullPointerException is also passed through
      // ErrorUtils.wrap.
      if (scheduler == null) {
        throw new NullPointerException("Scheduler Callable returned null");
      }
      return scheduler;
    } catch (Throwable e) {
      throw ErrorUtils.wrap(e);
    }
  }

  public static WorkScheduler initScheduler(Callable<WorkScheduler> generator) {
    if (generator == null) {
      throw new NullPointerException("scheduler == null");
    }
    // The handler is read once into a local, so the null check and the call use the same value
    // even if the field changes in between.
    Mapper<Callable<WorkScheduler>, WorkScheduler> f = initHandler;
    if (f == null) {
      return callDefaultScheduler(generator);
    }
    return applyInitHandler(f, generator);
  }

  public static WorkScheduler decorateScheduler(WorkScheduler scheduler) {
    if (scheduler == null) {
      throw new NullPointerException("scheduler == null");
    }
    Mapper<WorkScheduler, WorkScheduler> f = schedulerHandler;
    if (f == null) {
      // With no decorator installed, the same instance comes back unchanged.
      return scheduler;
    }
    return applyHandler(f, scheduler);
  }

}
