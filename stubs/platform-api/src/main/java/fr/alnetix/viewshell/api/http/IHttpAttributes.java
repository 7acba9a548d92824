/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.http;

import fr.alnetix.viewshell.api.auth.IAuthnService;

import java.io.IOException;

/**
 * Call and session attributes.
 */
public interface IHttpAttributes {
  Object getCallAttribute(String name);

  <T> T getCallAttributeAs(String name, Class<T> type);

  void putCallAttribute(String name, Object value);

  boolean hasSession();

  /** Creates the session if needed. */
  Object requireSession();

  void destroySession();

  /** New session id, attributes kept. */
  void replaceSession();

  long getSessionCreationTime();

  /** Null when absent. */
  <T> T getSessionAttributeAs(String name, Class<T> type);

  void putSessionAttribute(String name, Object value) throws IOException;

  void removeSessionAttribute(String name);

  /** Appends to the call's authentication services. */
  void addAuthnService(IAuthnService service);
}
