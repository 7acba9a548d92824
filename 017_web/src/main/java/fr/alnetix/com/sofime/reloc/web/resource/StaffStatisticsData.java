/*
 * Returns file storage statistics to SF and CT staff, grouped per client, per document type and
 * per relocation status; each row has a set name, a file count and the storage usage. serviceCall
 * turns off caching, checks the user and that a statistics service exists, and fetches all three
 * lists up front, so a failure yields a 500 before any output starts. While it writes the storage
 * rows it collects the distinct clients and document types they refer to. After the "storage"
 * object it writes them as lookup objects keyed by decimal id, and each document type also gets a
 * name localized for the user.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;

import fr.alnetix.com.sofime.reloc.api.documents.IDocumentType;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationStatus;
import fr.alnetix.com.sofime.reloc.api.identity.IClient;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.statistics.IClientStorage;
import fr.alnetix.com.sofime.reloc.api.statistics.IDocumentTypeStorage;
import fr.alnetix.com.sofime.reloc.api.statistics.IRelocationStatusStorage;
import fr.alnetix.com.sofime.reloc.api.statistics.IStatisticsService;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;
import fr.alnetix.viewshell.api.locale.ILocaleService;

import gnu.trove.set.hash.THashSet;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

public final class StaffStatisticsData extends AbstractResource implements IAddressableService {

    public static final String ROUTE_URI = "/api/staff/statistics/*";

    public static final String ROUTE_ID = "staffStatistics";

    public StaffStatisticsData(WebActivator activator) {
        super(activator,ROUTE_URI);
    }

    @Override
    public void serviceCall(IHttpServiceCall call) throws IOException {
        if(!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD,IHttpServiceCall.HTTP_METHOD_GET)) {
            return;
        }
        // There is no Last-Modified or 304 path, so every request recomputes and sends the
        // statistics.
        call.noCache();
        // The allowed profiles, SF and CT, are passed in. A null result ends the call here with no
        // further output.
        IStaffUser user=requireStaffUser(call,EnumSet.of(IStaffUser.Profile.SF,IStaffUser.Profile.CT));
        if(null==user) {
            return;
        }
        IStatisticsService statisticsService=getActivator().getStatisticsService();
        // When the activator has no statistics service, the call gets 503 instead of failing
        // later.
        if(null==statisticsService) {
            call.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }
        if(call.isHead()) {
            setJsonContentType(call);
            call.close();
            return;
        }

        final ILocaleService ls=getActivator().getLocaleService();
        Logger log=getLogger();

        final List<IClientStorage> clientStorageStatistics;
        final List<IDocumentTypeStorage> documentTypeStorageStatistics;
        final List<IRelocationStatusStorage> relocationStatusStorageStatistics;
        // All three lists are fetched before any JSON is written, so a failure can still send a
        // plain 500 status.
        try {
            clientStorageStatistics=statisticsService.fetchClientStorageStatistics();
            documentTypeStorageStatistics=statisticsService.fetchDocumentTypeStorageStatistics();
            relocationStatusStorageStatistics=statisticsService.fetchRelocationStatusStorageStatistics();
        } catch(FetchException|RuntimeException e) {
            log.error("[{}] Failed to fetch statistics.",user.getPrincipal(),e);
            call.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        try(JsonGenerator json=createJsonGenerator(call)) {
            json.writeStartObject();
            Set<IClient> clients=new TreeSet<>();
            clients=new THashSet<>(128);
            // Hash sets gather each referenced document type once during the storage loops. They
            // are sorted later for output.
            Set<IDocumentType> types=new THashSet<>(128);
            json.writeObjectFieldStart("storage");
            json.writeArrayFieldStart("client");
            for(IClientStorage it : clientStorageStatistics) {
                IClient client=it.getClient();
                // Each row's client is added to the set, so a client that owns several sets
                // appears once in the "client" lookup.
                clients.add(client);
                json.writeStartObject();
                json.writeStringField("set",it.getName());
                json.writeNumberField("files",it.getFileCount());
                json.writeNumberField("usage",it.getFileStorageUsage());
                JsonIO.writeOptionalId(json,"client",client);
                json.writeEndObject();
            }
            json.writeEndArray();
            json.writeArrayFieldStart("documentType");
            for(IDocumentTypeStorage it : documentTypeStorageStatistics) {
                IDocumentType type=it.getDocumentType();
                // Rows without a document type are still written as storage rows; only the lookup
                // leaves them out.
                if(null!=type) {
                    types.add(type);
                }
                json.writeStartObject();
                json.writeStringField("set",it.getName());
                json.writeNumberField("files",it.getFileCount());
                json.writeNumberField("usage",it.getFileStorageUsage());
                JsonIO.writeOptionalBoolean(json,"photo",it::isPhotoType);
                JsonIO.writeOptionalId(json,"type",type);
                json.writeEndObject();
            }
            json.writeEndArray();
            json.writeArrayFieldStart("relocationStatus");
            for(IRelocationStatusStorage it : relocationStatusStorageStatistics) {
                IRelocationStatus status=it.getRelocationStatus();
                json.writeStartObject();
                json.writeStringField("set",it.getName());
                json.writeNumberField("files",it.getFileCount());
                json.writeNumberField("usage",it.getFileStorageUsage());
                JsonIO.writeOptionalId(json,"status",status);
                json.writeEndObject();
            }
            json.writeEndArray();
            json.writeEndObject();
            
            // Copying into a TreeSet puts the clients in their natural order for output. This
            // needs the IClient elements to be mutually comparable.
            clients=new TreeSet<>(clients);
            json.writeObjectFieldStart("client");
            for(IClient client : clients) {
                // Keys are decimal ids, so a storage row's "client" id can be looked up directly
                // in this object.
                json.writeObjectFieldStart(Integer.toString(client.getId(),10));
                json.writeNumberField("id",client.getId());
                json.writeStringField("name",client.getName());
                json.writeEndObject();
            }
            json.writeEndObject();

            // Document types are sorted the same way before the "documentType" lookup is written.
            types=new TreeSet<>(types);
            json.writeObjectFieldStart("documentType");
            for(IDocumentType type : types) {
                json.writeObjectFieldStart(Integer.toString(type.getId(),10));
                json.writeNumberField("id",type.getId());
                json.writeStringField("name",type.getName());
                // localeName comes from the locale service for this user and type, next to the raw
                // name.
                json.writeStringField("localeName",ls.getText(user,type));
                json.writeEndObject();
            }
            json.writeEndObject();

            json.writeEndObject();
        }
    }

}
