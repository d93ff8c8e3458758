/*
 * Stores, finds and deletes one-time codes in amfscp_otpconfirmation, with one row for each code
 * sent.
 */
package svc.amfscp.otp.service;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.theme.ThemeDisplay;

import java.sql.Timestamp;

import svc.amfscp.otp.model.OtpConfirmation;
import svc.amfscp.util.JdbcUtil;

public class OtpConfirmationLocalServiceUtil {

	// The user's newest code in that status, or null.
	public static OtpConfirmation findByUserStatus(long userId, String status) {
		// When two rows share a createdate, the higher otpid wins the tie. So the most recently
		// saved code comes first even if two codes carry the same timestamp.
		return JdbcUtil.first(
			"SELECT otpid, otpcode FROM amfscp_otpconfirmation WHERE userid = ? AND status = ? ORDER BY createdate DESC, otpid DESC",
			rs -> new OtpConfirmation(rs.getLong(1), rs.getString(2)), userId, status);
	}

	public static OtpConfirmation saveOtp(User user, String status, String otp, String confirmationType,
			String confirmationValue, ThemeDisplay themeDisplay) {
		// The id is taken from the counter before the insert, so the returned object carries the
		// same id as the row. deleteOtpConfirmation needs that id to remove the row.
		long otpId = CounterLocalServiceUtil.increment(OtpConfirmation.class.getName());
		JdbcUtil.update(
			"INSERT INTO amfscp_otpconfirmation (otpid, userid, status, otpcode, confirmationtype, confirmationvalue, createdate) VALUES (?, ?, ?, ?, ?, ?, ?)",
			otpId, user.getUserId(), status, otp, confirmationType, confirmationValue, new Timestamp(System.currentTimeMillis()));
		// Built from the arguments, not read back from the table.
		return new OtpConfirmation(otpId, otp);
	}

	public static void deleteOtpConfirmation(long otpId) {
		// Deleting an id that has no row changes nothing and raises no error.
		JdbcUtil.update("DELETE FROM amfscp_otpconfirmation WHERE otpid = ?", otpId);
	}
}
