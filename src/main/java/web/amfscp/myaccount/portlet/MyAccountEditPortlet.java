/*
 * Renders the account edit form. It looks up the signed-in user's loyalty account by screen name.
 * When that account has at least one policy, it copies address, contact and language fields and a
 * back link into request attributes for edit.jsp. The sorted province list is set whenever the
 * account exists, and the CSRF token and ChangeDataTypeEnum values are set after that. Any
 * exception is logged, so the JSP still renders with whatever attributes were set before the
 * failure.
 */
package web.amfscp.myaccount.portlet;

import api.common.amfscp.util.CSRFValidationUtil;
import api.impl.amfscp.enums.ChangeDataTypeEnum;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

import svc.amfscp.loyalty.dto.LoyaltyAccountDto;
import svc.amfscp.loyalty.dto.PolicyDto;
import svc.amfscp.loyalty.service.LoyaltyLocalServiceUtil;
import svc.amfscp.masterdata.model.MasterProvince;
import svc.amfscp.masterdata.service.MasterProvinceLocalServiceUtil;

/**
 * Registered under the MYACCOUNT_EDIT key, with edit.jsp as its default view; that view reads the
 * attributes set in render.
 */
@Component(immediate = true, property = { "com.liferay.portlet.display-category=AMFSCP My Account",
		"com.liferay.portlet.header-portlet-css=/css/main.css",
		"com.liferay.portlet.instanceable=true",
		"javax.portlet.display-name=AMFSCP My Account Edit",
		"javax.portlet.init-param.template-path=/",
		"javax.portlet.init-param.view-template=/edit.jsp",
		"javax.portlet.name=web_amfscp_myaccount_AmfscpMyAccountEditPortlet",
		"javax.portlet.resource-bundle=content.Language",
		"javax.portlet.security-role-ref=power-user,user",
		"javax.portlet.version=3.0" }, service = Portlet.class)
public class MyAccountEditPortlet extends MVCPortlet {

	private static Log log = LogFactoryUtil.getLog(MyAccountEditPortlet.class);

	@Override
	public void render(RenderRequest renderRequest, RenderResponse renderResponse)
			throws IOException, PortletException {
		try {

			ThemeDisplay td = (ThemeDisplay) renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
			User users = td.getUser();
			String userName = users.getScreenName();
			// The token is fetched before the account lookup but published only at the end. A
			// failure in between therefore leaves authToken unset for the JSP.
			String authToken = CSRFValidationUtil.authToken(renderRequest);
			LoyaltyAccountDto dto = LoyaltyLocalServiceUtil.getLoyaltyAccountByUsername(userName);
			if(null!=dto){
				List<PolicyDto> list = LoyaltyLocalServiceUtil.getPolicyByUserId(dto.getUserId());
				List<MasterProvince> listProvince = MasterProvinceLocalServiceUtil.getAllProvince();
				// Form attributes are set only when the user holds at least one policy. With none,
				// the JSP gets only the province list, the token and the status values.
				if(list.size()>0){
					String emailAddress = users.getEmailAddress();
					// Both a real null and the literal text "null" become an empty string; for
					// example, a city of "null" shows as a blank field.
					String alamat = (dto.getAddress()==null||dto.getAddress().equals("null"))?"":dto.getAddress();
					String province = (dto.getProvince()==null||dto.getProvince().equals("null"))?"":dto.getProvince();
					String city = (dto.getCity()==null||dto.getCity().equals("null"))?"":dto.getCity();
					String subdistrict = (dto.getSubdistrict()==null||dto.getSubdistrict().equals("null"))?"":dto.getSubdistrict();
					String village = (dto.getVillage()==null||dto.getVillage().equals("null"))?"":dto.getVillage();
					String postalcode = (dto.getPostalcode()==null||dto.getPostalcode().equals("null"))?"":dto.getPostalcode();
					// Phone and WhatsApp skip the "null" filter, and only the phone number is
					// trimmed, through StringUtil.trim.
					String mobilePhoneNO = dto.getPhoneNumber();
					String whatsappNumber = dto.getWhatsappNumber();
					String language = users.getLanguageId();
					// The back link joins the private group path, the site's friendly URL and "/".
					// For example, "/group" + "/guest" + "/" gives "/group/guest/".
					String backUrl = "";
					String url = "/";
					StringBuilder editUrl = new StringBuilder();
					editUrl.append(td.getPathFriendlyURLPrivateGroup());
					editUrl.append(td.getSiteGroup().getFriendlyURL());
					editUrl.append(url);
					backUrl = editUrl.toString();

					// String.trim is called directly on the email, so a null address throws here
					// and the rest of this block is skipped.
					renderRequest.setAttribute("emailAddress", emailAddress.trim());
					renderRequest.setAttribute("mobilePhoneNO", StringUtil.trim(mobilePhoneNO));
					renderRequest.setAttribute("whatsappNumber", whatsappNumber);
					renderRequest.setAttribute("language", language);
					renderRequest.setAttribute("backUrl", backUrl);
					renderRequest.setAttribute("alamat", alamat);
					renderRequest.setAttribute("province", province);
					renderRequest.setAttribute("city", city);
					renderRequest.setAttribute("subdistrict", subdistrict);
					renderRequest.setAttribute("village", village);
					renderRequest.setAttribute("postalcode", postalcode);
				}
				// sorted() uses the natural ordering of MasterProvince, so the model must be
				// Comparable; otherwise a ClassCastException ends in the catch below. The list was
				// fetched before the policy check, so it is set even when the user has no
				// policies.
				List<MasterProvince> sortedList = listProvince.stream()
						.sorted()
			            .collect(Collectors.toList());
				
				renderRequest.setAttribute("listProvince",sortedList);
			}
			renderRequest.setAttribute("authToken", authToken);
			// Every ChangeDataTypeEnum constant is passed to the JSP under "status".
			renderRequest.setAttribute("status", ChangeDataTypeEnum.values());

		} catch (Exception e) {
			// The error is logged and swallowed, so the render goes on.
			log.error("Error While Rendering MyAccountEditPortlet : "+e.getMessage(), e);
				
		}
		// This runs both after success and after a logged failure, so edit.jsp is dispatched in
		// either case.
		super.render(renderRequest, renderResponse);
	}

}
