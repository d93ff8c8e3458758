/*
 * Handles the my-account edit form: it checks request flags, reads the field chosen by the status
 * parameter and applies the change. Language and profile picture changes are written straight to
 * the portal user. Email, phone and address changes need the user's DRAFT OTP code to match the
 * submitted code; each of the user's policies then gets a Salesforce case, with type and priority
 * taken from that policy's product. Local loyalty and phone records are updated, and the OTP
 * deleted, only when at least one case succeeds. Paths that get past the checks end with a
 * redirect to the submitted redirect URL.
 */
package web.amfscp.myaccount.action;

import api.common.amfscp.util.CommonUtil;
import api.impl.amfscp.AMORImplApiUtil;
import api.impl.amfscp.EIPImplApiUtil;
import api.impl.amfscp.SalesforceImplApiUtil;
import api.impl.amfscp.enums.ChangeDataTypeEnum;

import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Contact;
import com.liferay.portal.kernel.model.Phone;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.BaseMVCActionCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand;
import com.liferay.portal.kernel.service.PhoneLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.File;
import java.util.List;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;

import org.osgi.service.component.annotations.Component;

import svc.amfs.product.model.Product;
import svc.amfs.product.service.ProductLocalServiceUtil;
import svc.amfscp.audittrail.service.AuditTrailLocalServiceUtil;
import svc.amfscp.loyalty.dto.LoyaltyAccountDto;
import svc.amfscp.loyalty.dto.PolicyDto;
import svc.amfscp.loyalty.service.LoyaltyLocalServiceUtil;
import svc.amfscp.otp.model.OtpConfirmation;
import svc.amfscp.otp.service.OtpConfirmationLocalServiceUtil;

import web.amfscp.myaccount.constants.MyAccountConstants;

/**
 * Registered as the MVC action command named /editAccountAction for the edit portlet, so that
 * portlet sends this action URL here.
 */
@Component(
		immediate = true, 
		property = {
				  "javax.portlet.name=web_amfscp_myaccount_AmfscpMyAccountEditPortlet",
				  "mvc.command.name=/editAccountAction"
				  }
		, service = MVCActionCommand.class
	)
public class EditAccountAction extends BaseMVCActionCommand {

	// Logger taken from the runtime class, one per component instance.
	private Log log = LogFactoryUtil.getLog(this.getClass());
	
	@Override
	protected void doProcessAction(ActionRequest actionRequest, ActionResponse actionResponse) throws Exception {
		
		// Every exception in the body, including the one thrown when the xss check fails, ends in
		// the outer catch, which only logs the message; no redirect or user message is set on that
		// path.
		try {
			log.info("Action Edit Account Start .....");
			// The service context is used only further down, when a new mobile phone record has to
			// be added.
			ServiceContext serviceContext = ServiceContextFactory.getInstance(User.class.getName(), actionRequest);
			ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
			// The signed-in user is the account being edited; the screen name is later used to
			// find the matching loyalty account.
			User users = themeDisplay.getUser();
			String userName = users.getScreenName();
			
			//validating csrf & xss
			boolean isAuthorized = ParamUtil.getBoolean(actionRequest,"isAuthorized");
			// ParamUtil returns false for a missing or non-boolean parameter, so the request must
			// carry isAuthorized and validCSRF as true to go on.
			boolean validCSRF = ParamUtil.getBoolean(actionRequest,"validCSRF");
			boolean xssPass = ParamUtil.getBoolean(actionRequest,"xssPass");
			if(!isAuthorized || !validCSRF) {
				log.error("parameter group submit action - isAuthorized : "+isAuthorized+" | validCSRF : "+validCSRF);
				// On a failed check the render goes to the error page and the method returns
				// before any change or redirect.
				actionResponse.getRenderParameters().setValue("mvcPath", "/error.jsp");
				return;
			}
			if(!xssPass) {
				PortletConfig portletConfig = (PortletConfig) actionRequest.getAttribute("javax.portlet.config");
				// The localized message becomes the exception text, so it only reaches the log
				// through the outer catch.
				String msg = LanguageUtil.format(portletConfig.getResourceBundle(themeDisplay.getLocale()), "xss-validation-not-pass", xssPass);
				throw new Exception(msg);
			}
			// These defaults stay empty unless the branch for the submitted status sets them; for
			// example the language branch never sets caseTypeConfig.
			String oldValue = "";
			String newValue = "";
			ChangeDataTypeEnum trxType = null;
			String caseTypeConfig = "";
			File profilePicture =  null;
			String newAddress = "";
			String provinsi = "";
			String kota = "";
			String kecamatan = "";
			String kelurahan = "";
			String kodepos = "";
			//Get all Parameter Data
			String updateType = ParamUtil.getString(actionRequest,"status");
			String otpCode = ParamUtil.getString(actionRequest,"otpCode");
			String redirect = ParamUtil.getString(actionRequest, "redirect");
			
			// Logs only whether a code was sent, never the code itself.
			log.info("OTP submitted : "+!otpCode.isEmpty());
			String validateOtp = "";
			// The user's record in DRAFT status holds the expected code; the same record is
			// deleted later once a change goes through.
			OtpConfirmation draftOtp = OtpConfirmationLocalServiceUtil.findByUserStatus(users.getUserId(), "DRAFT");
			validateOtp = draftOtp != null ? draftOtp.getOtpCode(): "";
			// The status parameter is compared with each enum key to pick which form fields to
			// read.
			if(updateType.equals(ChangeDataTypeEnum.ADDRESS.getKey())) {
				oldValue = ParamUtil.getString(actionRequest, "currentAddress");
				newAddress = ParamUtil.getString(actionRequest, "newAddress");
				provinsi = ParamUtil.getString(actionRequest, "provinsi");
				kota = ParamUtil.getString(actionRequest, "kota");
				kecamatan = ParamUtil.getString(actionRequest, "kecamatan");
				kelurahan = ParamUtil.getString(actionRequest, "kelurahan");
				kodepos = ParamUtil.getString(actionRequest, "kodepos");
				// For example newAddress "Jl. Mawar 1", kelurahan "A", kecamatan "B", kota "C",
				// provinsi "D" and kodepos "12345" give "Jl. Mawar 1, A, B, C, D - 12345". This
				// joined text is the new value sent to Salesforce, while the separate parts update
				// the loyalty account.
				newValue = newAddress+", "+kelurahan+", "+kecamatan+", "+kota+", "+provinsi+" - "+kodepos;
				trxType =  ChangeDataTypeEnum.ADDRESS;
	    		// Default case type for an address change; it may be replaced for each policy
	    		// below.
	    		caseTypeConfig = MyAccountConstants.UPDATE_ADDRESS;
			} else if(updateType.equals(ChangeDataTypeEnum.EMAIL.getKey())){
				oldValue = ParamUtil.getString(actionRequest, "currentEmailAddress");
	    		newValue = ParamUtil.getString(actionRequest, "newEmailAddress");
	    		trxType = ChangeDataTypeEnum.EMAIL;
	    		caseTypeConfig = MyAccountConstants.UPDATE_EMAIL_KONVEN;
	    		
			} else if(updateType.equals(ChangeDataTypeEnum.PHONE_NUMBER.getKey())) {
				oldValue = ParamUtil.getString(actionRequest, "currentPhone");
	    		newValue = ParamUtil.getString(actionRequest, "newPhone");
	    		trxType = ChangeDataTypeEnum.PHONE_NUMBER;
	    		caseTypeConfig = MyAccountConstants.UPDATE_HANDPHONE_KONVEN;
			} else if(updateType.equals(ChangeDataTypeEnum.LANGUAGE.getKey())) {
				oldValue = ParamUtil.getString(actionRequest, "currentLanguage");
	    		newValue = ParamUtil.getString(actionRequest, "newLanguage");
	    		trxType = ChangeDataTypeEnum.LANGUAGE;
			} else if(updateType.equals(ChangeDataTypeEnum.PROFILE_PICTURE.getKey())) {
				// The picture arrives as a multipart upload, so the request is wrapped to read the
				// file part.
				UploadPortletRequest uploadPortletRequest = PortalUtil.getUploadPortletRequest(actionRequest);
				profilePicture = uploadPortletRequest.getFile("profilePicture");
	    		trxType = ChangeDataTypeEnum.PROFILE_PICTURE;
			}
			
			log.info("oldValue : "+oldValue);
			log.info("newValue : "+newValue);
			// Language and picture changes are applied at once, without the OTP check or any case
			// creation.
			if(trxType.equals(ChangeDataTypeEnum.LANGUAGE)) {
				users.setLanguageId(newValue);
				UserLocalServiceUtil.updateUser(users);
				CommonUtil.successMessage(actionRequest, new String[] {"success-update-data"});
    			// Flags the portlet's default success message as hidden, so only the custom
    			// message added just before is shown.
    			SessionMessages.add(actionRequest, PortalUtil.getPortletId(actionRequest) + SessionMessages.KEY_SUFFIX_HIDE_DEFAULT_SUCCESS_MESSAGE);
			} else if(trxType.equals(ChangeDataTypeEnum.PROFILE_PICTURE)) {
				// The uploaded file is read into bytes and handed to the portal's portrait update
				// for this user.
				byte[] img =  FileUtil.getBytes(profilePicture);
				UserLocalServiceUtil.updatePortrait(users.getUserId(), img);
				CommonUtil.successMessage(actionRequest, new String[] {"success-update-data"});
				SessionMessages.add(actionRequest, PortalUtil.getPortletId(actionRequest) + SessionMessages.KEY_SUFFIX_HIDE_DEFAULT_SUCCESS_MESSAGE);
			} else {
				// a pending OTP must exist, otherwise an empty code would match
				if(draftOtp != null && validateOtp.equals(otpCode)) {
					// The loyalty account is found by screen name; without one the change is
					// refused with failed-update.
					LoyaltyAccountDto dto = LoyaltyLocalServiceUtil.getLoyaltyAccountByUsername(userName);
					if(null != dto) {
						JSONObject resAmor = null;
						// Errors from the AMOR call are only logged and do not stop the flow. Its
						// result is not checked, and an address change makes no AMOR call.
						try {
							if(updateType.equals(ChangeDataTypeEnum.EMAIL.getKey())) {
								resAmor = AMORImplApiUtil.changeEmail(dto.getUserName(), newValue);
							} else if(updateType.equals(ChangeDataTypeEnum.PHONE_NUMBER.getKey())) {
								resAmor = AMORImplApiUtil.changePhoneNumber(dto.getUserName(), newValue);
							}
							log.info("resAmor > "+resAmor);
						}catch (Exception e) {
							log.error("resAmor > "+resAmor, e);
						}
						
						// Cases are raised only for email, phone and address changes.
						if(updateType.equals(ChangeDataTypeEnum.EMAIL.getKey()) || updateType.equals(ChangeDataTypeEnum.PHONE_NUMBER.getKey()) || updateType.equals(ChangeDataTypeEnum.ADDRESS.getKey())) {
							List<PolicyDto> list = LoyaltyLocalServiceUtil.getPolicyByUserId(dto.getUserId());
							// Counts the policies whose Salesforce case came back with status
							// "00".
							int increment = 0;
							// The default is kept so that each policy starts from it again.
							// Without the reset in the loop, a DMTM case type picked for one
							// policy would carry over to the next.
							String defaultCaseTypeConfig = caseTypeConfig;
							for (int i=0;i<list.size();i++) {
								try {
									log.info("Calling API getPolicyDetails........");
									JSONObject response = EIPImplApiUtil.getPolicyDetails(list.get(i).getPolicyNumber());
									log.info("End Call API getPolicyDetails.......");
									// The plan code is read from body, then the customer type,
									// then the first hasPolicyAccount entry, then its first
									// isAssociatedWithLifeInsuranceProduct entry. A missing key
									// throws into the catch for this policy, and the loop goes on
									// with the next one.
									JSONObject policy = response.getJSONObject(MyAccountConstants.BODY).getJSONObject(MyAccountConstants.CUSTOMER_TYPE);
		    						JSONArray listPolicy = policy.getJSONArray("hasPolicyAccount");
		    						JSONArray listPolicyProduct = listPolicy.getJSONObject(0).getJSONArray("isAssociatedWithLifeInsuranceProduct");
		    						String planCd = listPolicyProduct.getJSONObject(0).getString("planCd").trim();
		    						String policyNo = list.get(i).getPolicyNumber();
		    						List<Product> listPro = ProductLocalServiceUtil.getProductByPlanCode(planCd);
		    						// Priority is medium unless the first product found for the
		    						// plan has the prestige type code.
		    						String priority = MyAccountConstants.PRIORITY_MEDIUM;
		    						caseTypeConfig = defaultCaseTypeConfig;
		    						if(!listPro.isEmpty()) {
		    							priority = (listPro.get(0).getTypeCode().equals(MyAccountConstants.PRODUCT_PRESTIGE))?MyAccountConstants.PRIORITY_HIGH : MyAccountConstants.PRIORITY_MEDIUM;
		    							// For example, an email change on a DMTM product uses
		    							// UPDATE_EMAIL_DMTM. An RLS product maps to the
		    							// conventional constants, which equal the defaults, and
		    							// any other source code keeps the default.
		    							if(listPro.get(0).getSourceCode().equals(MyAccountConstants.PRODUCT_SOURCE_DMTM)) {
		    								if(trxType.equals(ChangeDataTypeEnum.EMAIL)) {
		    									caseTypeConfig = MyAccountConstants.UPDATE_EMAIL_DMTM;
		    								} else if(trxType.equals(ChangeDataTypeEnum.PHONE_NUMBER)) {
		    									caseTypeConfig = MyAccountConstants.UPDATE_HANDPHONE_DMTM;
		    								} else if(trxType.equals(ChangeDataTypeEnum.ADDRESS)) {
		    									caseTypeConfig = MyAccountConstants.UPDATE_ADDRESS_DMTM;
		    								}
		    							} else if(listPro.get(0).getSourceCode().equals("RLS")) {
		    								if(trxType.equals(ChangeDataTypeEnum.EMAIL)) {
		    									caseTypeConfig = MyAccountConstants.UPDATE_EMAIL_KONVEN;
		    								} else if(trxType.equals(ChangeDataTypeEnum.PHONE_NUMBER)) {
		    									caseTypeConfig = MyAccountConstants.UPDATE_HANDPHONE_KONVEN;
		    								} else if(trxType.equals(ChangeDataTypeEnum.ADDRESS)) {
		    									caseTypeConfig = MyAccountConstants.UPDATE_ADDRESS;
		    								}
		    								
		    							}
		    						}
		    						try {
		    							JSONObject res = SalesforceImplApiUtil.changeData(trxType, policyNo, priority, caseTypeConfig, oldValue, newValue);
		    							// A status other than "00" is written to the audit trail
		    							// with the policy; an exception from the call is only
		    							// logged.
		    							if("00".equals(res.getString("status"))) {
		    								increment++;
		    							} else {
		    								AuditTrailLocalServiceUtil.saveAuditTrail(actionRequest, PolicyDto.class.getSimpleName(),"Failed send sfdc for policy no : "+list.get(i).getPolicyNumber(), list.get(i), "CREATE");
		    								
		    							}
		    							
		    						}catch (Exception e) {
		    							log.error("Error send sfdc for policy no : "+list.get(i).getPolicyNumber(), e);
									}
								}catch (Exception e) {
									log.error("Error get policy details for policy no : "+list.get(i).getPolicyNumber(), e);
								}
							}
							
							// The OTP record is deleted only when at least one case succeeded.
							// When all fail it is kept, and the user sees failed-update.
							if(increment > 0) {
								OtpConfirmationLocalServiceUtil.deleteOtpConfirmation(draftOtp.getOtpId());
								
								if(updateType.equals(ChangeDataTypeEnum.ADDRESS.getKey())) {
									// Each address part is stored as its own loyalty field update,
									// with the account's old value next to the new one.
									LoyaltyLocalServiceUtil.updateLoyaltyAccount(dto.getUserName(), "address", dto.getAddress(), newAddress);
									LoyaltyLocalServiceUtil.updateLoyaltyAccount(dto.getUserName(), "province", dto.getProvince(), provinsi);
									LoyaltyLocalServiceUtil.updateLoyaltyAccount(dto.getUserName(), "city", dto.getCity(), kota);
									LoyaltyLocalServiceUtil.updateLoyaltyAccount(dto.getUserName(), "subdistrict", dto.getSubdistrict(), kecamatan);
									LoyaltyLocalServiceUtil.updateLoyaltyAccount(dto.getUserName(), "village", dto.getVillage(), kelurahan);
									LoyaltyLocalServiceUtil.updateLoyaltyAccount(dto.getUserName(), "postalcode", dto.getPostalcode(), kodepos);
								}
								
								if(updateType.equals(ChangeDataTypeEnum.PHONE_NUMBER.getKey())) {
									// Looks for portal phone rows on the user's contact that hold
									// the old number with the mobile type id.
									DynamicQuery dynamicQuery = PhoneLocalServiceUtil.dynamicQuery();
									dynamicQuery.add(RestrictionsFactoryUtil.eq("number", oldValue));
									dynamicQuery.add(RestrictionsFactoryUtil.eq("classPK", users.getContactId()));
									if(updateType.equals(ChangeDataTypeEnum.PHONE_NUMBER.getKey())) {
										dynamicQuery.add(RestrictionsFactoryUtil.eq("typeId", MyAccountConstants.MOBILE_PHONE_TYPEID));	
									}
									
									List<Phone> phones = PhoneLocalServiceUtil.dynamicQuery(dynamicQuery);
									if(!phones.isEmpty()) {
										// Every matching row gets the new number.
										for(Phone phone : phones) {
											phone.setNumber(newValue);
											PhoneLocalServiceUtil.updatePhone(phone);
										}
									} else if(updateType.equals(ChangeDataTypeEnum.PHONE_NUMBER.getKey())) {
										// When no row matches, a new primary mobile phone is added
										// to the user's contact with the new number.
										PhoneLocalServiceUtil.addPhone(users.getPrimaryKey(), Contact.class.getName(),
												users.getContactId(), newValue, null, MyAccountConstants.MOBILE_PHONE_TYPEID, true, serviceContext);
									}
								}
								// The audit entry stores the OTP record, keyed by its primary key,
								// under the User entity name.
								AuditTrailLocalServiceUtil.saveAuditTrail(actionRequest, User.class.getSimpleName(),String.valueOf(draftOtp.getPrimaryKey()), draftOtp, "UPDATE");
								CommonUtil.successMessage(actionRequest, new String[] {"success-update-data"});
								SessionMessages.add(actionRequest, PortalUtil.getPortletId(actionRequest) + SessionMessages.KEY_SUFFIX_HIDE_DEFAULT_SUCCESS_MESSAGE);
							} else {
								CommonUtil.errorMessage(actionRequest, new String[] {"failed-update"});
							}
						} else {
							CommonUtil.errorMessage(actionRequest, new String[] {"failed-update"});
						}
					} else {
						CommonUtil.errorMessage(actionRequest, new String[] {"failed-update"});
					}
				} else {
					CommonUtil.errorMessage(actionRequest, new String[] {"invalid-otp-code"});
				}
			}
			// Both success and error messages set above are shown after this redirect to the URL
			// the form submitted.
			actionResponse.sendRedirect(redirect);
			log.info("Action Edit Account End .....");
		} catch (Exception e) {
			log.error("Error Action Edit Account : "+e.getMessage());
		}
	}
}
