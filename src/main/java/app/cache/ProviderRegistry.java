/*
 * Builds one RxJava scheduler of each standard kind when the class initializes, and hands out the
 * IO and trampoline ones. The single, computation, IO and new-thread schedulers are created
 * through the RxJavaPlugins init hooks. Each hook gets a factory whose holder class constructs the
 * instance. getCacheProvider also passes the IO scheduler through the plugin override hook on
 * every call.
 */
package app.cache;

import io.reactivex.Scheduler;
import io.reactivex.internal.schedulers.ComputationScheduler;
import io.reactivex.internal.schedulers.IoScheduler;
import io.reactivex.internal.schedulers.NewThreadScheduler;
import io.reactivex.internal.schedulers.SingleScheduler;
import io.reactivex.internal.schedulers.TrampolineScheduler;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.Callable;

public final class ProviderRegistry {
  static final Scheduler primaryProvider = RxJavaPlugins.initSingleScheduler(new PrimaryProviderFactory());

  static final Scheduler secondaryProvider = RxJavaPlugins.initComputationScheduler(new SecondaryProviderFactory());

  static final Scheduler tertiaryProvider = RxJavaPlugins.initIoScheduler(new TertiaryProviderFactory());

  /**
   * The fallback provider is the only one that does not pass through RxJavaPlugins.
   */
  static final Scheduler fallbackProvider = TrampolineScheduler.instance();

  static final Scheduler lastProvider = RxJavaPlugins.initNewThreadScheduler(new LastProviderFactory());

  public static Scheduler getCacheProvider() {
    // onIoScheduler runs on each call, so a handler installed later with
    // RxJavaPlugins.setIoSchedulerHandler still changes what callers receive.
    return RxJavaPlugins.onIoScheduler(tertiaryProvider);
  }

  public static Scheduler getDefaultProvider() {
    return fallbackProvider;
  }

  /**
   * Factories passed to the RxJavaPlugins init methods; each defers to a holder, so the scheduler
   * is built only when the plugin invokes call.
   */
  static final class SecondaryProviderFactory implements Callable<Scheduler> {
    @Override
    public Scheduler call() {
      return SecondaryProviderHolder.instance;
    }
  }

  static final class PrimaryProviderFactory implements Callable<Scheduler> {
    @Override
    public Scheduler call() {
      return PrimaryProviderHolder.instance;
    }
  }

  static final class LastProviderFactory implements Callable<Scheduler> {
    @Override
    public Scheduler call() {
      return LastProviderHolder.instance;
    }
  }

  static final class TertiaryProviderFactory implements Callable<Scheduler> {
    @Override
    public Scheduler call() {
      return TertiaryProviderHolder.instance;
    }
  }

  /**
   * A holder class initializes on first access to instance, and the JVM does that once, so each
   * scheduler is constructed a single time, lazily, from its factory.
   */
  static final class LastProviderHolder {
    static final Scheduler instance = new NewThreadScheduler();
  }

  static final class TertiaryProviderHolder {
    static final Scheduler instance = new IoScheduler();
  }

  static final class SecondaryProviderHolder {
    static final Scheduler instance = new ComputationScheduler();
  }

  static final class PrimaryProviderHolder {
    static final Scheduler instance = new SingleScheduler();
  }
}
