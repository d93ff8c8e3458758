/*
 * Stand-in for the three outside systems that the module calls, not part of the module: AMOR
 * (customer accounts), EIP (policy details and text messages) and Salesforce (cases). One small
 * HTTP server on 127.0.0.1 that works on its own data: GET /eip/outbox lists the text messages
 * sent and GET /salesforce/cases the cases opened.
 */
package stubs.outside;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OutsideSystems {
	/** AMOR's accounts by user name, each with its email and phoneNumber. */
	public final Map<String, JSONObject> amorAccounts = new ConcurrentHashMap<>();
	/** EIP's policies: the plan code of each policy number. */
	public final Map<String, String> eipPolicies = new ConcurrentHashMap<>();
	/** The policies that Salesforce holds. */
	public final Set<String> salesforcePolicies = ConcurrentHashMap.newKeySet();
	public final JSONArray sms = new JSONArray();
	public final JSONArray cases = new JSONArray();
	private HttpServer server;

	public synchronized void reset() {
		amorAccounts.clear();
		amorAccounts.put("demo", new JSONObject().put("email", "budi@contoh.example").put("phoneNumber", "081234567890"));
		eipPolicies.clear();
		eipPolicies.putAll(Map.of("POL-1001", "PLN-DM ", "POL-1002", "PLN-RL"));
		salesforcePolicies.clear();
		salesforcePolicies.addAll(eipPolicies.keySet());
		sms.clear();
		cases.clear();
	}

	public void start(int port) throws IOException {
		reset();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				answer(exchange, exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
					body.isEmpty() ? new JSONObject() : new JSONObject(body));
			} catch (RuntimeException e) {
				send(exchange, 400, new JSONObject().put("status", "99").put("message", String.valueOf(e)));
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void answer(HttpExchange exchange, String call, JSONObject in) throws IOException {
		switch (call) {
			case "POST /amor/customers/email":
			case "POST /amor/customers/phone": {
				JSONObject account = amorAccounts.get(in.optString("userName"));
				if (account == null) {
					send(exchange, 404, new JSONObject().put("status", "01").put("message", "Unknown user"));
					return;
				}
				String field = call.endsWith("email") ? "email" : "phoneNumber";
				account.put(field, in.getString(field));
				send(exchange, 200, new JSONObject().put("status", "00").put("userName", in.getString("userName")));
				return;
			}
			case "POST /eip/policy-details": {
				String plan = eipPolicies.get(in.optString("policyNo"));
				if (plan == null) {
					send(exchange, 404, new JSONObject().put("Header", new JSONObject().put("status", "01")));
					return;
				}
				JSONObject product = new JSONObject().put("planCd", plan);
				JSONObject policy = new JSONObject().put("policyNo", in.getString("policyNo"))
					.put("isAssociatedWithLifeInsuranceProduct", new JSONArray().put(product));
				send(exchange, 200, new JSONObject().put("Header", new JSONObject().put("status", "00")).put("Body",
					new JSONObject().put("IcAx_AXAAsiaCustomer_Type", new JSONObject().put("hasPolicyAccount", new JSONArray().put(policy)))));
				return;
			}
			case "POST /eip/communication-messages":
				sms.put(new JSONObject().put("phoneNumber", in.getString("phoneNumber")).put("message", in.getString("message")));
				send(exchange, 200, new JSONObject().put("status", "00"));
				return;
			case "POST /salesforce/cases": {
				if (in.optString("caseType").isEmpty() || !salesforcePolicies.contains(in.optString("policyNo"))) {
					send(exchange, 400, new JSONObject().put("status", "01").put("message", "No such policy or case type"));
					return;
				}
				String caseNumber = String.format("CS-%05d", cases.length() + 1);
				cases.put(new JSONObject(in.toMap()).put("caseNumber", caseNumber));
				send(exchange, 201, new JSONObject().put("status", "00").put("caseNumber", caseNumber));
				return;
			}
			case "GET /eip/outbox":
				send(exchange, 200, sms);
				return;
			case "GET /salesforce/cases":
				send(exchange, 200, cases);
				return;
		}
		send(exchange, 404, new JSONObject().put("status", "99").put("message", "No such call: " + call));
	}

	private static void send(HttpExchange exchange, int status, Object json) throws IOException {
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
