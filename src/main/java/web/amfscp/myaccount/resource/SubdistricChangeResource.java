/*
 * Returns the villages of one subdistrict as JSON for the edit portlet. It reads "subdistric",
 * loads matching MasterProvince records, sorts them and prints them under "listVillage". It
 * follows the city lookup and feeds the postal-code lookup in the chain.
 */
package web.amfscp.myaccount.resource;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.util.ParamUtil;

import java.util.List;
import java.util.stream.Collectors;

import javax.portlet.PortletException;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

import svc.amfscp.masterdata.model.MasterProvince;
import svc.amfscp.masterdata.service.MasterProvinceLocalServiceUtil;

/**
 * Bound to resource command "/changeDistricResource", though it handles the subdistrict-to-village
 * step.
 */
@Component(immediate = true, property = { 
		"mvc.command.name=/changeDistricResource",
		"javax.portlet.name=web_amfscp_myaccount_AmfscpMyAccountEditPortlet" }, 
		service = MVCResourceCommand.class)
public class SubdistricChangeResource implements MVCResourceCommand {
	private Log log = LogFactoryUtil.getLog(getClass());
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse) throws PortletException {
		try {
			// A missing parameter arrives as "" and goes to the lookup as is.
			String subdistric = ParamUtil.getString(resourceRequest, "subdistric");

			List<MasterProvince> listVillage = MasterProvinceLocalServiceUtil.getVillageBySubdistric(subdistric);
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
			
			// Sorting relies on MasterProvince's natural ordering; a ClassCastException or a null
			// list is caught below.
			List<MasterProvince> sortedList = listVillage.stream().sorted().collect(Collectors.toList());
			jsonObject.put("listVillage", sortedList);
			resourceResponse.getWriter().println(jsonObject.toString());
			
			// false after the JSON is written; true only when an exception was caught.
			return false;
		} catch (Exception e) {
			log.error("Error getting data benefit and TOS : " + e.getMessage());
		}
		return true;
	}

}
