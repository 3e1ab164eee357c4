/*
 * Turns push messages into status-bar notifications. onHandleIntent takes a regular message,
 * passes its Base64 text and type to mostrarNotification, and releases the wake lock at the end.
 * mostrarNotification decodes both strings and loads the user's settings from shared preferences
 * into the static Valores fields. It then sorts the message by substrings into one kind, picks the
 * screen or broadcast a tap triggers, builds the notification, and adds siren, sound, vibration
 * and light. Finally enCanal moves it onto a matching channel and the NotificationManager posts
 * it, so the steps must run in that order.
 */
package torsalin.emergencias.profesionales;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * An IntentService handles each start intent on one worker thread, one after another, so the
 * instance fields below carry values from one message to the next unless they are reset.
 */
public class GCMIntentService extends IntentService{
 
    /**
     * Action set on the broadcast intents built when the app is in use, so tapping the
     * notification reaches whichever receiver is registered for this action rather than opening a
     * screen.
     */
    final static String ACTION_STRING_ACTIVITY = "ToActivity";
 	
	/**
	 * Set only by the "Confirma apertura ruta" branches; when true the message takes the
	 * confirmation posting path, which uses an ever-increasing id instead of the per-kind id.
	 * Reset at the top of each mostrarNotification call.
	 */
	boolean esConfirmacion = false;
	/**
	 * Checked together with esConfirmacion when choosing between the ordinary and the confirmation
	 * posting paths.
	 */
	boolean esConfirmacionSos = false;
	/**
	 * Refreshed from isBackground for each message; while the app runs, it decides whether a tap
	 * finishes screens and opens Presentacion or only sends the ACTION_STRING_ACTIVITY broadcast.
	 */
	boolean enSegundoPlano = true;
	/**
	 * Cached SDK level, compared with 16 to choose between the platform Notification.Builder and
	 * NotificationCompat.Builder.
	 */
	int version_sdk = 0;	
    
    public GCMIntentService() {
        // The name given to the superclass is used for the service's worker thread.
        super("GCMIntentService");
    }
    
    /**
     * Intent principal del servicio, se utilizará para recibir notificaciones Push de GCM.
     * Al recibir la notificación, se procedera a generar una notificación para la
     * barra de estados.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	// The GCM client is used here only to classify the incoming intent.
    	GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    	Funciones.hayDatos(getApplicationContext());
        
        // Only MESSAGE_TYPE_MESSAGE leads to a notification; other types, such as send errors or
        // deleted-message notices, fall through to the wake lock release.
        String messageType = gcm.getMessageType(intent);
        Bundle extras = intent.getExtras();
        
        // An intent whose extras bundle is empty is skipped entirely and goes straight to
        // completeWakefulIntent.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

            	// Base64 text of the notification; if absent it is null, and mostrarNotification
            	// then posts nothing because gen_notification stays false.
            	final String mensaje = extras.getString("message");
            	
            	// Base64 fallback type used when the push carries no "tipo" extra, so the decoding
            	// step below always has input.
            	String tipo = "IA==";
            	
            	try {
            		// getString with a default already returns the fallback when the key is
            		// missing; the catch keeps the same fallback if the lookup throws instead.
            		tipo = extras.getString("tipo", "IA==");
    			} catch (NullPointerException e) {
    				tipo = "IA==";
    			}
            	
            	// The type is trimmed before Base64 decoding; the message is passed as received.
            	mostrarNotification(mensaje,tipo.trim());
                
            }
        }
        // Releases the wake lock that GCMBroadcastReceiver took when it started this service; it
        // sits outside the checks so skipped and ignored messages also release it.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
    
    /**
     * Crea una notificación y la muestra en la barra de estados del equipo.
     * @param mensaje Cadena codificada en base 64 con el texto del mensaje.
     * @param tipo Cadena codificada en base 64 con el tipo del mensaje.
     */
    
    private void mostrarNotification(String mensaje,String tipo) {
    
    	// Stays null when no branch assigns it; the builder then gets no tap action.
    	PendingIntent pendingIntent = null;
    	// The es_* flags record the kind of message; after the branching they select the delete
    	// intent, the siren and the channel.
    	boolean es_ruta = false;
    	boolean es_noticia = false;
    	boolean es_disponibilidad = false;
    	boolean es_conf_disponibilidad = false;
    	boolean es_incidencia = false;    	
    	// Nothing is posted unless one branch sets this, so a disabled kind (incidents or news
    	// turned off) or an unmatched message is silently dropped.
    	boolean gen_notification = false;
    	// 0 for an ordinary user, 1 or more for an official profile; it forces some settings on
    	// and narrows which delete intents are attached.
    	int es_oficial=0;
    	// Cleared per message because the field outlives a single call on the same service
    	// instance.
    	esConfirmacion = false;
    	
        // With no message text every setting load and branch below is skipped and no notification
        // is posted.
        if (mensaje != null) {
            byte[] data = Base64.decode(mensaje, Base64.DEFAULT);
            
            try {
                // UTF-8 is always supported on Android, so the fallback text is there only to
                // satisfy the checked exception.
                mensaje = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            	mensaje = "Notificación recibida.";
            }
            
            // The type goes through the same Base64 and UTF-8 decoding as the message.
            byte[] tipo_data = Base64.decode(tipo, Base64.DEFAULT);
            
            try {
            	tipo = new String(tipo_data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            	tipo = " ";
            }
            
            // Checked once before branching, so every branch of a single message sees the same
            // foreground state.
            enSegundoPlano = isBackground();
        
            //CARGAMOS LOS PARÁMETROS DE CONFIGURACIÓN.
	        
	        if(Valores.NOTIF_ALERTA_ID_CONF>500){Valores.NOTIF_ALERTA_ID_CONF=2;}
	        
	        // Private settings file read by the rest of the app; the editor opened here is reused
	        // for the batch writes further down.
	        SharedPreferences prefs = getSharedPreferences("settingsCond.dat",Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = prefs.edit();
	        
	        try {//primero intentamos leerlo como entero
		        // getInt throws ClassCastException when the value was stored as a boolean, which
		        // sends control to the boolean read below.
		        es_oficial = prefs.getInt("es_oficial", 0); 
			} catch (ClassCastException e) {
				//ahora se intenta leerlo como bool
			    if(!prefs.getBoolean("es_oficial", false)){
			        // Maps the boolean form to the integer form: true becomes 1, false or missing
			        // becomes 0.
			        es_oficial = 0;}else{es_oficial = 1;}
			}
			finally{
				// The finally block always stores the value back as an int, so the next call takes
				// the getInt path; a stored true becomes int 1.
				Valores.es_oficial = es_oficial;
				// The key is removed and committed before the int is written, so the putInt never
				// clashes with a boolean of the same key.
				prefs.edit().remove("es_oficial").commit(); //reescribimos el dato para que sea entero
	        	prefs.edit().putInt("es_oficial", Valores.es_oficial).commit();
			}
	        
	        // Copies each toggle into the static Valores fields that the branches and the builders
	        // read. Missing keys default to on for the notification options and to off for
	        // logueado and app_funcionando.
	        Valores.logueado = prefs.getBoolean("logueado", false);	        	        
	        Valores.recibir_incidencias = prefs.getBoolean("recibir_incidencias", true);	        
	        Valores.sonido_notificacion = prefs.getBoolean("n_sonido", true);	        
	        Valores.vibracion_notificacion = prefs.getBoolean("n_vibracion", true);	        
	        Valores.luz_notificacion = prefs.getBoolean("n_luz", true);	        
	        Valores.recibir_noticias = prefs.getBoolean("recibir_noticias", true);	        	        
	        Valores.usar_sirena = prefs.getBoolean("usar_sirena", true);
	        Valores.usar_sirena_disp = prefs.getBoolean("usar_sirena_disp", true);
	        Valores.funcionando = prefs.getBoolean("app_funcionando", false);
	        
	        // An official profile forces incidents, sound, news and both siren options on and
	        // persists them, so the stored settings match; vibration and light keep the user's
	        // choice.
	        if(es_oficial>=1){
	        	Valores.recibir_incidencias = true;
	        	Valores.sonido_notificacion = true;
	        	Valores.recibir_noticias = true;
	        	Valores.usar_sirena = true;
	        	Valores.usar_sirena_disp = true;	        	
	        	editor.putBoolean("recibir_incidencias", Valores.recibir_incidencias);
	        	editor.putBoolean("n_sonido", Valores.sonido_notificacion);
	        	editor.putBoolean("recibir_noticias", Valores.recibir_noticias);
	        	editor.putBoolean("usar_sirena", Valores.usar_sirena);
	        	editor.putBoolean("usar_sirena_disp", Valores.usar_sirena_disp);	        	
	        	editor.commit();
	        }
	        
	        //------------------------------------------//
	        
	        if(!Valores.logueado){
	        	// When the user is not logged in, Funciones restores the configuration, and the
	        	// thread pauses for 100 ms before building the notification.
	        	Funciones.recuperaConfiguracion(GCMIntentService.this);
	            try {
	            	Thread.sleep(100);
				} catch (InterruptedException e) {
					// An interruption is only printed; processing continues.
					e.printStackTrace();
				}
	        }	        
	        
	        // Read here because the builder choice after the branching depends on it.
	        version_sdk = Build.VERSION.SDK_INT;
	        
	        // Filled only in the foreground cases, where the tap sends the ACTION_STRING_ACTIVITY
	        // broadcast carrying the text under "msj".
	        Intent backgroundIntent = new Intent();
	        Intent notificationIntent = new Intent();
	        Intent nIntent = new Intent();
	        
	        // Both targets get their extras inside the branch that uses them; the availability
	        // branch sends to RespondeDisponibilidad, and the confirmations of SOS, incidents and
	        // availability send to Confirmacion.
	        Intent disponibilidadIntent = new Intent(GCMIntentService.this, RespondeDisponibilidad.class);
	        Intent confirmationIntent = new Intent(GCMIntentService.this, Confirmacion.class);
	        
	        // With app_funcionando false, every tap opens an activity; the else block further down
	        // also tells a background app from a foreground one.
	        if(!Valores.funcionando){
		        Intent emergenciasPrincipal = new Intent(GCMIntentService.this, Presentacion.class);
		        Intent confPrincipal = new Intent(GCMIntentService.this, ConfirmationActivity.class);
		        Intent dnldtrk = new Intent(GCMIntentService.this, DescargaTrack.class);
		        
		        // Default id; each matching branch overwrites it with the id for its kind, and
		        // notifications with the same id replace one another.
		        Valores.NOTIF_ALERTA_ID = Valores.NOTIF_RUTA_ID;
		        	
		            // The checks run in a fixed order and use contains, so the first matching
		            // substring wins. Message-text checks come before type checks: text holding
		            // "Nueva ruta recibida." is a route even if its type looks like availability.
		            if(mensaje.trim().contains("Nueva ruta recibida.")){
		            	
		            	Valores.NOTIF_ALERTA_ID = Valores.NOTIF_RUTA_ID;
		            	
		            	// Shared flag telling the app the pending action is a new route.
		            	Valores.clickRuta = true;
		            	
		            	// Up to Android 11 (R) the PendingIntent is created with only
		            	// FLAG_UPDATE_CURRENT; from Android 12 the platform requires an explicit
		            	// mutability flag, hence FLAG_IMMUTABLE. Request code 0 with
		            	// FLAG_UPDATE_CURRENT reuses one PendingIntent per target and replaces its
		            	// extras.
		            	if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, emergenciasPrincipal, PendingIntent.FLAG_UPDATE_CURRENT);}
		            	else{pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, emergenciasPrincipal, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);}
		        	    gen_notification = true;
		        	    es_ruta = true;
		       	    
		            } else if(mensaje.trim().contains(("Confirma apertura ruta"))||tipo.trim().contains("Confirma apertura ruta")){
			            
			            Valores.NOTIF_ALERTA_ID = Valores.NOTIF_CONF_RUTA_ID;
			            
			            // Sends this message to the confirmation posting path, which gives each
			            // confirmation its own id so several can stay visible at once.
			            esConfirmacion = true;
			            
			            // When only the type carries the marker, it is prepended to the text: type
			            // "Confirma apertura ruta" with message "12" shows "Confirma apertura ruta
			            // 12".
			            if(tipo.trim().contains("Confirma apertura ruta") && !mensaje.trim().contains(("Confirma apertura ruta"))){
			            	mensaje = tipo.trim()+" "+mensaje.trim();
			            }else{mensaje = mensaje.trim();}
			        	
			        	if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, confPrincipal, PendingIntent.FLAG_UPDATE_CURRENT);}
			        	else{pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, confPrincipal, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);}			    
			            
			        	gen_notification = true;
			        	
			        }else if(mensaje.trim().contains("Confirma apertura SOS enviado")){
			        	
			        	// SOS confirmations get their own id, so a newer one replaces the older
			        	// one.
			        	Valores.NOTIF_ALERTA_ID = Valores.NOTIF_CONF_SOS_ID;
			        	
			        	if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, confPrincipal, PendingIntent.FLAG_UPDATE_CURRENT);}
			        	else{pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, confPrincipal, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);}
			        	
			        	confirmationIntent.putExtra("titulo", "de S.O.S.");
			        	confirmationIntent.putExtra("mensaje", "Confirmación apertura SOS enviado");
			        	
			        	// This assignment is the one the notification keeps: a tap opens
			        	// Confirmacion with the SOS title and text extras set just above.
			        	if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, confirmationIntent, PendingIntent.FLAG_UPDATE_CURRENT);}
			        	else{pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, confirmationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);}
			        	
			        	// The shown text is fixed and doesn't depend on the payload.
			        	mensaje = "Confirmación apertura SOS enviado";	
			        	gen_notification = true;
			        	
		            }else if(mensaje.trim().contains("_Track_:_")){
		            	
		            	// A track message has the form marker "_:_" file name; for
		            	// "_Track_:_abc.kml" the split on "_:_" gives "_Track" and "abc.kml".
		            	Valores.NOTIF_ALERTA_ID = Valores.NOTIF_TRACK_ID;
		            	
		            	String[] arr = mensaje.trim().split("_:_");
		            	// Cleared first, so a message without a file part leaves an empty name
		            	// instead of the previous one.
		            	Valores.archivoDescargar = "";    
		            
		                try{
		                	// A message with no "_:_" splits into one element, so arr[1] throws,
		                	// the exception is swallowed and the name stays empty.
		                	if(arr[1]!=null) Valores.archivoDescargar=arr[1];
		                } catch(ArrayIndexOutOfBoundsException e){}
		        	    
		            	if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, dnldtrk, PendingIntent.FLAG_UPDATE_CURRENT);}
		            	else{pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, dnldtrk, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);}
		            	
		            	// In this branch the raw trimmed text, separator included, is what the
		            	// user sees.
		            	mensaje = mensaje.trim();			        	
		            	gen_notification = true;
		            	
		            }else if(mensaje.trim().contains("_Conf_Incidencia_Ini_:_")){
		            	
		            	// Start-of-incident confirmation: "_Conf_Incidencia_Ini_:_42" yields id
		            	// "42" and the text "Confirmación de inicio de gestión de incidencia: 42".
		            	Valores.NOTIF_ALERTA_ID = Valores.NOTIF_CONF_INCI_INI_ID;
		        			            	
		            	String[] arr = mensaje.trim().split("_:_");
		            	String inci_id = "";    
		            
		                try{
		                	if(arr[1]!=null) inci_id=arr[1];
		                } catch(ArrayIndexOutOfBoundsException e){}
		        	    
		            	confirmationIntent.putExtra("titulo", "de incidencia");
		            	// The same text goes into the Confirmacion extras and into the
		            	// notification; an empty id leaves only the prefix, trimmed.
		            	confirmationIntent.putExtra("mensaje",("Confirmación de inicio de gestión de incidencia: "+inci_id).trim());
		            	
		            	if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, confirmationIntent, PendingIntent.FLAG_UPDATE_CURRENT);}
		            	else{pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, confirmationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);}
		            	
		            	mensaje = "Confirmación de inicio de gestión de incidencia: "+inci_id;
		            	gen_notification = true;
		            	
		            }else if(mensaje.trim().contains("_Conf_Incidencia_Fin_:_")){
		            	
		            	// End-of-incident confirmation, parsed like the start confirmation but
		            	// with its own notification id.
		            	Valores.NOTIF_ALERTA_ID = Valores.NOTIF_CONF_INCI_FIN_ID;
		        			            	
		            	String[] arr = mensaje.trim().split("_:_");
		            	String inci_id = "";    
		            
		                try{
		                	if(arr[1]!=null) inci_id=arr[1];
		                } catch(ArrayIndexOutOfBoundsException e){}
		        	    
		            	confirmationIntent.putExtra("titulo", "de incidencia");
		            	confirmationIntent.putExtra("mensaje",("Confirmación de finalización de incidencia: "+inci_id).trim());
		            	
		            	if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, confirmationIntent, PendingIntent.FLAG_UPDATE_CURRENT);}
		            	else{pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, confirmationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);}
		            	
		            	mensaje = "Confirmación de finalización de incidencia: "+inci_id;
		            	gen_notification = true;			            
		            	
		            }else if(mensaje.trim().contains("_Incidencia_:_")){
		            	
		            	// The id is set even when incidents are turned off; in that case
		            	// gen_notification stays false and nothing is posted.
		            	Valores.NOTIF_ALERTA_ID = Valores.NOTIF_INCIDENCIA_ID;
		            	
		            	if(Valores.recibir_incidencias){			            	
		            	
				        	Valores.tipo_inci_id = "";
				        	
				        	// For a type such as "3_INCIDENCIA" the part before the first
				        	// underscore, "3", becomes the incident type id read elsewhere in the
				        	// app.
				        	if(tipo.trim().contains("_INCIDENCIA")&&!tipo.trim().equals("")){
				        		String[] tipo_array = tipo.split("_");
				    		    try{
				    		        if(tipo_array[0]!=null)Valores.tipo_inci_id=tipo_array[0];
				    		    }catch(ArrayIndexOutOfBoundsException e){}				    		    
				        	}			            	
			            		            	
			            	// Shared flag telling the app a tap should lead to the incident.
			            	Valores.clickIncidencia = true;
			            	
			            	String[] arr = mensaje.trim().split("_:_");
			            	String inci_id = "";    
			            
			                try{
			                	if(arr[1]!=null) inci_id=arr[1];
			                } catch(ArrayIndexOutOfBoundsException e){}
			        	    
			            	// The incident id is the part after "_:_"; with none, the text ends
			            	// after the prefix and its trailing space.
			            	mensaje = "Nueva Incidencia recibida. "+inci_id;
			            	
			            	if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, emergenciasPrincipal, PendingIntent.FLAG_UPDATE_CURRENT);}
			            	else{pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, emergenciasPrincipal, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);}
			            	
			            	gen_notification = true;
			            	es_incidencia = true;
		            	}
			        	
		            }else if(tipo.trim().contains("CONF_DISPONIBILIDAD:")){ 
		            	
		            	Valores.NOTIF_ALERTA_ID = Valores.NOTIF_CONF_DISPONIBILIDAD_ID;
		            	
		            	Valores.disponibilidad_id = "";
		            	
    					String[] conf_disp = tipo.split(":");		        		    	    		    
    		    	    try{
    		    	        if(conf_disp[1]!=null)Valores.disponibilidad_id=conf_disp[1];
    		    	    }catch(ArrayIndexOutOfBoundsException e){}
    		    	    
    		    	    // Kept in Valores because cancelaConfDisponibilidad copies the id and text
    		    	    // into the delete intent when the notification is built.
    		    	    Valores.titulo = "de disponibilidad";
    		        	Valores.mensaje = mensaje.trim();
    		        	
    		        	confirmationIntent.putExtra("disponibilidad_id", Valores.disponibilidad_id.trim());
		        		confirmationIntent.putExtra("titulo", "de disponibilidad");
		        		confirmationIntent.putExtra("mensaje", mensaje.trim());
    		    	    
		        		if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, confirmationIntent, PendingIntent.FLAG_UPDATE_CURRENT);}
		            	else{pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, confirmationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);}
		            	
    	    	    	es_conf_disponibilidad = true;
		            	gen_notification = true;
    		    	    		        	
    	            }else if(tipo.trim().contains("DISPONIBILIDAD:")){ 
    	            	
    	            	Valores.NOTIF_ALERTA_ID = Valores.NOTIF_DISPONIBILIDAD_ID;
    	            	
    	            	Valores.disponibilidad_id = "";
    	            	
    					String[] conf_disp = tipo.split(":");		        		    	    		    
    		    	    try{
    		    	        if(conf_disp[1]!=null)Valores.disponibilidad_id=conf_disp[1];
    		    	    }catch(ArrayIndexOutOfBoundsException e){}
    		    	    
    		        	Valores.mensaje = mensaje.trim();
    		        	Valores.disponibilidad_enviada = false;
						editor.putBoolean("disponibilidad_enviada", Valores.disponibilidad_enviada);
						editor.commit();
						
		        		disponibilidadIntent.putExtra("mensaje", mensaje.trim());
		        		disponibilidadIntent.putExtra("disponibilidad_id", Valores.disponibilidad_id);
		        		
		        		if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, disponibilidadIntent, PendingIntent.FLAG_UPDATE_CURRENT);}
		            	else{pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, disponibilidadIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);}
    	    	    	
		        		es_disponibilidad = true;
		            	gen_notification = true;
    	            	
    	            }else if(tipo.trim().contains("FIRMA:")){
    	            	
    	            	Valores.NOTIF_ALERTA_ID = Valores.NOTIF_NOTICIA_ID;
    	            	
		            	String[] arr = mensaje.trim().split("_:_");
		            	String clave = "";   
		            	String parte = "";
		            	String tiempo = "";
		            
		                try{
		                	// Each piece is assigned in turn, so when the split is short the
		                	// exception leaves the later pieces empty and the earlier ones already
		                	// set.
		                	if(arr[0]!=null) clave=arr[0]; else clave="";
		                	if(arr[1]!=null) parte=arr[1]; else parte="";
		                	if(arr[2]!=null) tiempo=arr[2];
		                } catch(ArrayIndexOutOfBoundsException e){}			            	
    					
    	            	mensaje = "Clave de firma: "+clave+" para parte "+parte+". Validez hasta "+tiempo;
    	            	
    	            	// FLAG_CANCEL_CURRENT cancels any existing PendingIntent for the same
    	            	// ConfirmationActivity target and makes a new one, so taps on older
    	            	// notifications that used it stop working.
    	            	if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, confPrincipal, PendingIntent.FLAG_CANCEL_CURRENT);}
			        	else{pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, confPrincipal, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);}
    	    	    
    	            	gen_notification = true;
    	            	
    	    	    }else{if(Valores.recibir_noticias){            	            		            	
			           		
			           	Valores.NOTIF_ALERTA_ID = Valores.NOTIF_NOTICIA_ID;
			        	
			        	Valores.tipo_noti_id = "";
					
			        	// Only a type containing "_NOTIFICACION" is treated as a news item: its
			        	// first underscore-separated part is stored as the news type id, and the
			        	// tap opens Presentacion.
			        	if(tipo.trim().contains("_NOTIFICACION")){
			        		if(!tipo.trim().equals("")){
						        String[] notif_array = tipo.split("_");
						        try{
						            if(notif_array[0]!=null)Valores.tipo_noti_id=notif_array[0];
						        }catch(ArrayIndexOutOfBoundsException e){}
			        		}
						
			        		mensaje = "Nueva noticia recibida. "+mensaje.trim();
	            		
	            			// Shared flag telling the app a tap should lead to the news item.
	            			Valores.clickNoticia = true;
				        	
				        	if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, emergenciasPrincipal, PendingIntent.FLAG_UPDATE_CURRENT);}
			            	else{pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, emergenciasPrincipal, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);}
		            	
			            	es_noticia = true;
			        	}else{
			        		// Any other message is shown as received, and a tap opens
			        		// ConfirmationActivity.
			        		mensaje = mensaje.trim();
			        		
			        		if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, confPrincipal, PendingIntent.FLAG_CANCEL_CURRENT);}
			            	else{pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, confPrincipal, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);}
			        	}
			        	
			            gen_notification = true;
		            }}
		        
	        }else{	        	
	        	
		        // Tap targets used only while the app is marked as running: ConfirmationActivity,
		        // and DescargaTrack for tracks.
		        final Intent maps = new Intent(GCMIntentService.this, ConfirmationActivity.class);
		        final Intent emergenciasDescarga = new Intent(GCMIntentService.this, DescargaTrack.class);		        
		        	
		            if(mensaje.trim().contains("Nueva ruta recibida.")){ 
		            	
		            	Valores.NOTIF_ALERTA_ID = Valores.NOTIF_RUTA_ID;
		            	
		            	// In the background, the running activity is finished, and so is the main
		            	// one if it shows the history or street map. A tap then opens Presentacion
		            	// fresh.
		            	if(enSegundoPlano){
		            		if (Valores.activity_funcionando != null) { Valores.activity_funcionando.finish(); }
		        			final Intent emergencias = new Intent(GCMIntentService.this, Presentacion.class);
		        			if (Valores.Principal != null && (Valores.activity_nombre.equals("Historial") || Valores.activity_nombre.equals("Callejero"))) { Valores.Principal.finish(); }		        			
		        			Valores.NOTIF_ALERTA_ID = Valores.NOTIF_RUTA_ID;
			            	
			            	Valores.clickRuta = true;
			        		if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, emergencias, PendingIntent.FLAG_UPDATE_CURRENT);}
			            	else{pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, emergencias, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);}
			        		
		            	}else{
				        	Valores.clickRuta = true;
		            		// In the foreground no screen is opened: the tap sends the broadcast
		            		// carrying the text. Route, incident and news share request code
		            		// 12345, so the latest text replaces the earlier extra.
		            		backgroundIntent.setAction(ACTION_STRING_ACTIVITY);
							backgroundIntent.putExtra("msj", mensaje);
							if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getBroadcast(GCMIntentService.this, 12345, backgroundIntent, PendingIntent.FLAG_UPDATE_CURRENT);}
		        			else{pendingIntent = PendingIntent.getBroadcast(GCMIntentService.this, 12345, backgroundIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);}
		            	}
			        	
			        	gen_notification = true;
			        	es_ruta = true;
			       	    
		            } else if(mensaje.trim().contains(("Confirma apertura ruta"))||tipo.trim().contains("Confirma apertura ruta")){
			            
			            Valores.NOTIF_ALERTA_ID = Valores.NOTIF_CONF_RUTA_ID;
			            
			            esConfirmacion = true;
			        	gen_notification = true;
			        	
			            // The text is merged with the type exactly as in the non-running case; a
			            // tap opens ConfirmationActivity.
			            if(tipo.trim().contains("Confirma apertura ruta") && !mensaje.trim().contains(("Confirma apertura ruta"))){ 
			            	mensaje = tipo.trim()+" "+mensaje.trim();
			            }else{mensaje = mensaje.trim();}
			        	
			        	backgroundIntent.setAction(ACTION_STRING_ACTIVITY);
						backgroundIntent.putExtra("msj", mensaje);
						if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, maps, PendingIntent.FLAG_UPDATE_CURRENT);}
			        	else{pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, maps, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);}	
			            
			        }else if(mensaje.trim().contains("Confirma apertura SOS enviado")){
			        	
			        	Valores.NOTIF_ALERTA_ID = Valores.NOTIF_CONF_SOS_ID;
			        	
			        	confirmationIntent.putExtra("titulo", "de S.O.S.");
			        	confirmationIntent.putExtra("mensaje", "Confirmación apertura SOS enviado");
			        	
			        	// Here FLAG_CANCEL_CURRENT is used, so a newer SOS confirmation
			        	// invalidates the tap action of an older one still shown.
			        	if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, confirmationIntent, PendingIntent.FLAG_CANCEL_CURRENT);}
			        	else{pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, confirmationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);}
			        
			        	mensaje = "Confirmación apertura SOS enviado";		        		
			        	gen_notification = true;
			        	
		            }else if(mensaje.trim().contains("_Track_:_")){
		            	
		            	Valores.NOTIF_ALERTA_ID = Valores.NOTIF_TRACK_ID;
		            	
		            	String[] arr = mensaje.trim().split("_:_");
		            	// Cleared before parsing for the same reason as in the non-running track
		            	// branch; DescargaTrack reads the name from Valores.
		            	Valores.archivoDescargar = "";    
		            
		                try{
		                	if(arr[1]!=null) Valores.archivoDescargar=arr[1];
		                } catch(ArrayIndexOutOfBoundsException e){}
		        	    
		            	if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, emergenciasDescarga, PendingIntent.FLAG_UPDATE_CURRENT);}
		            	else{pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, emergenciasDescarga, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);}
		            	
		            	// The file name stays in Valores.archivoDescargar; the user sees only a
		            	// prompt to download.
		            	mensaje = "Nuevo Track. Pulse para descargar";			        	
		            	gen_notification = true;
		            	
		            }else if(mensaje.trim().contains("_Conf_Incidencia_Ini_:_")){
		            	
		            	Valores.NOTIF_ALERTA_ID = Valores.NOTIF_CONF_INCI_INI_ID;
		        			            	
		            	// Same "_:_" parsing as the start-of-incident confirmation when the app is
		            	// not running.
		            	String[] arr = mensaje.trim().split("_:_");
		            	String inci_id = "";    
		            
		                try{
		                	if(arr[1]!=null) inci_id=arr[1];
		                } catch(ArrayIndexOutOfBoundsException e){}
		        	    
		            	confirmationIntent.putExtra("titulo", "de incidencia");
		            	confirmationIntent.putExtra("mensaje",("Confirmación de inicio de gestión de incidencia: "+inci_id).trim());
		            	
		            	if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, confirmationIntent, PendingIntent.FLAG_CANCEL_CURRENT);}
		            	else{pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, confirmationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);}
		            	
		            	mensaje = "Confirmación de inicio de gestión de incidencia: "+inci_id;
		            	gen_notification = true;
		            	
		            }else if(mensaje.trim().contains("_Conf_Incidencia_Fin_:_")){
		            	
		            	Valores.NOTIF_ALERTA_ID = Valores.NOTIF_CONF_INCI_FIN_ID;
		        			            	
		            	// Same parsing and text as the non-running end confirmation, with
		            	// FLAG_CANCEL_CURRENT on the tap action.
		            	String[] arr = mensaje.trim().split("_:_");
		            	String inci_id = "";    
		            
		                try{
		                	if(arr[1]!=null) inci_id=arr[1];
		                } catch(ArrayIndexOutOfBoundsException e){}
		        	    
		            	confirmationIntent.putExtra("titulo", "de incidencia");
		            	confirmationIntent.putExtra("mensaje",("Confirmación de finalización de incidencia: "+inci_id).trim());
		            	
		            	if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, confirmationIntent, PendingIntent.FLAG_CANCEL_CURRENT);}
		            	else{pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, confirmationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);}
		            	
		            	mensaje = "Confirmación de finalización de incidencia: "+inci_id;
		            	gen_notification = true;			            	
		            	
		            }else if(mensaje.trim().contains("_Incidencia_:_")){
		            	
		            	Valores.NOTIF_ALERTA_ID = Valores.NOTIF_INCIDENCIA_ID;
		            	
		            	// With incidents turned off the id is set but nothing is posted.
		            	if(Valores.recibir_incidencias){			            	
			            	
				        	Valores.tipo_inci_id = "";
				        	
				        	if(tipo.trim().contains("_INCIDENCIA")&&!tipo.trim().equals("")){
				        		String[] tipo_array = tipo.split("_");
				    		    try{
				    		        if(tipo_array[0]!=null)Valores.tipo_inci_id=tipo_array[0];
				    		    }catch(ArrayIndexOutOfBoundsException e){}				    		    
				        	}	
			            		
			            	String[] arr = mensaje.trim().split("_:_");
			            	String inci_id = "";    
			            
			                try{
			                	if(arr[1]!=null) inci_id=arr[1];
			                } catch(ArrayIndexOutOfBoundsException e){}
			        	    
			            	// The prefix, the incident id and the prompt to open are joined into
			            	// the text.
			            	mensaje = "Nueva Incidencia recibida. "+inci_id+" Pulse para abrir.";
		            	
			            	if(enSegundoPlano){
			            		if (Valores.activity_funcionando != null) { Valores.activity_funcionando.finish(); }
			        			final Intent emergencias = new Intent(GCMIntentService.this, Presentacion.class);
			        			if (Valores.Principal != null && (Valores.activity_nombre.equals("Historial") || Valores.activity_nombre.equals("Callejero"))) { Valores.Principal.finish(); }		        			
			        			// In the background an incident is posted under the route id, so
			        			// it replaces a route notification still shown.
			        			Valores.NOTIF_ALERTA_ID = Valores.NOTIF_RUTA_ID;
				            	
				            	Valores.clickIncidencia = true;
				        		if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, emergencias, PendingIntent.FLAG_UPDATE_CURRENT);}
				            	else{pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, emergencias, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);}
				        		
			            	}else{
				            	// In the foreground the incident text goes out through the shared
				            	// broadcast with request code 12345.
				            	Valores.clickIncidencia = true;
			            		backgroundIntent.setAction(ACTION_STRING_ACTIVITY);
								backgroundIntent.putExtra("msj", mensaje);
								if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getBroadcast(GCMIntentService.this, 12345, backgroundIntent, PendingIntent.FLAG_UPDATE_CURRENT);}
			        			else{pendingIntent = PendingIntent.getBroadcast(GCMIntentService.this, 12345, backgroundIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);}
			            	}
				        	
				        	gen_notification = true;
				        	es_incidencia = true;
		            	}
    	            	
		            }else if(tipo.trim().contains("FIRMA:")){
    	            	
    	            	// In this block the signature check comes before the availability checks,
    	            	// and a tap opens ConfirmationActivity.
    	            	Valores.NOTIF_ALERTA_ID = Valores.NOTIF_NOTICIA_ID;
    	            	
		            	String[] arr = mensaje.trim().split("_:_");
		            	String clave = "";
		            	String parte = "";
		            	String tiempo = "";
		            
		                try{
		                	if(arr[0]!=null) clave=arr[0]; else clave="";
		                	if(arr[1]!=null) parte=arr[1]; else parte="";
		                	if(arr[2]!=null) tiempo=arr[2];
		                } catch(ArrayIndexOutOfBoundsException e){}			            	
    					
    	            	mensaje = "Clave de firma: "+clave+" para parte "+parte+". Validez hasta "+tiempo;
    	            	
    	            	if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, maps, PendingIntent.FLAG_CANCEL_CURRENT);}
			        	else{pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, maps, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);}
    	    	    
    	            	gen_notification = true;
    	            	
    	            }else if(tipo.trim().contains("CONF_DISPONIBILIDAD:")){ 
	            	
		            	Valores.NOTIF_ALERTA_ID = Valores.NOTIF_CONF_DISPONIBILIDAD_ID;
	            	
		            	Valores.disponibilidad_id = "";
            	
    					String[] conf_disp = tipo.split(":");		        		    	    		    
    		    	    try{
    		    	        if(conf_disp[1]!=null)Valores.disponibilidad_id=conf_disp[1];
    		    	    }catch(ArrayIndexOutOfBoundsException e){}
    		    	    
    		    	    Valores.titulo = "de disponibilidad";
    		        	Valores.mensaje = mensaje.trim();
    		        	
    		        	// The id is trimmed before it is sent to Confirmacion.
    		        	confirmationIntent.putExtra("disponibilidad_id", Valores.disponibilidad_id.trim());
		        		confirmationIntent.putExtra("titulo", "de disponibilidad");
		        		confirmationIntent.putExtra("mensaje", mensaje.trim());
    		    	    
		        		if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, confirmationIntent, PendingIntent.FLAG_CANCEL_CURRENT);}
		            	else{pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, confirmationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);}
		            	
    	    	    	es_conf_disponibilidad = true;
		            	gen_notification = true;
    		    	    		        	
    	            }else if(tipo.trim().contains("DISPONIBILIDAD:")){ 
    	            	
    	            	// A new availability request while the app runs; as when it is not
    	            	// running, the sent flag is reset and persisted before the notification is
    	            	// built.
    	            	Valores.NOTIF_ALERTA_ID = Valores.NOTIF_DISPONIBILIDAD_ID; 
    	            	
    	            	Valores.disponibilidad_id = "";
    	            	
    					String[] conf_disp = tipo.split(":");		        		    	    		    
    		    	    try{
    		    	        if(conf_disp[1]!=null)Valores.disponibilidad_id=conf_disp[1];
    		    	    }catch(ArrayIndexOutOfBoundsException e){}
    		    	    
    		        	// cancelaDisponibilidad reads Valores.mensaje when the notification is built.
    		        	Valores.mensaje = mensaje.trim();
    		        	Valores.disponibilidad_enviada = false;
						editor.putBoolean("disponibilidad_enviada", Valores.disponibilidad_enviada);
						editor.commit();
						
		        		disponibilidadIntent.putExtra("mensaje", mensaje.trim());
		        		// The id extra is trimmed here, unlike in the non-running branch.
		        		disponibilidadIntent.putExtra("disponibilidad_id", Valores.disponibilidad_id.trim());
		        		
		        		if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, disponibilidadIntent, PendingIntent.FLAG_CANCEL_CURRENT);}
		            	else{pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, disponibilidadIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);}
    	    	    	
		        		es_disponibilidad = true;
		            	gen_notification = true;
    	            	
    	    	    }else{if(Valores.recibir_noticias){ 
    	            		
    	            	Valores.NOTIF_ALERTA_ID = Valores.NOTIF_NOTICIA_ID;
			        	
			        	Valores.tipo_noti_id = "";
						
			        	if(tipo.trim().contains("_NOTIFICACION")){				        			
			        		if(!tipo.trim().equals("")){
						        String[] notif_array = tipo.split("_");
						        try{
						            if(notif_array[0]!=null)Valores.tipo_noti_id=notif_array[0];
						        }catch(ArrayIndexOutOfBoundsException e){}
			        		}
						
			        			// News text gains a prefix and a prompt to open; es_noticia is set
			        			// before the foreground check, so both tap styles get the news
			        			// delete intent.
			        			mensaje = "Nueva noticia recibida. "+mensaje.trim()+" Pulse para abrir.";
							es_noticia = true;
	            		
			        		// Background news finishes the current screens and opens Presentacion;
			        		// foreground news is only broadcast.
			        		if(enSegundoPlano){
			            		if (Valores.activity_funcionando != null) { Valores.activity_funcionando.finish(); }
			        			final Intent emergencias = new Intent(GCMIntentService.this, Presentacion.class);
			        			if (Valores.Principal != null && (Valores.activity_nombre.equals("Historial") || Valores.activity_nombre.equals("Callejero"))) { Valores.Principal.finish(); }		        			
			        			Valores.NOTIF_ALERTA_ID = Valores.NOTIF_RUTA_ID;
				            	
				            	Valores.clickNoticia = true;
				        		if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, emergencias, PendingIntent.FLAG_CANCEL_CURRENT);}
				            	else{pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, emergencias, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);}
				        		
			            	}else{
					        	Valores.clickNoticia = true;
			            		backgroundIntent.setAction(ACTION_STRING_ACTIVITY);
								backgroundIntent.putExtra("msj", mensaje);
								if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getBroadcast(GCMIntentService.this, 12345, backgroundIntent, PendingIntent.FLAG_UPDATE_CURRENT);}
			        			else{pendingIntent = PendingIntent.getBroadcast(GCMIntentService.this, 12345, backgroundIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);}
			            	}
			        	
			        	}else{						        		
				        	// A message not tagged as news is shown as received; a tap opens
				        	// ConfirmationActivity.
				        	mensaje = mensaje.trim();
				        	
			        		if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, maps, PendingIntent.FLAG_CANCEL_CURRENT);}
			            	else{pendingIntent = PendingIntent.getActivity(GCMIntentService.this, 0, maps, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);}
				        	
			        	}
			        	
		            	gen_notification = true;
	            	
    	            }else{gen_notification = false;}//FIN DEL else RECIBIR NOTIFICACIONES
    	        }//FIN else NO CONTIENE CIERTO MENSAJE
		        
	        }//FIN comprobación APP FUNCIONANDO
	        
        }//FIN del if ME LLEGA UN MENSAJE
        
        // Ordinary path: one notification per kind, replaced by the next of the same kind, with
        // delete intents and sirens.
        if(gen_notification && (!esConfirmacion)&&(!esConfirmacionSos)){
        	
        	Valores.noti = null;
			Resources res = this.getResources();
			
			// Notification.Builder.build and BigTextStyle exist from API 16; older devices go
			// through NotificationCompat.
			if(version_sdk>=16){ 			
				
				// Ordinary users get a delete intent for each tracked kind, so dismissing a route,
				// news, incident or availability notification is reported to its receiver.
				// Official profiles get one only for the two availability kinds.
				if(es_oficial==0){				
					if(es_ruta){
					    Valores.noti = new Notification.Builder(GCMIntentService.this)
			        		.setSmallIcon(R.drawable.notification_icon)//setSmallIcon es obligatorio
			        		.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.icon))//setLargeIcon es opcional
			        		.setContentTitle("S.O.S. Emergencias")					                      
			        		.setContentText(mensaje) 
			        		.setContentIntent(pendingIntent)
			        		.setDeleteIntent(cancelaRuta())
			        		.setStyle(new Notification.BigTextStyle().bigText(mensaje))
			        		.build();
					}else if(es_noticia){
						Valores.noti = new Notification.Builder(GCMIntentService.this)
			        		.setSmallIcon(R.drawable.notification_icon)//setSmallIcon es obligatorio
			        		.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.icon))//setLargeIcon es opcional
			        		.setContentTitle("S.O.S. Emergencias")					                      
			        		.setContentText(mensaje) 
			        		.setContentIntent(pendingIntent)
			        		.setDeleteIntent(cancelaNoticia())
			        		.setStyle(new Notification.BigTextStyle().bigText(mensaje))
			        		.build();
					}else if(es_incidencia){
						Valores.noti = new Notification.Builder(GCMIntentService.this)
			        		.setSmallIcon(R.drawable.notification_icon)//setSmallIcon es obligatorio
			        		.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.icon))//setLargeIcon es opcional
			        		.setContentTitle("S.O.S. Emergencias")					                      
			        		.setContentText(mensaje) 
			        		.setContentIntent(pendingIntent)
			        		.setDeleteIntent(cancelaIncidencia())
			        		.setStyle(new Notification.BigTextStyle().bigText(mensaje))
			        		.build();					
					}else if(es_disponibilidad){
				    	Valores.noti = new Notification.Builder(GCMIntentService.this)
			        		.setSmallIcon(R.drawable.notification_icon)//setSmallIcon es obligatorio
			        		.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.icon))//setLargeIcon es opcional
			        		.setContentTitle("S.O.S. Emergencias")					                      
			        		.setContentText(mensaje) 
			        		.setContentIntent(pendingIntent)
			        		.setDeleteIntent(cancelaDisponibilidad())
			        		.setStyle(new Notification.BigTextStyle().bigText(mensaje))
			        		.build();
				    }else if(es_conf_disponibilidad){
				    	Valores.noti = new Notification.Builder(GCMIntentService.this)
			        		.setSmallIcon(R.drawable.notification_icon)//setSmallIcon es obligatorio
			        		.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.icon))//setLargeIcon es opcional
			        		.setContentTitle("S.O.S. Emergencias")					                      
			        		.setContentText(mensaje) 
			        		.setContentIntent(pendingIntent)
			        		.setDeleteIntent(cancelaConfDisponibilidad())
			        		.setStyle(new Notification.BigTextStyle().bigText(mensaje))
			        		.build();				    	
				    }else{
				        Valores.noti = new Notification.Builder(GCMIntentService.this)
			        		.setSmallIcon(R.drawable.notification_icon)//setSmallIcon es obligatorio
			        		.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.icon))//setLargeIcon es opcional
			        		.setContentTitle("S.O.S. Emergencias")					                      
			        		.setContentText(mensaje) 
			        		.setContentIntent(pendingIntent)
			        		.setStyle(new Notification.BigTextStyle().bigText(mensaje))
			        		.build();
				    }
					}else{
						if(es_disponibilidad){
					    	Valores.noti = new Notification.Builder(GCMIntentService.this)
				        		.setSmallIcon(R.drawable.notification_icon)//setSmallIcon es obligatorio
				        		.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.icon))//setLargeIcon es opcional
				        		.setContentTitle("S.O.S. Emergencias")					                      
				        		.setContentText(mensaje) 
				        		.setContentIntent(pendingIntent)
				        		.setDeleteIntent(cancelaDisponibilidad())
				        		.setStyle(new Notification.BigTextStyle().bigText(mensaje))
				        		.build();
					    }else if(es_conf_disponibilidad){
					    	Valores.noti = new Notification.Builder(GCMIntentService.this)
				        		.setSmallIcon(R.drawable.notification_icon)//setSmallIcon es obligatorio
				        		.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.icon))//setLargeIcon es opcional
				        		.setContentTitle("S.O.S. Emergencias")					                      
				        		.setContentText(mensaje) 
				        		.setContentIntent(pendingIntent)
				        		.setDeleteIntent(cancelaConfDisponibilidad())
				        		.setStyle(new Notification.BigTextStyle().bigText(mensaje))
				        		.build();				    	
					    }else{
					        Valores.noti = new Notification.Builder(GCMIntentService.this)
				        		.setSmallIcon(R.drawable.notification_icon)//setSmallIcon es obligatorio
				        		.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.icon))//setLargeIcon es opcional
				        		.setContentTitle("S.O.S. Emergencias")					                      
				        		.setContentText(mensaje) 
				        		.setContentIntent(pendingIntent)
				        		.setStyle(new Notification.BigTextStyle().bigText(mensaje))
				        		.build();
					    }						
					}
				    	
			}else{
				if(es_oficial==0){
				if(es_ruta){
				    Valores.noti = new NotificationCompat.Builder(GCMIntentService.this)
		        		.setSmallIcon(R.drawable.notification_icon)//setSmallIcon es obligatorio
		        		.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.icon))//setLargeIcon es opcional
		        		.setContentTitle("S.O.S. Emergencias")					                      
		        		.setContentText(mensaje) 
		        		.setContentIntent(pendingIntent)
		        		.setDeleteIntent(cancelaRuta())
		        		.setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje))
		        		.build();					
				}else if(es_noticia){
					Valores.noti = new NotificationCompat.Builder(GCMIntentService.this)
		        		.setSmallIcon(R.drawable.notification_icon)//setSmallIcon es obligatorio
		        		.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.icon))//setLargeIcon es opcional
		        		.setContentTitle("S.O.S. Emergencias")					                      
		        		.setContentText(mensaje) 
		        		.setContentIntent(pendingIntent)
		        		.setDeleteIntent(cancelaNoticia())
		        		.setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje))
		        		.build();
				}else if(es_incidencia){
					Valores.noti = new NotificationCompat.Builder(GCMIntentService.this)
		        		.setSmallIcon(R.drawable.notification_icon)//setSmallIcon es obligatorio
		        		.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.icon))//setLargeIcon es opcional
		        		.setContentTitle("S.O.S. Emergencias")					                      
		        		.setContentText(mensaje) 
		        		.setContentIntent(pendingIntent)
		        		.setDeleteIntent(cancelaIncidencia())
		        		.setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje))
		        		.build();					
				}else if(es_disponibilidad){
			    	Valores.noti = new NotificationCompat.Builder(GCMIntentService.this)
			        	.setSmallIcon(R.drawable.notification_icon)//setSmallIcon es obligatorio
			        	.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.icon))//setLargeIcon es opcional
			        	.setContentTitle("S.O.S. Emergencias")					                      
			        	.setContentText(mensaje) 
			        	.setContentIntent(pendingIntent)
			        	.setDeleteIntent(cancelaDisponibilidad())
			        	.setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje))
			        	.build();
			    }else if(es_conf_disponibilidad){
			    	Valores.noti = new NotificationCompat.Builder(GCMIntentService.this)
			        	.setSmallIcon(R.drawable.notification_icon)//setSmallIcon es obligatorio
			        	.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.icon))//setLargeIcon es opcional
			        	.setContentTitle("S.O.S. Emergencias")					                      
			        	.setContentText(mensaje) 
			        	.setContentIntent(pendingIntent)
			        	.setDeleteIntent(cancelaConfDisponibilidad())
			        	.setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje))
			        	.build();				    	
			    }else{
			        Valores.noti = new NotificationCompat.Builder(GCMIntentService.this)
		        		.setSmallIcon(R.drawable.notification_icon)//setSmallIcon es obligatorio
		        		.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.icon))//setLargeIcon es opcional
		        		.setContentTitle("S.O.S. Emergencias")					                      
		        		.setContentText(mensaje) 
		        		.setContentIntent(pendingIntent)
		        		.setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje))
		        		.build();
			    }					
				}else{
					if(es_disponibilidad){
				    	Valores.noti = new NotificationCompat.Builder(GCMIntentService.this)
				        	.setSmallIcon(R.drawable.notification_icon)//setSmallIcon es obligatorio
				        	.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.icon))//setLargeIcon es opcional
				        	.setContentTitle("S.O.S. Emergencias")					                      
				        	.setContentText(mensaje) 
				        	.setContentIntent(pendingIntent)
				        	.setDeleteIntent(cancelaDisponibilidad())
				        	.setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje))
				        	.build();
				    }else if(es_conf_disponibilidad){
				    	Valores.noti = new NotificationCompat.Builder(GCMIntentService.this)
				        	.setSmallIcon(R.drawable.notification_icon)//setSmallIcon es obligatorio
				        	.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.icon))//setLargeIcon es opcional
				        	.setContentTitle("S.O.S. Emergencias")					                      
				        	.setContentText(mensaje) 
				        	.setContentIntent(pendingIntent)
				        	.setDeleteIntent(cancelaConfDisponibilidad())
				        	.setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje))
				        	.build();				    	
				    }else{
				        Valores.noti = new NotificationCompat.Builder(GCMIntentService.this)
			        		.setSmallIcon(R.drawable.notification_icon)//setSmallIcon es obligatorio
			        		.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.icon))//setLargeIcon es opcional
			        		.setContentTitle("S.O.S. Emergencias")					                      
			        		.setContentText(mensaje) 
			        		.setContentIntent(pendingIntent)
			        		.setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje))
			        		.build();
				    }						
				}
		    }
			
			// Records whether the siren replaced the sound, so the default sound is not added on
			// top.
			boolean sirena = false;
			
			// The siren is the raw sound resource of this package, addressed through an
			// android.resource URI; routes use it when usar_sirena is on.
			if(Valores.usar_sirena&&es_ruta){
				String sPackage = getPackageName();
				Uri uri = Uri.parse("android.resource://"+ sPackage+"/"+R.raw.sirena);// sonido de sirena
				Valores.noti.sound = uri;
				sirena = true;
			}
			
			// Availability requests use the same siren when their own option is on.
			if(Valores.usar_sirena_disp&&es_disponibilidad){
				String sPackage = getPackageName();
				Uri uri = Uri.parse("android.resource://"+ sPackage+"/"+R.raw.sirena);// sonido de sirena
				Valores.noti.sound = uri;
				sirena = true;
			}
			
			// Fetched here and used to post once enCanal has chosen the channel.
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        
			// FLAG_AUTO_CANCEL removes the notification when the user taps it.
			Valores.noti.flags |= Notification.FLAG_AUTO_CANCEL;
            // DEFAULT_SOUND in defaults would override the sound field, so it is added only when
            // no siren was set.
            if ( (Valores.sonido_notificacion)&&(!sirena)) {Valores.noti.defaults |= Notification.DEFAULT_SOUND;}
            if (Valores.vibracion_notificacion){Valores.noti.defaults |= Notification.DEFAULT_VIBRATE;}
            
       		// Light fields affect devices before Android 8 directly; on later ones enCanal copies
       		// the light flag and colour into the channel.
       		if(Valores.luz_notificacion){ Valores.noti.flags |= Notification.FLAG_SHOW_LIGHTS; 
       			        		      Valores.noti.ledARGB = Color.RED; 
       			        		      Valores.noti.ledOnMS = 500; // parpadea durante 0.5 segundos 
       			        		      Valores.noti.ledOffMS = 1500; // se apaga durante 1.5 segundos 
       		}                            
            
            // Must run after sound, vibration and light are set, since enCanal reads them from the
            // notification to configure the channel.
            Valores.noti = enCanal(Valores.noti, es_ruta, es_disponibilidad, es_incidencia, es_oficial);
            // The id comes from the matching branch, so a new notification of the same kind
            // replaces the one shown.
            notificationManager.notify(Valores.NOTIF_ALERTA_ID, Valores.noti);
            
        }else if(gen_notification && (esConfirmacion||esConfirmacionSos)){//SI SE TRATA DE UNA CONFIRMACIÓN, SE USA UN ID DE NOTIFICACIÓN PROPIO
        	
        	// Confirmation path: no delete intent and no siren.
        	Resources res = this.getResources();
			
			if(version_sdk>=16){ 
			    Valores.noti_confirmacion = new Notification.Builder(GCMIntentService.this)
				    .setSmallIcon(R.drawable.notification_icon)//setSmallIcon es obligatorio
				    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.icon))//setLargeIcon es opcional
				    .setContentTitle("S.O.S. Emergencias")					                      
				    .setContentText(mensaje) 
				    .setContentIntent(pendingIntent)
				    .setStyle(new Notification.BigTextStyle().bigText(mensaje))
				    .build();
			}else{
				Valores.noti_confirmacion = new NotificationCompat.Builder(GCMIntentService.this)
			    	.setSmallIcon(R.drawable.notification_icon)//setSmallIcon es obligatorio
			    	.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.icon))//setLargeIcon es opcional
			    	.setContentTitle("S.O.S. Emergencias")					                      
			    	.setContentText(mensaje) 
			    	.setContentIntent(pendingIntent)
			    	.setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje))
			    	.build();		    	
			}
			
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	        
			Valores.noti_confirmacion.flags |= Notification.FLAG_AUTO_CANCEL;
	        // Confirmation branches never set es_ruta or es_disponibilidad, so here the default
	        // sound depends only on the sound setting.
	        if ( (Valores.sonido_notificacion)&&((!Valores.usar_sirena)|| ( (!es_ruta)&&(!es_disponibilidad) ) )) {Valores.noti_confirmacion.defaults |= Notification.DEFAULT_SOUND;}
	        if (Valores.vibracion_notificacion){Valores.noti_confirmacion.defaults |= Notification.DEFAULT_VIBRATE;}
	        
	   		// Same red light pattern as the ordinary path.
	   		if(Valores.luz_notificacion){Valores.noti_confirmacion.flags |= Notification.FLAG_SHOW_LIGHTS;
       			        		      Valores.noti_confirmacion.ledARGB = Color.RED; 
       			        		      Valores.noti_confirmacion.ledOnMS = 500; // parpadea durante 0.5 segundos 
       			        		      Valores.noti_confirmacion.ledOffMS = 1500; // se apaga durante 1.5 segundos 
	   		}                            
	        
	        // Passing false for every kind puts confirmations on the official or the general
	        // channel, depending only on es_oficial.
	        Valores.noti_confirmacion = enCanal(Valores.noti_confirmacion, false, false, false, es_oficial);
	        // Post-increment gives each confirmation a fresh id so they stack; the counter goes
	        // back to 2 at the start of the next message once it passes 500.
	        notificationManager.notify(Valores.NOTIF_ALERTA_ID_CONF++, Valores.noti_confirmacion);        	
        	
        }
    }
    
    /**
     * From Android 8 on a notification is shown only on a channel: creates the channel its kind
     * and sound name (the siren, the default sound or none, as the notification carries them,
     * with its vibration and light) and posts the notification on it.
     */
    private Notification enCanal(Notification n, boolean ruta, boolean disponibilidad, boolean incidencia, int es_oficial) {
    	// Before Android 8 there are no channels, and the notification is posted as built.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return n;
    	// The sound field is set only by the siren steps above, so a non-null sound means a siren.
    	boolean sirena = n.sound != null;
    	// The channel gets the siren, the system default notification sound when DEFAULT_SOUND was
    	// added, or no sound at all.
    	Uri sonido = sirena ? n.sound : ((n.defaults & Notification.DEFAULT_SOUND) != 0 ? Settings.System.DEFAULT_NOTIFICATION_URI : null);
    	String id, nombre;
    	// Route and availability pick a channel by siren; incidents pick one by whether any sound
    	// is set; an official profile picks by siren; everything else shares one general channel.
    	// A route with the siren goes to the route siren channel.
    	if (ruta) {
    		id = sirena ? Valores.NOTIFICATION_CHANNEL_RUTAS_SIRENA : Valores.NOTIFICATION_CHANNEL_RUTAS_NO_SIRENA;
    		nombre = sirena ? Valores.NOMBRE_NOTIFICATION_CHANNEL_RUTAS_SIRENA : Valores.NOMBRE_NOTIFICATION_CHANNEL_RUTAS_NO_SIRENA;
    	} else if (disponibilidad) {
    		id = sirena ? Valores.NOTIFICATION_CHANNEL_ALERTAS_SIRENA : Valores.NOTIFICATION_CHANNEL_ALERTAS_NO_SIRENA;
    		nombre = sirena ? Valores.NOMBRE_NOTIFICATION_CHANNEL_ALERTAS_SIRENA : Valores.NOMBRE_NOTIFICATION_CHANNEL_ALERTAS_NO_SIRENA;
    	} else if (incidencia) {
    		id = sonido != null ? Valores.NOTIFICATION_CHANNEL_INCDENCIAS_SONIDO : Valores.NOTIFICATION_CHANNEL_INCIDENCIAS_NO_SONIDO;
    		nombre = sonido != null ? Valores.NOMBRE_NOTIFICATION_CHANNEL_INCIDENCIAS_SONIDO : Valores.NOMBRE_NOTIFICATION_CHANNEL_INCIDENCIAS_NO_SONIDO;
    	} else if (es_oficial >= 1) {
    		id = sirena ? Valores.NOTIFICATION_CHANNEL_OFICIAL_OTROS_SIRENA : Valores.NOTIFICATION_CHANNEL_OFICIAL_OTROS_NO_SIRENA;
    		nombre = sirena ? Valores.NOMBRE_NOTIFICATION_CHANNEL_OFICIAL_OTROS_SIRENA : Valores.NOMBRE_NOTIFICATION_CHANNEL_OFICIAL_OTROS_NO_SIRENA;
    	} else {
    		id = Valores.NOTIFICATION_CHANNEL_OTROS;
    		nombre = Valores.NOMBRE_NOTIFICATION_CHANNEL_OTROS;
    	}
    	// After creation the system ignores later changes to a channel's sound and vibration,
    	// which is why each sound variant has its own channel id rather than one channel
    	// reconfigured.
    	NotificationChannel canal = ApiCompat.createNotificationChannel(id, nombre, NotificationManager.IMPORTANCE_HIGH);
    	canal.setSound(sonido, Notification.AUDIO_ATTRIBUTES_DEFAULT);
    	// Vibration and lights follow the flags set on the notification, so the channel matches
    	// the user's settings at creation time.
    	canal.enableVibration((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
    	canal.enableLights((n.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
    	canal.setLightColor(n.ledARGB);
    	((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(canal);
    	// recoverBuilder rebuilds the notification with the channel id set; the caller stores the
    	// result back in Valores.
    	return Notification.Builder.recoverBuilder(this, n).setChannelId(id).build();
    }
    
    /**
     * Delete intent for routes: dismissing the notification broadcasts "ruta_cancelada" to
     * CancelaRutaBR. FLAG_CANCEL_CURRENT drops any earlier PendingIntent for the same receiver and
     * action.
     */
    protected PendingIntent cancelaRuta() {
    	Intent intent = new Intent(getApplicationContext(), CancelaRutaBR.class);
		intent.setAction("ruta_cancelada");
		if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){
			return PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}else{
			return PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
		}
    }
    
    /**
     * Same pattern for news; dismissal reaches CancelaNoticiaBR.
     */
    protected PendingIntent cancelaNoticia() {
    	Intent intent = new Intent(getApplicationContext(), CancelaNoticiaBR.class);
		intent.setAction("noticia_cancelada");
		if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){
			return PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}else{
			return PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
		}
    }
    
    /**
     * Same pattern for incidents; dismissal reaches CancelaIncidenciaBR.
     */
    protected PendingIntent cancelaIncidencia() {
    	Intent intent = new Intent(getApplicationContext(), CancelaIncidenciaBR.class);
		intent.setAction("incidencia_cancelada");
		if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){
			return PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}else{
			return PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
		}
    }
    
    protected PendingIntent cancelaDisponibilidad() {
    	Intent intent = new Intent(getApplicationContext(), CancelaDisponibilidadBR.class);
		intent.setAction("disponibilidad_cancelada");
		// The id and text are copied from Valores at call time, during the builder chain.
		intent.putExtra("disponibilidad_id", Valores.disponibilidad_id);
		intent.putExtra("mensaje", Valores.mensaje);
		if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){
			return PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}else{
			return PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
		}
    }
    
    /**
     * Dismissing an availability confirmation sends the id, the fixed title and the text to
     * ConfirmacionBR, under the same action name as the availability delete intent.
     */
    protected PendingIntent cancelaConfDisponibilidad() {
    	Intent intent = new Intent(getApplicationContext(), ConfirmacionBR.class);
		intent.setAction("disponibilidad_cancelada");
		intent.putExtra("disponibilidad_id", Valores.disponibilidad_id);
		intent.putExtra("titulo", "de disponibilidad");
		intent.putExtra("mensaje", Valores.mensaje);
		if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){
			return PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}else{
			return PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
		}
    }
    
    protected PendingIntent MuestraConfirmacion(String mensaje) { 
 	   // Builds a broadcast to ConfirmacionBR carrying the trimmed text; a null text throws on
 	   // trim.
 	   Intent intent = new Intent(getApplicationContext(), ConfirmacionBR.class);
 	   intent.putExtra("mensaje", mensaje.trim());
 	   if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){
	 	   return PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    }else{
	    	return PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
	    }
    }
    
    /**
     * Overload taking the text: it builds the ACTION_STRING_ACTIVITY intent, and the call inside
     * resolves to Context.sendBroadcast(Intent).
     */
    private void sendBroadcast(String msj){
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_STRING_ACTIVITY);
        localIntent.putExtra("msj", msj);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in packages in the stopped state get the
        // broadcast too.
        localIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(localIntent);
    }
    
    /**
     * Returns false only when a running process whose name equals the package name has foreground
     * importance; every other case, including an empty process list, counts as background.
     */
    public boolean isBackground() {
        String packageName = getPackageName();
        boolean result = true;

        ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> runningProcess = manager.getRunningAppProcesses();
        
        if (!runningProcess.isEmpty()) { 
        	for (RunningAppProcessInfo processInfo : runningProcess) { 
        		// Only the main process matches, since extra processes of the app carry a ":"
        		// suffix on the package name.
        		if (processInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.processName.equals(packageName)) { 
        			result = false; 
        			break; 
        		} 
        	} 
        }
        
        return result;        
    }
    
    @Override
    public void onDestroy() {
        // Adds nothing to the superclass shutdown.
        super.onDestroy();
    }
}
