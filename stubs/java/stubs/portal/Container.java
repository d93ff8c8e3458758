/*
 * Stand-in for the Liferay portlet container, not part of the module: serves the two pages of the
 * module at their friendly URLs and runs the portlet lifecycles from p_p_id and p_p_lifecycle with
 * namespaced parameters, the registered portlet filters, the portlet session, session messages,
 * uploads and JSP includes, as the portal does.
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

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.ActionURL;
import javax.portlet.MutableActionParameters;
import javax.portlet.MutableRenderParameters;
import javax.portlet.MutableResourceParameters;
import javax.portlet.Portlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletRequest;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.PortletSession;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.RenderURL;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.ResourceServingPortlet;
import javax.portlet.ResourceURL;
import javax.portlet.WindowState;
import javax.portlet.filter.ActionFilter;
import javax.portlet.filter.FilterChain;
import javax.portlet.filter.PortletFilter;
import javax.portlet.filter.PortletRequestWrapper;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.wiring.BundleWiring;

public class Container extends HttpServlet {
	public static final String MY_ACCOUNT = "web_amfscp_myaccount_AmfscpMyAccountPortlet";
	public static final String EDIT = "web_amfscp_myaccount_AmfscpMyAccountEditPortlet";
	static final Map<String, String> PAGES = Map.of("/group/guest", MY_ACCOUNT, "/group/guest/", MY_ACCOUNT,
		"/group/guest/edit-account", EDIT);
	static final long PLID = 7;

	private final BundleContext context;
	private final Services services;
	private final Map<String, Object[]> portlets = new ConcurrentHashMap<>();

	public Container(BundleContext context, Services services) {
		this.context = context;
		this.services = services;
	}

	/** One portlet call: the servlet request it came from, its parameters and what it gives back. */
	static class Call {
		HttpServletRequest servletRequest;
		HttpServletRequest portletServletRequest;
		HttpServletResponse servletResponse;
		String portletName, namespace, phase, page;
		Map<String, String[]> parameters = new LinkedHashMap<>();
		Map<String, String[]> renderParameters = new LinkedHashMap<>();
		PortletRequest request;
		PrintWriter writer;
		String redirect;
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
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		req.setCharacterEncoding("UTF-8");
		resp.setCharacterEncoding("UTF-8");
		String path = req.getRequestURI();
		if (path.equals("/image/user_portrait")) {
			byte[] image = services.portraits.get(Long.valueOf(req.getParameter("img_id")));
			if (image == null) {
				resp.sendError(404);
				return;
			}
			resp.setContentType("image/jpeg");
			resp.getOutputStream().write(image);
			return;
		}
		if (path.equals("/stand-in/mail")) {
			// The mail outbox, newest last.
			resp.setContentType("text/html;charset=UTF-8");
			for (MailMessage mail : services.outbox) {
				resp.getWriter().print("<article><p>To: " + Arrays.toString(mail.getTo()).replace("<", "&lt;") + "<br>From: "
					+ mail.getFrom() + "<br>Subject: " + mail.getSubject() + "</p>" + mail.getBody() + "</article><hr>");
			}
			return;
		}
		String portletName = PAGES.get(path);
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
			themeDisplay.setCompany(Fake.of(Company.class, new LinkedHashMap<>(Map.of("companyId", Services.COMPANY_ID)), (m, a) -> Fake.PASS));
			themeDisplay.setUser(user);
			themeDisplay.setRealUser(user);
			themeDisplay.setSignedIn(!user.isGuestUser());
			themeDisplay.setLocale(user.getLocale());
			themeDisplay.setLanguageId(user.getLanguageId());
			themeDisplay.setTimeZone(user.getTimeZone());
			themeDisplay.setScopeGroupId(Services.GROUP_ID);
			themeDisplay.setSiteGroupId(Services.GROUP_ID);
			themeDisplay.setPlid(PLID);
			themeDisplay.setPathFriendlyURLPrivateGroup("/group");
			themeDisplay.setPathFriendlyURLPublic("/web");
			req.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);

			String lifecycle = portletName.equals(req.getParameter("p_p_id")) ? req.getParameter("p_p_lifecycle") : "0";
			if ("2".equals(lifecycle)) {
				Call call = call(req, resp, portletName, PortletRequest.RESOURCE_PHASE, path);
				call.writer = resp.getWriter();
				Portlet portlet = portlet(portletName);
				inBundle(() -> ((ResourceServingPortlet) portlet).serveResource((ResourceRequest) call.request,
					response(call, ResourceResponse.class)));
			} else if ("1".equals(lifecycle)) {
				Call call = call(req, resp, portletName, PortletRequest.ACTION_PHASE, path);
				ActionResponse response = response(call, ActionResponse.class);
				inBundle(() -> chain(portletName, 0).doFilter((ActionRequest) call.request, response));
				resp.sendRedirect(call.redirect != null && !call.redirect.isEmpty() ? call.redirect
					: url(call, PortletRequest.RENDER_PHASE, null, call.renderParameters));
			} else {
				Call call = call(req, resp, portletName, PortletRequest.RENDER_PHASE, path);
				if (!portletName.equals(req.getParameter("p_p_id"))) {
					call.parameters.clear();
				}
				StringWriter out = new StringWriter();
				call.writer = new PrintWriter(out);
				Portlet portlet = portlet(portletName);
				inBundle(() -> portlet.render((RenderRequest) call.request, response(call, RenderResponse.class)));
				SessionMessages.clear(call.request);
				SessionErrors.clear(call.request);
				call.writer.flush();
				resp.setContentType("text/html;charset=UTF-8");
				resp.getWriter().print("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + portletName + "</title>"
					+ "<link rel=\"stylesheet\" href=\"/css/main.css\"></head><body>\n<nav>Stand-in portal, signed in as "
					+ user.getScreenName() + " | <a href=\"/group/guest/\">My Account</a> | <a href=\"/group/guest/edit-account\">Edit</a></nav>\n"
					+ "<section id=\"p_p_id" + call.namespace + "\">\n" + out + "\n</section></body></html>");
			}
		} catch (Exception e) {
			e.printStackTrace();
			resp.sendError(500, String.valueOf(e));
		}
	}

	private Call call(HttpServletRequest req, HttpServletResponse resp, String portletName, String phase, String page)
			throws Exception {
		portlet(portletName);
		req.setAttribute("javax.portlet.config", portlets.get(portletName)[1]);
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
			public String getParameter(String name) {
				return call.parameters.containsKey(name) ? call.parameters.get(name)[0] : null;
			}

			@Override
			public String[] getParameterValues(String name) {
				return call.parameters.get(name);
			}

			@Override
			public Map<String, String[]> getParameterMap() {
				return Collections.unmodifiableMap(call.parameters);
			}

			@Override
			public Enumeration<String> getParameterNames() {
				return Collections.enumeration(call.parameters.keySet());
			}
		};
		req.setAttribute(PortletRequest.LIFECYCLE_PHASE, phase);
		Class<?> type = phase.equals(PortletRequest.ACTION_PHASE) ? ActionRequest.class
			: phase.equals(PortletRequest.RESOURCE_PHASE) ? ResourceRequest.class : RenderRequest.class;
		call.request = (PortletRequest) Fake.of(type, new LinkedHashMap<>(Map.of("stand-in.call", call)),
			(m, a) -> request(call, m, a), LiferayPortletRequest.class);
		return call;
	}

	private Object request(Call call, Method m, Object[] a) throws Exception {
		HttpServletRequest req = call.servletRequest;
		ThemeDisplay themeDisplay = (ThemeDisplay) req.getAttribute(WebKeys.THEME_DISPLAY);
		switch (m.getName()) {
			case "getParameter": return call.parameters.containsKey(a[0]) ? call.parameters.get(a[0])[0] : null;
			case "getParameterValues": return call.parameters.get(a[0]);
			case "getParameterMap": return Collections.unmodifiableMap(call.parameters);
			case "getParameterNames": return Collections.enumeration(call.parameters.keySet());
			case "getRenderParameters": case "getActionParameters": case "getResourceParameters":
				return parameters(m.getReturnType(), call.parameters);
			case "getAttribute": return req.getAttribute((String) a[0]);
			case "setAttribute": req.setAttribute((String) a[0], a[1]); return null;
			case "removeAttribute": req.removeAttribute((String) a[0]); return null;
			case "getAttributeNames": return req.getAttributeNames();
			case "getPortletSession": return session(call, req.getSession());
			case "getContextPath": return req.getContextPath();
			case "getLocale": return themeDisplay.getLocale();
			case "getLocales": return Collections.enumeration(List.of(themeDisplay.getLocale()));
			case "getResourceID": return req.getParameter("p_p_resource_id");
			case "getPortletName": case "getWindowID": return call.portletName;
			case "getPlid": return PLID;
			case "getLifecycle": return call.phase;
			case "getHttpServletRequest": return call.portletServletRequest;
			case "getOriginalHttpServletRequest": return req;
			case "getPortletMode": return PortletMode.VIEW;
			case "getWindowState": return WindowState.NORMAL;
			case "getMethod": return req.getMethod();
			case "getRemoteUser": return themeDisplay.isSignedIn() ? String.valueOf(themeDisplay.getUserId()) : null;
			case "getPortletContext": return portletContext(call.portletName);
			case "getCookies": return req.getCookies();
			case "getContentType": return req.getContentType();
			case "getCharacterEncoding": return req.getCharacterEncoding();
		}
		return Fake.PASS;
	}

	private <T> T response(Call call, Class<T> type) {
		return Fake.of(type, (m, a) -> {
			switch (m.getName()) {
				case "getNamespace": return call.namespace;
				case "getWriter": return call.writer;
				case "getPortletOutputStream": return call.servletResponse.getOutputStream();
				case "setContentType":
					if (call.phase.equals(PortletRequest.RESOURCE_PHASE)) {
						call.servletResponse.setContentType((String) a[0]);
					}
					return null;
				case "getContentType": return call.servletResponse.getContentType();
				case "getCharacterEncoding": return "UTF-8";
				case "getLocale": return call.request.getLocale();
				case "encodeURL": return a[0];
				case "createActionURL": return portletURL(call, PortletRequest.ACTION_PHASE, ActionURL.class, PortletURL.class);
				case "createRenderURL": return portletURL(call, PortletRequest.RENDER_PHASE, RenderURL.class, PortletURL.class);
				case "createResourceURL": return portletURL(call, PortletRequest.RESOURCE_PHASE, ResourceURL.class);
				case "sendRedirect": call.redirect = (String) a[0]; return null;
				case "getRenderParameters": return parameters(MutableRenderParameters.class, call.renderParameters);
				case "setRenderParameter":
					call.renderParameters.put((String) a[0], a[1] instanceof String[] ? (String[]) a[1] : new String[] {(String) a[1]});
					return null;
				case "getHttpServletResponse": return call.servletResponse;
			}
			return Fake.PASS;
		});
	}

	private Object portletURL(Call call, String phase, Class<?> type, Class<?>... more) {
		Map<String, String[]> parameters = new LinkedHashMap<>();
		Map<String, Object> properties = new LinkedHashMap<>();
		return Fake.of(type, properties, (m, a) -> {
			switch (m.getName()) {
				case "getRenderParameters": return parameters(MutableRenderParameters.class, parameters);
				case "getActionParameters": return parameters(MutableActionParameters.class, parameters);
				case "getResourceParameters": return parameters(MutableResourceParameters.class, parameters);
				case "setParameter":
					parameters.put((String) a[0], a[1] instanceof String[] ? (String[]) a[1] : new String[] {(String) a[1]});
					return null;
				case "getParameterMap": return parameters;
				case "toString": return url(call, phase, (String) properties.get("resourceID"), parameters);
				case "write": ((java.io.Writer) a[0]).write(url(call, phase, (String) properties.get("resourceID"), parameters)); return null;
			}
			return Fake.PASS;
		}, more);
	}

	private static String url(Call call, String phase, String resourceId, Map<String, String[]> parameters) {
		String lifecycle = phase.equals(PortletRequest.ACTION_PHASE) ? "1" : phase.equals(PortletRequest.RESOURCE_PHASE) ? "2" : "0";
		StringBuilder url = new StringBuilder(call.page).append("?p_p_id=").append(call.portletName).append("&p_p_lifecycle=").append(lifecycle);
		if (resourceId != null) {
			url.append("&p_p_resource_id=").append(URLEncoder.encode(resourceId, StandardCharsets.UTF_8));
		}
		parameters.forEach((name, values) -> {
			for (String value : values) {
				url.append('&').append(call.namespace).append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(Objects.toString(value, ""), StandardCharsets.UTF_8));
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
				case "removeParameter": return map.remove(a[0]);
				case "isEmpty": return map.isEmpty();
				case "size": return map.size();
				case "clear": map.clear(); return null;
				case "clone": return parameters(type, new LinkedHashMap<>(map));
			}
			return Fake.PASS;
		});
	}

	private static PortletSession session(Call call, HttpSession session) {
		return Fake.of(PortletSession.class, (m, a) -> {
			String name = a.length > 0 ? (String) a[0] : null;
			boolean application = a.length > 0 && m.getParameterTypes()[a.length - 1] == int.class
				&& (int) a[a.length - 1] == PortletSession.APPLICATION_SCOPE;
			String key = application ? name : "javax.portlet.p." + call.portletName + "?" + name;
			switch (m.getName()) {
				case "getAttribute": return session.getAttribute(key);
				case "setAttribute": session.setAttribute(key, a[1]); return null;
				case "removeAttribute": session.removeAttribute(key); return null;
				case "getId": return session.getId();
			}
			return Fake.PASS;
		});
	}

	// The action filters registered for the portlet, then the portlet itself.
	private FilterChain chain(String portletName, int index) throws Exception {
		List<ActionFilter> filters = new ArrayList<>();
		for (ServiceReference<PortletFilter> ref : context.getServiceReferences(PortletFilter.class, "(javax.portlet.name=" + portletName + ")")) {
			if (context.getService(ref) instanceof ActionFilter) {
				filters.add((ActionFilter) context.getService(ref));
			}
		}
		return Fake.of(FilterChain.class, (m, a) -> {
			if (index < filters.size()) {
				filters.get(index).doFilter((ActionRequest) a[0], (ActionResponse) a[1], chain(portletName, index + 1));
			} else {
				portlet(portletName).processAction((ActionRequest) a[0], (ActionResponse) a[1]);
			}
			return null;
		});
	}

	private Portlet portlet(String portletName) throws Exception {
		Object[] portlet = portlets.get(portletName);
		if (portlet == null) {
			ServiceReference<Portlet> ref = context.getServiceReferences(Portlet.class, "(javax.portlet.name=" + portletName + ")").iterator().next();
			Portlet instance = context.getService(ref);
			PortletConfig config = Fake.of(LiferayPortletConfig.class, new LinkedHashMap<>(Map.of("portletName", portletName, "portletId", portletName)), (m, a) -> {
				switch (m.getName()) {
					case "getInitParameter": return ref.getProperty("javax.portlet.init-param." + a[0]);
					case "getInitParameterNames": return Collections.enumeration(List.of("template-path", "view-template"));
					case "getResourceBundle":
						return ResourceBundle.getBundle(String.valueOf(ref.getProperty("javax.portlet.resource-bundle")), (Locale) a[0],
							ref.getBundle().adapt(BundleWiring.class).getClassLoader());
					case "getPortletContext": return portletContext(portletName);
					case "getPublicRenderParameterNames": case "getSupportedLocales": return Collections.emptyEnumeration();
					case "getContainerRuntimeOptions": return Collections.emptyMap();
				}
				return Fake.PASS;
			});
			inBundle(() -> instance.init(config));
			portlet = new Object[] {instance, config};
			portlets.put(portletName, portlet);
		}
		return (Portlet) portlet[0];
	}

	private PortletContext portletContext(String portletName) {
		ServletContext servletContext = getServletContext();
		return Fake.of(PortletContext.class, (m, a) -> {
			switch (m.getName()) {
				case "getRequestDispatcher": return dispatcher(portletName, (String) a[0]);
				case "getResourcePaths": return servletContext.getResourcePaths((String) a[0]);
				case "getResourceAsStream": return servletContext.getResourceAsStream((String) a[0]);
				case "getRealPath": return servletContext.getRealPath((String) a[0]);
				case "getAttribute": return servletContext.getAttribute((String) a[0]);
				case "getPortletContextName": return "amfscp-myaccount";
				case "getContextPath": return servletContext.getContextPath();
				case "getMajorVersion": return 3;
			}
			return Fake.PASS;
		});
	}

	// Includes a JSP of the bundle, with the portlet objects that defineObjects reads.
	private PortletRequestDispatcher dispatcher(String portletName, String path) {
		return Fake.of(PortletRequestDispatcher.class, (m, a) -> {
			Call call = call((PortletRequest) a[0]);
			HttpServletRequest req = call.servletRequest;
			req.setAttribute("javax.portlet.request", a[0]);
			req.setAttribute("javax.portlet.response", a[1]);
			getServletContext().getRequestDispatcher(path).include(req, new HttpServletResponseWrapper(call.servletResponse) {
				@Override
				public PrintWriter getWriter() {
					return call.writer;
				}
			});
			return null;
		});
	}

	private void inBundle(Step step) throws Exception {
		Bundle bundle = StandInPortal.bundle;
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		thread.setContextClassLoader(bundle.adapt(BundleWiring.class).getClassLoader());
		try {
			step.run();
		} finally {
			thread.setContextClassLoader(loader);
		}
	}
}
