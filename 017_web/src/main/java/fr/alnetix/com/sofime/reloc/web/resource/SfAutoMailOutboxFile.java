/*
 * Streams one attachment of an auto-mail outbox message to a staff user, for GET and HEAD only.
 * The path after the route prefix names the outbox id, a lowercase source name and a source id,
 * and the pattern built once in the static block parses it. A request passes through these checks
 * in order: the three path values, the staff profile, whether the mail service is available, and
 * the conditional-cache check. It then fetches the message, picks the matching attachment, sets
 * the content type and disposition, and writes the document bytes. Any failed step ends the call
 * with its own status.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import fr.alnetix.com.sofime.reloc.api.CommonIO;
import fr.alnetix.com.sofime.reloc.api.automail.IAutoMailService;
import fr.alnetix.com.sofime.reloc.api.automail.IOutboxDocument;
import fr.alnetix.com.sofime.reloc.api.automail.IOutboxDocumentLink;
import fr.alnetix.com.sofime.reloc.api.automail.IOutboxMessage;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.viewshell.api.data.ItemFetchException;
import fr.alnetix.viewshell.api.http.DispositionType;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IContentType;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

/**
 * Expose les pièces jointes relative au postes de la sortante AutoMail.
 *
 */
public final class SfAutoMailOutboxFile extends AbstractResource implements
        IAddressableService {

    public static final String ROUTE_URI = "/api/sf/am/outbox/attachment/*";

    public static final String ROUTE_ID = "sfAutoMailOutboxFile";


    private static final Pattern ROUTE_PATTERN;
    static {
        // Dropping the trailing "*" keeps the prefix up to its final "/", so
        // "/api/sf/am/outbox/attachment/12/report/6" yields outboxId 12, sourceName "report" and
        // sourceId 6.
        final int offset = ROUTE_URI.length() - 1;
        final String pfx = ROUTE_URI.substring(0, offset);
        final String re = "^" + pfx
                + "(?<outboxId>[0-9]{1,9})/(?<sourceName>[a-z]{1,32})/(?<sourceId>[0-9]{1,9})$";
        ROUTE_PATTERN = Pattern.compile(re);
    }


    public SfAutoMailOutboxFile(
            final WebActivator activator) {
        super(activator, ROUTE_URI);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void serviceCall(final IHttpServiceCall call) throws IOException {

        if (!call.allowMethods(new String[] {
                IHttpServiceCall.HTTP_METHOD_GET,
                IHttpServiceCall.HTTP_METHOD_HEAD })) {
            return;
        }

        int outboxId = -1;
        int sourceId = -1;
        IOutboxDocumentLink.Source source = null;

        final Matcher m = ROUTE_PATTERN.matcher(call.getContextAddress());
        if (m.matches()) {
            // The check below accepts only values above zero, so a segment of "0" is refused like
            // a missing one.
            outboxId = toSafeUInt32(m.group("outboxId"));
            sourceId = toSafeUInt32(m.group("sourceId"));
            try {
                // Enum valueOf is case-sensitive, so the lowercase segment resolves only to a
                // constant spelled exactly the same; any other name throws and leaves source null.
                source = IOutboxDocumentLink.Source.valueOf(m.group("sourceName"));
            } catch (final RuntimeException e) {
                // unknown source name: answered as not found below
            }
        }

        // All three values must be valid, so both ".../0/report/6" and an unknown source name get
        // 404 before any user or service lookup.
        if (!(outboxId > 0 && sourceId > 0 && source != null)) {
            call.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        final IStaffUser user = requireStaffUser(call,
                EnumSet.of(IStaffUser.Profile.SF, IStaffUser.Profile.CT));
        // A null user ends the call without this method writing anything more.
        if (user == null) {
            return;
        }
        final WebActivator activator = this.getActivator();
        final IAutoMailService ams = activator.getAutoMailService();
        if (ams == null) {
            call.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }

        final Logger log = this.getLogger();
        // The outbox, documents and user timestamps are combined into one value, so a change in
        // any of them makes a cached copy stale.
        final long lastModified = activator.getLastModified(call,
                ams.getOutboxLastModified(),
                ams.getDocumentsLastModified(),
                user.getLastModified());

        call.setLastModified(lastModified);
        final long ifModifiedSince = call.getIfModifiedSince();
        // The 304 is sent only when caching is enabled for the call and the client copy is at
        // least as recent as lastModified.
        if (!this.cacheDisabled(call) && ifModifiedSince >= lastModified) {
            call.setHttpStatusCode(HttpServletResponse.SC_NOT_MODIFIED);
            call.close();
            return;
        }

        final IOutboxMessage message;
        try {
            message = ams.fetchOutboxItem(user, outboxId);

        } catch (final ItemFetchException | RuntimeException e) {
            log.error("[{}] failed to fetch item {}.", new Object[] {
                    user.getPrincipal(), outboxId, e });
            call.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        IOutboxDocument attachment = null;
        // The first attachment whose source id and source both match is used; comparing the enum
        // by identity is enough.
        for (final IOutboxDocument it : message.getAttachments()) {
            if (it.getSourceId() == sourceId && it.getSource() == source) {
                attachment = it;
                break;
            }
        }
        if (attachment == null) {
            call.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        final IContentType contentType = call.createContentType(attachment
                .getFileType()
                .toString());

        call.setContentType(contentType);
        call.setDispositionType(DispositionType.attachment);

        /** Special Optimisation for HTTP HEAD REQUEST */
        if (call.isHead()) {
            // HEAD stops here, after the content type and disposition headers are set and before
            // any file name or body work.
            call.close();
            return;
        }

        String fileName = attachment.getFileName();
        // An extension is added only when the name has none: for "report" with an
        // "application/pdf" type mapped to "pdf", the download becomes "report.pdf". The "data"
        // extension is never appended.
        final String extension = CommonIO.extensionOf(fileName);
        if (extension == null) {
            final String ext = activator.getFileExtension(contentType);
            if (ext != null && !"data".equals(ext)) {
                fileName += '.' + ext;
            }
        }

        // try-with-resources closes the response stream even if writeDocumentTo throws.
        try (OutputStream stream = call.getResponseStream(fileName,
                contentType)) {

            attachment.writeDocumentTo(stream);
        }

    }

}
