/*
 * Generic family row plus a social security number, apart from IFamilyMemberDetail's getter of the
 * same name.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

public interface IFamilyMemberSocialSecurity
    extends IFamilyMemberGeneric
{
    String getSocialSecurityNumber();
}
