/* Stand-in for the EDP client library and its server (see README): thrown when a transaction cannot be started or committed. */
package de.abas.ceks.jedp;

public class TransactionException extends Exception {

    public TransactionException(String message) {
        super(message);
    }
}
