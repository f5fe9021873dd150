package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RequestConfigTest {

    @Test
    public void oneSharedConfigTakesChainedSettings() {
        RequestConfig.getInstance().setUrl("https://127.0.0.1/x").setRetryCount(3).setSecure(true)
                .setToken("t1").setLimit(50).setSessionId("s9");
        RequestConfig.getInstance().setDebug(true);

        RequestConfig config = RequestConfig.getInstance();
        assertSame(config, RequestConfig.getInstance());
        assertEquals("https://127.0.0.1/x", config.getUrl());
        assertEquals(3, config.getRetryCount());
        assertTrue(config.getSecure());
        assertEquals("t1", config.getToken());
        assertEquals(50, config.getLimit());
        assertEquals("s9", config.getSessionId());
        assertTrue(config.getDebug());
    }
}
