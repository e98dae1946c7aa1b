/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface
 * javax.wireless.messaging.MessageConnection, which no package registry serves. Only the members
 * MidiPlayer.sendSms calls. The host serves no sms: connection, so Connector.open("sms://...")
 * fails and a recharge answers unpaid.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
