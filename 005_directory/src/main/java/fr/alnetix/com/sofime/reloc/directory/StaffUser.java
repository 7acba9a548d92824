/*
 * Represents a read-only staff member loaded from the staff table, together with the cache that
 * builds these records. Cache.loadCacheSql selects every staff row with avatar presence, archive
 * and visibility flags computed in SQL and the delegated client ids gathered from staff_customer.
 * createRecord turns each row into a StaffUser. A record keeps only flags for its avatars, and
 * writeAvatarTo goes back to the database through the staff directory's data source to stream the
 * image bytes. Accessible clients are resolved on each call through the shared ClientDirectory,
 * from the owner reference and the delegate ids.
 */
package fr.alnetix.com.sofime.reloc.directory;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.identity.IClient;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.image.IImageProcessor;

import gnu.trove.TCollections;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.THashSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;

public final class StaffUser extends AbstractUser<IStaffUser,IStaffDirectory> implements IStaffUser
{
    private final Profile _profile ;
    /**
     * These are flags only; the image bytes stay in the database and are read on demand by
     * writeAvatarTo.
     */
    private final boolean _hasAvatarImage ;
    private final boolean _hasAvatarThumb ;
    private final boolean _archived ;
    private final String _urlCallAgenda ;
    private final String _tel ;
    private final String _address ;
    /**
     * Read-only set of client ids this staff member is delegated to, besides the owning client; it
     * is never null.
     */
    private final TIntSet _delegateClientIds ;
    private final boolean _visibleToClients ;
    private final ClientDirectory _clientDirectory ;
    
    private StaffUser(
        StaffDirectory staffDirectory, ClientDirectory clientDirectory,
        int id, Timestamp ctime, Timestamp mtime,
        int clientId, String profile,
        String uid, String mail, String surName, String givenName, 
        String tel, String address, String localeCode,
        boolean hasAvatarImage, boolean hasAvatarThumb, 
        String urlCallAgenda,
        int [] delegateClientIds, boolean visibleToClients, boolean archived
    ) {
        super(staffDirectory, clientDirectory, id, ctime, mtime, clientId, uid, mail, surName, givenName, localeCode);
        // Enum valueOf: a profile string that does not exactly match a Profile constant throws
        // IllegalArgumentException, and null throws NullPointerException, so a bad row makes
        // record creation fail.
        _profile = Profile.valueOf(profile) ;
        _tel = tel ;
        _address = address ;
        _hasAvatarImage = hasAvatarImage ;
        _hasAvatarThumb = hasAvatarThumb ;
        _archived = archived ;
        _urlCallAgenda = urlCallAgenda ;
        _clientDirectory = clientDirectory ;
        // Null or empty input shares the common empty set; otherwise the ids are copied into an
        // unmodifiable set, so duplicates such as {3,3,5} collapse to {3,5}.
        _delegateClientIds = 
            (delegateClientIds == null || delegateClientIds.length <= 0) ?
            DataAccess.EMPTY_INT_SET : 
            TCollections.unmodifiableSet(new TIntHashSet(delegateClientIds));
        _visibleToClients = visibleToClients ;
    }
    
    public boolean isActive()
    {
        return !_archived ;
    }
    
    public boolean isVisibleToClients()
    {
        return _visibleToClients ;
    }
    
    @Override
    public int compareTo(IStaffUser o)
    {
        // Equal records short-circuit to 0; otherwise records are ordered by common name with the
        // directory comparator, then by principal, which must be non-null on this side.
        if ( this == o || this.equals(o) ) return 0 ;
        int x = DirectoryActivator.COMPARATOR.compare(
            this.getCommonName(), o.getCommonName() 
        );
        if ( x == 0 ) {
            x = Objects.requireNonNull(this.getPrincipal(), "principal")
                .compareTo(o.getPrincipal());
        }
        return x ;
    }
    
    public String getTel()
    {
        return _tel ;
    }

    public String getAddress()
    {
        return _address ;
    }

    @Override
    public Profile getProfile()
    {
        return _profile ;
    }

    /**
     * Returns true when the profile equals any argument, e.g. hasProfile(A, B) with profile B is
     * true; calling it with no arguments or with null throws IllegalArgumentException.
     */
    public boolean hasProfile(Profile ... p)
    {
        if ( p == null || p.length == 0 )
            throw new IllegalArgumentException("no profile specified");
        for(Profile it : p) {
            if ( it == _profile ) return true ;
        }
        return false ;
    }

    /**
     * Formats other than original and thumb report no avatar instead of failing, unlike
     * writeAvatarTo, which throws for them.
     */
    public boolean hasAvatar(IImageProcessor.ImageFormat variant)
    {
        switch(Objects.requireNonNull(variant, "variant"))
        {
        case original:
            return _hasAvatarImage ;
        case thumb:
            return _hasAvatarThumb ;
        default:
            return false ;
        }
    }

    /**
     * Collects the owner client, when it is referenced and found, plus each delegate client the
     * client directory still resolves; ids it cannot resolve are skipped.
     */
    public Set<IClient> getAccessibleClients()
    {
        final Set<IClient> set = new THashSet<>(_delegateClientIds.size() + 1);
        if ( hasClientReference() ) {
            final IClient owner = getClient() ;
            if ( owner != null )
                set.add(owner);
        }
        if ( !_delegateClientIds.isEmpty() )
        {
            for(TIntIterator it = _delegateClientIds.iterator(); it.hasNext() ; ) {
                final int id = it.next();
                final IClient c = _clientDirectory.getClient(id);
                if ( c != null )
                    set.add(c);
            }
        }
        // No client yields the immutable empty set, two or more are copied into a TreeSet for
        // sorted iteration, and exactly one is returned in the hash set as built.
        return 
            set.isEmpty() ? 
            Collections.emptySet() : set.size() > 1 ?
            new TreeSet<>(set) : set ;
    }

    public String getUrlCallAgenda()
    {
        return _urlCallAgenda ;
    }
    
    /**
     * Streams the stored avatar bytes for the chosen variant into the caller's stream without
     * closing it; only original and thumb are supported, and other variants throw
     * UnsupportedOperationException.
     */
    public void writeAvatarTo(OutputStream stream, IImageProcessor.ImageFormat variant) throws IOException
    {
        Objects.requireNonNull(stream, "stream");

        final String binaryFieldName ;
        // The column name comes only from these two literals, because it is formatted into the SQL
        // text rather than bound as a parameter.
        switch(Objects.requireNonNull(variant, "variant"))
        {
        case original:
            binaryFieldName = "file_data" ;
            break;
        case thumb:
            binaryFieldName = "thumb_data" ;
            break ;
        default:
            throw new UnsupportedOperationException(variant.name());
        }

        try(
            Connection conn = ((AbstractDirectory)_userDirectory).getDataSource().getConnection()
        ) {
            boolean found = false ;
            try( PreparedStatement stmt = conn.prepareStatement(
                    String.format("select %2$s from %1$s where id = ? and %2$s is not null limit 1", "staff", binaryFieldName)
                ) 
            ) {
                stmt.setInt(1, getId());
                try( ResultSet rset = stmt.executeQuery() ) {
                    if ( rset.next() ) {
                        try( InputStream source = rset.getBinaryStream(1) ) {
                            IOUtils.copy(source, stream);
                        }
                        found = true ;
                    }
                }
            }
            catch(SQLException sqlException) {
                throw new IOException(
                    String.format(
                        Locale.ROOT,
                        "Cannot write %s image (%d) to stream.", variant, getId()
                    ),
                    sqlException
                );
            }
            
            // Reached with found false only when no row matched; the enclosing try still closes
            // the connection as the exception leaves.
            if ( !found )
                throw new IOException(
                    String.format(
                        Locale.ROOT,
                        "Cannot fetch %s image (%d).", variant, getId()
                    )
                );
        }
        catch(SQLException sqlException) {
            throw new IOException("database access error", sqlException);
        }
    }

    /**
     * Loads all staff records; the data source and logger are read from the staff directory
     * through method references each time the base cache calls them.
     */
    public static final class Cache extends AbstractUpdatableCache<IStaffUser>
    {
        private final StaffDirectory _staffDirectory ;
        private final ClientDirectory _clientDirectory ;
        
        Cache(StaffDirectory staffDirectory, ClientDirectory clientDirectory)
        {
            super(staffDirectory::getDataSource, staffDirectory::getLogger, "staff");
            _staffDirectory = staffDirectory;
            _clientDirectory = clientDirectory ;
        }

        /**
         * Builds one row per staff member. Booleans such as has_avatar_image are computed in SQL
         * so the image columns themselves are not fetched, and client_ids is an array built from
         * staff_customer.
         */
        protected String loadCacheSql()
        {
            return
                "select\n" +
                "d.id, d.ctime, d.mtime, d.sn, d.gn, d.uid, d.mail, d.tel, d.adress as address, d.profile, d.ref_customer, d.locale,\n" +
                "d.url_call_agenda,\n" +
                "d.file_data is not null as has_avatar_image,\n"+
                "d.thumb_data is not null as has_avatar_thumb,\n" +
                "array(select ref_customer from staff_customer where ref_staff = d.id) as client_ids,\n"+
                "d.visibility_customer=1 as visible_to_clients,\n" +
                "d.is_archived=1 as archived\n" +
                "from " + _tableName + " d";
        }

        @Override
        protected IStaffUser createRecord(ResultSet row) throws SQLException
        {
            return new StaffUser(
                _staffDirectory, _clientDirectory,
                row.getInt("id"),
                row.getTimestamp("ctime"), row.getTimestamp("mtime"),
                row.getInt("ref_customer"), row.getString("profile"),
                row.getString("uid"), row.getString("mail"),
                row.getString("sn"), row.getString("gn"), 
                row.getString("tel"), row.getString("address"), 
                row.getString("locale"), 
                row.getBoolean("has_avatar_image"), row.getBoolean("has_avatar_thumb"), 
                row.getString("url_call_agenda"), 
                DataAccess.getIntArray(row, "client_ids"),
                row.getBoolean("visible_to_clients"), row.getBoolean("archived")
            );
        }
    }
}
