/*
 * Handles PUT requests that update the social security record of the expat addressed by the last
 * path segment. update first reads the whole JSON body: expat and spouse data, the family members
 * array, the removed member ids and an optional tasks array. It then writes in a fixed order: task
 * updates through IStaffService, a spouse update when any spouse field is present, and finally
 * updateExpatSocialSecurity. In the first phase an ItemStoreException answers 500 and any other
 * failure answers 400. A failure of the final update answers 500, and success answers 205 with no
 * cache. FamilyMember holds one array entry, refusing nulls in its required fields, with equality
 * by id or, for ids that are not positive, by names and birth date.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IFamilyMemberGeneric;
import fr.alnetix.com.sofime.reloc.api.expatriate.IFamilyMemberSocialSecurity;
import fr.alnetix.com.sofime.reloc.api.expatriate.IFamilyRelation;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.staff.IStaffService;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import gnu.trove.set.TIntSet;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * <p>
 * Resource HTTP de gestion l'état social sécurité.
 * </p>
 *
 */
public class SfExpatSocialSecurity
    extends AbstractResource
    implements IAddressableService
{

    // CONSTANTES

    public static final String ROUTE_URI = "/api/expat/sfExpatSocialSecurity/";

    public static final String ROUTE_ID = "sfExpatSocialSecurity";

    // CONSTRUCTEUR

    public SfExpatSocialSecurity( WebActivator activator )
    {
        super( activator, ROUTE_URI );
    }

    // TRAITEUR

    @Override
    public void serviceCall( IHttpServiceCall call )
        throws IOException
    {
        // EXTRAIT FICHIER , CONTROLE ACCES & METHODE
        if ( !call.allowMethods( IHttpServiceCall.HTTP_METHOD_PUT ) )
            return;
        // The expat id is parsed from the last address segment before the staff user is checked.
        final int expatId = toSafeUInt32( call.getAddress().getFileName() );
        IStaffUser user = requireStaffUser( call );
        if ( user == null )
            return;

        // No isPut test is needed, since allowMethods lets only PUT through.
        update( call, user, expatId );
    }

    // METHODE

    private void update( IHttpServiceCall call, IStaffUser user, final int expatId )
        throws IOException
    {
        JsonNode rq = createJsonObjectModel( call );

        WebActivator activator = getActivator();
        IExpatriateService expatService = activator.getExpatriateService();

        // EXPAT
        final String sn;
        final String gn;
        final LocalDate birthDate;
        final LocalDate expatFileLoadDate;
        final LocalDate temporaryNumberReceptionDate;
        final LocalDate lastActionDate;
        // CONJOINT
        final LocalDate spouseBirthDate;
        // DONNEES PERSONNELLES
        final String addressFinal;
        final String iban;
        final String SSN;
        final String ameliAuth;
        final String spouseSSN;
        // SENSIBLE
        final boolean isSensitive;
        final boolean isWaitingForExpat;
        final boolean isWaitingForCpam;
        // REMARQUE
        final String socialSecurityRemarks;
        final String socialSecurityRemarksFamily;
        // FAMILLE
        final boolean spouseExists;
        final String spouseSn;
        final String spouseGn;
        // The capacity of 8 is only a sizing hint; the list grows with the number of array
        // entries.
        final List<IFamilyMemberGeneric> familyMembers = new ArrayList<>( 8 );
        final TIntSet removedFamilyMemberIds;
        // PAPERLESS
        final String ameliAuthSpouse;
        final String expatAmeliMail;
        final String spouseAmeliMail;
        // PAPERLESS STATUS
        Integer paperlessStatus;

        // Every field is declared before this try and assigned inside it. Since each catch path
        // returns, the compiler knows they are assigned when the final update uses them. A missing
        // sn or gn fails the requireNonNull checks and answers 400, and both are trimmed before
        // use.
        try
        {
            // EXPAT
            // NOM EXPAT
            sn = Objects.requireNonNull( JsonIO.readText( rq, "sn" ), "sn" ).trim();
            // PRENOM EXPAT
            gn = Objects.requireNonNull( JsonIO.readText( rq, "gn" ), "gn" ).trim();
            // ANNIVERSAIRE EXPAT
            birthDate = JsonIO.readLocalDate( rq, "birthDate" );
            // DATE CHARGE DOSSIER EXPAT
            expatFileLoadDate = JsonIO.readLocalDate( rq, "expatFileLoadDate" );
            // DATE RECEPTION NUMERO SECU PROVISOIRE
            temporaryNumberReceptionDate = JsonIO.readLocalDate( rq, "temporaryNumberReceptionDate" );
            // DATE DERNIERE ACTIONS
            lastActionDate = JsonIO.readLocalDate( rq, "lastActionDate" );
            // CONJOINT
            // ANNIVERSAIRE CONJOINT
            spouseBirthDate = JsonIO.readLocalDate( rq, "spouseBirthDate" );
            // DONNEES PERSONNELLES
            addressFinal = JsonIO.readText( rq, "addressFinal" );
            iban = JsonIO.readText( rq, "iban" );
            // The JSON keys SIN and spouseSIN feed the SSN and spouseSSN variables, so the names
            // differ between the request and this code.
            SSN = JsonIO.readText( rq, "SIN" );
            ameliAuth = JsonIO.readText( rq, "ameliAuth" );
            spouseSSN = JsonIO.readText( rq, "spouseSIN" );
            // SENSIBLE
            isSensitive = JsonIO.readBoolean( rq, "isSensitive" );
            isWaitingForExpat = JsonIO.readBoolean( rq, "isWaitingForExpat" );
            isWaitingForCpam = JsonIO.readBoolean( rq, "isWaitingForCpam" );
            // REMARQUES
            socialSecurityRemarks = JsonIO.readText( rq, "socialSecurityRemark" );
            // The request key socialSecurityFamilyRemark is singular, while the variable is
            // plural.
            socialSecurityRemarksFamily = JsonIO.readText( rq, "socialSecurityFamilyRemark" );
            // FAMILLE
            spouseExists = JsonIO.readBoolean( rq, "spouseExists" );
            spouseSn = JsonIO.readText( rq, "spouseSn" );
            spouseGn = JsonIO.readText( rq, "spouseGn" );
            // PAPERLESS
            ameliAuthSpouse = JsonIO.readText( rq, "ameliAuthSpouse" );
            expatAmeliMail = JsonIO.readText( rq, "expatAmeliMail" );
            spouseAmeliMail = JsonIO.readText( rq, "spouseAmeliMail" );
            // PAPERLESS STATUS
            paperlessStatus = JsonIO.readInt( rq, "paperlessStatus" );
            // 0 stands for no status and becomes null, so 0 gives null while 2 stays 2.
            paperlessStatus = paperlessStatus != 0 ? paperlessStatus : null;

            // FAMILLE MEMBER
            final JsonNode ndFamilyMembers = rq.get( "familyMembers" );
            if ( ndFamilyMembers instanceof ArrayNode )
            {
                for ( final JsonNode ndfm : ndFamilyMembers )
                {
                    // FAMILYMEMBER ID
                    final int fmId = JsonIO.readId( ndfm, "id" );
                    // FAMILY RELATIONSHIP
                    final IFamilyRelation fmRelationship =
                        expatService.getFamilyRelation( JsonIO.readId( ndfm, "familyRelation" ) );
                    // FAMILY NAME
                    final String fmSurName = JsonIO.readText( ndfm, "sn" );
                    // FAMILY PRENOM
                    final String fmGivenName = JsonIO.readText( ndfm, "gn" );
                    // FAMILY BIRTHDATE
                    final LocalDate fmBirthDate = JsonIO.readLocalDate( ndfm, "birthDate" );
                    // FAMILYMEMBER REMARKS
                    final String fmRemarks = JsonIO.readText( ndfm, "remarks" );
                    // FAMILYMEMBER SOCIAL SECURITY NUMBER
                    final String fmSocialSecurityNumber = JsonIO.readText( ndfm, "SIN" );

                    // FamilyMember refuses a null relationship, surname, given name or birth date.
                    // A member lacking one, or whose relation lookup gives null, throws here and
                    // the request answers 400 before anything is written.
                    familyMembers.add( new FamilyMember( fmId,
                                                         fmRelationship,
                                                         fmSurName,
                                                         fmGivenName,
                                                         fmBirthDate,
                                                         fmRemarks,
                                                         fmSocialSecurityNumber ) );
                }
            }
            // These ids name family members to drop; they are passed unchanged to the final
            // update.
            removedFamilyMemberIds = JsonIO.readIdSet( rq, "removedFamilyMemberIds" );

            // Read before any write, so that a bad request writes nothing.
            final boolean spouseChanged = spouseSn != null || spouseGn != null || spouseBirthDate != null || spouseSSN != null;
            // spouseChanged is true as soon as one of the four spouse fields is non-null, for
            // example when only spouseSn is sent. Only then is spouseId read; otherwise 0 is kept
            // and not used.
            final int spouseId = spouseChanged ? JsonIO.readInt( rq, "spouseId" ) : 0;
            // TACHES
            final JsonNode ndTasks = rq.get( "tasks" );
            // The staff service is looked up even when no tasks are sent.
            final IStaffService staffService = activator.getStaffService();
            if ( ndTasks != null )
            {
                // Every task is read once before any write, so that a bad task writes nothing.
                for ( final JsonNode task : ndTasks )
                {
                    // The values are discarded; the reads only serve to throw on a malformed task.
                    JsonIO.readInt( task, "id" );
                    JsonIO.readText( task, "remarks" );
                    JsonIO.readLocalDate( task, "deadline" );
                }
                // Task updates are written here, before the main update. They stay written if a
                // later step fails.
                for ( final JsonNode task : ndTasks )
                {
                    // Each task is read a second time and written with its id, remarks and
                    // deadline.
                    staffService.updateTaskSocialSecurityInfo( JsonIO.readInt( task, "id" ),
                                                               JsonIO.readText( task, "remarks" ),
                                                               JsonIO.readLocalDate( task, "deadline" ) );
                }
            }
            // UPDATE CONJOINT
            if ( spouseChanged )
                expatService.updateSpouseForSocialSecurity( user,
                                                            spouseId,
                                                            spouseSn,
                                                            spouseGn,
                                                            spouseBirthDate,
                                                            spouseExists,
                                                            expatId );
        }
        catch ( Exception e )
        {
            // A store failure above is logged and answered with 500; any other failure answers 400.
            if ( e instanceof ItemStoreException )
            {
                // Task or spouse writes done before this failure stay in place.
                getLogger().error( "[{}] Failed to update expat account.", user.getPrincipal(), e );
                call.sendError( 500 );
                return;
            }
            // Every other exception lands here, including NullPointerException from missing
            // required fields, JsonIO read failures and runtime failures of the task or spouse
            // writes.
            call.sendError( 400 );
            return;
        }

        final Logger log = getLogger();

        try
        {
            // spouseSSN goes only to this call, though it also counts toward spouseChanged. The
            // spouse names and spouseExists are passed again after the spouse update.
            expatService.updateExpatSocialSecurity( user,
                                                    expatId,
                                                    sn,
                                                    gn,
                                                    birthDate,
                                                    expatFileLoadDate,
                                                    temporaryNumberReceptionDate,
                                                    lastActionDate,
                                                    spouseBirthDate,
                                                    addressFinal,
                                                    iban,
                                                    SSN,
                                                    ameliAuth,
                                                    expatAmeliMail,
                                                    spouseAmeliMail,
                                                    spouseSSN,
                                                    ameliAuthSpouse,
                                                    socialSecurityRemarks,
                                                    socialSecurityRemarksFamily,
                                                    isSensitive,
                                                    isWaitingForExpat,
                                                    isWaitingForCpam,
                                                    spouseExists,
                                                    spouseSn,
                                                    spouseGn,
                                                    paperlessStatus,
                                                    familyMembers,
                                                    removedFamilyMemberIds );
        }
        catch ( ItemStoreException | RuntimeException e )
        {
            // When this fails, the task and spouse writes already done are not undone.
            log.error( "[{}] Failed to update expat account.", user.getPrincipal(), e );
            call.sendError( 500 );
            return;
        }

        // 205 Reset Content with no body tells the client the update succeeded and its form can be
        // reset.
        call.setHttpStatusCode( 205 );
        call.noCache();
        call.close();
    }

    // CONTAINERS

    static final class FamilyMember
        implements
        IFamilyMemberSocialSecurity
    {

        private final int _id;

        private final IFamilyRelation _relationship;

        private final String _surName;

        private final String _givenName;

        private final LocalDate _birthDate;

        private final String _remarks;

        private final String _socialSecurityNumber;

        FamilyMember( int id,
                      IFamilyRelation relationship,
                      String surName,
                      String givenName,
                      LocalDate birthDate,
                      String remarks,
                      String socialSecurityNumber )
        {
            _id = id;
            // Relationship, surname, given name and birth date are required. A null throws
            // NullPointerException naming the field, which update turns into a 400.
            _relationship = Objects.requireNonNull( relationship, "relationship" );
            _surName = Objects.requireNonNull( surName, "surName" );
            _givenName = Objects.requireNonNull( givenName, "givenName" );
            _birthDate = Objects.requireNonNull( birthDate, "birthDate" );
            // Remarks and the social security number may be null.
            _remarks = remarks;
            _socialSecurityNumber = socialSecurityNumber;

        }

        @Override
        public int getId()
        {
            return _id;
        }

        @Override
        public IFamilyRelation getRelationship()
        {
            return _relationship;
        }

        @Override
        public String getGivenName()
        {
            return _givenName;
        }

        @Override
        public String getSurName()
        {
            return _surName;
        }

        @Override
        public LocalDate getBirthDate()
        {
            return _birthDate;
        }

        @Override
        public String getRemarks()
        {
            return _remarks;
        }

        // OBJECT SUPPORT
        @Override
        public int hashCode()
        {
            // A positive id is its own hash, so id 12 hashes to 12. A member with an id of 0 or
            // less hashes the XOR of its surname, given name and birth date hashes, which matches
            // the fields equals compares.
            return _id > 0 ? _id : _surName.hashCode() ^ _givenName.hashCode() ^ _birthDate.hashCode();
        }

        /**
         * Two members with id 5 are equal even with different names. Two members with id 0 are
         * equal only if surname, given name and birth date all match.
         */
        @Override
        public boolean equals( Object obj )
        {
            // Equality compares the id, and for members without a positive id also surname, given
            // name and birth date.
            return this == obj || obj instanceof FamilyMember && ((FamilyMember) obj)._id == _id
                && ( _id > 0 || ((FamilyMember) obj)._surName.equals( _surName )
                    && ((FamilyMember) obj)._givenName.equals( _givenName )
                    && ((FamilyMember) obj)._birthDate.equals( _birthDate ) );
        }

        @Override
        public String toString()
        {
            // Locale.ROOT keeps the text independent of the default locale, for example
            // "expat_family(3): 1990-01-02 A B".
            return String.format( Locale.ROOT,
                                  "expat_family(%s): %s %s %s",
                                  _id,
                                  _birthDate,
                                  _givenName,
                                  _surName );
        }

        @Override
        public String getSocialSecurityNumber()
        {
             // May return null, since the constructor accepts a null number.
             return _socialSecurityNumber;
        }

    }

}
