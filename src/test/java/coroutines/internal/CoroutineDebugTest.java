package coroutines.internal;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;

public class CoroutineDebugTest {

    @Test
    public void interceptHandsBackTheCompletionAndRejectsNull() {
        Continuation<String> completion = new Continuation<String>() {
            public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
            public void resumeWith(Object result) { }
        };
        assertSame(completion, CoroutineDebug.<String>intercept(completion));
        CoroutineDebug.checkFrameEntry(completion);
        CoroutineDebug.checkFrameExit(completion);

        try {
            CoroutineDebug.intercept(null);
            fail("a null completion must be rejected");
        } catch (NullPointerException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("completion"));
        }
        try {
            CoroutineDebug.checkFrameExit(null);
            fail("a null frame must be rejected");
        } catch (NullPointerException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("frame"));
        }
    }
}
