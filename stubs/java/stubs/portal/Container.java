/*
 * Stand-in for the Liferay portlet container, not part of the module: serves the module's two
 * pages at their friendly URLs and runs the portlet lifecycles from p_p_id and p_p_lifecycle as
 * the portal does (namespaced parameters, portlet filters, session, messages, uploads, JSPs).
 */
package stubs.portal;

import com.liferay.mail.kernel.model.MailMessage;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.LiferayPortletConfig;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.*;

import javax.portlet.*;
import javax.portlet.filter.ActionFilter;
import javax.portlet.filter.FilterChain;
import javax.portlet.filter.PortletFilter;
import javax.portlet.filter.PortletRequestWrapper;
import javax.servlet.http.*;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.wiring.BundleWiring;

public class Container extends HttpServlet {
	static final Map<String, String> PAGES = Map.of("/group/guest/", "web_amfscp_myaccount_AmfscpMyAccountPortlet",
		"/group/guest/edit-account", "web_amfscp_myaccount_AmfscpMyAccountEditPortlet");
	private final BundleContext context;
	private final Services services;
	private final Map<String, Portlet> portlets = new HashMap<>();
	private final Map<String, PortletConfig> configs = new HashMap<>();

	public Container(BundleContext context, Services services) {
		this.context = context;
		this.services = services;
	}

	/** One portlet call: its servlet request, its own parameters and what it gives back. */
	static class Call {
		HttpServletRequest servletRequest, portletServletRequest;
		HttpServletResponse servletResponse;
		String portletName, namespace, phase, page, redirect;
		Map<String, String[]> parameters = new LinkedHashMap<>(), renderParameters = new LinkedHashMap<>();
		PortletRequest request;
		PrintWriter writer;
	}

	static Call call(PortletRequest request) {
		while (request instanceof PortletRequestWrapper) {
			request = ((PortletRequestWrapper) request).getRequest();
		}
		return (Call) Fake.properties(request).get("stand-in.call");
	}

	interface Step {
		void run() throws Exception;
	}

	@Override
	protected synchronized void service(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
		req.setCharacterEncoding("UTF-8");
		resp.setCharacterEncoding("UTF-8");
		String path = req.getRequestURI(), portletName = PAGES.get(path);
		byte[] portrait = path.equals("/image/user_portrait") ? services.portraits.get(Long.valueOf(req.getParameter("img_id"))) : null;
		if (portrait != null) {
			resp.getOutputStream().write(portrait);
			return;
		}
		if (path.equals("/stand-in/mail")) {
			for (MailMessage mail : services.outbox) {
				resp.getWriter().print("<p>To: " + Arrays.toString(mail.getTo()).replace("<", "&lt;") + "<br>Subject: " + mail.getSubject()
					+ "</p>" + mail.getBody() + "<hr>");
			}
			return;
		}
		if (portletName == null) {
			resp.sendError(404, "Not a page of this module");
			return;
		}
		try {
			HttpSession session = req.getSession();
			if (req.getParameter("user") != null) {
				session.setAttribute("stand-in.user", req.getParameter("user"));
			}
			User user = services.users.get(Objects.requireNonNullElse((String) session.getAttribute("stand-in.user"), "demo"));
			ThemeDisplay themeDisplay = new ThemeDisplay();
			themeDisplay.setCompany(Fake.bean(Company.class, "companyId", Services.COMPANY_ID));
			themeDisplay.setUser(user);
			themeDisplay.setSignedIn(!user.isGuestUser());
			themeDisplay.setLocale(user.getLocale());
			themeDisplay.setLanguageId(user.getLanguageId());
			themeDisplay.setScopeGroupId(Services.GROUP_ID);
			themeDisplay.setSiteGroupId(Services.GROUP_ID);
			// The page layout id is fixed at 7 in this stub, whereas in Liferay it is the plid of
			// the page being shown.
			themeDisplay.setPlid(7);
			themeDisplay.setPathFriendlyURLPrivateGroup("/group");
			themeDisplay.setPathFriendlyURLPublic("/web");
			req.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);

			String lifecycle = portletName.equals(req.getParameter("p_p_id")) ? req.getParameter("p_p_lifecycle") : "0";
			Portlet portlet = portlet(portletName);
			if ("2".equals(lifecycle)) {
				Call call = call(req, resp, portletName, PortletRequest.RESOURCE_PHASE, path);
				call.writer = resp.getWriter();
				// serveResource here, and render below, are called directly without the
				// ResourceFilter or RenderFilter chain that a portlet container applies. Only
				// action requests pass through portlet filters in this stub.
				inBundle(() -> ((ResourceServingPortlet) portlet).serveResource((ResourceRequest) call.request, response(call, ResourceResponse.class)));
			} else if ("1".equals(lifecycle)) {
				Call call = call(req, resp, portletName, PortletRequest.ACTION_PHASE, path);
				inBundle(() -> chain(portletName).doFilter((ActionRequest) call.request, response(call, ActionResponse.class)));
				resp.sendRedirect(call.redirect != null && !call.redirect.isEmpty() ? call.redirect
					: url(call, PortletRequest.RENDER_PHASE, null, call.renderParameters));
			} else {
				Call call = call(req, resp, portletName, PortletRequest.RENDER_PHASE, path);
				if (lifecycle == null) {
					call.parameters.clear();
				}
				StringWriter out = new StringWriter();
				call.writer = new PrintWriter(out);
				inBundle(() -> portlet.render((RenderRequest) call.request, response(call, RenderResponse.class)));
				SessionMessages.clear(call.request);
				SessionErrors.clear(call.request);
				resp.setContentType("text/html;charset=UTF-8");
				resp.getWriter().print("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><link rel=\"stylesheet\" href=\"/css/main.css\"></head>"
					+ "<body><nav>Stand-in portal, signed in as " + user.getScreenName() + " | <a href=\"/group/guest/\">My Account</a> | "
					+ "<a href=\"/group/guest/edit-account\">Edit</a> | <a href=\"/stand-in/mail\">Mail</a></nav>\n" + out + "</body></html>");
			}
		} catch (Exception e) {
			e.printStackTrace();
			resp.sendError(500, String.valueOf(e));
		}
	}

	private Call call(HttpServletRequest req, HttpServletResponse resp, String portletName, String phase, String page) {
		Call call = new Call();
		call.servletRequest = req;
		call.servletResponse = resp;
		call.portletName = portletName;
		call.namespace = "_" + portletName + "_";
		call.phase = phase;
		call.page = page;
		req.getParameterMap().forEach((name, values) -> {
			if (name.startsWith(call.namespace)) {
				call.parameters.put(name.substring(call.namespace.length()), values);
			}
		});
		// The servlet request as the portlet sees it: its own parameters, without the namespace.
		call.portletServletRequest = new HttpServletRequestWrapper(req) {
			@Override
			public String[] getParameterValues(String name) {
				return call.parameters.get(name);
			}
		};
		req.setAttribute(PortletRequest.LIFECYCLE_PHASE, phase);
		req.setAttribute("javax.portlet.config", configs.get(portletName));
		Class<?> type = phase.equals(PortletRequest.ACTION_PHASE) ? ActionRequest.class
			: phase.equals(PortletRequest.RESOURCE_PHASE) ? ResourceRequest.class : RenderRequest.class;
		call.request = (PortletRequest) Fake.of(type, new HashMap<>(Map.of("stand-in.call", call)), (m, a) -> {
			switch (m.getName()) {
				case "getParameter": return call.parameters.containsKey(a[0]) ? call.parameters.get(a[0])[0] : null;
				case "getParameterValues": return call.parameters.get(a[0]);
				// The live parameter map is handed out, so the portlet can change it, whereas the
				// portlet API returns an immutable map.
				case "getParameterMap": return call.parameters;
				case "getAttribute": return req.getAttribute((String) a[0]);
				case "setAttribute": req.setAttribute((String) a[0], a[1]); return null;
				case "getPortletSession": return session(call, req.getSession());
				case "getContextPath": return req.getContextPath();
				case "getLocale": return ((ThemeDisplay) req.getAttribute(WebKeys.THEME_DISPLAY)).getLocale();
				case "getLocales": return Collections.enumeration(List.of(call.request.getLocale()));
				case "getResourceID": return req.getParameter("p_p_resource_id");
				case "getPortletName": return portletName;
				case "getHttpServletRequest": return call.portletServletRequest;
				// Mode and window state are fixed at VIEW and NORMAL whatever the URL asks for,
				// whereas Liferay reads them from p_p_mode and p_p_state.
				case "getPortletMode": return PortletMode.VIEW;
				case "getWindowState": return WindowState.NORMAL;
			}
			return Fake.PASS;
		}, LiferayPortletRequest.class);
		return call;
	}

	private <T> T response(Call call, Class<T> type) {
		return Fake.of(type, (m, a) -> {
			switch (m.getName()) {
				case "getNamespace": return call.namespace;
				case "getWriter": return call.writer;
				case "createActionURL": return portletURL(call, PortletRequest.ACTION_PHASE, ActionURL.class, PortletURL.class);
				case "createRenderURL": return portletURL(call, PortletRequest.RENDER_PHASE, RenderURL.class, PortletURL.class);
				case "createResourceURL": return portletURL(call, PortletRequest.RESOURCE_PHASE, ResourceURL.class);
				case "sendRedirect": call.redirect = (String) a[0]; return null;
				case "getRenderParameters": return parameters(MutableRenderParameters.class, call.renderParameters);
			}
			return Fake.PASS;
		});
	}

	private Object portletURL(Call call, String phase, Class<?> type, Class<?>... more) {
		Map<String, String[]> parameters = new LinkedHashMap<>();
		Map<String, Object> properties = new HashMap<>();
		return Fake.of(type, properties, (m, a) -> {
			switch (m.getName()) {
				case "getRenderParameters": return parameters(MutableRenderParameters.class, parameters);
				case "getActionParameters": return parameters(MutableActionParameters.class, parameters);
				case "toString": return url(call, phase, (String) properties.get("resourceID"), parameters);
			}
			return Fake.PASS;
		}, more);
	}

	private static String url(Call call, String phase, String resourceId, Map<String, String[]> parameters) {
		StringBuilder url = new StringBuilder(call.page + "?p_p_id=" + call.portletName + "&p_p_lifecycle="
			+ List.of(PortletRequest.RENDER_PHASE, PortletRequest.ACTION_PHASE, PortletRequest.RESOURCE_PHASE).indexOf(phase));
		if (resourceId != null) {
			url.append("&p_p_resource_id=").append(URLEncoder.encode(resourceId, java.nio.charset.StandardCharsets.UTF_8));
		}
		parameters.forEach((name, values) -> {
			for (String value : values) {
				url.append('&').append(call.namespace).append(name).append('=').append(URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8));
			}
		});
		return url.toString();
	}

	private static Object parameters(Class<?> type, Map<String, String[]> map) {
		return Fake.of(type, (m, a) -> {
			switch (m.getName()) {
				case "getValue": return map.containsKey(a[0]) ? map.get(a[0])[0] : null;
				case "getValues": return map.get(a[0]);
				case "getNames": return map.keySet();
				case "setValue": map.put((String) a[0], new String[] {(String) a[1]}); return null;
				case "setValues": map.put((String) a[0], (String[]) a[1]); return null;
			}
			return Fake.PASS;
		});
	}

	private static PortletSession session(Call call, HttpSession session) {
		return Fake.of(PortletSession.class, (m, a) -> {
			// Only getAttribute and setAttribute reach the HTTP session. removeAttribute,
			// getAttributeNames, invalidate and the rest do nothing or return a default here,
			// unlike a real PortletSession.
			boolean application = a.length > 0 && m.getParameterTypes()[a.length - 1] == int.class && (int) a[a.length - 1] == PortletSession.APPLICATION_SCOPE;
			String key = a.length == 0 || application ? (String) (a.length == 0 ? null : a[0]) : "javax.portlet.p." + call.portletName + "?" + a[0];
			switch (m.getName()) {
				case "getAttribute": return session.getAttribute(key);
				case "setAttribute": session.setAttribute(key, a[1]); return null;
			}
			return Fake.PASS;
		});
	}

	// The action filters registered for the portlet, then the portlet itself.
	private FilterChain chain(String portletName) throws Exception {
		List<ActionFilter> filters = new ArrayList<>();
		for (ServiceReference<PortletFilter> ref : context.getServiceReferences(PortletFilter.class, "(javax.portlet.name=" + portletName + ")")) {
			PortletFilter filter = context.getService(ref);
			if (filter instanceof ActionFilter) {
				filters.add((ActionFilter) filter);
			}
		}
		return chain(portletName, filters, 0);
	}

	private FilterChain chain(String portletName, List<ActionFilter> filters, int index) {
		return Fake.of(FilterChain.class, (m, a) -> {
			if (index < filters.size()) {
				filters.get(index).doFilter((ActionRequest) a[0], (ActionResponse) a[1], chain(portletName, filters, index + 1));
			} else {
				portlets.get(portletName).processAction((ActionRequest) a[0], (ActionResponse) a[1]);
			}
			return null;
		});
	}

	private Portlet portlet(String portletName) throws Exception {
		if (!portlets.containsKey(portletName)) {
			ServiceReference<Portlet> ref = context.getServiceReferences(Portlet.class, "(javax.portlet.name=" + portletName + ")").iterator().next();
			PortletContext portletContext = Fake.of(PortletContext.class, (m, a) -> {
				switch (m.getName()) {
					case "getRequestDispatcher": return dispatcher((String) a[0]);
					case "getResourcePaths": return getServletContext().getResourcePaths((String) a[0]);
					case "getPortletContextName": return "amfscp-myaccount";
				}
				return Fake.PASS;
			});
			PortletConfig config = Fake.of(LiferayPortletConfig.class, new HashMap<>(Map.of("portletName", portletName, "portletId", portletName,
				"portletContext", portletContext)), (m, a) -> {
				switch (m.getName()) {
					case "getInitParameter": return ref.getProperty("javax.portlet.init-param." + a[0]);
					case "getResourceBundle":
						return ResourceBundle.getBundle("content.Language", (Locale) a[0], ref.getBundle().adapt(BundleWiring.class).getClassLoader());
					// Init parameter names come back empty even where getInitParameter finds a
					// value, and no public render parameters are declared, whereas a real
					// PortletConfig lists the portlet's configured names.
					case "getInitParameterNames": case "getPublicRenderParameterNames": return Collections.emptyEnumeration();
				}
				return Fake.PASS;
			});
			Portlet portlet = context.getService(ref);
			inBundle(() -> portlet.init(config));
			portlets.put(portletName, portlet);
			configs.put(portletName, config);
		}
		return portlets.get(portletName);
	}

	// Includes a JSP of the bundle, with the portlet objects that defineObjects reads.
	private PortletRequestDispatcher dispatcher(String path) {
		return Fake.of(PortletRequestDispatcher.class, (m, a) -> {
			Call call = call((PortletRequest) a[0]);
			call.servletRequest.setAttribute("javax.portlet.request", a[0]);
			call.servletRequest.setAttribute("javax.portlet.response", a[1]);
			getServletContext().getRequestDispatcher(path).include(call.servletRequest, new HttpServletResponseWrapper(call.servletResponse) {
				@Override
				public PrintWriter getWriter() {
					return call.writer;
				}
			});
			return null;
		});
	}

	private static void inBundle(Step step) throws Exception {
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		thread.setContextClassLoader(StandInPortal.bundle.adapt(BundleWiring.class).getClassLoader());
		try {
			step.run();
		} finally {
			thread.setContextClassLoader(loader);
		}
	}
}
