/*
 * Wraps one MessagingClientEvent in an immutable holder built through a builder, and encodes the
 * holder to bytes with the Firebase messaging proto encoder.
 */
package app.messaging.event;

import com.google.firebase.messaging.ProtoEncoderDoNotUse;
import com.google.firebase.messaging.reporting.MessagingClientEvent;

public final class ClientEventPayload {
    /**
     * Shared instance whose event is null, because a fresh builder starts with no event.
     */
    private static final ClientEventPayload DEFAULT = builder().build();
    private final MessagingClientEvent event;

    ClientEventPayload(MessagingClientEvent messagingClientEvent) {
        this.event = messagingClientEvent;
    }

    public static Builder builder() {
        return new Builder();
    }

    public MessagingClientEvent getEvent() {
        return event;
    }

    public byte[] toByteArray() {
        // Encodes the whole payload object, not just the event it holds.
        return ProtoEncoderDoNotUse.encode(this);
    }

    public static final class Builder {
        private MessagingClientEvent event = null;

        Builder() {
        }

        public Builder setEvent(MessagingClientEvent messagingClientEvent) {
            this.event = messagingClientEvent;
            return this;
        }

        /**
         * If setEvent was never called, the built payload holds a null event.
         */
        public ClientEventPayload build() {
            return new ClientEventPayload(this.event);
        }
    }
}
