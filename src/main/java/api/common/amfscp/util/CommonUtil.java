package api.common.amfscp.util;

import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;

import javax.portlet.PortletRequest;

public class CommonUtil {

	// Each key becomes a session message, shown on the portlet's next render.
	public static void successMessage(PortletRequest portletRequest, String[] keys) {
		for (String key : keys) {
			SessionMessages.add(portletRequest, key);
		}
	}

	// Each key becomes a session error, shown on the portlet's next render.
	public static void errorMessage(PortletRequest portletRequest, String[] keys) {
		for (String key : keys) {
			SessionErrors.add(portletRequest, key);
		}
	}
}
