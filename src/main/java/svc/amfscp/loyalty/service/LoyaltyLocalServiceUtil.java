package svc.amfscp.loyalty.service;

import java.util.List;
import java.util.Map;

import svc.amfscp.loyalty.dto.LoyaltyAccountDto;
import svc.amfscp.loyalty.dto.PolicyDto;
import svc.amfscp.util.JdbcUtil;

public class LoyaltyLocalServiceUtil {

	// The columns that updateLoyaltyAccount may set, each with its own statement.
	private static final Map<String, String> UPDATES = Map.of(
		"address", "UPDATE amfscp_loyaltyaccount SET address = ? WHERE username = ?",
		"province", "UPDATE amfscp_loyaltyaccount SET province = ? WHERE username = ?",
		"city", "UPDATE amfscp_loyaltyaccount SET city = ? WHERE username = ?",
		"subdistrict", "UPDATE amfscp_loyaltyaccount SET subdistrict = ? WHERE username = ?",
		"village", "UPDATE amfscp_loyaltyaccount SET village = ? WHERE username = ?",
		"postalcode", "UPDATE amfscp_loyaltyaccount SET postalcode = ? WHERE username = ?");

	public static LoyaltyAccountDto getLoyaltyAccountByUsername(String userName) {
		return JdbcUtil.first("SELECT * FROM amfscp_loyaltyaccount WHERE username = ?", LoyaltyAccountDto::new, userName);
	}

	public static List<PolicyDto> getPolicyByUserId(long userId) {
		return JdbcUtil.query("SELECT policynumber FROM amfscp_policy WHERE userid = ? ORDER BY policynumber",
			rs -> new PolicyDto(rs.getString(1)), userId);
	}

	/**
	 * Sets one address column of the account to newValue, whatever it holds now; oldValue is what
	 * the caller read before. Returns the number of rows changed.
	 */
	public static int updateLoyaltyAccount(String userName, String column, String oldValue, String newValue) {
		String sql = UPDATES.get(column);
		if (sql == null) {
			throw new IllegalArgumentException("Column can't be updated: " + column);
		}
		return JdbcUtil.update(sql, newValue, userName);
	}
}
