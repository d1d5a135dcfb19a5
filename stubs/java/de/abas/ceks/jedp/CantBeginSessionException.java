/* Stand-in for the EDP client library and its server (see README): thrown when a session cannot begin. */
package de.abas.ceks.jedp;

public class CantBeginSessionException extends Exception {

    public CantBeginSessionException(String message) {
        super(message);
    }
}
