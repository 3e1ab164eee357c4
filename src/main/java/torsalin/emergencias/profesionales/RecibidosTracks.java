/*
 * Lists the tracks received into the RecibidosTracks download folder, one table row per track
 * code, and lets the user open the selected track's KML in an installed map app or delete the
 * checked tracks. onCreate calls searchTracksFileR, which fills the shared list
 * Valores.archivosTracksR by grouping .kml and .gpx files on their lower-cased base name and
 * reading name, description and receiver id through leeTrack. The list is then sorted and copied
 * into parallel arrays indexed by row. A receiver registered in onCreate and unregistered in
 * onDestroy switches to other screens on certain broadcast messages, while onResume and onDestroy
 * keep the running flag in Valores and SharedPreferences in step with this activity.
 */
package torsalin.emergencias.profesionales;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class RecibidosTracks extends Activity {
	/**
	 * Handles the local "ToActivity" broadcast: the "msj" extra is trimmed and matched by prefix,
	 * and a route, news or incident message leaves this screen for the matching one. Other
	 * messages, and a null msj, are ignored.
	 */
	private  BroadcastReceiver activityReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive( Context ctx, Intent intent){
		   		String action = intent.getAction();
		   		if (action != null){
					if(action.equalsIgnoreCase("ToActivity")){
				  	   	Bundle b1 = intent.getExtras();
						String msj1=b1.getString("msj");
						if(msj1!=null && msj1.trim().startsWith("Nueva ruta recibida.")) {
							marcaBotRuta();
						}
						if(msj1!=null && msj1.trim().startsWith("Nueva noticia recibida.")) {
							marcaBotNoticia();
						} else if(msj1!=null && msj1.trim().startsWith("Nueva Incidencia recibida.")) {
							marcaBotIncidencias();
						}
					}
		   		}
			}
		};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// READ_EXTERNAL_STORAGE is only requested below API 33 (TIRAMISU). The request is
		// asynchronous, so onCreate goes on to list the folder in this same pass; request code 115
		// tags the answer.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(RecibidosTracks.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				// When the system says a rationale should be shown, a non-cancelable dialog
				// explains the need first, and only its OK button issues the request.
				if (ActivityCompat.shouldShowRequestPermissionRationale(RecibidosTracks.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
					runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(RecibidosTracks.this);
							builder.setTitle("ATENCIÓN");
							builder.setMessage("Es necesario dar permiso de acceso al almacenamiento del teléfono para acceder a los Tracks.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									ActivityCompat.requestPermissions(RecibidosTracks.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 115);
								}
							});
							final AlertDialog alert = builder.create();
							alert.show();
						}
					});
				} else {
					ActivityCompat.requestPermissions(RecibidosTracks.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 115);
				}
			}
		}
		if(activityReceiver!=null) {
			IntentFilter filter = new IntentFilter("ToActivity");
			// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, on every Android version. Apps targeting API 34 must
			// state this flag.
			ContextCompat.registerReceiver(RecibidosTracks.this, activityReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		Funciones.hayDatos(getApplicationContext());
 		// The Earth, OsmAnd and Oruxmaps flags are reset here and set again by the checks below;
 		// the Earth button stays at its layout visibility unless one of these map apps is found.
 		Valores.instEarth=false;
 		Valores.instOsmAnd=false;
 		Valores.instOrux=false;
		LayoutInflater linflater = LayoutInflater.from(RecibidosTracks.this);
		final View vista=linflater.inflate(R.layout.activity_recibidos_tracks,null);
		setContentView(vista);
		final Typeface roboto = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf");
		TableLayout tabla = findViewById(R.id.tabla_recibidos_tracks);
		TextView titulo=(TextView)findViewById(R.id.titulo);
		final Button boton_anterior = (Button)findViewById(R.id.buttonRTAnterior);
		final Button boton_earth = (Button)findViewById(R.id.buttonRTEarth);
		final Button boton_borrar = (Button)findViewById(R.id.buttonRTBorrar);
		TextView txt1 = (TextView)findViewById(R.id.txt1);
		TextView txt2 = (TextView)findViewById(R.id.txt2);
		TextView txt3 = (TextView)findViewById(R.id.txt3);
		TextView txt4 = (TextView)findViewById(R.id.txt4);
		titulo.setTypeface(roboto);
		boton_anterior.setTypeface(roboto);
		boton_earth.setTypeface(roboto);
		boton_borrar.setTypeface(roboto);
		txt1.setTypeface(roboto);
		txt2.setTypeface(roboto);
		txt3.setTypeface(roboto);
		txt4.setTypeface(roboto);
		if(Funciones.appInstalledOrNot("com.google.earth",getApplicationContext())){
			boton_earth.setTypeface(roboto);
			boton_earth.setVisibility(View.VISIBLE);
			Valores.instEarth=true;
		}
		if(Funciones.appInstalledOrNot("net.osmand",getApplicationContext())){
			boton_earth.setTypeface(roboto);
			boton_earth.setVisibility(View.VISIBLE);
			Valores.instOsmAnd=true;
		}
		// Either the standard or the IGN package of Oruxmaps counts.
		if(Funciones.appInstalledOrNot("com.orux.oruxmaps",getApplicationContext()) || Funciones.appInstalledOrNot("com.orux.oruxmapsIGN",getApplicationContext())) {
			boton_earth.setTypeface(roboto);
			boton_earth.setVisibility(View.VISIBLE);
			Valores.instOrux=true;
		} 
		if(Funciones.appInstalledOrNot("com.mapswithme.maps.pro",getApplicationContext())) {
			boton_earth.setTypeface(roboto);
			boton_earth.setVisibility(View.VISIBLE);
			Valores.instMapsme=true;
		}
		if(!Valores.hay_datos) { // No hay datos de telefonia => apagado wifi y 3G
			boton_earth.setTextColor(Color.parseColor("#FFffffff"));
			boton_earth.setEnabled(false);
		}
		// searchTracksFileR rebuilds Valores.archivosTracksR from disk and returns its size. The
		// sort must come before the loop so that row i, its radio, its check box and the arrays
		// below all refer to list position i.
		final int ntracks = searchTracksFileR();
		Collections.sort(Valores.archivosTracksR, Valores.ArchivosTracks.OrdenFechaDESC);	
		// Parallel arrays indexed by row; the click listeners capture them, which is why they are
		// final.
		final TableRow[] filas = new TableRow[ntracks];
		final RadioButton[] radios = new RadioButton[ntracks];
		final CheckBox[] checks = new CheckBox[ntracks];
		final String[] file = new String[ntracks];;
		final String[] name = new String[ntracks];;
		final String[] desc = new String[ntracks];;
		final int[] id_recep = new int[ntracks];;
		final long[] fini = new long[ntracks];;
		final boolean[] kml = new boolean[ntracks];;
		final boolean[] gpx = new boolean[ntracks];;
		int i = 0;
		for(Valores.ArchivosTracks uno : Valores.archivosTracksR){
			file[i] = uno.getTrack();
			name[i] = uno.getNombre();
			desc[i] = uno.getDescripcion();
			id_recep[i] = uno.getIdReceptor();
			fini[i] = uno.getFInicio();
			kml[i] = uno.getKml();
			gpx[i] = uno.getGpx();
			filas[i] = (TableRow) LayoutInflater.from(RecibidosTracks.this).inflate(R.layout.fila_recibidos_tracks, null);
			// Each view gets an id offset by kind (rows 100, titles 2000, dates 3000, radios 4000,
			// check boxes 5000) plus the row index, so the radio listener can recover the row from
			// the view id alone.
			filas[i].setId(i + 100);
			TextView txt5 = (TextView)filas[i].findViewById(R.id.txt5);
			txt5.setId(i + 2000);
			if(desc[i]!=null && ! desc[i].trim().equals("")){
				txt5.setText(name[i] + " (" + desc[i] + ")");
			} else {
				txt5.setText(name[i]);
			}
			txt5.setTypeface(roboto);
			TextView txt6 = (TextView)filas[i].findViewById(R.id.txt6);
			txt6.setId(i + 3000);
			String str = "No fecha";
			// Times of 10000 ms after the epoch or less, such as 0, print "No fecha"; other values
			// are shown as day-month-year with 24-hour time.
			if(fini[i]>10000) {
				Calendar cal = Calendar.getInstance(Locale.ENGLISH);
				cal.setTimeInMillis(fini[i]);
				str = DateFormat.format("dd-MM-yyyy HH:mm:ss", cal).toString();
			}
			txt6.setText(str);
			txt6.setTypeface(roboto);
			radios[i] = (RadioButton)filas[i].findViewById(R.id.radioButton1);
			radios[i].setId(i + 4000);
			// The first row starts selected. When some map app is installed, the Earth button
			// follows its KML flag: white and disabled without a KML, grey and enabled with one.
			if(i==0) {
				radios[i].setChecked(true);
				if(Valores.instEarth || Valores.instOsmAnd || Valores.instOrux || Valores.instMapsme) {
			       if(!kml[i]) {
					   	boton_earth.setTextColor(Color.parseColor("#FFffffff"));
					   	boton_earth.setEnabled(false);
				   } else {
					   	boton_earth.setTextColor(Color.parseColor("#FF717171"));
					   	boton_earth.setEnabled(true);
				   }
				}
			}
			checks[i] = (CheckBox)filas[i].findViewById(R.id.checkBox1);
			checks[i].setId(i + 5000);
			tabla.addView(filas[i]);
			// Makes the radios act as one group across table rows: every radio is cleared, then
			// the clicked one is checked, and the Earth button follows that row's KML flag as at
			// startup. Example: clicking the radio with id 4002 selects row 2.
			radios[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					for(int k = 0; k < ntracks; k++) {
						if(checks[k] != null) {
							radios[k].setChecked(false);
						}
					}
					// El id del radio es la posición de la fila + 4000
					int num = view.getId()-4000;
					radios[num].setChecked(true);
					if(Valores.instEarth || Valores.instOsmAnd || Valores.instOrux || Valores.instMapsme) {
						if(!kml[num]) {
							boton_earth.setTextColor(Color.parseColor("#FFffffff"));
							boton_earth.setEnabled(false);
						} else {
							boton_earth.setTextColor(Color.parseColor("#FF717171"));
							boton_earth.setEnabled(true);
						}
					}
				}
			});
			i++;
		}
		// The open and delete listeners are only attached when there is at least one track; with
		// none, both buttons are disabled at the end of onCreate.
		if(ntracks > 0) {
			boton_earth.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens the first row whose radio is checked, and only if that row has a KML;
					// a selected row without one does nothing.
					for(int l = 0; l < ntracks; l++) {
						if(radios[l] != null && radios[l].isChecked()) {
							if(kml[l]) {
								Valores.bucle_web=false;
								Valores.limpiaNavegadores();
								final String nombre = Valores.PATH_LOCAL + "/Download/SOS/RecibidosTracks" + File.separator + file[l] + ".kml";
								final File file1 = new File(nombre);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									Uri photoURI = FileProvider.getUriForFile(RecibidosTracks.this, "torsalin.emergencias.profesionales.fileprovider", file1);
									intent.setDataAndType(photoURI, "application/vnd.google-earth.kml+xml");
								} else {
									Uri path = Uri.fromFile(file1);
									intent.setDataAndType(path, "application/vnd.google-earth.kml+xml");
								}
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("com.google.earth.EXTRA.tour_feature_id", "flight");
								// Any failure to launch, such as no app handling the KML type,
								// shows a toast instead of crashing.
								try {
									startActivity(intent);
								} catch(Exception e) {
									Toast.makeText(RecibidosTracks.this, "Error al abrir aplicación de mapas", Toast.LENGTH_SHORT).show();
								}
								break;
							}
						}
					}
				}
			});
			boton_borrar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Checked rows are counted first, so an empty selection gets a toast and no
					// dialog.
					int num_seleccionados = 0;
					for(int i = 0; i < ntracks; i++) {
						if(checks[i] != null) {
							if(checks[i].isChecked()) {
								num_seleccionados++;
							}
						}
					}
					if(num_seleccionados > 0) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(RecibidosTracks.this);
						dialog.setIcon(android.R.drawable.ic_dialog_alert);
						dialog.setTitle("ATENCIÓN");
						dialog.setMessage("Se eliminarán los tracks marcados.\nSon irrecuperables.\n¿Está seguro?");
						dialog.setPositiveButton("SI", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								// cont gains one per row: elimina returns 1 for each checked row
								// and unchecked rows add 1 directly, so cont reaches ntracks once
								// the loop has passed every row.
								int cont = 0;
								for(int i = 0; i < ntracks; i++) {
									if(checks[i] != null) {
										if(checks[i].isChecked()) {
											cont = cont + elimina(file[i]);
										} else {
											cont++;
										}
									} else {
										cont++;
									}
								}
								// Espera hasta que se hayan procesado todos los tracks
								do {
									try {
										Thread.sleep(100);
									} catch(InterruptedException e) {
									}
								} while(cont < ntracks);
								// Restarting this activity rebuilds the table from the folder,
								// without the deleted files.
								Intent intent = new Intent(RecibidosTracks.this, RecibidosTracks.class);
								startActivity(intent);
								finish();
							}
						});
						dialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								for(int j = 0; j < ntracks; j++) {
									if(checks[j] != null) {
									   checks[j].setChecked(false);
									}
								}
								// Declining also restarts the screen, which rebuilds every row
								// unchecked.
								Intent intent = new Intent(RecibidosTracks.this, RecibidosTracks.class);
								startActivity(intent);
								finish();
							}
						});
						dialog.show();
					} else {
						Toast.makeText(getApplicationContext(), "No hay seleccionados", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		boton_anterior.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Leaves for the tracks menu; onBackPressed does the same.
				Intent intent = new Intent(RecibidosTracks.this, TracksMenu.class);
				startActivity(intent);
				finish();
			}
		});
		if(ntracks==0){
			boton_earth.setTextColor(getResources().getColor(R.color.blanco));
			boton_earth.setEnabled(false);
			boton_borrar.setTextColor(getResources().getColor(R.color.blanco));
			boton_borrar.setEnabled(false);
		}
	}
	/**
	 * Deletes the .kml and .gpx files of one track code from the received-tracks folder, skipping
	 * any that does not exist. It returns 1 in every case, which the delete dialog adds to its
	 * counter.
	 */
	private int elimina(String nomb){
		final String nombre0 = Valores.PATH_LOCAL + "/Download/SOS/RecibidosTracks" + File.separator + nomb + ".kml";
		final File file0 = new File(nombre0);
		if(file0.exists()) {
		  	file0.delete();
		}
		final String nombre1 = Valores.PATH_LOCAL + "/Download/SOS/RecibidosTracks" + File.separator + nomb + ".gpx";
		final File file1 = new File(nombre1);
		if(file1.exists()) {
		  	file1.delete();
		}
	 	return 1;
	}
	@Override
	protected void onResume() {
		// Marks the app as running, stores the flag under "app_funcionando" with a synchronous
		// commit, and records this instance as the current activity that onDestroy compares
		// against.
		Valores.funcionando = true;
		SharedPreferences settings = getSharedPreferences("settingsCond.dat", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("app_funcionando", Valores.funcionando);
		editor.commit();
		Valores.activity_funcionando=this;
		Valores.activity_nombre="RecibidosTracks";
		super.onResume();
	}
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(RecibidosTracks.this, TracksMenu.class);
		startActivity(intent);
		finish();
	}
	/**
	 * Scans the received-tracks folder (not recursive, directories skipped) and groups files by
	 * getFileName. The first file of a code adds an entry with its lastModified time and the name,
	 * description and receiver id parsed by leeTrack; later files with the same code only set the
	 * KML or GPX flag on that entry. Example: "Ruta1.kml" listed before "ruta1.gpx" gives one
	 * entry "ruta1" with both flags, timed and described from the KML. listFiles returns null for
	 * a missing or unreadable folder, which yields 0.
	 */
	public int searchTracksFileR() {
		Valores.archivosTracksR.clear();
		final File file = new File(Valores.PATH_LOCAL + "/Download/SOS/RecibidosTracks");
		final File[] files = file.listFiles();
		long modificacion = 0;
		boolean existente = false; 
		String cod_track = "";
		boolean val_kml = false, val_gpx = false;
		Valores.datXml recep = new Valores.datXml(); 
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
           		if (!files[i].isDirectory()) {
					cod_track = getFileName(files[i].getName());
		           	modificacion = files[i].lastModified();
		           	existente = false;
		           	if (Valores.archivosTracksR.size() > 0) {
		               	for (Valores.ArchivosTracks uno : Valores.archivosTracksR) {
		           			if (uno.getTrack().equals(cod_track)) {
		           				if(files[i].getName().toLowerCase().endsWith(".kml")) {
		           					uno.setKml(true);
		           				}
		           				if(files[i].getName().toLowerCase().endsWith(".gpx")) {
		           					uno.setGpx(true);
		           				}
		           				existente = true;
		           				break;
		           			}
		           		}
		           	}
		           	if(!existente) {
		           		cod_track = getFileName(files[i].getName());
		           		val_kml = false;  val_gpx = false;
		           		if(files[i].getName().toLowerCase().endsWith(".kml")) {
		           			recep=leeTrack(files[i].getName(),1);
		           			val_kml = true;
		           		}
		           		if(files[i].getName().toLowerCase().endsWith(".gpx")) {
		           			recep=leeTrack(files[i].getName(),2);
		           			val_gpx = true;
		           		}
		           		Valores.archivosTracksR.add(new Valores.ArchivosTracks(cod_track, recep.getNombre(), recep.getDescripcion(), recep.getIdReceptor(), modificacion, val_kml, val_gpx));
		           	}
				}
			}
		}
		return Valores.archivosTracksR.size();
	}
	/**
	 * Returns the lower-cased name before the last dot, or "" when there is no dot or the dot is
	 * the first character. Examples: "Track.v2.KML" gives "track.v2"; ".gpx" and "readme" both
	 * give "".
	 */
	public static String getFileName(String fileName) {
		String fn = "";
		int indicePunto = fileName.lastIndexOf('.');
		if((indicePunto > 0) && (indicePunto <= fileName.length() - 1)) {
			fn = fileName.substring(0, indicePunto).toLowerCase();
		}
	    return fn;
	}
	/**
	 * Parses one file from the received-tracks folder with SAX: opc 1 uses the KML handler, 2 the
	 * GPX handler, and any other value returns an empty datXml. An exception before the handler's
	 * items are taken leaves that empty datXml as the result; it is logged for KML and dropped for
	 * GPX.
	 */
	public static Valores.datXml leeTrack(final String name, final int opc) {
		final File path = new File(Valores.PATH_LOCAL + "/Download/SOS/RecibidosTracks");
		final File file = new File(path, name);
		Valores.datXml tmpItemList = new Valores.datXml();
		if ( opc == 1 ) {
			try {
				FileInputStream fis = new FileInputStream(file);
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// Sin entidades externas en los ficheros recibidos
				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception ex) { }
				Valores.ItemKMLHandler itemHandler = new Valores.ItemKMLHandler();
				xr.setContentHandler(itemHandler);
				xr.parse(new InputSource(fis));
				tmpItemList = itemHandler.getItems();
				Log.e("LEIDO KML", "LEIDO KML items:" + tmpItemList.toString());
				Log.e("LEIDO KML", "LEIDO KML NAME:" + tmpItemList.getNombre());
				Log.e("LEIDO KML", "LEIDO KML DESC:" + tmpItemList.getDescripcion());
				Log.e("LEIDO KML", "LEIDO KML id_receptor:" + tmpItemList.getIdReceptor());
				Log.e("LEIDO KML", "LEIDO KML fecha:" + tmpItemList.getFInicio());
			} catch (Exception e) {
				Log.e("AndroidParseXMLActivity", "LEIDO KML e: " + e);
			}
		} else if ( opc == 2 ) {
			try {
				FileInputStream fis = new FileInputStream(file);
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// Sin entidades externas en los ficheros recibidos
				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception ex) { }
				Valores.ItemGPXHandler itemHandler = new Valores.ItemGPXHandler();
				xr.setContentHandler(itemHandler);
				xr.parse(new InputSource(fis));
				tmpItemList = itemHandler.getItems();
			} catch (Exception e) { }
		}
		return tmpItemList;
	}	
	/**
	 * Sets the route-related Valores fields, copying retraso_ini_b_web into retraso_act_b_web,
	 * then replaces this screen with Principal.
	 */
	private void marcaBotRuta(){
		Valores.retraso_act_b_web=Valores.retraso_ini_b_web;
		Valores.navega=true;
		Valores.pulsadoRuta=true;
		Valores.bucle_web=true;  
		Intent intent = new Intent(this, Principal.class);
		startActivity(intent);
		finish();
	}
	/**
	 * Clears clickNoticia and replaces this screen with Noticias; marcaBotIncidencias does the
	 * same with clickIncidencia and IncidenciasTipos.
	 */
	private void marcaBotNoticia(){
		Valores.clickNoticia=false;
		Intent intent = new Intent(this, Noticias.class);
		startActivity(intent);
		finish();
	}
	private void marcaBotIncidencias(){
		Valores.clickIncidencia=false;
		Intent intent = new Intent(this, IncidenciasTipos.class);
		startActivity(intent);
		finish();
	}
	@Override
	protected void onDestroy() {
		// Only the instance still registered as current clears the running flag. When this screen
		// restarts itself after a delete, the new instance's onResume can run before this
		// onDestroy, and the check keeps the new instance's registration and flag.
		if (Valores.activity_funcionando == this) {
			Valores.funcionando = false;
			SharedPreferences settings = getSharedPreferences("settingsCond.dat", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("app_funcionando", Valores.funcionando);
			editor.commit();
			Valores.activity_funcionando=null;
			Valores.activity_nombre="";
		}
		if(activityReceiver!=null) {
			unregisterReceiver(activityReceiver);
		}
		// Empties the shared track list this screen filled.
		Valores.archivosTracksR.clear();
		super.onDestroy();
	}
}
