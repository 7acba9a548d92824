package fr.alnetix.com.sofime.reloc.api.data;

/**
 * Objet persistant stocké dans une table PostgreSQL et présentant le champ archived.
 *
 */
public interface IArchivable extends IUpdatable
{
	/**
	 * @return true si l'objet est archivé.
	 */
	boolean isArchived();
}
