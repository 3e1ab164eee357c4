/*
 * Lists one folder at a time below PATH_LOCAL/Download/SOS, sorted by name, and opens a tapped
 * file in another app through a content URI. muestra sets the current folder and the shown array
 * together, then tells the adapter, whose binder reads that array by position. A tapped folder
 * calls muestra again and a tapped file goes to abre. Back climbs one folder per press until the
 * root, then returns to Ajustes.
 */
package torsalin.emergencias.profesionales;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Arrays;

/**
 * Browser of the app's own files under PATH_LOCAL/Download/SOS (own and received tracks, incident
 * photos, downloaded attachments). A folder opens in place; a file opens in its app through the
 * FileProvider.
 */
public class MainActivityFile extends Activity {

	/**
	 * raiz is fixed in onCreate; actual is the folder on screen, which onBackPressed compares with
	 * raiz, so each muestra call must set it.
	 */
	private File raiz, actual;
	/**
	 * Starts empty so getItemCount gives 0 if the adapter is asked before the first muestra.
	 */
	private File[] archivos = new File[0];
	private TextView tvRuta;
	private Typeface fuente;
	private final RecyclerView.Adapter<FileViewHolder> adaptador = new RecyclerView.Adapter<FileViewHolder>() {
		@Override
		public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fila_archivo, parent, false));
		}

		@Override
		public void onBindViewHolder(FileViewHolder holder, int position) {
			final File archivo = archivos[position];
			holder.tvName.setText(archivo.getName());
			holder.tvName.setTypeface(fuente);
			// A folder shows its entry count and a file its length through tamano, e.g. 2048 bytes
			// gives "2.0 KB".
			holder.tvSize.setText(archivo.isDirectory() ? archivo.list().length + " elementos" : tamano(archivo.length()));
			holder.imgFile.setImageResource(archivo.isDirectory() ? R.drawable.tipo_carpeta : R.drawable.tipo_archivo);
			// The listener captures this row's File, so a recycled holder gets a new target on
			// each bind.
			holder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (archivo.isDirectory()) muestra(archivo); else abre(archivo);
				}
			});
		}

		@Override
		public int getItemCount() {
			return archivos.length;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main_file);
		fuente = Typeface.createFromAsset(getAssets(), Valores.FUENTE);
		tvRuta = (TextView) findViewById(R.id.tvRutaArchivos);
		tvRuta.setTypeface(fuente);
		RecyclerView lista = (RecyclerView) findViewById(R.id.listaArchivos);
		lista.setLayoutManager(new LinearLayoutManager(this));
		lista.setAdapter(adaptador);
		Button anterior = (Button) findViewById(R.id.buttonAnteriorF);
		anterior.setTypeface(fuente);
		anterior.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Called before PATH_LOCAL is read to build raiz.
		Valores.obtieneRutaLocal(this);
		raiz = new File(Valores.PATH_LOCAL + "/Download/SOS");
		muestra(raiz);
	}

	private void muestra(File carpeta) {
		actual = carpeta;
		File[] contenido = carpeta.listFiles();
		// listFiles gives null for a missing or unreadable folder; the empty array keeps sort and
		// getItemCount working and the list blank.
		archivos = contenido != null ? contenido : new File[0];
		Arrays.sort(archivos);
		// The label is relative to raiz's parent, so it starts at SOS rather than at the full
		// storage path.
		tvRuta.setText(raiz.getParentFile().toURI().relativize(carpeta.toURI()).getPath());
		adaptador.notifyDataSetChanged();
	}

	private void abre(File archivo) {
		// The content URI lets the receiving app read the file without being given its file path.
		Uri uri = FileProvider.getUriForFile(this, "torsalin.emergencias.profesionales.fileprovider", archivo);
		String ext = MimeTypeMap.getFileExtensionFromUrl(archivo.getName()).toLowerCase();
		String tipo = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, tipo != null ? tipo : "*/*");
		// Without this flag the receiving app could not read the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "No hay aplicación para abrir el archivo.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Binary thresholds: 500 gives "500 B", 1536 gives "1.5 KB", 3145728 gives "3.0 MB".
	 */
	static String tamano(long bytes) {
		if (bytes < 1024) return bytes + " B";
		if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
		return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
	}

	@Override
	public void onBackPressed() {
		// A parent is built by getParentFile from a child of raiz, so at the root its path equals
		// raiz and the else branch runs.
		if (!actual.equals(raiz)) {
			muestra(actual.getParentFile());
		} else {
			// Cleared before returning to Ajustes, as Privacidad also does.
			Valores.de_opciones = false;
			startActivity(new Intent(MainActivityFile.this, Ajustes.class));
			finish();
		}
	}
}
