/*
 * Supplies, through a javax.inject Provider, the Firebase Provider of TransportFactory held by
 * PerfDependencyModule. The caller receives the provider and resolves the TransportFactory later
 * through its own get.
 */
package perf.di;

import com.google.android.datatransport.TransportFactory;
import com.google.firebase.inject.Provider;

import dagger.internal.Preconditions;

public final class TransportFactoryProviderFactory implements javax.inject.Provider<Provider<TransportFactory>> {

    private final PerfDependencyModule module;

    public TransportFactoryProviderFactory(PerfDependencyModule module) {
        this.module = module;
    }

    @Override
    public Provider<TransportFactory> get() {
        return proxyProvide(module);
    }

    public static TransportFactoryProviderFactory create(PerfDependencyModule module) {
        return new TransportFactoryProviderFactory(module);
    }

    public static Provider<TransportFactory> proxyProvide(PerfDependencyModule instance) {
        // Checks only that the stored Provider is not null, throwing NullPointerException with
        // this message otherwise.
        return Preconditions.checkNotNull(instance.getTransportFactoryProvider(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
