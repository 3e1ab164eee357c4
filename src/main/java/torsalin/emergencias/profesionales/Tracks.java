package torsalin.emergencias.profesionales;

import android.app.Activity;
import androidx.core.content.ContextCompat;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Screen for recording a GPS track on the map, adding named points to it, and saving it as KML and
 * GPX files. Most of its state lives in static fields of Valores, so it survives the activity
 * being destroyed and recreated.
 */
public class Tracks extends Activity {
	
	/**
	 * Progress dialog shown while the files are generated. Whichever of generaKml and generaGpx
	 * finishes second dismisses it and sets it back to null.
	 */
	CustomAlert customAlert = null;
	
	/**
	 * -2 means "not finished yet". Each generator checks the other's value to decide whether it is
	 * the last one and must clean up.
	 */
	int resultadoKml = -2;
	int resultadoGpx = -2;
	
	/**
	 * False from the moment a save starts until its result animation ends. While false, both the
	 * Start button and Back refuse to act.
	 */
	boolean finGuardar = true;
	
	/**
	 * Holds the last toast so the next one can cancel it first; otherwise LENGTH_LONG toasts would
	 * queue one after another.
	 */
	Toast myToast = null;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens for the whole life of
	 * the activity. It reacts only to the start of the "msj" text.
	 */
	private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
		// Definicion del boadcast de la actividad
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// All three receivers share the "ToActivity" action, so every broadcast reaches each
			// of them. Each one tells its own messages apart by the "msj" extra.
			if (action != null && action.equalsIgnoreCase("ToActivity")) {
				final String msj = intent.getExtras().getString("msj");
				// This check is separate from the else-if chain below, so a route message is
				// tested against the news and incident prefixes as well.
				if (msj != null && msj.trim().startsWith("Nueva ruta recibida.")) {
					// Ha llegado una nueva ruta - Acceso al boton rutas
					marcaBotRuta();
				}
				// Each marcaBot method starts another screen and finishes this one.
				if (msj != null && msj.trim().startsWith("Nueva noticia recibida.")) {
					// Ha llegado una nueva noticia - Acceso al boton noticias
					marcaBotNoticia();
				} else if (msj != null && msj.trim().startsWith("Nueva Incidencia recibida.")) {
					// Ha llegado una nueva incidencia - Acceso al boton incidencias
					marcaBotIncidencias();
				}
			}
		}
	};
	
	// Broadcast recepcion de coordenadas del servicio de grabacion (mensaje COORDENADAS_C)
	private BroadcastReceiver activityReceiverC = new BroadcastReceiver() {
		// Definicion del boadcast de la actividad
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equalsIgnoreCase("ToActivity")) {
				final String msj = intent.getExtras().getString("msj");
				// Handles position updates from the main recording service. activityReceiver1C
				// handles the same thing for the second service, under message COORDENADAS_CGP.
				if (msj != null && msj.trim().equals("COORDENADAS_C")) {
					// Updates that arrive after recording stops or while paused are ignored. Pause
					// and Stop rely on this to freeze the drawn track.
					if (Valores.grabandoTracks) {
						// Estando el activity en funcionamiento y grabando el track
						if (!Valores.pauseTracks) {
							// Y si no esta en pausa
							if (Valores.coordenadas.size() == 1) {
								// Primera posicion del track
								ImageButton buttonStart = (ImageButton) findViewById(R.id.buttonStart);
								ImageButton buttonStop = (ImageButton) findViewById(R.id.buttonStop);
								ImageButton buttonPoint = (ImageButton) findViewById(R.id.buttonPoint);
								ImageButton buttonPointD = (ImageButton) findViewById(R.id.buttonPointD);
								ImageButton buttonPause = (ImageButton) findViewById(R.id.buttonPause);
								ImageButton buttonPauseD = (ImageButton) findViewById(R.id.buttonPauseD);
								TextView mensajeView = (TextView) findViewById(R.id.tvMensajeRuta);
								mensajeView.clearAnimation();
								mensajeView.setVisibility(View.VISIBLE);
								mensajeView.setTextColor(Color.parseColor("#0081ff"));
								mensajeView.setText("Grabando");
								mensajeView.setVisibility(View.VISIBLE);
								// Stops the blinking that Start began while it waited for the
								// first fix.
								buttonStart.clearAnimation();
								buttonStart.setVisibility(View.GONE);
								buttonStop.setVisibility(View.VISIBLE);
								buttonPointD.setVisibility(View.GONE);
								buttonPoint.setVisibility(View.VISIBLE);
								buttonPauseD.setVisibility(View.GONE);
								buttonPause.setVisibility(View.VISIBLE);
							} else if (Valores.coordenadas.size() > 1) {
								// A partir de la segunda posicion del track
								TextView mensajeView = (TextView) findViewById(R.id.tvMensajeRuta);
								mensajeView.clearAnimation();
								mensajeView.setVisibility(View.VISIBLE);
								mensajeView.setText("Grabando");
								mensajeView.setVisibility(View.VISIBLE);
								mensajeView.setTextColor(Color.parseColor("#0081ff"));
							}
							// Pintamos en el mapa el trayecto realizado
							float xlatAC = 0;
							// The segment runs from the second-to-last stored coordinate to the
							// latest position in Valores.latitudC/longitudC. It does not use the
							// last list entry.
							float xlngAC = 0;
							float xlatC = 0;
							float xlngC = 0;
							GeoPoint myAnterior = null;
							GeoPoint myActual = null;
							String latitudC = Valores.latitudC;
							String longitudC = Valores.longitudC;
							if (Valores.coordenadas.size() > 1) {
								// Si hay mas de 1 punto, pintamos el punto anterior con el actual
								try {
									// With two or more entries, size()-2 is the entry just before
									// the newest one. For example, with 5 entries it reads index
									// 3.
									Valores.Coordenadas myCoordenadasAC = Valores.coordenadas.get(Valores.coordenadas.size() - 2);
									xlatAC = Float.valueOf(myCoordenadasAC.getLatitud());
									xlngAC = Float.valueOf(myCoordenadasAC.getLongitud());
									xlatC = Float.valueOf(latitudC);
									xlngC = Float.valueOf(longitudC);
									myAnterior = new GeoPoint (xlatAC, xlngAC);
									myActual = new GeoPoint (xlatC, xlngC);
									// Each update adds both ends of its segment, so a shared
									// vertex appears twice in the polyline. If any value fails to
									// parse, that segment is skipped and nothing is drawn.
									if (Valores.myPathC != null) {
										Valores.myPathC.addPoint(myAnterior);
										Valores.myPathC.addPoint(myActual);
									}	
								} catch (NumberFormatException e) {
									
								}
							}
							// Activo el boton de centrado
							ImageButton buttonCentrame = (ImageButton) findViewById(R.id.buttonCentrame);
							// The center button stays unclickable from onCreate until the first
							// position has been processed.
							buttonCentrame.setClickable(true);
						}
					}
				}
			}
		}
	};
	
	// Broadcast recepcion de coordenadas del servicio de grabacion (mensaje COORDENADAS_CGP)
	private BroadcastReceiver activityReceiver1C = new BroadcastReceiver() {
		// Definicion del boadcast de la actividad
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equalsIgnoreCase("ToActivity")) {
				final String msj = intent.getExtras().getString("msj");
				// Same handling as activityReceiverC, but for the second recording service. Both
				// receivers are registered and unregistered together.
				if (msj != null && msj.trim().equals("COORDENADAS_CGP")) {
					if (Valores.grabandoTracks) {
						// Estando el activity en funcionamiento y grabando el track
						if (!Valores.pauseTracks) {
							// Y si no esta en pausa
							if (Valores.coordenadas.size() == 1) {
								// Primera posicion del track
								ImageButton buttonStart = (ImageButton) findViewById(R.id.buttonStart);
								ImageButton buttonStop = (ImageButton) findViewById(R.id.buttonStop);
								ImageButton buttonPoint = (ImageButton) findViewById(R.id.buttonPoint);
								ImageButton buttonPointD = (ImageButton) findViewById(R.id.buttonPointD);
								ImageButton buttonPause = (ImageButton) findViewById(R.id.buttonPause);
								ImageButton buttonPauseD = (ImageButton) findViewById(R.id.buttonPauseD);
								TextView mensajeView = (TextView) findViewById(R.id.tvMensajeRuta);
								mensajeView.clearAnimation();
								mensajeView.setText("Grabando");
								mensajeView.setVisibility(View.VISIBLE);
								mensajeView.setTextColor(Color.parseColor("#0081ff"));
								buttonStart.clearAnimation();
								buttonStart.setVisibility(View.GONE);
								buttonStop.setVisibility(View.VISIBLE);
								buttonPointD.setVisibility(View.GONE);
								buttonPoint.setVisibility(View.VISIBLE);
								buttonPauseD.setVisibility(View.GONE);
								buttonPause.setVisibility(View.VISIBLE);
							} else if (Valores.coordenadas.size() > 1) {
								// A partir de la segunda posicion del track
								TextView mensajeView = (TextView) findViewById(R.id.tvMensajeRuta);
								mensajeView.clearAnimation();
								mensajeView.setVisibility(View.VISIBLE);
								mensajeView.setTextColor(Color.parseColor("#0081ff"));
								mensajeView.setText("Grabando");
								mensajeView.setVisibility(View.VISIBLE);
							}
							// Pintamos en el mapa el trayecto realizado
							float xlatAC = 0;
							float xlngAC = 0;
							float xlatC = 0;
							float xlngC = 0;
							GeoPoint myAnterior = null;
							GeoPoint myActual = null;
							String latitudC = Valores.latitudC;
							String longitudC = Valores.longitudC;
							if (Valores.coordenadas.size() > 1) {
								// Si hay mas de 1 punto, pintamos el punto anterior con el actual
								try {
									Valores.Coordenadas myCoordenadasAC = Valores.coordenadas.get(Valores.coordenadas.size() - 2);
									xlatAC = Float.valueOf(myCoordenadasAC.getLatitud());
									xlngAC = Float.valueOf(myCoordenadasAC.getLongitud());
									xlatC = Float.valueOf(latitudC);
									xlngC = Float.valueOf(longitudC);
									myAnterior = new GeoPoint (xlatAC, xlngAC);
									myActual = new GeoPoint (xlatC, xlngC);
									if (Valores.myPathC != null) {
										Valores.myPathC.addPoint(myAnterior);
										Valores.myPathC.addPoint(myActual);
									}	
								} catch (NumberFormatException e) {
									
								}
							}
							// Activo el boton de centrado
							ImageButton buttonCentrame = (ImageButton) findViewById(R.id.buttonCentrame);
							buttonCentrame.setClickable(true);
						}
					}
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Quitamos la barra de titulo
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Definicion del broadcast de la actividad
		if (activityReceiver != null) {
			// Only the action is filtered here. The message text is checked inside onReceive.
			IntentFilter intentFilter = new IntentFilter("ToActivity");
			// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, on every Android version.
			ContextCompat.registerReceiver(Tracks.this, activityReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		
		// Configuracion de OpenMap
		Context myCtx = getApplicationContext();
		// osmdroid's configuration has to be loaded before the MapView is inflated by
		// setContentView below.
		Configuration.getInstance().load(myCtx, PreferenceManager.getDefaultSharedPreferences(myCtx));
		
		setContentView(R.layout.activity_track);
		
		// Seteo de propiedades del Mapa
		Configuration.getInstance().setMapViewHardwareAccelerated(true);
		// Sets the User-Agent osmdroid sends when it downloads tiles.
		Configuration.getInstance().setUserAgentValue(Valores.imei + "/org.osmdroid.library");
		
		Valores.myOpenMapView = (MapView) findViewById(R.id.openmapview);
		Valores.myOpenMapView.setTileSource(TileSourceFactory.MAPNIK);
		// Caps zoom at level 20. The starting level of 16 is set further down.
		Valores.myOpenMapView.setMaxZoomLevel(new Double(20));
		Valores.myOpenMapView.setMultiTouchControls(true);
		Valores.myOpenMapView.setClickable(true);
		Valores.myMapController = (MapController) Valores.myOpenMapView.getController();
		
		// Activar / desactivar datos de mapa desde boton situado en la esquina superior izquierda
		ImageButton buttonMapaT = (ImageButton) findViewById(R.id.buttonMapaT);
		ImageButton buttonMapaTD = (ImageButton) findViewById(R.id.buttonMapaTD);
		// Restores the map-data choice stored in Valores.conMapa. Only one of the two toggle
		// buttons is visible at a time.
		if (!Valores.conMapa) {
			buttonMapaT.setVisibility(View.VISIBLE);
			buttonMapaTD.setVisibility(View.GONE);
			Valores.myOpenMapView.setUseDataConnection(false);
		    // Cancelamos si existe uno anterior
    		if(myToast != null) { myToast.cancel(); }
    		// Cancelling the previous toast first means only the latest map-state message is
    		// shown.
    		myToast = Toast.makeText(this, "Carga de MAPA desactivado", Toast.LENGTH_LONG);
    		myToast.show();
		} else {
			buttonMapaT.setVisibility(View.GONE);
			buttonMapaTD.setVisibility(View.VISIBLE);
			Valores.myOpenMapView.setUseDataConnection(true);
			// Cancelamos si existe uno anterior
    		if(myToast != null) { myToast.cancel(); }
    		myToast = Toast.makeText(this, "Carga de MAPA activado", Toast.LENGTH_LONG);
    		myToast.show();
		}
		// Nivel inicial del zoom
		Valores.myMapController.setZoom(16);
		
		// Carga de valores de tiempo, distancia y precision GPS 
		SharedPreferences settings  = (SharedPreferences) getSharedPreferences("settingsCond.dat", MODE_PRIVATE);
		// Default interval of 2000 ms, kept if reading the setting fails.
		Valores.tiempo_gpsC = 2000; // Cada 2 segundos pondremos coordenadas
		try {
			// A ClassCastException means the key was stored under another type. It is removed and
			// written again with the default value.
			Valores.tiempo_gpsC = settings.getLong("AT_IntTiempo", 2000);
		} catch (ClassCastException er) {
			// Si hubiese un fallo de versiones distintas
			settings.edit().remove("AT_IntTiempo").commit();
		    // Se sustituye el valor guardado por el nuevo long
			settings.edit().putLong("AT_IntTiempo", Valores.tiempo_gpsC).commit();
		}
		Valores.distancia_locC = 10; // Cada 10 metros pondremos coordenadas
		Valores.distancia_gpsC = Valores.distancia_locC;
		try {
			// If the stored distance is not a float, it is replaced by the float default of 10, so
			// later getFloat calls on this key succeed.
			Valores.distancia_gpsC = settings.getFloat("AT_IntDistancia", 10);
			Valores.distancia_locC = Valores.distancia_gpsC;
		} catch (ClassCastException er) {
			// Si hubiese un fallo de versiones distintas
			settings.edit().remove("AT_IntDistancia").commit();
		    // Se sustituye el valor entero por el nuevo float
			settings.edit().putFloat("AT_IntDistancia", Valores.distancia_gpsC).commit();
		}
		// 10 is the default precision limit, replaced by the stored value when that is readable as
		// a float.
		Valores.min_precisionC = 10; // Mejor precision posible, margen de error de 10 metros
		try {
			Valores.min_precisionC = settings.getFloat("AT_PrecMinima", 10);
		} catch (ClassCastException er) {
			// Si hubiese un fallo de versiones distintas
			settings.edit().remove("AT_PrecMinima").commit();
		    // Se sustituye el valor entero por el nuevo float
			settings.edit().putFloat("AT_PrecMinima", Valores.min_precisionC).commit();
		}
		
		// Control de botones
		ImageButton buttonPointD = (ImageButton) findViewById(R.id.buttonPointD);
		ImageButton buttonStopD = (ImageButton) findViewById(R.id.buttonStopD);
		ImageButton buttonPauseD = (ImageButton) findViewById(R.id.buttonPauseD);
		ImageButton buttonCentrame = (ImageButton) findViewById(R.id.buttonCentrame);
		// The disabled (D) buttons are placeholders shown while an action is not available, so
		// they must not respond to touch.
		buttonPointD.setClickable(false);
		buttonStopD.setClickable(false);
		buttonPauseD.setClickable(false);
		buttonCentrame.setClickable(false);
		
		// Control de ToolTip
		TextView tv4 = (TextView) findViewById(R.id.tv4);
		TextView tvMensajeRuta = (TextView) findViewById(R.id.tvMensajeRuta);
		
		// Control de Punto
		TextView tvNP = (TextView) findViewById(R.id.tvNP);
		TextView tvNombrePunto = (TextView) findViewById(R.id.tvNombrePunto);
		EditText etNombrePunto = (EditText) findViewById(R.id.etNombrePunto);
		TextView tvDescripcionPunto = (TextView) findViewById(R.id.tvDescripcionPunto);
		EditText etDescripcionPunto = (EditText) findViewById(R.id.etDescripcionPunto);
		Button buttonTRNPGuardar = (Button) findViewById(R.id.buttonTRNPGuardar);
		Button buttonTRNPCancelar = (Button) findViewById(R.id.buttonTRNPCancelar);
		
		// Control del Track
		TextView tvNT = (TextView) findViewById(R.id.tvNT);
		TextView tvNombreTrack = (TextView) findViewById(R.id.tvNombreTrack);
		EditText etNombreTrack = (EditText) findViewById(R.id.etNombreTrack);
		TextView tvDescripcionTrack = (TextView) findViewById(R.id.tvDescripcionTrack);
		EditText etDescripcionTrack = (EditText) findViewById(R.id.etDescripcionTrack);
		Button buttonTRGuardar = (Button) findViewById(R.id.buttonTRGuardar);
		Button buttonTRCancelar = (Button) findViewById(R.id.buttonTRCancelar);
		Button buttonTRContinuar = (Button) findViewById(R.id.buttonTRContinuar);
		
		// One typeface loaded from assets is shared by every label, field and button in the point
		// and track panels.
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		tv4.setTypeface(font);
		tvMensajeRuta.setTypeface(font);
		tvNP.setTypeface(font);
		tvNombrePunto.setTypeface(font);
		etNombrePunto.setTypeface(font);
		tvDescripcionPunto.setTypeface(font);
		etDescripcionPunto.setTypeface(font);
		buttonTRNPGuardar.setTypeface(font);
		buttonTRNPCancelar.setTypeface(font);
		tvNT.setTypeface(font);
		tvNombreTrack.setTypeface(font);
		etNombreTrack.setTypeface(font);
		tvDescripcionTrack.setTypeface(font);
		etDescripcionTrack.setTypeface(font);
		buttonTRGuardar.setTypeface(font);
		buttonTRCancelar.setTypeface(font);
		buttonTRContinuar.setTypeface(font);
			
	}
	
	/**
	 * After a screen rotation the map is centered again on the overlay's last position and keeps
	 * following it.
	 */
	@Override
	public void onConfigurationChanged(android.content.res.Configuration config) {
		super.onConfigurationChanged(config);
		// Al rotar la pantalla
		Valores.myMapController.setCenter(Valores.myLocationOverlay.getMyLocation());
		Valores.myLocationOverlay.enableMyLocation();
		Valores.myLocationOverlay.enableFollowLocation();
	}
	
	/**
	 * Single click handler for every button on the screen, dispatched by view id. Each case sets
	 * the visible and gone buttons as a complete state, so a case can be read without knowing the
	 * state before it.
	 */
	public void onPulsado(View botonPulsado){
		TextView tvMensajeRuta = (TextView) findViewById(R.id.tvMensajeRuta);
		ScrollView scrollView = (ScrollView) findViewById(R.id.scroolView1);
		LinearLayout LlNuevoPunto = (LinearLayout) findViewById(R.id.LlNuevoPunto);
		LinearLayout LlNuevoTrack = (LinearLayout) findViewById(R.id.LlNuevoTrack);
		ImageButton buttonPoint = (ImageButton) findViewById(R.id.buttonPoint);
		ImageButton buttonPointD = (ImageButton) findViewById(R.id.buttonPointD);
		ImageButton buttonStop = (ImageButton) findViewById(R.id.buttonStop);
		ImageButton buttonStopD = (ImageButton) findViewById(R.id.buttonStopD);
		ImageButton buttonStart = (ImageButton) findViewById(R.id.buttonStart);
		ImageButton buttonPause = (ImageButton) findViewById(R.id.buttonPause);
		ImageButton buttonPauseD = (ImageButton) findViewById(R.id.buttonPauseD);
		ImageButton buttonMapaT = (ImageButton) findViewById(R.id.buttonMapaT);
		ImageButton buttonMapaTD = (ImageButton) findViewById(R.id.buttonMapaTD);
				
		int id = botonPulsado.getId();
		switch(id){
			// Opens the new-point panel. coordTmp keeps the position at the moment of the tap, so
			// the point stays where it was even if the user takes a while to type.
			case R.id.buttonPoint:
				// Punto de track
				// Mostrar ToolTip de Punto de Track
				Valores.enNuevoPunto = true;
				scrollView.setVisibility(View.VISIBLE);
				LlNuevoPunto.setVisibility(View.VISIBLE);
				buttonPoint.setVisibility(View.GONE);
				buttonPointD.setVisibility(View.VISIBLE);
				buttonStop.setVisibility(View.GONE);
				buttonStopD.setVisibility(View.VISIBLE);
				buttonPause.setVisibility(View.GONE);
				buttonPauseD.setVisibility(View.VISIBLE);
				// Order 1 marks an intermediate point. Stop uses -1 for the end point.
				Valores.coordTmp = new Valores.Coordenadas (1, Valores.longitudC, Valores.latitudC, Valores.altitudC, Valores.fechaC);
				break;
			// Stop pauses recording first so the receivers ignore new positions while the save
			// panel is open. The end position is fixed at this moment.
			case R.id.buttonStop:
				// Fin de track
				// Mostrar ToolTip de Fin de Track
				Valores.pauseTracks = true;
				scrollView.setVisibility(View.VISIBLE);
				LlNuevoTrack.setVisibility(View.VISIBLE);
				buttonPoint.setVisibility(View.GONE);
				buttonPointD.setVisibility(View.VISIBLE);
				buttonStop.setVisibility(View.GONE);
				buttonStopD.setVisibility(View.VISIBLE);
				buttonPause.setVisibility(View.GONE);
				buttonPauseD.setVisibility(View.VISIBLE);
				// The -1 order stands for the track's end. The same value is passed to Puntos on
				// save, matching the ico_fin style id in generaKml.
				Valores.coordTmp = new Valores.Coordenadas (-1, Valores.longitudC, Valores.latitudC, Valores.altitudC, Valores.fechaC);
				break;
			case R.id.buttonStart:
				// Inicio de track
				
				if (!finGuardar) {
					// Cancelamos si existe uno anterior
		    		if(myToast != null) { myToast.cancel(); }
		    		// A new recording cannot start until the previous KML/GPX generation has
		    		// finished and its message has ended.
		    		myToast = Toast.makeText(this, "Espere, generando y guardando archivo.", Toast.LENGTH_LONG);
		    		myToast.show();
		    		break;
				}
				
				// Start toggles. It begins a recording when none is active; otherwise it ends one
				// that has not yet had a fix.
				if (!Valores.grabandoTracks) {
					// No estamos grabando, segun el boton pulsado vamos a activar / desactivar el servicio de grabacion de tracks
					// Control de tiempo, precision y distancia al pulsar Inicio
					SharedPreferences settings  = (SharedPreferences) getSharedPreferences("settingsCond.dat", MODE_PRIVATE);
					// Settings are read again here so changes made after onCreate apply to the new
					// track.
					Valores.tiempo_gpsC = settings.getLong("AT_IntTiempo", 2000);
					Valores.distancia_gpsC = settings.getFloat("AT_IntDistancia", 10);
					Valores.distancia_locC = Valores.distancia_gpsC;
					Valores.min_precisionC = settings.getFloat("AT_PrecMinima", 10);
					// Set before the services start, so the first position broadcast is already
					// accepted.
					Valores.grabandoTracks = true;
					// Obtenemos estado del servicio de grabacion de tracks
					Valores.funcionandoT = Funciones.servicioGpsFuncionandoC((ActivityManager) getSystemService(ACTIVITY_SERVICE));
					// Obtenemos estado del segundo servicio de grabacion de tracks
					Valores.funcionandoT1 = Funciones.servicioPGpsFuncionandoC((ActivityManager) getSystemService(ACTIVITY_SERVICE));
					// Asignacion de valores para la precision anterior
					Valores.precision_antDC = 10000;
					// Each track starts afresh: its own start point and point numbering.
					Valores.lat_inicial = ""; Valores.lng_inicial = ""; Valores.alt_inicial = ""; Valores.fec_inicial = 0;
					Valores.ordenAnterior = 0;
					if (!Valores.funcionandoT) {
						// No existe servicio, lo ejecutamamos
						ComponentName comp = null;
						// From API 26 on, the recording service has to be started as a foreground
						// service. A failure is swallowed and leaves comp null.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
							try {
								comp = startForegroundService(new Intent (getBaseContext(), TrackRecordingService.class));
							} catch (Exception e) {		        			
							}
						} else {
							comp = startService(new Intent (getBaseContext(), TrackRecordingService.class));	
						}						
						// Receivers are registered only when the service actually started. If comp
						// is null, both flags keep the values read above.
						if (comp != null) {
							// El servicio ha podido arrancar
							Valores.funcionandoT = true;
							Valores.funcionandoT1 = true;
			    			// Activamos la obtencion de informacion del servicio para mostrar o sustituir las coordenadas
			    			// Activacion del broadcast, darlo de alta si no esta definido
							if (activityReceiverC != null) {
								// The stored filter also serves as a marker that the receiver was
								// registered at some point. The unregister code checks it before
								// trying.
								Valores.intentFilterC = new IntentFilter("ToActivity");
								ContextCompat.registerReceiver(Tracks.this, activityReceiverC, Valores.intentFilterC, ContextCompat.RECEIVER_NOT_EXPORTED);
							}
							if (activityReceiver1C != null) {
								Valores.intentFilter1C = new IntentFilter("ToActivity");
								ContextCompat.registerReceiver(Tracks.this, activityReceiver1C, Valores.intentFilter1C, ContextCompat.RECEIVER_NOT_EXPORTED);
							}
			    		}
					} else {
						// El servicio ya funciona
						// Activamos la obtencion de informacion del servicio para mostrar o sustituir las coordenadas
						// Activacion del broadcast, darlo de alta si no esta definido
						if (activityReceiverC != null) {
							Valores.intentFilterC = new IntentFilter("ToActivity");
							ContextCompat.registerReceiver(Tracks.this, activityReceiverC, Valores.intentFilterC, ContextCompat.RECEIVER_NOT_EXPORTED);
						}
						if (activityReceiver1C != null) {
							Valores.intentFilter1C = new IntentFilter("ToActivity");
							ContextCompat.registerReceiver(Tracks.this, activityReceiver1C, Valores.intentFilter1C, ContextCompat.RECEIVER_NOT_EXPORTED);
						}
					}
		    		// Vaciado de listas de puntos y wayoints
		    		if (Valores.coordenadas.size() > 0) {
		    			// The previous track's coordinates and points are dropped so the new track
		    			// starts empty.
		    			Valores.coordenadas.clear();
		    		}
		    		if (Valores.puntos.size() > 0) {
		    			Valores.puntos.clear();
		    		}
		    		// Mensaje de texto
		    		tvMensajeRuta.clearAnimation();
					tvMensajeRuta.setVisibility(View.VISIBLE);
					tvMensajeRuta.setTextColor(Color.parseColor("#FF0000"));
					// This exact text is compared when Start is pressed again, and onResume sets
					// it again when no fix has been received yet.
					tvMensajeRuta.setText("Esperando GPS...");
					// Animacion tipo fadeout
					Animation myAlphaAnimation = new AlphaAnimation(1, (float) .0);
		    	    // A fade of 400 ms in each direction, repeated without end, makes one blink
		    	    // every 800 ms until the first fix clears it.
		    	    myAlphaAnimation.setDuration(400);
		    	    myAlphaAnimation.setInterpolator(new LinearInterpolator());
		    	    myAlphaAnimation.setRepeatCount(Animation.INFINITE);
		    	    myAlphaAnimation.setRepeatMode(Animation.REVERSE);
		    	    buttonStart.startAnimation(myAlphaAnimation);
		    	    
		    	    // Preparacion del mapa y las capas
					Valores.myPathC.setPoints(Collections.<GeoPoint>emptyList());
					// Clears the drawn line and the point icons from any previous track.
					Valores.myPathMItemArray.clear();
					Valores.anotherItemizedIconOverlay = new ItemizedIconOverlay<OverlayItem>(this,	Valores.myPathMItemArray, null);
					// Overlay index 2 is the point-icon layer. onResume adds the location overlay
					// at 0, the track polyline at 1 and the icons at 2, and every replacement
					// relies on that order.
					Valores.myOpenMapView.getOverlays().set(2, Valores.anotherItemizedIconOverlay);
		    	    
				} else {
					// Estamos grabando
	    			Valores.grabandoTracks = false;
	    			// Only the no-fix case is torn down here: notification, receivers, location
	    			// updates and service. The label text is the only thing that tells this case
	    			// apart.
	    			if (((String) tvMensajeRuta.getText()).trim().equals("Esperando GPS...")) {
	    				//No se ha llegado a reconocer ninguna posicion, y no se ha creado el track
	    				// Por ello eliminamos el mensaje y la animacion
	    				tvMensajeRuta.setText("");
		    		    tvMensajeRuta.setTextColor(Color.parseColor("#000000"));
		    		    tvMensajeRuta.clearAnimation();
		    		    tvMensajeRuta.setVisibility(View.VISIBLE);
		    		    buttonStart.clearAnimation();
						// Desactivamos el mensaje del estado de la grabacion
						NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						// Eliminamos la notificacion que nos indica el estado
						mNotificationManager.cancel(1);
	    				// Desactivacion del broadcast del servicio
						if (activityReceiverC != null && Valores.intentFilterC != null) {
							// PAra el servicio principal
							try {
								// Si el detector estaba iniciado
								unregisterReceiver(activityReceiverC);
							} catch (IllegalArgumentException e) {}
						}
						if (activityReceiver1C != null && Valores.intentFilter1C != null) {
							// Para el segundo servicio
							try {
								// Si el detector estaba iniciado
								unregisterReceiver(activityReceiver1C);
							} catch (IllegalArgumentException e) {}
						}
				        // Paramos el servicio de Gps
				        if (Valores.locManC != null && Valores.locationListener0C !=null) {
				        	// Both the manager and the listener have to exist before updates can
				        	// be removed.
				        	Valores.locManC.removeUpdates(Valores.locationListener0C);
				        }
				        // Paramos el servicio de grabacion de tracks
				        stopService(new Intent(getBaseContext(), TrackRecordingService.class));
	    			}
				}
				break;
			case R.id.buttonPause:
				// Pause toggles. While paused, the receivers skip new positions, and the point and
				// stop buttons are swapped for their disabled versions.
				if (Valores.pauseTracks) {
					Valores.pauseTracks = false;
					buttonPoint.setVisibility(View.VISIBLE);
      				buttonPointD.setVisibility(View.GONE);
      				buttonStop.setVisibility(View.VISIBLE);
      				buttonStopD.setVisibility(View.GONE);
      				buttonPause.setVisibility(View.VISIBLE);
      				buttonPauseD.setVisibility(View.GONE);
      				tvMensajeRuta.setTextColor(Color.parseColor("#000000"));
      				tvMensajeRuta.setText("");
      				buttonPause.clearAnimation();
				} else {
					// A named point can still be saved while paused. It is then also added to the
					// coordinates list, as the save case below shows.
					Valores.pauseTracks = true;
					buttonPoint.setVisibility(View.GONE);
      				buttonPointD.setVisibility(View.VISIBLE);
      				buttonStop.setVisibility(View.GONE);
      				buttonStopD.setVisibility(View.VISIBLE);
      				buttonPauseD.setVisibility(View.GONE);
      				buttonPause.setVisibility(View.VISIBLE);
      				tvMensajeRuta.setTextColor(Color.parseColor("#FF0000"));
      				tvMensajeRuta.setText("En pausa");
      				// Parpadeo en alpha
      				Animation myAlphaAnimation = new AlphaAnimation(1, (float) .0);
      				// 300 ms per direction, so the pause button blinks once every 600 ms until
      				// pause is released.
      				myAlphaAnimation.setDuration(300);
      				myAlphaAnimation.setInterpolator(new LinearInterpolator());
      				myAlphaAnimation.setRepeatCount(Animation.INFINITE);
      				myAlphaAnimation.setRepeatMode(Animation.REVERSE);
      				buttonPause.startAnimation(myAlphaAnimation);
				}
				break;
			// Saves the named point taken in coordTmp when the point button was pressed.
			case R.id.buttonTRNPGuardar:
				// Marcamos nuevo valor para el modo de track
				Valores.enNuevoPunto = false;
				// Guardado del punto en la lista de puntos
				scrollView.setVisibility(View.GONE);
				LlNuevoPunto.setVisibility(View.GONE);
				buttonPoint.setVisibility(View.VISIBLE);
				buttonPointD.setVisibility(View.GONE);
				buttonStop.setVisibility(View.VISIBLE);
				buttonStopD.setVisibility(View.GONE);
				buttonPause.setVisibility(View.VISIBLE);
				buttonPauseD.setVisibility(View.GONE);
				// Recogida del nombre del punto
				EditText etNombrePunto = (EditText) findViewById(R.id.etNombrePunto);
				// An empty name becomes "Punto N", where N is the next position. With 2 saved
				// points, the new one is "Punto 3".
				String nombrePunto = etNombrePunto.getText().toString();
				// Recogida de la descripcion del punto
				EditText etDescripcionPunto = (EditText) findViewById(R.id.etDescripcionPunto);
				String descripcionPunto = etDescripcionPunto.getText().toString();
				if (nombrePunto.trim().equals("")) {
					nombrePunto = "Punto " + (Valores.puntos.size() + 1);
				}
				// Line breaks in the description become spaces, so it stays on one line.
				descripcionPunto = descripcionPunto.replaceAll("\n", " "); // Ningun salto de linea
				if (descripcionPunto.trim().equals("")) {
					descripcionPunto = "";
				}
				// Points are numbered from 1 in the order they are saved.
				Valores.puntos.add(new Valores.Puntos(Valores.puntos.size() + 1, nombrePunto, descripcionPunto, Valores.coordTmp.getLatitud(), Valores.coordTmp.getLongitud(), Valores.coordTmp.getAltitud(), Valores.coordTmp.getFecha()));
				
				// Si estamos en pausa, se le anyade tambien a la lista de coordenadas independientemente de los controles de tiempo/distancia
				if (Valores.pauseTracks) {
					// While paused, no positions are recorded, so the point is also added to the
					// track coordinates here. Its order is the current list size, so with 4
					// entries it gets order 4.
					Valores.coordenadas.add(new Valores.Coordenadas (Valores.coordenadas.size(), Valores.coordTmp.getLongitud(), Valores.coordTmp.getLatitud(), Valores.coordTmp.getAltitud(), Valores.coordTmp.getFecha()));
				}
				
				// Vaciamos la interfaz
				etNombrePunto.setText("");
				etDescripcionPunto.setText("");
				
				// Pintamos un nuevo icono en el mapa
       			GeoPoint istanbul = null;
       			float xlat = 0;
       			float xlng = 0;
       			// Latitude and longitude are kept as strings and parsed here. A value that cannot
       			// be parsed throws a NumberFormatException.
       			xlat = Float.valueOf(Valores.coordTmp.getLatitud());
       			xlng= Float.valueOf(Valores.coordTmp.getLongitud());
    			istanbul = new GeoPoint (xlat, xlng);
    			String tit = nombrePunto;
    			String desc = descripcionPunto;
    	        OverlayItem myLocationOverlayItem = new OverlayItem(tit, desc, istanbul);
    	        Drawable myCurrentLocationMarker = this.getResources().getDrawable(R.drawable.grn_stars);
    	        myLocationOverlayItem.setMarker(myCurrentLocationMarker);
    	        // The shared item list is the one onResume and the track controls clear.
    	        Valores.myPathMItemArray.add(myLocationOverlayItem);
    	        // Mostramos el nuevo icono
        		ItemizedOverlayWithFocus<OverlayItem> anotherItemizedIconOverlay = new ItemizedOverlayWithFocus<OverlayItem>(getApplicationContext(),	Valores.myPathMItemArray, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
	    	            
					@Override
	    	            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
	    	                // Mostramos un mensaje cuando tocamos un marcador.
	    					
	    					// Cancelamos si existe uno anterior
				    		if(myToast != null) { myToast.cancel(); }
				    		// Tapping a marker shows its title. Returning true marks the tap as
				    		// handled.
				    		myToast = Toast.makeText(Tracks.this, item.getTitle(), Toast.LENGTH_LONG);
				    		myToast.show();
	    					
	    					return true;
	    	            }
	    	            
	    	            @Override
	    	            public boolean onItemLongPress(final int index, final OverlayItem item) {
	    	                return false;
	    	            }

	    	        });
	        		// Replaces the icon layer at index 2 with an overlay that wraps the updated
	        		// item list.
	        		Valores.myOpenMapView.getOverlays().set(2, anotherItemizedIconOverlay);
				
				break;
			// Drops the position taken for the point and goes back to recording controls without
			// changing any list.
			case R.id.buttonTRNPCancelar:
				// Se cancela el modo de track "En nuevo punto"
				Valores.enNuevoPunto = false;
				scrollView.setVisibility(View.GONE);
				LlNuevoPunto.setVisibility(View.GONE);
				buttonPoint.setVisibility(View.VISIBLE);
				buttonPointD.setVisibility(View.GONE);
				buttonStop.setVisibility(View.VISIBLE);
				buttonStopD.setVisibility(View.GONE);
				buttonPause.setVisibility(View.VISIBLE);
				buttonPauseD.setVisibility(View.GONE);
				// An empty Coordenadas clears the position taken for the point.
				Valores.coordTmp = new Valores.Coordenadas ();
				break;
			// Ends the recording and saves it. The end point is appended to the temporary
			// coordinate file before the background task reads that file.
			case R.id.buttonTRGuardar:
				// Guardado del actual track al fin del recorrido
				// Marcamos nuevo valor para el modo de track
				Valores.grabandoTracks = false;
				// Both flags are cleared first, so the receivers ignore any broadcast that arrives
				// while saving.
				Valores.pauseTracks = false;
				
		        // Ocultamos el teclado si hay una vista con el foco
		        View view = this.getCurrentFocus();
		        // The keyboard may still be open from the name field. It is hidden only when a
		        // view has focus.
		        if (view != null) {
		            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		        }
				
				// The map is cleared right away. The track data still sits in Valores.coordenadas,
				// Valores.puntos and the temporary file for generation.
				Valores.myPathC.setPoints(Collections.<GeoPoint>emptyList());
				Valores.myPathMItemArray.clear();
				
				Valores.anotherItemizedIconOverlay = new ItemizedIconOverlay<OverlayItem>(this,	Valores.myPathMItemArray, null);
				Valores.myOpenMapView.getOverlays().set(2, Valores.anotherItemizedIconOverlay);
				
				scrollView.setVisibility(View.GONE);
				LlNuevoTrack.setVisibility(View.GONE);
				buttonStart.setVisibility(View.VISIBLE);
				buttonStop.setVisibility(View.GONE);
				buttonStopD.setVisibility(View.GONE);
				buttonPointD.setVisibility(View.VISIBLE);
				buttonPoint.setVisibility(View.GONE);
				buttonPause.setVisibility(View.GONE);
				buttonPauseD.setVisibility(View.VISIBLE);
				
				// Recogida del nombre del track
				EditText etNombreTrack = (EditText) findViewById(R.id.etNombreTrack);
				// The name and description are read before the fields are emptied further down.
				String nombreTrack = etNombreTrack.getText().toString();
				// Recogida de la descripcion del track
				EditText etDescripcionTrack = (EditText) findViewById(R.id.etDescripcionTrack);
				String descripcionTrack = etDescripcionTrack.getText().toString();
				
				// Recogida de fecha y hora actual
				String fecha_hora;
				// Current local time, day-month-year hours:minutes:seconds, used only as the
				// default name.
				fecha_hora = DateFormat.format("dd-MM-yyyy HH:mm:ss", new Date()).toString();
				
				// A blank name becomes "Track " followed by the save time.
				if (nombreTrack.trim().equals("")) {
					nombreTrack = "Track " + fecha_hora;
				}
				// The description is kept on one line.
				descripcionTrack = descripcionTrack.replaceAll("\n", " "); // Ningun salto de linea
				
				// Anyadimos el punto final del track a la lista de puntos
				Valores.puntos.add(new Valores.Puntos(-1, nombreTrack, descripcionTrack, Valores.coordTmp.getLatitud(), Valores.coordTmp.getLongitud(), Valores.coordTmp.getAltitud(), Valores.coordTmp.getFecha()));
				
				String latitudTmp = Valores.coordTmp.getLatitud();
				String longitudTmp = Valores.coordTmp.getLongitud();
				String altitudTmp = Valores.coordTmp.getAltitud();
				String altitudTmp1;
				try {
					// %.2f follows the default locale and may use a comma as the decimal mark.
					// Commas separate the fields of a temporary-file line, so they are turned back
					// into dots. For example, 650.456 becomes "650,46" and then "650.46". If the
					// text does not parse, the raw altitude is written.
					altitudTmp1 = String.format("%.2f", Float.valueOf(Float.valueOf(altitudTmp.trim()))).replaceAll(",", ".");
				 } catch (NumberFormatException e) {
					 altitudTmp1 = Valores.coordTmp.getAltitud();
			     } 
				long fechaTmp = Valores.coordTmp.getFecha();
				// Grabo el valor en el archivo tmp
				Valores.pw.write(Valores.ordenAnterior+"_"+longitudTmp+","+latitudTmp+","+altitudTmp1+"_"+fechaTmp+"\r\n");
				// Flushed before the task starts, because generaKml closes this writer and reads
				// the file again.
				Valores.pw.flush();
				
				// Vaciamos la interfaz
				etNombreTrack.setText("");
				etDescripcionTrack.setText("");
				
				// Mostramos un nuevo mensaje
				tvMensajeRuta.setVisibility(View.VISIBLE);
				tvMensajeRuta.setTextColor(Color.parseColor("#0081ff"));
				tvMensajeRuta.setText("Generando KML-GPX");
				
				// Activamos un Customalert temporal
				customAlert = new CustomAlert(this, "Generando KML-GPX");
				// Shown before the task starts. The generator that finishes second dismisses it.
				customAlert.show();
				
				// Generacion del track en KML y GPX
				LongRunningTask myRunnableTask = new LongRunningTask();
                // Started running thread (calls doInBackground())
				myRunnableTask.execute(nombreTrack,descripcionTrack);
				
				// Desactivamos el mensaje del estado de la grabacion
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// Eliminamos la notificacion que nos indica el estado
				mNotificationManager.cancel(1);
								
				// Desactivacion del broadcast del servicio
				if (activityReceiverC != null && Valores.intentFilterC != null) {
					// PAra el servicio principal
					try {
						// Si el detector estaba iniciado
						unregisterReceiver(activityReceiverC);
					} catch (IllegalArgumentException e) {}
				}
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered, so each call is wrapped in a try.
				if (activityReceiver1C != null && Valores.intentFilter1C != null) {
					// Para el segundo servicio
					try {
						// Si el detector estaba iniciado
						unregisterReceiver(activityReceiver1C);
					} catch (IllegalArgumentException e) {}
				}
		        // Paramos el servicio de Gps
		        if (Valores.locManC != null && Valores.locationListener0C !=null) {
		        	// Location updates are stopped and the service is stopped after the task
		        	// starts. The task only reads the file, which is already flushed.
		        	Valores.locManC.removeUpdates(Valores.locationListener0C);
		        }
		        // Paramos el servicio de grabacion de tracks
		        stopService(new Intent(getBaseContext(), TrackRecordingService.class));
			
		        // Borramos los valores correspondientes al ultimo puesto cargado
		        Valores.coordTmp = new Valores.Coordenadas ();
				
				break;
			// Asks for confirmation before throwing the current track away. "NO" leaves everything
			// as it was.
			case R.id.buttonTRCancelar:
				// Cancelacion del track, eliminacion del track actual
				
				ArrayList<OverlayItem> myPathMItemArray = Valores.myPathMItemArray;
				// The icon list is emptied only once the cancel is confirmed.
			    // Built ahead of time and captured as final, because the dialog callback puts it
			    // in place at overlay index 2.
			    final ItemizedIconOverlay<OverlayItem> anotherItemizedIconOverlayTMP = new ItemizedIconOverlay<OverlayItem>(this,	myPathMItemArray, null);
				
				// Pedimos confirmacion antes de cancelar el track
				new AlertDialog.Builder(Tracks.this)
				.setIcon(	android.R.drawable.ic_dialog_alert )
				.setTitle		( "ATENCIÓN" )
				.setMessage		( "Se eliminarán todos los datos del actual track.\n¿Está seguro?" )
				.setPositiveButton	( "SI",
									new DialogInterface.OnClickListener()
										   {
												// Confirmed cancel: deletes the temporary file,
												// resets the state and stops the service, just like
												// a save but without generating files.
												public void onClick(DialogInterface dialog, int whichButton)
												{
													// Borramos cualquier archivo tmp existente
													File file = new File(Valores.PATH_LOCAL+"/Download/SOS/MisTracks");
													// The same path the KML and GPX generators read,
													// under Valores.PATH_LOCAL.
													File tmpTrackFile = new File(file,"tmp_coord.tmp");
													if (tmpTrackFile.exists()) {
														tmpTrackFile.delete();
													}
													// Vaciamos la interfaz
													EditText etNombreTrack = (EditText) findViewById(R.id.etNombreTrack);
													etNombreTrack.setText("");
													EditText etDescripcionTrack = (EditText) findViewById(R.id.etDescripcionTrack);
													etDescripcionTrack.setText("");				
													// No estamos grabando
													Valores.grabandoTracks = false;
													// Clearing both flags makes the receivers ignore any
													// broadcasts still in flight.
													Valores.pauseTracks = false;
													// Eliminamos todos los puntos de ruta y la polilinea de este track
													Valores.myPathC.setPoints(Collections.<GeoPoint>emptyList());
													// Map layers are reset in the same order as a save:
													// line first, then the icon layer at index 2.
													anotherItemizedIconOverlayTMP.removeAllItems();
													Valores.myOpenMapView.getOverlays().set(2, anotherItemizedIconOverlayTMP);
													// Escondemos el ToolTip
													scrollView.setVisibility(View.GONE);
													LlNuevoTrack.setVisibility(View.GONE);
													// Mensaje de track cancelado
													tvMensajeRuta.setTextColor(Color.parseColor("#0081ff"));
													tvMensajeRuta.setText("Track Cancelado");
													// Animacion del texto del mensaje de estado
											       	Animation myAlphaAnimation = new AlphaAnimation(0, (float) 1);
											       	// 500 ms fade-in with 10 repeats in reverse, so 11
											       	// runs add up to about 5.5 s before the label is
											       	// cleared.
											       	myAlphaAnimation.setDuration(500);
											       	myAlphaAnimation.setInterpolator(new LinearInterpolator());
											       	myAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {
											        	public void onAnimationEnd(Animation animation) {
											        		tvMensajeRuta.setText("");
											        	    tvMensajeRuta.setTextColor(Color.parseColor("#000000"));
											        	    tvMensajeRuta.setVisibility(View.VISIBLE);
											            }
											            public void onAnimationRepeat(Animation animation) {
											            }
											            public void onAnimationStart(Animation animation) {
											            }
											        });
											        myAlphaAnimation.setRepeatMode(Animation.REVERSE);
											        myAlphaAnimation.setRepeatCount(10);
											        tvMensajeRuta.startAnimation(myAlphaAnimation);
											        buttonPoint.setVisibility(View.GONE);
										      	    buttonPointD.setVisibility(View.VISIBLE);
										      	    buttonStart.setVisibility(View.VISIBLE);
										      	    buttonStop.setVisibility(View.GONE);
										      	    buttonStopD.setVisibility(View.GONE);
										      	    buttonPause.setVisibility(View.GONE);
										      	    buttonPauseD.setVisibility(View.VISIBLE);
										      	    
										    		// Vaciado del punto y del track
										      	    Valores.coordTmp = new Valores.Coordenadas ();
										    		// The lists are replaced with new ones rather than
										    		// cleared, so any code still holding the old
										    		// references keeps the old contents.
										    		Valores.coordenadas = new ArrayList<Valores.Coordenadas> ();
										    		Valores.puntos = new ArrayList<Valores.Puntos> ();
										    						    		
										    		// Desactivamos el mensaje del estado de la grabacion
													NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
													// Eliminamos la notificacion que nos indica el estado
													mNotificationManager.cancel(1);
													// Desactivacion del broadcast del servicio
													if (activityReceiverC != null && Valores.intentFilterC != null) {
														// PAra el servicio principal
														try {
															// Si el detector estaba iniciado
															unregisterReceiver(activityReceiverC);
														} catch (IllegalArgumentException e) {}
													}
													if (activityReceiver1C != null && Valores.intentFilter1C != null) {
														// Para el segundo servicio
														try {
															// Si el detector estaba iniciado
															unregisterReceiver(activityReceiver1C);
														} catch (IllegalArgumentException e) {}
													}
											        // Paramos el servicio de Gps
											        if (Valores.locManC != null && Valores.locationListener0C !=null) {
											        	Valores.locManC.removeUpdates(Valores.locationListener0C);
											        }
											        // Paramos el servicio de grabacion de tracks
											        stopService(new Intent(getBaseContext(), TrackRecordingService.class));
												}
											}
									)
				.setNegativeButton	( "NO", null )
				.show();
				break;
			// Closes the save panel and goes back to recording. The end position taken by Stop is
			// thrown away.
			case R.id.buttonTRContinuar:
				// Vaciamos la interfaz
				((EditText) findViewById(R.id.etNombreTrack)).setText("");
				((EditText) findViewById(R.id.etDescripcionTrack)).setText("");				
				// Receivers accept positions again from here on.
				Valores.pauseTracks = false;
				scrollView.setVisibility(View.GONE);
				LlNuevoTrack.setVisibility(View.GONE);
				buttonPoint.setVisibility(View.VISIBLE);
  				buttonPointD.setVisibility(View.GONE);
  				buttonStop.setVisibility(View.VISIBLE);
  				buttonStopD.setVisibility(View.GONE);
  				buttonPause.setVisibility(View.VISIBLE);
  				buttonPauseD.setVisibility(View.GONE);
  				// An empty Coordenadas removes the end position taken when Stop was pressed.
  				Valores.coordTmp = new Valores.Coordenadas ();
				break;
			case R.id.buttonCentrame:
				// Centramos el mapa en la posicion actual
				Valores.myMapController.setCenter(Valores.myLocationOverlay.getMyLocation());
				// Turns location tracking back on and follows it, in case the user panned the map
				// away.
				Valores.myLocationOverlay.enableMyLocation();
				Valores.myLocationOverlay.enableFollowLocation();
				break;
			// The choice is stored in Valores.conMapa so onCreate can restore it. When off, the
			// map shows only tiles it already has and downloads none.
			case R.id.buttonMapaT:
				// Activamos la conexion de datos de mapa
				Valores.conMapa = true;
				Valores.myOpenMapView.setUseDataConnection(true);
				buttonMapaT.setVisibility(View.GONE);
				buttonMapaTD.setVisibility(View.VISIBLE);
				// Cancelamos si existe uno anterior
	    		if(myToast != null) { myToast.cancel(); }
	    		myToast = Toast.makeText(this, "Carga de MAPA activado", Toast.LENGTH_LONG);
	    		myToast.show();
				break;
			case R.id.buttonMapaTD:
				// Desactivamos la conexion de datos de mapa
				Valores.conMapa = false;
				Valores.myOpenMapView.setUseDataConnection(false);
				buttonMapaT.setVisibility(View.VISIBLE);
				buttonMapaTD.setVisibility(View.GONE);
				// Cancelamos si existe uno anterior
	    		if(myToast != null) { myToast.cancel(); }
	    		myToast = Toast.makeText(this, "Carga de MAPA desactivado", Toast.LENGTH_LONG);
	    		myToast.show();
				break;
		}
		
	}
	
	/**
	 * Rebuilds the map layers the first time after the path is reset, and restores the recording
	 * screen, services and receivers when a recording is active.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Valores.myOpenMapView.onResume();
		
		// The app is marked as running both in memory and in settings. onDestroy writes false to
		// the same key.
		Valores.funcionando = true;
		SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("app_funcionando", Valores.funcionando);
		// Commit the edits!
		editor.commit();
		// Other components reach the current screen through these two fields. onDestroy clears
		// them.
		Valores.activity_funcionando = Tracks.this;
		Valores.activity_nombre="Tracks";
		
		boolean iniciando = false;
		// myPathC is null on first entry and after onDestroy. In that case the overlays are
		// rebuilt in a fixed order and the track is reloaded from the temporary file.
		if (Valores.myPathC == null) {
			iniciando = true;
			// Overlays are added in order: 0 current location, 1 track polyline, 2 point icons.
			// Later code replaces index 2 by position.
			Valores.myOpenMapView.getOverlays().clear();
			Valores.myLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(this), Valores.myOpenMapView);
			Valores.myLocationOverlay.enableMyLocation();
			Valores.myLocationOverlay.enableFollowLocation();
			Valores.myOpenMapView.getOverlays().add(Valores.myLocationOverlay);
			Valores.myPathC = new Polyline();
			Valores.myPathC.setColor(Color.RED);
			Valores.myPathC.setWidth(7);
			Valores.myOpenMapView.getOverlays().add(Valores.myPathC);
			
			Valores.myPathMItemArray = new ArrayList<OverlayItem>(); // first time
			Valores.anotherItemizedIconOverlay = new ItemizedIconOverlay<OverlayItem>(this,	Valores.myPathMItemArray, null);
			Valores.myOpenMapView.getOverlays().add(Valores.anotherItemizedIconOverlay);
		} else if (Valores.myLocationOverlay != null) {
			Valores.myLocationOverlay.enableMyLocation();
		}
		
		// Si estamos grabando el track
		if (Valores.grabandoTracks) {
			// Se retiran los receptores previos antes de volver a darlos de alta
			try {
				unregisterReceiver(activityReceiverC);
			} catch (IllegalArgumentException e) {}
			try {
				unregisterReceiver(activityReceiver1C);
			} catch (IllegalArgumentException e) {}
			
		    // Obtenemos los componentes de la interfaz
		    TextView mensajeView = (TextView) findViewById(R.id.tvMensajeRuta);
			ScrollView scrollView = (ScrollView) findViewById(R.id.scroolView1);
			LinearLayout LlNuevoPunto = (LinearLayout) findViewById(R.id.LlNuevoPunto);
			LinearLayout LlNuevoTrack = (LinearLayout) findViewById(R.id.LlNuevoTrack);
			ImageButton buttonPoint = (ImageButton) findViewById(R.id.buttonPoint);
			ImageButton buttonPointD = (ImageButton) findViewById(R.id.buttonPointD);
			ImageButton buttonStop = (ImageButton) findViewById(R.id.buttonStop);
			ImageButton buttonStopD = (ImageButton) findViewById(R.id.buttonStopD);
			ImageButton buttonStart = (ImageButton) findViewById(R.id.buttonStart);
			ImageButton buttonPause = (ImageButton) findViewById(R.id.buttonPause);
			ImageButton buttonPauseD = (ImageButton) findViewById(R.id.buttonPauseD);
			
			// Obtenemos estado del servicio de grabacion de tracks
			Valores.funcionandoT = Funciones.servicioGpsFuncionandoC((ActivityManager) getSystemService(ACTIVITY_SERVICE));
			// Obtenemos estado del segundo servicio de grabacion de tracks
			Valores.funcionandoT1 = Funciones.servicioPGpsFuncionandoC((ActivityManager) getSystemService(ACTIVITY_SERVICE));
			// The service may have been stopped while the screen was away, for example by
			// onDestroy. It is started again so the recording goes on.
			if (!Valores.funcionandoT) {
				// No existe servicio, lo ejecutamos
				ComponentName comp = null;
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					try {
						comp = startForegroundService(new Intent (getBaseContext(), TrackRecordingService.class));
					} catch (Exception e) {		        			
					}
				} else {
					comp = startService(new Intent (getBaseContext(), TrackRecordingService.class));	
				}						
				// As on Start, receivers are registered only when the service actually started.
				if (comp != null) {
					// El servicio ha podido arrancar
					Valores.funcionandoT = true;
					Valores.funcionandoT1 = true;
	    			// Activacion del broadcast, darlo de alta si no esta definido
					if (activityReceiverC != null) {
						Valores.intentFilterC = new IntentFilter("ToActivity");
						ContextCompat.registerReceiver(Tracks.this, activityReceiverC, Valores.intentFilterC, ContextCompat.RECEIVER_NOT_EXPORTED);
					}
					if (activityReceiver1C != null) {
						Valores.intentFilter1C = new IntentFilter("ToActivity");
						ContextCompat.registerReceiver(Tracks.this, activityReceiver1C, Valores.intentFilter1C, ContextCompat.RECEIVER_NOT_EXPORTED);
					}
	    		}
			} else {
				// El servicio ya funciona	
				// Activamos la obtencion de informacion del servicio para mostrar o sustituir las coordenadas
				// Activacion del broadcast, darlo de alta si no esta definido
				if (activityReceiverC != null) {
					Valores.intentFilterC = new IntentFilter("ToActivity");
					ContextCompat.registerReceiver(Tracks.this, activityReceiverC, Valores.intentFilterC, ContextCompat.RECEIVER_NOT_EXPORTED);
				}
				if (activityReceiver1C != null) {
					Valores.intentFilter1C = new IntentFilter("ToActivity");
					ContextCompat.registerReceiver(Tracks.this, activityReceiver1C, Valores.intentFilter1C, ContextCompat.RECEIVER_NOT_EXPORTED);
				}
			}

			// Mensaje de texto
			if (Valores.coordenadas.size() >= 1) {
				// Activamos la animacion
				mensajeView.clearAnimation();
				// At least one stored coordinate means a fix has already arrived, so the screen
				// shows recording controls instead of the waiting blink.
				mensajeView.setVisibility(View.VISIBLE);
				mensajeView.setTextColor(Color.parseColor("#0081ff"));
				mensajeView.setText("Grabando");
				mensajeView.setVisibility(View.VISIBLE);
				
				buttonStart.clearAnimation();
				buttonStart.setVisibility(View.GONE);
				buttonStop.setVisibility(View.VISIBLE);
				buttonPointD.setVisibility(View.GONE);
				buttonPoint.setVisibility(View.VISIBLE);
				buttonPauseD.setVisibility(View.GONE);
				buttonPause.setVisibility(View.VISIBLE);
			} else {
				// Mensaje de Esperando GPS
				// Activamos la animacion
				mensajeView.clearAnimation();
				mensajeView.setVisibility(View.VISIBLE);
				mensajeView.setTextColor(Color.parseColor("#FF0000"));
				// No coordinate yet: the screen goes back to the waiting state set by Start. This
				// text is what Start compares against later.
				mensajeView.setText("Esperando GPS...");
		       	Animation myAlphaAnimation = new AlphaAnimation(1, (float) .0);
		       	myAlphaAnimation.setDuration(400);
		       	myAlphaAnimation.setInterpolator(new LinearInterpolator());
		       	myAlphaAnimation.setRepeatCount(Animation.INFINITE);
		       	myAlphaAnimation.setRepeatMode(Animation.REVERSE);
		       	buttonStart.startAnimation(myAlphaAnimation);
			}
			// The paused state comes after the fix state and overrides its buttons and label.
			if (Valores.pauseTracks) {
				buttonPoint.setVisibility(View.GONE);
  				buttonPointD.setVisibility(View.VISIBLE);
  				buttonStop.setVisibility(View.GONE);
  				buttonStopD.setVisibility(View.VISIBLE);
  				buttonPauseD.setVisibility(View.GONE);
  				buttonPause.setVisibility(View.VISIBLE);
  				mensajeView.setTextColor(Color.parseColor("#FF0000"));
  				mensajeView.setText("En pausa");
  				// Parpadeo en alpha
  				Animation myAlphaAnimation = new AlphaAnimation(1, (float) .0);
  				myAlphaAnimation.setDuration(300);
  				myAlphaAnimation.setInterpolator(new LinearInterpolator());
  				myAlphaAnimation.setRepeatCount(Animation.INFINITE);
  				myAlphaAnimation.setRepeatMode(Animation.REVERSE);
  				buttonPause.startAnimation(myAlphaAnimation);
			} else if (Valores.enNuevoPunto) {
				// Reopens the new-point panel that was open when the screen was left. coordTmp
				// still holds its position.
				mensajeView.clearAnimation();
				scrollView.setVisibility(View.VISIBLE);
				LlNuevoPunto.setVisibility(View.VISIBLE);
				buttonPoint.setVisibility(View.GONE);
  				buttonPointD.setVisibility(View.VISIBLE);
  				buttonStop.setVisibility(View.GONE);
  				buttonStopD.setVisibility(View.VISIBLE);
  				buttonPause.setVisibility(View.GONE);
  				buttonPauseD.setVisibility(View.VISIBLE);
			} else if (Valores.enNuevoTrack) {
				// Reopens the save panel, using the same button layout Stop sets.
				mensajeView.clearAnimation();
				scrollView.setVisibility(View.VISIBLE);
				LlNuevoTrack.setVisibility(View.VISIBLE);
				buttonPoint.setVisibility(View.GONE);
  				buttonPointD.setVisibility(View.VISIBLE);
  				buttonStop.setVisibility(View.GONE);
  				buttonStopD.setVisibility(View.VISIBLE);
  				buttonPause.setVisibility(View.GONE);
  				buttonPauseD.setVisibility(View.VISIBLE);
			}
			
			// Si es la primera vez que accedemos tras grabar ya un track, mostramos las coordenadas ya guardadas
			if (iniciando) {
				// Obtenemos el archivo tmp_coord.tmp, si existe pintamos sus coordenadas en el mapa como polilinea
				File file = new File(Valores.PATH_LOCAL+"/Download/SOS/MisTracks");
				// Only on first entry: the track recorded so far is drawn again from the temporary
				// file written during recording.
				File tmpFile = new File(file,"tmp_coord.tmp");
				if (tmpFile.exists()) {
					InputStream fis = null;
					InputStreamReader isr = null;
					BufferedReader br = null;
					String nombre_linea = "";
					String latitud = "";
					String longitud = "";
					try {
						fis = new FileInputStream (tmpFile);
						isr = new InputStreamReader(fis);
						br = new BufferedReader(isr);
						float xlatAC = 0;
			       		float xlngAC = 0;
			       		float xlatC = 0;
			       		float xlngC = 0;
			       		GeoPoint myAnterior = null;
			       		GeoPoint myActual = null;
			       		
						// La lectura termina al llegar a la linea nula del final del archivo
						do {
							nombre_linea = br.readLine();
							if (nombre_linea == null) {
								break;
							}
							// Splitting on "_" gives order, coordinate list and timestamp.
							// parts[1] holds lon,lat,alt, so longitude comes first.
							String[] parts = nombre_linea.split("_");
							if (parts.length > 1) {
								String[] parts1 = parts[1].split(",");
								if (parts1.length > 1) {
									// Pintamos las coordenadas de los puntos de track en el mapa
				            		try {
				            			// The longitude and latitude of the last line read stay in
				            			// these variables for the closing segment below.
				            			longitud = parts1[0];
				            			latitud = parts1[1];
					       				xlatAC = Float.valueOf(latitud);
						       			xlngAC = Float.valueOf(parts1[0]);
						       			myAnterior = new GeoPoint(xlatAC, xlngAC);
					       				// One vertex per file line. Lines that cannot be parsed
					       				// are skipped.
					       				Valores.myPathC.addPoint(myAnterior);
				            		} catch (NumberFormatException e) {
				        			}
								}
							}
						} while (nombre_linea != null);
						
						// Pintamos la ultima coordenada y la primera para el cierre del poligono
						if (Valores.coordenadas.size() == 1 && !longitud.trim().equals("") && !latitud.trim().equals("")) {
							// Viene de otra coordenada ya guardada, hacemos poligono
		            		try {
								// Joins the last point read from the file to the stored
								// coordinates, so the line continues where the file ends.
								Valores.Coordenadas myCoordenadasAC = Valores.coordenadas.get(Valores.coordenadas.size() - 1);
				       			xlatC = Float.valueOf(latitud);
				       			xlngC = Float.valueOf(longitud);
			       				xlatAC = Float.valueOf(myCoordenadasAC.getLatitud());
				       			xlngAC = Float.valueOf(myCoordenadasAC.getLongitud());
			       				myAnterior = new GeoPoint(xlatC, xlngC);
			       				myActual = new GeoPoint(xlatAC, xlngAC);
			       				Valores.myPathC.addPoint(myAnterior);
			       				Valores.myPathC.addPoint(myActual);	       				
		            		} catch (NumberFormatException e) {
		        			}
						} else if (Valores.coordenadas.size() > 1) {
							// Viene de coordenadas ya guardadas, hacemos poligono
		            		try {
		            			// With two or more stored coordinates, the last segment is drawn
		            			// again from the second-to-last to the last entry.
		            			Valores.Coordenadas myCoordenadasAC = Valores.coordenadas.get(Valores.coordenadas.size() - 2);
								Valores.Coordenadas myCoordenadasC = Valores.coordenadas.get(Valores.coordenadas.size() - 1);
		            			xlatAC = Float.valueOf(myCoordenadasAC.getLatitud());
								xlngAC = Float.valueOf(myCoordenadasAC.getLongitud());
								xlatC = Float.valueOf(myCoordenadasC.getLatitud());
								xlngC = Float.valueOf(myCoordenadasC.getLongitud());
			       				myAnterior = new GeoPoint(xlatAC, xlngAC);
			       				myActual = new GeoPoint(xlatC, xlngC);
			       				Valores.myPathC.addPoint(myAnterior);
			       				Valores.myPathC.addPoint(myActual);	       				
		            		} catch (NumberFormatException e) {
		        			}
						}
						// The streams are closed here and again in finally, where a close
						// exception is ignored.
						if (br != null) {
							br.close();
						}
						if (fis != null) {
							fis.close();
						}
					} catch (Exception e) {
						
					} finally {
						if (br != null){
							try {
								br.close ();
							} catch  (IOException ex) {
			                     
							}
						}
						if (fis != null){
							try {
								fis.close ();
							} catch  (IOException ex) {
			                     
							}
						}
					}
				}
				// Si habia puntos
				if (Valores.puntos.size() > 0) {
					// Recorrido de los puntos para mostrar su icono
					for (int i1 = 0; i1 < Valores.puntos.size(); i1++) {
						// Marker icons are restored for every saved point. A new overlay is built
						// on each pass, so the one left at index 2 holds all of them.
						Valores.Puntos mispuntos = null;
			       		float xlatAC1 = 0;
			       		float xlngAC1 = 0;
			       		GeoPoint myAnterior1 = null;
			       		mispuntos = (Valores.Puntos) Valores.puntos.get(i1);
			       		// No parse guard here: each stored point must have numeric latitude and
			       		// longitude.
			       		xlatAC1 = Float.valueOf(mispuntos.getLatitud());
		       			xlngAC1 = Float.valueOf(mispuntos.getLongitud());
		       			String nombre1 = mispuntos.getNombre();
		       			String desc1 = mispuntos.getDescripcion();
	           			myAnterior1 = new GeoPoint (xlatAC1, xlngAC1);
	           			OverlayItem Overlayitem = new OverlayItem(nombre1, desc1, myAnterior1);
	           			Drawable myCurrentLocationMarker1 = this.getResources().getDrawable(R.drawable.grn_stars);
	           			Overlayitem.setMarker(myCurrentLocationMarker1);
	           			Valores.myPathMItemArray.add(Overlayitem);
	           			ItemizedOverlayWithFocus<OverlayItem> anotherItemizedIconOverlay = new ItemizedOverlayWithFocus<OverlayItem>(getApplicationContext(),	Valores.myPathMItemArray, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
	        	            
							@Override
	        	            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
		        	            return true;
	        	            }
	        	            
	        	            @Override
	        	            public boolean onItemLongPress(final int index, final OverlayItem item) {
	        	                return false;
	        	            }
	
	        	        });
	            		Valores.myOpenMapView.getOverlays().set(2, anotherItemizedIconOverlay);
					}
				}
			}
		}
	}

	/**
	 * A new route has arrived: the flags for the main screen are set and this screen is finished.
	 */
	private void marcaBotRuta() {
		// The delay is reset to its starting value before the main screen opens.
		Valores.retraso_act_b_web = Valores.retraso_ini_b_web;
		Valores.navega = true;
		Valores.pulsadoRuta = true;
		Valores.bucle_web = true;
		// Activity de la Principal
		Intent classIntent = new Intent(this, Principal.class);
		startActivity(classIntent);
		finish();
	}
	
	/**
	 * Opens the news screen with the click flag cleared, then finishes this screen.
	 */
	private void marcaBotNoticia() {
		Valores.clickNoticia = false;
		// Activity de la Ver Noticias
		Intent classIntent = new Intent(this, Noticias.class);
		startActivity(classIntent);
		finish();
	}
	
	/**
	 * Opens the incident types screen with the click flag cleared, then finishes this screen.
	 */
	private void marcaBotIncidencias() {
		Valores.clickIncidencia = false;
		// Activity de la Ver Incidencias
		Intent classIntent = new Intent(this, IncidenciasTipos.class);
		startActivity(classIntent);
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (Valores.myLocationOverlay != null) {
			Valores.myLocationOverlay.disableMyLocation();
		}
		Valores.myOpenMapView.onPause();
	}
	
	@Override
	protected void onStart(){
		super.onStart();
	}
	
	@Override
	protected void onRestart(){
		super.onRestart();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	/**
	 * Back is blocked while finGuardar is false, so the save is not interrupted. Otherwise it goes
	 * to the tracks menu.
	 */
	@Override
	public void onBackPressed() {
		if (finGuardar) {
			// Activity de la TrackMenu
			Intent classIntent = new Intent(this, TracksMenu.class);
			startActivity(classIntent);
			finish();
		} else {
    		Toast.makeText(this, "Espere, generando y guardando archivo.", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onDestroy() {
		if (activityReceiver != null) {
			// Registered without a condition in onCreate, so it is unregistered here without a
			// try.
			unregisterReceiver(activityReceiver);
		}
		// Desactivacion del broadcast del servicio
		if (activityReceiverC != null && Valores.intentFilterC != null) {
			// PAra el servicio principal
			try {
				// Si el detector estaba iniciado
				unregisterReceiver(activityReceiverC);
			} catch (IllegalArgumentException e) {}
		}
		// The recording receivers may never have been registered, so each unregister is wrapped in
		// a try.
		if (activityReceiver1C != null && Valores.intentFilter1C != null) {
			// Para el segundo servicio
			try {
				// Si el detector estaba iniciado
				unregisterReceiver(activityReceiver1C);
			} catch (IllegalArgumentException e) {}
		}
        // Paramos el servicio de Gps
        if (Valores.locManC != null && Valores.locationListener0C !=null) {
        	Valores.locManC.removeUpdates(Valores.locationListener0C);
        }
		
		// Destruimos el mapa al salir
		if (Valores.myPathC!= null) {
			// A null path tells the next onResume to rebuild the overlays and reload the temporary
			// file.
			Valores.myPathC = null;
		}
		
		// Obtenemos estado del servicio de grabacion de tracks
		Valores.funcionandoT = Funciones.servicioGpsFuncionandoC((ActivityManager) getSystemService(ACTIVITY_SERVICE));
		// Leaving this screen stops the recording service when it is running.
		if (Valores.funcionandoT) {
			// El servicio funciona, lo paramos
			stopService(new Intent (getBaseContext(), TrackRecordingService.class));
		}
				
		// Marcamos la aplicacion como detenida
		if (Valores.activity_funcionando == this) {
			Valores.funcionando = false;
			SharedPreferences settings = getSharedPreferences("settingsCond.dat", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("app_funcionando", Valores.funcionando);
			// Commit the edits!
			editor.commit();
			// Cleared so other components no longer treat this activity as the current screen.
			Valores.activity_funcionando = null;
			Valores.activity_nombre="";
		}
		super.onDestroy();
	}

	/**
	 * Writes track_<fechaNT>_<vehiculo_id>.kml from the stored coordinates, the named points and
	 * the temporary file. Returns 0 when there are no coordinates. It runs before generaGpx on the
	 * background task and must close Valores.pw before reading the file.
	 */
	public int generaKml(String nombreTrack, String descripcionTrack, Long fechaNT) {
		
		// With an empty list nothing is written and the temporary file is left alone.
		if (Valores.coordenadas.size() > 0) {
			
			Valores.Coordenadas mycoordenadaInicialb; 
			mycoordenadaInicialb = Valores.coordenadas.get(0);
			
			// When an initial position is stored in Valores, it overwrites the first list entry in
			// place. generaGpx then receives the entry already changed.
			if (!Valores.lat_inicial.trim().equals("") && Valores.fec_inicial>1) {
				mycoordenadaInicialb.setFecha(Valores.fec_inicial);
				mycoordenadaInicialb.setLatitud(Valores.lat_inicial);
				mycoordenadaInicialb.setLongitud(Valores.lng_inicial);
				mycoordenadaInicialb.setAltitud(Valores.alt_inicial);
				mycoordenadaInicialb.setOrden(0);
			}
			
			// Recogemos el primer timestamp del track
			long fechaIT = mycoordenadaInicialb.getFecha();
			// Recogemos el ultimo timestamp del track
			long fechaFT = Valores.coordenadas.get(Valores.coordenadas.size() - 1).getFecha(); 
					
			// Estilos de los iconos
			ArrayList<Valores.StyleIcon> list_styles = new ArrayList<Valores.StyleIcon> ();
			if (list_styles.size() > 0) {
				list_styles.clear();
			}
			// Style ids 0, 1 and -1 are start, intermediate and end icons. The start placemark
			// below refers to ico_inicio by name.
			list_styles.add(new Valores.StyleIcon(0, "ico_inicio"));
			list_styles.add(new Valores.StyleIcon(1, "ico_intermedio"));
			list_styles.add(new Valores.StyleIcon(-1, "ico_fin"));
			
			Valores.StyleLine StyleLine = new Valores.StyleLine(0, "id_linea" , "ffFF0000" ,"5");
			
			// Creamos un archivo kml en la ruta destinada para los tracks
			File file = new File(Valores.PATH_LOCAL+"/Download/SOS/MisTracks");
			// Creates the folder if it does not exist before the file is opened.
			file.mkdirs();
			
			File dirFile = new File(Valores.PATH_LOCAL+"/Download/SOS/MisTracks");
			dirFile.mkdirs();
			String trackValueN = fechaNT.toString();
			// Both generators get the same fechaNT, so the KML and GPX of one save share a name.
			// For example, fechaNT 1234 and vehiculo_id 7 give track_1234_7.kml.
			File trackFileKml = new File(file,"track_"+trackValueN+"_"+Valores.vehiculo_id+".kml");
		    
			try {
				// Volcado a archivo KML
				FileOutputStream trackFileStreamKml = new FileOutputStream(trackFileKml);
				// The content is built in pieces and flushed after each one, so no single string
				// holds the whole document.
				PrintWriter pw1 = new PrintWriter(trackFileStreamKml);
				String kmlTracks = "";
				
				kmlTracks+="<?xml version='1.0' encoding='UTF-8'?>\r\n";
				kmlTracks+="\t<kml xmlns='http://www.opengis.net/kml/2.2' xmlns:gx='http://www.google.com/kml/ext/2.2' xmlns:kml='http://www.opengis.net/kml/2.2' xmlns:atom='http://www.w3.org/2005/Atom'>\r\n";
				kmlTracks+="\t\t<Document>\r\n";
				// The name and description go inside CDATA, so markup characters in user text do
				// not break the XML.
				kmlTracks+="\t\t\t<name><![CDATA["+nombreTrack+"]]></name>\r\n";
				kmlTracks+="\t\t\t<ExtendedData>\r\n";
				kmlTracks+="\t\t\t\t<Data name='id_receptor'>\r\n";
				kmlTracks+="\t\t\t\t\t<value>"+Valores.vehiculo_id+"</value>\r\n";
				kmlTracks+="\t\t\t\t</Data>\r\n";
				kmlTracks+="\t\t\t\t<Data name='timestamp'>\r\n";
				kmlTracks+="\t\t\t\t\t<value>"+fechaIT+"</value>\r\n";
				kmlTracks+="\t\t\t\t</Data>\r\n";
				kmlTracks+="\t\t\t\t<Data name='timestamp_fin'>\r\n";
				kmlTracks+="\t\t\t\t\t<value>"+fechaFT+"</value>\r\n";
				kmlTracks+="\t\t\t\t</Data>\r\n";
				kmlTracks+="\t\t\t</ExtendedData>\r\n";
				kmlTracks+="\t\t\t<description><![CDATA["+descripcionTrack+"]]></description>\r\n";
				kmlTracks+="\t\t\t<visibility>1</visibility>\r\n";
				kmlTracks+="\t\t\t<open>1</open>\r\n";
				kmlTracks+="\t\t\t<atom:author>\r\n";
				kmlTracks+="\t\t\t\t<atom:name><![CDATA[Creada por S.O.S Emergencias Profesional]]></atom:name>\r\n";
				kmlTracks+="\t\t\t</atom:author>\r\n";
				Iterator<Valores.StyleIcon> iter_listStyles = list_styles.iterator();
			    while(iter_listStyles.hasNext()){
			    	kmlTracks+=iter_listStyles.next().getStyleIcon();
			    }
				kmlTracks+=StyleLine.getStyleLine();
				pw1.write(kmlTracks);
				pw1.flush();
				// Punto de inicio del track
				kmlTracks="\t\t\t<Folder>\r\n";
				kmlTracks+="\t\t\t\t<name>Waypoints</name>\r\n";
				kmlTracks+="\t\t\t\t<description>Lista de waypoints</description>\r\n";
				kmlTracks+="\t\t\t\t<visibility>1</visibility>\r\n";
        		kmlTracks+="        \t\t<open>0</open>\r\n";
         		kmlTracks+="         \t\t<Placemark>\r\n";
				kmlTracks+="\t\t\t\t\t<name><![CDATA[INICIO TRACK. "+nombreTrack+"]]></name>\r\n";
				kmlTracks+="\t\t\t\t\t<visibility>1</visibility>\r\n";
				kmlTracks+="\t\t\t\t\t<open>0</open>\r\n";
				kmlTracks+="\t\t\t\t\t<description><![CDATA[INICIO TRACK. "+descripcionTrack+"]]></description>\r\n";
				kmlTracks+="\t\t\t\t\t<LookAt>\r\n";
				kmlTracks+="\t\t\t\t\t\t<longitude>"+mycoordenadaInicialb.getLongitud()+"</longitude>\r\n";
				kmlTracks+="\t\t\t\t\t\t<latitude>"+mycoordenadaInicialb.getLatitud()+"</latitude>\r\n";
				kmlTracks+="\t\t\t\t\t\t<range>500</range>\r\n";
				kmlTracks+="\t\t\t\t\t\t<tilt>45</tilt>\r\n";
				kmlTracks+="\t\t\t\t\t\t<heading>0</heading>\r\n";
				kmlTracks+="\t\t\t\t\t</LookAt>\r\n";
				kmlTracks+="\t\t\t\t\t<styleUrl>#ico_inicio</styleUrl>\r\n";
				kmlTracks+="\t\t\t\t\t<Point>\r\n";
	        	kmlTracks+="\t        \t\t\t<coordinates>\r\n";
	        	// Writes the first coordinate's coordinate text, as returned by getCoordenadas, as
	        	// the start point.
	        	kmlTracks+="        \t\t\t\t\t"+mycoordenadaInicialb.getCoordenadas()+"\r\n";
	        	kmlTracks+="        \t\t\t\t</coordinates>\r\n";
	        	kmlTracks+="        \t\t\t</Point>\r\n";
	        	kmlTracks+="        \t\t</Placemark>\r\n";
		        pw1.write(kmlTracks);
				pw1.flush();
				
				// The named points go in the same Waypoints folder as the start point.
				if (Valores.puntos.size() > 0) {
					kmlTracks="";
					// Recogemos la posicion de todos los puntos juntamente con su icono
					for(Valores.Puntos mipuntosKml : Valores.puntos) {
		        		kmlTracks+=mipuntosKml.getPuntoKml();
			        }
					pw1.write(kmlTracks);
					pw1.flush();
				}
			
   			// Closes the Waypoints folder and opens the Tracks folder, leaving an open coordinates
   			// element for the data from the file.
   			kmlTracks="\t\t\t</Folder>\r\n";
   			kmlTracks+="\t\t\t<Folder>\r\n";
		    kmlTracks+="\t\t\t\t<name>Tracks</name>\r\n";
		    kmlTracks+="\t\t\t\t<description>Lista de tracks</description>\r\n";
			kmlTracks+="\t\t\t\t<visibility>1</visibility>\r\n";
			kmlTracks+="\t\t\t\t<open>0</open>\r\n";
			kmlTracks+="\t\t\t\t<Placemark>\r\n";
			kmlTracks+="\t\t\t\t\t<visibility>1</visibility>\r\n";
			kmlTracks+="\t\t\t\t\t<open>0</open>\r\n";
			kmlTracks+="\t\t\t\t\t<styleUrl>#id_linea</styleUrl>\r\n";
			kmlTracks+="\t\t\t\t\t<name><![CDATA["+nombreTrack+"]]></name>\r\n";
			kmlTracks+="\t\t\t\t\t<description>Track no: 1- Track no. 1</description>\r\n";
        	kmlTracks+="            \t\t<LineString>\r\n";      			
 			kmlTracks+=" \t\t\t\t\t\t<extrude>1</extrude>\r\n";
			kmlTracks+="\t\t\t\t\t\t<tessellate>1</tessellate>\r\n";
			kmlTracks+="\t\t\t\t\t\t<altitudeMode>clampToGround</altitudeMode>\r\n";                                
			kmlTracks+="            \t\t\t<coordinates>\r\n";
        	kmlTracks+="            \t\t\t\t";      			
        	
        	pw1.write(kmlTracks);
			pw1.flush();	
			
			
			// Cerramos el archivo, volcado y cierre del tmp de coordenadas
			try {
				// Closing the writer pushes every buffered line to disk before the file is read.
				// generaGpx closes it again, which has no effect on a closed PrintWriter.
				Valores.pw.close();
				Valores.trackFileStream.close();
			} catch (IOException e) {
			}

			
			// Obtenemos el archivo tmp_coord.tmp y volcamos sus coordenadas en el KML
			File file1 = new File(Valores.PATH_LOCAL+"/Download/SOS/MisTracks");
			File tmpFile1 = new File(file1,"tmp_coord.tmp");
			// Without a temporary file the LineString is closed with no coordinates.
			if (tmpFile1.exists()) {
				InputStream fis1 = null;
				InputStreamReader isr1 = null;
				BufferedReader br1 = null;
				String nombre_linea = "";
				String longitud = "";
				try {
					fis1 = new FileInputStream (tmpFile1);
					isr1 = new InputStreamReader(fis1);
					br1 = new BufferedReader(isr1);
					while ((nombre_linea = br1.readLine()) != null) {
						String[] parts = nombre_linea.split("_");
						if (parts.length > 1) {
							// parts[1] is "lon,lat,alt", the order KML uses. Tuples are separated
							// by one space, for example "-3.7,40.4,650.00 ".
							longitud = parts[1];
							pw1.write(longitud+" ");
							pw1.flush();
						}
					}
					
					try {
						br1.close();
					} catch (IOException e) {
					}
					br1 = null;
					try {
						fis1.close ();
					} catch (IOException e) {
					}
					fis1 = null;
					
				} catch (Exception e) {
				} finally {
					if (br1 != null){
						try {
							br1.close ();
						} catch  (IOException ex) {
			                    
						}
					}
					if (fis1 != null){
						try {
							fis1.close ();
						} catch  (IOException ex) {		                     
					}
				}	
			}
		}
			
			// Closes the coordinates, the placemark, the folder and the document opened above.
			kmlTracks="\r\n\t\t\t\t\t\t</coordinates>\r\n";
			kmlTracks+="            \t\t</LineString>\r\n";
			kmlTracks+="        \t\t</Placemark>\r\n";
			kmlTracks+="\t\t\t</Folder>\r\n";
			kmlTracks+="\t\t</Document>\r\n";
			kmlTracks+="</kml>\r\n";
			
			pw1.write(kmlTracks);
			pw1.flush();
			
			// Cerramos el archivo, volcado y cierre de todo
			pw1.close();
			// The writer is closed before its stream.
			trackFileStreamKml.close();
			
			} catch (FileNotFoundException e) {
				// resultadoGpx is still -2 while the GPX has not been generated, so the cleanup is
				// left to generaGpx.
				if (resultadoGpx != -2) {
					// Borramos el archivo tmp de coordenadas si existe
					File file1 = new File(Valores.PATH_LOCAL+"/Download/SOS/MisTracks");
					file1.mkdirs();
					File tmpFile1 = new File(file1,"tmp_coord.tmp");
					if (tmpFile1.exists()) {
						tmpFile1.delete();
					}
					// Eliminar el mensaje emergente
					if (customAlert != null) {
						customAlert.dismiss();
						customAlert = null;
					}

				}
				// Missing folder or a file that cannot be opened returns -1.
				return -1;
			} catch (IOException e) {
				if (resultadoGpx != -2) {
					// Borramos el archivo tmp de coordenadas si existe
					File file1 = new File(Valores.PATH_LOCAL+"/Download/SOS/MisTracks");
					file1.mkdirs();
					File tmpFile1 = new File(file1,"tmp_coord.tmp");
					if (tmpFile1.exists()) {
						tmpFile1.delete();
					}
					// Eliminar el mensaje emergente
					if (customAlert != null) {
						customAlert.dismiss();
						customAlert = null;
					}

				}
				// A write failure returns -1, as a file that cannot be opened does.
				return -1;
			} catch (Throwable e) {
				if (resultadoGpx != -2) {
					// Borramos el archivo tmp de coordenadas si existe
					File file1 = new File(Valores.PATH_LOCAL+"/Download/SOS/MisTracks");
					file1.mkdirs();
					File tmpFile1 = new File(file1,"tmp_coord.tmp");
					if (tmpFile1.exists()) {
						tmpFile1.delete();
					}
					// Eliminar el mensaje emergente
					if (customAlert != null) {
						customAlert.dismiss();
						customAlert = null;
					}

				}
				// Any other failure returns 0.
				return 0;
			}
			
			// Runs only when the GPX is already done: deletes the temporary file and dismisses the
			// dialog. In the order used by LongRunningTask, this branch is not taken.
			if (resultadoGpx != -2) {
				// Borramos el archivo tmp de coordenadas si existe
				File file1 = new File(Valores.PATH_LOCAL+"/Download/SOS/MisTracks");
				file1.mkdirs();
				File tmpFile1 = new File(file1,"tmp_coord.tmp");
				if (tmpFile1.exists()) {
					tmpFile1.delete();
				}
				// Eliminar el mensaje emergente
				if (customAlert != null) {
					customAlert.dismiss();
					customAlert = null;
				}

			}
			return 1;
			
		} else {
			// No hay coordenadas recogidas para generar el track
			return 0;
		}
		
	}

	/**
	 * Writes track_<fechaNT>_<vehiculo_id>.gpx with the start waypoint, the named points and one
	 * track segment from the temporary file. Returns 1 when written, -1 on file or I/O errors, and
	 * 0 for other failures or an empty list.
	 */
	public int generaGpx(String nombreTrack, String descripcionTrack, Long fechaNT) {
		
		if (Valores.coordenadas.size() > 0) {
			
			Valores.Coordenadas mycoordenadaInicialb; 
			mycoordenadaInicialb = Valores.coordenadas.get(0);
			
			// Same start-point override as generaKml. When KML ran first, the entry already holds
			// these values.
			if (!Valores.lat_inicial.trim().equals("") && Valores.fec_inicial>1) {
				mycoordenadaInicialb.setFecha(Valores.fec_inicial);
				mycoordenadaInicialb.setLatitud(Valores.lat_inicial);
				mycoordenadaInicialb.setLongitud(Valores.lng_inicial);
				mycoordenadaInicialb.setAltitud(Valores.alt_inicial);
				mycoordenadaInicialb.setOrden(0);
			}
			
			// Recogemos el primer timestamp del track
			long fechaIT = mycoordenadaInicialb.getFecha();
			
			// Creamos un archivo gpx en la ruta destinada para los tracks
			File file = new File(Valores.PATH_LOCAL+"/Download/SOS/MisTracks");
			file.mkdirs();
			
			File dirFile = new File(Valores.PATH_LOCAL+"/Download/SOS/MisTracks");
			dirFile.mkdirs();
			String trackValueN = fechaNT.toString();
			File trackFileGpx = new File(file,"track_"+trackValueN+"_"+Valores.vehiculo_id+".gpx");
		    
			try {
				// Volcado a archivo GPX
				FileOutputStream trackFileStreamGpx = new FileOutputStream(trackFileGpx);
				PrintWriter pw1 = new PrintWriter(trackFileStreamGpx);
				String gpxTracks = "";
				
				// The name and descriptions use CDATA so user text cannot break the markup.
				gpxTracks+="<?xml version='1.0' standalone='yes'?>\r\n";
				gpxTracks+="\t<gpx xmlns='http://www.topografix.com/GPX/1/1' creator='Creada por S.O.S Emergencias Profesional' version='1.1' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd'>\r\n";
				gpxTracks+="\t\t<metadata>\r\n";
				gpxTracks+="\t\t\t<name><![CDATA["+nombreTrack+"]]></name>\r\n";
				gpxTracks+="\t\t\t<desc><![CDATA["+descripcionTrack+"]]></desc>\r\n";
				gpxTracks+="\t\t\t<author>\r\n";
				gpxTracks+="\t\t\t\t<name>"+Valores.vehiculo_id+"</name>\r\n";
				gpxTracks+="\t\t\t</author>\r\n";
				gpxTracks+="\t\t\t<keywords>"+fechaIT+"</keywords>\r\n";
				gpxTracks+="\t\t</metadata>\r\n";
				pw1.write(gpxTracks);
				pw1.flush();
				// Punto de inicio del track
				gpxTracks="\t\t<wpt lat='"+mycoordenadaInicialb.getLatitud()+"' lon='"+mycoordenadaInicialb.getLongitud()+"'>\r\n";
				// GPX takes latitude and longitude as attributes, with the altitude in ele.
				gpxTracks+="\t\t\t<ele>"+mycoordenadaInicialb.getAltitud()+"</ele>\r\n";
				gpxTracks+="\t\t\t<name><![CDATA[INICIO TRACK. "+nombreTrack+"]]></name>\r\n";
				gpxTracks+="\t\t\t<cmt><![CDATA[INICIO TRACK. "+descripcionTrack+"]]></cmt>\r\n";
				gpxTracks+="\t\t\t<desc><![CDATA[INICIO TRACK. "+descripcionTrack+"]]></desc>\r\n";
        		gpxTracks+="        </wpt>\r\n";
				
				// Each named point adds its own waypoint fragment before the track.
				if (Valores.puntos.size() > 0) {
					// Recogemos la posicion de todos los puntos juntamente con su icono
					for(Valores.Puntos mipuntosGpx : Valores.puntos) {
						gpxTracks+=mipuntosGpx.getPuntoGpx();
					}
				}

				// A single track with one segment, numbered 1.
				gpxTracks+="\t\t<trk>\r\n";
				gpxTracks+="\t\t\t<name><![CDATA[Trak "+nombreTrack+"]]></name>\r\n";
				gpxTracks+="\t\t\t<desc><![CDATA[Track no: 1]]></desc>\r\n";
				gpxTracks+="\t\t\t<number>1</number>\r\n";
				gpxTracks+="\t\t\t<trkseg>\r\n";
				pw1.write(gpxTracks);
				pw1.flush();
				
				// Cerramos el archivo, volcado y cierre del tmp de coordenadas
				try {
					// Closed again in case generaKml did not run. Closing an already closed writer
					// or stream is harmless here.
					Valores.pw.close();
					Valores.trackFileStream.close();
				} catch (IOException e) {
				}

				// Obtenemos el archivo tmp_coord.tmp y volcamos sus coordenadas en el GPX
				File file1 = new File(Valores.PATH_LOCAL+"/Download/SOS/MisTracks");
				File tmpFile1 = new File(file1,"tmp_coord.tmp");
				if (tmpFile1.exists()) {
					InputStream fis1 = null;
					InputStreamReader isr1 = null;
					BufferedReader br1 = null;
					String nombre_linea = "";
					String[] parts1;
					// Point names follow each line's order plus one.
					int cont = 1;
					try {
						fis1 = new FileInputStream (tmpFile1);
						isr1 = new InputStreamReader(fis1);
						br1 = new BufferedReader(isr1);
						while ((nombre_linea = br1.readLine()) != null) {
							String[] parts = nombre_linea.split("_");
							if (parts.length > 1) {
								parts1 = parts[1].split(",", -1);
								if (parts1.length > 1) {
									try {
										// For example, the line "5_-3.7,40.4,650.00_1234" gives
										// point name 6. An order that does not parse gives 1.
										cont = Integer.parseInt(parts[0])+1;
									} catch (NumberFormatException e) {
										cont = 1;
									}
									// The temporary file stores longitude first, so parts1[1] is
									// the latitude and parts1[0] the longitude. Altitude is the
									// third value.
									pw1.write("\t\t\t\t<trkpt lat='"+parts1[1]+"' lon='"+parts1[0]+"'>\r\n"
											+ "\t\t\t\t\t<ele>"+parts1[2]+"</ele>\r\n"
											+ "\t\t\t\t\t<name>"+cont+"</name>\r\n"
											+ "\t\t\t\t</trkpt>\r\n");
									pw1.flush();
								}
							}
						}
						try {
							br1.close();
						} catch (IOException e) {
						}
						br1 = null;
						try {
							fis1.close ();
						} catch (IOException e) {
						}
						fis1 = null;		
					} catch (Exception e) {
					} finally {
						if (br1 != null){
							try {
								br1.close ();
							} catch  (IOException ex) {
				                     
							}
						}
						if (fis1 != null){
							try {
								fis1.close ();
							} catch  (IOException ex) {
			                     
							}
						}
					}

				}

				// Closes the segment, the track and the gpx root opened above.
				gpxTracks="\t\t\t</trkseg>\r\n";
				gpxTracks+="\t\t</trk>\r\n";
				gpxTracks+="\t</gpx>";
				pw1.write(gpxTracks);
				pw1.flush();
				
				// Cerramos el archivo, volcado y cierre de todo
				pw1.close();
				trackFileStreamGpx.close();
			
			} catch (FileNotFoundException e) {
				// resultadoKml is set once generaKml returns, so on the normal path this generator
				// is the one that cleans up.
				if (resultadoKml != -2) {
					// Borramos el archivo tmp de coordenadas si existe
					file = new File(Valores.PATH_LOCAL+"/Download/SOS/MisTracks");
					file.mkdirs();
					File tmpFile1 = new File(file,"tmp_coord.tmp");
					if (tmpFile1.exists()) {
						tmpFile1.delete();
					}
					// Eliminar el mensaje emergente
					if (customAlert != null) {
						customAlert.dismiss();
						customAlert = null;
					}

				}
				// File and I/O failures both return -1.
				return -1;
			}catch (IOException e) {
				if (resultadoKml != -2) {
					// Borramos el archivo tmp de coordenadas si existe
					file = new File(Valores.PATH_LOCAL+"/Download/SOS/MisTracks");
					file.mkdirs();
					File tmpFile1 = new File(file,"tmp_coord.tmp");
					if (tmpFile1.exists()) {
						tmpFile1.delete();
					}
					// Eliminar el mensaje emergente
					if (customAlert != null) {
						customAlert.dismiss();
						customAlert = null;
					}

				}
				return -1;
			} catch (Throwable e) {
				if (resultadoKml != -2) {
					// Borramos el archivo tmp de coordenadas si existe
					file = new File(Valores.PATH_LOCAL+"/Download/SOS/MisTracks");
					file.mkdirs();
					File tmpFile1 = new File(file,"tmp_coord.tmp");
					if (tmpFile1.exists()) {
						tmpFile1.delete();
					}
					// Eliminar el mensaje emergente
					if (customAlert != null) {
						customAlert.dismiss();
						customAlert = null;
					}

				}
				return 0;
			}
			
			// As the second generator, it deletes the temporary file and dismisses the progress
			// dialog after writing.
			if (resultadoKml != -2) {
				// Borramos el archivo tmp de coordenadas si existe
				file = new File(Valores.PATH_LOCAL+"/Download/SOS/MisTracks");
				file.mkdirs();
				File tmpFile1 = new File(file,"tmp_coord.tmp");
				if (tmpFile1.exists()) {
					tmpFile1.delete();
				}
				// Eliminar el mensaje emergente
				if (customAlert != null) {
					customAlert.dismiss();
					customAlert = null;
				}

			}
			// Success value. doInBackground adds this to the KML result.
			return 1;
			
		} else {
			// No hay coordenadas recogidas para generar el track
			return 0;
		}
	}
	
	// Tarea en segundo plano que genera los archivos KML y GPX
	private class LongRunningTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * Background task that writes the KML and then the GPX. Execute receives the track name
		 * and description as params[0] and params[1].
		 */
		@Override
		protected Integer doInBackground(String... params) {
			// Impedimos un nuevo guardado hasta que se genere todo el track
			finGuardar  = false;
			
			// Generamos el KML y el GPX
			resultadoKml = -2;
			// Both results are reset so each generator can tell whether the other one has already
			// run in this save.
			resultadoGpx = -2;
			// Seconds since the epoch, so the milliseconds are dropped. For example, 1234567 ms
			// gives 1234. The value is shared by both file names.
			Long fechaNT = (System.currentTimeMillis() / 1000);
			// KML runs first, so only generaGpx sees the other result set and does the cleanup.
			resultadoKml = generaKml(params[0], params[1], fechaNT);
			resultadoGpx = generaGpx(params[0], params[1], fechaNT);
			// 2 only when both generators returned 1. 0 when both found an empty list.
			return resultadoKml + resultadoGpx;
		}
		
	    /**
	     * Runs on the UI thread. It shows the result, and only when its animation ends are saves
	     * allowed again.
	     */
	    @Override
	    protected void onPostExecute(Integer result) {
	    	// This is run on the UI thread
	    	
	    	// Recogemos el texto del textview de mensaje
	    	TextView tvMR = (TextView) findViewById(R.id.tvMensajeRuta);
    		// Clears any animation still running on the status label.
    		tvMR.clearAnimation();
    		
    		String tmp = "";
	    	// A generator that returned -1 makes it an error whatever the total, since -1 and 1 add
	    	// up to 0.
	    	if (result== 2) {
   				tvMR.setTextColor(Color.parseColor("#13C903"));
   				tmp = "KML-GPX generado";				 				    			    			
	    	} else if (result== 1 || resultadoKml < 0 || resultadoGpx < 0) {
   				tvMR.setTextColor(Color.parseColor("#ff0000"));
   				tmp = "ERROR en KML-GPX";
	    	} else if (result== 0) {
	    		tvMR.setTextColor(Color.parseColor("#ff0000"));
   				tmp = "No hay coordenadas";
	    	}
   			// The result text is shown first, then faded in and out by the animation.
   			tvMR.setText(tmp);
   			// Animacion tipo fadeout
			Animation myAlphaAnimation = new AlphaAnimation(0, (float) 1);
		    // 500 ms with 15 repeats in reverse is 16 runs, about 8 s, before finGuardar becomes
		    // true again.
		    myAlphaAnimation.setDuration(500);
		    myAlphaAnimation.setInterpolator(new LinearInterpolator());
		    myAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {
		        public void onAnimationEnd(Animation animation) {
		        	// Volvemos los componentes de regreso a su estado, vacio y sin color
		        	tvMR.setText("");
		        	tvMR.setTextColor(Color.parseColor("#000000"));
		        	tvMR.setVisibility(View.VISIBLE);
		        	// Permitimos de nuevo el guardado del track
		        	finGuardar = true;
		        }
		        public void onAnimationRepeat(Animation animation) {
		        }
		        public void onAnimationStart(Animation animation) {
		        }
		    });
		    myAlphaAnimation.setRepeatMode(Animation.REVERSE);
		    // The save lock lasts until this animation ends, not just until the files are written.
		    myAlphaAnimation.setRepeatCount(15);
		    tvMR.startAnimation(myAlphaAnimation);
		    
	    }
	}
	
}
