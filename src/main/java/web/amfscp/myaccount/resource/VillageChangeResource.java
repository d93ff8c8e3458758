/*
 * Returns the postal codes of one village as JSON for the edit portlet. It reads "village", loads
 * matching MasterProvince records and prints them under "listPostal". It is the last link in the
 * province, city, subdistrict and village chain.
 */
package web.amfscp.myaccount.resource;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.util.ParamUtil;

import java.util.List;

import javax.portlet.PortletException;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

import svc.amfscp.masterdata.model.MasterProvince;
import svc.amfscp.masterdata.service.MasterProvinceLocalServiceUtil;

/**
 * Bound to resource command "/changeVillageResource" of the edit portlet.
 */
@Component(immediate = true, property = { 
				"mvc.command.name=/changeVillageResource",
				"javax.portlet.name=web_amfscp_myaccount_AmfscpMyAccountEditPortlet" }, 
		service = MVCResourceCommand.class)
public class VillageChangeResource implements MVCResourceCommand {
	private Log log = LogFactoryUtil.getLog(getClass());
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse) throws PortletException {
		try {
			// A missing parameter arrives as "" and is passed to the lookup as is.
			String village = ParamUtil.getString(resourceRequest, "village");
			
			List<MasterProvince> listPostal = MasterProvinceLocalServiceUtil.getPostalcodeByVillage(village);
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
			
			// Unlike the other lookups, the list is not sorted, so the JSON keeps the order the
			// service returned.
			jsonObject.put("listPostal", listPostal);
			resourceResponse.getWriter().println(jsonObject.toString());
			
			// false after a successful write; true only when an exception was caught.
			return false;
		} catch (Exception e) {
			log.error("Error getting data benefit and TOS : " + e.getMessage());
		}
		return true;
	}

}
