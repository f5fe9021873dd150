/*
 * Supplies the SessionManager from PerfDependencyModule through a javax.inject Provider; get
 * delegates to the static proxyProvide and create wraps the constructor.
 */
package perf.di;

import com.google.firebase.perf.session.SessionManager;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SessionManagerFactory implements Provider<SessionManager> {

  private final PerfDependencyModule module;

  public SessionManagerFactory(PerfDependencyModule module) {
    this.module = module;
  }

  @Override
  public SessionManager get() {
    return proxyProvide(module);
  }

  public static SessionManagerFactory create(PerfDependencyModule module) {
    return new SessionManagerFactory(module);
  }

  public static SessionManager proxyProvide(PerfDependencyModule instance) {
    // The module calls SessionManager.getInstance on each request; null throws
    // NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideSessionManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
