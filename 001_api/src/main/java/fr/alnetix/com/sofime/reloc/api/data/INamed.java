package fr.alnetix.com.sofime.reloc.api.data;

/**
 * Objet nommé stocké dans une table PostgreSQL
 *
 */
public interface INamed
{
	/**
	 * @return le nom de l'objet.
	 */
	String getName();
}
