/*
 * Creates a one-time code for the signed-in user, sends it by email or SMS, then stores it. The
 * user comes from the ThemeDisplay and the destination from the user's loyalty account, looked up
 * by screen name. "confirmationType" picks the channel: OTP_EMAIL selects email, and any other
 * value, including a missing one read as "", selects SMS. The code is saved as "DRAFT" only after
 * the send call returns, and {"status": true} is written last. Any exception along the way leaves
 * no saved record and no response body, and the method returns false in every case.
 */
package web.amfscp.myaccount.resource;

import api.impl.amfscp.EIPImplApiUtil;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import javax.mail.internet.InternetAddress;
import javax.portlet.PortletException;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;
import svc.amfs.parameter.maintenance.model.ParameterMaintenanceGroup;
import svc.amfs.parameter.maintenance.service.ParameterMaintenanceGroupLocalServiceUtil;
import svc.amfs.parameter.maintenance.service.ParameterMaintenanceLocalServiceUtil;
import svc.amfscp.loyalty.dto.LoyaltyAccountDto;
import svc.amfscp.loyalty.service.LoyaltyLocalServiceUtil;
import svc.amfscp.otp.service.OtpConfirmationLocalServiceUtil;

import web.amfscp.myaccount.constants.MyAccountConstants;
import web.amfscp.myaccount.util.MyAccountUtil;

@Component(
    property = {
        "javax.portlet.name=web_amfscp_myaccount_AmfscpMyAccountEditPortlet",
        "mvc.command.name=/generateOtpResource"
    },
    service = MVCResourceCommand.class
)
public class GenerateOtpResource implements MVCResourceCommand {
	private Log log = LogFactoryUtil.getLog(this.getClass());

	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse) throws PortletException {
		try {
			log.info("Generate Otp Resource Start ...");
			
			ThemeDisplay themeDisplay = (ThemeDisplay)resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
			User users = themeDisplay.getUser();
			String confirmationType = ParamUtil.getString(resourceRequest, "confirmationType");
			
			// The code is generated before the channel is known, so the same value goes to
			// whichever channel is chosen and into the saved record.
			String otp = MyAccountUtil.generateOTP(6);
			log.info("OTP Number generated");
			log.info("confirmationType : "+confirmationType);
			
			//Send OTP
			String confirmationValue = "";
			LoyaltyAccountDto dto = LoyaltyLocalServiceUtil.getLoyaltyAccountByUsername(users.getScreenName());
			if (confirmationType.equals(MyAccountConstants.OTP_EMAIL)) {
				// With no loyalty account the destination stays empty; the same holds for the
				// phone number below.
				confirmationValue = Validator.isNotNull(dto) ? dto.getEmail() : "";
				InternetAddress email = new InternetAddress(confirmationValue);
				MyAccountUtil.sendEmailOtp(email, otp, users.getFullName());
			} else {
				String formatMessage = "";
				confirmationValue = Validator.isNotNull(dto) ? dto.getPhoneNumber() : "";
				// The SMS text comes from parameter group "SMS_CUST_PORTAL", entry "SMS_FORMAT".
				// The entry is used only when its value is non-empty, and the text itself is its
				// name for the user's language id.
				ParameterMaintenanceGroup pg = ParameterMaintenanceGroupLocalServiceUtil.findByCode("SMS_CUST_PORTAL");
				if(pg != null) {
					ParameterMaintenance param = ParameterMaintenanceLocalServiceUtil.findByCode(pg.getPrimaryKey(), pg.getGroupId(), "SMS_FORMAT");
					if(param != null && !param.getParamValue().equals("")) {
						formatMessage = param.getParamName(users.getLanguageId());
					}
				}
				// "XXXX" in the template is replaced by the code, e.g. "Your code is XXXX" becomes
				// "Your code is 123456". If no template was found, formatMessage stays "" and the
				// message sent is empty.
				EIPImplApiUtil.sendCommunicationMessage(confirmationValue, formatMessage.replace("XXXX", otp));
			}
			
			// Stores the code with status "DRAFT" together with the channel and the destination it
			// was sent to.
			OtpConfirmationLocalServiceUtil.saveOtp(users, "DRAFT", otp, confirmationType, confirmationValue, themeDisplay);
			
			JSONObject response = JSONFactoryUtil.createJSONObject();
			response.put("status", true);
			resourceResponse.getWriter().println(response.toString());
			
			log.info("Generate Otp Resource End ...");
		} catch (Exception e) {
			// No error JSON is written here, so a failed request gets an empty body.
			log.error("Error Generate Otp Resource : "+e.getLocalizedMessage());
		}//EndofTryCatch
		
		return false;
	}//Endofmethod

}//EndofClass
