// Stand-in for com.jalratro.econnect.client.ConsumerListener, written for this project from its callers; not the original library.
package com.jalratro.econnect.client;

/**
 * Told about the consumer's sessions. Kinds: {@link Consumer#CONNECTED} (0),
 * {@link Consumer#DISCONNECTED} (1, the connection was lost), {@link Consumer#CLOSED} (2, closed
 * on purpose).
 */
public interface ConsumerListener {

    void processConsumerEvent(ClientSession session, int kind);
}
