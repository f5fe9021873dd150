/*
 * Supplies, through a javax.inject Provider, the Firebase Provider of RemoteConfigComponent held
 * by PerfDependencyModule, so injection yields a provider rather than the component itself. get
 * delegates to the static proxyProvide and create wraps the constructor.
 */
package perf.di;

import com.google.firebase.inject.Provider;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

import dagger.internal.Preconditions;

public final class RemoteConfigProviderFactory implements javax.inject.Provider<Provider<RemoteConfigComponent>> {

    private final PerfDependencyModule module;

    public RemoteConfigProviderFactory(PerfDependencyModule module) {
        this.module = module;
    }

    @Override
    public Provider<RemoteConfigComponent> get() {
        return proxyProvide(module);
    }

    public static RemoteConfigProviderFactory create(PerfDependencyModule module) {
        return new RemoteConfigProviderFactory(module);
    }

    public static Provider<RemoteConfigComponent> proxyProvide(PerfDependencyModule instance) {
        // Only the Provider's null-ness is checked; its own get is not called here.
        return Preconditions.checkNotNull(instance.getRemoteConfigProvider(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
