/*
 * Writes audit rows straight into amfscp_audittrail with JDBC. The acting user comes from the
 * request's theme display.
 */
package svc.amfscp.audittrail.service;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import java.sql.Timestamp;

import javax.portlet.PortletRequest;

import svc.amfscp.util.JdbcUtil;

public class AuditTrailLocalServiceUtil {

	// One row a call: the signed-in user, what was acted on (as JSON) and the action.
	public static void saveAuditTrail(PortletRequest portletRequest, String className, String description,
			Object object, String action) {
		// Relies on the THEME_DISPLAY attribute that the portal puts on portlet requests. Without
		// it, the getUserId and getUser calls below fail on null.
		ThemeDisplay themeDisplay = (ThemeDisplay) portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
		// The id comes from the portal counter named after this class, so ids keep rising across
		// calls. The object is stored as loose JSON, and createdate is the server's current time.
		JdbcUtil.update(
			"INSERT INTO amfscp_audittrail (audittrailid, userid, username, classname, description, objectjson, action, createdate) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
			CounterLocalServiceUtil.increment(AuditTrailLocalServiceUtil.class.getName()), themeDisplay.getUserId(),
			themeDisplay.getUser().getScreenName(), className, description, JSONFactoryUtil.looseSerialize(object), action,
			new Timestamp(System.currentTimeMillis()));
	}
}
