/* Stand-in for the EDP client library and its server (see README): thrown when a query cannot be read. */
package de.abas.ceks.jedp;

public class InvalidQueryException extends Exception {

    public InvalidQueryException(String message) {
        super(message);
    }
}
