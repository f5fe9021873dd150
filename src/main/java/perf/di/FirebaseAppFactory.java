/*
 * Adapts PerfDependencyModule's FirebaseApp to a javax.inject Provider; get and the static
 * proxyProvide read the module on each call, and create wraps the constructor.
 */
package perf.di;

import com.google.firebase.FirebaseApp;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class FirebaseAppFactory implements Provider<FirebaseApp> {

  private final PerfDependencyModule module;

  public FirebaseAppFactory(PerfDependencyModule module) {
    this.module = module;
  }

  @Override
  public FirebaseApp get() {
    return proxyProvide(module);
  }

  public static FirebaseAppFactory create(PerfDependencyModule module) {
    return new FirebaseAppFactory(module);
  }

  public static FirebaseApp proxyProvide(PerfDependencyModule instance) {
    // A null from the module throws NullPointerException with this message.
    return Preconditions.checkNotNull(instance.getFirebaseApp(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
