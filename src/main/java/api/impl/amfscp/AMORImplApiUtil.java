/*
 * Sends customer-account changes to AMOR. Each method posts a body of the user name plus the new
 * value to its own path under the configured base URL, and returns ApiClient's parsed answer,
 * which carries a refusal as JSON instead of throwing.
 */
package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;

/**
 * The AMOR customer accounts, at the portal property amfscp.amor.url.
 */
public class AMORImplApiUtil {
	private static final String URL = "amfscp.amor.url";

	public static JSONObject changeEmail(String userName, String email) throws Exception {
		return ApiClient.post(URL, "/customers/email",
			JSONFactoryUtil.createJSONObject().put("userName", userName).put("email", email));
	}

	public static JSONObject changePhoneNumber(String userName, String phoneNumber) throws Exception {
		return ApiClient.post(URL, "/customers/phone",
			JSONFactoryUtil.createJSONObject().put("userName", userName).put("phoneNumber", phoneNumber));
	}
}
