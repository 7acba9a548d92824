/*
 * Family member with a social security number, as held in IExpatriateDetail.getFamilyMembers.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

public interface IFamilyMemberDetail extends IFamilyMember {
	String getSocialSecurityNumber();
}
