/*
 * Stand-in helper, not part of the module: makes an object of Liferay or portlet interfaces that
 * answers from a handler, else from bean properties (getX, isX, setX), else from the interface's
 * default method, else with a plain default (null, 0, false or empty).
 */
package stubs.portal;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Fake implements InvocationHandler {

	/** Answers a call, or gives back PASS to leave it to the properties and defaults. */
	public interface Handler {
		Object answer(Method method, Object[] args) throws Throwable;
	}

	public static final Object PASS = new Object();

	private final Class<?> type;
	private final Map<String, Object> properties;
	private final Handler handler;

	private Fake(Class<?> type, Map<String, Object> properties, Handler handler) {
		this.type = type;
		this.properties = properties;
		this.handler = handler;
	}

	public static <T> T of(Class<T> type, Handler handler, Class<?>... more) {
		return of(type, new HashMap<>(), handler, more);
	}

	public static <T> T of(Class<T> type, Map<String, Object> properties, Handler handler, Class<?>... more) {
		Class<?>[] types = new Class<?>[more.length + 1];
		types[0] = type;
		System.arraycopy(more, 0, types, 1, more.length);
		return type.cast(Proxy.newProxyInstance(Fake.class.getClassLoader(), types, new Fake(type, properties, handler)));
	}

	/** A fake that only holds these properties, given as name, value, name, value. */
	public static <T> T bean(Class<T> type, Object... properties) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < properties.length; i += 2) {
			map.put((String) properties[i], properties[i + 1]);
		}
		return of(type, map, (m, a) -> PASS);
	}

	/** The properties that a fake holds. */
	public static Map<String, Object> properties(Object fake) {
		return ((Fake) Proxy.getInvocationHandler(fake)).properties;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Object[] arguments = args == null ? new Object[0] : args;
		Object answer = handler.answer(method, arguments);
		if (answer != PASS) {
			return answer;
		}
		String name = method.getName();
		switch (name) {
			case "equals": return proxy == arguments[0];
			case "hashCode": return System.identityHashCode(proxy);
			case "toString": return type.getSimpleName() + properties;
		}
		String property = property(name, arguments.length);
		if (property != null && name.startsWith("set")) {
			properties.put(property, arguments[0]);
			return null;
		}
		if (property != null && properties.containsKey(property)) {
			return properties.get(property);
		}
		if (method.isDefault()) {
			return InvocationHandler.invokeDefault(proxy, method, args);
		}
		Class<?> returned = method.getReturnType();
		if (returned.isArray()) {
			return Array.newInstance(returned.getComponentType(), 0);
		}
		if (returned == List.class || returned == Set.class || returned == Map.class) {
			return returned == List.class ? List.of() : returned == Set.class ? Set.of() : Map.of();
		}
		return returned.isPrimitive() && returned != void.class ? Array.get(Array.newInstance(returned, 1), 0) : null;
	}

	private static String property(String name, int arguments) {
		int prefix = name.startsWith("is") && arguments == 0 ? 2
			: (name.startsWith("get") && arguments == 0) || (name.startsWith("set") && arguments == 1) ? 3 : 0;
		if (prefix == 0 || name.length() == prefix) {
			return null;
		}
		return Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
	}
}
