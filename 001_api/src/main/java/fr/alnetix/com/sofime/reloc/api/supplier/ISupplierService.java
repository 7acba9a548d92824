/*
 * Dictionary access for supplier types, suppliers and supplier contacts. Reads come in three
 * forms: get by int id, find with a Predicate for a single result, or list with a Predicate for a
 * List result. Writes take the acting IStaffUser and report storage failures as
 * ItemStoreException.
 */
package fr.alnetix.com.sofime.reloc.api.supplier;

import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.viewshell.api.data.ItemStoreException;

import java.util.List;
import java.util.function.Predicate;

public interface ISupplierService {

    /**
     * {@link ISupplierType} queries.
     */
    ISupplierType                   getSupplierType(int id);
    ISupplierType                   findSupplierType(Predicate<ISupplierType> predicate);
    List<ISupplierType>             listSupplierTypes(Predicate<ISupplierType> predicate);

    /**
     * {@link ISupplier} & {@link ISupplierContact} queries.
     */
    ISupplier                       getSupplier(int id);
    ISupplierContact                getSupplierContact(int id);
    ISupplier                       findSupplier(Predicate<ISupplier> predicate);
    List<ISupplier>                 listSuppliers(Predicate<ISupplier> predicate);
    List<ISupplierContact>          listSuppliersContacts(Predicate<ISupplierContact> predicate);

    long                            getSuppliersLastModified();

    /**
     * The flag parameters are plain ints in a fixed order that differs from createSupplierContact,
     * so a swapped argument still compiles. The contact is given as an int while the supplier is
     * passed as an object.
     */
    void                            updateSupplierContact(IStaffUser user, int contact, ISupplier supplier, String name, String tel, String email, String remark, int flagFurniture, int flagNofurniture, int flagVisal,
                                                          int flagGarantme, int flagJobtrial, int flagParisCenter, int flagParisNorth, int flagParisSouth, int flagSuburbWest)
                                                          throws ItemStoreException;

    /**
     * Takes a different set of flags from updateSupplierContact (Paris areas, suburbs, elementary)
     * and returns the new contact.
     */
    ISupplierContact                createSupplierContact(IStaffUser user, ISupplier supplier, String name, String tel, String email, String remark, int parisCenter, int parisNorth, int parisSouth,
                                                          int parisWest, int parisEast, int suburbWest, int neuillyBoulogne, int parisOthersuburbs,
                                                          int flagElementary) throws ItemStoreException;

    ISupplier addSupplier(IStaffUser user, String name, int type) throws ItemStoreException;

}
