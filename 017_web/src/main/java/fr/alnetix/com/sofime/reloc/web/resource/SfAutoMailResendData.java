/*
 * Builds a new auto-mail from a PUT JSON body and answers with the id the mail service returns.
 * serviceCall parses the route (a numeric mode, then an optional pair of expat and staff
 * segments), requires a staff profile, resolves the expatriate when one is given and checks that
 * the mail service is available. It then calls reSendMail, which reads the sender, subject, body,
 * signature, recipients, attachment links, removed links and removed ids from the body and passes
 * them to upsertMail. reSendMail returns 0 after it has sent its own error status, and serviceCall
 * then writes nothing more. Otherwise serviceCall writes {"reSentMailId": n}.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import fr.alnetix.com.sofime.reloc.api.automail.IAutoMailService;
import fr.alnetix.com.sofime.reloc.api.automail.IOutboxDocumentLink;
import fr.alnetix.com.sofime.reloc.api.automail.IOutboxRecipient;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.connector.StoreException;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import gnu.trove.set.TIntSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

/**
 * Resource de gestion des modes de renvoi des messages.
 *
 */
public final class SfAutoMailResendData extends AbstractResource implements
        IAddressableService {

    public static final String ROUTE_URI = "/api/sf/am/resend/*";

    public static final String ROUTE_ID = "sfAutoMailResend";


    private static final Pattern ROUTE_PATTERN;
    static {
        // ROUTE_URI is used as is, so its trailing "*" acts as a regex quantifier on the "/"
        // before it. For "/api/sf/am/resend/7/12/-" this gives mode "7", expat "12" and staff "-",
        // and the optional group lets "/api/sf/am/resend/7" match alone.
        final String re = "^" + ROUTE_URI
                + "(?<mode>[0-9]{1,9})"
                + "(?:/(?<expat>[0-9]{1,9}|-)/(?<staff>[0-9]{1,9}|-))?$";
        ROUTE_PATTERN = Pattern.compile(re);
    }


    public SfAutoMailResendData(final WebActivator activator) {
        super(activator, ROUTE_URI);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void serviceCall(final IHttpServiceCall call) throws IOException {

        // Only PUT: every call here creates a new mail.
        if (!call.allowMethods(new String[] {
                IHttpServiceCall.HTTP_METHOD_PUT })) {
            return;
        }

        final WebActivator activator = this.getActivator();
        final IAutoMailService ams = activator.getAutoMailService();

        // All three ids stay -1 when the address does not match the pattern.
        int outboxId = -1;
        int expatId = -1;
        int staffserviceManagerId = -1;

        final Matcher m = ROUTE_PATTERN.matcher(call.getContextAddress());
        if (m.matches()) {
            final String mode = m.group("mode");

            // The mode segment is used as the outbox id; a value of zero or less is turned away
            // with 400 further down.
            outboxId = toSafeUInt32(mode);
            expatId = SurveyReviewData.readIdParam(m.group("expat"));
            staffserviceManagerId = SurveyReviewData.readIdParam(m.group("staff"));
        }

        final IStaffUser user = requireStaffUser(call,
                EnumSet.of(IStaffUser.Profile.SF, IStaffUser.Profile.CT));
        if (user == null) {
            return;
        }

        final IExpatUser expat;
        // An expatriate is looked up only for a positive id, and an id that is given but unknown
        // gets 404 before the service check.
        if (expatId > 0) {
            expat = activator.getExpatDirectory().getUser(expatId);
            if (expat == null) {
                call.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
        } else {
            expat = null;
        }

        // Service availability is checked only after the user and expatriate checks.
        if (ams == null) {
            call.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }

        final Logger log = this.getLogger();

            // Every call goes through the resend. Only a non-positive outbox id stops it, with
            // 400. Only runtime failures are caught here, and an
            // IOException propagates to the caller.
            try {


                if (outboxId <= 0) {
                    call.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return;
                }
                // The id passed here is used in reSendMail only for its error log; the mail
                // content comes entirely from the request body.
                final int reSentMailId = this.reSendMail(call, outboxId);
                if (reSentMailId == 0) {
                    // reSendMail has already answered with an error status.
                    return;
                }
                // Success body: a single number field, for example {"reSentMailId":81}.
                try (JsonGenerator json = this.createJsonGenerator(call)) {
                    json.writeStartObject();
                    json.writeNumberField("reSentMailId", reSentMailId);
                    json.writeEndObject();
                }

            } catch (final RuntimeException e) {
                // This also catches the RuntimeException that reSendMail throws when wrapping a
                // StoreException, so that failure is logged and answered with 500.
                log.error("[{}] fetch fault.", user.getPrincipal(), e);
                call.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }


        /** Special Optimisation for HTTP HEAD REQUEST */
        if (call.isHead()) {
            // With PUT as the only allowed method, this branch is reached only after the try block
            // has already answered.
            this.setJsonContentType(call);
            call.close();
            return;
        }
    }




    /**
     * Demande de renvoi d'un message déjà envoyé.
     *
     * <pre>
     * {
     *    refExpat: 123,
     *    autoMailType: 43,
     *    refStaffServiceManager: 34,
     *    refMountPoint: 5,
     *    sender: 'sender@mail.example',
     *    recipients : [
     *         {id: 0, position: TO, address: 'recipient@mail.example'},
     *         {id: 0, position: CC, address: 'copy@mail.example'}
     *    ],
     *    subject: 'Test',
     *    body: 'Test Test Test',
     *    signature: null,
     *    attachments: [
     *        {attachmentId: 59, source: 'REPORT', sourceId: 6},
     *        {attachmentId: 59, source: 'EXPIDOCS', sourceId: 69}
     *    ],
     *    removedAttachment: [
     *        {attachmentId: 59, source: 'REPORT', sourceId: 6}
     *    ],
     *    removedIds: [55, 66, 77]
     * }
     * </pre>
     */
    private int reSendMail(final IHttpServiceCall call, final Integer id) throws IOException {

        /* @formatter:off */
        final WebActivator activator = this.getActivator();
        final IAutoMailService myAutoMailService = activator.getAutoMailService();
        activator.getExpatDocumentService();
        /* @formatter:on */

        this.getAuthenticatedTicket(call);

        // This call passes no profile set; the profile check was already made in serviceCall.
        final IStaffUser staffUser = this.requireStaffUser(call);

        final JsonNode rq = this.createJsonObjectModel(call);
        activator.getFileCache();

        final JsonNode ndSender = rq.get("sender");
        final JsonNode ndRefExpat = rq.get("refExpat");
        rq.get("outboxId");
        final JsonNode ndSubject = rq.get("subject");
        final JsonNode ndBody = rq.get("body");
        final JsonNode ndSignature = rq.get("signature");
        final JsonNode ndAutoMailType = rq.get("autoMailType");
        final JsonNode ndRefStaffServiceManager = rq.get("refStaffServiceManager");
        final JsonNode ndRefMountPoint = rq.get("refMountPoint");
        final JsonNode ndCacheId = rq.get("cache_id");

        // cache_id is kept only when it is a JSON string; a number or any other value gives null.
        final String cacheIdStr = ndCacheId != null && ndCacheId.isTextual() ? ndCacheId.asText() : null;

        final String comment = "ceci est un test";

        // A missing numeric field becomes 0, and Jackson's asInt also gives 0 for a value it
        // cannot convert, so 0 stands for "absent" in every one of these ids.
        final int refExpat = ndRefExpat != null ? ndRefExpat.asInt() : 0;
        final int autoMailType = ndAutoMailType != null ? ndAutoMailType.asInt() : 0;
        final int refMountPoint = ndRefMountPoint != null ? ndRefMountPoint.asInt() : 0;
        final int refStaffServiceManager = ndRefStaffServiceManager != null ? ndRefStaffServiceManager.asInt() : 0;
        int reSentMailId = 0;
        final List<IOutboxDocumentLink> removedAttachmentList = new ArrayList<>();
        // Only a missing field gives a Java null here; a field that is present always goes through
        // asText.
        final String subject = ndSubject != null ? ndSubject.asText() : null;
        final String sender = ndSender != null ? ndSender.asText() : null;
        final String body = ndBody != null ? ndBody.asText() : null;
        final String signature = ndSignature != null ? ndSignature.asText() : null;





        // The expatriate is looked up from refExpat in the body, independently of the expat
        // segment in the route.
        final IExpatUser expatUser = activator.getExpatDirectory().getUser(refExpat);

        final List<IOutboxRecipient> recipientList = new ArrayList<>();
        final List<IOutboxDocumentLink> attachmentList = new ArrayList<>();
        final TIntSet removedIds;
        // Any exception while reading recipients, attachments or removed ids gives 400 and returns
        // 0, which serviceCall takes as an error already sent.
        try {
            final JsonNode toNodes = rq.get("recipients");
            if (toNodes instanceof ArrayNode) {
                for (final JsonNode toNode : toNodes) {
                    final IOutboxRecipient recipient = myAutoMailService.getMailRecipient(JsonIO.readId(toNode, "id"), null, null, JsonIO.readText(toNode, "address"), JsonIO.readText(toNode, "position"));
                    recipientList.add(recipient);
                }
            }

            final JsonNode attachmentsNode = rq.get("attachments");
            if (attachmentsNode instanceof ArrayNode) {
                for (final JsonNode toNode : attachmentsNode) {
                    // Kept and removed attachments both use the same three keys: attachmentId,
                    // source as text, and sourceId.
                    final IOutboxDocumentLink autoMailAttachmentLink = myAutoMailService.getMailAttachmentLink(JsonIO.readId(toNode, "attachmentId"), JsonIO.readText(toNode, "source"), JsonIO.readId(toNode, "sourceId"));
                    attachmentList.add(autoMailAttachmentLink);
                }

            }
            final JsonNode removedAttachmentNode = rq.get("removedAttachment");
            if (removedAttachmentNode instanceof ArrayNode) {
                for (final JsonNode toNode : removedAttachmentNode) {
                    final IOutboxDocumentLink autoMailAttachmentLink = myAutoMailService.getMailAttachmentLink(JsonIO.readId(toNode, "attachmentId"), JsonIO.readText(toNode, "source"), JsonIO.readId(toNode, "sourceId"));
                    removedAttachmentList.add(autoMailAttachmentLink);
                }

            }
            // removedIds is read as a set, so duplicate ids in the array count once.
            removedIds = JsonIO.readIdSet(rq, "removedIds");
        } catch (final Exception e) {
            this.getLogger().error(String.format("fail to update mail due to %s", e.getMessage()));
            call.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return reSentMailId;
        }

        final Logger log = this.getLogger();

        try {

            // A mail id of 0 is passed along with every parsed part, and the returned id becomes
            // this method's result.
            reSentMailId = myAutoMailService.upsertMail(staffUser, 0,
                    refExpat, autoMailType, refStaffServiceManager, sender, subject, body, signature, recipientList, removedIds, attachmentList, removedAttachmentList, refMountPoint);

        } catch (final ItemStoreException | RuntimeException e) {
            // On this failure reSentMailId stays 0, so serviceCall sends nothing after this 500.
            log.error("[{}] Failed to store expat document {{}}",
                    new Object[] { staffUser.getPrincipal(), id, e });
            call.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

        } catch (StoreException e) {
            // A StoreException is wrapped and thrown, so this case is answered by the
            // RuntimeException handler in serviceCall.
            throw new RuntimeException(e);
        }
        return reSentMailId;
    }

}
