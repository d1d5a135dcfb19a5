/* Stand-in for the EDP client library and its server (see README): edits one new record at a time. */
package de.abas.ceks.jedp;

import java.util.LinkedHashMap;
import java.util.Map;

public class EDPEditor {

    private final EDPSession session;
    private EDPSession.Record record;
    private String editId;

    EDPEditor(EDPSession session) {
        this.session = session;
    }

    public void beginEditNew(String database, String group) throws CantBeginEditException {
        session.log("beginEditNew " + database + ":" + group);
        EDPSession.Table table = session.tables.get(database + ":" + group);
        if (table == null) {
            throw session.refuse(new CantBeginEditException("Unknown table " + database + ":" + group));
        }
        record = new EDPSession.Record(null, table);
    }

    public void beginEditNewCopy(String id) throws CantBeginEditException {
        session.log("beginEditNewCopy " + id);
        EDPSession.Record original = session.findRecord(id);
        if (original == null) {
            throw session.refuse(new CantBeginEditException("Unknown record " + id));
        }
        record = original.copy();
    }

    public void setFieldVal(String name, String value) {
        session.log("setFieldVal " + name + "=" + value);
        set(record.head, record.table.head, name, value);
    }

    /** @param row an existing row, from 1. */
    public void setFieldVal(int row, String name, String value) {
        session.log("setFieldVal " + row + " " + name + "=" + value);
        if (row < 1 || row > record.rows.size()) {
            throw session.refuse(new IllegalArgumentException("Record has no row " + row));
        }
        set(record.rows.get(row - 1), record.table.row, name, value);
    }

    private void set(Map<String, String> fields, Map<String, String> tableFields, String name, String value) {
        if (!tableFields.containsKey(name)) {
            throw session.refuse(new IllegalArgumentException("Table " + record.table.name + " has no field " + name));
        }
        fields.put(name, value);
    }

    /** Inserts an empty row at position row, from 1; the rows from there on move down. */
    public void insertRow(int row) {
        session.log("insertRow " + row);
        if (row < 1 || row > record.rows.size() + 1) {
            throw session.refuse(new IllegalArgumentException("Cannot insert row " + row));
        }
        record.rows.add(row - 1, new LinkedHashMap<>(record.table.row));
    }

    /** Gives the record a new id and keeps it in the session until the session commits. */
    public void endEditSave() {
        session.log("endEditSave");
        editId = session.save(record);
        record = null;
    }

    public String getEditID() {
        return editId;
    }

    public boolean isActive() {
        return record != null;
    }

    public void endEditCancel() {
        session.log("endEditCancel");
        record = null;
    }
}
