/*
 * Builds a FileCache from the service context and registers it as the IFileCache service;
 * directory-creation errors propagate as IOException, and close releases nothing.
 */
package fr.alnetix.com.sofime.reloc.filecache;

import fr.alnetix.com.sofime.reloc.api.io.IFileCache;
import fr.alnetix.viewshell.api.activation.IServiceActivator;
import fr.alnetix.viewshell.api.activation.IServiceContext;

import java.io.IOException;

public final class FileCacheServiceActivator implements IServiceActivator
{

    FileCacheServiceActivator(IServiceContext context) throws IOException
    {
        final FileCache service = new FileCache(context);
        context.register(IFileCache.class, service);
    }

    @Override
    public void close()
    {
        // nop.
    }
}
