/*
 * Holds the app's process-wide configuration and state as static fields: server addresses,
 * notification channel ids and names, storage paths, preference and database keys, and the latest
 * location fixes in several parallel sets with their managers and listeners. Any class in the
 * package reads and writes these fields directly and no access is synchronized, so when two
 * components change one field, readers see whichever write landed last. Nested classes model track
 * points and KML styles and turn them into KML and GPX text, while two SAX handlers read a track
 * file's name, description, receiver id and start time back into a datXml. Static helpers hash
 * strings with MD5, build random identifiers from imei and Vers (which must be set first), delete
 * track files from folders under external storage and store the local storage root in PATH_LOCAL.
 */
package torsalin.emergencias.profesionales;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.webkit.ValueCallback;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Random;

import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Every field is static, so a value written by one activity or service is what every other reader
 * in the same process sees until it is written again.
 */
public class Valores {
	/**
	 * These endpoint addresses are written out in full; only the gestion addresses further down
	 * are derived from another constant.
	 */
	static final String destino="https://servidor.example/admin/getAndroidPro.php";
	static final String destinoConf="https://servidor.example/admin/getAndConfCond.php";
	static final String destinoRecu="https://servidor.example/admin/getAndRecCond.php";
	static final String alertaEstado="https://servidor.example/admin/getEstTermAndroid.php";
	static final String destinoNPunto="https://servidor.example/admin/getNPuntoAndroid.php";
	static final String destinoIncidencias="https://servidor.example/admin/getTelfProIncidencias.php";
	static final String destinoNoticias="https://servidor.example/admin/getTelfProNoticias.php";
	static final String PATH_ALERTAS="https://servidor.example/admin/getAlertas.php";
  
	static final String PATH_CONDICIONES_LEGALES="https://servidor.example/aviso_legal_movil.php";
	static final String PATH_ENVIAR_TRACKS="https://servidor.example/receptor_archivo.php";
	static final String PATH_ENVIAR_TRACKS_B="https://servidor.example/receptor_archivo_b.php";
    static final String PATH_RECIBIR_TRACKS="https://servidor.example/tracks/";
	static final String PATH_RECIBIR_INCIDENCIAS="https://servidor.example/receptor_nueva_inc.php";
    static final String PATH_SERVER="https://servidor.example/adj_notif/";
    static final String PATH_SERVER_INCI="https://servidor.example/adj_incidencias/";
    static final String PATH_RECURSOS_WEB="https://servidor.example/login.php";
	static final String RUTA_CONDICIONES="https://servidor.example/condiciones_politica/condiciones_uso_app_pro.html";
	static final String RUTA_POLITICA="https://servidor.example/condiciones_politica/politica_privacidad_app_pro.html";
	/**
	 * This path and the others like it are relative and begin with a separator; PATH_MIS_TRACKS
	 * and PATH_TMP_TRACKS hold the same text, so both name one folder.
	 */
	static final String PATH_MIS_TRACKS="/Download/SOS/MisTracks";
	/**
	 * Retry limits; the counts done so far live in intentos_activa_web_realizados and
	 * intentos_desactiva_web_realizados, both starting at 0.
	 */
	static final int INTENTOS_ACTIVA_WEB=6;
	static final int INTENTOS_DESACTIVA_WEB=6;
	static final String RUTASERVER="https://servidor.example";
	static final String RUTASERVERGESTION="https://gestion.servidor.example";
	/**
	 * Concatenated when the class initializes, so each gestion address follows RUTASERVERGESTION;
	 * PATH_FIRMAR is built the same way but is not final and can be reassigned at run time.
	 */
	static final String PATH_MIS_ACCIONES= RUTASERVERGESTION+"/acciones/index";

	static final String PATH_MI_CALENDARIO= RUTASERVERGESTION+"/miCalendario/index";

	static final String PATH_MIS_REVISIONES= RUTASERVERGESTION+"/MaterialesInventarios/preparacionMiRevision";
	static final String FILE_PROVIDER_SOS="torsalin.emergencias.profesionales.fileprovider";
    /**
     * Not final, unlike the channel constants below, so other code can replace these texts at run
     * time.
     */
    static String NOMBRE_NOTIFICATION="S.O.S. Emergencias";
    static String CHANNEL_NOTIFICATION="Notificación_SOS Emergencias";
	/**
	 * Each NOTIFICATION_CHANNEL_ id is paired with a NOMBRE_ constant holding the name shown to
	 * the user for that channel.
	 */
	static final String NOTIFICATION_CHANNEL_ALERTAS_SIRENA="NOTIFICATION_CHANNEL_ALERTAS_SIRENA";
	static final String NOTIFICATION_CHANNEL_ALERTAS_NO_SIRENA="NOTIFICATION_CHANNEL_ALERTAS_NO_SIRENA";
	static final String NOTIFICATION_CHANNEL_RUTAS_SIRENA="NOTIFICATION_CHANNEL_RUTAS_SIRENA";
	static final String NOTIFICATION_CHANNEL_RUTAS_NO_SIRENA="NOTIFICATION_CHANNEL_RUTAS_NO_SIRENA";
	static final String NOTIFICATION_CHANNEL_OFICIAL_URGENTE="NOTIFICATION_CHANNEL_OFICIAL_URGENTE";
	static final String NOTIFICATION_CHANNEL_OFICIAL_OTROS_SIRENA="NOTIFICATION_CHANNEL_OFICIAL_OTROS_SIRENA";
	static final String NOTIFICATION_CHANNEL_OFICIAL_OTROS_NO_SIRENA="NOTIFICATION_CHANNEL_OFICIAL_OTROS_NO_SIRENA";
	static final String NOTIFICATION_CHANNEL_INCDENCIAS_SONIDO="NOTIFICATION_CHANNEL_INCDENCIAS_SONIDO";
	static final String NOTIFICATION_CHANNEL_INCIDENCIAS_NO_SONIDO="NOTIFICATION_CHANNEL_INCIDENCIAS_NO_SONIDO";
	static final String NOTIFICATION_CHANNEL_OTROS="NOTIFICATION_CHANNEL_OTROS";
	static final String NOMBRE_NOTIFICATION_CHANNEL_ALERTAS_SIRENA="Alertas con Sirena";
	static final String NOMBRE_NOTIFICATION_CHANNEL_ALERTAS_NO_SIRENA="Alertas";
	static final String NOMBRE_NOTIFICATION_CHANNEL_RUTAS_SIRENA="Rutas con Sirena";
	static final String NOMBRE_NOTIFICATION_CHANNEL_RUTAS_NO_SIRENA="Rutas";
	static final String NOMBRE_NOTIFICATION_CHANNEL_OFICIAL_URGENTE="Oficial Urgente";
	static final String NOMBRE_NOTIFICATION_CHANNEL_OFICIAL_OTROS_SIRENA="Oficial Otros con Sirena";
	static final String NOMBRE_NOTIFICATION_CHANNEL_OFICIAL_OTROS_NO_SIRENA="Oficial Otros";
	static final String NOMBRE_NOTIFICATION_CHANNEL_INCIDENCIAS_SONIDO="Incidencias con Sonido";
	static final String NOMBRE_NOTIFICATION_CHANNEL_INCIDENCIAS_NO_SONIDO="Incidencias";
	static final String NOMBRE_NOTIFICATION_CHANNEL_OTROS="Avisos";
	static boolean bucle_web, bucle_desactiva_web, bucle_localizador, bucle_estado, ha_reenviado_inicio, most_err_gm, bucle_noticias;
	static boolean recibir_noticias=true, modificado_noticias=false;
	public static final String FUENTE = "fonts/Roboto-Light.ttf";
	static final String user_agent = "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36";
	/**
	 * Precision limits of 25 and 50; both are mutable, so other code can retune them.
	 */
	static float prec_envio_min=25, prec_envio_min_loc=50;
	static long fecha=0, fechap=0, fechaw=0;
	static long fechaB=0, fechapB=0, fechawB=0;
	static final int MIN_LEVEL = 50;
	/**
	 * The previous precision starts at 10000, kept both as text and as floats for the plain and B
	 * sets; 10000 is larger than every precision limit declared in this class (25, 50, 100 and
	 * 10).
	 */
	static String precision_ant="10000.0";
	static float precision_antD=10000;
	static float precision_antDB=10000;
	/**
	 * Counters start at 0 and are paired with their caps: contador_red with contador_red_max (7)
	 * and contador_id_pn with max_contador_id_pn (5).
	 */
	static int contador_red=0, contador_id_pn=0;
	static int max_contador_id_pn = 5;
	static int contador_red_max = 7;
	/**
	 * Separate delays for the web loop and the status loop: the initial and active delays are 1
	 * and the normal delay is 10000 for each.
	 */
	static int retraso_ini_b_web=1, retraso_ini_b_estado=1, retraso_nor_b_web=10000, retraso_nor_b_estado=10000, retraso_act_b_web=1, retraso_act_b_estado=1;
	/**
	 * Hold pending WebView file chooser callbacks, in their single-Uri and Uri-array forms,
	 * between the request and its result.
	 */
	static ValueCallback<Uri> uploadMessage;
	static ValueCallback<Uri[]> uploadMessageAboveL;
	static boolean funcionandoT=false;
	static boolean funcionandoT1=false;
	static String paginaSos="";
	static boolean muestra_dialogo_inicio=true;
	/**
	 * Latest fix of the plain set as text, with precisionf as its float twin; the B-suffixed
	 * fields and the C-suffixed fields further down repeat this layout for two other sets, each
	 * with its own managers, listeners and filters.
	 */
	static String latitud="", longitud="", precision="0";
	static String latitudB="", longitudB="", precisionB="0";
	static float precisionf=0;
	static float precisionfB=0;
	static String altitud="";
	static String altitudB="";
	static String vehiculo_id="";
	static String ruta_web="";
	/**
	 * Held statically; LocationManager removes a listener only when it is given the same instance
	 * that was registered, so whoever unregisters must use these fields.
	 */
	static LocationManager locMan;
	static LocationListener locationListener0;
	static LocationListener locationListener1;
	static LocationManager locMan1;
	static IntentFilter intentFilter;
	static IntentFilter intentFilter1;
	static LocationManager locManB;
	static LocationListener locationListener0B;
	static LocationListener locationListener1B;
	static LocationManager locMan1B;
	static IntentFilter intentFilterB;
	static IntentFilter intentFilter1B;
	static Handler handler1;
	static Runnable Task1;
	/**
	 * The mutable working values start equal to their _coche constants (75, 75, 75 and 3000); the
	 * _pie constants (10, 10, 10 and 5000) and the _coche_of constants are the other presets.
	 */
	static float distancia_loc=75;
	static final float distancia_loc_coche=75;
	static final float distancia_loc_coche_of=75;
	static final float distancia_loc_pie=10;
	static int distancia_gps=75;
	static final int distancia_gps_coche=75;
	static final int distancia_gps_coche_of=75;
	static final int distancia_gps_pie=10;
	static float min_distancia=75;
	static final float min_distancia_coche=75;
	static final float min_distancia_coche_of=75;
	static final float min_distancia_pie=10;
	static int tiempo_gps=3000;
	static final int tiempo_gps_coche=3000;
	static final int tiempo_gps_pie=5000;
	static boolean clickHistorial=false;
	static boolean pulsadoHistorial=false;
	static boolean pulsadoRuta=false;
	static String nuevasNoticias="";
	/**
	 * osmdroid objects that belong to one Activity's views; they keep pointing at those views
	 * until they are reassigned.
	 */
	static MapController myMapController;
	static MapView myOpenMapView;
	static MyLocationNewOverlay myLocationOverlay;
	static ItemizedIconOverlay<OverlayItem> anotherItemizedIconOverlay;
	static ArrayList<OverlayItem> myPathMItemArray;
	static Polyline myPathC;
	static Toast mToast;
	static Toast deIniciando;
	static final int MAX_TEMP=45;
	static int intentos_desactiva_web_realizados=0;
	static int intentos_activa_web_realizados=0;
	static int problemEstTerm=0;
    static ComponentName componentName;

  	static boolean c_verde=false;
	static boolean c_amarillo=false;
	static boolean c_naranja=false;
	static boolean c_rojo=false;
	static String texto_selecionado_disp="";
	static String disponibilidad_id="";
	static boolean disponibilidad_enviada=true;
	static String titulo="";
	static String mensaje="";
	static final int ver_err_gm=704001123;
	/**
	 * Written as package-qualified class names in text, so the compiler does not catch a rename or
	 * move of those classes and the string here must be changed to match.
	 */
	static final String serviciogps="torsalin.emergencias.profesionales.LocationTrackingService";
	static final String serviciopgps="torsalin.emergencias.profesionales.PlayServicesLocationService";
	static final String serviciogpsB="torsalin.emergencias.profesionales.LocationService";
	static final String serviciopgpsB="torsalin.emergencias.profesionales.EmergencyLocationService";
	static final String serviciogpsC="torsalin.emergencias.profesionales.TrackRecordingService";
	static final String serviciopgpsC="torsalin.emergencias.profesionales.LocationService2";
	static final String servicioInicio="torsalin.emergencias.profesionales.Inicioservicio";
	static final String tipo="locNGPSpro";
	static final String tipo_st="estNGPS";
	static boolean funcionando=false;
	static boolean navega=true;
	/**
	 * Both start null, so readers must check for null before using them.
	 */
	static Activity Principal=null;
	static Activity activity_funcionando=null;
	static String activity_nombre="";
	static String Version="";
	static String Vers="";
	static boolean navegando_a_ruta=false;
	static boolean clickRuta=false;
	static boolean modificado_loc=false;
	static boolean sonarBeep=false;
	static RelativeLayout layout;
	static final String destinodisponibilidad="https://servidor.example/admin/getAndroidDisp.php";
	static final String destinoReenvio="https://servidor.example/admin/getAndProRe.php";
	static final String destinoRutaWeb="https://servidor.example/admin/getAndRutaCond.php";
	static final String destinoLoc="https://servidor.example/admin/getLocProAndroid.php";
	static String coordenadasPosDet="";
	static String coordenadasPosRec="";
	static String tipo_noti_id="";
	/**
	 * News ids are kept as strings; primera_noticia_id starts at "-1" and ultima_noticia_id at
	 * "0".
	 */
	static String primera_noticia_id="-1";
	static String ultima_noticia_id="0";
	static final Integer MAX_REGISTROS = 10;
	static boolean permiso_agenda=false;
	static boolean pedir_nuevas=false;
	static boolean clickNoticia=false;
	static boolean permiso_accesos=false;
	static boolean permiso_rrmm=false;
	static int navegador=0;
	/**
	 * KEY_ID, KEY_ID_N and KEY_ID_C are all "id", and KEY_FECHA_N equals KEY_FECHA, so lookups
	 * through either constant of a pair use the same key.
	 */
	static final String KEY_ID="id";
	static final String KEY_FECHA="fecha";
	static final String KEY_LAT="lat";
	static final String KEY_LNG="lng";
	static final String KEY_IMEI="imei";
	static final String KEY_VEHICULO_ID="vehiculo_id";
	static final String KEY_NOTICIA_ID="noticia_id";
	static final String KEY_NOTICIA="noticia";
	static final String KEY_LOGUEADO="logueado";
	static final String KEY_NAVEGADOR="navegador";
	static final String KEY_DESTINO="destino";
	static final String KEY_PAGINASOS="paginaSos";
	static final String KEY_RECEPTORES_SEG="receptores_seg";
	static final String KEY_LOCALIZADOR="localizador";
	static final String KEY_LOCALIZADOR_SEG="localizador_seg";
	static final String KEY_EN_COCHE="en_coche";
	static final String KEY_ES_OFICIAL="es_oficial";
	static final String KEY_LOCALIZADOR_RUTA="localizador_ruta";
	static final String KEY_MOST_ERR_GM="most_err_gm";
	static final String KEY_BOTACTIVADOS="botActivados";
	static final String DATABASE_NAME = "NGPSProfesionales";
	static final int DATABASE_VERSION = 2;
	static final String TABLE_CONFIGURACION = "Configuracion";
	static final String TABLE_HISTORIAL = "Historial";
	static final String TABLE_NOTICIAS = "Noticias";
	static final String KEY_ID_N = "id";
	static final String KEY_FECHA_N = "fecha";
	static final String KEY_ID_C = "id";
	static boolean clickIncidencia=false;
	static boolean recibir_incidencias=true;
	static String tipo_inci_id="";
	/**
	 * TIEMPO_ESPERA (8000) and TIEMPO_ESPERA_LENTO (1000) are mutable, while TIEMPO_PULSACION
	 * (800) is final.
	 */
	static long TIEMPO_ESPERA= 8000;
	static boolean recibido=false;
	static long TIEMPO_ESPERA_LENTO= 1000;
	static final long TIEMPO_PULSACION= 800;
	/**
	 * Each list is created once at class load and is not replaced by code here; every component
	 * that adds to it mutates the same instance, and ArrayList is not synchronized.
	 */
	static ArrayList<DatosReceptores> datosreceptores= new ArrayList<DatosReceptores>();
	static ArrayList<DatosGrupos> grupos= new ArrayList<DatosGrupos>();
	static ExpandableListView expandableList = null;
	static String receptores_des="";
	static String receptores_lat="";
	static String receptores_lng="";
	static String receptores_id="";
	static String receptores_seg="";
	static boolean error_carga_prov=true;
	static boolean error_carga_mun=true;
	static String pre_provincias_id_seg="";
	static String pre_municipios_id_seg="";
	static String pre_provincias_id="";
	static String pre_municipios_id="";
	static boolean actualizandoVistaProv=false;
	static AdapterCallejero aaI=null;
	static AdapterCallejero aaD=null;
	static ExpandableListView mExpandableListI=null;
	static ExpandableListView mExpandableListD=null;
	static String nav_a_nombre="";
	static String nav_a_latitud="";
	static String nav_a_longitud="";
	static float precision_minima=100;
	
	/**
	 * Shared lists of Coordenadas and Puntos; coordTmp starts null.
	 */
	static Coordenadas coordTmp;
	static ArrayList<Coordenadas> coordenadas= new ArrayList<Coordenadas>();
	static ArrayList<Puntos> puntos= new ArrayList<Puntos>();
	static boolean conMapa=true;
	
	/**
	 * Settings for the C set: time 2000, distances 10, minimum precision 10 and previous precision
	 * 10000; its manager and intent filters start null.
	 */
	static long tiempo_gpsC=2000;
	static float distancia_gpsC=10;
	static float distancia_locC=10;
	static float precision_antDC=10000;
	static float min_precisionC=10;
	static boolean modificado_locT=false;
	static IntentFilter intentFilterC=null;
	static IntentFilter intentFilter1C=null;
	static LocationManager locManC=null;
	static LocationListener locationListener0C;
	static LocationListener locationListener1C;

	static String latitudC="";
	static String longitudC="";
	static String precisionC="0";
	static float precisionfC=0;
	static String altitudC="";
	static long fechaC=0;

	static String latitudwC="";
	static String longitudwC="";
	static String altitudwC="";
	static String precisionwC="0";
	static float precisionwfC=0;
	static long fechawC=0;

	static String latitudpC="";
	static String longitudpC="";
	static String altitudpC="";
	static String precisionpC="0";
	static float precisionpfC=0;
	static long fechapC=0;
	
	static String latitudw="";
	static String longitudw="";
	static String altitudw="";
	static String precisionw="0";
	static float precisionwf=0;
	static float precisionwfB=0;

	static String latitudp="";
	static String longitudp="";
	static String altitudp="";
	static String precisionp="0";
	static float precisionpf=0;
	static float precisionpfB=0;
	
	static String latitudpB="";
	static String longitudpB="";
	static String altitudpB="";
	static String precisionpB="0";

	static String latitudwB="";
	static String longitudwB="";
	static String altitudwB="";
	static String precisionwB="0";

	static boolean tmpCreado=false;
	static FileOutputStream trackFileStream = null;
	static PrintWriter pw=null;

	/**
	 * Both track flags start false.
	 */
	static boolean grabandoTracks=false;
	static boolean pauseTracks=false;

	static boolean enNuevoPunto=false;
	static boolean enNuevoTrack=false;

	static final String PATH_TMP_TRACKS="/Download/SOS/MisTracks";

	static final String PATH_MIS_FOTOS="/Download/SOS/MisIncidencias";
	static final String PATH_RECIBIDOS_TRACKS="/Download/SOS/RecibidosTracks";

	/**
	 * Two shared track lists; the ArchivosTracks comparators can sort either one by start time.
	 */
	static ArrayList<ArchivosTracks> archivosTracksG= new ArrayList<ArchivosTracks>();
	static ArrayList<ArchivosTracks> archivosTracksR= new ArrayList<ArchivosTracks>();
	/**
	 * Permission request codes are all distinct (111 to 117 and 120), so a result handler can tell
	 * from the code alone which request was answered.
	 */
	static final int REQUEST_ACCESS_FINE_LOCATION = 111;
	static final int REQUEST_ACCESS_COARSE_LOCATION = 112;
	static final int REQUEST_CAMERA=113;
	static final int REQUEST_WRITE_EXTERNAL_STORAGE=114;
	static final int REQUEST_READ_EXTERNAL_STORAGE=115;
	static final int REQUEST_GET_ACCOUNTS=116;
  	static final int REQUEST_POST_NOTIFICATIONS=120;
	static final int REQUEST_CALL_PHONE=117;
	static final String PROPERTY_REG_ID="registration_id";
	static String NOTIFICATION_TITLE_BACKGROUND="S.O.S. Emergencias";
	static String NOTIFICATION_CONTENT_BACKGROUND="Grabación de  Tracks en segundo plano";
	static String NOTIFICATION_TITLE_P_BACKGROUND="S.O.S. Emergencias";
	static String NOTIFICATION_CONTENT_P_BACKGROUND="Localización en segundo plano";
	static String NOTIFICATION_CHANNEL_NAME_LOC_BACKGROUND="Grabación Tracks";
	static String NOTIFICATION_CHANNEL_NAME_LOC_P_BACKGROUND="Localización en segundo plano";
	static String NOTIFICATION_CHANNEL_DESC_TRACKS_BACKGROUND="Grabación de Tracks en segundo plano";
	static String NOTIFICATION_CHANNEL_DESC_P_BACKGROUND="Localización en segundo plano";
	/**
	 * Channel ids for the two background notifications; like the texts above, they are mutable
	 * strings.
	 */
	static String NOTIFICATION_CHANNEL_ID_LOC_BACKGROUND="grabar_track";
	static String NOTIFICATION_CHANNEL_ID_LOC_P_BACKGROUND="localizacion_background";
	/**
	 * NOTIF_ALERTA_ID and NOTIF_RUTA_ID are both 1, and Android's NotificationManager treats a
	 * notify with an id that is already showing (and the same tag) as an update of that
	 * notification.
	 */
	static int NOTIF_TRACK_BACKGROUND=401;
	static int NOTIF_LOC_BACKGROUND=501;
	static int NOTIF_ALERTA_ID=1;
	static int NOTIF_RUTA_ID=1;
	static int NOTIF_NOTICIA_ID=2;
	static int NOTIF_INCIDENCIA_ID=3;
	static int NOTIF_TRACK_ID=4;
	static int NOTIF_DISPONIBILIDAD_ID=5;
	static int NOTIF_CONF_RUTA_ID=15;
	static int NOTIF_CONF_SOS_ID=20;
	static int NOTIF_CONF_INCI_INI_ID=25;
	static int NOTIF_CONF_INCI_FIN_ID=30;
	static int NOTIF_CONF_DISPONIBILIDAD_ID=35;
	static int NOTIF_ALERTA_ID_CONF=1000;
	static Notification noti;
	static Notification noti_confirmacion;
	static Context _context;
	
	static boolean instEarth=false;
	static boolean instOsmAnd=false;
	static boolean instOrux=false;
	static boolean instMapsme=false;
	static String archivoDescargar="";
	static int estadoDescargas=0;
	/**
	 * fecha_u_envio and cont_envios start at 0; cont_envios is paired with the cap max_cont_envios
	 * of 5.
	 */
	static long fecha_u_envio=0;
	static int cont_envios=0;
	static int max_cont_envios=5;
	static int ordenAnterior=0;
	static final String ACTION_STRING_ACTIVITY="ToActivity";
	static Toast toast_envios;
	/**
	 * Start and end points of a track, with coordinates as text and times as longs; all start
	 * empty or 0.
	 */
	static String lat_inicial="";
	static String lng_inicial="";
	static String alt_inicial="";
	static long fec_inicial=0;
	static String lat_final="";
	static String lng_final="";
	static String alt_final="";
	static long fec_final=0;
	static boolean de_opciones=false;
	/**
	 * Empty until obtieneRutaLocal assigns it, so a path built from it before then has no root.
	 */
	static String PATH_LOCAL="";
	static String PATH_FIRMAR=RUTASERVERGESTION+"/accesos/firma_movil";
	static String datos_form_accesos="";
	static boolean a_mi_calendario=false;
	static boolean a_mis_revisiones=false;
	static boolean a_mis_acciones=false;
	static boolean mostrar_salir=false;
	static boolean salir_de_app=false;
	static final String archivo_settings="settingsCond.dat";
	static boolean iniciando_conf=true;
	static boolean permisoLocalizacion=false;
	static final String destinoCallejero="https://servidor.example/admin/getCallejeroMovil.php";
	/**
	 * Empty until assigned; generaIdent hashes its current value, so an identifier made before
	 * then hashes empty text in its place.
	 */
	static String imei="";
	static String mensaje_mostrar="";
	static int botActivados=1100000;
	static boolean logueado;
	static boolean hay_datos;
	static boolean playStore=true;
	static int es_oficial;
	static int localizador=0;
	static boolean localizador_ruta=false;
	static boolean en_coche=true;
	static boolean sonido_notificacion=true;
	static boolean usar_sirena=false;
	static boolean usar_sirena_disp=false;
	static boolean vibracion_notificacion=true;
	static boolean luz_notificacion=true;
	static String firebaseToken="";
	static String nuevoFirebaseToken="";
	static boolean firebaseTokenRegistrado;
	static String app_id_pn_nuevo="";
	static String app_id_pn="";
	static String SENDER_ID="YOUR_SENDER_ID";


    /**
     * A position stored as strings, plus an order index and a time; getCoordenadas puts longitude
     * first while toString puts latitude first (e.g. "3 - lat,lon,alt"), so the two are not
     * interchangeable.
     */
    static class Coordenadas{
		int orden;
		String latitud;
		String longitud;
		String altitud;
		long fecha;

    	/**
    	 * Takes longitude before latitude, although the fields are declared latitude first;
    	 * callers must pass them in this order, or the point is silently swapped.
    	 */
    	public Coordenadas(int orden, String longitud, String latitud, String altitud, long fecha){
    		this.orden=orden;
    		this.latitud=latitud;
    		this.longitud=longitud;
    		this.altitud=altitud;
    		this.fecha=fecha;
    	}
    	/**
    	 * Leaves every String null and orden and fecha at 0, so getCoordenadas returns
    	 * "null,null,null" until the setters run.
    	 */
    	public Coordenadas(){
    		super();
    	}

	    public String toString(){
	    	return orden+" - "+latitud+","+longitud+","+altitud;
	    }
	    /**
	     * Longitude, latitude, altitude is the order KML's coordinates element expects;
	     * Puntos.getPuntoKml places this text inside that element.
	     */
	    public String getCoordenadas(){
	    	return longitud+","+latitud+","+altitud;
	    }
	    public String getLatitud(){
	    	return latitud;
	    }
	    public String getLongitud(){
	    	return longitud;
	    }
	    public String getAltitud(){
	    	return altitud;
	    }
	    public int getOrden(){
	    	return orden;
	    }
	    public long getFecha(){
	    	return fecha;
	    }
	    public void setOrden(int orden){
	    	this.orden=orden;
	    }
	    public void setLatitud(String latitud){
	    	this.latitud=latitud;
	    }
	    public void setLongitud(String longitud){
	    	this.longitud=longitud;
	    }
	    public void setAltitud(String altitud){
	    	this.altitud=altitud;
	    }
	    public void setFecha(long fecha){
	    	this.fecha=fecha;
	    }

    }

    /**
     * A named point with a description that wraps its own Coordenadas; orden 0 and -1 get start
     * and end handling in both KML and GPX output.
     */
    static class Puntos{
    	private int orden;
		private String nombre;
		private String descripcion;
		private Coordenadas coordenadas;

    	/**
    	 * Creates the inner Coordenadas so the delegating getters and setters never reach a null
    	 * object.
    	 */
    	public Puntos(){
    		coordenadas= new Coordenadas();
    	}
    	/**
    	 * Writes the coordinate fields directly and leaves the inner Coordenadas' own orden at 0;
    	 * only the point's orden is set.
    	 */
    	public Puntos(int orden, String nombre, String descripcion, String latitud, String longitud, String altitud, long fecha){
    		coordenadas= new Coordenadas();
    		this.orden=orden;
    		this.nombre=nombre;
    		this.descripcion=descripcion;
    		this.coordenadas.latitud=latitud;
    		this.coordenadas.longitud=longitud;
    		this.coordenadas.altitud=altitud;
    		this.coordenadas.fecha=fecha;
    	}
	    /**
	     * Gives "orden - nombre(descripcion), lon,lat,alt", using the longitude-first text from
	     * Coordenadas.
	     */
	    public String toString(){
	    	return orden+" - "+nombre+"("+descripcion+"), "+coordenadas.getCoordenadas();
	    }
	    /**
	     * Builds one KML Placemark whose styleUrl is #ico_inicio for orden 0, #ico_fin for -1 and
	     * #ico_intermedio otherwise, so the document must contain Style elements with those ids,
	     * such as StyleIcon.getStyleIcon emits when given them. Name and description go inside
	     * CDATA, so markup characters in them need no escaping; LookAt is fixed at range 500, tilt
	     * 45 and heading 0.
	     */
	    public String getPuntoKml(){
	    	String imagen="ico_intermedio";
	    	if(orden==0){
	    		imagen="ico_inicio";
			}else if(orden==-1){
				imagen="ico_fin";
			}
	    	return "         \t\t<Placemark>\r\n"+
	    			"\t\t\t\t\t<name><![CDATA["+getNombre()+"]]></name>\r\n"+
	    			"\t\t\t\t\t<visibility>1</visibility>\r\n"+
	    			"\t\t\t\t\t<open>0</open>\r\n"+
	    			"\t\t\t\t\t<description><![CDATA["+getDescripcion()+"]]></description>\r\n"+
	    			"\t\t\t\t\t<LookAt>\r\n"+
	    			"\t\t\t\t\t\t<longitude>"+getLongitud()+"</longitude>\r\n"+
	    			"\t\t\t\t\t\t<latitude>"+getLatitud()+"</latitude>\r\n"+
	    			"\t\t\t\t\t\t<range>500</range>\r\n"+
	    			"\t\t\t\t\t\t<tilt>45</tilt>\r\n"+
	    			"\t\t\t\t\t\t<heading>0</heading>\r\n"+
	    			"\t\t\t\t\t</LookAt>\r\n"+
	    			"\t\t\t\t\t<styleUrl>#"+imagen+"</styleUrl>\r\n"+
	    			"\t\t\t\t\t<Point>\r\n\t        \t\t\t"+
    			"<coordinates>\r\n        "+
    			"\t\t\t\t\t"+getCoordenadas()+"\r\n"+
    			"        \t\t\t\t</coordinates>\r\n"+
    			"        \t\t\t</Point>\r\n"+
    			"        \t\t</Placemark>\r\n";
	    }
	    /**
	     * Builds one GPX wpt with lat and lon as single-quoted attributes and the altitude as ele;
	     * for orden -1, both name and description get the prefix "Fin Track. ", e.g. the name
	     * "Salida" becomes "Fin Track. Salida", and cmt and desc carry the same text.
	     */
	    public String getPuntoGpx(){
	    	String nom=getNombre();
	    	String desc=getDescripcion();
	    	if(orden==-1){
	    		nom="Fin Track. "+nom;
	    		desc="Fin Track. "+desc;
	    	}
	    	return "\t\t<wpt lat='"+getLatitud()+"' lon='"+getLongitud()+"'>\r\n"+
	    			"\t\t\t<ele>"+getAltitud()+"</ele>\r\n"+
	    			"\t\t\t<name><![CDATA["+nom+"]]></name>\r\n"+
	    			"\t\t\t<cmt><![CDATA["+desc+"]]></cmt>\r\n"+
	    			"\t\t\t<desc><![CDATA["+desc+"]]></desc>\r\n"+
	    			"        </wpt>\r\n";
	    }
	    /**
	     * Delegates to the inner Coordenadas, so the order is longitude, latitude, altitude.
	     */
	    public String getCoordenadas(){
	    	return coordenadas.getCoordenadas();
	    }
	    public String getNombre(){
	    	return nombre;
	    }
	    public String getDescripcion(){
	    	return descripcion;
	    }
	    public String getLatitud(){
	    	return coordenadas.getLatitud();
	    }
	    public String getLongitud(){
	    	return coordenadas.getLongitud();
	    }
	    public String getAltitud(){
	    	return coordenadas.getAltitud();
	    }
	    public long getFecha(){
	    	return coordenadas.getFecha();
	    }
	    public int getOrden(){
	    	return orden;
	    }
	    public void setOrden(int orden){
	    	this.orden=orden;
	    }
	    public void setNombre(String nombre){
	    	this.nombre=nombre;
	    }
	    public void setDescripcion(String descripcion){
	    	this.descripcion=descripcion;
	    }
	    public void setLatitud(String latitud){
	    	this.coordenadas.setLatitud(latitud);
	    }
	    public void setLongitud(String longitud){
	    	this.coordenadas.setLongitud(longitud);
	    }
	    public void setAltitud(String altitud){
	    	this.coordenadas.setAltitud(altitud);
	    }
	    public void setFecha(long fecha){
	    	this.coordenadas.setFecha(fecha);
	    }

    }

    static class StyleLine{
    	private int orden;
		private String id;
		private String color;
		private String width;

    	public StyleLine(int orden, String id, String color, String width){
    		this.orden=orden;
    		this.id=id;
    		this.color=color;
    		this.width=width;
    	}
    	public StyleLine(){
    		super();
    	}

	    public String toString(){
	    	return orden+" - "+id+","+color+","+width;
	    }
	    /**
	     * Fills defaults in place: a color that is empty or "0" after trim becomes ccFF0000, and
	     * such a width becomes 8; the fields themselves are overwritten, so later getColor and
	     * getWidth calls also return the defaults.
	     */
	    public String getStyleLine(){
	    	if(color.trim().equals("") || color.trim().equals("0")){
	    			color="ccFF0000";
	    		}
	    	if(width.trim().equals("") || width.trim().equals("0")){
    			width="8";
    		}
	    	return "\t\t\t<Style id='"+id+"'>\r\n"+
	    			"\t\t\t\t<LineStyle>\r\n "+
	    			"\t\t\t\t\t<color>"+color+"</color>\r\n    "+
	    			"\t\t\t\t<width>"+width+"</width>\r\n  "+
	    			"\t\t\t\t</LineStyle>\r\n"+
	    			"\t\t\t</Style>\r\n";
	    }
	    public String getId(){
	    	return id;
	    }
	    public String getColor(){
	    	return color;
	    }
	    public String getWidth(){
	    	return width;
	    }
	    public int getOrden(){
	    	return orden;
	    }
	    public void setOrden(int orden){
	    	this.orden=orden;
	    }
	    public void setId(String id){
	    	this.id=id;
	    }
	    public void setColor(String color){
	    	this.color=color;
	    }
	    public void setWidth(String width){
	    	this.width=width;
	    }
    }

    /**
     * KML icon style whose image depends only on orden.
     */
    static class StyleIcon{
    	private int orden;
		private String id;

    	public StyleIcon(int orden, String id){
    		this.orden=orden;
    		this.id=id;
    	}
    	public StyleIcon(){
    		super();
    	}

	    public String toString(){
	    	return orden+" - "+id+","+getHref();
	    }
	    /**
	     * Emits a Style with the given id, scale 1.3, the icon from getHref, a hotspot at pixel
	     * 32,1 and a balloon whose text uses KML's $[name] and $[description] placeholders, which
	     * the viewer fills in from each Placemark.
	     */
	    public String getStyleIcon(){
	    	String href=getHref();
	    	return "\t\t\t<Style id='"+id+"'>\r\n"+
	    			"\t\t\t\t<IconStyle>\r\n"+
					"\t\t\t\t\t<scale>1.3</scale>\r\n"+
					"\t\t\t\t\t<Icon>\r\n"+
	    			" \t\t\t\t\t\t<href>"+href+"</href>\r\n"+
					"\t\t\t\t\t</Icon>\r\n"+
	    			"\t\t\t\t\t<hotSpot x='32' y='1' xunits='pixels' yunits='pixels'/>\r\n   "+
	    			"\t\t\t</IconStyle>\r\n"+
	    			"\t\t\t\t<BalloonStyle>\r\n"+
	    			"\t\t\t\t\t<text><![CDATA[<b>$[name]</b><br/>$[description]]]></text>\r\n"+
	    			"\t\t\t\t</BalloonStyle>\r\n"+
	    			"\t\t\t</Style>\r\n";
	    }
	    public String getId(){
	    	return id;
	    }
	    /**
	     * Splits on orden in the same three ways as Puntos.getPuntoKml: 0 gives the start icon, -1
	     * the end icon and any other value the intermediate icon, each a fixed web address.
	     */
	    public String getHref(){
	    	String href="";
			if(orden==0){
				href="http://maps.google.com/mapfiles/kml/paddle/go.png";
			}else if(orden==-1){
				href="http://maps.google.com/mapfiles/kml/paddle/grn-square.png";
			}else{
				href="http://maps.google.com/mapfiles/kml/paddle/grn-stars.png";
			}
	    	return href;
	    }
	    public int getOrden(){
	    	return orden;
	    }
	    public void setOrden(int orden){
	    	this.orden=orden;
	    }
	    public void setId(String id){
	    	this.id=id;
	    }
    }
    /**
     * Describes one track file: its name, description, receiver id, start time and the two format
     * flags _kml and _gpx.
     */
    static class ArchivosTracks{
    	/**
    	 * Compares explicitly instead of subtracting, so large long times cannot overflow an int
    	 * result; starts 5 and 9 give -1, and equal starts give 0.
    	 */
    	public static Comparator<ArchivosTracks> OrdenFechaASC= new Comparator<ArchivosTracks>(){
    		public int compare(ArchivosTracks p1, ArchivosTracks p2){
    			return ((p1.getFInicio())<(p2.getFInicio())?-1:((p1.getFInicio())==(p2.getFInicio())?0:1));
    		}
    	};
    	/**
    	 * Sorts descending by swapping the arguments to Long.compareTo; starts 5 and 9 give a
    	 * positive value, which puts 9 first.
    	 */
    	public static Comparator<ArchivosTracks> OrdenFechaDESC= new Comparator<ArchivosTracks>(){
    		public int compare(ArchivosTracks p1, ArchivosTracks p2){
    			Long f1= p1.getFInicio();
    			Long f2= p2.getFInicio();
    			return f2.compareTo(f1);
    		}
    	};
		private String _track;
    	private String _nombre;
		private String _descripcion;
		private int _id_receptor;
		private long _f_inicio;
		private boolean _kml;
		private boolean _gpx;

    	public ArchivosTracks(){
    		super();
    		_track=null;
			_nombre=null;
			_descripcion=null;
			_id_receptor=0;
			_f_inicio=0;
			_kml=false;
			_gpx=false;
    	}
    	public ArchivosTracks(String track, String nombre, String descripcion, int id_receptor, long f_inicio, boolean kml, boolean gpx){
    		_nombre=nombre;
	    	_descripcion=descripcion;
	    	_id_receptor=id_receptor;
	    	_f_inicio=f_inicio;
	    	_track=track;
	    	_kml=kml;
	    	_gpx=gpx;
		}
	    public String getTrack(){
	    	return _track;
	    }
	    public String getNombre(){
	    	return _nombre;
	    }
	    public String getDescripcion(){
	    	return _descripcion;
	    }
	    public void setDescripcion(String descripcion){
	    	this._descripcion=descripcion;
	    }

	    public int getIdReceptor(){
	    	return _id_receptor;
	    }
	    public long getFInicio(){
	    	return _f_inicio;
	    }
		public boolean getKml(){
			return _kml;
		}
		public void setKml(boolean kml){
			this._kml=kml;
		}
		public boolean getGpx(){
			return _gpx;
		}
		public void setGpx(boolean gpx){
			this._gpx=gpx;
		}
	}
    /**
     * Metadata read from a track file; a null name or description and a 0 id or start mean "not
     * read yet" to the handlers below, so a real value of 0 cannot be told apart from a missing
     * one.
     */
    static class datXml{
		private String _nombre, _descripcion;
		private int _id_receptor;
		private long _f_inicio;

    	public datXml(){
    		super();
    		_nombre=null;
			_descripcion=null;
			_id_receptor=0;
			_f_inicio=0;
    	}
    	public datXml(String nombre, String descripcion, int id_receptor, long f_inicio){
    		_nombre=nombre;
	    	_descripcion=descripcion;
	    	_id_receptor=id_receptor;
	    	_f_inicio=f_inicio;
    	}
	    public String getNombre(){
	    	return _nombre;
	    }
	    public void setNombre(String nombre){
	    	this._nombre=nombre;
	    }
	    public String getDescripcion(){
	    	return _descripcion;
	    }
	    public void setDescripcion(String descripcion){
	    	this._descripcion=descripcion;
	    }

	    public int getIdReceptor(){
	    	return _id_receptor;
	    }
	    public void setIdReceptor(int id_receptor){
	    	this._id_receptor=id_receptor;
	    }
	    public long getFInicio(){
	    	return _f_inicio;
	    }
	    public void setFInicio(long f_inicio){
	    	this._f_inicio=f_inicio;
	    }
	}
    /**
     * SAX handler for KML that starts collecting at the Document element and fills a single
     * datXml; getItems returns null if no Document element was seen.
     */
    static class ItemKMLHandler extends DefaultHandler {
        boolean currentElement = false;
        boolean encontrado = false;
        String currentValue = "";
        datXml item = null;
        public datXml getItems() {
            return item;
        }

        /**
         * Every start tag clears the text buffer, so endElement sees only text read after the
         * latest start tag. The parser must be namespace-aware: SAX passes an empty localName when
         * namespace processing is off, and then no name here would match. Each Document start
         * replaces item, so the last Document wins.
         */
        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            currentElement = true;
            currentValue = "";
            if (localName.equals("Document")){
                item = new datXml();
                encontrado=true;
            }
        }

        /**
         * Only the first name and description after Document are kept, because later ones find the
         * field already non-null. Data elements fill two fields in turn: one whose text parses to
         * a nonzero int sets the receiver id, and only once the id is nonzero does a later Data
         * set the start time, while unparseable text leaves 0. For example, Data "42" then Data
         * "1500" give id 42 and start 1500, and a third Data is ignored.
         */
        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            currentElement = false;
            int id_receptor=0;
            long f_inicio=0;
            if (encontrado){
	            if (localName.equalsIgnoreCase("name") && item.getNombre()==null)
	                item.setNombre(currentValue);
	            else if (localName.equalsIgnoreCase("description") && item.getDescripcion()==null)
	                item.setDescripcion(currentValue);
	            else if (localName.equalsIgnoreCase("Data") && item.getIdReceptor()==0){
	            	try{
	            		id_receptor=Integer.parseInt(currentValue.toString());
		            } catch (NumberFormatException nfe) {
		            }
	            	item.setIdReceptor(id_receptor);
	            }
	            else if (localName.equalsIgnoreCase("Data") && item.getFInicio()==0){
	            	try{
            			f_inicio=Long.parseLong(currentValue.trim());
	            	}catch(NumberFormatException nfe){
	            	}
	            	item.setFInicio(f_inicio);
	            }
            }
        }
        /**
         * Appends each chunk, since SAX may split an element's text across several calls; after
         * any end tag the flag is false, so text between a child's end tag and its parent's end
         * tag is dropped.
         */
        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            if (currentElement) {
                currentValue = currentValue + new String(ch, start, length);
            }
        }
    }
	/**
	 * GPX counterpart that starts collecting at the metadata element; desc, author and keywords
	 * take the roles that description and the two Data elements have in the KML handler.
	 */
	static class ItemGPXHandler extends DefaultHandler {
		boolean currentElement = false;
		boolean encontrado = false;
		String currentValue = "";
		datXml item = null;
		public datXml getItems() {
			return item;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
								 Attributes attributes) throws SAXException {
			currentElement = true;
			currentValue = "";
			if (localName.equals("metadata")){
				item = new datXml();
				encontrado=true;
			}
		}

		/**
		 * name, desc and author are taken only on first sight, as in the KML handler, but every
		 * keywords element overwrites the start time, and keywords text that does not parse resets
		 * it to 0.
		 */
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			currentElement = false;
			int id_receptor=0;
			long f_inicio=0;
			if (encontrado){
				if (localName.equalsIgnoreCase("name") && item.getNombre()==null)
					item.setNombre(currentValue);
				else if (localName.equalsIgnoreCase("desc") && item.getDescripcion()==null)
					item.setDescripcion(currentValue);
				else if (localName.equalsIgnoreCase("author") && item.getIdReceptor()==0){
					try{
						id_receptor=Integer.parseInt(currentValue.toString());
					} catch (NumberFormatException nfe) {
					}
					item.setIdReceptor(id_receptor);
				}
				else if (localName.equalsIgnoreCase("keywords")){
					f_inicio=0;
					try{
						f_inicio=Long.parseLong(currentValue.trim());
					}catch(NumberFormatException nfe){
					}
					item.setFInicio(f_inicio);
				}
			}
		}
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if (currentElement) {
				currentValue = currentValue + new String(ch, start, length);
			}
		}
	}
	/**
	 * Gives the hex MD5 of the string's bytes in the platform default charset; each byte is masked
	 * to 0..255 and left-padded to two digits, e.g. byte 0x0a becomes "0a" rather than "a", so a
	 * successful hash always gives 32 lowercase hex characters. If MD5 is unavailable, the result
	 * is the empty string.
	 */
	final public static String md5(String str){
        try{
	        MessageDigest digest=java.security.MessageDigest.getInstance("MD5");
            digest.update(str.getBytes());
            byte[] hash=digest.digest();
            StringBuilder bro=new StringBuilder();
            for (byte b:hash){
                String str2;
                for(str2=Integer.toHexString(b&255);str2.length()<2;str2="0"+str2){}
                bro.append(str2);
            }
            return bro.toString();
        }catch(NoSuchAlgorithmException localNoSuchAlgorithmException){}
        return "";
    }
	/**
	 * Draws characters from DATA with replacement using one shared Random; some characters repeat
	 * in DATA, so the draw is not uniform, e.g. 'a' appears three times in 20 and is picked with
	 * probability 3/20 each time.
	 */
	static public class GenerateRandomString{
        public static final String DATA = "a1c2b3a4c5f6d7b8e9a0";
        public static final Random RANDOM = new Random();
        public static String randomString(int n) {
            StringBuilder sb = new StringBuilder(n);
            for (int i = 0; i < n; i++)
                sb.append(DATA.charAt(RANDOM.nextInt(DATA.length())));
            return sb.toString();
        }
    }
	/**
	 * longitudLIC is 2, 3 or 4, so longitudRESP is 4, 6 or 8, and both random parts have that
	 * length around the 32-character MD5 of valor, imei, ":", Vers, the length and valor2. With
	 * longitudRESP 6, valor3 has 6+32+6 = 44 characters, is split at 22 and grows to 46; lengths 4
	 * and 8 give 42 and 50.
	 */
	static public String generaIdent(){
        int longitudLIC=2 + new Random().nextInt(3);
        int longitudRESP=longitudLIC * 2;
        String valor= GenerateRandomString.randomString(longitudRESP);
        String valor2= GenerateRandomString.randomString(longitudRESP);
        int longitudLIC_= 1;
        String valor4= GenerateRandomString.randomString(longitudLIC_);
        String valor3= valor + md5(valor + imei + ":"+Vers + longitudRESP + valor2) + valor2;
        // se inserta la longitud y un carácter aleatorio en mitad del identificador
        valor3= valor3.substring(0, valor3.length() / 2) + longitudRESP + valor4 + valor3.substring(valor3.length() / 2);
		return valor3;
	}
	/**
	 * Joins a random three-digit number (100 to 999), the current Unix time in whole seconds, a
	 * random two-digit number (10 to 99) and one uppercase letter, e.g. 345, then the seconds,
	 * then 27, then K.
	 */
	static public String generaIMEI(Context context){
		Random rn = new Random();
		String mTel=Long.toString(System.currentTimeMillis() / 1000);
		int n1=rn.nextInt(999 - 100 + 1) + 100;
		int n2=rn.nextInt(99- 10 + 1) + 10;
		char[] tagStartSymbols ="ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
		char c= tagStartSymbols[(int) (rn.nextInt(tagStartSymbols.length - 0))];
		String iemi=Integer.toString(n1)+mTel+Integer.toString(n2)+String.valueOf(c);
		return iemi;
	}
	/**
	 * Deletes track files from three folders under external storage. It returns at once on Android
	 * versions above Q (API 29), so it runs only on API 29 and below. Each folder has its own try,
	 * so an exception ends that folder's scan without stopping the others.
	 */
	static public void limpiaNavegadores() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
			return;
		}
		// Top-level files whose lowercased extension is kml, kmz or gpx are deleted; a name
		// without a dot is taken whole as its extension, so a file named exactly "gpx" is also
		// deleted.
		File _file= new File(Environment.getExternalStorageDirectory()+File.separator+ "MapsWithMe");
		try {
			if (_file.isDirectory()) {
				for (File child : _file.listFiles()) {
					if (child.isDirectory())
						continue;
					String nombre = child.getName();
					String ext = (nombre.substring(nombre.lastIndexOf(".") + 1, nombre.length())).toLowerCase();
					if (ext.equals("kml") || ext.equals("kmz") || ext.equals("gpx")) {
						child.delete();
					}
				}
			}
		} catch (Exception exception) {
		}
		// _file2 and _file4 are the received and own track folders whose file names are matched by
		// prefix below.
		File _file1= new File(Environment.getExternalStorageDirectory()+File.separator+ "MapsWithMe"+File.separator+"bookmarks");
		File _file2= new File(Environment.getExternalStorageDirectory()+File.separator+ "download"+File.separator+"SOS"+File.separator+"RecibidosTracks"+File.separator);
		File _file4= new File(Environment.getExternalStorageDirectory()+File.separator+ "download"+File.separator+"SOS"+File.separator+"MisTracks"+File.separator);
		try {
			if (_file1.isDirectory()) {
				for (File child : _file1.listFiles()) {
					if (child.isDirectory())
						continue;
					String nombre = child.getName();
					//borramos los que coinciden con un archivo de la carpeta RecibidosTracks
					for (File child2 : _file2.listFiles() != null ? _file2.listFiles() : new File[0]) {
						String nombre2=child2.getName();
						int punto=nombre2.lastIndexOf(".");
						String nom2=(nombre2.substring(0, punto));
						if (child2.isDirectory())
							continue;
						if(nombre.startsWith(nom2)){
							child.delete();
							break;
						}
					}
					//si tiene caché hay q borrarlo
					if(nombre.startsWith("cacheAttachment")){
						child.delete();
					}
				}
			}
		} catch (Exception exception) {
		}
		// Applies the same prefix matching to the tracklogs files, checked against the own tracks
		// folder, without the cache rule.
		File _file3= new File(Environment.getExternalStorageDirectory()+File.separator+ "oruxmaps"+File.separator+"tracklogs");
		try {
			if (_file3.isDirectory()) {
				for (File child : _file3.listFiles()) {
					if (child.isDirectory())
						continue;
					String nombre = child.getName();
					//borramos los que coinciden con un archivo de la carpeta MisTracks
					for (File child2 : _file4.listFiles()) {
						String nombre2 = child2.getName();
						int punto = nombre2.lastIndexOf(".");
						String nom2 = (nombre2.substring(0, punto));
						if (child2.isDirectory())
							continue;
						if (nombre.startsWith(nom2)) {
							child.delete();
							break;
						}
					}
				}
			}
		} catch (Exception exception) {
		}

	}
	/**
	 * Picks the root for local files: on Android Q (API 29) and later, the app-specific external
	 * files directory, which needs no storage permission; on older versions, the shared external
	 * storage root.
	 */
	public static void obtieneRutaLocal(Context context){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			PATH_LOCAL=""+context.getExternalFilesDir(null);
		}else{
			PATH_LOCAL=""+Environment.getExternalStorageDirectory();
		}
	}
}
