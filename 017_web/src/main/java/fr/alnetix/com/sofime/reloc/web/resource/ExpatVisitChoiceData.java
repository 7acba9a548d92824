/*
 * Handles a PUT to the route address ending in a numeric place identifier, and records the
 * signed-in expatriate's visit choice for that place. The request runs through four checks in
 * order: the method must be PUT, the address must yield an identifier of at least 1, an expat user
 * must be signed in, and the JSON body must hold an integer "choice" from 0 to 3. The expatriate
 * service then stores the choice and returns a list of place identifiers, which is written back as
 * a JSON array with status 200.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.fault.rest.StatusException;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * The service to update the visit place choice of an expatriate.
 * 
 */
public final class ExpatVisitChoiceData extends AbstractResource 
        implements IAddressableService {

    /**
     * The URI to access service.
     */
    static public final String ROUTE_URI = "/api/expat/visit/choice/";

    /**
     * The identifier of the service route.
     */
    static public final String ROUTE_ID = "expatVisitChoice";

    /**
     * The route pattern to match to get place identifier.
     */
    static private final Pattern ROUTE_PATTERN = 
            Pattern.compile("^" + ROUTE_URI + "(?<place>[0-9]{1,9})$");

    /**
     * Constructor.
     * 
     * @param activator the owner.
     */
    public ExpatVisitChoiceData(WebActivator activator) {
        super(activator, ROUTE_URI);
    }

    @Override
    public void serviceCall(IHttpServiceCall call) throws IOException {
        if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_PUT)) {
            return;
        }

        // The -1 start value stays when the address does not match, so the check below answers
        // 404; the pattern allows at most nine digits, so a matched value always fits in an int.
        int placeId = -1;

        // Gets specified place identifier.
        final Matcher m = ROUTE_PATTERN.matcher(call.getContextAddress());
        if (m.matches()) {
            placeId = toSafeUInt32(m.group("place"));
        }

        if (placeId < 1) {
            call.sendError(HttpURLConnection.HTTP_NOT_FOUND);
            return;
        }

        // Requires authenticated user.
        final IExpatUser user = requireExpatUser(call);
        // A null user ends the call here without writing anything more.
        if (user == null) {
            return;
        }

        final Logger log = getLogger();

        // Gets expatriate service.
        final IExpatriateService expatService = getActivator().getExpatriateService();

        int choice;

        // Parse HTTP request.
        try {
            // Any failure in this block gives 400: a body that is not a JSON object fails the
            // cast, and a missing "choice" fails the null check.
            final ObjectNode rq = (ObjectNode)createJsonObjectModel(call);
            final JsonNode choiceNode = Objects.requireNonNull(rq.get("choice"), "choice");
            if (!choiceNode.isNumber()) {
                throw new IllegalArgumentException("choice is not a number");
            }
            // Jackson truncates a fractional number here, so 2.7 becomes 2 and passes the range
            // check.
            choice = choiceNode.intValue();

            if (choice < 0 || choice > 3) {
                throw new IllegalArgumentException("choice: " + choice);
            }
        } catch (Exception e) {
            call.sendError(HttpURLConnection.HTTP_BAD_REQUEST);
            return;
        }

        final TIntList chosenPlaces;

        try {
            chosenPlaces = expatService.updateVisitPlaceChoice(user, placeId, choice);

        } catch (StatusException e) {
            // The status code carried by the service's exception is sent back unchanged.
            call.sendError(e.getStatusCode());
            return;

        } catch (ItemStoreException | RuntimeException e) {
            // The exception is passed after the placeholders, so SLF4J logs its stack trace along
            // with principal, place and choice.
            log.error("Failed to update expat visit place choice: {}/{}/{}", 
                    user.getPrincipal(), placeId, choice, e);

            call.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR);
            return;
        }

        // Writes response.
        call.setHttpStatusCode(HttpURLConnection.HTTP_OK);
        call.noCache();

        // Writes entity.
        try (final JsonGenerator json = createJsonGenerator(call)) {
            json.writeStartArray();

            // Each identifier returned by the service becomes one array element, giving a body
            // such as [4,17].
            for (TIntIterator it = chosenPlaces.iterator(); it.hasNext(); ) {
                json.writeNumber(it.next());
            }

            json.writeEndArray();
        }
    }
}
