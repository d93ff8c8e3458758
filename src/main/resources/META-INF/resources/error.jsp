<%@ include file="/init.jspf" %>

<div class="my-account error">
	<p>${msg['request-refused']}</p>
	<a href="<portlet:renderURL />">${msg['back']}</a>
</div>
