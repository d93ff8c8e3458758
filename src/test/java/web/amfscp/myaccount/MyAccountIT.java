/*
 * Uses the two portlets over HTTP through StandInPortal, which serves the pages, exposes a
 * database through dataSource and records the calls made to outside systems. Each test starts from
 * reset data and a new cookie-keeping client, so each test has its own session and authToken. get,
 * resource and action build portal URLs with the portlets' namespaces. query and update read and
 * change the database directly, either to set up a case or to check its result.
 */
package web.amfscp.myaccount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.portal.StandInPortal;

/** The jobs of the two portlets, used as the portal's users use them, through the stand-in portal. */
class MyAccountIT {
	/**
	 * Private-page paths for the view page and the edit page. Redirect values and links in the
	 * assertions are compared against these.
	 */
	static final String VIEW = "/group/guest/", EDIT = "/group/guest/edit-account";
	/**
	 * Every parameter name sent to a portlet carries that portlet's namespace: NS for the edit
	 * portlet and VIEW_NS for the view portlet.
	 */
	static final String NS = "_web_amfscp_myaccount_AmfscpMyAccountEditPortlet_", VIEW_NS = "_web_amfscp_myaccount_AmfscpMyAccountPortlet_";
	/**
	 * Rebuilt before every test with its own CookieManager. The session cookie therefore lasts
	 * only for one test, and all requests within that test share it.
	 */
	HttpClient client;

	@BeforeAll
	static void start() throws Exception {
		// Set before start so the portal picks its own port. uri reads the chosen port back from
		// StandInPortal.port.
		System.setProperty("stand-in.port", "0");
		StandInPortal.start();
	}

	@BeforeEach
	void reset() throws Exception {
		// Runs before every test. The assertions below rely on the starting rows and on empty
		// records of outside calls, such as cases() giving "[]".
		StandInPortal.resetData();
		client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	@Test
	void viewShowsTheProfile() throws Exception {
		String page = get(VIEW);
		// Each part shows one rendering rule: the date as "dd MMMM yyyy", the language as its
		// display name, and the address joined as "address, village, subdistrict, city, province -
		// postal code". The last parts check the verified mark and the links to the edit and card
		// pages.
		for (String part : List.of("<h2>Budi Santoso</h2>", "07 March 1990", "081298765432", "English (United States)",
				"Jl. Merdeka No. 1, Gambir, Gambir, Jakarta Pusat, DKI Jakarta - 10110", "/images/male-profile-pict.jpg",
				"class=\"verified\"", "href=\"/group/guest/edit-account\"", "href=\"/group/guest/card-profile\"")) {
			assertTrue(page.contains(part), part);
		}
	}

	@Test
	void editFormShowsSortedProvincesAndChangeTypes() throws Exception {
		String page = get(EDIT);
		// "(?s)" lets ".*" span lines, so the pattern only checks that Bali, DKI Jakarta and Jawa
		// Barat appear in that order.
		assertTrue(page.matches("(?s).*>Bali<.*>DKI Jakarta<.*>Jawa Barat<.*"), page);
		// Five occurrences split the page into six pieces, so the count of 5 means one option for
		// each ChangeDataTypeEnum key.
		assertEquals(5, page.split("<option value=\"change-").length - 1);
		assertTrue(page.contains("value=\"budi@contoh.example\" readonly"));
	}

	@Test
	void editAccountRenderEchoesTheFormOnlyWithTheSessionToken() throws Exception {
		// Reads the session's token from the view page, so the render URL below can carry it.
		String token = find(get(VIEW), "authToken\" value=\"([^\"]+)");
		String url = VIEW + "?p_p_id=web_amfscp_myaccount_AmfscpMyAccountPortlet&p_p_lifecycle=0&" + VIEW_NS
			+ "mvcRenderCommandName=/editAccountRender&" + VIEW_NS + "firstName=Echo&" + VIEW_NS + "dateOfBirth=07+March+1990&"
			+ VIEW_NS + "redirect=/group/guest/&" + VIEW_NS + "authToken=";
		String page = get(url + token);
		// Shows the echoed form reformatting "07 March 1990" as "03/07/1990" and keeping the
		// submitted name and redirect.
		assertTrue(page.contains("03/07/1990") && page.contains("<dd>Echo</dd>") && page.contains("href=\"/group/guest/\""), page);
		// With the wrong token, the submitted date is not echoed back.
		assertFalse(get(url + "forged").contains("03/07/1990"));
	}

	@Test
	void addressListsFillInTurn() throws Exception {
		// Each lookup takes a value from the level above it. The parameter names are used exactly
		// as the portlet reads them, including "subdistric".
		assertEquals("[Jakarta Pusat, Jakarta Selatan]", names(resource("/changeProvinResource", "province", "DKI Jakarta"), "listCity", "city"));
		assertEquals("[Gambir]", names(resource("/changeCityResource", "city", "Jakarta Pusat"), "listSubdistric", "subdistrict"));
		assertEquals("[Cideng, Gambir]", names(resource("/changeDistricResource", "subdistric", "Gambir"), "listVillage", "village"));
		assertEquals("[10150]", names(resource("/changeVillageResource", "village", "Cideng"), "listPostal", "postalcode"));
	}

	@Test
	void otpGoesBySmsAndByEmail() throws Exception {
		// sendOtp returns the newest code in the table, so the SMS text can be checked against it.
		String code = sendOtp("SMS");
		assertEquals(code + " is OTP code for digital transaction. IMPORTANT: For your account safety do NOT share this code to anyone.",
			StandInPortal.outside.sms.getJSONObject(0).getString("message"));
		assertEquals("081234567890", StandInPortal.outside.sms.getJSONObject(0).getString("phoneNumber"));
		// The same flow by email puts the code in bold in the mail, next to the account's address
		// and salutation.
		code = sendOtp("EMAIL");
		String mail = get("/stand-in/mail");
		assertTrue(mail.contains("budi@contoh.example") && mail.contains("<b>" + code + "</b>") && mail.contains("Bapak/Ibu Budi Santoso"), mail);
	}

	@Test
	void languageChangesWithoutOtp() throws Exception {
		// No otpCode is sent, which shows that a language change needs none.
		action("status", "change-language", "currentLanguage", "en_US", "newLanguage", "in_ID");
		assertTrue(get(VIEW).contains("Bahasa Indonesia (Indonesia)"));
		assertTrue(get(EDIT).contains("Your data has been updated."));
	}

	@Test
	void pictureUploadBecomesThePortrait() throws Exception {
		// action gives the profilePicture part a filename, so the portal receives it as a file
		// upload with the bytes "JPEG".
		action("status", "change-profile-picture", "profilePicture", "JPEG");
		// The portrait link changes to the uploaded image's id, and that image serves back the
		// uploaded bytes.
		assertTrue(get(VIEW).contains("src=\"/image/user_portrait?img_id=20130\""));
		assertEquals("JPEG", get("/image/user_portrait?img_id=20130"));
	}

	@Test
	void emailChangeOpensACaseForEachPolicy() throws Exception {
		// Takes an OTP by SMS and then submits the change with it.
		action("status", "change-email", "currentEmailAddress", "budi@contoh.example", "newEmailAddress", "budi@baru.example", "otpCode", sendOtp("SMS"));
		assertEquals("budi@baru.example", StandInPortal.outside.amorAccounts.get("demo").getString("email"));
		// One case for each policy of the account. Priority and case type differ between the two
		// policies.
		assertEquals("[POL-1001 High Request_ADS - Perubahan Alamat Email, POL-1002 Medium Request_Update Email Address]", cases());
		// The used OTP row is deleted once the change succeeds.
		assertNull(query("select otpid from amfscp_otpconfirmation"));
		// A successful change writes one audit row with action UPDATE.
		assertEquals("UPDATE", query("select action from amfscp_audittrail"));
		assertTrue(get(EDIT).contains("Your data has been updated."));
	}

	@Test
	void phoneChangeAlsoChangesThePortalPhone() throws Exception {
		action("status", "change-phone-number", "currentPhone", "081234567890", "newPhone", "081111111111", "otpCode", sendOtp("SMS"));
		assertEquals("081111111111", StandInPortal.outside.amorAccounts.get("demo").getString("phoneNumber"));
		// Only the first portal phone gets the new number; the second keeps its old value.
		assertEquals("081111111111", StandInPortal.services.phones.get(0).getNumber());
		assertEquals("081234567890", StandInPortal.services.phones.get(1).getNumber());
		assertEquals("[POL-1001 High Request_ADS_Perubahan Nomor Kontak, POL-1002 Medium Request_POS_Perubahan Nomor Kontak]", cases());
	}

	@Test
	void addressChangeAlsoChangesTheLoyaltyAccount() throws Exception {
		// The address parts arrive under the form's own field names, provinsi to kodepos, and the
		// OTP here is sent by email.
		action("status", "change-address", "currentAddress", "old", "newAddress", "Jl. Baru 2", "provinsi", "Bali", "kota", "Kota Denpasar",
			"kecamatan", "Denpasar Barat", "kelurahan", "Dauh Puri", "kodepos", "80113", "otpCode", sendOtp("EMAIL"));
		// The view shows the new parts joined the same way as in viewShowsTheProfile.
		assertEquals("Jl. Baru 2, Dauh Puri, Denpasar Barat, Kota Denpasar, Bali - 80113",
			find(get(VIEW), ">Address</dt><dd>([^<]+)"));
		assertEquals("[POL-1001 High Request_ADS_Perubahan Alamat Korespondensi, POL-1002 Medium Request_Update Address]", cases());
		// The case's newValue is the same joined address, not the street line alone.
		assertEquals("Jl. Baru 2, Dauh Puri, Denpasar Barat, Kota Denpasar, Bali - 80113",
			StandInPortal.outside.cases.getJSONObject(0).getString("newValue"));
	}

	@Test
	void refusedSubmissionsChangeNothing() throws Exception {
		String otp = sendOtp("SMS");
		// A forged token sends the redirect to a page saying the request could not be processed.
		assertTrue(get(action("status", "change-address", "newAddress", "Jl. Baru 2", "otpCode", otp, "authToken", "forged"))
			.contains("could not be processed"));
		get(VIEW + "?user=guest");
		assertTrue(get(action("status", "change-address", "newAddress", "Jl. Baru 2", "otpCode", otp)).contains("could not be processed"));
		get(VIEW + "?user=demo");
		// Markup in a value fails xssPass. The same OTP is still usable here because no refused
		// attempt consumed it.
		action("status", "change-address", "newAddress", "<script>alert(1)</script>", "otpCode", otp);
		// After all three refusals, the stored address and the recorded cases are unchanged.
		assertEquals("Jl. Merdeka No. 1", query("select address from amfscp_loyaltyaccount"));
		assertEquals("[]", cases());
	}

	@Test
	void caseTypeAndPriorityWithoutAKnownProduct() throws Exception {
		// Removes the RLS product rows, then expects the same case types and priorities as in
		// emailChangeOpensACaseForEachPolicy.
		update("delete from amfs_product where sourcecode = 'RLS'");
		action("status", "change-email", "newEmailAddress", "budi@baru.example", "otpCode", sendOtp("SMS"));
		assertEquals("[POL-1001 High Request_ADS - Perubahan Alamat Email, POL-1002 Medium Request_Update Email Address]", cases());
	}

	@Test
	void missingOrWrongOtpIsRefused() throws Exception {
		// An empty OTP is refused.
		action("status", "change-email", "newEmailAddress", "budi@baru.example", "otpCode", "");
		assertTrue(get(EDIT).contains("The OTP code is not valid."));
		// Prefixing "x" makes a wrong code even though a valid one was just sent.
		action("status", "change-email", "newEmailAddress", "budi@baru.example", "otpCode", "x" + sendOtp("SMS"));
		assertTrue(get(EDIT).contains("The OTP code is not valid."));
		// A refused OTP leaves the AMOR account and the cases untouched.
		assertEquals("budi@contoh.example", StandInPortal.outside.amorAccounts.get("demo").getString("email"));
		assertEquals("[]", cases());
	}

	@Test
	void salesforceRefusalIsAuditedAndChangesNothing() throws Exception {
		// With no policies known to the case service, every case request is refused.
		StandInPortal.outside.salesforcePolicies.clear();
		String otp = sendOtp("SMS");
		action("status", "change-address", "newAddress", "Jl. Baru 2", "otpCode", otp);
		assertTrue(get(EDIT).contains("Your data could not be updated."));
		// LIKE's "_" matches one character, so the count covers POL-1001 and POL-1002 and gives
		// one failure row for each policy.
		assertEquals("2", query("select count(*) from amfscp_audittrail where description like 'Failed send sfdc for policy no : POL-100_'"));
		assertEquals("Jl. Merdeka No. 1", query("select address from amfscp_loyaltyaccount"));
		// The OTP row survives a failed change.
		assertEquals(otp, query("select otpcode from amfscp_otpconfirmation"));
	}

	@Test
	void profileJoinsOnlyTheRealParts() throws Exception {
		// Mixes SQL NULL with the text values "null", "-" and "" to check which parts the page
		// leaves out.
		update("update amfscp_loyaltyaccount set middlename = 'Adi', lastname = 'null', address = null, village = '-', subdistrict = '', city = 'null',"
			+ " email = null, phonenumber = null, whatsappnumber = null");
		String page = get(VIEW);
		// The literal "null" last name is left out of the heading. Of the address, only province
		// and postal code remain, after a leading comma. A missing phone shows "-".
		assertTrue(page.contains("<h2>Budi Adi</h2>") && page.contains("Address</dt><dd>, DKI Jakarta - 10110<") && page.contains("Number</dt><dd>-<"), page);
		// The edit form's redirect still points at the view page.
		assertTrue(get(EDIT).contains("redirect\" value=\"/group/guest/\""));
	}

	@Test
	void userWithoutLoyaltyAccount() throws Exception {
		get(VIEW + "?user=newcomer");
		String page = get(VIEW);
		// The page shows "-" placeholders and no verified mark.
		assertTrue(page.contains("<h2>-</h2>") && page.contains("Address</dt><dd>-<") && !page.contains("class=\"verified\""), page);
		// The edit page shows no province list for this user.
		assertFalse(get(EDIT).contains(">Bali<"));
		// Inserts a DRAFT code by hand, so the change gets past the OTP check and fails later with
		// "could not be updated".
		update("insert into amfscp_otpconfirmation values (1, 20140, 'DRAFT', '123456', 'SMS', '', current_timestamp)");
		action("status", "change-email", "newEmailAddress", "sari@baru.example", "otpCode", "123456");
		assertTrue(get(EDIT).contains("Your data could not be updated."));
	}

	String get(String path) throws Exception {
		// Every request goes through the shared client, so the session cookie is carried along.
		return send(HttpRequest.newBuilder(uri(path))).body();
	}

	HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	URI uri(String path) {
		return URI.create("http://localhost:" + StandInPortal.port + path);
	}

	JSONObject resource(String id, String name, String value) throws Exception {
		// p_p_lifecycle=2 makes this a resource request, and p_p_resource_id picks the command.
		String url = EDIT + "?p_p_id=web_amfscp_myaccount_AmfscpMyAccountEditPortlet&p_p_lifecycle=2&p_p_resource_id=" + id;
		// Posts one form-encoded, namespaced field and parses the answer as JSON.
		return new JSONObject(send(HttpRequest.newBuilder(uri(url)).header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString(NS + name + "=" + URLEncoder.encode(value, "UTF-8")))).body());
	}

	String sendOtp(String type) throws Exception {
		// Fails the test unless the portlet reports status true.
		assertTrue(resource("/generateOtpResource", "confirmationType", type).getBoolean("status"));
		return query("select otpcode from amfscp_otpconfirmation order by otpid desc");
	}

	// Submits the edit form as multipart, with the page's token and redirect unless given; gives the redirect.
	String action(String... fields) throws Exception {
		// A fresh token is read from the edit page on every call. "[^\"]*" also accepts an empty
		// token.
		String token = find(get(EDIT), "authToken\" value=\"([^\"]*)");
		// LinkedHashMap keeps the order of the parts. A field such as "authToken", "forged"
		// replaces the default value under the same key.
		Map<String, String> all = new LinkedHashMap<>(Map.of("authToken", token, "redirect", VIEW));
		// Fields come as name and value pairs. An odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i += 2) {
			all.put(fields[i], fields[i + 1]);
		}
		StringBuilder body = new StringBuilder();
		all.forEach((name, value) -> body.append("--b\r\nContent-Disposition: form-data; name=\"" + NS + name + "\""
			+ (name.equals("profilePicture") ? "; filename=\"me.jpg\"" : "") + "\r\n\r\n" + value + "\r\n"));
		// p_p_lifecycle=1 makes this an action request, and javax.portlet.action selects
		// /editAccountAction.
		String url = EDIT + "?p_p_id=web_amfscp_myaccount_AmfscpMyAccountEditPortlet&p_p_lifecycle=1&" + NS + "javax.portlet.action=/editAccountAction";
		HttpResponse<String> response = send(HttpRequest.newBuilder(uri(url)).header("Content-Type", "multipart/form-data; boundary=b")
			.POST(HttpRequest.BodyPublishers.ofString(body + "--b--\r\n")));
		// Every action must answer with a redirect. Some tests fetch the returned Location to read
		// the message shown there.
		assertEquals(302, response.statusCode());
		return response.headers().firstValue("Location").get();
	}

	static String names(JSONObject json, String key, String field) {
		List<String> names = new ArrayList<>();
		// For example, [{"city":"A"},{"city":"B"}] gives "[A, B]".
		json.getJSONArray(key).forEach(item -> names.add(((JSONObject) item).getString(field)));
		return names.toString();
	}

	static String cases() {
		List<String> cases = new ArrayList<>();
		for (Object item : StandInPortal.outside.cases) {
			JSONObject c = (JSONObject) item;
			// Each recorded case becomes "policyNo priority caseType".
			cases.add(c.getString("policyNo") + " " + c.getString("priority") + " " + c.getString("caseType"));
		}
		return cases.toString();
	}

	static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		// When nothing matches, the test fails with the whole text as its message.
		assertTrue(matcher.find(), text);
		return matcher.group(1);
	}

	static String query(String sql) throws Exception {
		try (Connection con = StandInPortal.dataSource.getConnection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
			// Returns the first column of the first row, or null when the query returns no rows.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static void update(String sql) throws Exception {
		try (Connection con = StandInPortal.dataSource.getConnection()) {
			// Changes the data directly to set up a case, without going through the portlets.
			con.createStatement().executeUpdate(sql);
		}
	}
}
