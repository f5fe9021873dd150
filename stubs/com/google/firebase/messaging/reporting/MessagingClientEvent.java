// Stand-in for Firebase Messaging's MessagingClientEvent (reporting); the project only passes it
// around, so it has no fields.
package com.google.firebase.messaging.reporting;

public final class MessagingClientEvent {
}
