/*
 * Opens the Noticias SQLite table, with an autoincrement id plus the text columns noticia, fecha
 * and noticia_id. onUpgrade is empty, so a version change leaves the table and its rows untouched.
 */
package torsalin.emergencias.profesionales;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SLHNoticias extends SQLiteOpenHelper {
	public SLHNoticias(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQL Statement para crear la tabla de Noticias 
		String sql = "CREATE TABLE Noticias (" +
	            "id INTEGER PRIMARY KEY AUTOINCREMENT,"+
	    		"noticia TEXT,fecha TEXT,noticia_id TEXT "+					    		
	            ")";

	    // Ejecutamos el query
	    db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
