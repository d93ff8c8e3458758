package web.amfscp.verification.util;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

import svc.amfscp.loyalty.dto.LoyaltyAccountDto;
import svc.amfscp.loyalty.service.LoyaltyLocalServiceUtil;

import web.amfscp.verification.dto.VerificationDto;

public class VerificationUtil {

	/**
	 * A user is verified when a loyalty account has the screen name, and a customer guest when
	 * that account holds no policy. The result is kept in the session for that screen name.
	 */
	public static VerificationDto checkVerificationSession(PortletRequest portletRequest, PortletSession portletSession,
			String screenName) {
		String key = VerificationDto.class.getName() + "_" + screenName;
		VerificationDto dto = (VerificationDto) portletSession.getAttribute(key);
		if (dto == null) {
			LoyaltyAccountDto account = LoyaltyLocalServiceUtil.getLoyaltyAccountByUsername(screenName);
			boolean verified = account != null;
			dto = new VerificationDto(verified, verified && LoyaltyLocalServiceUtil.getPolicyByUserId(account.getUserId()).isEmpty());
			portletSession.setAttribute(key, dto);
		}
		return dto;
	}
}
