/*
 * Lets a user search street addresses on a server, narrow the search by province and municipality,
 * and hand a picked result to navigation or map apps. Typing more than three characters starts
 * LoadAddressAsyncTask through AddressAdapter. Each search fills addressList with names for the
 * dropdown and, in the same order, direccionesList with the coordinates used when an entry is
 * picked. Two expandable lists hold the province and municipality filters; LoadProvMunAsyncTask
 * loads them at start, and each collapse turns them into comma-separated id strings in Valores,
 * which enviaProvMun can save. All network calls post forms with an accion field to one endpoint,
 * and the background tasks wait by polling flags that the OkHttp callbacks set on the UI thread.
 */
package torsalin.emergencias.profesionales;

import android.app.Activity;
import androidx.core.content.ContextCompat;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own address field as a TextWatcher; only onTextChanged does work: it starts
 * searches, hides stale destination buttons and collapses open filter lists.
 */
public class Callejero extends Activity implements TextWatcher {

    private AutoCompleteTextView addressView;
    private AddressAdapter adapter;
    private FrameLayout cargando;
    /**
     * Names shown in the address dropdown. The AddressAdapter constructor creates it empty, so
     * getCount works before any search, and each finished search replaces it in
     * LoadAddressAsyncTask.onPostExecute.
     */
    public static List<String> addressList;
    /**
     * Full search results, built in the same loop and order as addressList, so the dropdown
     * position picked in onItemClick selects the matching coordinates.
     */
    public static List<Direcciones> direccionesList = new ArrayList<>();
    /**
     * Elapsed-realtime milliseconds of the last click onPulsado accepted; starts at zero.
     */
    private long tiempoPulsado = 0;
    Context context;
    boolean todasProv = true;
    boolean todasMun = true;
    /**
     * How many loaded entries the server marked selected; shown as the header counter when not all
     * are selected.
     */
    int cant_prov = 0;
    int cant_mun = 0;
    /**
     * The one filter loader kept; actualiza_datos cancels it before starting another.
     */
    private LoadProvMunAsyncTask provMunTask;
    public static ArrayList<Parent> arrayParentsI = new ArrayList<Parent>();
    public static ArrayList<Parent> arrayParentsD = new ArrayList<Parent>();
    public static ArrayList<Hijo> arrayChildrenI = new ArrayList<Hijo>();
    public static ArrayList<Hijo> arrayChildrenD = new ArrayList<Hijo>();

    /**
     * Read by the province collapse listener: actualiza asks for a municipality reload when
     * exactly one province is chosen, and guarda asks for the choice to be saved. The listener
     * resets actualiza on every collapse and guarda after use.
     */
    public static boolean actualiza = false;
    public static boolean guarda = false;
    /**
     * Gates the "no results" toast in the off-main-thread search branch; onTextChanged clears it
     * when more than 25 characters are inserted at once.
     */
    public static boolean buscar = true;
    static boolean fin = false;

    /**
     * Progress dialog that actualiza_datos shows. It is static and shared, so the address search
     * callbacks dismiss it and null it too.
     */
    static CustomAlert customAlert = null;

    OkHttpClient okHttpClient;

    /**
     * Handles the in-app "ToActivity" broadcast. The prefix of the msj extra says what kind of
     * item arrived; each kind sets a flag in Valores and closes this screen. A broadcast without
     * extras throws a NullPointerException here, which the catch swallows.
     */
    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            try{
                String action = intent.getAction();

                if(action!=null) {

                    if (action.equalsIgnoreCase("ToActivity")) {
                        Bundle bundleExtras = intent.getExtras();
                        String datos = bundleExtras.getString("msj");


                        // The three prefixes differ early on, so at most one handler runs for any
                        // message.
                        if((datos!=null)&&(datos.trim().startsWith("Nueva ruta recibida."))){
                            marcaBotRuta();
                        }

                        if((datos!=null)&&(datos.trim().startsWith("Nueva noticia recibida."))){
                            marcaBotNoticia();
                        }else
                        if((datos!=null)&&(datos.trim().startsWith("Nueva Incidencia recibida."))){
                            marcaBotIncidencias();
                        }
                    }
                }
            }catch (NullPointerException e){
            }
        }
    };

    /**
     * Builds the screen: registers the receiver, styles the views, sets up both filter lists with
     * one parent each, starts the first filter load and wires the address field and its dropdown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        if(activityReceiver != null) {
            IntentFilter filtro = new IntentFilter("ToActivity");
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, on every Android version.
            ContextCompat.registerReceiver(Callejero.this, activityReceiver, filtro, ContextCompat.RECEIVER_NOT_EXPORTED);

        }
        setContentView(R.layout.activity_callejero);


        okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();

        // One font loaded from assets is applied to the search field and all five buttons.
        final Typeface tipoLetra = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        AutoCompleteTextView at_c = (AutoCompleteTextView) findViewById(R.id.address);
        at_c.setTypeface(tipoLetra);
        Button bot_anteriorc = (Button) findViewById(R.id.buttonAnteriorC);
        bot_anteriorc.setTypeface(tipoLetra);
        Button bot_plegarc = (Button) findViewById(R.id.buttonPlegarC);
        bot_plegarc.setTypeface(tipoLetra);
        Button bot_navigationc = (Button) findViewById(R.id.buttonNavigationC);
        bot_navigationc.setTypeface(tipoLetra);
        Button bot_sygicc = (Button) findViewById(R.id.buttonSygicC);
        bot_sygicc.setTypeface(tipoLetra);
        Button bot_verc = (Button) findViewById(R.id.buttonVerC);
        bot_verc.setTypeface(tipoLetra);

        context = this;

        // Clears any destination left from an earlier visit, so no launch uses old coordinates
        // before a result is picked.
        Valores.nav_a_latitud="";
        Valores.nav_a_longitud="";

        Valores.mExpandableListI=null;
        Valores.mExpandableListD=null;

        Valores.mExpandableListI = (ExpandableListView)findViewById(R.id.expandable_list_i);
        Valores.mExpandableListD = (ExpandableListView)findViewById(R.id.expandable_list_d);


        // These lists are static and outlive the activity, so they are emptied before the parents
        // are rebuilt. After these clears every isEmpty check below holds, and each parent gets a
        // fresh children list.
        arrayParentsI.clear();
        arrayParentsD.clear();
        arrayChildrenI.clear();
        arrayChildrenD.clear();

        Parent parent0 = new Parent("0",0,"Prov.",false);
        Parent parent1 = new Parent("1",0,"Mun.",false);

        if(arrayParentsI.isEmpty()) {
            arrayParentsI.add(parent0);
        }
        if(arrayChildrenI.isEmpty()) {
            // The new list is handed to parent0 and also kept in arrayChildrenI, which the loader
            // later clears and refills.
            parent0.setArrayChildren(arrayChildrenI = new ArrayList<Hijo>());
        }

        if(arrayParentsD.isEmpty()) {
            arrayParentsD.add(parent1);
        }
        if(arrayChildrenD.isEmpty()) {
            parent1.setArrayChildren(arrayChildrenD = new ArrayList<Hijo>());
        }


        // Refreshes an adapter left in Valores by an earlier instance, if there is one; this
        // screen's adapters are created only below.
        if(Valores.aaI!=null){Valores.aaI.notifyDataSetChanged();}
        if(Valores.aaI!=null){Valores.aaI.notifyDataSetChanged();}

        // "-1" requests the stored filter with no province chosen; the loader then rebuilds both
        // children lists and the checks from the reply.
        actualiza_datos("-1","");

        // The adapters are created after the load starts. The loader's UI-thread work can only run
        // after onCreate returns, so Valores.aaI and aaD are set by the time it calls them.
        Valores.aaI = new AdapterCallejero(context, arrayParentsI);
        Valores.aaD = new AdapterCallejero(context, arrayParentsD);

        Valores.mExpandableListI.setAdapter(Valores.aaI);
        Valores.mExpandableListD.setAdapter(Valores.aaD);

        Valores.mExpandableListI.setClickable(true);
        Valores.mExpandableListD.setClickable(true);

        // Returning false lets the list expand and collapse the group itself.
        Valores.mExpandableListI.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return false;
            }
        });
        Valores.mExpandableListD.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return false;
            }
        });

        Valores.mExpandableListI.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return false;
            }
        });

        // Expanding the province list hides the municipality list so only one is open, shows the
        // fold button and its label, and refreshes the header counter.
        Valores.mExpandableListI.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                LinearLayout linear = (LinearLayout) findViewById(R.id.linear_list_d);
                linear.setVisibility(View.GONE);
                int cont = 0;

                TextView cant_p00;

                // Contador de provincias seleccionadas en la cabecera de la lista
                cant_p00 = (TextView)findViewById(291061);
                if (cant_p00!=null)
                {

                    // A checked parent means "all", so the count stays 0 and the label reads
                    // "Todas". Otherwise each checked child is counted; for example, 2 of 50
                    // checked gives "2".
                    if(!arrayParentsI.get(0).isSelected()) {
                        for (Hijo hijo : arrayChildrenI) {
                            if (hijo.isSelected()) {
                                cont++;
                            }
                        }
                    }

                    if(cont>0) {
                        cant_p00.setText(""+cont);
                        cant_p00.setVisibility(View.VISIBLE);
                    }else{
                        cant_p00.setText("Todas");
                    }

                    cant_p00.setVisibility(View.VISIBLE);
                }


                Button bot_plegarc = (Button) findViewById(R.id.buttonPlegarC);
                bot_plegarc.setVisibility(View.VISIBLE);
                TextView b01C = (TextView) findViewById(R.id.b01C);
                b01C.setVisibility(View.VISIBLE);

                // Closes the keyboard that the address field opened, using the counter view's
                // window token.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(cant_p00.getWindowToken(), 0);

            }
        });

        Valores.mExpandableListD.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                LinearLayout linear = (LinearLayout) findViewById(R.id.linear_list_i);
                linear.setVisibility(View.GONE);
                int cont = 0;

                TextView cant_p00;

                // Contador de municipios seleccionados en la cabecera de la lista
                cant_p00 = (TextView)findViewById(291062);
                if (cant_p00!=null)
                {

                    if(!arrayParentsD.get(0).isSelected()) {
                        for (Hijo hijo : arrayChildrenD) {
                            if (hijo.isSelected()) {
                                cont++;
                            }
                        }
                    }

                    if(cont>0) {
                        cant_p00.setText(""+cont);
                        cant_p00.setVisibility(View.VISIBLE);
                    }else{
                        cant_p00.setText("Todos");
                    }

                    cant_p00.setVisibility(View.VISIBLE);
                }


                Button bot_plegarc = (Button) findViewById(R.id.buttonPlegarC);
                bot_plegarc.setVisibility(View.VISIBLE);
                TextView b01C = (TextView) findViewById(R.id.b01C);
                b01C.setVisibility(View.VISIBLE);

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(cant_p00.getWindowToken(), 0);

            }
        });

        // On collapse, the province choice becomes Valores.pre_provincias_id and the municipality
        // choice pre_municipios_id. Depending on the flags, the choice is then saved,
        // municipalities are reloaded, or the municipality list is reset.
        Valores.mExpandableListI.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {

                TextView cant_p00 = (TextView) findViewById(291061);


                Button bot_plegarc = (Button) findViewById(R.id.buttonPlegarC);
                bot_plegarc.setVisibility(View.GONE);
                TextView b01C = (TextView) findViewById(R.id.b01C);
                b01C.setVisibility(View.GONE);

                LinearLayout linear = (LinearLayout) findViewById(R.id.linear_list_d);
                linear.setVisibility(View.VISIBLE);

                int i=0;
                boolean todosSel=true;
                Parent parent0 = arrayParentsI.get(0);


                String str="0";
                String str1="0";

                // A checked parent overrides the children: every child is marked selected and both
                // ids fall back to "0".
                if(parent0.isSelected()){

                    Valores.pre_provincias_id="0";
                    Valores.pre_municipios_id="0";

                    for (Hijo hijo : arrayChildrenI) {
                        hijo.setSelected(true);
                    }

                }else {
                    str = "";

                    for (Hijo hijo : arrayChildrenI) {
                        int id_aux = hijo.getId();

                        if (hijo.isSelected()) {
                            i++;
                            if (!str.trim().equals("")) {
                                str += ",";
                            }
                            str += id_aux;
                        }else{
                            todosSel=false;
                        }
                    }

                    Valores.pre_provincias_id = str;
                    if (i > 1){Valores.pre_municipios_id = "0";}
                }

                // No checked province is turned back into "all": the parent is checked, its image
                // updated and every child selected. The actualizandoVistaProv flag skips this
                // reset once and is cleared right after either way.
                if((str.trim().equals(""))&&(!Valores.actualizandoVistaProv)){

                    Valores.actualizandoVistaProv=false;

                    Valores.pre_provincias_id = "0";
                    Valores.pre_municipios_id = "0";

                    parent0.setSelected(true);
                    ImageView i2 = (ImageView) findViewById(R.id.parentImage);
                    if (i2!=null){
                        i2.setImageResource(R.drawable.chk_si);
                    }

                    for (Hijo hijo : arrayChildrenI) {
                        hijo.setSelected(true);
                    }

                    str = "0";
                    i = 0;
                }

                Valores.actualizandoVistaProv=false;

                Parent parent1 = arrayParentsD.get(0);

                // With the municipality parent checked the id is "0"; otherwise the checked
                // children form the list, which may be empty.
                if(parent1.isSelected()){

                    Valores.pre_municipios_id = "0";

                }else {
                    str1 = "";

                    for (Hijo hijo : arrayChildrenD) {
                        int id_aux = hijo.getId();

                        if (hijo.isSelected()) {
                            if (!str1.trim().equals("")) {
                                str1 += ",";
                            }
                            str1 += id_aux;
                        }
                    }

                    Valores.pre_municipios_id = str1;
                }

                // Saving clears the search first. Municipalities are sent only when exactly one
                // province is chosen: str "12" with str1 "5,9" sends mun "5,9", while "12,15" or
                // "0" send mun "0". An empty str reaches enviaProvMun, which turns it into "0".
                if (guarda){

                    borraDatos();
                    guarda=false;

                    if((!str.trim().equals("0"))&&(!str.trim().contains(","))){
                        enviaProvMun(str,""+str1);
                    }else{
                        enviaProvMun(str, "0");
                    }
                }

                // With exactly one province the municipality list applies, so it is reloaded when
                // actualiza is set. Otherwise the municipalities are dropped, the "Mun." parent is
                // checked and the list gets a new adapter over the emptied children.
                if(i==1){

                    if(actualiza){
                        actualiza_datos(str, "" + str1);
                    }

                    if (cant_p00!=null)
                    {
                        cant_p00.setText(""+i);
                        cant_p00.setVisibility(View.VISIBLE);
                    }
                }else{

                    arrayChildrenD.clear();
                    arrayParentsD.get(0).setSelected(true);
                    Valores.mExpandableListD.setAdapter(new AdapterCallejero(context, arrayParentsD));

                    if (i>0){
                        if (cant_p00!=null)
                        {
                            cant_p00.setText(""+i);
                            cant_p00.setVisibility(View.VISIBLE);
                        }
                    }

                    // "Todas" replaces the number when every province is checked or none was
                    // counted. For example, 3 of 3 checked first writes "3", then "Todas"; a
                    // checked parent leaves i at 0 and also shows "Todas".
                    if ((todosSel)||(i==0)){
                        if (cant_p00!=null)
                        {
                            cant_p00.setText("Todas");
                            cant_p00.setVisibility(View.VISIBLE);
                        }
                    }
                }

                actualiza=false;

            }
        });

        // Rebuilds the municipality id list on collapse. i counts all children and j the checked
        // ones; both stay 0 when the parent is checked.
        Valores.mExpandableListD.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {

                TextView cant_p00 = (TextView) findViewById(291062);


                Button bot_plegarc = (Button) findViewById(R.id.buttonPlegarC);
                bot_plegarc.setVisibility(View.GONE);
                TextView b01C = (TextView) findViewById(R.id.b01C);
                b01C.setVisibility(View.GONE);

                LinearLayout linear = (LinearLayout) findViewById(R.id.linear_list_i);
                linear.setVisibility(View.VISIBLE);

                int i=0;
                int j=0;

                String str="";
                Parent parent1 = arrayParentsD.get(0);

                if(parent1.isSelected()){
                    str = "0";
                }else {
                    for (Hijo hijo : arrayChildrenD) {
                        i++;

                        int id_aux = hijo.getId();

                        if (hijo.isSelected()) {
                            if (!str.trim().equals("")) {
                                str += ",";
                            }
                            str += id_aux;
                            j++;
                        }
                    }
                }

                // The counter is written only for a positive count; otherwise its text is left as
                // it was.
                if (j>0){
                    if (cant_p00!=null)
                    {
                        cant_p00.setText(""+j);
                        cant_p00.setVisibility(View.VISIBLE);
                    }
                }

                if(guarda){

                    borraDatos();
                    guarda=false;

                    // Municipalities are sent only when they are a real subset (j != i) under
                    // exactly one province. Province "12" with 2 of 4 checked sends "5,9". A
                    // checked parent gives i = j = 0 and sends "0". None of 4 checked sends an
                    // empty list, which enviaProvMun turns into "0".
                    if((j!=i &&(!Valores.pre_provincias_id.trim().equals("0"))&&(!Valores.pre_provincias_id.trim().contains(",")))){
                        enviaProvMun(Valores.pre_provincias_id,str);
                    }else{
                        enviaProvMun(Valores.pre_provincias_id, "0");
                    }


                }

            }
        });


        // The activity listens to its own field. Focus plus the implicit soft-input request open
        // the keyboard on arrival.
        addressView = (AutoCompleteTextView) findViewById(R.id.address);
        addressView.addTextChangedListener(this);
        addressView.setFocusable(true);
        addressView.setFocusableInTouchMode(true);
        addressView.requestFocus();
        InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(addressView, InputMethodManager.SHOW_IMPLICIT);

        cargando = (FrameLayout) findViewById(R.id.frmlyt);
        ProgressBar spinner = new ProgressBar(context, null, android.R.attr.progressBarStyle);
        spinner.getIndeterminateDrawable().setColorFilter(Color.RED, android.graphics.PorterDuff.Mode.MULTIPLY);

        adapter = new AddressAdapter(this);
        addressView.setAdapter(adapter);
        // pos indexes direccionesList directly and relies on its order matching addressList. The
        // picked name and coordinates go to Valores, where the launch buttons in onPulsado read
        // them.
        addressView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                Direcciones direccion;
                int posicion;

                posicion = pos;
                direccion= direccionesList.get(posicion);
                Valores.nav_a_nombre = direccion.getNombre();
                Valores.nav_a_latitud = direccion.getLatitud();
                Valores.nav_a_longitud = direccion.getLongitud();

                muestraBotones();

            }

        });

    }

    /**
     * Size of the static result list, which every instance shares.
     */
    public int getSizeDireccionesList(){
        return direccionesList.size();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * More than three characters start a search with the whole text, replacing any search still
     * running. before == 1 means one old character was removed or replaced; that hides the
     * destination buttons and clears the chosen coordinates. An open filter list is collapsed,
     * which runs its collapse listener.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        Log.e("Callejero 436", "s:"+s+" start:"+start+" before:"+before+" count:"+count);
        Log.e("Callejero 437", "s.length():"+s.length());

        if(s.length()>3) {
            adapter.setAddressList(addressView.getText().toString());
        }

        if(before==1){
            ocultaBotones();
        }

        if(count>25){
            buscar=false;
        }else{
            buscar=true;
        }

        if(Valores.mExpandableListI.isGroupExpanded(0)) {
            Valores.mExpandableListI.collapseGroup(0);
        }

        if(Valores.mExpandableListD.isGroupExpanded(0)) {
            Valores.mExpandableListD.collapseGroup(0);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Shared click handler for the five buttons. A click less than 800 ms after the last accepted
     * one is dropped: one at 10,000 ms is taken, one at 10,500 ms is ignored (500 is not over
     * 800), one at 10,900 ms is taken. The launch and back cases also cancel a pending toast and
     * reset the navigation flags in Valores.
     */
    public void onPulsado(View v) {

        if (SystemClock.elapsedRealtime() - tiempoPulsado > 800) {

            tiempoPulsado = SystemClock.elapsedRealtime();

            switch (v.getId()) {

                case R.id.buttonAnteriorC:
                    if (Valores.mToast != null) {
                        Valores.mToast.cancel();
                        Valores.mToast = null;
                    }
                    Valores.navega=false;
                    Valores.bucle_web=false;
                    Valores.pulsadoRuta=false;

                    finish();
                    break;

                case R.id.buttonNavigationC:
                    if (Valores.mToast != null) {
                        Valores.mToast.cancel();
                        Valores.mToast = null;
                    }
                    Valores.navega=false;
                    Valores.bucle_web=false;
                    Valores.pulsadoRuta=false;

                    // The destination is reported to the server as a maps link before the
                    // navigation intent starts; the report runs asynchronously and is not awaited.
                    enviaDatosBusqueda(String.format("http://maps.google.es/maps?q=loc:%s,%s,&hl=es", Valores.nav_a_latitud, Valores.nav_a_longitud));

                    Intent intent2 = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(String.format("google.navigation:ll=%s,%s", Valores.nav_a_latitud, Valores.nav_a_longitud)));
                    startActivity(intent2);

                    finish();
                    break;

                case R.id.buttonPlegarC:

                    // Each expanded list is moved to its top and collapsed 1000 ms later, which
                    // fires the same collapse listener as a manual fold.
                    if(Valores.mExpandableListI.isGroupExpanded(0)) {
                        Valores.mExpandableListI.setSelection(0);
                        Valores.mExpandableListI.smoothScrollToPosition(0,1000);

                        Valores.mExpandableListI.postDelayed(new Runnable() {
                            public void run() {
                                Valores.mExpandableListI.smoothScrollBy(0,0);
                                Valores.mExpandableListI.collapseGroup(0);
                            }
                        },1000);
                    }

                    if(Valores.mExpandableListD.isGroupExpanded(0)) {
                        Valores.mExpandableListD.setSelection(0);

                        Valores.mExpandableListD.postDelayed(new Runnable() {
                            public void run() {
                                Valores.mExpandableListI.smoothScrollBy(0,0);
                                Valores.mExpandableListD.collapseGroup(0);
                            }
                        },1000);
                    }

                    break;

                case R.id.buttonSygicC:
                    if (Valores.mToast != null) {
                        Valores.mToast.cancel();
                        Valores.mToast = null;
                    }
                    Valores.navega=false;
                    Valores.bucle_web=false;
                    Valores.pulsadoRuta=false;

                    // This URI puts longitude before latitude, separated by "|"; the same string
                    // is reported and then launched.
                    enviaDatosBusqueda(String.format("com.sygic.aura://coordinate|%s|%s|drive", Valores.nav_a_longitud, Valores.nav_a_latitud));

                    Intent intent3 = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(String.format("com.sygic.aura://coordinate|%s|%s|drive", Valores.nav_a_longitud, Valores.nav_a_latitud)));
                    startActivity(intent3);

                    finish();
                    break;

                case R.id.buttonVerC:

                    if (Valores.mToast != null) {
                        Valores.mToast.cancel();
                        Valores.mToast = null;
                    }
                    Valores.navega=false;
                    Valores.bucle_web=false;
                    Valores.pulsadoRuta=false;

                    String saddr=Valores.nav_a_nombre;

                    // The query "name@lat,lon" is percent-encoded after the geo:0,0?q= prefix.
                    // Unlike the other launches, this case keeps the activity open.
                    String uri = String.format(Locale.ENGLISH, "geo:0,0?q=");
                    uri += Uri.encode(String.format("%s@%s,%s",saddr,Valores.nav_a_latitud,Valores.nav_a_longitud), "UTF-8");

                    Intent intent4 = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent4);
                    break;

                default:
                    break;

            }
        }
    }

    /**
     * Sets the flags for a received route, restarts retraso_act_b_web from its initial value, and
     * closes this screen.
     */
    private void marcaBotRuta(){


        Valores.retraso_act_b_web=Valores.retraso_ini_b_web;
        Valores.navega=true;
        Valores.pulsadoRuta=true;
        Valores.bucle_web=true;

        finish();
    }

    /**
     * Each of these sets one Valores flag and closes the screen.
     */
    private void marcaBotNoticia() {
        Valores.clickNoticia=true;
        finish();
    }

    private void marcaBotIncidencias() {
        Valores.clickIncidencia=true;
        finish();
    }

    /**
     * Cancels a pending toast before closing.
     */
    @Override
    public void onBackPressed() {
        if (Valores.mToast != null) {
            Valores.mToast.cancel();
            Valores.mToast = null;
        }

        finish();
    }

    /**
     * Marks the app as running, both in Valores and in the settingsCond.dat preferences, written
     * synchronously with commit. It also registers this instance as the current activity.
     */
    @Override
    protected void onResume() {


        Valores.funcionando = true;

        final SharedPreferences settingsCond = getSharedPreferences("settingsCond.dat", MODE_PRIVATE);
        SharedPreferences.Editor editor = settingsCond.edit();

        editor.putBoolean("app_funcionando", Valores.funcionando);
        editor.commit();

        Valores.activity_funcionando=this;
        Valores.activity_nombre="Callejero";


        super.onResume();
    }

    /**
     * The running state is cleared only if this instance is still the registered one, so a screen
     * resumed after this one keeps its mark. The receiver is unregistered to match its
     * registration in onCreate.
     */
    @Override
    protected void onDestroy() {


        if (Valores.activity_funcionando == this) {
            Valores.funcionando = false;

            final SharedPreferences settingsCond = getSharedPreferences("settingsCond.dat", MODE_PRIVATE);
            SharedPreferences.Editor editor = settingsCond.edit();

            editor.putBoolean("app_funcionando", Valores.funcionando);
            editor.commit();

            Valores.activity_funcionando=null;
            Valores.activity_nombre="";
        }

        if(activityReceiver!=null) {
            unregisterReceiver(activityReceiver);
        }




        super.onDestroy();
    }

    /**
     * Starts a province and municipality load for the given ids, cancelling a running one first. A
     * cancelled AsyncTask never reaches onPostExecute, so only the latest load sets the counters
     * or closes the screen. The static customAlert gets a new dialog, shown until that
     * onPostExecute dismisses it.
     */
    public void actualiza_datos(String str,String str1){

        if (provMunTask != null) {
            provMunTask.cancel(true);
            provMunTask = null;
        }
        provMunTask = new LoadProvMunAsyncTask();
        String[] params = new String[]{str, str1};
        customAlert = new CustomAlert(this,"Solicitando datos al servidor...");
        customAlert.show();
        provMunTask.execute(params);
    }

    /**
     * Posts accion=cargar, then waits in doInBackground until the OkHttp callback, which parses on
     * the UI thread, sets finProv and finMun. onPostExecute reads the Valores error flags and the
     * counts to set the labels or leave the screen.
     */
    class LoadProvMunAsyncTask extends AsyncTask<String, Void, List<ArrayList<Hijo>>> {

        /**
         * result receives the two static children lists; finProv and finMun are the completion
         * flags that doInBackground polls.
         */
        private List<ArrayList<Hijo>> result = new ArrayList<>();
        boolean finProv = false;
        boolean finMun = false;
        String provincias = "";
        String municipios = "";

        @Override
        protected List<ArrayList<Hijo>> doInBackground(String... strings) {

            // Resets per-run state, including the activity's todasProv, todasMun and counts, which
            // the parse then updates.
            result = new ArrayList<>();
            finProv = false;
            finMun = false;
            todasProv = true;
            todasMun = true;
            cant_prov = 0;
            cant_mun = 0;

            // A null province id becomes "-1" and a null municipality id becomes empty.
            if (strings[0]!=null){
                provincias = strings[0];
            }else{
                provincias = "-1";
            }

            if (strings[1]!=null){
                municipios = strings[1];
            }else{
                municipios = "";
            }

            // Both error flags start true and only a complete parse clears them, so a timeout or a
            // lost reply ends in the error branch of onPostExecute.
            Valores.error_carga_prov = true;
            Valores.error_carga_mun = true;

            // "-1" means no province chosen yet and is stored as empty ids. Any other value is
            // stored as given until the reply replaces it.
            if (!provincias.trim().equals("-1")) {

                Valores.pre_provincias_id = provincias;
                Valores.pre_municipios_id = municipios;

            }else{
                Valores.pre_provincias_id = "";
                Valores.pre_municipios_id = "";
            }


            try {
                Log.e("Callejero", "Callejero NUEVA FORMA LoadProvMunAsyncTask");

                final OkHttpClient okHttpClientAux = new OkHttpClient.Builder()
                        .connectTimeout(40, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .writeTimeout(40, TimeUnit.SECONDS)
                        .build();

                // Form fields: the action, the requested ids, the vehicle id and a value from
                // Valores.generaIdent().
                FormBody.Builder formBody = new FormBody.Builder()

                        .add("accion", "cargar")
                        .add("prov", provincias)
                        .add("mun", municipios)
                        .add("receptor_id", Valores.vehiculo_id)
                        .add("ident", Valores.generaIdent());

                final Request request2 = new Request.Builder()
                        .url("https://servidor.example/admin/getCallejeroMovil.php")
                        .post(formBody.build())
                        .header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
                        .build();

                // OkHttp runs these callbacks on its own threads, so the usual path posts the
                // state changes to the UI thread. The direct branches cover a callback that is
                // already on the main thread.
                okHttpClientAux.newCall(request2).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("Callejero", "Callejero 597 onFailure: " + e.getMessage());

                        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                            Log.d("Callejero", "Callejero Main Thread en onFailure");
                            Valores.error_carga_prov = true;
                            Valores.error_carga_mun = true;

                            finProv=true;
                            finMun=true;

                        } else {
                            Log.d("Callejero", "Callejero Not Main Thread en onFailure");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Valores.error_carga_prov = true;
                                    Valores.error_carga_mun = true;

                                    finProv=true;
                                    finMun=true;
                                }
                            });

                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) {

                        String respuestas;
                        boolean mainthread = false;

                        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                            Log.d("Callejero", "Callejero Main Thread en onResponse");
                            mainthread = true;

                        }else{
                            Log.d("Callejero", "Callejero Not Main Thread en onResponse");
                            mainthread = false;
                        }

                        try {
                            // A non-2xx, non-200 or redirect reply counts as failure; the response
                            // is closed before returning.
                            if (!response.isSuccessful() || (response.code() != HttpURLConnection.HTTP_OK) || response.isRedirect()) {

                                if (!mainthread) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            Valores.error_carga_prov = true;
                                            Valores.error_carga_mun = true;

                                            finProv = true;
                                            finMun = true;

                                        }
                                    });
                                } else {

                                    Valores.error_carga_prov = true;
                                    Valores.error_carga_mun = true;

                                    finProv = true;
                                    finMun = true;

                                }

                                response.close();
                                return;
                            }

                            // A missing body becomes an "ERROR" text, so it takes the same path as
                            // a server error reply.
                            if (response.body() != null) {
                                respuestas = response.body().string();
                            }else{
                                respuestas = "ERROR null";
                            }
                            final String respuesta = respuestas.trim();
                            Log.e("Callejero", "Callejero 646 response:" + respuestas);

                            if (respuesta.trim().startsWith("ERROR")) {

                                if (!mainthread) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            Valores.error_carga_prov = true;
                                            Valores.error_carga_mun = true;

                                            finProv = true;
                                            finMun = true;

                                        }
                                    });
                                } else {

                                    Valores.error_carga_prov = true;
                                    Valores.error_carga_mun = true;

                                    finProv = true;
                                    finMun = true;

                                }

                            } else {

                                // The reply is a JSON object with arrays "P" for the province list
                                // and "M" for the municipality list. Their entries carry an id as
                                // text in "i", a name in "n" and a selected flag in "s". The
                                // children lists and the Valores id strings are rebuilt from
                                // scratch.
                                if (!mainthread) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            arrayChildrenI.clear();
                                            arrayChildrenD.clear();

                                            Valores.pre_provincias_id="";
                                            Valores.pre_municipios_id="";

                                            Hijo child;
                                            int id;

                                            try {

                                                JSONObject json_data = new JSONObject(respuesta);

                                                JSONArray jprovinciasArray = json_data.getJSONArray("P");
                                                JSONObject jpro;

                                                if (jprovinciasArray.length() != 0) {

                                                    finProv = false;

                                                    // Every entry is added; selected ids are appended to
                                                    // pre_provincias_id and counted. For example,
                                                    // [{i:"3",s:true},{i:"7",s:false}] gives "3",
                                                    // cant_prov 1 and todasProv false.
                                                    for (int i = 0; i < jprovinciasArray.length(); i++) {

                                                        jpro = jprovinciasArray.getJSONObject(i);

                                                        try {

                                                            id = Integer.parseInt(jpro.getString("i"));
                                                            child = new Hijo("0", id, jpro.getString("n"), jpro.getBoolean("s"));
                                                            arrayChildrenI.add(child);

                                                            if (!(jpro.getBoolean("s"))) {
                                                                todasProv = false;
                                                            } else {
                                                                if (!Valores.pre_provincias_id.equals("")) {
                                                                    Valores.pre_provincias_id += ",";
                                                                }
                                                                Valores.pre_provincias_id += "" + id;
                                                                cant_prov++;
                                                            }

                                                        } catch (NumberFormatException ex) {
                                                            // A non-numeric id stops the province loop and marks
                                                            // both loads failed. The finally below then does
                                                            // nothing, because finProv is already true.
                                                            finProv = true;
                                                            Valores.error_carga_prov = true;
                                                            Valores.error_carga_mun = true;
                                                            break;
                                                        } finally {

                                                            // Runs on every pass but acts only after the last
                                                            // entry. If every entry was selected, the id list
                                                            // collapses to "0" and the parent is checked; for
                                                            // example, "3,7" becomes "0".
                                                            if ((!finProv) && (i == jprovinciasArray.length() - 1)) {

                                                                if (todasProv) {
                                                                    Valores.pre_provincias_id = "0";
                                                                    arrayParentsI.get(0).setSelected(true);
                                                                }

                                                                finProv = true;
                                                                Valores.error_carga_prov = false;
                                                            }

                                                        }

                                                    }

                                                } else {
                                                    // An empty province array counts as success, with
                                                    // the parent checked and todasProv left true.
                                                    finProv = true;

                                                    arrayParentsI.get(0).setSelected(true);

                                                    Valores.error_carga_prov = false;
                                                }

                                                JSONArray jmunicipiosArray = json_data.getJSONArray("M");
                                                JSONObject jmun;

                                                if (jmunicipiosArray.length() != 0) {

                                                    finMun = false;

                                                    for (int i = 0; i < jmunicipiosArray.length(); i++) {

                                                        jmun = jmunicipiosArray.getJSONObject(i);

                                                        try {
                                                            id = Integer.parseInt(jmun.getString("i"));
                                                            child = new Hijo("1", id, jmun.getString("n"), jmun.getBoolean("s"));
                                                            arrayChildrenD.add(child);

                                                            if (!(jmun.getBoolean("s"))) {
                                                                todasMun = false;
                                                            } else {
                                                                if (!Valores.pre_municipios_id.equals("")) {
                                                                    Valores.pre_municipios_id += ",";
                                                                }
                                                                Valores.pre_municipios_id += "" + id;
                                                                cant_mun++;
                                                            }
                                                        } catch (NumberFormatException ex) {
                                                            // Unlike the province loop, this leaves run() at
                                                            // once, so the municipality list keeps only the
                                                            // entries parsed so far.
                                                            Valores.error_carga_prov = true;
                                                            Valores.error_carga_mun = true;
                                                            finMun = true;
                                                            return;
                                                        } finally {

                                                            // Completes the municipality load after the last
                                                            // entry; unlike provinces, an all-selected list is
                                                            // not collapsed to "0".
                                                            if ((!finMun) && (i == jmunicipiosArray.length() - 1)) {
                                                                finMun = true;
                                                                Valores.error_carga_mun = false;
                                                            }

                                                        }
                                                    }
                                                } else {
                                                    finMun = true;
                                                    arrayParentsD.get(0).setSelected(true);

                                                    Valores.error_carga_mun = false;
                                                }

                                            } catch (JSONException ex) {
                                                // Missing keys or malformed JSON fail both loads. A
                                                // finally block may already have cleared an error
                                                // flag, and this sets it back.
                                                Valores.error_carga_prov = true;
                                                Valores.error_carga_mun = true;
                                                finProv = true;
                                                finMun = true;
                                            }

                                        }
                                    });

                                } else {

                                    // Same parse as the UI-thread branch above, run directly
                                    // because the callback is already on the main thread.
                                    arrayChildrenI.clear();
                                    arrayChildrenD.clear();

                                    Valores.pre_provincias_id = "";
                                    Valores.pre_municipios_id = "";

                                    JSONObject json_data;
                                    Hijo child;
                                    int id;

                                    try {
                                        json_data = new JSONObject(respuesta);

                                        JSONArray jprovinciasArray = json_data.getJSONArray("P");
                                        JSONObject jpro;

                                        if (jprovinciasArray.length() != 0) {

                                            finProv = false;

                                            for (int i = 0; i < jprovinciasArray.length(); i++) {

                                                jpro = jprovinciasArray.getJSONObject(i);

                                                try {

                                                    id = Integer.parseInt(jpro.getString("i"));
                                                    child = new Hijo("0", id, jpro.getString("n"), jpro.getBoolean("s"));
                                                    arrayChildrenI.add(child);

                                                    if (!(jpro.getBoolean("s"))) {
                                                        todasProv = false;
                                                    } else {
                                                        if (!Valores.pre_provincias_id.equals("")) {
                                                            Valores.pre_provincias_id += ",";
                                                        }
                                                        Valores.pre_provincias_id += "" + id;
                                                        cant_prov++;
                                                    }

                                                } catch (NumberFormatException ex) {
                                                    finProv = true;
                                                    Valores.error_carga_prov = true;
                                                    Valores.error_carga_mun = true;
                                                    break;
                                                } finally {

                                                    if ((!finProv) && (i == jprovinciasArray.length() - 1)) {

                                                        if (todasProv) {
                                                            Valores.pre_provincias_id = "0";
                                                            arrayParentsI.get(0).setSelected(true);
                                                        }

                                                        finProv = true;
                                                        Valores.error_carga_prov = false;
                                                    }

                                                }

                                            }

                                        } else {
                                            finProv = true;

                                            arrayParentsI.get(0).setSelected(true);

                                            Valores.error_carga_prov = false;
                                        }

                                        JSONArray jmunicipiosArray = json_data.getJSONArray("M");
                                        JSONObject jmun;

                                        if (jmunicipiosArray.length() != 0) {

                                            finMun = false;

                                            for (int i = 0; i < jmunicipiosArray.length(); i++) {

                                                jmun = jmunicipiosArray.getJSONObject(i);

                                                try {
                                                    id = Integer.parseInt(jmun.getString("i"));
                                                    child = new Hijo("1", id, jmun.getString("n"), jmun.getBoolean("s"));
                                                    arrayChildrenD.add(child);

                                                    if (!(jmun.getBoolean("s"))) {
                                                        todasMun = false;
                                                    } else {
                                                        if (!Valores.pre_municipios_id.equals("")) {
                                                            Valores.pre_municipios_id += ",";
                                                        }
                                                        Valores.pre_municipios_id += "" + id;
                                                        cant_mun++;
                                                    }
                                                } catch (NumberFormatException ex) {
                                                    Valores.error_carga_prov = true;
                                                    Valores.error_carga_mun = true;
                                                    finMun = true;
                                                    return;
                                                } finally {

                                                    if ((!finMun) && (i == jmunicipiosArray.length() - 1)) {
                                                        finMun = true;
                                                        Valores.error_carga_mun = false;
                                                    }

                                                }
                                            }
                                        } else {
                                            finMun = true;
                                            arrayParentsD.get(0).setSelected(true);

                                            Valores.error_carga_mun = false;
                                        }

                                    } catch (JSONException ex) {
                                        Valores.error_carga_prov = true;
                                        Valores.error_carga_mun = true;
                                        finProv = true;
                                        finMun = true;
                                    }
                                }

                            }

                        } catch (IOException e) {
                            // Reading the body failed; both loads end as failed.
                            Log.e("Callejero", "Callejero 697 IOException e:" + e);

                            if (!mainthread) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Valores.error_carga_prov = true;
                                        Valores.error_carga_mun = true;
                                        finProv=true;
                                        finMun=true;
                                    }
                                });
                            }else{
                                Valores.error_carga_prov = true;
                                Valores.error_carga_mun = true;
                                finProv=true;
                                finMun=true;
                            }

                        }
                    }
                });

                // Polls every 100 ms until both flags are set or TIEMPO_ESPERA * 10 ms have
                // passed; for example, a TIEMPO_ESPERA of 3000 gives 30,000 ms. An interrupt, such
                // as one from cancel(true), ends the wait as a failure.
                long contStart = System.currentTimeMillis();

                // Espera a que la respuesta asíncrona termine o a que venza el tiempo máximo
                while ( ((!finProv)||(!finMun)) && (Valores.TIEMPO_ESPERA*10)+contStart > System.currentTimeMillis()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {

                        Valores.error_carga_prov = true;
                        Valores.error_carga_mun = true;
                        finProv=true;
                        finMun=true;
                    }
                }

                // The lists added are the static ones the parse filled; onPostExecute does not
                // read its argument.
                result.add(arrayChildrenI);
                result.add(arrayChildrenD);

            }catch (Exception e){
                // Any exception while building or sending the request fails both loads.
                Valores.error_carga_prov = true;
                Valores.error_carga_mun = true;
                finProv=true;
                finMun=true;
            }

            return result;
        }

        /**
         * On success, sets the parents' checks and both header counters from todasProv, todasMun
         * and the counts, refreshes both adapters, writes the counters again and dismisses the
         * dialog. For example, todasProv false with cant_prov 1 and todasMun false with cant_mun 2
         * show "1" and "2". On failure, shows a toast and finishes the activity.
         */
        @Override
        protected void onPostExecute(List<ArrayList<Hijo>> list) {

            if (!Valores.error_carga_prov && !Valores.error_carga_mun) {

                if (!todasProv) {

                    arrayParentsI.get(0).setSelected(false);

                    TextView cant_p00 = (TextView) findViewById(291061);
                    if (cant_p00 != null) {
                        cant_p00.setText(""+cant_prov);
                        cant_p00.setVisibility(View.VISIBLE);
                    }

                    // Municipalities matter only when the provinces are a subset; when all
                    // provinces are selected, both parents are checked whatever the municipalities
                    // say.
                    if (!todasMun) {

                        arrayParentsD.get(0).setSelected(false);

                        TextView cant_p01 = (TextView) findViewById(291062);
                        if (cant_p01 != null) {
                            cant_p01.setText(""+cant_mun);
                            cant_p01.setVisibility(View.VISIBLE);
                        }

                    } else {

                        TextView cant_p01 = (TextView) findViewById(291062);
                        if (cant_p01 != null) {
                            cant_p01.setText("Todos");
                        }

                        arrayParentsD.get(0).setSelected(true);
                    }
                } else {

                    TextView cant_p00 = (TextView) findViewById(291061);
                    if (cant_p00 != null) {
                        cant_p00.setText("Todas");
                    }

                    arrayParentsI.get(0).setSelected(true);

                    arrayParentsD.get(0).setSelected(true);
                }


                Valores.aaI.notifyDataSetChanged();
                Valores.aaD.notifyDataSetChanged();

                if (!todasProv) {

                    TextView cant_p00 = (TextView) findViewById(291061);
                    if (cant_p00 != null) {
                        cant_p00.setText(""+cant_prov);
                        cant_p00.setVisibility(View.VISIBLE);
                    }

                    if (!todasMun) {

                        TextView cant_p01 = (TextView) findViewById(291062);
                        if (cant_p01 != null) {
                            cant_p01.setText(""+cant_mun);
                            cant_p01.setVisibility(View.VISIBLE);
                        }

                    } else {

                        TextView cant_p01 = (TextView) findViewById(291062);
                        if (cant_p01 != null) {
                            cant_p01.setText("Todos");
                        }

                    }
                } else {

                    TextView cant_p00 = (TextView) findViewById(291062);
                    if (cant_p00 != null) {
                        cant_p00.setText("Todos");
                    }

                }


                if (customAlert != null) { customAlert.dismiss(); }

            }else{

                if (customAlert != null) { customAlert.dismiss(); }
                Toast.makeText(context, "ERROR al recibir datos.\nVuelva a intentarlo con más cobertura de datos", Toast.LENGTH_SHORT).show();
                finish();

            }
        }
    }

    /**
     * Saves the filter with accion=guardar, turning blank ids into "0". Failures are only logged.
     * A reply not starting with "ERROR" refreshes the municipality header counter from the current
     * checks, on the UI thread.
     */
    private void enviaProvMun(final String prov, final String mun) {


        String prv = prov;
        String mnc = mun;

        if(prov.trim().equals("")){prv="0";}
        if(mun.trim().equals("")){mnc="0";}

        Log.e("Callejero", "Callejero NUEVA FORMA enviaProvMun");

        final OkHttpClient okHttpClientAux = new OkHttpClient.Builder()
                .connectTimeout(40, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(40, TimeUnit.SECONDS)
                .build();

        FormBody.Builder formBody = new FormBody.Builder()

                .add("accion", "guardar")
                .add("prov",prv)
                .add("mun", mnc)
                .add("receptor_id", Valores.vehiculo_id)
                .add("ident", Valores.generaIdent());

        Request request = new Request.Builder()
                .url("https://servidor.example/admin/getCallejeroMovil.php")
                .post(formBody.build())
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
                .build();


        okHttpClientAux.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("Callejero", "Callejero 597 onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {

                String respuestas;
                final boolean mainthread;

                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    Log.d("Callejero", "Callejero Main Thread en onResponse");
                    mainthread=true;

                }else{
                    Log.d("Callejero", "Callejero Not Main Thread en onResponse");
                    mainthread=false;
                }

                try {
                    // Rejected replies are closed and ignored.
                    if (!response.isSuccessful() || (response.code() != HttpURLConnection.HTTP_OK) || response.isRedirect()) {
                        response.close();
                        return;
                    }

                    if (response.body() != null) {
                        respuestas=response.body().string();
                    }else{
                        respuestas="ERROR null";
                    }
                    final String respuesta = respuestas.trim();
                    Log.e("Callejero", "Callejero 646 response:" + respuestas);

                    if(!respuesta.trim().startsWith("ERROR")){

                        if(!mainthread){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    TextView cant_p00 = (TextView)findViewById(291062);
                                    if (cant_p00!=null)
                                    {

                                        int cont=0;
                                        if(!arrayParentsD.get(0).isSelected()) {
                                            for (Hijo hijo : arrayChildrenD) {
                                                if (hijo.isSelected()) {
                                                    cont++;
                                                }
                                            }
                                        }

                                        if(cont>0) {
                                            cant_p00.setText(""+cont);
                                            cant_p00.setVisibility(View.VISIBLE);
                                        }else{
                                            cant_p00.setText("Todos");
                                        }

                                        cant_p00.setVisibility(View.VISIBLE);
                                    }

                                }
                            });
                        }else{

                            TextView cant_p00 = (TextView)findViewById(291062);
                            if (cant_p00!=null)
                            {
                                int cont=0;
                                if(!arrayParentsD.get(0).isSelected()) {
                                    for (Hijo hijo : arrayChildrenD) {
                                        if (hijo.isSelected()) {
                                            cont++;
                                        }
                                    }
                                }

                                if(cont>0) {
                                    cant_p00.setText(""+cont);
                                    cant_p00.setVisibility(View.VISIBLE);
                                }else{
                                    cant_p00.setText("Todos");
                                }

                                cant_p00.setVisibility(View.VISIBLE);
                            }

                        }

                    }

                } catch (IOException e) {
                    Log.e("Callejero", "Callejero 697 IOException e:" + e);
                }
            }
        });
    }

    /**
     * Empties both result lists and the field, then hides the destination buttons. addressList
     * exists once AddressAdapter is built in onCreate, and setText here also runs onTextChanged.
     */
    private void borraDatos() {

        addressList.clear();
        direccionesList.clear();

        AutoCompleteTextView at_c = (AutoCompleteTextView) findViewById(R.id.address);
        at_c.setText("");
        ocultaBotones();
    }

    /**
     * Hides the three launch buttons and two labels and clears the coordinates, so no button acts
     * on an old pick.
     */
    private void ocultaBotones() {
        Button bot_navigationc = (Button) findViewById(R.id.buttonNavigationC);
        TextView b00C = (TextView) findViewById(R.id.b00C);

        Button bot_sygicc = (Button) findViewById(R.id.buttonSygicC);
        TextView b02C = (TextView) findViewById(R.id.b02C);

        Button bot_verc = (Button) findViewById(R.id.buttonVerC);

        bot_navigationc.setVisibility(View.GONE);
        b00C.setVisibility(View.GONE);

        bot_sygicc.setVisibility(View.GONE);
        b02C.setVisibility(View.GONE);

        bot_verc.setVisibility(View.GONE);


        Valores.nav_a_latitud="";
        Valores.nav_a_longitud="";

    }

    /**
     * The second navigation button and the b00C label appear only when Funciones.appInstalledOrNot
     * finds the checked package. The first navigation button, the view button and the b02C label
     * always show.
     */
    private void muestraBotones() {
        Button bot_navigationc = (Button) findViewById(R.id.buttonNavigationC);
        TextView b00C = (TextView) findViewById(R.id.b00C);

        Button bot_sygicc = (Button) findViewById(R.id.buttonSygicC);

        boolean install = Funciones.appInstalledOrNot("com.sygic.aura",getApplicationContext());

        bot_navigationc.setVisibility(View.VISIBLE);

        if(install) {
            b00C.setVisibility(View.VISIBLE);
            bot_sygicc.setVisibility(View.VISIBLE);
        }

        Button bot_verc = (Button) findViewById(R.id.buttonVerC);
        TextView b02C = (TextView) findViewById(R.id.b02C);

        b02C.setVisibility(View.VISIBLE);
        bot_verc.setVisibility(View.VISIBLE);
    }

    /**
     * Reports the launched destination with accion=envio, only when both the text and
     * Valores.vehiculo_id are non-blank. The text is sent as Base64 of its UTF-8 bytes; the
     * DEFAULT flag wraps lines, so the value carries line breaks. If the charset is missing, a
     * fixed fallback value is sent. The reply is closed unread.
     */
    private void enviaDatosBusqueda(String datoBusqueda) {

        if ((!datoBusqueda.trim().equals(""))&& (!Valores.vehiculo_id.trim().equals(""))) {

            String envDatos;
            try {
                envDatos=Base64.encodeToString(datoBusqueda.getBytes("UTF-8"),Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                envDatos="IA==";
            }

            Log.e("Callejero", "Callejero NUEVA FORMA enviaDatosBusqueda");

            final OkHttpClient okHttpClientAux = new OkHttpClient.Builder()
                    .connectTimeout(40, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(40, TimeUnit.SECONDS)
                    .build();

            FormBody.Builder formBody = new FormBody.Builder()

                    .add("accion", "envio")
                    .add("destino", envDatos)
                    .add("receptor_id", Valores.vehiculo_id)
                    .add("ident", Valores.generaIdent());

            Request request = new Request.Builder()
                    .url("https://servidor.example/admin/getCallejeroMovil.php")
                    .post(formBody.build())
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
                    .build();


            okHttpClientAux.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("Callejero", "Callejero 597 onFailure: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {

                    Log.e("Callejero","Callejero 2686");
                    response.close();

                }
            });
        }
    }

    /**
     * Runs one address search: it works out the province and municipality filters from the current
     * checks and posts accion=buscar with the typed text. It waits for the OkHttp callback to fill
     * result and direccionesList on the UI thread, then hands result to addressList.
     */
    class LoadAddressAsyncTask extends AsyncTask<String, Void, List<String>> {
        private List<String> result = new ArrayList<>();
        boolean finished = false;

        @Override
        protected void onCancelled() {
            super.onCancelled();

            cancel(true);
        }

        @Override
        protected List<String> doInBackground(String... strings) {

            result = new ArrayList<>();
            finished = false;

            // Filter rules: a checked parent, or no checked province, gives "0"/"0". Several
            // provinces, or all of them, give municipalities "0". Exactly one of several provinces
            // sends its checked municipalities, or "0" when their parent is checked or none or all
            // are checked. For example, province 12 of 50 with municipalities 5 and 9 of 30
            // checked sends prov "12", mun "5,9".
            if (arrayParentsI.get(0).isSelected()) {
                Valores.pre_provincias_id = "0";
                Valores.pre_municipios_id = "0";
            } else {
                Valores.pre_provincias_id = "";

                int i = 0;
                for (Hijo hijo : arrayChildrenI) {
                    if (hijo.isSelected()) {
                        i++;

                        if (!Valores.pre_provincias_id.equals("")) {
                            Valores.pre_provincias_id += ",";
                        }
                        Valores.pre_provincias_id += "" + hijo.getId();
                    }
                }

                if (i == 0) {
                    Valores.pre_provincias_id = "0";
                    Valores.pre_municipios_id = "0";
                } else {
                    if (Valores.pre_provincias_id.contains(",") || i == arrayChildrenI.size()) {
                        Valores.pre_municipios_id = "0";
                    } else {
                        if (arrayParentsD.get(0).isSelected()) {

                            Valores.pre_municipios_id = "0";

                        } else {
                            Valores.pre_municipios_id = "";

                            int i1 = 0;
                            for (Hijo hijo : arrayChildrenD) {
                                if (hijo.isSelected()) {
                                    i1++;

                                    if (!Valores.pre_municipios_id.equals("")) {
                                        Valores.pre_municipios_id += ",";
                                    }
                                    Valores.pre_municipios_id += "" + hijo.getId();
                                }
                            }

                            if (i1 == 0 || i1 == arrayChildrenD.size()) {
                                Valores.pre_municipios_id = "0";
                            }
                        }
                    }
                }

            }

            try {
                Log.e("Callejero", "Callejero NUEVA FORMA getItemId");

                final OkHttpClient okHttpClientAux = new OkHttpClient.Builder()
                        .connectTimeout(40, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .writeTimeout(40, TimeUnit.SECONDS)
                        .build();

                FormBody.Builder formBody = new FormBody.Builder()

                        .add("accion", "buscar")
                        .add("st", "" + strings[0])
                        .add("prov", Valores.pre_provincias_id)
                        .add("mun", Valores.pre_municipios_id)
                        .add("receptor_id", Valores.vehiculo_id)
                        .add("ident", Valores.generaIdent());

                Request request2 = new Request.Builder()
                        .url("https://servidor.example/admin/getCallejeroMovil.php")
                        .post(formBody.build())
                        .header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.107 Mobile Safari/537.36")
                        .build();

                // Each failure path dismisses the shared customAlert, empties direccionesList and
                // sets finished, so the wait below ends early with an empty result.
                okHttpClientAux.newCall(request2).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("Callejero", "Callejero 597 onFailure: " + e.getMessage());

                        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                            Log.d("Callejero", "Callejero Main Thread en onFailure");

                            if (customAlert != null) {
                                customAlert.dismiss();
                                customAlert = null;
                            }

                            direccionesList.clear();

                            finished = true;

                        } else {
                            Log.d("Callejero", "Callejero Not Main Thread en onFailure");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (customAlert != null) {
                                        customAlert.dismiss();
                                        customAlert = null;
                                    }

                                    direccionesList.clear();

                                    finished = true;
                                }
                            });

                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) {

                        String respuestas;
                        boolean mainthread = false;

                        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                            Log.d("Callejero", "Callejero Main Thread en onResponse");
                            mainthread = true;

                        } else {
                            Log.d("Callejero", "Callejero Not Main Thread en onResponse");
                            mainthread = false;
                        }

                        try {
                            if (!response.isSuccessful() || (response.code() != HttpURLConnection.HTTP_OK) || response.isRedirect()) {

                                if (!mainthread) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (customAlert != null) {
                                                customAlert.dismiss();
                                                customAlert = null;
                                            }

                                            direccionesList.clear();

                                            finished = true;
                                        }
                                    });
                                } else {

                                    if (customAlert != null) {
                                        customAlert.dismiss();
                                        customAlert = null;
                                    }

                                    direccionesList.clear();

                                    finished = true;

                                }

                                response.close();
                                return;
                            }

                            if (response.body() != null) {
                                respuestas = response.body().string();
                            }else{
                                respuestas = "ERROR null";
                            }
                            final String respuesta = respuestas.trim();
                            Log.e("Callejero", "Callejero 646 response:" + respuestas);

                            if (respuesta.trim().startsWith("ERROR")) {

                                if (!mainthread) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (customAlert != null) {
                                                customAlert.dismiss();
                                                customAlert = null;
                                            }

                                            direccionesList.clear();

                                            finished = true;
                                        }
                                    });
                                } else {

                                    if (customAlert != null) {
                                        customAlert.dismiss();
                                        customAlert = null;
                                    }

                                    direccionesList.clear();

                                    finished = true;

                                }

                            } else {

                                // The reply is a JSON array of objects with "id", "nombre", "lat"
                                // and "lng". Each name goes to result and a Direcciones to
                                // direccionesList in the same loop, which keeps the indexes
                                // aligned for onItemClick.
                                if (!mainthread) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (customAlert != null) {
                                                customAlert.dismiss();
                                                customAlert = null;
                                            }

                                            direccionesList.clear();

                                            JSONArray jArray;
                                            JSONObject json_data;

                                            try {
                                                jArray = new JSONArray(respuesta);

                                                Direcciones direccion;

                                                for (int i = 0; i < jArray.length(); i++) {
                                                    json_data = jArray.getJSONObject(i);
                                                    result.add(json_data.getString("nombre"));

                                                    direccion = new Direcciones(json_data.getString("id"), json_data.getString("nombre"), json_data.getString("lat"), json_data.getString("lng"));
                                                    direccionesList.add(direccion);
                                                }
                                                finished = true;

                                                // An empty array shows a toast at the top of the
                                                // screen, and only while buscar is set.
                                                if (jArray.length() <= 0) {
                                                    if (buscar) {
                                                        Toast toast = Toast.makeText(Callejero.this, "No se encontraron resultados", Toast.LENGTH_SHORT);
                                                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                                                        toast.show();
                                                    }
                                                }

                                                Log.e("Callejero 1539", "jArray.length():" + jArray.length());
                                                Log.e("Callejero 1540", "direccionesList:" + direccionesList);
                                            } catch (JSONException ex) {
                                                // A malformed reply empties direccionesList and
                                                // still ends the wait.
                                                direccionesList.clear();
                                                finished = true;
                                            }
                                        }
                                    });
                                } else {

                                    if (customAlert != null) {
                                        customAlert.dismiss();
                                        customAlert = null;
                                    }

                                    direccionesList.clear();

                                    JSONArray jArray;
                                    JSONObject json_data;

                                    try {
                                        jArray = new JSONArray(respuesta);

                                        Direcciones direccion;

                                        for (int i = 0; i < jArray.length(); i++) {
                                            json_data = jArray.getJSONObject(i);
                                            result.add(json_data.getString("nombre"));

                                            direccion = new Direcciones(json_data.getString("id"), json_data.getString("nombre"), json_data.getString("lat"), json_data.getString("lng"));
                                            direccionesList.add(direccion);
                                        }
                                        finished = true;

                                        if (jArray.length() <= 0) {
                                            Toast toast = Toast.makeText(Callejero.this, "No se encontraron resultados", Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                                            toast.show();
                                        }

                                        Log.e("Callejero 1539", "jArray.length():" + jArray.length());
                                        Log.e("Callejero 1540", "direccionesList:" + direccionesList);
                                    } catch (JSONException ex) {
                                        direccionesList.clear();
                                        finished = true;
                                    }
                                }

                            }

                        } catch (IOException e) {
                            Log.e("Callejero", "Callejero 697 IOException e:" + e);

                            if (!mainthread) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (customAlert != null) {
                                            customAlert.dismiss();
                                            customAlert = null;
                                        }

                                        direccionesList.clear();

                                        finished = true;
                                    }
                                });
                            } else {

                                if (customAlert != null) {
                                    customAlert.dismiss();
                                    customAlert = null;
                                }

                                direccionesList.clear();

                                finished = true;
                            }

                        }
                    }
                });

                // Waits in 100 ms steps for at most TIEMPO_ESPERA * 4 ms, sleeping at least once.
                // Interrupts are ignored, so a cancelled task still waits for its reply or the
                // limit.
                long ate =  Valores.TIEMPO_ESPERA * 4;
                long contStart = System.currentTimeMillis();

                // Espera a que la respuesta asíncrona termine o a que venza el tiempo máximo
                do {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }
                } while ((!finished) && (ate+contStart > System.currentTimeMillis()));
            }catch (Exception e){
            }

            // If the limit passes before the reply is handled, the returned list may still be
            // empty.
            return result;
        }

        /**
         * Runs only for a task that was not cancelled: the returned list becomes the dropdown's
         * data and the loading frame is hidden.
         */
        @Override
        protected void onPostExecute(List<String> list) {
            addressList = list;

            cargando.setVisibility(View.GONE);

            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Dropdown adapter whose count and items come from the static addressList rather than
     * ArrayAdapter's own storage.
     */
    class AddressAdapter extends ArrayAdapter<String> {
        private Context context;
        private LoadAddressAsyncTask currentTask = null;
        OkHttpClient client;

        AddressAdapter(Context ctx) {
            // Rows use autocomplete_callejero, with the text in R.id.address1; addressList is
            // replaced here by an empty list.
            super(ctx, R.layout.autocomplete_callejero, R.id.address1);
            context = ctx;

            client = new OkHttpClient();

            addressList = new ArrayList<>();
        }

        /**
         * Shows the loading frame and starts a search for query after cancelling any running one.
         * A cancelled task skips onPostExecute, so only the newest search hides the frame.
         */
        public void setAddressList(String query) {
            cargando.setVisibility(View.VISIBLE);

            if (currentTask != null) {
                currentTask.cancel(true);
                currentTask = null;
                currentTask = new LoadAddressAsyncTask();
                currentTask.execute(query);
            } else {
                currentTask = new LoadAddressAsyncTask();
                currentTask.execute(query);
            }
        }

        public int getCount() {
            return addressList.size();
        }

        /**
         * Returns null for a position outside addressList instead of throwing.
         */
        public String getItem(int position) {
            try {
                return addressList.get(position);
            } catch (Exception ex) {

            }
            return null;
        }

        /**
         * The position doubles as the id.
         */
        public long getItemId(int position) {
            return position;
        }

    }

    /**
     * One search result as received: id, name and coordinates, all as text. The coordinates go
     * into the launch URIs unchanged.
     */
    class Direcciones {

        private String id;
        private String nombre;
        private String latitud;
        private String longitud;

        public Direcciones(String id, String nombre, String latitud, String longitud) {
            this.id = id;
            this.nombre = nombre;
            this.latitud = latitud;
            this.longitud = longitud;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getNombre() {
            return nombre;
        }

        public void setNombre(String nombre) {
            this.nombre = nombre;
        }

        public String getLatitud() {
            return latitud;
        }

        public void setLatitud(String latitud) {
            this.latitud = latitud;
        }

        public String getLongitud() {
            return longitud;
        }

        public void setLongitud(String longitud) {
            this.longitud = longitud;
        }
    }
}
