<%@ include file="/init.jspf" %>

<div class="my-account">
	<h2>${msg['edit-account']}</h2>
	<dl>
		<dt>${msg['first-name']}</dt><dd><c:out value="${firstName}" /></dd>
		<dt>${msg['middle-name']}</dt><dd><c:out value="${middleName}" /></dd>
		<dt>${msg['last-name']}</dt><dd><c:out value="${lastName}" /></dd>
		<dt>${msg['birth-date']}</dt><dd><c:out value="${dateOfBirth}" /></dd>
		<dt>${msg['mobile-phone']}</dt><dd><c:out value="${phoneNo}" /></dd>
		<dt>${msg['email-address']}</dt><dd><c:out value="${emailAddress}" /></dd>
	</dl>
	<a href="${fn:escapeXml(redirect)}">${msg['back']}</a>
</div>
