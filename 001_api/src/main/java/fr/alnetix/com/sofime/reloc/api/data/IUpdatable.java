package fr.alnetix.com.sofime.reloc.api.data;

/**
 * Objet persistant stocké dans une table PostgreSQL et disposant de champs de suivi pour mettre en place des caches.
 *
 */
public interface IUpdatable extends IRow
{
	/**
	 * @return le timestamp de création de l'objet.
	 */
	long getCreated();

	/**
	 * @return le timestamp de modification de l'objet.
	 */
	long getLastModified();
}
