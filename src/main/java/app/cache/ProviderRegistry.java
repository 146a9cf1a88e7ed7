package app.cache;

import hooks.ProviderHooks;

import java.util.concurrent.Callable;

import provider.Provider;

import providers.FallbackProvider;
import providers.LastProvider;
import providers.PrimaryProvider;
import providers.SecondaryProvider;
import providers.TertiaryProvider;

/**
 * Every provider field is set once, when this class is loaded. A Holder's provider is constructed
 * only when that holder class is first touched, which happens on the first call() of its factory.
 */
public final class ProviderRegistry {
  static final Provider primaryProvider = ProviderHooks.initPrimaryProvider(new PrimaryProviderFactory());

  static final Provider secondaryProvider = ProviderHooks.initSecondaryProvider(new SecondaryProviderFactory());

  static final Provider tertiaryProvider = ProviderHooks.initTertiaryProvider(new TertiaryProviderFactory());

  /**
   * The fallback provider is the only one that does not pass through ProviderHooks.
   */
  static final Provider fallbackProvider = FallbackProvider.getInstance();

  static final Provider lastProvider = ProviderHooks.initLastProvider(new LastProviderFactory());

  /**
   * The stored tertiary provider goes through the hook on every call, rather than being returned
   * directly.
   */
  public static Provider getCacheProvider() {
    return ProviderHooks.onTertiaryProvider(tertiaryProvider);
  }

  public static Provider getDefaultProvider() {
    return fallbackProvider;
  }

  static final class SecondaryProviderFactory implements Callable<Provider> {
    @Override
    public Provider call() {
      return SecondaryProviderHolder.instance;
    }
  }

  static final class PrimaryProviderFactory implements Callable<Provider> {
    @Override
    public Provider call() {
      return PrimaryProviderHolder.instance;
    }
  }

  static final class LastProviderFactory implements Callable<Provider> {
    @Override
    public Provider call() {
      return LastProviderHolder.instance;
    }
  }

  static final class TertiaryProviderFactory implements Callable<Provider> {
    @Override
    public Provider call() {
      return TertiaryProviderHolder.instance;
    }
  }

  static final class LastProviderHolder {
    static final Provider instance = new LastProvider();
  }

  static final class TertiaryProviderHolder {
    static final Provider instance = new TertiaryProvider();
  }

  static final class SecondaryProviderHolder {
    static final Provider instance = new SecondaryProvider();
  }

  static final class PrimaryProviderHolder {
    static final Provider instance = new PrimaryProvider();
  }
}
