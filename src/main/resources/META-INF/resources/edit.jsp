<%@ include file="/init.jspf" %>
<%@ page import="com.liferay.portal.kernel.servlet.SessionErrors, com.liferay.portal.kernel.servlet.SessionMessages" %>
<portlet:actionURL name="/editAccountAction" var="submitURL" />
<portlet:resourceURL id="/generateOtpResource" var="otpURL" escapeXml="false" />
<portlet:resourceURL id="/changeProvinResource" var="provinceURL" escapeXml="false" />
<portlet:resourceURL id="/changeCityResource" var="cityURL" escapeXml="false" />
<portlet:resourceURL id="/changeDistricResource" var="subdistrictURL" escapeXml="false" />
<portlet:resourceURL id="/changeVillageResource" var="villageURL" escapeXml="false" />

<div class="my-account">
<% for (String key : new String[] {"success-update-data", "failed-update", "invalid-otp-code"}) {
	if (SessionMessages.contains(renderRequest, key) || SessionErrors.contains(renderRequest, key)) { %>
	<p class="alert <%= SessionErrors.contains(renderRequest, key) ? "alert-danger" : "alert-success" %>"><%= portletConfig.getResourceBundle(renderRequest.getLocale()).getString(key) %></p>
<% } } %>
<form action="${submitURL}" method="post" enctype="multipart/form-data">
	<input type="hidden" name="<portlet:namespace />authToken" value="${fn:escapeXml(authToken)}" />
	<input type="hidden" name="<portlet:namespace />redirect" value="${fn:escapeXml(backUrl)}" />
	<label>${msg['change-type']}
		<select name="<portlet:namespace />status">
			<c:forEach items="${status}" var="type"><option value="${type.key}">${msg[type.key]}</option></c:forEach>
		</select>
	</label>

	<fieldset>
		<legend>${msg['change-address']}</legend>
		<input type="hidden" name="<portlet:namespace />currentAddress" value="${fn:escapeXml(alamat)}, ${fn:escapeXml(village)}, ${fn:escapeXml(subdistrict)}, ${fn:escapeXml(city)}, ${fn:escapeXml(province)} - ${fn:escapeXml(postalcode)}" />
		<label>${msg['address']} <input name="<portlet:namespace />newAddress" value="${fn:escapeXml(alamat)}" /></label>
		<label>${msg['province']}
			<select id="<portlet:namespace />provinsi" name="<portlet:namespace />provinsi" onchange="<portlet:namespace />load(0, this.value)">
				<option value=""></option>
				<c:forEach items="${listProvince}" var="item"><option value="${fn:escapeXml(item.province)}">${fn:escapeXml(item.province)}</option></c:forEach>
			</select>
		</label>
		<label>${msg['city']} <select id="<portlet:namespace />kota" name="<portlet:namespace />kota" onchange="<portlet:namespace />load(1, this.value)"></select></label>
		<label>${msg['subdistrict']} <select id="<portlet:namespace />kecamatan" name="<portlet:namespace />kecamatan" onchange="<portlet:namespace />load(2, this.value)"></select></label>
		<label>${msg['village']} <select id="<portlet:namespace />kelurahan" name="<portlet:namespace />kelurahan" onchange="<portlet:namespace />load(3, this.value)"></select></label>
		<label>${msg['postal-code']} <select id="<portlet:namespace />kodepos" name="<portlet:namespace />kodepos"></select></label>
	</fieldset>

	<fieldset>
		<legend>${msg['change-email']}</legend>
		<label>${msg['email-address']} <input name="<portlet:namespace />currentEmailAddress" value="${fn:escapeXml(emailAddress)}" readonly /></label>
		<label>${msg['new-email-address']} <input type="email" name="<portlet:namespace />newEmailAddress" /></label>
	</fieldset>

	<fieldset>
		<legend>${msg['change-phone-number']}</legend>
		<label>${msg['mobile-phone']} <input name="<portlet:namespace />currentPhone" value="${fn:escapeXml(mobilePhoneNO)}" readonly /></label>
		<label>${msg['new-mobile-phone']} <input name="<portlet:namespace />newPhone" /></label>
	</fieldset>

	<fieldset>
		<legend>${msg['change-language']}</legend>
		<input type="hidden" name="<portlet:namespace />currentLanguage" value="${fn:escapeXml(language)}" />
		<select name="<portlet:namespace />newLanguage">
			<option value="in_ID" ${language == 'in_ID' ? 'selected' : ''}>Bahasa Indonesia (Indonesia)</option>
			<option value="en_US" ${language == 'in_ID' ? '' : 'selected'}>English (United States)</option>
		</select>
	</fieldset>

	<fieldset>
		<legend>${msg['change-profile-picture']}</legend>
		<input type="file" name="<portlet:namespace />profilePicture" accept="image/*" />
	</fieldset>

	<fieldset>
		<legend>${msg['otp-code']}</legend>
		<button type="button" onclick="<portlet:namespace />sendOtp('EMAIL')">${msg['send-otp-by-email']}</button>
		<button type="button" onclick="<portlet:namespace />sendOtp('SMS')">${msg['send-otp-by-sms']}</button>
		<span id="<portlet:namespace />otpStatus"></span>
		<input name="<portlet:namespace />otpCode" autocomplete="one-time-code" />
	</fieldset>

	<button type="submit">${msg['save']}</button>
</form>
</div>

<script>
(function () {
	var ns = '<portlet:namespace />';
	// Each select fills the next one from its resource: URL, parameter, JSON key, select, field.
	var steps = [
		['${provinceURL}', 'province', 'listCity', 'kota', 'city'],
		['${cityURL}', 'city', 'listSubdistric', 'kecamatan', 'subdistrict'],
		['${subdistrictURL}', 'subdistric', 'listVillage', 'kelurahan', 'village'],
		['${villageURL}', 'village', 'listPostal', 'kodepos', 'postalcode']
	];

	function post(url, name, value) {
		var body = new URLSearchParams();
		body.append(ns + name, value);
		return fetch(url, {method: 'POST', body: body, credentials: 'same-origin'}).then(function (r) { return r.json(); });
	}

	window[ns + 'load'] = function (index, value) {
		for (var i = index; i < steps.length; i++) {
			document.getElementById(ns + steps[i][3]).options.length = 0;
		}
		var step = steps[index];
		post(step[0], step[1], value).then(function (json) {
			var select = document.getElementById(ns + step[3]);
			select.add(new Option('', ''));
			json[step[2]].forEach(function (item) { select.add(new Option(item[step[4]], item[step[4]])); });
		});
	};

	window[ns + 'sendOtp'] = function (type) {
		var status = document.getElementById(ns + 'otpStatus');
		post('${otpURL}', 'confirmationType', type).then(function (json) {
			status.textContent = json.status ? '${msg['otp-sent']}' : '${msg['otp-failed']}';
		}, function () { status.textContent = '${msg['otp-failed']}'; });
	};
})();
</script>
