/*
 * Collects the parts of an SQLite query and runs them with SQLiteDatabase.query. Each builder
 * method writes one of six string lists held by index in mStringSets. columns and orderBy replace
 * their list, while joins, left joins, selections and bind arguments are appended; every builder
 * returns this so calls can be chained. query joins the join and left-join lists onto the table
 * name, the selections with AND and the order fields with commas. The copy constructor copies
 * every list so a shared base query can be extended without changing it.
 */
package com.pridavio.tractwms;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
   constructs a parsed SQL query for the database, of the usual format:
   SELECT <columns> FROM <table> [<joins>] WHERE <selections> [ORDER <orderBy>]
 */
class Query {
    private static final String TAG = "Query";

    private String mTable;
    /**
     * Indexed by the F_ constants. A null entry means that clause was never set and is passed to
     * db.query as null.
     */
    private ArrayList<ArrayList<String>> mStringSets;

    private static final int F_LEFTJOINS = 0;
    private static final int F_COLUMNS = 1;
    private static final int F_SELECTIONS = 2;
    private static final int F_ARGS = 3;
    private static final int F_ORDERBY = 4;
    private static final int F_JOINS = 5;
    private static final int NUMSTRINGSETS = 6;

    Query(String table) {
        mTable = table;
        mStringSets = new ArrayList<ArrayList<String>>(NUMSTRINGSETS);
        // Filling the slots with null is needed because the initial capacity creates no elements,
        // and set() on an empty list would throw.
        for (int i = 0; i < NUMSTRINGSETS; i++)
            mStringSets.add(null);
    }

    Query(Query orig) {
        mTable = orig.mTable;
        // Copies the outer list, then replaces each inner list with its own copy, so appending to
        // this query never changes orig.
        mStringSets = new ArrayList<ArrayList<String>>(orig.mStringSets);
        for (int i = 0; i < mStringSets.size(); i++) {
            ArrayList<String> list = mStringSets.get(i);
            mStringSets.set(i, (list == null) ? null : new ArrayList<String>(list));
        }
    }

    private static final int O_SET = 0;
    private static final int O_ADD = 1;

    /**
     * O_SET replaces the list, and a null array clears it. O_ADD appends and ignores null. For
     * example, selection("a=?") followed by selection("b=?") holds ["a=?", "b=?"], which query
     * turns into "a=? AND b=?".
     */
    private Query update(int operation, int field, String[] strings) {
        switch (operation) {
            case O_SET:
                mStringSets.set(field,
                        (strings == null) ? null : new ArrayList<String>(Arrays.asList(strings)));
                break;
            case O_ADD:
                if (strings != null) {
                    List<String> list = mStringSets.get(field);
                    if (list == null)
                        mStringSets.set(field, new ArrayList<String>(Arrays.asList(strings)));
                    else
                        list.addAll(Arrays.asList(strings));
                }
                break;
        }
        return this;
    }

    Query join(String... joins) {
        return update(O_ADD, F_JOINS, joins);
    }

    Query leftJoin(String... leftJoins) { return update(O_ADD, F_LEFTJOINS, leftJoins); }

    Query columns(String... columns) {
        return columns(O_SET, columns);
    }

    private Query columns(int operation, String... columns) {
        return update(operation, F_COLUMNS, columns);
    }

    Query selection(String... selections) {
        return update(O_ADD, F_SELECTIONS, selections);
    }

    Query bind(String... args) {
        return update(O_ADD, F_ARGS, args);
    }

    Query orderBy(String... fields) {
        return update(O_SET, F_ORDERBY, fields);
    }

    Cursor query(SQLiteDatabase db) {
        String table = mTable;

        List joins = mStringSets.get(F_JOINS);
        List leftJoins = mStringSets.get(F_LEFTJOINS);
        List columns = mStringSets.get(F_COLUMNS);
        List selections = mStringSets.get(F_SELECTIONS);
        List args = mStringSets.get(F_ARGS);
        List orderBy = mStringSets.get(F_ORDERBY);

        // All plain joins come before all left joins, whatever order they were added in. "orders"
        // with join("x ON ...") and leftJoin("y ON ...") becomes "orders JOIN x ON ... LEFT JOIN y
        // ON ...".
        if (joins != null && !joins.isEmpty()) {
            table += " JOIN " + TextUtils.join(" JOIN ",
                    joins.toArray(new String[0]));
        }
        if (leftJoins != null && !leftJoins.isEmpty()) {
            table += " LEFT JOIN " + TextUtils.join(" LEFT JOIN ",
                    leftJoins.toArray(new String[0]));
        }
        // Bind arguments fill the ? placeholders in order across all selections joined together.
        // Group by, having and limit are never set.
        return db.query(
                table,
                (columns == null) ? null : (String[]) columns.toArray(new String[0]),
                (selections == null) ? null : TextUtils.join(" AND ", selections.toArray(new String[0])),
                (args == null) ? null : (String[]) args.toArray(new String[0]),
                null,
                null,
                (orderBy != null) ? TextUtils.join(",", orderBy.toArray(new String[0])) : null,
                null
            );
    }
}
