/*
 * Holds one policy number, as LoyaltyLocalServiceUtil reads it from amfscp_policy.
 */
package svc.amfscp.loyalty.dto;

public class PolicyDto {
	private String policyNumber;

	public PolicyDto(String policyNumber) {
		this.policyNumber = policyNumber;
	}

	public String getPolicyNumber() {
		return policyNumber;
	}
}
