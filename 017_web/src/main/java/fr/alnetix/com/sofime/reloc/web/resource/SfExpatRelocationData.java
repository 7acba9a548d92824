/*
 * Serves one relocation, addressed by an expat id taken from the last path segment. A PUT switches
 * on the body's requestType text to update, cancel, terminate, duplicate, change the password or
 * request a GDPR clean. A GET returns the staff user's customers and customer contacts.
 * serviceCall checks the method and the staff user before either branch. update reads every field
 * before its service call and wraps any failure in RuntimeException. The nested SfService holds
 * one entry of the services array as the prototype type that updateRelocation takes.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import fr.alnetix.com.sofime.reloc.api.automail.IAutoMailService;
import fr.alnetix.com.sofime.reloc.api.expatriate.ICustomer;
import fr.alnetix.com.sofime.reloc.api.expatriate.ICustomerContact;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateSfServicePrototype;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Resource REST pour les demande d'informations relative à une relocation
 *
 */
public class SfExpatRelocationData
    extends AbstractResource
    implements IAddressableService
{

    // CONSTANTES

    public static final String ROUTE_URI = "/api/expat/sfRelocationData/";

    public static final String ROUTE_ID = "sfRelocationData";

    // CONSTRUCTEUR

    public SfExpatRelocationData( WebActivator activator )
    {
        super( activator, ROUTE_URI );
    }

    // TRAITEUR

    @Override
    public void serviceCall( IHttpServiceCall call )
        throws IOException
    {
        // EXTRAIT FICHIER , CONTROLE ACCES & METHODE
        if ( !call.allowMethods( IHttpServiceCall.HTTP_METHOD_PUT, IHttpServiceCall.HTTP_METHOD_GET ) )
            return;
        // toSafeUInt32 parses the last address segment into the expat id. It runs before the user
        // check and is used only by the PUT branch, since sendData takes no id.
        final int expatId = toSafeUInt32( call.getAddress().getFileName() );
        IStaffUser user = requireStaffUser( call );
        if ( user == null )
            return;

        final WebActivator activator = getActivator();
        final Logger log = getLogger();
        // allowMethods lets only PUT or GET through, so at most one of these two independent ifs
        // runs.
        if ( call.isPut() )
        {
            // Unlike the GET branch, failures here arrive already wrapped as RuntimeException by
            // update and are not caught in this method.
            update( call, user, expatId );
        }
        if ( call.isGet() )
        {
            try
            {
                // sendData declares FetchException as a checked exception; it is rethrown
                // unchecked here instead of being answered with an error status.
                sendData( call, user );
            }
            catch ( FetchException e )
            {
                throw new RuntimeException( e );
            }

        }

    }

    // METHODES

    private void update( IHttpServiceCall call, IStaffUser user, final int expatId )
        throws IOException
    {
        JsonNode rq = createJsonObjectModel( call );

        WebActivator activator = getActivator();
        IExpatriateService expatService = activator.getExpatriateService();
        final Logger log = getLogger();

        try
        {
            // If readText gives null for a missing requestType, switching on a null String throws
            // NullPointerException. The catch below wraps that like any other failure. An
            // unrecognised value reaches default and changes nothing.
            switch ( JsonIO.readText( rq, "requestType" ) )
            {

                // MISE A JOUR GENERAL//
                case "update":
                    // WELCOMER
                    final int welcomerId = JsonIO.readId( rq, "welcomer" );
                    // CLIENT
                    final int clientId = JsonIO.readId( rq, "client" );
                    // CONTACT RH
                    final int contactId = JsonIO.readId( rq, "contactRh" );
                    // MOTIF RELOCATION
                    final int relocationReason = JsonIO.readId( rq, "reloReason" );
                    // IMMIGRATION STATUS EXPAT
                    final Integer immigrationStatusExpat = JsonIO.readNullableId( rq, "immigrationStatusExpat" );
                    // IMMIGRATION STATUS CONJOINT
                    final Integer immigrationStatusSpouse = JsonIO.readNullableId( rq, "immigrationStatusSpouse" );
                    // IMMIGRATION STATUS ENFANTS
                    final Integer immigrationStatusChildren = JsonIO.readNullableId( rq, "immigrationStatusChildren" );
                    // PERIODE ESSAI
                    final boolean trialPeriod = JsonIO.readBoolean( rq, "trialPeriod" );
                    // AUTORISATION CONSERVATION DONNEES
                    final boolean dataConservationAuthorization = JsonIO.readBoolean( rq, "dataConservationAuthorization" );
                    // DATE D'ARRIVEE
                    final LocalDate arrivalDate = JsonIO.readLocalDate( rq, "arrivalDate" );
                    // SERVICES SOFIME
                    List<IExpatriateSfServicePrototype> sofimeServices = new ArrayList<>();
                    // The services entry is optional: when it is absent or not an array,
                    // updateRelocation gets an empty list.
                    final JsonNode ndServices = rq.get( "services" );
                    if ( ndServices instanceof ArrayNode )
                    {
                        // Each element becomes one SfService. Its serviceId is read as an id, and
                        // its managerId goes into the refStaff slot, alongside the refService
                        // number and the create, validate and remove flags.
                        for ( final JsonNode service : ndServices )
                            sofimeServices.add( new SfService( JsonIO.readId( service, "serviceId" ),
                                                               JsonIO.readInt( service, "managerId" ),
                                                               JsonIO.readInt( service, "refService" ),
                                                               JsonIO.readBoolean( service, "create" ),
                                                               JsonIO.readBoolean( service, "validate" ),
                                                               JsonIO.readBoolean( service, "remove" ) ) );
                    }

                    // The three immigration statuses are passed as Integer and may be null when
                    // readNullableId finds no value; the other ids and flags are primitives.
                    expatService.updateRelocation( user,
                                                   expatId,
                                                   welcomerId,
                                                   clientId,
                                                   contactId,
                                                   relocationReason,
                                                   immigrationStatusExpat,
                                                   immigrationStatusSpouse,
                                                   immigrationStatusChildren,
                                                   arrivalDate,
                                                   trialPeriod,
                                                   dataConservationAuthorization,
                                                   sofimeServices );

                    break;
                // ANNULATION RELOCATION//
                case "cancel":
                    expatService.cancelRelocation( user, expatId );
                    // The cancel, terminate and GDPR clean cases send no body: they mark the
                    // response uncacheable and close it right after the service call.
                    call.noCache();
                    call.close();
                    break;

                // CLOTURE RELOCATION//
                case "terminate":
                    expatService.terminateRelocation( user, expatId );
                    call.noCache();
                    call.close();
                    break;

                // DUPPLICATION RELOCATION//
                case "duplicate":
                    // A failure of duplicateRelocation itself goes to the outer catch and is
                    // wrapped. Only errors while writing the reply are caught below and answered
                    // with 500.
                    final int newId = expatService.duplicateRelocation( user, expatId );
                    try
                    {
                        try ( JsonGenerator json = createJsonGenerator( call ) )
                        {
                            json.writeStartObject();
                            json.writeNumberField( "newId", newId );
                            json.writeEndObject();
                        }
                    }
                    catch ( RuntimeException | IOException e )
                    {
                        log.error( "[{}] fetch fault.", user.getPrincipal(), e );
                        call.sendError( 500 );
                    }

                    break;

                // CHANGEMENT D'USER_PASSWORD RELOCATION//
                case "changePassword":

                    // changePassword may return null. The loop retries up to three more times, 5
                    // seconds apart, so there are at most four calls and 15 seconds of sleep on
                    // the request thread.
                    String newPassword = expatService.changePassword( user, expatId );
                    int counter = 0;
                    while ( newPassword == null && counter < 3 )
                    {
                        counter++;
                        // An InterruptedException from sleep is caught by the outer catch and
                        // rethrown as RuntimeException.
                        Thread.sleep( 5000 );
                        newPassword = expatService.changePassword( user, expatId );
                    }
                    IAutoMailService mailService = activator.getAutoMailService();
                    // The notification receives whatever value newPassword holds once the loop
                    // ends.
                    mailService.requestChangedPasswordNotification( user, expatId, newPassword );
                    break;

                // REQUEST LE RGPD CLEAN//
                case "requestGDPRClean":
                    expatService.requestGDPRClean( user, expatId );
                    call.noCache();
                    call.close();
                    break;

                default:
                    break;
            }
        }
        catch ( Exception e )
        {
            // Checked exceptions from the JSON reads, the service calls, sleep and the JSON
            // writing all leave this method unchecked.
            throw new RuntimeException( e );
        }

    }

    /**
     * Answers {"nothing":true} when either list is empty. Otherwise it writes two objects keyed by
     * the id as text, for example a customer with id 7 and label "A" becomes
     * "customers":{"7":{"id":7,"label":"A"}}. The response is closed after the generator.
     */
    private void sendData( IHttpServiceCall call, IStaffUser user )
        throws IOException,
        FetchException
    {
        // RECUPERATION LIST CONTACT CONTACTRH + CLIENT//
        IExpatriateService expatService = getActivator().getExpatriateService();
        final List<ICustomer> customers = expatService.getCustomers( user );
        final List<ICustomerContact> customerContacts = expatService.getCustomerContacts( user );
        // CREATION JSON GENERATOR//
        if ( customers.isEmpty() || customerContacts.isEmpty() )
        {
            // Both lists must be non-empty for real data to be sent; an empty contact list hides
            // the customers too.
            try ( JsonGenerator json = createJsonGenerator( call ) )
            {
                json.writeStartObject();
                json.writeBooleanField( "nothing", true );
                json.writeEndObject();
            }
        }
        else
        {
            try ( JsonGenerator json = createJsonGenerator( call ) )
            {
                json.writeStartObject();

                // Keying entries by id lets the client look up a customer or contact directly
                // instead of scanning an array.
                json.writeObjectFieldStart( "customers" );
                for ( ICustomer customer : customers )
                {
                    json.writeObjectFieldStart( String.valueOf( customer.getId() ) );
                    json.writeNumberField( "id", customer.getId() );
                    json.writeStringField( "label", customer.getLabel() );
                    json.writeEndObject();
                }
                json.writeEndObject();
                json.writeObjectFieldStart( "customerContacts" );
                for ( ICustomerContact customerContact : customerContacts )
                {
                    json.writeObjectFieldStart( String.valueOf( customerContact.getId() ) );
                    json.writeNumberField( "id", customerContact.getId() );
                    json.writeStringField( "cn", customerContact.getCn() );
                    // refCustomer ties the contact to a customer id, which may appear as a key in
                    // the customers object above.
                    json.writeNumberField( "refCustomer", customerContact.getRefCustomer() );
                    json.writeEndObject();
                }
                json.writeEndObject();
                json.writeEndObject();

            }
        }
        // Closed after the try-with-resources has already closed the generator, on both branches.
        call.close();
    }

    // CONTAINER - SERVICES SOFIME
    static final class SfService
        implements
        IExpatriateSfServicePrototype
    {

        private final int _id;

        /**
         * Filled from the request's managerId field, not from a field named refStaff.
         */
        private final int _refStaff;

        private final int _refService;

        /**
         * Together with _validate and _remove, these are per-entry flags taken as sent in the
         * request.
         */
        private final boolean _create;

        private final boolean _validate;

        private final boolean _remove;

        SfService( int id, int refStaff, int refService, boolean create, boolean validate, boolean remove )
        {
            _id = id;
            _refStaff = refStaff;
            _refService = refService;
            _create = create;
            _validate = validate;
            _remove = remove;
        }

        @Override
        public int getId()
        {
            return _id;
        }

        @Override
        public int getRefStaff()
        {
            return _refStaff;
        }

        @Override
        public int getRefService()
        {
            return _refService;
        }

        @Override
        public boolean isCreated()
        {
            return _create;
        }

        @Override
        public boolean isValidated()
        {
            return _validate;
        }

        @Override
        public boolean isRemoved()
        {
            return _remove;
        }

    }
}
