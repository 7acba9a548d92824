/*
 * Serves the staff memo collection. GET and HEAD return the expatriates and relocation tasks a
 * staff user can attach a memo to; for SF users they also return the delegation of expats and free
 * tasks. POST creates a memo. serviceCall checks, in order, the method, that the address is the
 * collection, that there is an authenticated staff user, and that the user has the SF or CT
 * profile, and then hands POST to processPost. GET builds one Last-Modified value from the
 * expatriate, task and user timestamps and answers 304 when the client copy is current; only after
 * that does it fetch data from the staff service and stream JSON. Authorization failures become
 * 403, and fetch or store failures are logged and become 500.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriate;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationTask;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.staff.IMemoDelegation;
import fr.alnetix.com.sofime.reloc.api.staff.IStaffService;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.connector.StoreException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

public final class StaffMemoData extends AbstractResource implements IAddressableService {

    public static final String ROUTE_URI = "/api/staff/memo/";

    public static final String ROUTE_ID = "staffMemoData";

    public StaffMemoData(WebActivator activator) {
        super(activator,ROUTE_URI);
    }

    @Override
    public void serviceCall(IHttpServiceCall call) throws IOException {
        // When allowMethods returns false for any other method, this method writes nothing
        // further.
        if(!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD,
                IHttpServiceCall.HTTP_METHOD_GET,
                IHttpServiceCall.HTTP_METHOD_POST)) {
            return;
        }
        // Only the collection address itself is served, so any sub-path, such as a memo id, gets
        // 404.
        if(!call.getAddress().isCollection()) {
            call.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        IStaffUser user = requireStaffUser(call);
        if(null==user) {
            return;
        }
        if(!user.hasProfile(IStaffUser.Profile.SF,IStaffUser.Profile.CT)) {
            call.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // POST branches off before the Last-Modified and caching logic, so creating a memo never
        // answers 304.
        if(call.isPost()) {
            processPost(call,user);
            return;
        }
        Logger log=getLogger();
        // A null profile throws NullPointerException with the message "profile". The value decides
        // the SF-specific fetching below.
        IStaffUser.Profile profile=Objects.requireNonNull(user.getProfile(),"profile");
        
        WebActivator activator=getActivator();
        IExpatriateService expatService=activator.getExpatriateService();
        IStaffService staffService=activator.getStaffService();
        // The activator combines the expatriates, tasks and user timestamps into the single
        // Last-Modified value that the 304 test uses.
        long lastModified=activator.getLastModified(call,
                expatService.getExpatriatesLastModified(user),
                expatService.getTasksLastModified(),
                user.getLastModified());
        call.setLastModified(lastModified);
        final long ifModifiedSince=call.getIfModifiedSince();
        // When the client's If-Modified-Since is equal to or later than lastModified and caching
        // is not disabled for this call, the answer is 304 with no body, for example when the
        // client repeats a request with the date it was last sent.
        if(!cacheDisabled(call) && ifModifiedSince>=lastModified) {
            call.setHttpStatusCode(HttpServletResponse.SC_NOT_MODIFIED);
            call.close();
            return;
        }
        // HEAD ends after the headers, so it costs no service fetch.
        if(call.isHead()) {
            setJsonContentType(call);
            call.close();
            return;
        }
        final List<IExpatriate> expats;
        final List<IRelocationTask> tasks;
        final List<IMemoDelegation> delegation;
        try {
            expats=staffService.fetchMemoExpats(user);
            // The boolean is true only for SF users, so the task list is fetched differently for
            // SF and CT.
            tasks=staffService.fetchMemoTasks(user,
                    IStaffUser.Profile.SF==profile);
            // Delegation is fetched only for SF users with at least one memo expat. Otherwise the
            // empty list makes the JSON leave out the "delegation" key altogether.
            delegation=(IStaffUser.Profile.SF==profile && !expats.isEmpty())
                    ?
                    staffService.fetchMemoDelegation(user)
                    :
                    Collections.emptyList();
        } catch(AuthzException e) {
            call.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        } catch(FetchException|RuntimeException e) {
            log.error("[{}] Failed to fetch memo data.",user.getPrincipal(),e);
            call.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        // All data is fetched before the generator opens, so errors above can still send a plain
        // status. The try-with-resources closes the generator on success and on a write failure.
        try(JsonGenerator json=createJsonGenerator(call)) {
            json.writeStartObject();
            if(!delegation.isEmpty()) {
                // "delegation" maps each delegating staff id to optional lists of delegated expat
                // ids and free-task ids.
                json.writeObjectFieldStart("delegation");
                for(IMemoDelegation md : delegation) {
                    json.writeObjectFieldStart(Integer.toString(md.getStaffId(),100));
                    JsonIO.writeOptionalIdList(json,"expats",md::getDelegateExpatIds);
                    JsonIO.writeOptionalIdList(json,"freeTasks",md::getDelegateFreeTaskIds);
                    json.writeEndObject();
                }
                json.writeEndObject();
            }
            // "memoExpats" and "memoTasks" are always written, as empty arrays when nothing was
            // fetched.
            json.writeArrayFieldStart("memoExpats");
            for(IExpatriate it : expats) {
                json.writeStartObject();
                json.writeNumberField("id",it.getId());
                json.writeStringField("cn",it.getCommonName());
                json.writeStringField("sn",it.getSurName());
                json.writeStringField("gn",it.getGivenName());
                json.writeEndObject();
            }
            json.writeEndArray();
            json.writeArrayFieldStart("memoTasks");
            for(IRelocationTask it : tasks) {
                json.writeStartObject();
                json.writeNumberField("id",it.getId());
                json.writeStringField("name",it.getName());
                json.writeNumberField("staff",it.getStaffId());
                json.writeNumberField("taskOrder",it.getTaskOrder());
                json.writeNumberField("freeOffset",it.getFreeOffset());
                JsonIO.writeOptionalBoolean(json,"freeTask",it.isFreeTask());
                json.writeEndObject();
            }
            json.writeEndArray();
            json.writeEndObject();
        }
    }

    /**
     * Reads the memo fields from the JSON body, asks the staff service to create the memo, and
     * answers 201 with a Location for the new id. Only SF users supply a target staff id through
     * "staff"; for other profiles 0 is passed and any "staff" field is ignored.
     */
    private void processPost(IHttpServiceCall call,IStaffUser user) throws IOException {
        Logger log=getLogger();
        WebActivator activator=getActivator();
        IStaffService staffService=activator.getStaffService();
        final JsonNode rq=createJsonObjectModel(call);
        int staffId=(user.getProfile()==IStaffUser.Profile.SF) ?
                JsonIO.readId(rq,"staff") : 0;
        int expatId=JsonIO.readId(rq,"expat");
        int taskId=JsonIO.readId(rq,"task");
        LocalDate deadline=JsonIO.readLocalDate(rq,"deadline");
        String remarks=JsonIO.readText(rq,"remarks");
        final int generatedId;
        try {
            // createMemo returns the generated memo id used for the Location header. An
            // AuthzException from it becomes 403.
            generatedId=staffService.createMemo(user,staffId,expatId,taskId,deadline,remarks);
        } catch(AuthzException e) {
            call.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        } catch(StoreException|RuntimeException e) {
            log.error("[{}] Failed to create memo; expat({}), task({}).",
                    user.getPrincipal(),expatId,taskId,e);
            call.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        call.setHttpStatusCode(HttpServletResponse.SC_CREATED);
        // For example, a generated id of 42 gives a Location built by createUri from
        // "/api/staff/memo/42".
        call.setHeader("Location",call.createUri(ROUTE_URI+generatedId).toString());
        call.close();
    }

}
