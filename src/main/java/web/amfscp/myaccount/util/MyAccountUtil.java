/*
 * Helpers for the my-account portlet that build site URLs, produce numeric one-time codes and
 * email such a code to a customer. sendEmailOtp renders a classpath Velocity template with the
 * customer name and code, reads the sender address from parameter maintenance, and sends the
 * result as HTML mail. The class holds no state besides its logger, and every method is static.
 */
package web.amfscp.myaccount.util;

import api.common.amfscp.util.SiteURLUtil;

import com.liferay.mail.kernel.model.MailMessage;
import com.liferay.mail.kernel.service.MailServiceUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;

import java.io.StringWriter;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.mail.internet.InternetAddress;
import javax.portlet.PortletRequest;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;
import svc.amfs.parameter.maintenance.model.ParameterMaintenanceGroup;
import svc.amfs.parameter.maintenance.service.ParameterMaintenanceGroupLocalServiceUtil;
import svc.amfs.parameter.maintenance.service.ParameterMaintenanceLocalServiceUtil;

import web.amfscp.myaccount.constants.MyAccountConstants;

public class MyAccountUtil {

    private static Log log = LogFactoryUtil.getLog(MyAccountUtil.class);

    public static String getBasePath(PortletRequest portletRequest, boolean isPrivate) {
        return SiteURLUtil.getBasePath(portletRequest, isPrivate);
    }

    public static String getPathUrl(PortletRequest portletRequest, String path) {
        // Always uses the private base path; path is appended as is, with no separator added
        // between the two.
        return getBasePath(portletRequest, true).concat(path);
    }

    public static String generateOTP(int length) throws NoSuchAlgorithmException {
        String otp = "";
        String numbers = "0123456789";
        // If no strong algorithm is configured, NoSuchAlgorithmException propagates to the caller.
        Random random = SecureRandom.getInstanceStrong();

        // Each step picks one of the ten digits uniformly, so length 6 yields six digits such as
        // "042917", leading zeros kept; a length of zero or less returns an empty string.
        for (int i = 0; i < length; i++) {
            otp += numbers.charAt(random.nextInt(numbers.length()));
        }

        return otp;
    }

    public static void sendEmailOtp(InternetAddress emailTo, String otpCode, String customer) {
        try {
            VelocityContext vc = new VelocityContext();
            vc.put("customer", customer);
            vc.put("otpCode", otpCode);

            // A fresh engine is configured and initialised on every call; the classpath loader
            // resolves EMAIL_TEMPLATE from the classpath, and Velocity's own logging is discarded.
            VelocityEngine ve = new VelocityEngine();
            ve.setProperty("resource.loader", "classpath");
            ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
            ve.setProperty("runtime.log.logsystem.class", NullLogChute.class.getName());
            ve.init();

            StringWriter sw = new StringWriter();
            ve.mergeTemplate(MyAccountConstants.EMAIL_TEMPLATE, "UTF-8", vc, sw);

            String emailFrom = "";
            // The sender comes from the SEND_EMAIL_FROM parameter in the CP_SEND_EMAIL group; if
            // either is absent or the value is empty, emailFrom keeps its initial value.
            ParameterMaintenanceGroup pg = ParameterMaintenanceGroupLocalServiceUtil.findByCode("CP_SEND_EMAIL");
            if(pg!=null){
                ParameterMaintenance param = ParameterMaintenanceLocalServiceUtil.findByCode(pg.getPrimaryKey(), pg.getGroupId(), "SEND_EMAIL_FROM");
                if (param != null && !param.getParamValue().equals("")) {
                    emailFrom = param.getParamValue();
                }

            }

            log.info("emailFrom : " + emailFrom);

            InternetAddress fromAddress = new InternetAddress(emailFrom);
            MailMessage mailMessage = new MailMessage();
            mailMessage.setTo(emailTo);
            mailMessage.setFrom(fromAddress);
            mailMessage.setSubject(MyAccountConstants.SUBJECT);
            mailMessage.setBody(sw.toString());
            mailMessage.setHTMLFormat(true);
            MailServiceUtil.sendEmail(mailMessage);
        } catch (Exception e) {
            log.error("Error send lms email : " + e.getMessage());
        }
    }
}
