package api.impl.amfscp;

import api.impl.amfscp.enums.ChangeDataTypeEnum;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;

/**
 * Salesforce cases, at the portal property amfscp.salesforce.url.
 */
public class SalesforceImplApiUtil {
	private static final String URL = "amfscp.salesforce.url";

	// Opens a case for the policy; its "status" is "00" when the case is taken.
	public static JSONObject changeData(ChangeDataTypeEnum type, String policyNo, String priority, String caseType,
			String oldValue, String newValue) throws Exception {
		return ApiClient.post(URL, "/cases", JSONFactoryUtil.createJSONObject().put("type", type.name())
			.put("policyNo", policyNo).put("priority", priority).put("caseType", caseType)
			.put("oldValue", oldValue).put("newValue", newValue));
	}
}
