/*
 * Supplies the RemoteConfigManager from PerfDependencyModule through a javax.inject Provider; get
 * delegates to the static proxyProvide and create wraps the constructor.
 */
package perf.di;

import com.google.firebase.perf.config.RemoteConfigManager;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class RemoteConfigManagerFactory implements Provider<RemoteConfigManager> {

  private final PerfDependencyModule module;

  public RemoteConfigManagerFactory(PerfDependencyModule module) {
    this.module = module;
  }

  @Override
  public RemoteConfigManager get() {
    return proxyProvide(module);
  }

  public static RemoteConfigManagerFactory create(PerfDependencyModule module) {
    return new RemoteConfigManagerFactory(module);
  }

  public static RemoteConfigManager proxyProvide(PerfDependencyModule instance) {
    // The module calls RemoteConfigManager.getInstance on every request; a null result throws
    // NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideRemoteConfigManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
