package fr.alnetix.com.sofime.reloc.api.data;

/**
 * Objet persistant stocké dans une table PostgreSQL.
 *
 */
public interface IRow
{
	/**
	 * @return l'id de l'objet.
	 */
	int getId();
}
