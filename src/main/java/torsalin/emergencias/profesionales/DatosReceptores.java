package torsalin.emergencias.profesionales;

/**
 * A receiver of a resent route: its group, id, name, position (cargo) and whether it is ticked.
 */
public class DatosReceptores {

	private String grupo;
	private int id;
	private String nombre;
	private String cargo;
	private boolean seleccionado;

	public DatosReceptores(String grupo, int id, String nombre, String cargo, boolean seleccionado) {
		this.grupo = grupo;
		this.id = id;
		this.nombre = nombre;
		this.cargo = cargo;
		this.seleccionado = seleccionado;
	}

	public String getGrupo() { return grupo; }

	public int getId() { return id; }

	public String getNombre() { return nombre; }

	public String getCargo() { return cargo; }

	public boolean isSelected() { return seleccionado; }

	public void setSelected(boolean seleccionado) { this.seleccionado = seleccionado; }
}
