/*
 * Declares the tracking contract: create, update, delete and read events for documents, each tied
 * to the caller's ticket, plus per-staff-user queries on documents and a hook that records expat
 * updates with their home settlement.
 */
package fr.alnetix.com.sofime.reloc.api.tracking;

import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.staff.IHomeSettle;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.auth.IUser;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

public interface ITrackingService {

    void trackCreateDocument(ITicket ticket, int documentType, String documentName);

    void trackUpdateDocument(ITicket ticket, int documentType, String documentName);

    void trackDeleteDocument(ITicket ticket, int documentType, String documentName);

    void trackReadBinaryDocument(ITicket ticket, String expatName, int documentType);

    /**
     * Takes a Trove primitive int set, so one call can record reads across several expats.
     */
    void trackReadDocument(ITicket ticket, TIntSet expatIds);

    int notifyExpatWithNewDocument(IStaffUser staffUser);

    /**
     * Results come back as a Trove primitive int-to-int map.
     */
    TIntIntMap getUncheckedDocumentFor(IStaffUser staffUser);

    void trackUpdateExpat(IUser iUser, int iIdentity, String iName, IHomeSettle homeSettle);
}
