/*
 * Reads one parameter of a group together with its name in every language, using a single joined
 * query.
 */
package svc.amfs.parameter.maintenance.service;

import java.util.HashMap;
import java.util.Map;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;
import svc.amfscp.util.JdbcUtil;

public class ParameterMaintenanceLocalServiceUtil {

	// The parameter with that code in the group, with its names in each language, or null.
	public static ParameterMaintenance findByCode(long parameterGroupId, long groupId, String code) {
		// Every mapped row shares this one map. Because first maps all rows before it keeps the
		// first, the object it returns holds the names from every row. For example, an en_US row
		// and an in_ID row give one map with both entries.
		Map<String, String> names = new HashMap<>();
		return JdbcUtil.first("SELECT p.paramvalue, p.paramname, n.languageid, n.paramname FROM amfs_parameter p"
				+ " LEFT JOIN amfs_parametername n ON n.parameterid = p.parameterid"
				+ " WHERE p.parametergroupid = ? AND p.groupid = ? AND p.code = ?",
			rs -> {
				// A parameter with no names still gives one row, whose name columns are null.
				// Skipping that row leaves the map empty, so getParamName falls back to the
				// default name.
				if (rs.getString(3) != null) {
					names.put(rs.getString(3), rs.getString(4));
				}
				return new ParameterMaintenance(rs.getString(1), rs.getString(2), names);
			}, parameterGroupId, groupId, code);
	}
}
