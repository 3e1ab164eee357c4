/*
 * Adapts a list of Parent groups, each holding Hijo children, to an expandable list whose rows
 * show a name and a checked or unchecked image. Group rows act as select-all toggles and child
 * rows as single toggles. Each click writes the selection into the Hijo objects of Callejero's
 * static child lists and keeps the group's selected flag in line with its children. A group's
 * grupo value picks which set is touched: "0" uses arrayChildrenI, arrayParentsI and
 * Valores.mExpandableListI, and "1" uses arrayChildrenD, arrayParentsD and
 * Valores.mExpandableListD.
 */
package torsalin.emergencias.profesionales;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class AdapterCallejero extends BaseExpandableListAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The caller's list object itself is stored, so changes the caller makes to it show up on the
     * next layout pass without a new adapter.
     */
    private ArrayList<Parent> mParent;

    public AdapterCallejero(Context context, ArrayList<Parent> parent) {
        super();
        mParent = parent;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public int getGroupCount() {
        return mParent.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mParent.get(groupPosition).getArrayChildren().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // A group is represented by its display name, which getGroupView turns into the row text
        // through toString.
        return mParent.get(groupPosition).getNombre();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mParent.get(groupPosition).getArrayChildren().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are the positions themselves, so a child id is only unique within its own group.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public String getGroupGrupo(int groupPosition) {
        return mParent.get(groupPosition).getGrupo();
    }

    public String getGroupNombre(int groupPosition) {
        return mParent.get(groupPosition).getNombre();
    }

    public boolean getGroupGetSeleccionado(int groupPosition) {
        return mParent.get(groupPosition).isSelected();
    }

    public void getGroupSetSeleccionado(int groupPosition, boolean chk) {
        mParent.get(groupPosition).setSelected(chk);
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.padre_view, parent, false);
        }
        TextView textView = convertView
                .findViewById(R.id.list_item_text_view);
        textView.setText(getGroup(groupPosition).toString());

        final ImageView checkImage = convertView.findViewById(R.id.parentImage);
        TextView textViewAll = convertView.findViewById(R.id.parentAll);
        // When the layout has a parentAll view, its id is replaced by one of two fixed values,
        // chosen by whether the group name is exactly "Prov.".
        if (textViewAll != null) {if(getGroupNombre(groupPosition).equals("Prov.")) {textViewAll.setId(291061);}else {textViewAll.setId(291062);}}

        // The image is set from the stored flag on every bind, because convertView may be a
        // recycled row that still shows another group's state.
        if (getGroupGetSeleccionado(groupPosition)) {
            checkImage.setImageResource(R.drawable.chk_si);
        } else {
            checkImage.setImageResource(R.drawable.chk_no);
        }

        // Tapping the group image flips the group's selected flag and copies the new value into
        // every child of the matching static list, so all children are selected or cleared at
        // once.
        checkImage.setOnClickListener(new View.OnClickListener() {
            // Rewritten on every click before the loop reads it, so its initial false never
            // reaches a child.
            boolean todos = false;

            @Override
            public void onClick(View arg0) {
                ImageView checkImage;
                // arg0 is the tapped image, and findViewById returns the view itself when its id
                // matches, so the image updated is the one that was clicked.
                checkImage = (ImageView) arg0.findViewById(R.id.parentImage);
                if (getGroupGrupo(groupPosition).equals("0")) {
                    Callejero.addressList.clear();
                    Callejero.direccionesList.clear();
                    Callejero.actualiza = true;
                    Callejero.guarda = true;
                    if (getGroupGetSeleccionado(groupPosition)) {
                        todos = false;
                        getGroupSetSeleccionado(groupPosition, false);
                        checkImage.setImageResource(R.drawable.chk_no);
                    } else {
                        todos = true;
                        getGroupSetSeleccionado(groupPosition, true);
                        checkImage.setImageResource(R.drawable.chk_si);
                    }
                    Iterator iterator = Callejero.arrayChildrenI.iterator();
                    while(iterator.hasNext()) {
                        Hijo h = (Hijo) iterator.next();
                        h.setSelected(todos);
                    }
                    Valores.actualizandoVistaProv = false;
                    // A closed group is simply expanded. An already expanded group is collapsed
                    // and re-expanded so the list binds its child rows again through getChildView
                    // and shows the new images. On that path actualiza goes back to false and
                    // actualizandoVistaProv becomes true.
                    if (!Valores.mExpandableListI.isGroupExpanded(groupPosition))
                        Valores.mExpandableListI.expandGroup(groupPosition);
                    else {
                        Callejero.actualiza = false;
                        Valores.actualizandoVistaProv = true;
                        Valores.mExpandableListI.collapseGroup(groupPosition);
                        Valores.mExpandableListI.expandGroup(groupPosition);
                    }
                }
                // This branch repeats the toggle for the second set, but it leaves actualiza
                // unchanged unless the group is already expanded and does not reset
                // actualizandoVistaProv first.
                if (getGroupGrupo(groupPosition).equals("1")) {
                    Callejero.guarda = true;
                    Callejero.addressList.clear();
                    Callejero.direccionesList.clear();
                    if (getGroupGetSeleccionado(groupPosition)) {
                        todos = false;
                        getGroupSetSeleccionado(groupPosition, false);
                        checkImage.setImageResource(R.drawable.chk_no);
                    } else {
                        todos = true;
                        getGroupSetSeleccionado(groupPosition, true);
                        checkImage.setImageResource(R.drawable.chk_si);
                    }
                    Iterator iterator = Callejero.arrayChildrenD.iterator();
                    while(iterator.hasNext()) {
                        Hijo h = (Hijo) iterator.next();
                        h.setSelected(todos);
                    }
                    if (!Valores.mExpandableListD.isGroupExpanded(groupPosition))
                        Valores.mExpandableListD.expandGroup(groupPosition);
                    else {
                        Callejero.actualiza = false;
                        Valores.actualizandoVistaProv = true;
                        Valores.mExpandableListD.collapseGroup(groupPosition);
                        Valores.mExpandableListD.expandGroup(groupPosition);
                    }
                }
            }
        });
        return convertView;

    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
        final String num_padre;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.hijo_view, parent, false);
        }

        TextView textView = (TextView) convertView
                .findViewById(R.id.list_item_text_child);

        ImageView checkImage = convertView.findViewById(R.id.childImage);
        // The child comes from this adapter's own list, and its grupo value decides which static
        // list the click handler reads.
        Hijo n = (Hijo) mParent.get(groupPosition).getArrayChildren().get(childPosition);
        num_padre = n.getGrupo();
        textView.setText(n.getNombre());

        if (n.isSelected()) {
            checkImage.setImageResource(R.drawable.chk_si);
        } else {
            checkImage.setImageResource(R.drawable.chk_no);
        }
        // The font is loaded from assets again on every bind.
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf"));
        // convertView may be reassigned above, so it is not effectively final; this copy lets the
        // listener reach this row's own childImage.
        final View finalConvertView = convertView;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Hijo h;
                String nom_hijo;
                String grupo;
                // The clicked Hijo is read from the static list by childPosition, so that list has
                // to be in the same order as this group's children. Only its name and grupo are
                // used below.
                if (num_padre.equals("0"))
                    h = Callejero.arrayChildrenI.get(childPosition);
                 else
                    h = Callejero.arrayChildrenD.get(childPosition);
                 nom_hijo = h.getNombre();
                 grupo = h.getGrupo();
                if (grupo.equals("0")) {
                    Callejero.addressList.clear();
                    Callejero.direccionesList.clear();
                    Callejero.actualiza = true;
                    Callejero.guarda = true;
                    boolean todos = true;
                    boolean estaSeleccionado=false;
                    Iterator iterator = Callejero.arrayChildrenI.iterator();
                    while(iterator.hasNext()) {
                        Hijo hi = (Hijo) iterator.next();
                        String n = hi.getNombre().trim();
                        estaSeleccionado=hi.isSelected();
                        if (n.equals(nom_hijo)) {
                            ImageView checkImage = finalConvertView.findViewById(R.id.childImage);
                            if (!estaSeleccionado) {
                                hi.setSelected(true);
                                checkImage.setImageResource(R.drawable.chk_si);
                            } else {
                                hi.setSelected(false);
                                checkImage.setImageResource(R.drawable.chk_no);
                                todos = false;
                            }
                        } else {
                            if (!estaSeleccionado)
                                todos = false;
                        }
                    }
                    // The group row is taken from the list's current child views by groupPosition.
                    // The flag changed is element 0 of arrayParentsI whatever the group position,
                    // and the image is updated only when that row holds a parentImage.
                    View view = (View) parent.getChildAt(groupPosition);
                    if (todos) {
                        Callejero.arrayParentsI.get(0).setSelected(true);
                        ImageView checkImage = view.findViewById(R.id.parentImage);
                        if (checkImage != null)
                            checkImage.setImageResource(R.drawable.chk_si);
                    } else {
                        Callejero.arrayParentsI.get(0).setSelected(false);
                        ImageView checkImage = view.findViewById(R.id.parentImage);
                        if (checkImage != null)
                            checkImage.setImageResource(R.drawable.chk_no);
                    }
                }
                // The second set repeats the same loop, but it only raises guarda and neither
                // clears the address lists nor sets actualiza.
                if (grupo.equals("1")) {
                    Callejero.guarda = true;
                    boolean todos = true;
                    Iterator iterator = Callejero.arrayChildrenD.iterator();
                    while(iterator.hasNext()) {
                        Hijo hd = (Hijo) iterator.next();
                        String n = hd.getNombre().trim();
                        boolean estaSeleccionado=hd.isSelected();
                        if (n.equals(nom_hijo)) {
                            ImageView checkImage = finalConvertView.findViewById(R.id.childImage);
                            if (!estaSeleccionado) {
                                hd.setSelected(true);
                                checkImage.setImageResource(R.drawable.chk_si);
                            } else {
                                hd.setSelected(false);
                                checkImage.setImageResource(R.drawable.chk_no);
                                todos = false;
                            }
                        } else {
                            if (!estaSeleccionado)
                                todos = false;
                        }
                    }
                    View view = (View) parent.getChildAt(groupPosition);
                    if (todos) {
                        Callejero.arrayParentsD.get(0).setSelected(true);
                        ImageView checkImage = view.findViewById(R.id.parentImage);
                        if (checkImage != null)
                            checkImage.setImageResource(R.drawable.chk_si);
                    } else {
                        Callejero.arrayParentsD.get(0).setSelected(false);
                        ImageView checkImage = view.findViewById(R.id.parentImage);
                        if (checkImage != null)
                            checkImage.setImageResource(R.drawable.chk_no);
                    }
                }
            }
        });
        return convertView;

    }

    /**
     * Every child row reports itself as selectable.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
