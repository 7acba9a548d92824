/*
 * Returns badge counters for the signed-in user as a small JSON object for GET, and HEAD gives
 * headers only. The user is audited through the staff or the expatriate directory according to its
 * kind, and the response is marked not cacheable. Expatriate users get counts of relocation
 * surveys, unchecked appointments, unchecked visits and missing required documents. Staff users
 * get active surveys and the tracking service's count under "sfRelos".
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;

import fr.alnetix.com.sofime.reloc.api.documents.IExpatDocumentService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.identity.IUpdatableUser;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyService;
import fr.alnetix.com.sofime.reloc.api.tracking.ITrackingService;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;

public final class BadgeData extends AbstractResource
	implements IAddressableService
{
	public static final String ROUTE_URI = "/api/badge";
	public static final String ROUTE_ID = "badge";
	
	public BadgeData(final WebActivator activator)
	{
		super(activator, ROUTE_URI);
	}
	
	@Override
	public void serviceCall(final IHttpServiceCall call)
		throws IOException
	{
		if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD,
		                       IHttpServiceCall.HTTP_METHOD_GET))
		{
			return;
		}
		final WebActivator activator = this.getActivator();
		final ISurveyService surveyService = activator.getSurveyService();
		final IExpatDocumentService documentsService = activator.getExpatDocumentService();
		final IExpatriateService expatService = activator.getExpatriateService();
		final ITrackingService trackingService = activator.getTrackingService();
		final IUpdatableUser user = requireUpdatableUser(call);
	
		if (user == null)
		{
			return;
		}
		IExpatUser expatUser = null;
		IStaffUser staffUser = null;
		
		IStaffUser.Profile profile = null;
		
		// Only staff users get a profile. A null profile together with an expatriate user
		// therefore selects the expatriate counters, and a user of neither kind gets an empty
		// object.
		if (user instanceof IStaffUser)
		{
			staffUser = (IStaffUser)user;
			activator.getStaffDirectory().auditAccess(call, staffUser);
			
			profile = staffUser.getProfile();
		}
		else if (user instanceof IExpatUser)
		{
			expatUser = (IExpatUser)user;
			activator.getExpatDirectory().auditAccess(call, expatUser);
		}
		// This is set before the HEAD branch, so both HEAD and GET responses carry it.
		call.noCache();
		
		if (call.isHead())
		{
			setJsonContentType(call);
			call.close();
			
			return;
		}
		
		try (final JsonGenerator json = this.createJsonGenerator(call))
		{
			json.writeStartObject();
			
			if (profile == null && expatUser != null)
			{
				int uncheckedAppointmentCount = 0, 
					uncheckedVisitCount = 0;
				
				// The appointment and visit counts fall back to zero when a fetch fails. If only
				// the second call fails, the first count keeps the value already read. The survey
				// and document counts below have no such guard.
				try
				{
					uncheckedAppointmentCount = expatService.getUncheckedAppointmentCount(expatUser);					
					uncheckedVisitCount = expatService.getUncheckedVisitCount(expatUser);
				}
				catch (FetchException | RuntimeException e1)
				{
					// counts stay at zero when they cannot be fetched
				}
				json.writeNumberField("expatRelocation", surveyService.getActiveSurveyCount(expatUser));
				json.writeNumberField("otherVisits", uncheckedAppointmentCount);
				json.writeNumberField("expatVisits", uncheckedVisitCount);
				json.writeNumberField("expatDocs", documentsService.getExpatMissingRequiredDocsCount(expatUser));
			}
			else if (staffUser != null)
			{
				json.writeNumberField("activeSurveys", surveyService.getActiveSurveyCount(staffUser));
				json.writeNumberField("sfRelos", trackingService.notifyExpatWithNewDocument(staffUser));
			}
			json.writeEndObject();
		}
	} 
}
