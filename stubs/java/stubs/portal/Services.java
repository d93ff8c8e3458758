/*
 * Stand-in for the Liferay portal services that the module reaches, not part of the module: the
 * kernel facades (PropsUtil, PortalUtil, LanguageUtil, FileUtil, RestrictionsFactoryUtil,
 * JSONFactoryUtil, LogFactoryUtil and the user, phone, group, document, mail and counter
 * services), answered from small in-memory data. JSON hands on to org.json.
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
import java.text.MessageFormat;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.portlet.PortletRequest;
import javax.servlet.http.Part;

import org.osgi.framework.BundleContext;

public class Services {
	public static final long COMPANY_ID = 20097, GROUP_ID = 20121;

	public final Properties props = new Properties();
	public final Map<String, User> users = new HashMap<>();
	public final List<Phone> phones = new CopyOnWriteArrayList<>();
	public final Map<Long, byte[]> portraits = new HashMap<>();
	public final List<MailMessage> outbox = new CopyOnWriteArrayList<>();
	private final AtomicLong counter = new AtomicLong(50000);

	/** The portal's users and phones as at the start, and an empty mail outbox. */
	public void reset() {
		users.clear();
		phones.clear();
		portraits.clear();
		outbox.clear();
		user(20130, "demo", "Budi Santoso", "en_US");
		user(20140, "newcomer", "Sari Wijaya", "in_ID");
		user(20100, "guest", "", "en_US");
		phone(20130, 20131, "081234567890");
		phone(20140, 20141, "081234567890");
	}

	private void user(long userId, String screenName, String fullName, String languageId) {
		Map<String, Object> p = new HashMap<>(Map.of("userId", userId, "primaryKey", userId, "contactId", userId + 1,
			"screenName", screenName, "fullName", fullName, "firstName", fullName.replaceAll(" .*", ""),
			"lastName", fullName.replaceAll(".* ", ""), "emailAddress", fullName.replaceAll(" .*", "").toLowerCase() + "@contoh.example", "languageId", languageId,
			"guestUser", fullName.isEmpty()));
		users.put(screenName, Fake.of(User.class, p, (m, a) -> {
			switch (m.getName()) {
				case "getLocale": return Locale.forLanguageTag(((String) p.get("languageId")).replace('_', '-'));
				case "getPortraitURL": return portraits.containsKey(userId) ? "/image/user_portrait?img_id=" + userId : null;
			}
			return Fake.PASS;
		}));
	}

	private Phone phone(long userId, long contactId, String number) {
		Phone phone = Fake.bean(Phone.class, "userId", userId, "classPK", contactId, "number", number, "typeId", 11008L);
		phones.add(phone);
		return phone;
	}

	private User userById(Object userId) throws PortalException {
		for (User user : users.values()) {
			if (userId.equals(user.getUserId())) {
				return user;
			}
		}
		throw new PortalException("No user " + userId);
	}

	/** Hands each stand-in to its facade, or registers it where the facade looks it up. */
	public void install(BundleContext context) throws Exception {
		props.load(Services.class.getResourceAsStream("/portal-ext.properties"));
		facade(Props.class, (m, a) -> m.getName().equals("get") ? props.getProperty((String) a[0]) : Fake.PASS);
		facade(Portal.class, this::portal);
		LogFactoryUtil.setLogFactory(Fake.of(LogFactory.class, (m, a) -> Fake.of(Log.class, (n, b) -> {
			// The portal's log: info and above, on standard error.
			boolean shown = n.getName().matches("(is)?(info|warn|error|fatal|Info|Warn|Error|Fatal).*");
			if (shown && b.length > 0) {
				System.err.println(n.getName().toUpperCase() + " [" + a[0] + "] " + b[0]);
			}
			return shown;
		})));
		// Only format is answered, taking the pattern from the bundle and filling in one argument.
		// LanguageUtil.get and other calls give null here, whereas Liferay gives the translated
		// text or the key itself.
		facade(Language.class, (m, a) -> m.getName().equals("format")
			? MessageFormat.format(((ResourceBundle) a[0]).getString((String) a[1]), a[2]) : Fake.PASS);
		facade(File.class, (m, a) -> m.getName().equals("getBytes") ? Files.readAllBytes(((java.io.File) a[0]).toPath()) : Fake.PASS);
		// Every restriction, whatever its kind, becomes a plain property and value pair, which the
		// phone query below matches by equality only.
		facade(RestrictionsFactory.class, (m, a) -> Fake.bean(Criterion.class, "property", a[0], "value", a[1]));
		facade(JSONFactory.class, (m, a) -> {
			switch (m.getName()) {
				case "createJSONObject": return json(a.length == 0 ? new org.json.JSONObject() : new org.json.JSONObject((String) a[0]));
				case "looseSerialize": return new org.json.JSONObject(a[0]).toString();
			}
			return Fake.PASS;
		});
		facade(UserLocalService.class, (m, a) -> {
			switch (m.getName()) {
				// updateUser saves nothing and gives back its argument, so only changes made on
				// the user object itself remain.
				case "updateUser": return a[0];
				// The portrait bytes are kept exactly as given, without the image type and size
				// checks that Liferay makes before it saves a portrait.
				case "updatePortrait": portraits.put((Long) a[0], (byte[]) a[1]); return userById(a[0]);
			}
			return Fake.PASS;
		});
		facade(PhoneLocalService.class, this::phones);
		facade(PortletLocalService.class, (m, a) -> Fake.of(PortletApp.class, (n, b) -> n.getName().equals("isWARFile") ? true : Fake.PASS));
		facade(ResourceActions.class, (m, a) -> Fake.PASS);
		// Every group call ignores its arguments and gives the same site group.
		facade(GroupLocalService.class, (m, a) -> Fake.bean(Group.class, "groupId", GROUP_ID, "friendlyURL", "/guest"));
		facade(DLAppService.class, (m, a) -> {
			// The site's document folders: Assets, and Vector inside it.
			Long folderId = Map.of("0/Assets", 30001L, "30001/Vector", 30002L).get(a[1] + "/" + a[2]);
			if (folderId == null) {
				throw new PortalException("No folder " + a[2]);
			}
			return Fake.bean(Folder.class, "folderId", folderId);
		});
		// Unlike Liferay's mail service, no mail goes out: each call just adds its first argument
		// to the outbox.
		facade(MailService.class, (m, a) -> {
			outbox.add((MailMessage) a[0]);
			return null;
		});
		facade(CounterLocalService.class, (m, a) -> counter.incrementAndGet());
		// Expando bridges keep no custom attributes here: every call gives a default answer.
		context.registerService(ExpandoBridgeFactory.class, Fake.of(ExpandoBridgeFactory.class,
			(m, a) -> Fake.of(ExpandoBridge.class, (n, b) -> Fake.PASS)), null);
	}

	private Object portal(Method m, Object[] a) throws Exception {
		Container.Call call = a.length > 0 && a[0] instanceof PortletRequest ? Container.call((PortletRequest) a[0]) : null;
		switch (m.getName()) {
			case "getHttpServletRequest": return call.portletServletRequest;
			case "getOriginalServletRequest": return a[0];
			case "getLiferayPortletRequest": return call.request;
			case "getPortletId": return call.portletName;
			case "getUploadPortletRequest":
				return Fake.of(UploadPortletRequest.class, (n, b) -> {
					Part part = call.servletRequest.getPart(call.namespace + b[0]);
					if (part == null || part.getSize() == 0) {
						return null;
					}
					java.io.File file = Files.createTempFile("upload", ".tmp").toFile();
					part.write(file.getPath());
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
					return Fake.of(DynamicQuery.class, new HashMap<>(Map.of("criteria", criteria)), (n, b) -> {
						criteria.add((Criterion) b[0]);
						return null;
					});
				}
				List<Phone> found = new ArrayList<>(phones);
				for (Criterion c : (List<Criterion>) Fake.properties(a[0]).get("criteria")) {
					Map<String, Object> criterion = Fake.properties(c);
					found.removeIf(phone -> !Objects.equals(Fake.properties(phone).get(criterion.get("property")), criterion.get("value")));
				}
				return found;
			case "updatePhone": return a[0];
			// addPhone keeps only the user, the contact key and the number. The class name,
			// extension, type and primary flag passed in are ignored, and the type is always the
			// fixed one set in phone.
			case "addPhone": return phone((Long) a[0], (Long) a[2], (String) a[3]);
		}
		return Fake.PASS;
	}

	// Wraps org.json's object as Liferay's JSONObject or JSONArray, method by method.
	private static Object json(Object target) {
		Object[] self = new Object[1];
		Class<?> type = target instanceof org.json.JSONArray ? JSONArray.class : JSONObject.class;
		self[0] = Fake.of(type, (m, a) -> {
			if (m.getName().equals("toString")) {
				return target.toString();
			}
			Class<?>[] types = m.getParameterTypes();
			if (m.getName().equals("put")) {
				types = new Class<?>[] {String.class, Object.class};
			}
			Object result = target.getClass().getMethod(m.getName(), types).invoke(target, a);
			return result == target ? self[0] : result instanceof org.json.JSONObject || result instanceof org.json.JSONArray ? json(result) : result;
		});
		return self[0];
	}

	// Sets the facade's one setter that takes this type: Props to PropsUtil and so on.
	private static <T> void facade(Class<T> type, Fake.Handler handler) throws Exception {
		Class<?> facade = Class.forName(type.getName() + "Util");
		for (Method setter : facade.getMethods()) {
			if (setter.getName().startsWith("set") && setter.getParameterCount() == 1 && setter.getParameterTypes()[0] == type) {
				setter.invoke(Modifier.isStatic(setter.getModifiers()) ? null : facade.getConstructor().newInstance(), Fake.of(type, handler));
			}
		}
	}
}
