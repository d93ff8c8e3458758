<%@ include file="/init.jspf" %>
<portlet:renderURL var="viewURL" escapeXml="false" />
<portlet:renderURL var="editAccountURL">
	<portlet:param name="mvcRenderCommandName" value="/editAccountRender" />
</portlet:renderURL>

<div class="my-account">
	<div class="my-account-header" style="background-image: url('${fn:escapeXml(urlShape)}')">
		<img class="portrait" src="${fn:escapeXml(portraitURL)}" alt="${msg['profile-picture']}" />
		<h2><c:out value="${fullName}" /></h2>
		<c:if test="${isVerified}"><span class="verified">${msg['verified']}</span></c:if>
	</div>
	<dl>
		<dt>${msg['birth-date']}</dt><dd><c:out value="${birthDate}" /></dd>
		<dt>${msg['email-address']}</dt><dd><c:out value="${emailAddress}" /></dd>
		<dt>${msg['mobile-phone']}</dt><dd><c:out value="${mobilePhoneNO}" /></dd>
		<dt>${msg['whatsapp-number']}</dt><dd><c:out value="${whatsappNumber}" /></dd>
		<dt>${msg['address']}</dt><dd><c:out value="${fullAddress}" /></dd>
		<dt>${msg['language']}</dt><dd><c:out value="${language}" /></dd>
	</dl>
	<ul class="links">
		<li><a href="${fn:escapeXml(urlEdit)}">${msg['change-data']}</a></li>
		<li><a href="${fn:escapeXml(urlReset)}">${msg['change-password']}</a></li>
		<li><a href="${fn:escapeXml(urlEmmaCard)}"><img src="${fn:escapeXml(urlBox)}" alt="" />${msg['emma-card']}</a></li>
	</ul>
	<form action="${editAccountURL}" method="post">
		<input type="hidden" name="<portlet:namespace />authToken" value="${fn:escapeXml(authToken)}" />
		<input type="hidden" name="<portlet:namespace />userId" value="${userId}" />
		<input type="hidden" name="<portlet:namespace />firstName" value="${fn:escapeXml(firstName)}" />
		<input type="hidden" name="<portlet:namespace />middleName" value="${fn:escapeXml(middleName)}" />
		<input type="hidden" name="<portlet:namespace />lastName" value="${fn:escapeXml(lastName)}" />
		<input type="hidden" name="<portlet:namespace />dateOfBirth" value="${fn:escapeXml(birthDate)}" />
		<input type="hidden" name="<portlet:namespace />phoneNo" value="${fn:escapeXml(mobilePhoneNO)}" />
		<input type="hidden" name="<portlet:namespace />emailAddress" value="${fn:escapeXml(emailAddress)}" />
		<input type="hidden" name="<portlet:namespace />redirect" value="${fn:escapeXml(viewURL)}" />
		<button type="submit">${msg['edit-account']}</button>
	</form>
</div>
