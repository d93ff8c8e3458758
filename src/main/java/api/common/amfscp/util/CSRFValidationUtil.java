package api.common.amfscp.util;

import com.liferay.portal.kernel.util.Validator;

import java.security.SecureRandom;
import java.util.Base64;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

/**
 * One token a session, kept in application scope so that every portlet of the module sees it.
 */
public class CSRFValidationUtil {
	private static final String TOKEN = "AMFSCP_AUTH_TOKEN";
	private static final SecureRandom RANDOM = new SecureRandom();

	// The session's token, made on first use.
	public static String authToken(PortletRequest portletRequest) {
		PortletSession session = portletRequest.getPortletSession();
		String token = (String) session.getAttribute(TOKEN, PortletSession.APPLICATION_SCOPE);
		if (token == null) {
			byte[] bytes = new byte[24];
			RANDOM.nextBytes(bytes);
			token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
			session.setAttribute(TOKEN, token, PortletSession.APPLICATION_SCOPE);
		}
		return token;
	}

	public static boolean isValidRequest(PortletRequest portletRequest, String token) {
		return Validator.isNotNull(token)
			&& token.equals(portletRequest.getPortletSession().getAttribute(TOKEN, PortletSession.APPLICATION_SCOPE));
	}
}
