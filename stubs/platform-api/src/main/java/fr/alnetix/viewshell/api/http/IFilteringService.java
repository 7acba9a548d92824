/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.http;

import java.io.IOException;

/**
 * An HTTP filter over an address space.
 */
public interface IFilteringService {
  String getAddressSpace();

  /** False stops the chain: the filter has answered. */
  boolean filter(IHttpServiceCall call) throws IOException;
}
