package svc.amfscp.otp.model;

/**
 * A one-time code sent to the user, a row of amfscp_otpconfirmation.
 */
public class OtpConfirmation {
	private long otpId;
	private String otpCode;

	public OtpConfirmation(long otpId, String otpCode) {
		this.otpId = otpId;
		this.otpCode = otpCode;
	}

	public long getOtpId() {
		return otpId;
	}

	public long getPrimaryKey() {
		return otpId;
	}

	public String getOtpCode() {
		return otpCode;
	}
}
