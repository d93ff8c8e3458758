/*
 * Renders the account summary page. It resolves the signed-in user's loyalty account by screen
 * name, builds a display name, full address, formatted birth date and contact fields from it, and
 * reads the verification state from the session. It then builds image URLs from an Assets/Vector
 * document folder and page links through MyAccountUtil. Everything is published as request
 * attributes for view.jsp, with "-" in place of most missing values. Any exception is logged, and
 * the JSP renders with whatever attributes were set up to that point.
 */
package web.amfscp.myaccount.portlet;

import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.DateUtil;

import com.liferay.document.library.kernel.service.DLAppServiceUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

import svc.amfscp.loyalty.dto.LoyaltyAccountDto;
import svc.amfscp.loyalty.service.LoyaltyLocalServiceUtil;

import web.amfscp.myaccount.constants.MyAccountConstants;
import web.amfscp.myaccount.util.MyAccountUtil;
import web.amfscp.verification.dto.VerificationDto;
import web.amfscp.verification.util.VerificationUtil;

/**
 * Setting private-session-attributes=false lets this portlet share portlet-session attributes with
 * other portlets, so the session passed to VerificationUtil below can hold their values.
 */
@Component(immediate = true, property = { "com.liferay.portlet.display-category=AMFSCP My Account",
		"com.liferay.portlet.header-portlet-css=/css/main.css",
		"com.liferay.portlet.instanceable=true",
		"com.liferay.portlet.private-session-attributes=false",
		"javax.portlet.display-name=AMFSCP My Account",
		"javax.portlet.init-param.template-path=/",
		"javax.portlet.init-param.view-template=/view.jsp",
		"javax.portlet.name=web_amfscp_myaccount_AmfscpMyAccountPortlet",
		"javax.portlet.resource-bundle=content.Language",
		"javax.portlet.security-role-ref=power-user,user",
		"javax.portlet.version=3.0" }, service = Portlet.class)
public class MyAccountPortlet extends MVCPortlet {
	private static Log log = LogFactoryUtil.getLog(MyAccountPortlet.class);

	@Override
	public void render(RenderRequest renderRequest, RenderResponse renderResponse)
			throws IOException, PortletException {
		try {
			log.info("==== MyAccountPortlet Start ====");
			ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
			User users = themeDisplay.getUser();
			String userName = users.getScreenName();
			String authToken = CSRFValidationUtil.authToken(renderRequest);
			// The token is set first, so it is in place even if a later step throws.
			renderRequest.setAttribute("authToken", authToken);
			PortletSession psession = renderRequest.getPortletSession();
			// Reads the verification state for this screen name from the portlet session. The
			// result is used only for isVerified at the end.
			VerificationDto verifDto = VerificationUtil.checkVerificationSession(renderRequest, psession,
					themeDisplay.getUser().getScreenName());
			
			String portraitURL = users.getPortraitURL(themeDisplay);
			
			// With no portrait URL, the picture falls back to DEFAULT_PICTURE under this portlet's
			// context path. For example, a context of "/o/myaccount" gives
			// "/o/myaccount/images/male-profile-pict.jpg".
			if(Validator.isNull(portraitURL)) {
				portraitURL = renderRequest.getContextPath().concat(MyAccountConstants.DEFAULT_PICTURE);
			}

			// These values stay null when the account is missing. The attribute calls below turn
			// them into "-", except dob, which is stored as null.
			String fullNameStr = null, emailAddress = null, mobilePhoneNO = null;
			String whatsappNumber = null, dob = null, fullAddressStr = null;
			String language = ""; 
			// Only the exact id in_ID shows Indonesian; every other language id is labelled
			// English (United States).
			if (users.getLanguageId().equals("in_ID")) {
				language = "Bahasa Indonesia (Indonesia)";
			} else {
				language = "English (United States)";
			}
			
			LoyaltyAccountDto dto = LoyaltyLocalServiceUtil.getLoyaltyAccountByUsername(userName);
			if (null != dto) {
				String alamat = dto.getAddress();
				String province = dto.getProvince();
				String city = dto.getCity();
				String subdistrict = dto.getSubdistrict();
				String village = dto.getVillage();
				String postalcode = dto.getPostalcode();
				StringBuilder fullAddress = new StringBuilder();
				// A part is skipped when Validator reports it null or when it equals "null" or
				// "-". Village through province are joined with ", ", and the postal code with " -
				// ". For example, "Jl Mawar 1", village "-", subdistrict "Kebayoran", city
				// "Jakarta", province null and postal code "12110" give "Jl Mawar 1, Kebayoran,
				// Jakarta - 12110". If the street is skipped, the result starts with ", ".
				if (Validator.isNotNull(alamat) && !alamat.equals("null") && !alamat.equals("-")) {
					fullAddress.append(alamat);
				}
				if (Validator.isNotNull(village) && !village.equals("null") && !village.equals("-")) {
					fullAddress.append(", "+village);
				}
				if (Validator.isNotNull(subdistrict) && !subdistrict.equals("null") && !subdistrict.equals("-")) {
					fullAddress.append(", "+subdistrict);
				}
				if (Validator.isNotNull(city) && !city.equals("null") && !city.equals("-")) {
					fullAddress.append(", "+city);
				}
				if (Validator.isNotNull(province) && !province.equals("null") && !province.equals("-")) {
					fullAddress.append(", "+province);
				}
				if (Validator.isNotNull(postalcode) && !postalcode.equals("null") && !postalcode.equals("-")) {
					fullAddress.append(" - "+postalcode);
				}
				String firstName= dto.getFirstName();
				String middleName=dto.getMiddleName();
				String lastName=dto.getLastName();
				// The first name is used without filtering. The middle and last names are added,
				// each after a space, only when they pass the same checks as the address parts. A
				// null first name makes the StringBuilder constructor throw, which ends in the
				// catch.
				StringBuilder fullName = new StringBuilder(firstName);
				if(Validator.isNotNull(middleName) && !middleName.equals("null") && !middleName.equals("-")) {
					fullName.append(" "+middleName);
				}
				if(Validator.isNotNull(lastName) && !lastName.equals("null") && !lastName.equals("-") ) {
					fullName.append(" "+lastName);
				}
				fullNameStr = fullName.toString();
				// Contact fields come from the loyalty account and are trimmed, while the separate
				// name attributes below come from the portal User.
				emailAddress = StringUtil.trim(dto.getEmail());
				mobilePhoneNO = StringUtil.trim(dto.getPhoneNumber());
				whatsappNumber = StringUtil.trim(dto.getWhatsappNumber());
				// The birth date is formatted with DASHBOARD_FMT in the theme's locale, so month
				// names follow the page language. An empty date becomes "-".
				dob = Validator.isNotNull(dto.getDob())
							? DateUtil.formatDate(dto.getDob(), MyAccountConstants.DASHBOARD_FMT, themeDisplay.getLocale())
							: "-";
				fullAddressStr = fullAddress.toString();
			} else {
				// The missing account is only logged, and the page still renders.
				log.error("Loyalty Account Not Found with userName : "+ userName);
			}
			
			// Looks up the "Assets" folder at the root (parent 0) of the current site, then
			// "Vector" inside it. If either is missing, getFolder throws and none of the
			// attributes below are set.
			Folder folderAsset = DLAppServiceUtil.getFolder(themeDisplay.getScopeGroupId(), 0, "Assets");
			Folder folder=DLAppServiceUtil.getFolder(themeDisplay.getScopeGroupId(), folderAsset.getFolderId(), "Vector");
			
			// URL prefix /documents/{groupId}/{folderId}/, to which image file names are appended.
			// For example, group 20121 and folder 345 give "/documents/20121/345/boxes.png".
			String url="/documents/"+themeDisplay.getScopeGroupId()+"/"+folder.getFolderId()+"/";
			
			// variable for url link
			String emmaCardUrl = MyAccountUtil.getPathUrl(renderRequest, MyAccountConstants.PAGE_CARD_PROFILE);
			String nextUrl = MyAccountUtil.getPathUrl(renderRequest, MyAccountConstants.PAGE_CHANGE_PASSWORD);
			String editUrl = MyAccountUtil.getPathUrl(renderRequest, MyAccountConstants.PAGE_EDIT_ACCOUNT);
			
			renderRequest.setAttribute("portraitURL", portraitURL);
			renderRequest.setAttribute("urlBox",
					url+"boxes.png");
			renderRequest.setAttribute("urlShape",
					url+"Shape-profile.png");
			renderRequest.setAttribute("urlEmmaCard", emmaCardUrl);
			renderRequest.setAttribute("urlReset", nextUrl);
			renderRequest.setAttribute("urlEdit", editUrl);

			// "-" replaces any value that Validator reports as null.
			renderRequest.setAttribute("emailAddress", Validator.isNotNull(emailAddress)?emailAddress:"-");
			renderRequest.setAttribute("mobilePhoneNO", Validator.isNotNull(mobilePhoneNO)?mobilePhoneNO:"-");
			renderRequest.setAttribute("whatsappNumber", Validator.isNotNull(whatsappNumber)?whatsappNumber:"-");
			// These name parts come from the portal User, while fullName is built from the loyalty
			// account, so the two can differ.
			renderRequest.setAttribute("firstName", users.getFirstName());
			renderRequest.setAttribute("middleName", users.getMiddleName());
			renderRequest.setAttribute("lastName", users.getLastName());
			renderRequest.setAttribute("userId", users.getUserId());
			renderRequest.setAttribute("language", language);
			renderRequest.setAttribute("birthDate",dob);
			renderRequest.setAttribute("fullAddress", Validator.isNotNull(fullAddressStr)?fullAddressStr:"-");
			renderRequest.setAttribute("fullName", Validator.isNotNull(fullNameStr)?fullNameStr:"-");
			// True only when verification passed and the customer is not a guest.
			renderRequest.setAttribute("isVerified", verifDto.isVerified() && !verifDto.isCustomerGuest());

			log.info("==== MyAccountPortlet End ====");
		} catch (Exception e) {
			// Only the message is logged, without the stack trace, and the render continues.
			log.error("Failed when render My Account Portlet, error:" + e.getMessage());
		}
		// This runs after success or after a logged failure, and dispatches view.jsp with the
		// attributes set so far.
		super.render(renderRequest, renderResponse);
	}

	
}
