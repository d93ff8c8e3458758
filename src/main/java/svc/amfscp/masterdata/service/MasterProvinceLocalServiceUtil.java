/*
 * Builds each address lookup as a SELECT DISTINCT over the leading columns of
 * amfscp_masterprovince, filtered on a single named level.
 */
package svc.amfscp.masterdata.service;

import java.util.Arrays;
import java.util.List;

import svc.amfscp.masterdata.model.MasterProvince;
import svc.amfscp.util.JdbcUtil;

/**
 * Each lookup gives the distinct entries of the level below the given name, with the levels
 * above them filled in.
 */
public class MasterProvinceLocalServiceUtil {
	/**
	 * The order of these columns matters. distinct takes a prefix of this array, and
	 * MasterProvince's constructor takes its values in the same order.
	 */
	private static final String[] LEVELS = {"province", "city", "subdistrict", "village", "postalcode"};

	public static List<MasterProvince> getAllProvince() {
		return distinct(1, "");
	}

	public static List<MasterProvince> getCityByProvince(String province) {
		return distinct(2, " WHERE province = ?", province);
	}

	public static List<MasterProvince> getSubdistricByCity(String city) {
		// Matches on the city name alone; the province above it is not part of the filter.
		return distinct(3, " WHERE city = ?", city);
	}

	public static List<MasterProvince> getVillageBySubdistric(String subdistrict) {
		return distinct(4, " WHERE subdistrict = ?", subdistrict);
	}

	public static List<MasterProvince> getPostalcodeByVillage(String village) {
		return distinct(5, " WHERE village = ?", village);
	}

	// The first `levels` columns, from province down.
	private static List<MasterProvince> distinct(int levels, String where, Object... params) {
		// For example, levels 2 with " WHERE province = ?" gives "SELECT DISTINCT province, city
		// FROM amfscp_masterprovince WHERE province = ?". There is no ORDER BY, so the rows come
		// back in whatever order the database chooses.
		String sql = "SELECT DISTINCT " + String.join(", ", Arrays.copyOf(LEVELS, levels)) + " FROM amfscp_masterprovince" + where;
		return JdbcUtil.query(sql, rs -> {
			// Slots past levels stay null. A city entry therefore has a null subdistrict, village
			// and postal code, and MasterProvince sorts those nulls first.
			String[] v = new String[LEVELS.length];
			for (int i = 0; i < levels; i++) {
				v[i] = rs.getString(i + 1);
			}
			return new MasterProvince(v[0], v[1], v[2], v[3], v[4]);
		}, params);
	}
}
