/*
 * Looks up statuses either one at a time by a string id, or as the list that applies to a ticket
 * and an expatriate id. Each IStatus is then queried with a ticket for its messages, contact and
 * report.
 */
package fr.alnetix.com.sofime.reloc.api.status;

import fr.alnetix.viewshell.api.auth.ITicket;

import java.util.List;

public interface IStatusService {

    /**
     * Fixed keys for the status areas. Their spelling styles differ (camelCase, underscores, a
     * leading capital), so match them exactly, character for character.
     */
    public static final String HOUSING = "housing";
    public static final String DELEGATION = "delegation";
    public static final String MOVING = "moving";
    public static final String IMMIGRATION = "immigration";
    public static final String IMMIGRATION_FAMILY = "immigrationFamily";
    public static final String INSTALLATION = "installation";
    public static final String DISCOVERY = "discovery";
    public static final String MOBILI_PASS = "mobiliPass";
    public static final String BANK = "bank";
    public static final String DEPARTURE = "departure";
    public static final String SOCIAL_SEC_FAMILY = "FamilySocialSec";
    public static final String SOCIAL_SEC = "ExpatSocialSec";
    public static final String SCHOOL = "school";
    public static final String TEMP_HOUSING = "tempHousing";
    public static final String TAX_ID = "tax_id";
    public static final String LICENCE_SWAP = "licence_swap";
    public static final String FURNITURE = "furniture";
    public static final String SCHOOL_REGISTRATION = "schoolRegistration";


    public IStatus getStatus(String id);

    public List<IStatus> getStatusServicesFor(ITicket ticket, Integer expatId);
}
