package v2.app.v2apptool;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * dbApp.db: the descriptions of the parameters, the type of each value algorithm and the labels
 * of its values. The library copies it from the assets (databases/dbApp.db) on first open.
 */
class SQLiteAssetHelper extends com.readystatesoftware.sqliteasset.SQLiteAssetHelper {

    private SQLiteDatabase mDb;

    SQLiteAssetHelper(Context context, String name, String storageDirectory, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, storageDirectory, factory, version);
    }

    /**
     * Every query method reads mDb, so this must run first; force gives a writable handle,
     * otherwise a readable one.
     */
    SQLiteDatabase createOrOpenDatabase(boolean force) {
        mDb = force ? getWritableDatabase() : getReadableDatabase();
        return mDb;
    }

    // The first column of the first row, or "" when there is none
    private String cerca(String sql, String... args) {
        // Try-with-resources closes the cursor even when getString throws.
        try (Cursor cursor = mDb.rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    String getDesc(int idDescr) {
        return cerca("SELECT testo FROM descrizioni WHERE idDescr = ?", String.valueOf(idDescr));
    }

    /**
     * The labels of the algorithm's values up to limite, in the order of the values.
     */
    ArrayList<String> getListValue(int limite, int idAlgoritmo) {
        ArrayList<String> labels = new ArrayList<>();
        // Only values up to limite, so algorithm 2 with limite 2 gives the three labels "0 s", "5
        // s", "10 s".
        try (Cursor cursor = mDb.rawQuery("SELECT label FROM valori WHERE idAlgoritmo = ? AND valore <= ? ORDER BY valore",
                new String[]{String.valueOf(idAlgoritmo), String.valueOf(limite)})) {
            while (cursor.moveToNext())
                labels.add(cursor.getString(0));
        }
        return labels;
    }

    String cercaTipoAlgoritmo(String idAlgoritmo) {
        return cerca("SELECT tipo FROM algoritmi WHERE idAlgoritmo = ?", idAlgoritmo);
    }

    String loadLabelValue(int idAlgoritmo, int value) {
        return cerca("SELECT label FROM valori WHERE idAlgoritmo = ? AND valore = ?", String.valueOf(idAlgoritmo), String.valueOf(value));
    }

    /**
     * The reverse of loadLabelValue, as a string: "20 s" of algorithm 2 gives "3"; an unknown
     * label gives "".
     */
    String cercaIndiceValore(String label, int idAlgoritmo) {
        return cerca("SELECT valore FROM valori WHERE idAlgoritmo = ? AND label = ?", String.valueOf(idAlgoritmo), label);
    }
}
