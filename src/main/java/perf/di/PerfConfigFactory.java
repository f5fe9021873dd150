/*
 * Supplies the ConfigResolver from PerfDependencyModule.providePerfConfig through a javax.inject
 * Provider; get delegates to the static proxyProvide and create wraps the constructor.
 */
package perf.di;

import com.google.firebase.perf.config.ConfigResolver;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class PerfConfigFactory implements Provider<ConfigResolver> {

  private final PerfDependencyModule module;

  public PerfConfigFactory(PerfDependencyModule module) {
    this.module = module;
  }

  @Override
  public ConfigResolver get() {
    return proxyProvide(module);
  }

  public static PerfConfigFactory create(PerfDependencyModule module) {
    return new PerfConfigFactory(module);
  }

  public static ConfigResolver proxyProvide(PerfDependencyModule instance) {
    // Each call asks the module again, which calls ConfigResolver.getInstance; a null result
    // throws NullPointerException.
    return Preconditions.checkNotNull(instance.providePerfConfig(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
