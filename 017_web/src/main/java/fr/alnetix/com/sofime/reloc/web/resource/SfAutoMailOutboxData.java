/*
 * Serves the auto-mail outbox over HTTP on one route. GET and HEAD list pending or sent entries,
 * or return one message with its recipients, attachments, candidate documents and signatures. PUT
 * edits, sends or cancels a message, and DELETE removes it. serviceCall parses the address with
 * ROUTE_PATTERN and checks the staff user and the service, then routes PUT and DELETE to update
 * and delete before any cache test, while reads go through a Last-Modified check, a fetch from
 * IAutoMailService and one of the writers sendOutbox or sendMessage. update parses the body once
 * and hands that tree to updateMail and sendMail, which use the outbox id taken from the route.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import fr.alnetix.com.sofime.reloc.api.automail.IAutoMailService;
import fr.alnetix.com.sofime.reloc.api.automail.IOutboxDocument;
import fr.alnetix.com.sofime.reloc.api.automail.IOutboxDocumentLink;
import fr.alnetix.com.sofime.reloc.api.automail.IOutboxEntry;
import fr.alnetix.com.sofime.reloc.api.automail.IOutboxMessage;
import fr.alnetix.com.sofime.reloc.api.automail.IOutboxRecipient;
import fr.alnetix.com.sofime.reloc.api.automail.IOutboxSignature;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriate;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.staff.IStaffService;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.connector.StoreException;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import gnu.trove.TIntCollection;
import gnu.trove.set.TIntSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * REST service for the auto-mail outbox.
 *
 */
public final class SfAutoMailOutboxData extends AbstractResource
                                        implements IAddressableService {

    /**
     * Main route uri
     */
    public static final String ROUTE_URI = "/api/sf/am/outbox/*";

    /**
     * Identifier in the route table
     */
    public static final String ROUTE_ID = "sfAutoMailOutbox";


    // mode is a list (pending/sent) or an outbox id, optionally followed by expat and staff filters
    private static final Pattern ROUTE_PATTERN = Pattern.compile("^/api/sf/am/outbox/*"
            + "(?<mode>pending|sent|[0-9]{1,9})"
            + "(?:/(?<expat>[0-9]{1,9}|-)/(?<staff>[0-9]{1,9}|-))?$");

    /**
     * The class declares no instance fields, so all request data lives in local variables and is
     * passed between the private helpers as arguments.
     */
    public SfAutoMailOutboxData(final WebActivator activator) {
        super(activator, ROUTE_URI);
    }

    @Override
    public void serviceCall(IHttpServiceCall call) throws java.io.IOException {
        // When allowMethods reports false the method returns at once and writes nothing more
        // itself.
        if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_GET, IHttpServiceCall.HTTP_METHOD_HEAD,
                IHttpServiceCall.HTTP_METHOD_PUT, IHttpServiceCall.HTTP_METHOD_DELETE)) {
            return;
        }

        final WebActivator activator = getActivator();
        IAutoMailService ams = activator.getAutoMailService();

        // These defaults mean "not given": ids of -1 and both list flags false. An address that
        // fails the pattern keeps them and so reaches the 404 below.
        IExpatUser expat = null;
        int outboxId = -1;
        boolean listSent = false;
        boolean listPending = false;
        int expatId = -1;
        int staffServiceManagerId = -1;

        final Matcher m = ROUTE_PATTERN.matcher(call.getContextAddress());

        if (m.matches()) {
            final String mode = m.group("mode");
            listSent = "sent".equals(mode);
            listPending = "pending".equals(mode);

            if (!listSent && !listPending) {
                // Only a numeric mode reaches this line. The pattern caps it at nine digits, so
                // the text is at most 999999999 and fits an int.
                outboxId = toSafeUInt32(mode);
            }

            // Both filters go through SurveyReviewData.readIdParam. Only an expat result above
            // zero triggers the lookup below, while the staff id is passed to the list fetches as
            // it is.
            expatId = SurveyReviewData.readIdParam(m.group("expat"));
            staffServiceManagerId = SurveyReviewData.readIdParam(m.group("staff"));
        }

        // A route that gave neither a list mode nor a positive id answers 404, and this happens
        // before any authentication.
        if (!listSent && !listPending && outboxId <= 0) {
            call.sendError(404);
            return;
        }

        // Only staff with the SF or CT profile go further. A null user ends the call here, and
        // this method writes no further response.
        final IStaffUser user = requireStaffUser(call, EnumSet.of(IStaffUser.Profile.SF, IStaffUser.Profile.CT));
        if (user == null) {
            return;
        }

        // The expat filter must name a known expat. The lookup runs before the method dispatch, so
        // an unknown expat answers 404 for PUT and DELETE too.
        if (expatId > 0) {
            expat = activator.getExpatDirectory().getUser(expatId);
            if (expat == null) {
                call.sendError(404);
                return;
            }
        }



        // The service is checked only after authentication and the expat lookup, so those failures
        // answer first. Without the service, every method answers 503.
        if (ams == null) {
            call.sendError(503);
            return;
        }
        final Logger log = getLogger();
        // PUT and DELETE leave before the Last-Modified logic, so writes are never answered with
        // 304. They receive outboxId exactly as the route parsed it.
        if (call.isPut()) {
            update(call, user, outboxId);
            return;
        }

        if (call.isDelete()) {
            delete(call, user, outboxId);
            return;
        }

        // The activator combines the outbox's last change with the user's own stamp, so a change
        // to either one makes earlier cached copies stale.
        final long lastModified = activator.getLastModified(call, ams.getOutboxLastModified(), user.getLastModified());
        call.setLastModified(lastModified);

        final long ifModifiedSince = call.getIfModifiedSince();
        // When the client's If-Modified-Since is at or after the stamp (for example both are
        // 1000), the answer is 304 with no body. This is skipped when cacheDisabled reports
        // caching off for this call.
        if (!cacheDisabled(call) && ifModifiedSince >= lastModified) {
            call.setHttpStatusCode(304);
            call.close();
            return;
        }

        IOutboxMessage message = null;
        List<IOutboxEntry> outbox = null;
        try {


            // Exactly one fetch runs. It gets a single message by id, or a list filtered by the
            // optional expat and the staff id.
            if (outboxId > 0) {
                message = ams.fetchOutboxItem(user, outboxId);
            } else if (listSent) {
                outbox = ams.fetchOutboxSent(user, expat, staffServiceManagerId);
            } else if (listPending) {
                outbox = ams.fetchOutboxPending(user, expat, staffServiceManagerId);
            } else {
                call.sendError(400);
                return;
            }

        } catch (FetchException | RuntimeException e) {
            // Checked fetch faults and runtime errors both answer 500 and are logged with the
            // user's principal.
            log.error("[{}] fetch fault.", user.getPrincipal(), e);
            call.sendError(500);
            return;
        }

        // HEAD runs the same checks and fetch as GET, so it gives the same 304 and 500 answers. It
        // then closes with only the JSON content type, even when a message fetch found nothing.
        if (call.isHead()) {
            setJsonContentType(call);
            call.close();
            return;
        }

        if (outbox != null) {
            sendOutbox(call, user, outbox);
            return;
        }

        if (message != null) {
            sendMessage(call, message);
            return;
        }

        // Reached when the fetch returned null, for example when fetchOutboxItem finds no message
        // for the id; the answer is 410 Gone.
        call.sendError(410);
    }

    /**
     * Writes one document object. useSourceIdAsId chooses which value lands in "id". Every call in
     * this class passes false, so a document with id 7 and source id 42 is written as id 7 and
     * sourceId 42.
     */
    private void addAttachment(final JsonGenerator json, final IOutboxDocument attachment, final boolean useSourceIdAsId) throws IOException {
        json.writeStartObject();

        json.writeNumberField("id", useSourceIdAsId ? attachment.getSourceId() : attachment.getId());
        // Source, file type and doc type are written through name() or toString(), so a null value
        // in any of them throws NullPointerException partway through the response.
        json.writeStringField("source", attachment.getSource().name());
        json.writeNumberField("sourceId", attachment.getSourceId());
        json.writeStringField("name", attachment.getFileName());
        json.writeStringField("type", attachment.getFileType().toString());
        json.writeStringField("doctype", attachment.getDocType().toString());

        json.writeEndObject();
    }

    private void addSignature(final JsonGenerator json, final IOutboxSignature signature) throws IOException {
        json.writeStartObject();

        json.writeNumberField("id", signature.getId());
        json.writeStringField("filename", signature.getFilename());
        json.writeStringField("label", signature.getLabel());
        json.writeBooleanField("isAvailable", signature.isAvailable());
        json.writeBooleanField("isSofime", signature.isSofime());
        json.writeBooleanField("isStaffDefault", signature.isStaffDefault());
        // getStaffId() is unboxed with intValue(), so a signature with a null staff id throws
        // NullPointerException here.
        json.writeNumberField("staffId", signature.getStaffId().intValue());

        json.writeEndObject();
    }

    private void sendMessage(final IHttpServiceCall call, final IOutboxMessage message) throws java.io.IOException {
        // Everything is nested under one "message" key, and the two end-object calls at the bottom
        // close that key and the root.
        try (final JsonGenerator json = createJsonGenerator(call)) {
            json.writeStartObject();

            json.writeObjectFieldStart("message");
            JsonIO.writeId(json, "id", message);
            json.writeNumberField("refExpat", message.getExpatId());
            json.writeStringField("expatCn", message.getExpatCn());
            json.writeStringField("expatCustomer", message.getCustomerLabel());

            json.writeNumberField("autoMailType", message.getAutomailTypeId());
            json.writeNumberField("refStaffServiceManager", message.getstaffServiceManagerId());
            json.writeNumberField("refMountPoint", message.getRefMountPoint());
            json.writeArrayFieldStart("recipients");
            for (final IOutboxRecipient recipient : message.getRecipients()) {
                json.writeStartObject();
                JsonIO.writeId(json, "id", recipient);
                // The field name is the recipient's position and its value is the address. A
                // recipient in position P with address A is written as {"id": ..., "P": "A"}, and
                // two recipients with the same position still get separate objects.
                json.writeStringField(recipient.getPosition(), recipient.getAddress());
                json.writeEndObject();
            }
            json.writeEndArray();
            json.writeArrayFieldStart("attachments");

            for (final IOutboxDocument attachment : message.getAttachments()) {
                addAttachment(json, attachment, false);
            }
            json.writeEndArray();

            // Available documents are split by source into three arrays: expat, customer and
            // generic. Each filter streams the full list again, and a document whose source is
            // none of these three appears in no array.
            json.writeObjectFieldStart("availableDocuments");
            //EXPAT   
            List<IOutboxDocument> expatDocs = message.getAvailableAttachments().stream().filter((doc) -> (IOutboxDocumentLink.Source.expat == doc.getSource())).collect(Collectors.toList());
            json.writeArrayFieldStart("expat");

            for (final IOutboxDocument attachment : expatDocs) {
                addAttachment(json, attachment, false);
            }
            json.writeEndArray();

            //CUSTOMER 
            List<IOutboxDocument> customerDocs = message.getAvailableAttachments().stream().filter((doc) -> (IOutboxDocumentLink.Source.customer == doc.getSource())).collect(Collectors.toList());
            json.writeArrayFieldStart("customer");

            for (final IOutboxDocument attachment : customerDocs) {
                addAttachment(json, attachment, false);
            }
            json.writeEndArray();

            //GENERIC
            List<IOutboxDocument> genericDocs = message.getAvailableAttachments().stream().filter((doc) -> (IOutboxDocumentLink.Source.generic == doc.getSource())).collect(Collectors.toList());
            json.writeArrayFieldStart("generic");

            for (final IOutboxDocument attachment : genericDocs) {
                addAttachment(json, attachment, false);
            }
            json.writeEndArray();

            json.writeEndObject();

            // Lists the signatures the user may choose from, each written by addSignature. The
            // chosen one appears only as the filename in "signature" below.
            json.writeArrayFieldStart("availableSignatures");

            for (final IOutboxSignature signature : message.getAvailableSignatures()) {
                addSignature(json, signature);
            }

            json.writeEndArray();

            //SIGNATURE || SENDER :  
            json.writeStringField("signature", message.getSignatureFilename()); //signature file  
            json.writeStringField("sender", message.getSender());

            //SUBJECT || BODY :  
            json.writeStringField("subject", message.getSubject());

            json.writeStringField("body", message.getBody());

            json.writeBooleanField("sendRequested", message.isSendRequested());

            JsonIO.writeOptionalLocalDate(json, "dateSent", message.getDateSent());

            json.writeEndObject();
            json.writeEndObject();
        }
    }

    /**
     * Builds the list answer: the outbox entries plus two lookup maps, expat and staff, keyed by
     * decimal id. The directories are read before any JSON is written, so a lookup fault answers
     * 500 without a partial body.
     */
    private void sendOutbox(final IHttpServiceCall call, final IStaffUser user, final List<IOutboxEntry> outbox) throws java.io.IOException {
        final WebActivator activator = getActivator();
        final IExpatDirectory expatDirectory = activator.getExpatDirectory();
        final IStaffDirectory staffDirectory = activator.getStaffDirectory();
        final IStaffService staffService = activator.getStaffService();
        final Logger log = activator.getHttpLogger();
        final java.util.List<IExpatUser> expats;
        final java.util.List<IStaffUser> staffs;
        try {
            // Accessible expat ids are fetched for every profile, but they filter the list only
            // for users who are not SF. SF staff get every expat through getUsers(null).
            final TIntCollection expatIds = staffService.fetchAccessibleExpatIds(user);
            if (user.getProfile() == IStaffUser.Profile.SF) {
                expats = expatDirectory.getUsers(null); // all expats
            } else {
                expats = expatDirectory.getUsers((it) -> expatIds.contains(it.getId()));
            }
            // Every staff user is sent, whatever the caller's profile, because both filters are
            // null.
            staffs = staffDirectory.getStaffUsers(null, null);

        } catch (RuntimeException | FetchException e) {
            log.error("[{}] Failed to fetch outbox staff/expat.", user.getPrincipal(), e);
            call.sendError(500);
            return;
        }

        try (final JsonGenerator json = createJsonGenerator(call)) {
            json.writeStartObject();

            json.writeArrayFieldStart("outbox");

            for (final IOutboxEntry it : outbox) {
                json.writeStartObject();

                JsonIO.writeId(json, "id", it);
                //status 
                JsonIO.writeOptionalBoolean(json, "sendRequested", it.isSendRequested());
                JsonIO.writeOptionalBoolean(json, "missingTag", it.isMissingTag());
                JsonIO.writeOptionalLocalDate(json, "dateSent", it.getDateSent());

                //timings
                json.writeNumberField("created", it.getCreated());
                json.writeNumberField("updated", it.getLastModified());

                json.writeObjectFieldStart("expat");
                json.writeNumberField("id", it.getExpatId());
                json.writeStringField("cn", it.getExpatCn());
                json.writeStringField("sn", it.getExpatSn());
                json.writeStringField("gn", it.getExpatGn());
                json.writeEndObject();

                json.writeObjectFieldStart("type");
                json.writeNumberField("id", it.getAutomailTypeId());
                json.writeStringField("name", it.getAutomailTypeName());
                json.writeEndObject();

                json.writeStringField("sender", it.getSender());

                json.writeStringField("subject", it.getSubject());

                // Written as a flat number, unlike the nested expat and type objects above it.
                json.writeNumberField("staffServiceManagerId", it.getstaffServiceManagerId());

                json.writeEndObject();
            }

            json.writeEndArray();

            json.writeObjectFieldStart("expat");

            for (final IExpatUser expat : expats) {
                final int id = expat.getId();

                // Keys are ids written in base 10, so expat 42 sits under "42". Its fields come
                // from ActiveExpatData.writeExpatFields, with both optional arguments null.
                json.writeObjectFieldStart(Integer.toString(id, 10));
                ActiveExpatData.writeExpatFields(json, expat, null, null);
                json.writeEndObject();
            }

            json.writeEndObject();
            json.writeObjectFieldStart("staff");

            // Staff entries follow the same layout as the expat map, keyed by decimal id and
            // filled by StaffData.writeStaffFields.
            for (final IStaffUser staff : staffs) {
                final int id = staff.getId();

                json.writeObjectFieldStart(Integer.toString(id, 10));
                StaffData.writeStaffFields(json, staff);
                json.writeEndObject();
            }

            json.writeEndObject();
            json.writeEndObject();
        }
    }

    /**
     * Deletes the message through the service using the id from the route. A store or runtime
     * fault is logged and answers 500.
     */
    private void delete(final IHttpServiceCall call,
            final IStaffUser user,
            final int outboxId) throws java.io.IOException {
        final WebActivator activator = getActivator();
        final IAutoMailService autoMailService = activator.getAutoMailService();
        final Logger log = getLogger();
        try {
            autoMailService.deleteMail(user, outboxId);
        } catch (ItemStoreException | RuntimeException e) {
            log.error("[{}] Failed to delete mail.", new Object[]{user.getPrincipal(), outboxId, e});
            call.sendError(500);
        }
    }

    /**
     * PUT dispatch on "action". "update" stores the edits. "send" stores the edits first, so the
     * stored content is what the send request applies to, and asks for no send when they are not
     * stored. "cancel" only calls sendMail with false.
     * An unknown or missing action, or any thrown exception, answers 400.
     */
    private void update(final IHttpServiceCall call,
            final IStaffUser user,
            final int outboxId) throws java.io.IOException {

        // The body is parsed once here, and the same tree goes to updateMail and sendMail, so
        // "send" uses one request for both steps.
        final JsonNode rq = createJsonObjectModel(call);
        try {
            String action = JsonIO.readText(rq, "action");
            if ("update".equals(action)) {
                updateMail(call, user, outboxId, rq);
            } else if ("send".equals(action)) {
                // sendMail runs only when updateMail returns true. A false result means updateMail
                // has already answered 400 or 500.
                if (updateMail(call, user, outboxId, rq)) {
                    sendMail(call, user, outboxId, rq, true);
                }
            } else if ("cancel".equals(action)) {
                sendMail(call, user, outboxId, rq, false);
            } else {
                getLogger().error("fail to update mail due to wrong action type");
                call.sendError(400);
                return;
            }
        } catch (Exception e) {
            getLogger().error(String.format("fail to update mail due to %s", e.getMessage()));
            call.sendError(400);
            return;
        }
        // When dispatch returns normally, the call ends with 205 Reset Content and no-cache
        // headers.
        call.setHttpStatusCode(205);
        call.noCache();
        call.close();
    }

    private void sendMail(final IHttpServiceCall call,
            final IStaffUser user,
            final int outboxId, final JsonNode rq, boolean sendMail) throws java.io.IOException {
        final WebActivator activator = getActivator();
        final IAutoMailService autoMailService = activator.getAutoMailService();
        final Logger log = getLogger();
        try {
            // The flag is true for "send" and false for "cancel"; the service applies it to the
            // stored message with this id.
            autoMailService.sendMail(user, outboxId, sendMail);
        } catch (ItemStoreException | RuntimeException e) {
            log.error("[{}] Failed to update expat account.", user.getPrincipal(), e);
            call.sendError(500);
        }
    }

    /**
     * Reads and checks the request in one step and stores it in a second step. Malformed input
     * answers 400, while store faults answer 500; both return false.
     */
    private boolean updateMail(final IHttpServiceCall call,
            final IStaffUser user,
            final int outboxId, final JsonNode rq) throws java.io.IOException {
        final WebActivator activator = getActivator();
        final IAutoMailService autoMailService = activator.getAutoMailService();
        final IExpatriateService expatriateService = activator.getExpatriateService();
        String sender;

        String subject;
        String body;
        List<IOutboxRecipient> recipientList = new ArrayList<>();
        List<IOutboxDocumentLink> attachmentList = new ArrayList<>();
        List<IOutboxDocumentLink> removedAttachmentList = new ArrayList<>();
        TIntSet removedIds;
        String signature;
        // Every field and list element is read here, before the service's updateMail is called at
        // all.
        try {
            sender = JsonIO.readText(rq, "sender");
            // A sender that the expatriate service rejects is not treated as an error; it is
            // replaced by null and passed on as null.
            if (!expatriateService.isAcceptableMail(sender)) {
                sender = null;
            }
            // Subject and body are required and trimmed. A missing one throws NullPointerException
            // naming the field, which the catch turns into 400. For a subject of "  Hello " the
            // value passed on is "Hello".
            subject = Objects.requireNonNull(JsonIO.readText(rq, "subject"), "subject").trim();
            body = Objects.requireNonNull(JsonIO.readText(rq, "body"), "body").trim();
            signature = JsonIO.readText(rq, "signature");
            // Recipients are read only when the field is a JSON array; any other value leaves the
            // list empty instead of failing. Each element supplies id, address and position.
            JsonNode toNodes = rq.get("recipients");
            if (toNodes instanceof ArrayNode) {
                for (JsonNode toNode : toNodes) {
                    recipientList.add(autoMailService.getMailRecipient(JsonIO.readId(toNode, "id"), null, null,
                            JsonIO.readText(toNode, "address"), JsonIO.readText(toNode, "position")));
                }
            }
            // Attachments to add come from the "attachements" key. Each element supplies
            // attachmentId, source and sourceId, the same shape as the removedAttachment entries
            // below.
            JsonNode attachmentsNode = rq.get("attachements");
            if (attachmentsNode instanceof ArrayNode) {
                for (JsonNode toNode : attachmentsNode) {
                    attachmentList.add(autoMailService.getMailAttachmentLink(
                            JsonIO.readId(toNode, "attachmentId"),
                            JsonIO.readText(toNode, "source"),
                            JsonIO.readId(toNode, "sourceId")));
                }
            }

            JsonNode removedAttachmentNode = rq.get("removedAttachment");
            if (removedAttachmentNode instanceof ArrayNode) {
                for (JsonNode toNode : removedAttachmentNode) {
                    removedAttachmentList.add(autoMailService.getMailAttachmentLink(
                            JsonIO.readId(toNode, "attachmentId"),
                            JsonIO.readText(toNode, "source"),
                            JsonIO.readId(toNode, "sourceId")));
                }
            }
            removedIds = JsonIO.readIdSet(rq, "removedIds");

        } catch (Exception e) {
            getLogger().error(String.format("fail to update mail due to %s", e.getMessage()));
            call.sendError(400);
            return false;
        }
        final Logger log = getLogger();
        try {

            // All parsed values go to the service in one call, together with the route's outbox
            // id.
            autoMailService.updateMail(user, outboxId, sender, subject, body, signature, recipientList, removedIds, attachmentList, removedAttachmentList);

        } catch (ItemStoreException | RuntimeException e) {
            log.error("[{}] Failed to update mail.", user.getPrincipal(), e);
            call.sendError(500);
            return false;
        }
        return true;
    }

    /**
     * Builds a new outbox message from a request body. It reads the same fields as updateMail,
     * creates an auto-mail request for the expat named by refExpat, then applies the fields to the
     * id that was generated.
     */
    private void reSendMail(final IHttpServiceCall call,
            final ITicket pass,
            final Integer id) throws java.io.IOException {
        final String comment;
        final int refExpat;
        String subject;
        String sender;
        String body;
        String signature;

        String cacheIdStr;

        final WebActivator activator = getActivator();

        final IAutoMailService myAutoMailService = activator.getAutoMailService();
        activator.getExpatDocumentService();
        getAuthenticatedTicket(call);
        final IStaffUser user = requireStaffUser(call);

        final JsonNode rq = createJsonObjectModel(call);

        activator.getFileCache();
        JsonNode ndSender = rq.get("sender");
        JsonNode ndRefExpat = rq.get("refExpat");
        rq.get("outboxId");
        JsonNode ndSubject = rq.get("subject");
        JsonNode ndBody = rq.get("body");
        JsonNode ndSignature = rq.get("signature");

        final JsonNode ndCacheId = rq.get("cache_id");
        // cache_id is kept only when it is a JSON string; any other value gives null.
        cacheIdStr = (ndCacheId != null && ndCacheId.isTextual()) ? ndCacheId.asText() : null;

        comment = "ceci est un test";
        // A missing refExpat becomes 0, and 0 is then looked up in the expat directory.
        refExpat = ndRefExpat != null ? ndRefExpat.asInt() : 0;

        List<IOutboxDocumentLink> removedAttachmentList = new ArrayList<>();
        // Unlike updateMail, these text fields are taken with asText and not trimmed, and the
        // sender is not checked. A JSON null node therefore gives the text "null".
        subject = ndSubject != null ? ndSubject.asText() : null;
        sender = ndSender != null ? ndSender.asText() : null;
        body = ndBody != null ? ndBody.asText() : null;
        signature = ndSignature != null ? ndSignature.asText() : null;
        final IExpatriate expat = activator.getExpatDirectory().getUser(refExpat);

        List<IOutboxRecipient> recipientList = new ArrayList<>();
        List<IOutboxDocumentLink> attachmentList = new ArrayList<>();

        TIntSet removedIds;
        try {

            // Recipients and attachment lists are parsed as in updateMail, and a parse fault
            // answers 400 before anything is created.
            JsonNode toNodes = rq.get("recipients");
            if (toNodes instanceof ArrayNode) {
                for (JsonNode toNode : toNodes) {
                    recipientList.add(myAutoMailService.getMailRecipient(JsonIO.readId(toNode, "id"), null, null,
                            JsonIO.readText(toNode, "address"), JsonIO.readText(toNode, "position")));
                }
            }
            JsonNode attachmentsNode = rq.get("attachements");
            if (attachmentsNode instanceof ArrayNode) {
                for (JsonNode toNode : attachmentsNode) {
                    attachmentList.add(myAutoMailService.getMailAttachmentLink(
                            JsonIO.readId(toNode, "attachmentId"),
                            JsonIO.readText(toNode, "source"),
                            JsonIO.readId(toNode, "sourceId")));
                }
            }

            JsonNode removedAttachmentNode = rq.get("removedAttachment");
            if (removedAttachmentNode instanceof ArrayNode) {
                for (JsonNode toNode : removedAttachmentNode) {
                    removedAttachmentList.add(myAutoMailService.getMailAttachmentLink(
                            JsonIO.readId(toNode, "attachmentId"),
                            JsonIO.readText(toNode, "source"),
                            JsonIO.readId(toNode, "sourceId")));
                }
            }
            removedIds = JsonIO.readIdSet(rq, "removedIds");

        } catch (Exception e) {
            getLogger().error(String.format("fail to update mail due to %s", e.getMessage()));
            call.sendError(400);
            return;
        }

        final Logger log = getLogger();
        try {
            // The edits go to the id returned by createAutoMailRequest, not to any outbox id given
            // in the body.
            int generatedId = myAutoMailService.createAutoMailRequest(user, expat, "ceci est un test");
            myAutoMailService.updateMail(user, generatedId, sender, subject, body, signature, recipientList, removedIds, attachmentList, removedAttachmentList);
        } catch (ItemStoreException | RuntimeException e) {
            log.error("[{}] Failed to store expat document {{}}", new Object[]{user.getPrincipal(), id, e});
            call.sendError(500);
        } catch (StoreException ex) {
            // A StoreException is rethrown unchecked. The clause above does not catch it, so it
            // leaves this method with no response written here.
            throw new RuntimeException(ex);
        }

    }

}
