/*
 * Holds string constants: seven command names and three JSP paths, each beginning with a slash as
 * MVC command names and portlet template paths are written.
 */
package web.amfscp.myaccount.constants;

public class MVCCommandNames {
	public static final String SUBMIT = "/editAccountAction";
	public static final String EDIT = "/editAccountRender";
	public static final String CHANGE_CITY = "/changeCityResource";
	public static final String GENERATE_OTP = "/generateOtpResource";
	public static final String CHANGE_PROVINCE = "/changeProvinResource";
	public static final String CHANGE_DISTRICT = "/changeDistricResource";
	public static final String CHANGE_VILLAGE = "/changeVillageResource";
	
	public static final String JSP_VIEW = "/view.jsp";
	public static final String JSP_FORM = "/edit.jsp";
	public static final String JSP_EDIT_ACCOUNT = "/edit-account.jsp";
}
