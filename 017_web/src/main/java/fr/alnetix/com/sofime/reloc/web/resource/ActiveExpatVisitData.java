/*
 * Serves one expatriate's visits and visited places as JSON for GET and HEAD, and updates the
 * remarks of a single visit place on PUT. serviceCall reads the type, expatriate, visit and place
 * ids from the route and checks that the method matches the shape of those ids. It then authorises
 * the user and either hands a PUT to processPut or answers a read with caching headers, a 304,
 * headers only, or a full JSON document. The read path resolves the visit type, fetches the
 * expatriate, its visits and its planning report, and builds locale-specific date formatters. It
 * writes each visit with its places and ends with a lookup table of the suppliers those visits
 * reference, while writeMapPoint renders addresses and coordinates for both visits and places.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import fr.alnetix.com.sofime.reloc.api.data.IArchivable;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateDetail;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateVisit;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateVisitPlace;
import fr.alnetix.com.sofime.reloc.api.expatriate.IVisitType;
import fr.alnetix.com.sofime.reloc.api.fault.rest.StatusException;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.identity.IUpdatableUser;
import fr.alnetix.com.sofime.reloc.api.location.IGisPoint;
import fr.alnetix.com.sofime.reloc.api.location.IMapPoint;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplier;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplierService;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplierType;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;
import fr.alnetix.viewshell.api.locale.IDictionary;
import fr.alnetix.viewshell.api.locale.ILocaleService;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public final class ActiveExpatVisitData extends AbstractResource
	implements IAddressableService
{
	public static final String ROUTE_URI = "/api/expat/visit/*";
	public static final String ROUTE_ID	 = "activeExpatVisit";
	
	private static final Pattern ROUTE_PATTERN = Pattern.compile("^/api/expat/visit/*(?<type>[0-9]{1,9}|-|\\*)/(?:(?<expat>[0-9]{1,9})(?:/(?<visit>[0-9]{1,9})/(?<place>[0-9]{1,9}))?)?$");
	
	public ActiveExpatVisitData(WebActivator activator)
	{
		super(activator, ROUTE_URI);
	}
	
	@Override
	public void serviceCall(final IHttpServiceCall call)
		throws IOException
	{
		if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD,
		                       IHttpServiceCall.HTTP_METHOD_GET,
		                       IHttpServiceCall.HTTP_METHOD_PUT))
		{
			return;
		}
		
		// A value of -1 means "not given". A path that fails to match leaves every id at -1, and
		// the request then ends in a 404.
		boolean allTypes = false;
		int visitTypeId = -1, 
			expatId = -1,
			visitId = -1,
			placeId = -1;
		
		long planningReportId = -1;
		
		final Matcher citerioMatcher = ROUTE_PATTERN.matcher(call.getContextAddress());
		
		if (citerioMatcher.matches())
		{
			final String strVisitTypeId = citerioMatcher.group("type"),
				     strExpatId = citerioMatcher.group("expat"),
				     strVisitId = citerioMatcher.group("visit"),
				     strPlaceId = citerioMatcher.group("place");
			
			try
			{
				// "*" asks for every visit type. "-" leaves visitTypeId at -1 so that a default
				// type is looked up later, and digits select a type by id.
				if ("*".equals(strVisitTypeId))
				{
					allTypes = true;
				}
				else if (!"-".equals(strVisitTypeId))
				{				
					visitTypeId = toSafeUInt32(strVisitTypeId);
				}
				expatId = toSafeUInt32(strExpatId);
				
				// The regex only allows the visit and place ids together, so testing the place id
				// alone is enough to read both.
				if (strPlaceId != null)
				{
					visitId = toSafeUInt32(strVisitId);
					placeId = toSafeUInt32(strPlaceId);
				}
			}
			catch (final RuntimeException re)
			{
				// invalid ids keep their defaults and end in a 404 below
			}
		}
		
		// Reads are accepted only as expatriate-level requests without visit and place ids, and
		// PUT only with positive visit and place ids. For example GET ".../3/42" passes, while GET
		// ".../3/42/7/9" and PUT ".../3/42" both end in 404.
		if (expatId > 0 &&
			(call.isPut() || visitId < 0 && placeId < 0) && 
			    (!call.isPut() || visitId >= 1 && placeId >= 1))
		{
			final IUpdatableUser user = requireUpdatableUser(call);
			
			// A null user ends the call here, and this method writes no response of its own.
			if (user == null)
			{
				return;
			}
			else if ((user instanceof IExpatUser) && expatId != user.getId())
			{		
				call.sendError(403);
				return;
			}
			
			final IStaffUser.Profile profile = (user instanceof IStaffUser) ? ((IStaffUser)user).getProfile() : null;
			final WebActivator activator = this.getActivator();
			final IExpatriateService expatService = activator.getExpatriateService();
			final IExpatDirectory expatDirectory = activator.getExpatDirectory();
			final ISupplierService supplierService = activator.getSupplierService();
			final ILocaleService ls = activator.getLocaleService();
			final Logger log = this.getLogger();
			
			if (call.isPut() || call.isPost())
			{
				final JsonNode rq = this.createJsonObjectModel(call);
				
				this.processPut(expatService, user, call, rq, expatId, visitId, placeId);
				
				return;
			}
			else
			{
				// The validator combines the expatriate, directory, supplier and user timestamps,
				// so a change in any one of them invalidates a client's copy.
				final long lastModified = activator.getLastModified(call,
				                                                    expatService.getExpatriatesLastModified(user),
				                                                    expatDirectory.getLastModified(),
				                                                    supplierService.getSuppliersLastModified(),
				                                                    user.getLastModified()); 
				call.setLastModified(lastModified);
				mustRevalidate(call, 0);
				
				final long ifModifiedSince = call.getIfModifiedSince();
				
				// The 304 check comes before the HEAD branch, so a conditional HEAD also gets a
				// 304.
				if (!cacheDisabled(call) && ifModifiedSince >= lastModified)
				{
					call.setHttpStatusCode(304);
					call.close();
				
					return;
				}
				else if (call.isHead())
				{
					setJsonContentType(call);
					call.close();
					
					return;
				}
			}
				
			List<IExpatriateVisit> visits = null;
			IVisitType visitType = null;
			
			// An unknown numeric type leaves visitType null. Unless "*" was given, it then falls
			// back to the type found by isOverridingVisitDate. With "*", visitType stays null when
			// it is passed to getVisits.
			if (visitTypeId > 0)
			{
				visitType = expatService.getVisitType(visitTypeId);
			}
			
			if (visitType == null && !allTypes)
			{
				visitType = expatService.findVisitType(IVisitType::isOverridingVisitDate);
			}
			
			final IExpatriateDetail expatriate;
			
			try
			{
				expatriate = expatService.getExpatriate(user, expatId);
				
				// The visits and planning report are fetched only when the service returns an
				// expatriate. A null result becomes a 404 after the try block, so lookup errors
				// (500) and absence (404) get distinct statuses.
				if (expatriate != null)
				{
					visits = expatService.getVisits(expatriate, visitType);
					planningReportId = expatService.getPlanningReport(user, expatriate);
				}
			}
			catch (FetchException | RuntimeException e)
			{
				log.error("Failed to fetch expatriate visits: {}/{}/{}", 
				          user.getPrincipal(),
				          (visitType != null) ?
				        	   visitType.getName() :
				        		   "-",
				          expatId,
				          e);
				call.sendError(500);
				
				return;
			}
			
			if (expatriate == null)
			{
				call.sendError(404);
				
				return;
			}
			
			DateTimeFormatter dtf = null, 
					  df = null,
					  tf = null;
			final IDictionary dict = activator.getDictionary();
			final Locale locale = user.getLocale();
			
			// Localized strings are prepared only for users with a locale who are expatriate users
			// or staff with the SF or CT profile. Each pattern comes from the dictionary, and a
			// missing key leaves its formatter null, so the matching localized field is not
			// written.
			if (locale != null &&
				(   (user instanceof IExpatUser) ||
				    profile == IStaffUser.Profile.SF || profile == IStaffUser.Profile.CT)) 
			{
				String dtfPattern = ls.getText(locale, dict, "appointmentDateTimePattern");
				
				if (dtfPattern != null)
				{
					dtf = DateTimeFormatter.ofPattern(dtfPattern,
					                                  locale);
				}
				dtfPattern = ls.getText(locale, dict, "appointmentDatePattern");
				
				if (dtfPattern != null)
				{
					df = DateTimeFormatter.ofPattern(dtfPattern,
					                                 locale);
				}
				dtfPattern = ls.getText(locale, dict, "appointmentTimePattern");
				
				if (dtfPattern != null)
				{
					tf = DateTimeFormatter.ofPattern(dtfPattern,
					                                 locale);
				}
			}
			
			try (final JsonGenerator json = this.createJsonGenerator(call))
			{
				json.writeStartObject();
				json.writeObjectFieldStart("expat");
				ActiveExpatData.writeExpatFields(json, expatriate, null, null);
				json.writeEndObject();
				
				// planningReportId stays at -1 unless the service returns a positive id, and the
				// field is omitted otherwise.
				if (planningReportId > 0)
				{
					json.writeNumberField("planningReportId", planningReportId);
				}
				
				// Collects distinct supplier ids across all visits so that each is resolved once
				// for the "supplier" table at the end. Visits with suppliers 5, 5 and 8 yield the
				// keys "5" and "8".
				final TIntSet supplierIds = new TIntHashSet();
				
				json.writeArrayFieldStart("visits");
				
				for (final IExpatriateVisit visit : visits)
				{
					json.writeStartObject();
					json.writeNumberField("id", visit.getId());
					
					final LocalDate d = visit.getVisitDate();
					final LocalTime t = visit.getVisitTime();								
					
					if (d != null)
					{
						JsonIO.writeLocalDate(json, "date", d);
						JsonIO.writeLocalTime(json, "time", t);
						
						// A date with a time uses the combined pattern. With no time or no
						// combined pattern the date-only pattern is used, and with neither nothing
						// localized is written.
						if (t != null && dtf != null)
						{
							json.writeStringField("localized", dtf.format(LocalDateTime.of(d, t)));
						}
						else if (df != null)
						{
							json.writeStringField("localized", df.format(d));
						}
					}
					
					JsonIO.writeOptionalText(json, "subject", visit.getSubject());
					JsonIO.writeOptionalText(json, "remarks", visit.getRemarks());
					JsonIO.writeOptionalText(json, "contactTel", visit.getContactTel());
					
					final int supplierId = visit.getSupplierId();
					
					// Ids of zero or below mean no supplier and are kept out of both the visit and
					// the table.
					if (supplierId > 0)
					{
						supplierIds.add(supplierId);
						
						JsonIO.writeOptionalId(json, "supplier", supplierId);
					}
					
					final IVisitType vt = visit.getVisitType();
					
					if (vt != null)
					{
						JsonIO.writeOptionalId(json, "type", vt);
						JsonIO.writeOptionalText(json, "localeDesc", ls.getText(user, vt));
					}
					
					final IMapPoint location = visit.getLocation();
					
					if (location != null)
					{
						json.writeObjectFieldStart("location");
						writeMapPoint(json, location);
						json.writeEndObject();
					}
					JsonIO.writeOptionalText(json, "address", visit.getAddress());
					
					json.writeArrayFieldStart("places");
					
					// Each place carries its own date and time, which are localized separately
					// with the date pattern and the time pattern.
					for (final IExpatriateVisitPlace place : visit.getPlaces())
					{
						json.writeStartObject();
						json.writeNumberField("id", place.getId());
						JsonIO.writeOptionalBoolean(json, "archived", place.isArchived());
						
						final LocalDate vpd = place.getVisitDate();
						
						JsonIO.writeLocalDate(json, "date", vpd);
						
						if (vpd != null && df != null)
						{
							json.writeStringField("localizedDate", df.format(vpd));
						}
						final LocalTime vpt = place.getVisitTime();
						
						JsonIO.writeLocalTime(json, "time", vpt);
						
						if (vpt != null && tf != null)
						{
							json.writeStringField("localizedTime", tf.format(vpt));
						}
						
						final IMapPoint location1 = place.getLocation();
						
						if (location1 != null)
						{
							json.writeObjectFieldStart("location");
							writeMapPoint(json, location1);							
							json.writeEndObject();
						}
						// Objects.toString with a null default yields null, not the text "null",
						// when there is no advert URL.
						JsonIO.writeOptionalText(json, "url", Objects.toString(place.getAdvertUrl(), null));
						JsonIO.writeOptionalText(json, "summary", place.getSummary());
						JsonIO.writeOptionalText(json, "remarks", place.getRemarks());
						JsonIO.writeDecimal(json, "surface", place.getSurface());
						JsonIO.writeDecimal(json, "price", place.getPrice());
						JsonIO.writeOptionalText(json, "floor", place.getFloor());
						JsonIO.writeOptionalBoolean(json, "elevator", place.hasElevator());
						JsonIO.writeOptionalBoolean(json, "choice1", place.isChoice1());
						JsonIO.writeOptionalBoolean(json, "choice2", place.isChoice2());
						JsonIO.writeOptionalBoolean(json, "choice3", place.isChoice3());
						JsonIO.writeOptionalBoolean(json, "selected", place.isSelected());
						JsonIO.writeOptionalText(json, "contactTel", place.getContactTel());
						
						// Visits reference suppliers by id, whereas each place embeds its supplier
						// and supplier type inline.
						final ISupplier supplier = place.getSupplier();
							
						if (supplier != null)
						{
							json.writeObjectFieldStart("supplier");
							json.writeNumberField("id", supplier.getId());
							json.writeStringField("name", supplier.getName());
						
							final ISupplierType supplierType = supplier.getType();
						
							if (supplierType != null)
							{
								json.writeObjectFieldStart("type");
								json.writeNumberField("id", supplierType.getId());
								json.writeStringField("name", supplierType.getName());
								JsonIO.writeOptionalBoolean(json, "estateAgent", supplierType::isEstateAgent);
								// The supplier type must also implement IArchivable, or this cast
								// throws ClassCastException.
								JsonIO.writeOptionalBoolean(json, "archived", ((IArchivable)supplierType)::isArchived);							
								json.writeEndObject();
							}
							json.writeEndObject();
						}
						JsonIO.writeOptionalText(json, "realEstateAgent", place.getRealEstateAgent());
						json.writeEndObject();
					}
					json.writeEndArray();
					JsonIO.writeOptionalBoolean(json, "cancelled", visit.isCancelled());
					JsonIO.writeOptionalBoolean(json, "completed", visit.isCompleted());
					json.writeEndObject();
				}
				json.writeEndArray();
				// Keys are decimal supplier ids. Ids the supplier service cannot resolve are
				// skipped, so the table may hold fewer entries than supplierIds.
				json.writeObjectFieldStart("supplier");
				
				for (final TIntIterator it = supplierIds.iterator(); it.hasNext();)
				{
					final int supplierId = it.next();
					final ISupplier supplier = supplierService.getSupplier(supplierId);
					
					if (supplier != null)
					{
						json.writeObjectFieldStart(Integer.toString(supplierId, 10));
						json.writeNumberField("id", supplierId);
						json.writeStringField("name", supplier.getName());
						JsonIO.writeOptionalId(json, "type", supplier.getType());
						json.writeEndObject();
					}
				}
				json.writeEndObject();
				json.writeEndObject();
			}
		}
		else
		{
			call.sendError(404);
		}
	}
	
	/**
	 * Updates one visit place's remarks from a JSON body whose "remarks" member must be a text
	 * node, and any other body gets a 400. The expatriate is fetched through the user first, so a
	 * null result gives the same 404 as a read. The service then stores the text. A
	 * StatusException passes its own status code through, other failures give a 500, and success
	 * gives a 204 with no body and no caching.
	 */
	@SuppressWarnings("deprecation")
	private void processPut(final IExpatriateService expatService, 
							final IUpdatableUser user,
							final IHttpServiceCall call,
							final JsonNode rq,
							final int expatId,
							final int visitId,
							final int placeId)
		throws IOException
	{
		final JsonNode ndRemarks = rq.get("remarks");
		
		if (ndRemarks != null && ndRemarks.isTextual())
		{
			final Logger log = this.getLogger();
			final IExpatriateDetail expatriate;
			
			try
			{
				expatriate = expatService.getExpatriate(user, expatId);
			}
			catch (FetchException | RuntimeException e)
			{
				call.sendError(500);
				log.error("[{}] failed to fetch expatriate: {}",
						  user.getPrincipal(),
						  expatId,
						  e);
				
				return;
			}
			
			// Same rule as the read path: an expatriate the user cannot see is not found.
			if (expatriate == null)
			{
				call.sendError(404);
				
				return;
			}
			
			try
			{
				expatService.updateVisitPlaceRemarks(expatId, 
												     visitId, 
												     placeId, 
												     ndRemarks.asText());
			}
			catch (final StatusException statusError)
			{
				call.sendError(statusError.getStatusCode());
				
				return;
			}
			catch (ItemStoreException | RuntimeException e)
			{
				call.sendError(500);
				log.error("[{}] failed to update visit place remarks: {}/{}/{}",
						  expatId, 
						  visitId,
						  placeId,
						  e);
				
				return;
			}
			call.setHttpStatusCode(204);
			call.noCache();
			call.close();
			
			return;
		}
		call.sendError(400);
	}
	
	/**
	 * Writes the fields of a map point into a JSON object that the caller has already opened and
	 * will close.
	 */
	static void writeMapPoint(final JsonGenerator json, final IMapPoint mapPoint)
		throws IOException
	{
		JsonIO.writeOptionalText(json, "address", mapPoint.getAddress());
		JsonIO.writeOptionalText(json, "city", mapPoint.getCity());
		
		final int postCode = mapPoint.getPostCode();
		
		// Only codes from 1 to 99999 are written. 75008 appears, while 0, negative values and
		// six-digit values are omitted.
		if (postCode > 0 && postCode < 100000)
		{
			json.writeNumberField("postCode", postCode);
		}
		
		final IGisPoint coordinates = mapPoint.getGisPoint();
		
		if (coordinates != null)
		{
			json.writeObjectFieldStart("coords");
			// Y is written as the latitude and X as the longitude.
			json.writeNumberField("lat", coordinates.getY());
			json.writeNumberField("lon", coordinates.getX());
			json.writeEndObject();
		}
	}
}
