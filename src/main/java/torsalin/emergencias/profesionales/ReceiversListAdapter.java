/*
 * Adapts an expandable list in which each group is a receiver group and each child row is a
 * receiver label with a check image. Child rows read and toggle the selected flag of matching
 * DatosReceptores entries in Valores.datosreceptores. A row matches when its group name comes from
 * Valores.grupos at the same index and its label equals "cargo nombre", or just nombre when cargo
 * is blank. parentItems, childtems and Valores.grupos must therefore share one order. setInflater
 * has to be called before any view is requested, and expanding a group collapses the others
 * through Valores.expandableList.
 */
package torsalin.emergencias.profesionales;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ReceiversListAdapter extends BaseExpandableListAdapter {


	private Activity                 activity;
	private LayoutInflater 		inflater;
	/**
	 * Each element is an ArrayList<String> of child labels for the group at the same index, read
	 * through unchecked casts.
	 */
	private ArrayList<Object> 	childtems;
	/**
	 * child is overwritten on every getChildView call and click, so it holds only the labels of
	 * the last group handled.
	 */
	private ArrayList<String> 	parentItems, child;

	/**
	 * Supplies the inflater that both view methods use when no recycled view is given.
	 */
	public void setInflater(LayoutInflater inflater, Activity activity) {
		this.inflater = inflater;
		this.activity = activity;
	}

	public ReceiversListAdapter(ArrayList<String> parents,
		ArrayList<Object> childern) {
		this.parentItems = parents;
		this.childtems   = childern;
	}

	
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

			// Recycled views are reused, so the label and icon are set again on every call.
			child = (ArrayList<String>) childtems.get(groupPosition);
			if (convertView == null) 
				convertView = inflater.inflate(R.layout.child_view, null);
			
			// Creamos el tipo de letra....fuente ya
			Typeface tf = Typeface.createFromAsset(Valores._context.getApplicationContext().getAssets(), "fonts/Roboto-Light.ttf");

			TextView tv = (TextView )convertView.findViewById(R.id.textViewChild);
			tv.setText(child.get(childPosition));
			// seteamos el tipo de letra
			tv.setTypeface(tf);
		
			// The group name for matching comes from Valores.grupos at the same index as this
			// row's group.
			DatosGrupos vGrupos = Valores.grupos.get(groupPosition);
			for (DatosReceptores vReceptor : Valores.datosreceptores)
			 { 
			   String NombreZ = vReceptor.getGrupo().trim();
			   String NomAux  = vReceptor.getNombre().trim();
			   String CargoZ = vReceptor.getCargo().trim();
			   // Label building: cargo "Jefe" and nombre "Ana" give "Jefe Ana", and an empty cargo
			   // gives "Ana"; this must match how the child labels were made.
			   if (!CargoZ.trim().equals("")) NomAux = CargoZ + " " + NomAux;
			   // The first matching receiver sets the icon, and the loop stops there.
			   if (NombreZ.equals(vGrupos.getNombre()) && NomAux.equals(child.get(childPosition)))
			   {  ImageView cmp         = (ImageView) convertView.findViewById(R.id.childImage);
			      if (vReceptor.isSelected())  cmp.setImageResource(R.drawable.chk_si);
			      else cmp.setImageResource(R.drawable.chk_no);
			      break;
			   }
			 }		

		// Captured so the click handler updates the icon of this row's view.
		final View vw = convertView;
		convertView.setOnClickListener(new View.OnClickListener() {
		
		   @Override
		   public void onClick(View v) {

	         // The child list is fetched again because the shared field may since hold another
	         // group's labels.
	         child = (ArrayList<String>) childtems.get(groupPosition);
			 DatosGrupos vGrupos = Valores.grupos.get(groupPosition);
			 for (DatosReceptores vReceptor : Valores.datosreceptores)
	           {String NombreZ = vReceptor.getGrupo().trim();
	            String NomAux  = vReceptor.getNombre().trim();
	            String CargoZ = vReceptor.getCargo().trim();
	            boolean check = vReceptor.isSelected();
	            // There is no break here, so every receiver matching both group and label has its
	            // selected flag flipped.
	            if (NombreZ.equals(vGrupos.getNombre()))
	            { if (!CargoZ.trim().equals("")) NomAux = CargoZ + " " + NomAux;
	              if (NomAux.equals(child.get(childPosition)))
	              { ImageView cmp         = (ImageView) vw.findViewById(R.id.childImage);
	               if (check)
	                  { vReceptor.setSelected(false);
	                    cmp.setImageResource(R.drawable.chk_no);
	                  }
	                else
	                  { vReceptor.setSelected(true);
	                    cmp.setImageResource(R.drawable.chk_si);
	                  }
	              }
	            }
	            }		
	      }
	    });		
		return convertView;

	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded,	View convertView, ViewGroup parent) {

			if (convertView == null)
				convertView = inflater.inflate(R.layout.parent_view, null);
			
			// Creamos el tipo de letra....fuente ya
			Typeface tf = Typeface.createFromAsset(Valores._context.getApplicationContext().getAssets(), "fonts/Roboto-Light.ttf");

			 // Obtenemos el campo text de la plantilla
			CheckedTextView tv = (CheckedTextView) convertView.findViewById(R.id.textViewGroupName);
						   
			// The checked state mirrors expansion and drives the group's indicator.
			tv.setText(parentItems.get(groupPosition));
			tv.setChecked(isExpanded);

			// seteamos el tipo de letra
			tv.setTypeface(tf);
			// Bold is applied on top of the asset font set just before.
			tv.setTypeface(tv.getTypeface(), Typeface.BOLD);

			return convertView;
	}
	


	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Item lookups are not used; rows read straight from the lists, and ids are not stable.
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public int getChildrenCount(int arg0) {
		// The child count is the size of that group's label list.
		return ((ArrayList<String>) childtems.get(arg0)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return parentItems.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}



	@Override
	public boolean hasStableIds() {
		return false;
	}

	// Called when a group is expanded
	@Override
	public void onGroupExpanded (int groupPosition)
	 {
	  	// Collapses every other group by index, relying on Valores.grupos having as many entries
	  	// as the list has groups, so only one group stays open.
	  	int vgrupos = Valores.grupos.size();
	  	for (int i = 0; i < vgrupos; i++)
	  	  {if (groupPosition != i)
	  	     {Valores.expandableList.collapseGroup(i);}
	  	  }
		super.onGroupExpanded(groupPosition);	  
	 }
	
	// Called when a group is collapsed.
	@Override
	public void onGroupCollapsed (int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children are not selectable, so taps are handled by the row's own click listener set in
		// getChildView.
		return false;
	}

}
