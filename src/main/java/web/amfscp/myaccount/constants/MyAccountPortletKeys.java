/*
 * Portlet name keys; each one equals the javax.portlet.name property of MyAccountPortlet and
 * MyAccountEditPortlet respectively.
 */
package web.amfscp.myaccount.constants;

public class MyAccountPortletKeys {
	public static final String AMFSCPMYACCOUNT = "web_amfscp_myaccount_AmfscpMyAccountPortlet";
	public static final String MYACCOUNT_EDIT = "web_amfscp_myaccount_AmfscpMyAccountEditPortlet";
}
