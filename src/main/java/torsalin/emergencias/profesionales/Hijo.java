/*
 * Mutable holder for an item with a group, id, name and selection flag. toString joins group, id
 * and name with " - ", e.g. "G - 3 - N".
 */
package torsalin.emergencias.profesionales;

public class Hijo {

	private int id;
	private String grupo;
	private String nombre;
	private boolean seleccionado;
	
	public Hijo(String grupo, int id, String nombre, boolean seleccionado){
		this.grupo = grupo;
		this.id = id;
		this.nombre = nombre;
		this.seleccionado = seleccionado;
	}
	
	/**
	 * Leaves grupo and nombre null, id 0 and the flag false until the setters run.
	 */
	public Hijo(){}
	
	@Override
	public String toString() {
		return grupo + " - " + id + " - " + nombre;
	}
	
	public String getGrupo(){
		return this.grupo;
	}
	
	public int getId(){
		return this.id;
	}
	
	public String getNombre(){
		return this.nombre;
	}
	
	public void setGrupo(String grupo){
		this.grupo = grupo;
	}
	
	public void setId(int id){
		this.id = id;
	}
	
	public void setNombre(String nombre){
		this.nombre = nombre;
	}
	
	public boolean isSelected() {
		return seleccionado;
	}

	public void setSelected(boolean seleccionado) {
		this.seleccionado = seleccionado;
	}
}
