/*
 * Sends HTTP GET requests to the configured search endpoint for the worker. read resolves a
 * relative URI against the endpoint, which it fetches from the activator on every call, and opens
 * a connection through connect with gzip requested. It turns any non-200 status into a
 * StatusException; otherwise it returns the body stream, decompressed when the server answered
 * with gzip. The caller must close that stream.
 */
package fr.alnetix.com.sofime.reloc.geotag;

import fr.alnetix.com.sofime.reloc.api.fault.rest.StatusException;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLHandshakeException;

import org.osgi.framework.Bundle;
import org.slf4j.Logger;

public final class GeotagClient {

    private static final String HEADER_ACCEPT = "Accept";
    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final String HEADER_USER_AGENT = "User-Agent";
    private static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    
    private final GeotagActivator _activator;
    /**
     * The User-Agent value is the fixed prefix GIS/ followed by the OSGi bundle version.
     */
    private final String _ua;
    
    GeotagClient(GeotagActivator activator) {
        _activator = activator;
        Bundle bundle = activator.getServiceContext().getBundleContext().getBundle();
        _ua = "GIS/" + bundle.getVersion();
    }
    
    private Logger getLogger() {
        return _activator.getLogger();
    }
    
    boolean isConfigured() {
        return getEndPoint() != null;
    }
    
    URL getEndPoint() {
        return _activator.getApiEndPoint();
    }

    public InputStream read(final CharSequence uri, AtomicInteger outStatus) throws IOException {
        // The URI must start with '/' and carry at least one more character, because the slash is
        // dropped when the URI is appended.
        if(uri == null || uri.length() < 2 || uri.charAt(0) != '/')
            throw new IOException("bad URI: " + uri);
        URL endPoint = getEndPoint();
        if(endPoint == null)
            throw new IOException("endPoint undefined");
        // This is plain string concatenation, so the endpoint needs its trailing slash: an
        // endpoint ending in /search/ plus the URI /?q=x gives /search/?q=x.
        URL url = new URL(endPoint.toExternalForm() + uri.subSequence(1, uri.length()));
        HttpURLConnection connection = this.connect(url, "GET", this::acceptGzipResponse);
        int statusCode = connection.getResponseCode();
        // The status is set before the check, so the caller sees it even when the request then
        // fails.
        if(outStatus != null)
            outStatus.set(statusCode);
        if(statusCode != 200) {
            getLogger().warn("{} - {} {}", statusCode, connection.getRequestMethod(), url);
            // On failure the error stream is closed and the connection disconnected before the
            // exception is thrown.
            InputStream error = connection.getErrorStream();
            try {
                if(error != null)
                    error.close();
            } finally {
                connection.disconnect();
            }
            throw new StatusException(statusCode);
        }
        return this.responseStream(connection);
    }
    
    /**
     * Only prepares the request; getResponseCode in read sends it. Redirects are not followed, so
     * a 3xx response reaches read as a non-200 status.
     */
    private HttpURLConnection connect(URL url, String method, ConnectionCustomizer customizer) throws IOException {
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(2500);
        conn.setRequestMethod(method);
        // POST and PUT get output enabled and no read timeout; other methods wait at most 60
        // seconds for data, after a 2.5 second connect timeout.
        if("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method))
            conn.setDoOutput(true);
        else
            conn.setReadTimeout(60_000);
        conn.setRequestProperty(HEADER_USER_AGENT, _ua);
        conn.setRequestProperty(HEADER_ACCEPT, "*/*");
        if(customizer != null)
            customizer.customize(conn);
        return conn;
    }

    private void acceptGzipResponse(HttpURLConnection conn) {
        this.setHeader(conn, HEADER_ACCEPT_ENCODING, "gzip");
    }

    private void setHeader(HttpURLConnection conn, String name, String value) {
        conn.setRequestProperty(name, value);
        getLogger().trace(">> {}: {}", name, value);
    }
    
    private InputStream responseStream(HttpURLConnection conn) throws IOException {
        String contentEncoding = conn.getHeaderField(HEADER_CONTENT_ENCODING);
        // Only the exact value gzip triggers decompression; any other encoding is returned as raw
        // bytes.
        if("gzip".equals(contentEncoding)) {
            getLogger().trace("<< {}: {}", HEADER_CONTENT_ENCODING, contentEncoding);
            return new GZIPInputStream(conn.getInputStream());
        }
        return conn.getInputStream();
    }
    
    @FunctionalInterface
    interface ConnectionCustomizer {
        public void customize(HttpURLConnection conn) throws IOException;
    }

    static boolean isNetworkFault(IOException e) {
        return e instanceof ConnectException
            || e instanceof UnknownHostException
            || e instanceof SocketTimeoutException
            || e instanceof SSLHandshakeException
            ;
    }
    
}
