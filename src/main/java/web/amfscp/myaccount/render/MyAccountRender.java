/*
 * Prepares the edit-account view. It reads the account fields sent with the request and, only when
 * the request's authToken passes CSRFValidationUtil, copies them into request attributes for the
 * JSP, with the birth date reformatted. The same JSP path is returned whatever happens, so a
 * rejected token or an exception yields the page with none of these attributes set.
 */
package web.amfscp.myaccount.render;

import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.DateUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;
import com.liferay.portal.kernel.util.ParamUtil;

import java.util.Date;

import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.myaccount.constants.MVCCommandNames;
import web.amfscp.myaccount.constants.MyAccountConstants;

/**
 * Registered as render command "/editAccountRender" for the portlet named here, so the MVC portlet
 * calls render when that command name is requested.
 */
@Component(immediate = true, property = { 
		"mvc.command.name=/editAccountRender",
		"javax.portlet.name=web_amfscp_myaccount_AmfscpMyAccountPortlet"
	}, 
	service = MVCRenderCommand.class)
public class MyAccountRender implements MVCRenderCommand {
	private Log log = LogFactoryUtil.getLog(MyAccountRender.class);

	@Override
	public String render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException {
		try {
			String redirect = ParamUtil.getString(renderRequest, "redirect");
			String authToken = ParamUtil.getString(renderRequest, "authToken");
			// ParamUtil gives 0 for a missing or non-numeric userId and an empty string for
			// missing text parameters, so absent fields reach the JSP as 0 or "".
			long userId = ParamUtil.getLong(renderRequest, "userId");
			String firstName = ParamUtil.getString(renderRequest, "firstName");
			String middleName = ParamUtil.getString(renderRequest, "middleName");
			String lastName = ParamUtil.getString(renderRequest, "lastName");
			Date dateOfBirth = ParamUtil.getDate(renderRequest, "dateOfBirth", MyAccountConstants.SDF_FORMATTER);
			String phoneNo = ParamUtil.getString(renderRequest, "phoneNo");
			String emailAddress = ParamUtil.getString(renderRequest, "emailAddress");
			
			// Validate CSRF
			boolean isAkses = CSRFValidationUtil.isValidRequest(renderRequest, authToken);
			// Every attribute is set only inside this check; when it fails nothing is set and
			// nothing is logged.
			if (isAkses) {
				renderRequest.setAttribute("redirect", redirect);
				renderRequest.setAttribute("authToken", authToken);
				renderRequest.setAttribute("userId", userId);
				renderRequest.setAttribute("firstName", firstName);
				renderRequest.setAttribute("middleName", middleName);
				renderRequest.setAttribute("lastName", lastName);
				// The date parsed from the request with SDF_FORMATTER is written back as a string
				// in PICKER_FMT through DateUtil, with null passed as the third argument.
				renderRequest.setAttribute("dateOfBirth", DateUtil.formatDate(dateOfBirth, MyAccountConstants.PICKER_FMT, null));
				renderRequest.setAttribute("phoneNo", phoneNo);
				renderRequest.setAttribute("emailAddress", emailAddress);
			}
		} catch (Exception e) {
			// Only the message is logged, not the stack trace; control then falls through to
			// return the same view.
			log.error("Error While Rendering MyAccountRender : "+ e.getMessage());
		}
		
		return MVCCommandNames.JSP_EDIT_ACCOUNT;
	}//Endofmethod

}//EndofClass
