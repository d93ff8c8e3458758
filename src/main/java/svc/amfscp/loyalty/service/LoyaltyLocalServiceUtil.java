package svc.amfscp.loyalty.service;

import java.util.List;
import java.util.Set;

import svc.amfscp.loyalty.dto.LoyaltyAccountDto;
import svc.amfscp.loyalty.dto.PolicyDto;
import svc.amfscp.util.JdbcUtil;

public class LoyaltyLocalServiceUtil {

	// The columns that updateLoyaltyAccount may set.
	private static final Set<String> COLUMNS = Set.of("address", "province", "city", "subdistrict", "village", "postalcode");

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
		if (!COLUMNS.contains(column)) {
			throw new IllegalArgumentException("Column can't be updated: " + column);
		}
		return JdbcUtil.update("UPDATE amfscp_loyaltyaccount SET " + column + " = ? WHERE username = ?", newValue, userName);
	}
}
