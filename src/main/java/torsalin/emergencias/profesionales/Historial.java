/*
 * Shows the stored destination history as a table. Each row has a radio button for choosing one
 * destination and a checkbox for marking it for deletion. The chosen coordinates go to an external
 * map app or to the ReenviarRuta screen. On creation it moves any entries queued in the
 * "historico" preference into the SQLite table "Historial" and clears that preference, then reads
 * the table newest first and builds one row per record. Button listeners share the per-row arrays
 * built in onCreate, with n_radio as their length, and a "ToActivity" broadcast receiver sets
 * flags in Valores and closes the screen when a route, news item or incident arrives.
 */
package torsalin.emergencias.profesionales;

import android.app.Activity;
import androidx.core.content.ContextCompat;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class Historial extends Activity{
	// inicializando variables para la base de datos
	private SQLiteDatabase db = null;
	/**
	 * Reused by onCreate and elimina for each query; each of them closes it after reading.
	 */
	Cursor cursor = null;
	
	/**
	 * Number of history rows loaded in onCreate; it bounds every listener loop over opcion_sel_ant
	 * and borrarFila, which are allocated with exactly this length.
	 */
	int n_radio = 0;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver activityReceiver = null;
	
	
	/** Se ejecuta en el inicio de la actividad */
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

    	// Recibe los mensajes difundidos con la acción "ToActivity"
    	activityReceiver = new BroadcastReceiver() 
    	{									            
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				// Only intents whose action matches "ToActivity", ignoring case, are handled; the
				// "msj" extra is trimmed before each prefix check, so leading spaces do not stop a
				// match.
				String action = intent.getAction();
	            if(action != null && action.equalsIgnoreCase("ToActivity")) 
	            {
	         	    Bundle bundle = intent.getExtras();
	    			String msj = bundle.getString("msj");
	    			// The route check stands alone, while the news and incident checks form an
	    			// if/else chain, so one message triggers at most one of those two; each
	    			// handler sets flags in Valores and finishes this screen.
	    			if( msj!=null )
	    			{
	    				// Nueva ruta recibida
	    		 		if(msj.trim().startsWith("Nueva ruta recibida.")){
		   				    marcaBotRuta();
	   				    }							   				    
	   				    
	    		 		// Nueva noticia recibida
	    		 		if(msj.trim().startsWith("Nueva noticia recibida.")){
		   				    marcaBotNoticia();
	   				    }
	    		 		else			                    
		   				// Nueva incidencia recibida
	    		 		if(msj.trim().startsWith("Nueva Incidencia recibida.")){
		   				    marcaBotIncidencias();
	   				    }
	    			}
	            }
			}
        };    
                
        if(activityReceiver!=null){
        	IntentFilter filter = new IntentFilter("ToActivity");			
        	// Registered as not exported, so broadcasts from other apps do not reach it.
        	ContextCompat.registerReceiver(Historial.this, activityReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
    	// ---------------------------------------------------------------
		
		Funciones.hayDatos(getApplicationContext());
		
		// Inicia el diseño
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.activity_historial, null);
				
		// Crea el diseño
		setContentView(view);
		
		// One font asset shared by the title, the buttons and the column headers below.
		Typeface df = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		
		// Contenedor
		final TableLayout tabla = (TableLayout) findViewById(R.id.tabla_historial); 
				
		final TextView titulo             = (TextView) findViewById(R.id.titulo);
		final Button   buttonSalir        = (Button) findViewById(R.id.buttonHAnterior);
		final Button   buttonGoogle       = (Button) findViewById(R.id.buttonHGoogle);
		final Button   buttonMapme        = (Button) findViewById(R.id.buttonHMapsMe);
		final Button   buttonOtro         = (Button) findViewById(R.id.buttonHOtro);
		final Button   buttonReenviarRuta = (Button) findViewById(R.id.buttonHReenviar);
		final Button   buttonBorrar       = (Button) findViewById(R.id.buttonHBorrar);
		final TextView txt1               = (TextView) findViewById(R.id.txt1);
		final TextView txt2               = (TextView) findViewById(R.id.txt2);
		final TextView txt3               = (TextView) findViewById(R.id.txt3);
		final TextView txt4               = (TextView) findViewById(R.id.txt4);
		
		titulo.setTypeface(df);
		buttonSalir.setTypeface(df);
		buttonGoogle.setTypeface(df);
		buttonBorrar.setTypeface(df);
		txt1.setTypeface(df);
		txt2.setTypeface(df);
		txt3.setTypeface(df);
		txt4.setTypeface(df);
		
		// Aplicación MapsMe Pro
		if(Funciones.appInstalledOrNot("com.mapswithme.maps.pro", getApplicationContext())){
			// Enabled only when the package checked above is installed; the disabled branch
			// switches the text color so the state is visible.
			buttonMapme.setEnabled(true);
			buttonMapme.setTextColor(Color.parseColor("#FF717171"));
		}else{
			buttonMapme.setEnabled(false);
			buttonMapme.setTextColor(Color.parseColor("#FFFFFFFF"));
		}		
		
		buttonMapme.setTypeface(df);
		buttonOtro.setTypeface(df);
		
		// Aplicación OruxMaps Normal
		// Aplicación OruxMaps para IGN
		if( Funciones.appInstalledOrNot("com.orux.oruxmaps", getApplicationContext()) ||
			Funciones.appInstalledOrNot("com.orux.oruxmapsIGN", getApplicationContext()) ){
			// Either of the two packages is enough to enable this button.
			buttonOtro.setEnabled(true);
			buttonOtro.setTextColor(Color.parseColor("#FF717171"));
		}else{
			buttonOtro.setEnabled(false);
			buttonOtro.setTextColor(Color.parseColor("#FFFFFFFF"));
		}
		
		// Indicador de disponibilidad de reenvio de ruta a otros navegadores
		if(Valores.datosreceptores.size() > 0){
			// Re-send is offered only when Valores.datosreceptores has at least one entry;
			// otherwise the button and header keep what the layout gives them.
			txt3.setText("Nav/Ree");
			buttonReenviarRuta.setTypeface(df);
			buttonReenviarRuta.setVisibility(View.VISIBLE);
		}
		
		// Desactiva los botones
		if(!Valores.hay_datos){
			// When Valores.hay_datos is false the navigation button is disabled, and so is the
			// re-send button when it was shown above.
			buttonGoogle.setTextColor(getResources().getColor(R.color.blanco));
			buttonGoogle.setEnabled(false);
			
			if(Valores.datosreceptores.size() > 0){
				buttonReenviarRuta.setTextColor(getResources().getColor(R.color.blanco));
				buttonReenviarRuta.setEnabled(false);
			}
		}
	
		// Base de datos
		DatabaseHelper dbHelper = new DatabaseHelper(this, "Historial", null, 2);
		// The handle in db is used by inserta, elimina and consulta, and is closed before the
		// screen finishes.
		db = dbHelper.getWritableDatabase();
		
		SharedPreferences preferencias = this.getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
       	// A second handle on the same preference file, used only to clear the queue after
       	// importing it.
       	SharedPreferences.Editor editor = this.getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE).edit();
	       
		// Queued entries: records separated by "#&#", fields within a record by "#%#", in the
		// order destino, fecha, lat, lng.
		String contenido = preferencias.getString("historico", "").trim();
		
		if(!contenido.equals("")){
			// With no record separator the whole string is one record and t stays 1; for example
			// "A#%#d#%#1#%#2#&#B#%#e#%#3#%#4" splits into two records, so t = 2.
			String lista [] = { contenido };
			int t           = 1;
			
 	    	// Separa las entradas por el separador "#&#"
			if(contenido.contains("#&#")){
				lista = contenido.split("#&#");
				t = lista.length;
			}
			
	 		// Separa los campos por el separador "#%#"
			for(int i=0; i<t; i++){
				// Each record must split into at least four fields, or reading dato[3] throws
				// before the preference is cleared.
				String dato [] = lista[i].split("#%#");
				inserta(dato[0], dato[1], dato[2], dato[3]);
			}
			
			// Clearing the queue after every insert has run keeps the next onCreate from importing
			// the same entries a second time.
			editor.putString("historico", "");
			editor.commit();
		}
		
		// Guarda el total de filas
		cursor = consulta();
		// Rows arrive in id DESC order, so index 0 is the most recent entry and is the one
		// pre-selected below.
		int n = cursor.getCount();
		
		n_radio = n;
		
		// Parallel arrays indexed by row position; the listeners created below capture them and
		// read them after onCreate returns.
		final TableRow[] fila = new TableRow[n];
		final RadioButton[] opcion_sel_ant = new RadioButton[n];
		final CheckBox[] borrarFila = new CheckBox[n]; 
		
		final int[] id_historial = new int[n];
		final String[] latitud = new String[n];
		final String[] longitud = new String[n];
		final String[] destinos = new String[n];
		
		if(cursor.moveToFirst()){
			int i=0;
			do{
	        	// Diseño de la fila a plantilla
	    		LayoutInflater infl   = LayoutInflater.from(this);
	    		final TableRow row    = (TableRow) infl.inflate(R.layout.fila_historial, null);
	    		final TextView texto  = (TextView) row.findViewById(R.id.txt5);
	    		final TextView texto2 = (TextView) row.findViewById(R.id.txt6);
	    		
	    		// Column indexes follow consulta's projection: 0 id, 1 destino, 2 fecha, 3 lat, 4
	    		// lng.
	    		id_historial[i] = cursor.getInt(0);
	    		latitud[i]      = cursor.getString(3);
	    		longitud[i]     = cursor.getString(4);
	    		destinos[i]     = cursor.getString(1);
	    		
	    		// Almacena los valores de las celdas en vectores
	    		fila[i] = row;
	    		
	    		// Identificador de la fila
	    		row.setId(100 + i);
	    		
	    		// ======================================================================
	    		// Rellena los campos de la fila ==>
	    		// ======================================================================
	    		// Celda
	     		texto.setId(2000 + i);
	    		texto.setText(cursor.getString(1));
	    		texto.setTypeface(df);
	    		
	    		// Celda
	    		texto2.setId(3000 + i);
	    		texto2.setText(cursor.getString(2));
	    		texto2.setTypeface(df);
	    		
	    		// ======================================================================
	    		// Radiobutton
	    		// ======================================================================
	    		RadioButton aRadioButton = (RadioButton) row.findViewById(R.id.radioButton1);
	    		// The id encodes the row index, and the click handler subtracts 4000 from it; the
	    		// button with id 4003 selects opcion_sel_ant[3].
	    		aRadioButton.setId(4000 + i);
	    		// Each radio button sits in its own row, so nothing unchecks the others
	    		// automatically; the first, newest row starts selected.
	    		if(i == 0)
	    			aRadioButton.setChecked(true);
	    		
	    		opcion_sel_ant[i] = aRadioButton;
	    		
	    		// ======================================================================
	    		// Checkbox
	    		// ======================================================================
	    		CheckBox aCheckBox = (CheckBox) row.findViewById(R.id.checkBox1);
	    		aCheckBox.setId(5000 + i);
	    		
	    		borrarFila[i] = aCheckBox;
	    		
	    		// Agrega nueva fila
	    		tabla.addView(row);
	    		
	    		// Y le da interaccion escuchando sus movimientos
	    		aRadioButton.setOnClickListener(new OnClickListener(){		    
	    			@Override
	    			public void onClick(View v) {
	    					
	    				// Unchecks every row, then checks only the clicked one, keeping a single
	    				// selection across the table.
	    				for(int i=0;i<n_radio;i++){
	    					opcion_sel_ant[i].setChecked(false);
	    				}
	    					
	    				int s = v.getId()-4000;
	    				opcion_sel_ant[s].setChecked(true);
	    			}
	    		});
	    		i++;
	    	}while(cursor.moveToNext());
		}
		// Every value the listeners need has been copied into the arrays, so the cursor can be
		// closed before any of them runs.
		cursor.close();
		
		// Listeners for actions on a selected row are attached only when the table has rows; with
		// n == 0 those buttons are disabled at the end instead.
		if(n>0){
			buttonGoogle.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					
					// Acts on the first checked row and breaks after it; if none is checked
					// nothing is launched, but the database is still closed and the screen
					// finishes.
					for(int i=0;i<n_radio;i++){
				    	if(opcion_sel_ant[i].isChecked()){
	        				Valores.bucle_web = false;
	        				
	        				try{
	        					// The stored strings go into the URI unchanged; lat "40.4" and lng
	        					// "-3.7" give google.navigation:ll=40.4,-3.7.
	        					Uri direccion = Uri.parse(String.format("google.navigation:ll=%s,%s", latitud[i], longitud[i])); 
        						Intent aIntent = new Intent(Intent.ACTION_VIEW, direccion);
        						aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
        								Intent.FLAG_ACTIVITY_CLEAR_TOP |
        								Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
        								Intent.FLAG_ACTIVITY_CLEAR_TASK |
        								Intent.FLAG_GRANT_READ_URI_PERMISSION);
        			            startActivity(aIntent);
	        				}
	        				catch(Exception e){
	        					Toast.makeText(Historial.this, "Error al abrir aplicación de mapas", Toast.LENGTH_SHORT).show();
	        				}
	        			    break;
				    	}
				    }
					
					if(db!=null)
						db.close();
					finish();
				}
			});
			
			// ==========================================
			// Aplicación mapsME
			// ==========================================
			buttonMapme.setOnClickListener(new OnClickListener() {			
				public void onClick(View v) {
					
					for(int i=0;i<n_radio;i++){
				    	if(opcion_sel_ant[i].isChecked()){
	        				Valores.bucle_web = false;
	        				
	        				try{
		            			
		    					// Limpia otros navegadores preferidos
		    					Valores.limpiaNavegadores();
		            			
			        			Intent aIntent = new Intent("com.mapswithme.maps.pro.action.BUILD_ROUTE");
			        			aIntent.setPackage("com.mapswithme.maps.pro");
			        			aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
        								Intent.FLAG_ACTIVITY_CLEAR_TOP |
        								Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
        								Intent.FLAG_ACTIVITY_CLEAR_TASK |
        								Intent.FLAG_GRANT_READ_URI_PERMISSION);
			        			
			    				// Coordinates are sent as Double extras; a stored value that is
			    				// not a number makes parseDouble throw, which ends in the toast.
			    				Double lat = Double.parseDouble( latitud[i] );
			    				Double lon = Double.parseDouble( longitud[i] );
			    					
			    				aIntent.putExtra( "lat_to", lat );
			    				aIntent.putExtra( "lon_to", lon );
			    				aIntent.putExtra( "router", "vehicle");
			    					
			        			startActivity( aIntent );
			            	} catch ( Exception e ){
		        				Toast.makeText(Historial.this, "Error al abrir aplicación de mapas", Toast.LENGTH_SHORT).show();
			            	}
	        				
	        				break;
				    	}
				    }
					
					if(db!=null)
						db.close();
					finish();
					
				}
			});
			
			// Aplicación OruxMaps
			buttonOtro.setOnClickListener(new OnClickListener() {			
				public void onClick(View v) {
					
					for(int i=0;i<n_radio;i++){
				    	if(opcion_sel_ant[i].isChecked()){
	        				Valores.bucle_web = false;
	        				
	        				try{
	        					// The same point serves as the geo position and as the query, so
	        					// lat "40.4" and lng "-3.7" give geo:40.4,-3.7?q=40.4,-3.7.
	        					String url = String.format(Locale.ENGLISH, "geo:%s,%s?q=%s,%s", 
	        							latitud[i], longitud[i], latitud[i], longitud[i]);
	        					
	        					Intent aIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        					startActivity(aIntent);
	        				}
	        				catch(Exception e){
	        					Toast.makeText(Historial.this, "Error al abrir aplicación de mapas Ver", Toast.LENGTH_SHORT).show();
		        			}
				    		
	        			    break;
				    	}
				    }
					
					if(db!=null)
						db.close();
					finish();
				}
			});
			
			// Datos para enviar a otro navegador
			final String[] destino = destinos;
			final String[] latitud2 = latitud;
			final String[] longitud2 = longitud;
			
			// Enviar ruta a otro navegador si existe
			buttonReenviarRuta.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					for(int i=0;i<n_radio;i++){
				    	if(opcion_sel_ant[i].isChecked()){
	        				Valores.bucle_web = false;
				    		// The selection reaches ReenviarRuta through static fields in Valores
				    		// rather than intent extras; ReenviarRuta starts even when no row is
				    		// checked, with whatever values those fields already held.
				    		Valores.receptores_des = destino[i];
				    		Valores.receptores_lat = latitud2[i];
		    				Valores.receptores_lng = longitud2[i];
				    		break;
				    	}
				    }
					
						Intent intent = new Intent(Historial.this, ReenviarRuta.class);
						startActivity(intent);
					
							if(db != null)
								db.close();
					
					finish();
				}
			});
			
			// Borrar filas seleccionadas
			buttonBorrar.setOnClickListener(new OnClickListener(){
				public void onClick(View arg0) {
					
					// Deletes each checked row by its database id rather than its position, then
					// restarts this activity so the table is rebuilt from the database.
					for(int i=0;i<n_radio;i++){
				    	if(borrarFila[i].isChecked()){
				    		elimina(id_historial[i]);
				    	}
				    }
					
					Intent intent = new Intent(Historial.this, Historial.class);
					startActivity(intent);
						
							if(db != null)
								db.close();
					finish();
				}
			});
		}
		
		// Vuelve al ultimo menu
		buttonSalir.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				
				if(db != null)
					db.close();
				
				finish();
			}
		});
		
		// Modifica el color para inutilizar los botones si no hay filas
		if(n == 0){
			// With an empty table these buttons get the disabled color and stop responding;
			// buttonMapme keeps the state set by the package check but has no click listener when
			// n is 0.
			buttonGoogle.setTextColor(getResources().getColor(R.color.blanco));
			buttonGoogle.setEnabled(false);
			buttonOtro.setTextColor(getResources().getColor(R.color.blanco));
			buttonOtro.setEnabled(false);
			buttonReenviarRuta.setTextColor(getResources().getColor(R.color.blanco));
			buttonReenviarRuta.setEnabled(false);
			buttonBorrar.setTextColor(getResources().getColor(R.color.blanco));
			buttonBorrar.setEnabled(false);
		}
	}
	
	/**
	 * Adds one history record, storing the coordinates as the strings given; the id column is not
	 * set here, so its value comes from the table definition.
	 */
	private void inserta(String destino, String fecha, String latitud, String longitud){
		ContentValues values = new ContentValues();
		
		values.put("destino", destino);
		values.put("fecha", fecha);
		values.put("lat", latitud);
		values.put("lng", longitud);
		
		db.insert("Historial", null, values);
	}
	
	/**
	 * Deletes the record with the given id, then queries again. When the table is left empty it
	 * removes the table's SQLITE_SEQUENCE entry, so the next AUTOINCREMENT id starts over from 1.
	 */
	private void elimina(int id){
		db.delete("Historial", "id="+id, null);
		
		// Comprueba fin de la tabla para resetear numero de clave primaria
		cursor = consulta();
		if(cursor.getCount() == 0)
			db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'Historial'");
		cursor.close();
	}
	
	/**
	 * Returns every record with all five columns, newest id first; the caller must close the
	 * cursor.
	 */
	private Cursor consulta(){
		String[] campos = new String[]{"id",
										"destino",
										"fecha",
										"lat",
										"lng"};
		
		return db.query("Historial", campos, null, null, null, null, "id DESC");
	}
	
	// ==========================================================================
	// Seccion de marca de botones si hay una nueva ruta
	// ==========================================================================
	private void marcaBotRuta(){

		// Recarga
	    Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
	    
    	// Together with the delay reset above, raises the new-route flags in Valores and closes
    	// this screen without starting another one.
    	Valores.navega = true;
        Valores.pulsadoRuta = true;
        Valores.bucle_web = true;
        
        finish();
	}
	
	private void marcaBotNoticia(){
		// Only raises the flag and finishes; IncidenciasMenu instead clears it and opens the news
		// screen itself.
		Valores.clickNoticia = true;
   		
   		finish();
	}
	
	private void marcaBotIncidencias(){
		// Same pattern for a new incident: raise the flag and finish.
		Valores.clickIncidencia = true;
   		
   		finish();
	}
	
 	// ==========================================================================
    // Funciones de Activity varias
 	// ==========================================================================	
	@Override 
	protected void onResume() { 
		
		// Marks the app as running, saves that as "app_funcionando", and records this instance as
		// the current activity in Valores; onDestroy undoes this only if no other activity has
		// replaced it.
		Valores.funcionando = true;
        
		// Guarda preferencias        
        SharedPreferences prefs = this.getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE); 
        SharedPreferences.Editor editor   = prefs.edit();

        // Guarda datos
        editor.putBoolean("app_funcionando", Valores.funcionando);
        
        editor.commit(); 
        
        // Activity actual
		Valores.activity_funcionando = this;
		Valores.activity_nombre = "Historial";
		
		super.onResume(); 
	}               
	
	@Override
	public void onBackPressed(){
		
		// Back closes the database and finishes without starting another screen.
		if(db != null)
			db.close();
		
		finish();
	    return;
	}
	
	@Override
	protected void onDestroy(){
		
		// This check stops a screen that is destroyed after another one has resumed from clearing
		// the running state that the newer screen set.
		if (Valores.activity_funcionando == this) {
			Valores.funcionando = false;
        
			// Guarda preferencias        
	        SharedPreferences prefs = this.getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE); 
	        SharedPreferences.Editor editor   = prefs.edit();

	        // Guarda datos
	        editor.putBoolean("app_funcionando", Valores.funcionando);
        
	        editor.commit(); 
		
			// Activity actual
			Valores.activity_funcionando = null;
			Valores.activity_nombre = "";
		}
		
		if(activityReceiver!=null){
			// Pairs with the registration in onCreate.
			unregisterReceiver(activityReceiver);
		}
		
		// isOpen skips the close when a button handler already closed the database.
		if(db != null && db.isOpen())
			db.close();
				
		super.onDestroy();
	}
}
