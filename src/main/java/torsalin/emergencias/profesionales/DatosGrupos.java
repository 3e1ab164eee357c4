/*
 * Holds a group name with a selected flag. toString returns the name, so an adapter that renders
 * items with toString lists them by name.
 */
package torsalin.emergencias.profesionales;

public class DatosGrupos {

    private String nombre;
    private boolean seleccionado;

    public DatosGrupos(String nombre, boolean seleccionado) {
        super();
        this.nombre = nombre;
        this.seleccionado = seleccionado;
    }

    /**
     * Leaves nombre null and seleccionado false until the setters run, so toString returns null
     * until then.
     */
    public DatosGrupos() {
        super();
    }

    @Override
    public String toString() {
        return this.nombre;
    }

    public String getNombre() { return nombre; }

    public boolean isSelected() { return seleccionado; }

    public void setNombre(String nombre) { this.nombre = nombre; }

    public void setSelected(boolean seleccionado) { this.seleccionado = seleccionado; }

}
