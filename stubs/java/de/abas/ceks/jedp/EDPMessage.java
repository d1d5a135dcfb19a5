/* Stand-in for the EDP client library and its server (see README): a message of the session. */
package de.abas.ceks.jedp;

public class EDPMessage {

    private final int messageType;
    private final String text;

    EDPMessage(int messageType, String text) {
        this.messageType = messageType;
        this.text = text;
    }

    /** 0 for an error, 1 for information. */
    public int getMessageType() {
        return messageType;
    }

    @Override
    public String toString() {
        return text;
    }
}
