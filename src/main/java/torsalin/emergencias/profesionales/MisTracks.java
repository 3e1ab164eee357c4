/*
 * Lists recorded tracks kept as .kml and .gpx files in the MisTracks folder under
 * Valores.PATH_LOCAL, and shows only those tagged with the selected vehicle as table rows. Each
 * row has a radio button that picks one track and a checkbox that marks it for deletion.
 * searchTracksFileG fills the shared list Valores.archivosTracksG, merging files that share a base
 * name, and onCreate sorts that list and builds the rows and button listeners. The selected track
 * can be opened in an installed map viewer, uploaded to a server as a search or a route, or
 * deleted. Uploads run as two AsyncTasks, one per file type, that report through the shared cells
 * recibidoKml and recibidoGpx. The second task to finish closes the progress dialog and calls
 * notifica.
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
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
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
import androidx.loader.content.CursorLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Plain Activity whose fields are shared with the inner upload tasks and the click listeners
 * created in onCreate.
 */
public class MisTracks extends Activity{
	File uploadFile;
	/**
	 * postFile sets urlFile and requestURL just before starting UploadFileAsync, whose background
	 * thread reads them.
	 */
	String requestURL, urlFile;
    /**
     * Same pair of values for the GPX upload, read by UploadFileAsyncGpx.
     */
    File uploadFileGpx;
    String requestURLGpx, urlFileGpx;
	/**
	 * Number of tracks found on disk for all vehicles, not just the shown ones. It sizes the
	 * per-row arrays and bounds every listener loop, so array slots past the shown rows stay null.
	 */
	int n_radio=0;
	/**
	 * Progress dialog shown while sending. Whoever closes it sets it to null, so a later
	 * completion does not dismiss it again.
	 */
	CustomAlert customAlert = null;
	UploadFileAsync uploadAsyncTask = null;
    UploadFileAsyncGpx uploadAsyncTaskGpx = null;
	/**
	 * One-element arrays used as mutable status cells that the anonymous listeners and tasks can
	 * write: 0 means pending, 1 means the server answered OK, -1 means failure, 2 means no file of
	 * that type. When a task sees that the other cell is already nonzero, it knows it is the last
	 * one and reports.
	 */
	final Integer[] recibidoKml = new Integer[1];
    final Integer[] recibidoGpx = new Integer[1];
	/**
	 * Requests storage permission where needed, registers the broadcast receiver, scans the
	 * folder, builds one row per track of the current vehicle and wires the four buttons. The rows
	 * are built right away, without waiting for the permission answer.
	 */
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// From API 33 (TIRAMISU) onward the whole storage-permission branch is skipped. Below
		// that, a rationale dialog is shown first when the system asks for one; otherwise the
		// permission is requested directly. Both requests are asynchronous.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
					this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(MisTracks.this);
							builder.setTitle("ATENCIÓN");
							builder.setMessage("Es necesario dar permiso de acceso al almacenamiento del teléfono para acceder a los Tracks.")
									.setCancelable(false)
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id)
										{
											ActivityCompat.requestPermissions(MisTracks.this, new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE}, 115);
										}
									});
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					});
				} else {
					ActivityCompat.requestPermissions(MisTracks.this, new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE}, 115);
				}
			}
		}

	    // The receiver field is initialised before onCreate runs. It is registered as not
	    // exported, so it only takes broadcasts with action "ToActivity" sent from within the app,
	    // and it is unregistered in onDestroy.
	    if (activityReceiver != null) {
		    IntentFilter intentFilter = new IntentFilter("ToActivity");
		    ContextCompat.registerReceiver(MisTracks.this, activityReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	    }

	    // Valores.hay_datos, read below, gates the map and send buttons.
	    Funciones.hayDatos(getApplicationContext());
		// The install flags are cleared before the package checks below, because the row listeners
		// read them later.
		Valores.instEarth=false; Valores.instOsmAnd=false; Valores.instOrux=false;
			
		LayoutInflater inflator = LayoutInflater.from(this);
		View v = inflator.inflate(R.layout.activity_mis_tracks, null);
		this.setContentView(v);
		
		Typeface custom_font = Typeface.createFromAsset(getAssets(),  "fonts/Roboto-Light.ttf");
		TableLayout tabla=(TableLayout)findViewById(R.id.tabla_mis_tracks);
			
		TextView titulo=(TextView)findViewById(R.id.titulo);
			
		Button buttonAnterior=(Button)findViewById(R.id.buttonMTAnterior);
		Button buttonEarth=(Button)findViewById(R.id.buttonMTEarth);
	    Button buttonEnviar=(Button)findViewById(R.id.buttonMTEnviar);
	    Button buttonBorrar=(Button)findViewById(R.id.buttonMTBorrar);
	    TextView txt1=(TextView)findViewById(R.id.txt1);
	    TextView txt2=(TextView)findViewById(R.id.txt2);
	    TextView txt3=(TextView)findViewById(R.id.txt3);
	    TextView txt4=(TextView)findViewById(R.id.txt4);
			
		titulo.setTypeface(custom_font);
		buttonAnterior.setTypeface(custom_font);
		buttonEarth.setTypeface(custom_font);
		buttonEnviar.setTypeface(custom_font);
		buttonBorrar.setTypeface(custom_font);
		txt1.setTypeface(custom_font);
		txt2.setTypeface(custom_font);
		txt3.setTypeface(custom_font);
		txt4.setTypeface(custom_font);

		// The map button appears if any of the checked packages is installed, and each package
		// sets its own flag. Whether the button is enabled is decided later, per selected row.
		if (Funciones.appInstalledOrNot("com.google.earth", getApplicationContext())) {
			buttonEarth.setTypeface(custom_font);
			buttonEarth.setVisibility(View.VISIBLE);
			Valores.instEarth=true;
		}
		if (Funciones.appInstalledOrNot("net.osmand", getApplicationContext())) {
			buttonEarth.setTypeface(custom_font);
			buttonEarth.setVisibility(View.VISIBLE);
			Valores.instOsmAnd=true;
		}
		if (Funciones.appInstalledOrNot("com.orux.oruxmaps", getApplicationContext()) || Funciones.appInstalledOrNot("com.orux.oruxmapsIGN", getApplicationContext())) {
			buttonEarth.setTypeface(custom_font);
			buttonEarth.setVisibility(View.VISIBLE);
			Valores.instOrux=true;
		}
		if (Funciones.appInstalledOrNot("com.mapswithme.maps.pro", getApplicationContext())) {
			buttonEarth.setTypeface(custom_font);
			buttonEarth.setVisibility(View.VISIBLE);
			Valores.instMapsme=true;
		}
		// Without data, both the map and send buttons are disabled and shown in the disabled text
		// colour.
		if (!Valores.hay_datos){
			buttonEarth.setTextColor(Color.parseColor("#FFffffff"));
			buttonEarth.setEnabled(false);
			buttonEnviar.setTextColor(Color.parseColor("#FFffffff"));
			buttonEnviar.setEnabled(false);
		}
			
		// The scan returns the count for all vehicles. The sort uses the OrdenFechaDESC
		// comparator, so row 0 is the first matching track in that order and is the one
		// preselected.
		n_radio=searchTracksFileG();
		Collections.sort(Valores.archivosTracksG, Valores.ArchivosTracks.OrdenFechaDESC);
			
		// The arrays are indexed by row position k, which grows only for matching tracks. With 5
		// tracks of which 2 match, indices 2 to 4 stay null or zero.
		TableRow tabla_row[]= new TableRow[n_radio];
		RadioButton rb_id[]=new RadioButton[n_radio];
		CheckBox ch_id[]=new CheckBox[n_radio];
		String[] track= new String[n_radio];
		String[] nombres= new String[n_radio];
		String[] descripciones= new String[n_radio];
		int[] idsReceptor= new int[n_radio];
		long[] fechasInicio= new long[n_radio];
		boolean[] hasKml= new boolean[n_radio];
		boolean[] hasGpx= new boolean[n_radio];
			
		// These three values are reused for every row to format the date shown.
		long tiempo_archivo=0;
		String nombreLectura="No fecha";
		Calendar aux = Calendar.getInstance(Locale.ENGLISH);
		int k=0;
		for (Valores.ArchivosTracks item : Valores.archivosTracksG) {
			int idVehiculo;
			try {
				// The vehicle id is parsed on every pass. A non-numeric id gives -1, so only
				// tracks whose receiver id is -1 are shown. For example, vehiculo_id "12" shows
				// only tracks read with receiver id 12.
				idVehiculo = Integer.parseInt(Valores.vehiculo_id);
			}catch (NumberFormatException ex){
				idVehiculo=-1;
			}
			if(item.getIdReceptor()==idVehiculo){ //sólo los tracks etiquetados del vehiculo seleccionado
				track[k]=item.getTrack();
				nombres[k]=item.getNombre();
				descripciones[k]=item.getDescripcion();
				idsReceptor[k]=item.getIdReceptor();
				fechasInicio[k]=item.getFInicio();
				hasKml[k]=item.getKml();
				hasGpx[k]=item.getGpx();

				tabla_row[k] = (TableRow) LayoutInflater.from(this).inflate(R.layout.fila_mis_tracks, null);
				// The view ids are offset per kind: the row gets k+100, the name k+2000, the date
				// k+3000, the radio k+4000 and the checkbox k+5000. The radio listener subtracts
				// 4000 to get its row back, so the third row's radio with id 4002 maps to index 2.
				tabla_row[k].setId(k + 100);

				TextView txt5 = (TextView) tabla_row[k].findViewById(R.id.txt5);
				txt5.setId(k + 2000);
				// A non-blank description is appended to the name in parentheses.
				if (!descripciones[k].trim().equals(""))
					txt5.setText(nombres[k] + " (" + descripciones[k] + ")");
				else
					txt5.setText(nombres[k]);
				txt5.setTypeface(custom_font);

				TextView txt6 = (TextView) tabla_row[k].findViewById(R.id.txt6);
				txt6.setId(k + 3000);
				tiempo_archivo = fechasInicio[k];
				nombreLectura = "No fecha";
				// The value comes from File.lastModified, passed in by searchTracksFileG, which
				// returns 0 when it cannot be read. Any value of 10000 ms or less therefore shows
				// "No fecha" instead of a dd-MM-yy HH:mm:ss date.
				if (tiempo_archivo > 10000) {
					aux.setTimeInMillis(tiempo_archivo);
					nombreLectura = DateFormat.format("dd-MM-yy HH:mm:ss", aux).toString();
				}
				txt6.setText(nombreLectura);
				txt6.setTypeface(custom_font);

				rb_id[k] = (RadioButton) tabla_row[k].findViewById(R.id.radioButton1);
				rb_id[k].setId(k + 4000);
				// The first row starts selected. If a map app is present, the map button is
				// enabled only when this track has a KML file and data is available.
				if (k == 0) {
					rb_id[k].setChecked(true);
					if (Valores.instEarth || Valores.instOsmAnd || Valores.instOrux || Valores.instMapsme) {
						if (hasKml[k] && Valores.hay_datos) {
							buttonEarth.setTextColor(Color.parseColor("#FF717171"));
							buttonEarth.setEnabled(true);
						} else {
							buttonEarth.setTextColor(Color.parseColor("#FFffffff"));
							buttonEarth.setEnabled(false);
						}
					}
				}
				ch_id[k] = (CheckBox) tabla_row[k].findViewById(R.id.checkBox1);
				ch_id[k].setId(k + 5000);

				// Attach the row to the TableLayout
				tabla.addView(tabla_row[k]);

				// The radios sit in separate rows rather than in a RadioGroup, so exclusivity is
				// done by hand: uncheck every radio, then check the clicked one and recompute the
				// map button state for that row.
				rb_id[k].setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (int j = 0; j < n_radio; j++) {
							if (rb_id[j] != null) {
								rb_id[j].setChecked(false);
							}
						}

						int item = v.getId() - 4000;
						rb_id[item].setChecked(true);
						if (Valores.instEarth || Valores.instOsmAnd || Valores.instOrux || Valores.instMapsme) {
							if (hasKml[item] && Valores.hay_datos) {
								buttonEarth.setTextColor(Color.parseColor("#FF717171"));
								buttonEarth.setEnabled(true);
							} else {
								buttonEarth.setTextColor(Color.parseColor("#FFffffff"));
								buttonEarth.setEnabled(false);
							}
						}
					}
				});
				k++;
			}
		}
			
		// The map, send and delete listeners are attached only when tracks exist. Otherwise these
		// three buttons are disabled at the end of onCreate.
		if (n_radio>0){
			buttonEarth.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The first checked radio decides. A track with only a GPX file does nothing
					// here, because only the KML file is opened.
					for (int j=0; j < n_radio; j++){
						if (rb_id[j]!=null){
							if (rb_id[j].isChecked()==true){
								if (hasKml[j]) {
									Valores.bucle_web = false;
									String path = Valores.PATH_LOCAL + "/Download/SOS/MisTracks" + File.separator + track[j] + ".kml";
									File file = new File(path);
									Uri documentsUri;
									// From Android N, a FileProvider content URI is used, and the
									// read-grant flag below lets the viewer open it. Older
									// versions pass a plain file URI.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
										documentsUri = FileProvider.getUriForFile(MisTracks.this, "torsalin.emergencias.profesionales.fileprovider", file);
									else
										documentsUri = Uri.fromFile(file);
									Valores.limpiaNavegadores();
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(documentsUri, "application/vnd.google-earth.kml+xml");
									// The viewer starts in a new, cleared task. If no app can
									// handle the KML type, startActivity throws, and the code
									// catches this and shows a toast.
									intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
									// This extra, with value "flight", asks the viewer for a tour
									// mode.
									intent.putExtra("com.google.earth.EXTRA.tour_feature_id", "flight");
									try {
										startActivity(intent);
									} catch (Exception e) {
										Toast.makeText(MisTracks.this, "Error al abrir la aplicación de mapas", Toast.LENGTH_SHORT).show();
									}
									break;
								}
							}
						}
					}
				}
			});
			
			// The send button opens a confirmation dialog for the checked track. The positive
			// button sends it as a search, the negative button as a route, each to its own server
			// endpoint through postFile.
			buttonEnviar.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	for (int j=0; j < n_radio; j++){
						if (rb_id[j]!=null){
							if (rb_id[j].isChecked()==true){
								// The row index is copied to a final local so the dialog listeners
								// can capture it.
								final int selected = j;
								AlertDialog.Builder builder=new AlertDialog.Builder(MisTracks.this);
								builder.setIcon(android.R.drawable.ic_dialog_alert);
								builder.setTitle("ATENCIÓN");
								builder.setMessage("Se enviará el track grabado para ...");
								builder.setPositiveButton("Búsqueda", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0, int arg1) {
										customAlert = new CustomAlert(MisTracks.this, "Enviando archivo a la Central como BÚSQUEDA");
										customAlert.show();
                                        // The upload starts only when the track has at least one
                                        // file type and a non-blank base name.
                                        if (hasGpx[selected] || hasKml[selected]) {
                                            if (!track[selected].trim().equals("")) { //Envío archivo a search
                                                postFile("https://tracks-central.example/receptor_archivo_b.php", track[selected]);
                                            }
                                        }
									}
								});
								builder.setNegativeButton("Ruta", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0, int arg1) {
										customAlert = new CustomAlert(MisTracks.this,"Enviando archivo a la Central como RUTA");
										customAlert.show();
                                        if (hasGpx[selected] || hasKml[selected]) {
                                            if (!track[selected].trim().equals("")) { //Envío archivo a route
                                                postFile("https://tracks-central.example/receptor_archivo.php", track[selected]);
                                            }
                                        }
									}
								});
								builder.show();
							}
						}
					}
		        }
		    });

		    buttonBorrar.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	// First counts the checked boxes. With none checked, only a toast is shown and
		        	// no dialog opens.
		        	int nCheck=0;
		        	for (int j=0; j < n_radio; j++){
		        		if (ch_id[j]!=null){
		        			if (ch_id[j].isChecked()==true)
		        				nCheck++;
		        		}
		        	}
		        	if (nCheck>0){
		        		AlertDialog.Builder builder=new AlertDialog.Builder(MisTracks.this);
		    			builder.setIcon(android.R.drawable.ic_dialog_alert);
		    			builder.setTitle("ATENCIÓN");
		    			builder.setMessage("Se eliminarán los tracks marcados.\nSon irrecuperables.\n¿Está seguro?");
		    		    builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
		    	            public void onClick(DialogInterface dialog, int which) {
		    	            	// k counts processed rows. elimina returns 1 for each checked row
		    	            	// and every other row adds 1 itself, including null slots. With
		    	            	// n_radio 4 and one checked row, k ends as 1+1+1+1 = 4, so the
		    	            	// wait loop below sleeps once for 100 ms and exits.
		    	            	int k=0;
		    	            	for (int i=0; i<n_radio; i++)
		    	            	{
		    	            		if (ch_id[i]!=null && ch_id[i].isChecked() == true){
										k += elimina(track[i]);
									}else{
										k++;
									}
		    	            	}
		    	            	// Espera hasta que se hayan procesado todas las filas
		    	            	do
		    	        		{  
		    	            		try
		    	        			{
		    	        				Thread.sleep(100);
		    	        			} 
		    	        			catch (InterruptedException e) 
		    	        			{}
		    	        		}while(k<n_radio);
		    	            	// Restarting this activity rebuilds the list from the files left
		    	            	// on disk.
		    	            	Intent i = new Intent(MisTracks.this, MisTracks.class);
		    	            	MisTracks.this.startActivity(i);
		    	            	MisTracks.this.finish();
		    	            }
		    	        });
		    	        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
		    	            public void onClick(DialogInterface dialog, int which) {
		    	            	// Cancelling clears every checkbox and still restarts the screen.
		    	            	for (int i=0; i<n_radio; i++)
		    	            	{
		    	            		if (ch_id[i]!=null)
		    	            			ch_id[i].setChecked(false);
		    	            	}
		    	            	Intent i = new Intent(MisTracks.this, MisTracks.class);
		    	            	MisTracks.this.startActivity(i);
		    	            	MisTracks.this.finish();
		    	            }
		    	        });
		    	        builder.show();
		        	}
		        	else{
		        		Toast.makeText(getApplicationContext(), "No hay seleccionados", Toast.LENGTH_SHORT).show();
		        	}
		        }
		    });
		    	
		}
		    
		// The back button and onBackPressed both return to TracksMenu and finish this activity.
		buttonAnterior.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        		    
	        	Intent i = new Intent(MisTracks.this, TracksMenu.class);
	        	MisTracks.this.startActivity(i);
	        	MisTracks.this.finish();
	        }
	    });
			
		// With no tracks, all three action buttons are disabled.
		if (n_radio==0){
			buttonEarth.setTextColor(getResources().getColor(R.color.blanco));
			buttonEarth.setEnabled(false);
			buttonEnviar.setTextColor(getResources().getColor(R.color.blanco));
			buttonEnviar.setEnabled(false);
			buttonBorrar.setTextColor(getResources().getColor(R.color.blanco));
			buttonBorrar.setEnabled(false);
		}
	}
		
	/**
	 * Marks the app as running, both in Valores and in the preferences file "settingsCond.dat"
	 * under key app_funcionando. commit writes synchronously. It also records this instance and
	 * its name as the current activity.
	 */
	@Override
    protected void onResume() {

        Valores.funcionando=true;
        SharedPreferences preferencias_plan=getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=preferencias_plan.edit();
        editor.putBoolean("app_funcionando",Valores.funcionando);
        editor.commit();
        Valores.activity_funcionando = this;
        Valores.activity_nombre="MisTracks";
        super.onResume();
	}
		
	/**
	 * Deletes both the .kml and the .gpx file with the given base name, if they exist, ignoring
	 * the result of delete. It always returns 1, which the delete dialog adds to its row counter.
	 */
	private int elimina(String archivo_eliminar){
		int k=1;
		String path=Valores.PATH_LOCAL + "/Download/SOS/MisTracks"+ File.separator +archivo_eliminar+".kml";
		File file = new File(path);
		if (file.exists())
			file.delete();
		path=Valores.PATH_LOCAL + "/Download/SOS/MisTracks"+ File.separator +archivo_eliminar+".gpx";
		file = new File(path);
		if (file.exists())
			file.delete();
		return k;
	}
	/**
	 * Back navigation goes to TracksMenu, the same as the back button.
	 */
	public void onBackPressed()
	{
		Intent i = new Intent(MisTracks.this, TracksMenu.class);
        MisTracks.this.startActivity(i);
		MisTracks.this.finish();
	}
	
	
	/**
	 * Rebuilds Valores.archivosTracksG from the folder and returns its size across all vehicles.
	 * If the folder is missing, listFiles returns null and the result is 0. Files are grouped by
	 * lowercased base name, so "Ruta1.kml" and "ruta1.GPX" become one entry "ruta1" with both
	 * flags set. Only the first file of a group is parsed, and its name, description, receiver id
	 * and modification time are kept.
	 */
	public int searchTracksFileG() {
		Valores.archivosTracksG.clear();
		File dir = new File(Valores.PATH_LOCAL + "/Download/SOS/MisTracks");
		File files[] = dir.listFiles();	
		Valores.datXml resTXML=new Valores.datXml();
		long fecha_mod=0;
		if(files!=null){
			for (int i = 0; i < files.length; i++) 
			{
				if(!files[i].isDirectory()) 
				{ 
					String nombreTrack;
					boolean no_meter=false; 
					nombreTrack=getFileName(files[i].getName());
					fecha_mod=files[i].lastModified();
					// This is a linear search of the entries added so far. A match only sets the
					// flag for this file's extension and skips creating a new entry.
					if (Valores.archivosTracksG.size()>0){
						for (Valores.ArchivosTracks item : Valores.archivosTracksG){
							if(item.getTrack().equals(nombreTrack)){ //track ya metido
								if (files[i].getName().toLowerCase().endsWith(".kml")){ 
									item.setKml(true);
								}
								if (files[i].getName().toLowerCase().endsWith(".gpx")){
									item.setGpx(true);
								}
								no_meter=true;
								break;
							}
						}
					}
					if (!no_meter){
						nombreTrack=getFileName(files[i].getName());
						boolean hay_kml=false, hay_gpx=false;
						// The extension decides which handler parses the header: 1 for KML, 2 for
						// GPX.
						if (files[i].getName().toLowerCase().endsWith(".kml")){
							hay_kml=true;
							resTXML  = leeTrack(files[i].getName(), 1);
						}
						if (files[i].getName().toLowerCase().endsWith(".gpx")){
							hay_gpx=true;
							resTXML  = leeTrack(files[i].getName(), 2);
						}
						Valores.archivosTracksG.add(new Valores.ArchivosTracks(nombreTrack,resTXML.getNombre(),resTXML.getDescripcion(),resTXML.getIdReceptor(), fecha_mod, hay_kml, hay_gpx));
					}
				}
			}
		}
		return Valores.archivosTracksG.size();
	}


	/**
	 * Returns the lowercased text before the last dot. "Ruta.Norte.KML" gives "ruta.norte". A name
	 * with no dot, or whose only dot is at index 0 such as ".gpx", gives "".
	 */
	public static String getFileName(String fileNameWithExtension) {
		int posExtension = fileNameWithExtension.lastIndexOf('.');
		String temp;
		if (posExtension > 0 && posExtension <= fileNameWithExtension.length()-1) // Si hay extension en el archivo
			temp=fileNameWithExtension.substring(0, posExtension).toLowerCase();
		else
			temp="";
		return temp;
	}
	
	
	/**
	 * Parses one file in the tracks folder with a namespace-aware SAX reader and the handler for
	 * its type, and returns that handler's result. Any other tipo, or any exception while opening
	 * or parsing, returns the freshly created empty datXml. The stream is always closed in
	 * finally.
	 */
	public static Valores.datXml leeTrack(String file_track_leer, int tipo){
		File dir = new File(Valores.PATH_LOCAL + "/Download/SOS/MisTracks");
		File file_leer = new File(dir, file_track_leer);
		FileInputStream file_inputstream = null;
		SAXParserFactory spf;
		SAXParser sp;
		XMLReader xr;
		Valores.datXml resTXML=new Valores.datXml();
		ContentHandler handler;
		InputSource entrada;
		try{
			if (tipo==1){ //KML
				file_inputstream = new FileInputStream(file_leer);
				spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				sp = spf.newSAXParser();
				xr = sp.getXMLReader();
				handler = new Valores.ItemKMLHandler();
				xr.setContentHandler(handler);
				entrada = new InputSource(file_inputstream);
				xr.parse(entrada);
				resTXML = ((Valores.ItemKMLHandler) handler).getItems();
			}else if (tipo==2){ //GPX
				file_inputstream = new FileInputStream(file_leer);
				spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				sp = spf.newSAXParser();
				xr = sp.getXMLReader();
				handler = new Valores.ItemGPXHandler();
				xr.setContentHandler(handler);
				entrada = new InputSource(file_inputstream);
				xr.parse(entrada);
				resTXML = ((Valores.ItemGPXHandler) handler).getItems();
			}	
		} catch (Exception e){
		} finally {
			if (file_inputstream != null) {
				try { file_inputstream.close(); } catch (IOException e) {}
			}
		}
		return(resTXML);
	}

	/**
	 * Resets both status cells to 0, then starts one upload task for each file that exists and
	 * marks a missing type as 2. The tasks report on the main thread, and this method also runs
	 * there, so no task can finish while it is still running. When both files are missing, the
	 * dialog is closed and notifica(2, 2) is called, which shows no message.
	 */
	private void postFile(String postURL, String trackName) {
        recibidoKml[0]=0;
        recibidoGpx[0]=0;
        try {
            String path=Valores.PATH_LOCAL + "/Download/SOS/MisTracks"+ File.separator +trackName+".kml";
            String path2=Valores.PATH_LOCAL + "/Download/SOS/MisTracks"+ File.separator +trackName+".gpx";
            File file = new File(path); File file2 = new File(path2);
            if (file.exists()) // KML
            {
                urlFile=path;
                uploadFile=new File(path);
                requestURL=postURL;
                Log.e("MisTracks","MisTracks NUEVA FORMA postFile");
                uploadAsyncTask = new UploadFileAsync();
                uploadAsyncTask.execute();
            }else{
                recibidoKml[0]=2;
                // Right after the reset, recibidoGpx is still 0 here, so this branch never closes
                // the dialog; only the GPX check below can.
                if (recibidoGpx[0]!=0){
                    if (customAlert!=null) {
                        customAlert.dismiss();
                        customAlert=null;
                    }
                }
            }
            if (file2.exists()) //GPX
            {
                urlFileGpx=path2;
                uploadFileGpx=new File(path2);
                requestURLGpx=postURL;
                Log.e("MisTracks","MisTracks NUEVA FORMA postFile GPX");
                uploadAsyncTaskGpx = new UploadFileAsyncGpx();
                uploadAsyncTaskGpx.execute();
            }else{
                recibidoGpx[0]=2;
                if (recibidoKml[0]!=0){
                    if (customAlert!=null) {
                        customAlert.dismiss();
                        customAlert=null;
                    }
                    notifica(recibidoKml[0], recibidoGpx[0]);
                }
            }
        }catch (NullPointerException e){
            // Any exception closes the dialog and reports both types as failed, which shows the
            // generic error toast.
            if (customAlert!=null) {
                customAlert.dismiss();
                customAlert=null;
            }
            recibidoKml[0]=-1; recibidoGpx[0]=-1;
            notifica(recibidoKml[0], recibidoGpx[0]);
        }catch (Exception e){
            if (customAlert!=null) {
                customAlert.dismiss();
                customAlert=null;
            }
            recibidoKml[0]=-1; recibidoGpx[0]=-1;
            notifica(recibidoKml[0], recibidoGpx[0]);
	    }
	}
	
	/**
	 * A 2 (file absent) is replaced by the other type's status, so a lone file decides the
	 * message. For example, (1, 2) becomes (1, 1) and shows "Track recibido", and (2, -1) becomes
	 * (-1, -1) and shows the error. (2, 2) stays unchanged and shows nothing.
	 */
	public void notifica(int recibido, int recibidoAux){
		if (recibido==2) recibido=recibidoAux;
		if (recibidoAux==2) recibidoAux=recibido;
		if (recibido==1 && recibidoAux==1){
		    Toast.makeText(this.getApplicationContext(),"Track recibido en la Central.", Toast.LENGTH_LONG).show();
		}
		else if (recibido==1 && recibidoAux==-1){
		    Toast.makeText(this.getApplicationContext(),"KML recibido en la Central.", Toast.LENGTH_LONG).show();
		}
		else if (recibido==-1 && recibidoAux==1){
		    Toast.makeText(this.getApplicationContext(),"GPX recibido en la Central.\nError en envío de KML.", Toast.LENGTH_LONG).show();
		}
		else if (recibido==-1 && recibidoAux==-1){
		    Toast.makeText(this.getApplicationContext(),"Error al enviar.\nVuelva a intentarlo.", Toast.LENGTH_LONG).show();
		}
	}
	    
	/**
	 * Routes incoming app broadcasts by the prefix of their "msj" extra: a new route opens
	 * Principal, a news item opens Noticias and an incident opens IncidenciasTipos. Each of these
	 * finishes this activity.
	 */
	private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action==null) return;
			if(action.equalsIgnoreCase("ToActivity")){       
				String msj  = intent.getStringExtra("msj");
				if(msj!=null) {
					if (msj.trim().startsWith("Nueva ruta recibida.")){
						marcaBotRuta();
					}
					if (msj.trim().startsWith("Nueva noticia recibida.")){
						marcaBotNoticia();
					}
					else if (msj.trim().startsWith("Nueva Incidencia recibida.")){
						marcaBotIncidencias();
					}
				}    
			}
		}
	};
	
	private void marcaBotRuta(){
		// Sets the navigation flags in Valores that Principal reads, and resets the web-check
		// delay to its initial value, before switching screens.
		Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
		Valores.navega = true;
		Valores.pulsadoRuta = true;
		Valores.bucle_web = true;
		Intent i = new Intent(MisTracks.this, Principal.class);
    	MisTracks.this.startActivity(i);
		MisTracks.this.finish();
	}
	
	private void marcaBotNoticia(){
		// Clears the pending-click flag before opening the news screen.
		Valores.clickNoticia=false;
		Intent i = new Intent(MisTracks.this, Noticias.class);
    	MisTracks.this.startActivity(i);
		MisTracks.this.finish();
	}
	
	private void marcaBotIncidencias(){
		// Clears the pending-click flag before opening the incidents screen.
		Valores.clickIncidencia=false;
		Intent i = new Intent(MisTracks.this, IncidenciasTipos.class);
    	MisTracks.this.startActivity(i);
		MisTracks.this.finish();
	}
	
	@Override
	protected void onDestroy(){
		// The running flag is cleared only if Valores still points at this instance. A restarted
		// copy of the screen, which is started before this one finishes, keeps its registration.
		if (Valores.activity_funcionando == this) {
			Valores.funcionando=false;
			SharedPreferences preferencias_plan=getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor=preferencias_plan.edit();
	        editor.putBoolean("app_funcionando",Valores.funcionando);
	        editor.commit();
	        Valores.activity_funcionando=null;
	        Valores.activity_nombre="";
		}
        if(activityReceiver!=null) unregisterReceiver(activityReceiver);
        // Empties the shared list so other screens do not see stale tracks.
        Valores.archivosTracksG.clear();
		super.onDestroy();
	}

	/**
	 * Uploads the KML file at urlFile to requestURL. The background step posts a multipart form
	 * with the file, vehiculo_id and an ident from Valores.generaIdent. The main-thread step turns
	 * the reply into the status cell value.
	 */
	class UploadFileAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	
		@Override
		protected String doInBackground(String... params) {
			String res="NO";
			try{
                File sourceFile = new File(urlFile);
                Log.d("MisTracks","MisTracks File...:"+ sourceFile+" : "+sourceFile.exists());
                Log.d("MisTracks", "MisTracks Destino...:" + requestURL);
                File file = new File(urlFile);
                // The MIME type is looked up from the file extension through Android's
                // MimeTypeMap.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase());
                String filename = file.getName();
                Headers header = new Headers.Builder().add("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36").build();
                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", filename, RequestBody.create(file, MediaType.parse(mimeType)))
                        .addFormDataPart("vehiculo_id", Valores.vehiculo_id)
                        .addFormDataPart("ident", Valores.generaIdent())
                        .build();
                Request request = new Request.Builder().headers(header).url(requestURL).post(requestBody).build();
                // A new OkHttp client is built for each upload, with 120 s connect and write
                // timeouts and a 60 s read timeout.
                Response response = new OkHttpClient().newBuilder()
                        .connectTimeout(120, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(120, TimeUnit.SECONDS).build().newCall(request).execute();
                String responseString;
                Log.e("MisTracks","MisTracks response.code():"+response.code());
                Log.e("MisTracks","MisTracks response.isRedirect()"+response.isRedirect());
                // Only a 200 response that is not a redirect has its body read. Any other response
                // is closed and treated as "NO", and an exception keeps the initial "NO".
                if(response.code() == 200 && !response.isRedirect()) {
                    responseString = response.body().string();
                } else {
                    responseString = "NO";
                    response.close();
                }
                Log.e("MisTracks","MisTracks Response : "+ responseString);
                res=responseString;
            }catch (UnknownHostException |UnsupportedEncodingException e) {
                Log.e("MisTracks", "MisTracks Error: " + e.getLocalizedMessage());
            } catch (Exception e) {
                Log.e("MisTracks", "MisTracks Other Error: " + e.getLocalizedMessage());
            }
            return res;
		}
	
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result!=null){
                Log.e("MisTracks","MisTracks 1337 Response : "+ result);
				// Only a trimmed body of exactly "OK" counts as received. Anything else sets -1
				// and shows a short KML error toast.
				if(result.trim().equals("OK")){
					recibidoKml[0]=1;
				}
				else {
				    recibidoKml[0]=-1;
                    Log.e("MisTracks", "MisTracks 1387 ERROR al enviar KML (" + result + ")");
                    Toast.makeText(MisTracks.this,"ERROR al enviar KML",Toast.LENGTH_SHORT).show();
				}
			}else {
				recibidoKml[0]=-1;
                Log.e("MisTracks","MisTracks ERROR AL ENVIAR KML:"+result);
			}
            // A nonzero GPX cell means the GPX upload already finished or there was no GPX file,
            // so this task reports. If both files exist and the GPX task ends first, it only
            // records its status, and this later KML task closes the dialog and calls notifica.
            if (recibidoGpx[0]!=0){
                if (customAlert!=null) {
                    customAlert.dismiss();
                    customAlert=null;
                }
                notifica(recibidoKml[0], recibidoGpx[0]);
            }
		}
	}

    /**
     * Same flow as UploadFileAsync for the GPX file at urlFileGpx, writing recibidoGpx and
     * checking recibidoKml to decide who reports.
     */
    class UploadFileAsyncGpx extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String res = "NO";
            try {
                File sourceFile = new File(urlFileGpx);
                Log.d("MisTracks", "MisTracks File GPX...:" + sourceFile + " : " + sourceFile.exists());
                Log.d("MisTracks", "MisTracks Destino GPX...:" + requestURLGpx);
                File file = new File(urlFileGpx);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase());
                String filename = file.getName();
                Headers header = new Headers.Builder().add("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36").build();
                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", filename, RequestBody.create(file, mimeType == null ? null : MediaType.parse(mimeType)))
                        .addFormDataPart("vehiculo_id", Valores.vehiculo_id)
                        .addFormDataPart("ident", Valores.generaIdent())
                        .build();
                Request request = new Request.Builder().headers(header).url(requestURLGpx).post(requestBody).build();
                Response response = new OkHttpClient().newBuilder()
                        .connectTimeout(120, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(120, TimeUnit.SECONDS).build().newCall(request).execute();
                String responseString;
                Log.e("MisTracks", "MisTracks response.code() GPX:" + response.code());
                Log.e("MisTracks", "MisTracks response.isRedirect() GPX:" + response.isRedirect());
                if (response.code() == 200 && !response.isRedirect()) {
                    // If the body is null, requireNonNull throws, the catch below logs it and res
                    // stays "NO".
                    responseString = Objects.requireNonNull(response.body()).string();
                } else {
                    responseString = "NO";
                    response.close();
                }
                Log.e("MisTracks", "MisTracks Response GPX: " + responseString);
                res = responseString;
            } catch (UnknownHostException |UnsupportedEncodingException e) {
                Log.e("MisTracks", "MisTracks Error GPX: " + e.getLocalizedMessage());
            } catch (Exception e) {
                Log.e("MisTracks", "MisTracks Other Error GPX: " + e.getLocalizedMessage());
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(result!=null){
                Log.e("MisTracks","MisTracks 1337 Response GPX : "+ result);
                if(result.trim().equals("OK")){
                    recibidoGpx[0]=1;
                }
                else {
                    // A failed GPX reply is only logged here, with no toast of its own. The user
                    // learns of it through notifica.
                    recibidoGpx[0]=-1;
                    Log.e("MisTracks", "MisTracks 1496 ERROR al enviar GPX (" + result + ")");
                }
            }else {
                recibidoGpx[0]=-1;
                Log.e("MisTracks","MisTracks ERROR AL ENVIAR GPX:"+result);
            }
            if (recibidoKml[0]!=0){
                if (customAlert!=null) {
                    customAlert.dismiss();
                    customAlert=null;
                }
                notifica(recibidoKml[0], recibidoGpx[0]);
            }
        }
    }

    /**
     * Loads the DATA column for a content URI through CursorLoader, on the calling thread, and
     * returns the value from the first row. If the query gives no cursor, it returns null.
     */
    public static String getRealPathFromURI_API11to18(Context context, Uri contentUri)
	{
	  String[] proj = { MediaStore.Images.Media.DATA };
	  String result = null;

	  CursorLoader cursorLoader = new CursorLoader(context, contentUri, proj, null, null, null);
	  Cursor cursor = cursorLoader.loadInBackground();

	  if(cursor != null)
	  {
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    result = cursor.getString(column_index);
	    cursor.close();
	  }
	  return result;
	}
	
	/**
	 * For a document URI, the id has the form "type:id". The part after the colon is looked up by
	 * _ID in external images, and the DATA path is returned, or "" when the id has no two parts or
	 * no row matches. Any other URI returns its path.
	 */
	public String getFilePath(Context context, Uri uri) {
		String filePath;
		if (DocumentsContract.isDocumentUri(context, uri)) {
			String[] wholeID = DocumentsContract.getDocumentId(uri).split(":");
			filePath = "";
			if (wholeID.length == 2) {
				String id = wholeID[1];
				String[] column = { MediaStore.Images.Media.DATA };
				String sel = MediaStore.Images.Media._ID + "=?";
				Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{ id }, null);
				int columnIndex = cursor.getColumnIndex(column[0]);
				if (cursor.moveToFirst()) {
					filePath = cursor.getString(columnIndex);
				}
				cursor.close();
			}
		} else {
			filePath = uri.getPath();
		}
		return filePath;
	}

	/**
	 * Resolves the URI through getFilePath, using this activity as the context.
	 */
	private String uriToFilename(Uri uri) {
		return getFilePath(this, uri);
	}

}
