package fr.alnetix.com.sofime.reloc.api.data;

import java.util.Objects;

/**
 * Objet comportant un champ de priorisation de l'affichage.
 *
 */
public interface IDisplayOrdered
{
	/**
	 * @return la priorisation d'affichage, 0 est plus prioritaire que 1.
	 */
	int getDisplayOrder();

	/**
	 * Compare l'ordre d'affichage de deux objets, puis leur nom, puis leur id.
	 *
	 * @param do1
	 *            premier objet, non null.
	 * @param do2
	 *            second objet, non null.
	 *
	 * @throws ClassCastException
	 *             si do1 et do2 ne sont pas de la même classe.
	 */
	static int compareDisplayOrder(final IDisplayOrdered do1, final IDisplayOrdered do2)
	{
		// The identity check comes first, so a null on either side throws NullPointerException.
		// The same instance compares equal without calling any getter.
		if (Objects.requireNonNull(do1) == Objects.requireNonNull(do2)) {
			return 0;
		}
		if (!do1.getClass().equals(do2.getClass())) {
			throw new ClassCastException(String.format("Cannot compare heterogenous types: %s <=> %s",
					do1.getClass().getName(), do2.getClass().getName()));
		}
		int result = Integer.compare(do1.getDisplayOrder(), do2.getDisplayOrder());
		// A tie on display order falls back to the name, then to the id. Each step is skipped when
		// the class lacks that interface. A null name throws NullPointerException.
		if (result == 0 && do1 instanceof INamed && do2 instanceof INamed) {
			result = ((INamed)do1).getName().compareTo(((INamed)do2).getName());
		}
		if (result == 0 && do1 instanceof IUpdatable && do2 instanceof IUpdatable) {
			result = Integer.compare(((IUpdatable)do1).getId(), ((IUpdatable)do2).getId());
		}
		return result;
	}
}
