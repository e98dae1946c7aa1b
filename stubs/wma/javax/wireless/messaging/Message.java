/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface javax.wireless.messaging.Message,
 * which no package registry serves. Only the members MidiPlayer.sendSms calls.
 */
package javax.wireless.messaging;

public interface Message {
	void setAddress(String addr);
}
