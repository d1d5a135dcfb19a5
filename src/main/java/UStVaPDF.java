/*
 * Command-line tool that connects to an EDP server, opens one transaction and, for each year from
 * 2020 to 2026, makes sure two PDF layout records exist in table 88:3. main parses the options,
 * and update runs the yearly updaters in fixed order, stopping at the first nonzero result. Each
 * updater looks a layout up by file name, then tries to copy the newest earlier-year layout it
 * finds, and only if that fails creates the record field by field. The transaction is committed
 * only when every updater returns 0, and the session is ended in every case. Server messages reach
 * the console through receivedMessage.
 */
import de.abas.ceks.jedp.CantBeginEditException;
import de.abas.ceks.jedp.CantBeginSessionException;
import de.abas.ceks.jedp.EDPEditor;
import de.abas.ceks.jedp.EDPFactory;
import de.abas.ceks.jedp.EDPMessage;
import de.abas.ceks.jedp.EDPMessageListener;
import de.abas.ceks.jedp.EDPQuery;
import de.abas.ceks.jedp.EDPSession;
import de.abas.ceks.jedp.InvalidQueryException;
import de.abas.ceks.jedp.TransactionException;

import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UStVaPDF implements EDPMessageListener {

    /**
     * Relative to the working directory; connect creates the parent folder before turning EDP
     * logging on.
     */
    private static final String JEDP_LOG = "Messages/ustva.edp.log";
    private final static String EDP_APP = "USTVA";
    /**
     * Prefix written before every line produced by log.
     */
    private static final SimpleDateFormat LOG_TIMESTAMP = new SimpleDateFormat("[ yyyy/MM/dd HH:mm:ss ]");

    /** The host of the EDP-Server to connect to. If null connect to local server. */
    private String host;
    /** The port of the EDP-Server to connect to. */
    private int port;
    /** The database to open. If null open database of current directory. */
    private String mandant;
    /** The password used to login. Must not be null. */
    private String password;

    /**
     * Each option consumes the next argument; a missing value or a non-numeric port throws inside
     * the try and ends with usage and exit status 1, as does any unknown option. Port stays 0 when
     * -i is not given.
     */
    public static void main(String[] args) throws Exception {
        UStVaPDF pdf = new UStVaPDF();
        try {
            for (int i = 0; i < args.length; i++) {
                if ("-m".equals(args[i])) {
                    pdf.mandant = args[++i];
                } else if ("-p".equals(args[i])) {
                    pdf.password = args[++i];
                } else if ("-h".equals(args[i])) {
                    pdf.host = args[++i];
                } else if ("-i".equals(args[i])) {
                    pdf.port = Integer.parseInt(args[++i]);
                } else {
                    usage();
                    System.exit(1);
                }
            }
        } catch (Exception e) {
            usage();
            System.exit(1);
        }
        // Without -m the database is the current working directory, given as an absolute path.
        if (pdf.mandant == null) {
            pdf.mandant = new File(".").getAbsolutePath();
        }
        if (pdf.password == null) {
            usage();
            System.exit(1);
        }
        // The exit status is the result of update: 0 after a commit, 1 on any failure.
        System.exit(pdf.update());
    }

    private static void usage() {
        System.err.println("UStVaPDF -p password [-m mandant] [-h host] [-i port]");
    }

    /**
     * Instances are created only by main, which fills the fields directly.
     */
    private UStVaPDF() {
        super();
    }

    private int update() {
        EDPSession session = null;
        try {
            try {
                session = connect();
            } catch (CantBeginSessionException e) {
                // The exception is rethrown so the outer catch logs it and returns 1, while
                // finally still ends whatever session exists.
                log("Fehler beim Verbindungsaufbau.", System.err);
                throw e;
            }
            try {
                session.startTransaction();
            } catch (TransactionException e) {
                log("Fehler beim Starten der Transaktion.", System.err);
                throw e;
            }
            // Passed to every yearly updater, which compares it as a string to choose the field
            // set for new records.
            String versionNumber = session.getSessionOption("ABASVERSNUM");

            // Each year runs in this order inside the same transaction; a nonzero result returns
            // at once, so the later years and the commit are skipped.
            int result2020 = new Update2020().doUpdate(session, versionNumber);
            if (result2020 != 0) {
                return result2020;
            }

            int result2021 = new Update2021().doUpdate(session, versionNumber);
            if (result2021 != 0) {
                return result2021;
            }

            int result2022 = new Update2022().doUpdate(session, versionNumber);
            if (result2022 != 0) {
                return result2022;
            }

            int result2023 = new Update2023().doUpdate(session, versionNumber);
            if (result2023 != 0) {
                return result2023;
            }

            int result2024 = new Update2024().doUpdate(session, versionNumber);
            if (result2024 != 0) {
                return result2024;
            }

            int result2025 = new Update2025().doUpdate(session, versionNumber);
            if (result2025 != 0) {
                return result2025;
            }

            int result2026 = new Update2026().doUpdate(session, versionNumber);
            if (result2026 != 0) {
                return result2026;
            }

            // Reached only when all seven updaters returned 0.
            session.commitTransaction();

            return 0;
        } catch (Throwable e) {
            log(e.getMessage(), e, System.err);
            return 1;
        } finally {
            // session is still null when connect itself threw, so there is nothing to end.
            if (session != null) {
                session.endSession();
            }
        }
    }

    /**
     * Helpers shared by the yearly updaters for finding layout records and creating new ones; each
     * helper reports failure by returning false or null instead of throwing.
     */
    private static abstract class Update {
        abstract int doUpdate(EDPSession session, String versionNumber) throws Exception;

        /**
         * @param session Connection to abas ERP.
         * @param copyFrom Names of the layouts from which a new layout may be copied; the first one found is used.
         * @param fields Fields for which the value is changed compared to the example.
         * @return <code>true</code> in case of success, <code>false</code> otherwise.
         */
        boolean copyRecord(final EDPSession session, String[] copyFrom, String[][] fields) {
            // Created before the try so both catch blocks can reach it.
            EDPEditor editor = session.createEditor();
            try {
                String copyFromId = null;
                // Candidates are tried in array order and the loop stops at the first one that
                // resolves to an id, so callers put the preferred template first.
                for (int i = 0; i < copyFrom.length && copyFromId == null; i++) {
                    copyFromId = tryToFindLayoutIdByLayoutFileName(session, copyFrom[i]);
                }
                if (copyFromId == null) {
                    return false;
                }
                // The new record starts as a copy of the template; only the listed fields are then
                // overwritten.
                editor.beginEditNewCopy(copyFromId);
                for (int i = 0; i < fields.length; i++) {
                    editor.setFieldVal(fields[i][0], fields[i][1]);
                }
                editor.endEditSave();
                log("Datensatz mit der Identnummer \"" + editor.getEditID() + "\" angelegt.", System.out);
                return true;
            } catch (CantBeginEditException e) {
                e.printStackTrace(System.err);
            } catch (Exception e) {
                e.printStackTrace(System.err);
                // Cancels a half-finished edit so the editor does not keep an open record; query
                // errors from the template search also end up in this branch.
                if (editor.isActive()) {
                    editor.endEditCancel();
                }
            }
            return false;
        }

        
        /**
         * @param session Connection to abas ERP.
         * @param database Identification of the table to create new records in.
         * @param key Group of the table to create new records in.
         * @param field Names of the head fields to set.
         * @param data Values of the head fields, in the order of <code>field</code>.
         * @param detailField Names of the row fields to set; may be <code>null</code>.
         * @param detailData Values of the row fields, one array per row; may be <code>null</code>.
         * @return <code>true</code> in case of success, <code>false</code> otherwise.
         */
        boolean createNew(final EDPSession session, String database, String key, String[] field, String[] data, String[] detailField, String[][] detailData) {
            EDPEditor editor = session.createEditor();
            try {
                editor.beginEditNew(database, key);
                // field and data are paired by index, so data must be at least as long as field; a
                // shorter array throws and the method returns false.
                for (int i = 0; i < field.length; i++) {
                    editor.setFieldVal(field[i], data[i]);
                }
                // Detail rows are written only when both arrays are given; rows are numbered from
                // 1, so row i+1 is inserted and then filled from detailData[i], matched by index
                // with detailField.
                if (detailData != null && detailField != null) {
                    for (int i = 0; i < detailData.length; i++) {
                        editor.insertRow(i + 1);
                        for (int j = 0; j < detailField.length; j++) {
                            editor.setFieldVal(i + 1, detailField[j], detailData[i][j]);
                        }
                    }
                }
                editor.endEditSave();
                log("Datensatz mit der Identnummer \"" + editor.getEditID() + "\" angelegt.", System.out);
                return true;
            } catch (CantBeginEditException e) {
                e.printStackTrace(System.err);
            } catch (Exception e) {
                e.printStackTrace(System.err);
                if (editor.isActive()) {
                    editor.endEditCancel();
                }
            }
            return false;
        }

        /**
         * <p>
         * Tries to find the record of the layout table 88:3 with the given <code>layname</code> and <code>aktiv=1</code>.
         * </p> 
         * <p>
         * If no record is found with <code>aktiv=1</code>, the search is retried with <code>aktiv=0</code>.
         * </p> 
         * 
         * @param session Connection to abas ERP.
         * @param layoutFileName Name of the layout filename, e.g. <tt>fdf/ustva2020.pdf</tt>.
         * @return the ID of the found layout; <code>null</code> if no layout was found.
         * @throws InvalidQueryException
         */
        String tryToFindLayoutIdByLayoutFileName(final EDPSession session, String layoutFileName) throws InvalidQueryException {
            // Active layouts are preferred; an inactive one with the same file name is accepted
            // only when no active one matches.
            String result = findRecord(session, "88:3", "aktiv=1;layname==" + layoutFileName);
            if (result == null) {
                result = findRecord(session, "88:3", "aktiv=0;layname==" + layoutFileName);
            }
            return result;
        }

        /**
         * Asks only for the field "id", so getField(1) is the id of the first match; further
         * matches are ignored and breakQuery ends the query whether or not a record was found.
         * Returns null on no match.
         */
        String findRecord(final EDPSession session, String table, String query) throws InvalidQueryException {
            EDPQuery edpQuery = session.createQuery();
            edpQuery.startQuery(table, "", query, false, "id");
            String result = null;
            if (edpQuery.getNextRecord()) {
                result = edpQuery.getField(1);
            }
            edpQuery.breakQuery();
            return result;
        }
    }

    /**
     * Derives every name for one year from the short and long year strings and creates the two
     * layout records, DFV first and then UStVa, if they are missing.
     */
    private static abstract class AbstractYearlyUpdate extends Update {

        private final String yearShort;
        private final String yearLong;

        private final String datagenfop_USTVA;
        private final String datagenfop_DFV;
        private final String laynameprefix_USTVA;
        private final String laynameprefix_DFV;
        private final String such_USTVA;
        private final String such_DFV;
        private final String name_USTVA;
        private final String name_DFV;

        AbstractYearlyUpdate(String yearShort, String yearLong) {
            super();
            this.yearShort = yearShort;
            this.yearLong = yearLong;

            // For example, with "2024" and "24" this gives the file name prefix fdf/dfvustva2024
            // and the search word DFVUSTVA24.PDF.
            this.datagenfop_DFV = "de/abas/erp/report/print/fdf/ustva/DataGeneratorDFVUStVa" + this.yearLong + ".java";
            this.laynameprefix_DFV = "fdf/dfvustva" + this.yearLong;
            this.such_DFV = "DFVUSTVA" + this.yearShort + ".PDF";
            this.name_DFV = "DFV/UStSV " + this.yearLong + " PDF";
            this.datagenfop_USTVA = "de/abas/erp/report/print/fdf/ustva/DataGeneratorUStVa" + this.yearLong + ".java";
            this.laynameprefix_USTVA = "fdf/ustva" + this.yearLong;
            this.such_USTVA = "USTVA" + this.yearShort + ".PDF";
            this.name_USTVA = "UStVa " + this.yearLong + " PDF-Formular";
        }

        /**
         * Builds template file names newest first. For yearLong "2024" the array has 19 entries,
         * from prefix2023suffix at index 0 down to prefix2005suffix at index 18; for "2005" it is
         * empty.
         */
        private String[] getPreviousLayoutNames(String prefix, String suffix) {
            int beginYear = 2005;
            int endYear = Integer.parseInt(yearLong);
            String[] result = new String[endYear - beginYear];
            for (int i = endYear - 1; i >= beginYear; i--) {
                result[endYear - i - 1] = prefix + i + suffix;
            }
            return result;
        }

        @Override
        public int doUpdate(EDPSession session, String versionNumber) throws Exception {
            log("Layouts " + yearLong + ".", System.out);
            // The record counts as present if any layout, active or not, already has this file
            // name; an existing record is left unchanged.
            if (tryToFindLayoutIdByLayoutFileName(session, laynameprefix_DFV + ".pdf") == null) {
                log("Versuche Datensatz 1 per \"Kopieren mit Vorlage\" anzulegen.", System.out);
                if (!copyRecord(session, getPreviousLayoutNames("fdf/dfvustva", ".pdf"), new String[][] {
                            { "layname", laynameprefix_DFV + ".pdf" },
                            { "aktiv", "1" }, { "datagenfop", datagenfop_DFV }, { "such", such_DFV }, { "name", name_DFV } })) {
                    log("Kopieren mit Vorlage gescheitert.", System.out);
                    log("Versuche Datensatz 1 neu anzulegen.", System.out);
                    // Values follow the field names in the next line position by position; a plain
                    // new record is only reached when no earlier-year layout could be copied.
                    String[] data = new String[] { such_DFV, name_DFV, "16005", datagenfop_DFV, laynameprefix_DFV + ".pdf", "65 10089", "(105)" };
                    // A failed creation aborts this year with 1, and update then skips the later
                    // years and the commit.
                    if (!createNew(session, "88", "3", new String[] { "such", "name", "kanal", "datagenfop", "layname", "kontext", "laytyp" }, data, null, null)) {
                        log("Neuanlage des Datensatzes 1 gescheitert!", System.err);
                        return 1;
                    }
                }
            } else {
                log("Datensatz 1 bereits vorhanden.", System.out);
            }

            if (tryToFindLayoutIdByLayoutFileName(session, laynameprefix_USTVA + ".pdf") == null) {
                log("Versuche Datensatz 2 per \"Kopieren mit Vorlage\" anzulegen.", System.out);
                if (!copyRecord(session, getPreviousLayoutNames("fdf/ustva", ".pdf"), new String[][] {
                            { "layname", laynameprefix_USTVA + ".pdf" },
                            { "aktiv", "1" }, { "datagenfop", datagenfop_USTVA }, { "such", such_USTVA }, { "name", name_USTVA } })) {
                    log("Kopieren mit Vorlage gescheitert.", System.out);
                    log("Versuche Datensatz 2 neu anzulegen.", System.out);

                    String[] field;
                    String[] data;
                    String[] detailField = null;
                    String[][] detailData = null;
                    // Plain string comparison of the version number: for example "2009r4n00" sorts
                    // below "2010r2n00" and gets the older field set with one detail row naming
                    // the input mask, while newer versions set kontext instead. A null version
                    // number throws here and makes update return 1.
                    if (versionNumber.compareTo("2010r2n00") < 0) {
                        field = new String[] { "such", "name", "kanal", "datagenfop", "layname", "laytyp" };
                        data = new String[] { such_USTVA, name_USTVA, "16005", datagenfop_USTVA, laynameprefix_USTVA + ".pdf", "(102)" };
                        detailField = new String[] { "inmaske" };
                        detailData = new String[][] { { "mask.161" } };
                    } else {
                        field = new String[] { "such", "name", "kanal", "datagenfop", "kontext", "layname", "laytyp" };
                        data = new String[] { such_USTVA, name_USTVA, "16005", datagenfop_USTVA, "12 V-54-04", laynameprefix_USTVA + ".pdf", "(102)" };
                    }
                    if (!createNew(session, "88", "3", field, data, detailField, detailData)) {
                        log("Neuanlage des Datensatzes 2 gescheitert!", System.err);
                        return 1;
                    }
                }
            } else {
                log("Datensatz 2 bereits vorhanden.", System.out);
            }
            return 0;
        }
    }

    /**
     * Each yearly subclass only fixes the two year strings; all behaviour comes from
     * AbstractYearlyUpdate.
     */
    private static class Update2020 extends AbstractYearlyUpdate {

        public Update2020() {
            super("20", "2020");
        }
    }

    private static class Update2021 extends AbstractYearlyUpdate {

        public Update2021() {
            super("21", "2021");
        }
    }

    private static class Update2022 extends AbstractYearlyUpdate {

        public Update2022() {
            super("22", "2022");
        }
    }

    private static class Update2023 extends AbstractYearlyUpdate {

        public Update2023() {
            super("23", "2023");
        }
    }

    private static class Update2024 extends AbstractYearlyUpdate {

        public Update2024() {
            super("24", "2024");
        }
    }

    private static class Update2025 extends AbstractYearlyUpdate {

        public Update2025() {
            super("25", "2025");
        }
    }

    private static class Update2026 extends AbstractYearlyUpdate {

        public Update2026() {
            super("26", "2026");
        }
    }

    /**
     * Opens the session with the stored connection settings and routes its messages to
     * receivedMessage.
     */
    private EDPSession connect() throws CantBeginSessionException {
        EDPSession session = EDPFactory.createEDPSession(3.2);
        // Registered before the session begins.
        session.addMessageListener(this);
        try {
            // Creates the Messages folder for the EDP log; a failure is only printed, and turning
            // logging on is still attempted.
            new File(JEDP_LOG).getParentFile().mkdirs();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
        session.loggingOn(JEDP_LOG);
        // A remote server is used only when -h was given; otherwise a local session opens the
        // database named by mandant.
        if (host != null) {
            session.beginSession(host, port, mandant, password, EDP_APP);
        } else {
            session.beginSessionLocal(mandant, password, EDP_APP);
        }
        return session;
    }

    static void log(String message, PrintStream stream) {
        log(message, null, stream);
    }

    /**
     * Writes timestamp, message and optional stack trace to the same stream and flushes it, so
     * lines from System.out and System.err appear as soon as they are written.
     */
    static void log(String message, Throwable t, PrintStream stream) {
        stream.print(LOG_TIMESTAMP.format(new Date()));
        stream.print(" ");
        stream.println(message);
        if (t != null) {
            t.printStackTrace(stream);
        }
        stream.flush();
    }

    /**
     * Messages of type 0 go to standard error and all other types to standard output, each with a
     * timestamp.
     */
    public void receivedMessage(EDPMessage m) {
        if (m.getMessageType() == 0) {
            log(m.toString(), System.err);
        } else {
            log(m.toString(), System.out);
        }
    }
}
