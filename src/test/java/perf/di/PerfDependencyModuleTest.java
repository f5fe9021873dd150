package perf.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.config.a_2;
import com.google.firebase.perf.session.SessionManager;

import org.junit.Test;

public class PerfDependencyModuleTest {

    @Test
    public void factoriesHandOutWhatTheModuleHolds() {
        j4.d_2 installations = new j4.d_2() { };
        i4.b_2<com.google.firebase.remoteconfig.c_2> remoteConfig = () -> null;
        i4.b_2<r0.f_2> transport = () -> null;
        PerfDependencyModule module = new PerfDependencyModule(null, installations, remoteConfig, transport);

        assertSame(installations, InstallationsFactory.create(module).get());
        assertSame(remoteConfig, RemoteConfigProviderFactory.create(module).get());
        assertSame(transport, AppCheckProviderFactory.create(module).get());
        assertSame(a_2.f(), PerfConfigFactory.create(module).get());
        assertSame(RemoteConfigManager.getInstance(), RemoteConfigManagerFactory.create(module).get());
        assertSame(SessionManager.getInstance(), SessionManagerFactory.create(module).get());

        // The module was given no app: a provider may not hand out null.
        try {
            FirebaseAppFactory.create(module).get();
            fail("a null app must not be provided");
        } catch (NullPointerException e) {
            assertEquals("Cannot return null from a non-@Nullable @Provides method", e.getMessage());
        }
    }
}
