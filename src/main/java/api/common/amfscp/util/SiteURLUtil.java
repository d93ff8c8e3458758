package api.common.amfscp.util;

import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import javax.portlet.PortletRequest;

public class SiteURLUtil {

	// The private group path ("/group") or the public path ("/web"), then the site's friendly URL.
	public static String getBasePath(PortletRequest portletRequest, boolean isPrivate) {
		ThemeDisplay td = (ThemeDisplay) portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
		String path = isPrivate ? td.getPathFriendlyURLPrivateGroup() : td.getPathFriendlyURLPublic();
		return path + td.getSiteGroup().getFriendlyURL();
	}
}
