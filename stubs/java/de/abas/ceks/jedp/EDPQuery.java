/* Stand-in for the EDP client library and its server (see README): a query on the session's records. */
package de.abas.ceks.jedp;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class EDPQuery {

    private final EDPSession session;
    private final List<EDPSession.Record> matches = new ArrayList<>();
    private String[] fieldNames;
    private EDPSession.Record current;

    EDPQuery(EDPSession session) {
        this.session = session;
    }

    /**
     * @param table "db:group", e.g. "88:3".
     * @param key not read: it adds no condition.
     * @param criteria terms separated by ";": "field==value" matches the whole value, "field=value"
     *        a value that begins with it.
     * @param flag not read: it adds no condition.
     * @param fields comma-separated field names; "id" is the record's id.
     */
    public void startQuery(String table, String key, String criteria, boolean flag, String fields) throws InvalidQueryException {
        session.log("startQuery " + table + " " + criteria + " " + fields);
        EDPSession.Table searched = session.tables.get(table);
        if (searched == null) {
            throw session.refuse(new InvalidQueryException("Unknown table " + table));
        }
        List<Predicate<EDPSession.Record>> conditions = new ArrayList<>();
        for (String term : criteria.split(";")) {
            if (term.isEmpty()) {
                continue;
            }
            int equals = term.indexOf('=');
            String name = term.substring(0, Math.max(equals, 0));
            if (equals < 1 || !searched.head.containsKey(name)) {
                throw session.refuse(new InvalidQueryException("Cannot read \"" + term + "\" in table " + table));
            }
            boolean whole = term.startsWith("=", equals + 1);
            String value = term.substring(equals + (whole ? 2 : 1));
            conditions.add(whole ? r -> r.head.get(name).equals(value) : r -> r.head.get(name).startsWith(value));
        }
        fieldNames = fields.split(",");
        for (String name : fieldNames) {
            if (!name.equals("id") && !searched.head.containsKey(name)) {
                throw session.refuse(new InvalidQueryException("Table " + table + " has no field " + name));
            }
        }
        matches.clear();
        for (EDPSession.Record record : session.records) {
            if (record.table == searched && conditions.stream().allMatch(c -> c.test(record))) {
                matches.add(record);
            }
        }
    }

    public boolean getNextRecord() {
        session.log("getNextRecord");
        current = matches.isEmpty() ? null : matches.remove(0);
        return current != null;
    }

    /** @param index position of the field in the requested fields, from 1. */
    public String getField(int index) {
        session.log("getField " + index);
        String name = fieldNames[index - 1];
        return name.equals("id") ? current.id : current.head.get(name);
    }

    public void breakQuery() {
        session.log("breakQuery");
        matches.clear();
        current = null;
    }
}
