/*
 * Stand-in for the Liferay portal services that the module reaches: the kernel facades (PropsUtil,
 * PortalUtil, LanguageUtil, FileUtil, RestrictionsFactoryUtil, JSONFactoryUtil and the users,
 * phones, groups, documents, mail and counter services), answered from small in-memory data.
 * Not part of the module.
 */
package stubs.portal;

import com.liferay.counter.kernel.service.CounterLocalService;
import com.liferay.document.library.kernel.service.DLAppService;
import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.expando.kernel.util.ExpandoBridgeFactory;
import com.liferay.mail.kernel.model.MailMessage;
import com.liferay.mail.kernel.service.MailService;
import com.liferay.portal.kernel.dao.orm.Criterion;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactory;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.language.Language;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactory;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Phone;
import com.liferay.portal.kernel.model.PortletApp;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.security.permission.ResourceActions;
import com.liferay.portal.kernel.service.GroupLocalService;
import com.liferay.portal.kernel.service.PhoneLocalService;
import com.liferay.portal.kernel.service.PortletLocalService;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.File;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.Props;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.portlet.PortletRequest;
import javax.servlet.http.Part;

import org.osgi.framework.BundleContext;

public class Services {
	public static final long COMPANY_ID = 20097, GROUP_ID = 20121;

	public final Properties props = new Properties();
	public final Map<String, User> users = new ConcurrentHashMap<>();
	public final List<Phone> phones = new CopyOnWriteArrayList<>();
	public final Map<Long, byte[]> portraits = new ConcurrentHashMap<>();
	public final List<MailMessage> outbox = new CopyOnWriteArrayList<>();
	private final AtomicLong counter = new AtomicLong(50000);
	private final Group group = Fake.of(Group.class, new HashMap<>(Map.of("groupId", GROUP_ID, "companyId", COMPANY_ID,
		"friendlyURL", "/guest", "name", "Guest")), (m, a) -> Fake.PASS);

	/** The portal's users and phones as at the start, and empty outboxes. */
	public void reset() {
		users.clear();
		phones.clear();
		portraits.clear();
		outbox.clear();
		user(20130, "demo", "Budi", "", "Santoso", "budi@contoh.example", "en_US", false);
		user(20140, "newcomer", "Sari", "", "Wijaya", "sari@contoh.example", "in_ID", false);
		user(20100, "guest", "", "", "", "", "en_US", true);
		phone(20130, 20131, "081234567890");
	}

	private void user(long userId, String screenName, String first, String middle, String last, String email,
			String languageId, boolean guest) {
		Map<String, Object> p = new HashMap<>(Map.of("userId", userId, "primaryKey", userId, "contactId", userId + 1,
			"companyId", COMPANY_ID, "screenName", screenName, "firstName", first, "middleName", middle,
			"lastName", last, "emailAddress", email, "languageId", languageId));
		p.put("guestUser", guest);
		p.put("defaultUser", guest);
		users.put(screenName, Fake.of(User.class, p, (m, a) -> {
			switch (m.getName()) {
				case "getFullName": return (p.get("firstName") + " " + p.get("lastName")).trim();
				case "getLocale": return Locale.forLanguageTag(((String) p.get("languageId")).replace('_', '-'));
				case "getTimeZone": return TimeZone.getDefault();
				case "getPortraitURL":
					return portraits.containsKey(userId) ? "/image/user_portrait?img_id=" + userId + "&t=" + portraits.get(userId).length : null;
			}
			return Fake.PASS;
		}));
	}

	private Phone phone(long userId, long contactId, String number) {
		Phone phone = Fake.of(Phone.class, new HashMap<>(Map.of("phoneId", counter.incrementAndGet(), "userId", userId,
			"classPK", contactId, "number", number, "typeId", 11008L, "primary", true)), (m, a) -> Fake.PASS);
		phones.add(phone);
		return phone;
	}

	public User userById(long userId) throws PortalException {
		return users.values().stream().filter(u -> u.getUserId() == userId).findFirst()
			.orElseThrow(() -> new PortalException("No user " + userId));
	}

	/** Hands each stand-in to its facade, or registers it where the facade looks it up. */
	public void install(BundleContext context) throws Exception {
		props.load(Services.class.getResourceAsStream("/portal-ext.properties"));
		facade(Props.class, (m, a) -> m.getName().equals("get") ? props.getProperty((String) a[0])
			: m.getName().equals("getArray") ? new String[0] : m.getName().equals("getProperties") ? new Properties() : Fake.PASS);
		facade(Portal.class, this::portal);
		LogFactoryUtil.setLogFactory(Fake.of(LogFactory.class, (m, a) -> Fake.of(Log.class, (n, b) -> {
			// The portal's log: info and above, on standard error.
			String level = n.getName().replaceFirst("^is(.*)Enabled$", "$1").toUpperCase();
			boolean shown = List.of("INFO", "WARN", "ERROR", "FATAL").contains(level);
			if (n.getName().startsWith("is")) {
				return shown;
			}
			if (shown && b.length > 0) {
				System.err.println(level + " [" + a[0] + "] " + (b[0] instanceof Throwable ? "" : b[0]));
				if (b[b.length - 1] instanceof Throwable) {
					((Throwable) b[b.length - 1]).printStackTrace();
				}
			}
			return Fake.PASS;
		})));
		facade(Language.class, (m, a) -> {
			String key = a.length > 1 ? String.valueOf(a[1]) : null;
			String text = a.length > 1 && a[0] instanceof ResourceBundle && ((ResourceBundle) a[0]).containsKey(key)
				? ((ResourceBundle) a[0]).getString(key) : key;
			if (m.getName().equals("format")) {
				return MessageFormat.format(text, a[2] instanceof Object[] ? (Object[]) a[2] : new Object[] {a[2]});
			}
			return m.getName().equals("get") ? text : Fake.PASS;
		});
		facade(File.class, (m, a) -> m.getName().equals("getBytes") && a[0] instanceof java.io.File
			? Files.readAllBytes(((java.io.File) a[0]).toPath()) : Fake.PASS);
		facade(RestrictionsFactory.class, (m, a) -> m.getName().equals("eq")
			? Fake.of(Criterion.class, new HashMap<>(Map.of("property", a[0], "value", a[1])), (n, b) -> Fake.PASS) : Fake.PASS);
		facade(JSONFactory.class, (m, a) -> {
			switch (m.getName()) {
				case "createJSONObject": return json(a.length == 0 ? new org.json.JSONObject() : new org.json.JSONObject((String) a[0]));
				case "createJSONArray": return json(a.length == 0 ? new org.json.JSONArray() : new org.json.JSONArray((String) a[0]));
				case "looseSerialize": return new org.json.JSONObject(a[0]).toString();
			}
			return Fake.PASS;
		});
		facade(UserLocalService.class, (m, a) -> {
			switch (m.getName()) {
				case "getUser": case "getUserById": return userById((Long) a[a.length - 1]);
				case "updateUser": return a[0];
				case "updatePortrait": portraits.put((Long) a[0], (byte[]) a[1]); return userById((Long) a[0]);
			}
			return Fake.PASS;
		});
		facade(PhoneLocalService.class, this::phones);
		facade(ResourceActions.class, (m, a) -> Fake.PASS);
		facade(PortletLocalService.class, (m, a) -> m.getName().equals("getPortletApp")
			? Fake.of(PortletApp.class, (n, b) -> n.getName().equals("isWARFile") ? true : Fake.PASS) : Fake.PASS);
		facade(GroupLocalService.class, (m, a) -> m.getName().matches("(get|fetch)Group") ? group : Fake.PASS);
		facade(DLAppService.class, (m, a) -> {
			// The site's document folders: Assets, and Vector inside it.
			if (m.getName().equals("getFolder") && a.length == 3) {
				Long folderId = Map.of("0/Assets", 30001L, "30001/Vector", 30002L).get(a[1] + "/" + a[2]);
				if (folderId == null) {
					throw new PortalException("No folder " + a[2]);
				}
				return Fake.of(Folder.class, new HashMap<>(Map.of("folderId", folderId, "name", a[2])), (n, b) -> Fake.PASS);
			}
			return Fake.PASS;
		});
		facade(MailService.class, (m, a) -> {
			if (!m.getName().equals("sendEmail")) {
				return Fake.PASS;
			}
			outbox.add((MailMessage) a[0]);
			return null;
		});
		facade(CounterLocalService.class, (m, a) -> m.getName().equals("increment") ? counter.incrementAndGet() : Fake.PASS);
		context.registerService(ExpandoBridgeFactory.class, Fake.of(ExpandoBridgeFactory.class,
			(m, a) -> Fake.of(ExpandoBridge.class, (n, b) -> n.getName().equals("getAttributes") ? Collections.emptyMap() : Fake.PASS)), null);
	}

	private Object portal(Method m, Object[] a) throws Exception {
		Container.Call call = a.length > 0 && a[0] instanceof PortletRequest ? Container.call((PortletRequest) a[0]) : null;
		switch (m.getName()) {
			case "getHttpServletRequest": return call.portletServletRequest;
			case "getOriginalServletRequest": return a[0];
			case "getLiferayPortletRequest": return call.request;
			case "getPortletId": return call != null ? call.portletName : Fake.PASS;
			case "getCompanyId": return COMPANY_ID;
			case "getPathFriendlyURLPrivateGroup": return "/group";
			case "getPathFriendlyURLPrivateUser": return "/user";
			case "getPathFriendlyURLPublic": return "/web";
			case "getPathMain": return "/c";
			case "getUploadPortletRequest":
				return Fake.of(UploadPortletRequest.class, (n, b) -> {
					if (!n.getName().equals("getFile")) {
						return n.invoke(call.request, b);
					}
					Part part = call.servletRequest.getPart(call.namespace + b[0]);
					if (part == null || part.getSize() == 0) {
						return null;
					}
					java.io.File file = Files.createTempFile("upload", ".tmp").toFile();
					Files.copy(part.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					return file;
				});
		}
		return Fake.PASS;
	}

	@SuppressWarnings("unchecked")
	private Object phones(Method m, Object[] a) {
		switch (m.getName()) {
			case "dynamicQuery":
				if (a.length == 0) {
					List<Criterion> criteria = new ArrayList<>();
					return Fake.of(DynamicQuery.class, new HashMap<>(Map.of("criteria", criteria)),
						(n, b) -> n.getName().equals("add") && criteria.add((Criterion) b[0]) ? null : Fake.PASS);
				}
				List<Phone> found = new ArrayList<>(phones);
				for (Criterion c : (List<Criterion>) Fake.properties(a[0]).get("criteria")) {
					Map<String, Object> criterion = Fake.properties(c);
					found.removeIf(phone -> !Objects.equals(Fake.properties(phone).get(criterion.get("property")), criterion.get("value")));
				}
				return found;
			case "updatePhone": return a[0];
			case "addPhone": return phone((Long) a[0], (Long) a[2], (String) a[3]);
		}
		return Fake.PASS;
	}

	// Wraps org.json's object as Liferay's JSONObject or JSONArray, method by method.
	static Object json(Object target) {
		Object[] self = new Object[1];
		Class<?> type = target instanceof org.json.JSONArray ? JSONArray.class : JSONObject.class;
		self[0] = Fake.of(type, (m, a) -> {
			if (m.getName().equals("toString") && a.length == 0) {
				return target.toString();
			}
			Method same;
			try {
				same = target.getClass().getMethod(m.getName(), m.getParameterTypes());
			} catch (NoSuchMethodException e) {
				Class<?>[] types = m.getParameterTypes().clone();
				types[types.length - 1] = Object.class;
				same = target.getClass().getMethod(m.getName(), types);
			}
			Object result = same.invoke(target, a);
			return result == target ? self[0]
				: result instanceof org.json.JSONObject || result instanceof org.json.JSONArray ? json(result) : result;
		});
		return self[0];
	}

	// Sets the facade's one static or instance setter that takes this type: Props to PropsUtil and so on.
	private static <T> void facade(Class<T> type, Fake.Handler handler) throws Exception {
		Class<?> facade = Class.forName(type.getName() + "Util");
		for (Method setter : facade.getMethods()) {
			if (setter.getName().startsWith("set") && setter.getParameterCount() == 1 && setter.getParameterTypes()[0] == type) {
				setter.invoke(Modifier.isStatic(setter.getModifiers()) ? null : facade.getConstructor().newInstance(), Fake.of(type, handler));
				return;
			}
		}
		throw new IllegalStateException("No setter for " + type.getName());
	}
}
