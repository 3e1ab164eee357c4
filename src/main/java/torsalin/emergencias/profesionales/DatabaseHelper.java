/*
 * Opens the app's SQLite database with the name, cursor factory and version passed by the caller.
 * On first creation it builds one table, Historial, holding an autoincrement id plus destino,
 * fecha, lat and lng, all stored as TEXT.
 */
package torsalin.emergencias.profesionales;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Historial ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "destino TEXT,"
                + "fecha TEXT,"
                + "lat TEXT,"
                + "lng TEXT"
                +")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
