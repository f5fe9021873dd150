/*
 * Holds the four dependencies passed to its constructor and hands them, along with three library
 * singletons, to this package's factory classes. The four getters return the stored fields, while
 * the three provide methods call getInstance on each request instead of storing a value. All
 * accessors are package-private, so only code in perf.di reaches them.
 */
package perf.di;

import com.google.android.datatransport.TransportFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

public class PerfDependencyModule {

    private final FirebaseApp firebaseApp;
    private final FirebaseInstallationsApi installations;
    /**
     * The two Provider fields are kept unresolved; the component behind each is obtained only when
     * a consumer calls its get.
     */
    private final Provider<RemoteConfigComponent> remoteConfigProvider;
    private final Provider<TransportFactory> transportFactoryProvider;

    /**
     * No argument is checked here; a null surfaces only when a factory's checkNotNull reads it.
     */
    public PerfDependencyModule(FirebaseApp firebaseApp,
            FirebaseInstallationsApi installations,
            Provider<RemoteConfigComponent> remoteConfigProvider,
            Provider<TransportFactory> transportFactoryProvider) {
        this.firebaseApp = firebaseApp;
        this.installations = installations;
        this.remoteConfigProvider = remoteConfigProvider;
        this.transportFactoryProvider = transportFactoryProvider;
    }

    ConfigResolver providePerfConfig() {
        return ConfigResolver.getInstance();
    }

    FirebaseApp getFirebaseApp() {
        return firebaseApp;
    }

    FirebaseInstallationsApi getInstallations() {
        return installations;
    }

    Provider<RemoteConfigComponent> getRemoteConfigProvider() {
        return remoteConfigProvider;
    }

    RemoteConfigManager provideRemoteConfigManager() {
        return RemoteConfigManager.getInstance();
    }

    SessionManager provideSessionManager() {
        return SessionManager.getInstance();
    }

    Provider<TransportFactory> getTransportFactoryProvider() {
        return transportFactoryProvider;
    }

}
