/* Stand-in for the EDP client library and its server (see README): thrown when an edit cannot begin. */
package de.abas.ceks.jedp;

public class CantBeginEditException extends Exception {

    public CantBeginEditException(String message) {
        super(message);
    }
}
