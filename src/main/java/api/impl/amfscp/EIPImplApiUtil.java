package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;

/**
 * The EIP integration platform, at the portal property amfscp.eip.url: policy details and text
 * messages.
 */
public class EIPImplApiUtil {
	private static final String URL = "amfscp.eip.url";

	// Answers {"Body": {"IcAx_AXAAsiaCustomer_Type": {"hasPolicyAccount": [{"isAssociatedWithLifeInsuranceProduct": [{"planCd": ...}]}]}}}
	public static JSONObject getPolicyDetails(String policyNo) throws Exception {
		return ApiClient.post(URL, "/policy-details", JSONFactoryUtil.createJSONObject().put("policyNo", policyNo));
	}

	public static JSONObject sendCommunicationMessage(String phoneNumber, String message) throws Exception {
		return ApiClient.post(URL, "/communication-messages",
			JSONFactoryUtil.createJSONObject().put("phoneNumber", phoneNumber).put("message", message));
	}
}
