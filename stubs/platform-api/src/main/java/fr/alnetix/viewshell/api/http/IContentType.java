/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.http;

import fr.alnetix.viewshell.api.fs.IMediaType;

/**
 * A response content type.
 */
public interface IContentType extends IMediaType {
}
