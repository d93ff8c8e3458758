/*
 * Holds the outcome of a verification. It is Serializable because it is stored as a portlet
 * session attribute.
 */
package web.amfscp.verification.dto;

import java.io.Serializable;

public class VerificationDto implements Serializable {
	private boolean verified;
	private boolean customerGuest;

	public VerificationDto(boolean verified, boolean customerGuest) {
		this.verified = verified;
		this.customerGuest = customerGuest;
	}

	public boolean isVerified() {
		return verified;
	}

	public boolean isCustomerGuest() {
		return customerGuest;
	}
}
