/*
 * Handles authenticated PUT requests that create a relocation from a JSON body, unless a
 * relocation with the same work mail already exists. serviceCall filters the HTTP method and the
 * staff user, then hands over to create. create reads the gender, client and HR contact ids and
 * the name and mail texts, asks the expatriate service for a relocation with that mail, and
 * creates one only when none is found. The answer is a JSON object holding newId, plus
 * alreadyExists true when the id came from the existing relocation. Failures inside create's try
 * come back as RuntimeException, which serviceCall logs and turns into a 500.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * Resource REST pour la création d'une nouvelle relocation
 *
 */
public class SfExpatRelocationCreate
    extends AbstractResource
    implements IAddressableService
{

    // CONSTANTES

    public static final String ROUTE_URI = "/api/expat/sfRelocationCreate/";

    public static final String ROUTE_ID = "sfRelocationCreate";

    // CONSTRUCTEUR

    public SfExpatRelocationCreate( WebActivator activator )
    {
        super( activator, ROUTE_URI );
    }

    // TRAITEUR

    @Override
    public void serviceCall( IHttpServiceCall call )
        throws IOException
    {
        // CONTROLE ACCES & METHODE
        if ( !call.allowMethods( IHttpServiceCall.HTTP_METHOD_PUT ) )
            return;
        // A null user ends the call here, before any body is read or written by this method.
        IStaffUser user = requireStaffUser( call );
        if ( user == null )
            return;

        final Logger log = getLogger();
        final WebActivator activator = getActivator();
        // Only PUT passes the filter above and does any work.
        if ( call.isPut() )
        {
            try
            {
                // create wraps checked failures from its main block in RuntimeException, so this
                // single catch covers reading, service and JSON-writing errors alike.
                create( call, user );
            }
            catch ( RuntimeException e )
            {
                log.error( "[{}] fetch fault.", user.getPrincipal(), e );
                call.sendError( 500 );
                return;
            }

            return;
        }

    }

    // METHODE

    public void create( IHttpServiceCall call, IStaffUser user )
        throws IOException
    {
        JsonNode rq = createJsonObjectModel( call );

        WebActivator activator = getActivator();
        IExpatriateService expatService = activator.getExpatriateService();
        try
        {
            // GENRE
            final int genderId = JsonIO.readId( rq, "gender" );
            // CLIENT
            final int clientId = JsonIO.readId( rq, "client" );
            // CONTACT RH
            final int contactRHId = JsonIO.readId( rq, "contactRh" );
            // NOM DE FAMILLE
            final String sn = JsonIO.readText( rq, "sn" );
            // PRENOM
            final String gn = JsonIO.readText( rq, "gn" );
            // MAIL PROFESSIONNEL
            final String workMail = JsonIO.readText( rq, "workMail" );
            // RECHERCHE RELOCATION AVEC MEME MAIL PRO
            int newRelocationId = expatService.checkRelocation( user, workMail );
            // CREATION RELOCATION SI PAS D'AUTRE RELOC AVEC LE MEME MAIL
            if ( newRelocationId != 0 )
            {
                // A nonzero id from checkRelocation is read as an existing relocation with the
                // same work mail. Its id is sent back with alreadyExists true and nothing is
                // created, for example {"newId":42,"alreadyExists":true}.
                try ( JsonGenerator json = createJsonGenerator( call ) )
                {
                    json.writeStartObject();
                    json.writeNumberField( "newId", newRelocationId );
                    json.writeBooleanField( "alreadyExists", true );
                    json.writeEndObject();
                }
            }
            else
            {
                // Reached only when checkRelocation returned 0. The reply then carries newId alone
                // with no alreadyExists field, so a missing flag marks a fresh creation.
                newRelocationId =
                    expatService.createRelocationSF( user, genderId, clientId, contactRHId, sn, gn, workMail );
                try ( JsonGenerator json = createJsonGenerator( call ) )
                {
                    json.writeStartObject();
                    json.writeNumberField( "newId", newRelocationId );
                    json.writeEndObject();
                }
            }

        }
        catch ( Exception e )
        {
            // Any exception from the field reads, the service calls or the JSON output is rethrown
            // unchecked for serviceCall to answer with 500. Anything thrown while building the
            // request model above this try is not wrapped here.
            throw new RuntimeException( e );
        }
    }

}
