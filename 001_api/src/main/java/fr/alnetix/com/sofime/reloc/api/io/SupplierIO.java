package fr.alnetix.com.sofime.reloc.api.io;

import java.io.IOException;

/**
 * Like java.util.function.Supplier, but get() may throw IOException, so lambdas can do I/O.
 */
@FunctionalInterface
public interface SupplierIO<T> {

	/**
	 * Get the requested object.
	 *
	 * @return The requested object
	 */
	T get() throws IOException;
}
