package app.messaging.event;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.firebase.messaging.reporting.MessagingClientEvent;

import org.junit.Test;

public class ClientEventPayloadTest {

    @Test
    public void wrapsTheEventAndEncodesTheWrapper() {
        MessagingClientEvent event = new MessagingClientEvent();
        ClientEventPayload payload = ClientEventPayload.builder().setEvent(event).build();
        assertSame(event, payload.getEvent());
        // The wrapper's one field (the event, itself empty) as field 1, length-delimited.
        assertArrayEquals(new byte[]{0x0A, 0x00}, payload.toByteArray());

        ClientEventPayload empty = ClientEventPayload.builder().build();
        assertNull(empty.getEvent());
        assertArrayEquals(new byte[0], empty.toByteArray());
    }
}
