/*
 * Lists a staff user's to-do relocation tasks and lets SF or CT users update one of them. The
 * collection address returns the full list, and a positive numeric file name selects one expat
 * task for GET, HEAD or POST. After the method, address and profile checks, a shared Last-Modified
 * value built from the tasks, client directory and user timestamps decides whether to answer 304.
 * Then the full list is fetched and, for a single task, filtered in place to exactly one match.
 * POST then goes to processUpdate, which applies "update", "done" or "na"; GET writes the tasks
 * together with a deduplicated client lookup.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import fr.alnetix.com.sofime.reloc.api.identity.IClient;
import fr.alnetix.com.sofime.reloc.api.identity.IClientDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.staff.IStaffService;
import fr.alnetix.com.sofime.reloc.api.staff.ITaskTodo;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.connector.StoreException;
import fr.alnetix.viewshell.api.http.IAddress;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

public final class StaffTaskTodoData extends AbstractResource implements IAddressableService {

    public static final String ROUTE_URI = "/api/staff/tasks/todo/";

    public static final String ROUTE_ID = "sfTaskTodo";

    public StaffTaskTodoData(WebActivator activator) {
        super(activator,ROUTE_URI);
    }

    @SuppressWarnings("null")
    @Override
    public void serviceCall(IHttpServiceCall call) throws IOException {
        if(!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD,
                IHttpServiceCall.HTTP_METHOD_GET,
                IHttpServiceCall.HTTP_METHOD_POST)) {
            return;
        }
        // -1 marks a collection request, and any positive value is the selected expat task id.
        int expatTaskId=-1;
        IAddress address=call.getAddress();
        if(!address.isCollection()) {
            expatTaskId=toSafeUInt32(address.getFileName());
            if(expatTaskId<1) {
                call.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
        }
        // POST needs a task id. POST to the collection gets 403 before the user is even looked up.
        if(call.isPost() && expatTaskId<1) {
            call.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        IStaffUser user=requireStaffUser(call);
        if(null==user) {
            return;
        }
        if(user.getProfile()!=IStaffUser.Profile.SF &&
                user.getProfile()!=IStaffUser.Profile.CT) {
            call.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // The body is parsed only for POST, before the fetch, and is passed on only to
        // processUpdate. For GET and HEAD it stays null.
        final JsonNode rq=call.isPost() ? createJsonObjectModel(call) : null;

        Logger log=getLogger();

        WebActivator activator=getActivator();
        IStaffService staffService=activator.getStaffService();
        IClientDirectory clientDirectory=activator.getClientDirectory();
        // The client directory timestamp is included because client names are written into the
        // response.
        long lastModified=activator.getLastModified(call,
                staffService.getTasksTodoLastModified(),
                clientDirectory.getLastModified(),
                user.getLastModified());
        call.setLastModified(lastModified);
        mustRevalidate(call,0);
        final long ifModifiedSince=call.getIfModifiedSince();
        if(!cacheDisabled(call) && ifModifiedSince>=lastModified) {
            call.setHttpStatusCode(HttpServletResponse.SC_NOT_MODIFIED);
            call.close();
            return;
        }
        if(call.isHead()) {
            setJsonContentType(call);
            call.close();
            return;
        }

        final List<ITaskTodo> tasks;
        try {
            // The whole to-do list is fetched, and the requested task is picked out locally below.
            tasks=staffService.fetchTasksTodo(user,null,0);
        } catch(AuthzException e) {
            call.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        } catch(FetchException|RuntimeException e) {
            log.error("[{}] Failed to fetch tasks todo.",user.getPrincipal(),e);
            call.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        if(expatTaskId>0) {
            // Removing through the iterator changes the returned list, so that list must be
            // modifiable. Afterwards only entries with the requested id remain.
            for(Iterator<ITaskTodo> it=tasks.iterator();it.hasNext();) {
                ITaskTodo t=it.next();
                if(expatTaskId!=t.getId()) {
                    it.remove();
                }
            }
            // No match means the task is not in this user's to-do list, so the answer is 404.
            if(tasks.isEmpty()) {
                call.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // More than one match means the task ids were not unique. This is logged and answered
            // with 500 rather than guessing which task to update.
            if(tasks.size()>1) {
                log.error("[{}] Too many matching tasks for ID:={} ({}).",
                        user.getPrincipal(),expatTaskId,tasks.size());
                call.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }
            if(call.isPost()) {
                processUpdate(call,rq,user,tasks.get(0));
                return;
            }
        }
        try(JsonGenerator json=createJsonGenerator(call)) {
            json.writeStartObject();
            // Collects each positive client id once. Ids of 0 or below mean the task has no client
            // and are not collected.
            TIntSet clientIds=new TIntHashSet();
            json.writeArrayFieldStart("tasksTodo");
            for(ITaskTodo t : tasks) {
                if(expatTaskId>0 && expatTaskId!=t.getId()) {
                    continue;
                }
                json.writeStartObject();
                json.writeNumberField("id",t.getId());
                int clientId=t.getClientId();
                if(clientId>0) {
                    clientIds.add(clientId);
                }
                JsonIO.writeOptionalId(json,"welcomer",t.getWelcomerId());
                JsonIO.writeOptionalId(json,"serviceManager",t.getServiceManagerId());
                json.writeObjectFieldStart("expat");
                json.writeNumberField("id",t.getExpatId());
                json.writeStringField("cn",t.getExpatCn());
                JsonIO.writeOptionalId(json,"client",clientId);
                json.writeEndObject();
                json.writeNumberField("task",t.getTaskId());
                JsonIO.writeOptionalBoolean(json,"nextTask",t.isNextTask());
                JsonIO.writeOptionalBoolean(json,"isSocialSecurity",t.isSocialSecurity());
                JsonIO.writeOptionalBoolean(json,"isImmigration",t.isImmigration());
                JsonIO.writeOptionalText(json,"remarks",t.getRemarks());
                JsonIO.writeOptionalId(json,"outboxmailId",t.getAutomailoutbox());
                JsonIO.writeOptionalId(json,"visit",t.getVisitId());
                JsonIO.writeOptionalLocalDate(json,"rdv_date",t.get_visit_date());
                JsonIO.writeOptionalText(json,"rdv_time",t.get_visit_time());
                JsonIO.writeLocalDate(json,"deadline",t.getDeadline());
                JsonIO.writeOptionalId(json,"rdvTypeId",t.getRdvTypeId().intValue());
                json.writeEndObject();
            }
            json.writeEndArray();
            json.writeObjectFieldStart("client");
            // Clients the directory does not return are skipped, so a task's client id may have no
            // entry in the "client" lookup.
            for(TIntIterator it=clientIds.iterator();it.hasNext();) {
                int clientId=it.next();
                IClient client=clientDirectory.getClient(clientId);
                if(null!=client) {
                    json.writeObjectFieldStart(Integer.toString(clientId,10));
                    json.writeNumberField("id",clientId);
                    json.writeStringField("name",client.getName());
                    json.writeEndObject();
                }
            }
            json.writeEndObject();
            json.writeEndObject();
        }
    }

    /**
     * Applies one action to the matched task from the parsed body: "update" changes remarks,
     * deadline and visit data, while "done" and "na" close the task and can also update remarks.
     * On success it answers 205 with no body; a bad or missing action gets 400, an authorization
     * failure 403, and a store failure 500.
     */
    private void processUpdate(IHttpServiceCall call,JsonNode rq,IStaffUser user,ITaskTodo expatTask) throws IOException {
        Logger log=getLogger();
        if(user==null || expatTask==null) {
            log.warn("undefined parameters");
            call.sendError(HttpServletResponse.SC_BAD_REQUEST);
        } else {
            // Caching is turned off, so the result of the change is never cached.
            call.noCache();
            WebActivator activator=getActivator();
            IStaffService staffService=activator.getStaffService();
            String action=JsonIO.readText(rq,"action");
            // A missing action is rejected here with 400. A switch on a null String would
            // otherwise throw NullPointerException.
            if(null==action) {
                log.warn("[{}] expat_task({}): no action specified.",user.getPrincipal(),expatTask.getId());
                call.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            // Every field is read whatever the action, although "update" does not receive
            // doUpdateRemarks.
            boolean doUpdateRemarks=JsonIO.readBoolean(rq,"updateRemarks");
            String remarks=JsonIO.readText(rq,"remarks");
            boolean doRemoveDeadline=JsonIO.readBoolean(rq,"removeDeadline");
            // When removeDeadline is true, deadline is forced to null whatever the "deadline"
            // field holds, and the flag itself is passed along too.
            LocalDate deadline=doRemoveDeadline ? null : JsonIO.readLocalDate(rq,"deadline");
            final int visitId=JsonIO.readInt(rq,"visit");
            final LocalDate rdvDate=JsonIO.readLocalDate(rq,"rdvdate");
            final LocalTime rdvTime=JsonIO.readLocalTime(rq,"rdvtime");
            try {
                switch(action) {
                case "update":
                    staffService.updateExpatTaskRemarks(user,expatTask,deadline,doRemoveDeadline,remarks,
                            visitId,rdvDate,rdvTime);
                    break;
                case "done":
                    staffService.expatTaskDone(user,expatTask,deadline,doRemoveDeadline,remarks,
                            doUpdateRemarks,visitId,rdvDate,rdvTime);
                    break;
                case "na":
                    staffService.expatTaskNA(user,expatTask,deadline,doRemoveDeadline,remarks,
                            doUpdateRemarks,visitId,rdvDate,rdvTime);
                    break;
                default:
                    log.warn("[{}] expat_task({}): invalid action specified: {}",user.getPrincipal(),expatTask.getId(),action);
                    call.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return;
                }
            } catch(AuthzException e) {
                call.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            } catch(StoreException|RuntimeException e) {
                log.error("[{}] expat_task({}): update failed: {}",user.getPrincipal(),expatTask.getId(),action,e);
                call.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }
            // 205 Reset Content with no body signals success to the caller.
            call.setHttpStatusCode(HttpServletResponse.SC_RESET_CONTENT);
            call.close();
        }
    }

}
