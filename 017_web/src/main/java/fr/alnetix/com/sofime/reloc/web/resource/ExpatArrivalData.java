package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.databind.JsonNode;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import fr.alnetix.viewshell.api.http.IAddress;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * {@link IExpatUser Expat} API resource.
 *
 */
public final class ExpatArrivalData extends AbstractResource implements IAddressableService {

  /**
   * {@link IAddress Route} reference: <i>/api/expat/arrival/</i>.
   */
  public static final String ROUTE_URI = "/api/expat/arrival/";

  /**
   * {@link IServiceDescriptor Builtin service descriptor} id: <i>expatArrival</i>.
   */
  public static final String ROUTE_ID = "expatArrival";

  /**
   * Constructor.
   *
   * @param activator Reference to the activator bundle
   *          {@link AbstractResource Service} reference.
   */
  public ExpatArrivalData(final WebActivator activator) {
    super(activator, ROUTE_URI);
  }

  /** {@inheritDoc} */
  @Override
  public void serviceCall(final IHttpServiceCall call) throws IOException {
    /*
     * HTTP method routing
     */
    if (!call.allowMethods(
        IHttpServiceCall.HTTP_METHOD_POST, ///
        IHttpServiceCall.HTTP_METHOD_PUT)) return;

    /*
     * Resource routing
     */
    final IAddress address = call.getAddress();
    // Only a single item address is served; the collection itself gets 404.
    if (address.isCollection()) {
      call.sendError(404);
      return;
    }

    /*
     * Guards.
     */

    // User guard: available to identified Expat only
    final IExpatUser user = requireExpatUser(call);
    if (user == null) return;

    // Resource access guard
    if (!Integer.toString(user.getId(), 10).equals(address.getFileName())) {
      call.sendError(404);
      return;
    }

    final WebActivator activator = getActivator();
    final IExpatriateService expatService = activator.getExpatriateService();

    /*
     * Update arrival date.
     */
    final LocalDate arrivalDate;
    try {
      final JsonNode rq = createJsonObjectModel(call);
      // The date is mandatory; an unreadable body, a missing date or a malformed one all give 400
      // before the service is called.
      arrivalDate = Objects.requireNonNull(JsonIO.readLocalDate(rq, "arrivalDate"), "arrivalDate");
    }
    catch (final Exception e) {
      call.sendError(400);
      return;
    }

    final Logger log = getLogger();

    /*
     * Update the expatriate arrival date.
     */
    try {
      expatService.updateArrivalDate(user, arrivalDate);
    }
    catch (final ItemStoreException | RuntimeException e) {
      log.error("Failed to update expat arrival: {}", user.getPrincipal(), e);
      call.sendError(500);
      return;
    }

    /*
     * HTTP 205: reset form (in case of WEB form)
     */
    call.setHttpStatusCode(205);
    call.noCache();
    call.close();
  }
}
