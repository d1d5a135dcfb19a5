/* Stand-in for the EDP client library and its server (see README): receives the session's messages. */
package de.abas.ceks.jedp;

public interface EDPMessageListener {

    void receivedMessage(EDPMessage message);
}
