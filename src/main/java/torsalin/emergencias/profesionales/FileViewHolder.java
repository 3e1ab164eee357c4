/*
 * Holds the name, size, card and file-type icon views of one file row in a RecyclerView list.
 */
package torsalin.emergencias.profesionales;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

public class FileViewHolder  extends RecyclerView.ViewHolder {
        public TextView tvName, tvSize;
        public CardView container;
        public ImageView imgFile;
        /**
         * Looks the views up once per inflated row, so binding a reused row needs no further
         * findViewById calls.
         */
        public FileViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_file);
            tvSize = itemView.findViewById(R.id.tvFileSize);
            container = itemView.findViewById(R.id.container);
            imgFile = itemView.findViewById(R.id.img_filetype);
        }
}
