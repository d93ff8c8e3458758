/*
 * Runs before each action of the edit portlet and works out three checks. It then passes the
 * request on, wrapped so that reading one of those three parameter names gives the check's result
 * instead of anything the client submitted.
 */
package web.amfscp.myaccount.filter;

import api.common.amfscp.util.CSRFValidationUtil;

import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.filter.ActionFilter;
import javax.portlet.filter.ActionRequestWrapper;
import javax.portlet.filter.FilterChain;
import javax.portlet.filter.FilterConfig;
import javax.portlet.filter.PortletFilter;

import org.osgi.service.component.annotations.Component;

/**
 * Sets the checks that EditAccountAction reads as the action parameters isAuthorized (signed in,
 * not a guest), validCSRF (the submitted authToken is the session's) and xssPass (no submitted
 * value carries markup).
 */
@Component(immediate = true, property = "javax.portlet.name=web_amfscp_myaccount_AmfscpMyAccountEditPortlet",
		service = PortletFilter.class)
public class EditAccountActionFilter implements ActionFilter {
	/**
	 * Matches "<" followed by optional whitespace and then a letter, "/", "!" or "?". So
	 * "<script>" and "< b" match, while "1 <2" does not.
	 */
	private static final Pattern MARKUP = Pattern.compile("<\\s*[a-zA-Z/!?]");

	@Override
	public void doFilter(ActionRequest actionRequest, ActionResponse actionResponse, FilterChain chain)
			throws IOException, PortletException {
		ThemeDisplay td = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		// A missing theme display counts as not authorized.
		boolean isAuthorized = td != null && td.isSignedIn() && !td.getUser().isGuestUser();
		// A missing authToken parameter gives false, because Validator.isNotNull rejects null.
		boolean validCSRF = CSRFValidationUtil.isValidRequest(actionRequest, actionRequest.getParameter("authToken"));
		// Scans every value of every parameter and skips null values. A single match fails the
		// whole request.
		boolean xssPass = actionRequest.getParameterMap().values().stream().flatMap(Arrays::stream)
			.noneMatch(value -> value != null && MARKUP.matcher(value).find());
		Map<String, String> checks = Map.of("isAuthorized", String.valueOf(isAuthorized), "validCSRF",
			String.valueOf(validCSRF), "xssPass", String.valueOf(xssPass));

		// Only getParameter is overridden. getParameterMap and getParameterValues still show what
		// was submitted, while getParameter for the three check names always returns "true" or
		// "false".
		chain.doFilter(new ActionRequestWrapper(actionRequest) {
			@Override
			public String getParameter(String name) {
				return checks.containsKey(name) ? checks.get(name) : super.getParameter(name);
			}
		}, actionResponse);
	}

	/**
	 * There is nothing to configure, and the filter keeps no state between requests.
	 */
	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void destroy() {
	}
}
