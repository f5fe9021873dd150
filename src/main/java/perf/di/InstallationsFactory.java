/*
 * Adapts PerfDependencyModule's FirebaseInstallationsApi to a javax.inject Provider. get delegates
 * to the static proxyProvide, which reads the module each time, and create wraps the constructor.
 */
package perf.di;

import com.google.firebase.installations.FirebaseInstallationsApi;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class InstallationsFactory implements Provider<FirebaseInstallationsApi> {

  private final PerfDependencyModule module;

  public InstallationsFactory(PerfDependencyModule module) {
    this.module = module;
  }

  @Override
  public FirebaseInstallationsApi get() {
    return proxyProvide(module);
  }

  public static InstallationsFactory create(PerfDependencyModule module) {
    return new InstallationsFactory(module);
  }

  public static FirebaseInstallationsApi proxyProvide(PerfDependencyModule instance) {
    // Fails with NullPointerException, carrying this message, if the module holds null.
    return Preconditions.checkNotNull(instance.getInstallations(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
