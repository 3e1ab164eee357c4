package torsalin.emergencias.profesionales;

import java.util.ArrayList;

/**
 * A group of the street directory lists (provinces or municipalities) with its Hijo entries.
 * setArrayChildren keeps the very list it is given, since Callejero refills it in place.
 */
public class Parent {

	private String grupo;
	private int id;
	private String nombre;
	private boolean seleccionado;
	private ArrayList<Hijo> arrayChildren = new ArrayList<Hijo>();

	public Parent(String grupo, int id, String nombre, boolean seleccionado) {
		this.grupo = grupo;
		this.id = id;
		this.nombre = nombre;
		this.seleccionado = seleccionado;
	}

	public String getGrupo() { return grupo; }

	public String getNombre() { return nombre; }

	public boolean isSelected() { return seleccionado; }

	public void setSelected(boolean seleccionado) { this.seleccionado = seleccionado; }

	public ArrayList<Hijo> getArrayChildren() { return arrayChildren; }

	public void setArrayChildren(ArrayList<Hijo> arrayChildren) { this.arrayChildren = arrayChildren; }
}
