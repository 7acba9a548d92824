/*
 * Returns, for the signed-on staff user, the expatriates whose details they checked and when. The
 * result is a JSON array of {id, ctime} objects ordered newest first. serviceCall fetches an
 * id-to-time map from the staff service and copies it into KV entries. KV's ordering by time and
 * then id drives the sort. A fetch failure is logged and answered with 500 before any body is
 * written.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;

import fr.alnetix.com.sofime.reloc.api.CommonIO;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.staff.IStaffService;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.map.TIntLongMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * Staff user recent expatriate details last checked.
 */
public final class StaffExpatsCheckedData extends AbstractResource implements IAddressableService {
 
	public static final String ROUTE_URI = "/api/staff/expats/checked";
	
	public final static String ROUTE_ID = "staffExpatsChecked";
	
	
// --- C --- 
	
	public StaffExpatsCheckedData(
		final WebActivator activator) {

		super( activator, ROUTE_URI );
	}

	
// --- OVERRIDE IAddressableService
 
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void serviceCall(
		final IHttpServiceCall call) 
		throws IOException {

		if ( ! call.allowMethods( IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET ) ) return;
		
		// discourage from caching
		call.noCache();
		
		IStaffUser user = requireStaffUser( call );
		if ( user == null ) return;

		Logger log = getLogger();

		WebActivator activator = getActivator();

		IStaffService staffService = activator.getStaffService();

		List<KV> expatsChecked;
		
		try {
			TIntLongMap expatsCheckedMap = staffService.fetchExpatDetailsLastChecked( user );

			// An empty map yields an empty list, so the response body is [].
			if ( expatsCheckedMap.isEmpty() ) {
				expatsChecked = Collections.emptyList();
				
			} else {
				expatsChecked = new ArrayList<>( expatsCheckedMap.size() );
	
				TIntIterator it = expatsCheckedMap.keySet().iterator();
				while ( it.hasNext() ) {
					int expatId = it.next();
					
					expatsChecked.add( new KV( expatId, expatsCheckedMap.get( expatId ) ) );
				}
				
				// Sorting ascending by ctime then id and then reversing puts the newest first,
				// with higher ids first on ties. For example, (5,100), (3,200), (7,100) becomes
				// (3,200), (7,100), (5,100). Fewer than two entries need no sorting.
				if ( expatsChecked.size() > 1 ) {
					Collections.sort( expatsChecked );
					Collections.reverse( expatsChecked );
				}
			}
			
		} catch ( FetchException|RuntimeException x ) {
			log.error( "[{}] Failed to fetch expat details last checked times.", user.getPrincipal(), x );
			
			call.sendError( 500 );
			return;
		}

		// A HEAD reply stops after the content type, and only once the fetch has succeeded, so
		// HEAD and GET report the same errors.
		if ( call.isHead() ) {
			setJsonContentType( call );
			call.close();
			return;
		}
		
		// stream JSON response
		try ( JsonGenerator json = createJsonGenerator( call ) ) {
			json.writeStartArray();
			for ( KV kv: expatsChecked ) {
				json.writeStartObject();
				json.writeNumberField( "id", kv.id );
				json.writeNumberField( "ctime", kv.ctime );
				json.writeEndObject();
			}
			json.writeEndArray();
		}
	}
	
    // --- HELPERS ---
    // ---------------
	
	/**
	 * Last checked time per expatriate id.
	 */
	private static final class KV implements Comparable<KV> {
		
		/**
		 * Expatriate id, and the only field used by equals and hashCode.
		 */
		final int id;
		
		/**
		 * Last checked time, rendered by CommonIO.formatEpochMillis in toString.
		 */
		final long ctime;
		
		/**
		 * Prepare mapping.
		 * @param id expatriate reference.
		 * @param ctime last checked time.
		 */
		KV(
			final int id,
			final long ctime) {
			
			this.id = id;
			this.ctime = ctime;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public int hashCode() {
			return id;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean equals(
			final Object obj) {
			
			if ( obj == this ) return true;
			
			if ( obj == null ) return false;
			
			if ( ! getClass().equals( obj.getClass() ) ) return false;
			
			return (this.id == ((KV)obj).id);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString() {
			return id + ": " + CommonIO.formatEpochMillis( ctime );
		}


		/**
		 * {@inheritDoc}
		 */
		@Override
		public int compareTo(
			final KV o) {

			// Orders by ctime and falls back to id only when the times are equal, so two entries
			// compare as 0 only when both values match.
			int x = Long.compare( this.ctime, o.ctime );
			return (x != 0) ? x : Integer.compare( this.id, o.id );
		}
	}
}
