package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.util.PropsUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Posts JSON to an outside system whose base URL is the portal property urlKey, and gives back
 * the JSON it answers, a refusal included.
 */
class ApiClient {
	private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	static JSONObject post(String urlKey, String path, JSONObject body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(PropsUtil.get(urlKey) + path))
			.timeout(Duration.ofSeconds(30))
			.header("Content-Type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(body.toString()))
			.build();
		return JSONFactoryUtil.createJSONObject(CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body());
	}
}
