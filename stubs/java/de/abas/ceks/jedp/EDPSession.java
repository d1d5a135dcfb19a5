/*
 * Stand-in for the EDP client library and its server (see README). A mandant is a directory whose
 * data lives in the plain text file edp.txt. A session reads it when it begins, keeps what it saves
 * to itself and writes the file when it commits.
 */
package de.abas.ceks.jedp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EDPSession {

    static final String DATA_FILE = "edp.txt";

    /** A table with its head and row fields, each with the value it starts with in a new record. */
    static final class Table {
        final String name;
        final Map<String, String> head = new LinkedHashMap<>();
        final Map<String, String> row = new LinkedHashMap<>();

        Table(String name) {
            this.name = name;
        }
    }

    /** A record of a table; its id is null until it is saved. */
    static final class Record {
        String id;
        final Table table;
        final Map<String, String> head;
        final List<Map<String, String>> rows = new ArrayList<>();

        Record(String id, Table table) {
            this.id = id;
            this.table = table;
            this.head = new LinkedHashMap<>(table.head);
        }

        Record copy() {
            Record copy = new Record(null, table);
            copy.head.putAll(head);
            for (Map<String, String> row : rows) {
                copy.rows.add(new LinkedHashMap<>(row));
            }
            return copy;
        }
    }

    private final Map<String, String> options = new LinkedHashMap<>();
    final Map<String, Table> tables = new LinkedHashMap<>();
    final List<Record> records = new ArrayList<>();
    private File dataFile;
    private boolean transaction;
    private PrintWriter logWriter;
    private final List<EDPMessageListener> listeners = new ArrayList<>();

    EDPSession() {
    }

    public void loggingOn(String file) {
        try {
            logWriter = new PrintWriter(new FileWriter(file, true), true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void log(String call) {
        if (logWriter != null) {
            logWriter.println(LocalDateTime.now() + " " + call);
        }
    }

    public void addMessageListener(EDPMessageListener listener) {
        listeners.add(listener);
    }

    private void send(int type, String text) {
        log("message " + type + ": " + text);
        for (EDPMessageListener listener : listeners) {
            listener.receivedMessage(new EDPMessage(type, text));
        }
    }

    /** Sends the reason of a refusal as a message of type 0 and gives back the exception to throw. */
    <T extends Exception> T refuse(T e) {
        send(0, e.getMessage());
        return e;
    }

    /** Every host that resolves is served from this machine's directories. */
    public void beginSession(String host, int port, String mandant, String password, String app) throws CantBeginSessionException {
        // The port is only logged here, while the real client uses host and port to reach the EDP
        // server.
        log("beginSession " + host + ":" + port + " " + mandant + " " + app);
        try {
            InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            throw refuse(new CantBeginSessionException("Unknown host " + host));
        }
        beginSessionLocal(mandant, password, app);
    }

    /** The password is taken as given. */
    public void beginSessionLocal(String mandant, String password, String app) throws CantBeginSessionException {
        log("beginSessionLocal " + mandant + " " + app);
        dataFile = new File(mandant, DATA_FILE);
        try {
            load();
        } catch (IOException e) {
            throw refuse(new CantBeginSessionException("Cannot read " + dataFile + ": " + e));
        }
    }

    public String getSessionOption(String name) {
        log("getSessionOption " + name);
        return options.get(name);
    }

    public void startTransaction() throws TransactionException {
        log("startTransaction");
        if (transaction) {
            throw refuse(new TransactionException("A transaction is already open"));
        }
        transaction = true;
    }

    public void commitTransaction() throws TransactionException {
        log("commitTransaction");
        if (!transaction) {
            throw refuse(new TransactionException("No transaction is open"));
        }
        try {
            write();
        } catch (IOException e) {
            throw refuse(new TransactionException("Cannot write " + dataFile + ": " + e));
        }
        send(1, records.size() + " records written to " + dataFile);
        transaction = false;
    }

    /** What was saved and not committed ends with the session. */
    public void endSession() {
        log("endSession");
        if (logWriter != null) {
            logWriter.close();
        }
    }

    public EDPQuery createQuery() {
        return new EDPQuery(this);
    }

    public EDPEditor createEditor() {
        return new EDPEditor(this);
    }

    Record findRecord(String id) {
        for (Record record : records) {
            if (record.id.equals(id)) {
                return record;
            }
        }
        return null;
    }

    String save(Record record) {
        record.id = String.valueOf(records.stream().mapToInt(r -> Integer.parseInt(r.id)).max().orElse(0) + 1);
        records.add(record);
        return record.id;
    }

    /**
     * Blocks start with a line without "=": "options", "table DB:GROUP", "record DB:GROUP ID" or
     * "row"; the "name=value" lines after it fill that block.
     */
    private void load() throws IOException {
        Map<String, String> block = null;
        Table table = null;
        Record record = null;
        for (String line : Files.readAllLines(dataFile.toPath())) {
            int equals = line.indexOf('=');
            if (equals >= 0) {
                block.put(line.substring(0, equals), line.substring(equals + 1));
                continue;
            }
            String[] words = line.trim().split(" ");
            if (words[0].equals("options")) {
                block = options;
            } else if (words[0].equals("table")) {
                table = new Table(words[1]);
                tables.put(table.name, table);
                record = null;
                block = table.head;
            } else if (words[0].equals("record")) {
                record = new Record(words[2], tables.get(words[1]));
                records.add(record);
                block = record.head;
            } else if (words[0].equals("row") && record == null) {
                block = table.row;
            } else if (words[0].equals("row")) {
                block = new LinkedHashMap<>(record.table.row);
                record.rows.add(block);
            }
        }
    }

    private void write() throws IOException {
        StringBuilder text = new StringBuilder("options\n");
        append(text, options);
        for (Table table : tables.values()) {
            text.append("\ntable ").append(table.name).append('\n');
            append(text, table.head);
            if (!table.row.isEmpty()) {
                text.append("row\n");
                append(text, table.row);
            }
        }
        for (Record record : records) {
            text.append("\nrecord ").append(record.table.name).append(' ').append(record.id).append('\n');
            append(text, record.head);
            for (Map<String, String> row : record.rows) {
                text.append("row\n");
                append(text, row);
            }
        }
        Files.writeString(dataFile.toPath(), text);
    }

    private static void append(StringBuilder text, Map<String, String> fields) {
        fields.forEach((name, value) -> text.append(name).append('=').append(value).append('\n'));
    }
}
