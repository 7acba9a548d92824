/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.http;

import java.io.IOException;

/**
 * An HTTP resource serving an address space.
 */
public interface IAddressableService {
  String getAddressSpace();

  void serviceCall(IHttpServiceCall call) throws IOException;
}
