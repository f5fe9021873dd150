package perf.di;

/**
 * Each get() returns the app object given to the module's constructor.
 */
public final class FirebaseAppFactory implements k5.a_2<f3.d_2> {

  private final PerfDependencyModule module;

  public FirebaseAppFactory(PerfDependencyModule module) {
    this.module = module;
  }

  @Override
  public f3.d_2 get() {
    return proxyProvide(module);
  }

  public static FirebaseAppFactory create(PerfDependencyModule module) {
    return new FirebaseAppFactory(module);
  }

  public static f3.d_2 proxyProvide(PerfDependencyModule instance) {
    return j5.b_2.c(instance.getFirebaseApp(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
