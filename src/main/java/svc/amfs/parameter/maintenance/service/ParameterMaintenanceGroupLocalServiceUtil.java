/*
 * Looks up a parameter group by its code. The query has no ORDER BY, so when several rows share a
 * code, the database decides which row first returns.
 */
package svc.amfs.parameter.maintenance.service;

import svc.amfs.parameter.maintenance.model.ParameterMaintenanceGroup;
import svc.amfscp.util.JdbcUtil;

public class ParameterMaintenanceGroupLocalServiceUtil {

	// The group with that code, or null.
	public static ParameterMaintenanceGroup findByCode(String code) {
		return JdbcUtil.first("SELECT parametergroupid, groupid FROM amfs_parametergroup WHERE code = ?",
			rs -> new ParameterMaintenanceGroup(rs.getLong(1), rs.getLong(2)), code);
	}
}
