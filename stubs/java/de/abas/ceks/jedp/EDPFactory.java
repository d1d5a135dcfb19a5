/* Stand-in for the EDP client library and its server (see README): creates sessions. */
package de.abas.ceks.jedp;

public final class EDPFactory {

    private EDPFactory() {
    }

    /** The stand-in serves every protocol version the same way. */
    public static EDPSession createEDPSession(double version) {
        return new EDPSession();
    }
}
