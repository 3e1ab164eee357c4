/*
 * Opens the Configuracion SQLite table, which has an autoincrement id plus one row of setting
 * columns. A fresh install creates every column, including receptores_seg and es_oficial. An
 * upgrade adds those two columns, so old rows get the defaults '' and 0.
 */
package torsalin.emergencias.profesionales;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SLHConfiguracion extends SQLiteOpenHelper {
	public SLHConfiguracion(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQL Statement para crear la tabla de Configuracion 
		String sql = "CREATE TABLE Configuracion (" +
	            "id INTEGER PRIMARY KEY AUTOINCREMENT,"+
	    		"logueado INTEGER,imei TEXT,botActivados INTEGER,localizador INTEGER,"+
	            "localizador_ruta INTEGER,en_coche INTEGER,"+
	    		"vehiculo_id INTEGER,navegador INTEGER,most_err_gm INTEGER,paginaSos TEXT,"+
	            "receptores_seg TEXT,es_oficial INTEGER "+					    		
	            ")";

	    // Ejecutamos el query
	    db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a jump from version 1 to 2 changes the schema; any other version pair leaves the
		// table as it is.
		if (oldVersion == 1 && newVersion == 2)
	    {
	       //Agregamos los campos nuevos
		   db.execSQL("ALTER TABLE Configuracion ADD COLUMN receptores_seg TEXT DEFAULT ''");
		   db.execSQL("ALTER TABLE Configuracion ADD COLUMN es_oficial INTEGER DEFAULT 0");		    
	    } 

	}
}
