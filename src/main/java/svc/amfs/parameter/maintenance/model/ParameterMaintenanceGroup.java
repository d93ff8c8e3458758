package svc.amfs.parameter.maintenance.model;

/**
 * A group of parameters, found by its code, a row of amfs_parametergroup.
 */
public class ParameterMaintenanceGroup {
	private long parameterGroupId;
	private long groupId;

	public ParameterMaintenanceGroup(long parameterGroupId, long groupId) {
		this.parameterGroupId = parameterGroupId;
		this.groupId = groupId;
	}

	public long getPrimaryKey() {
		return parameterGroupId;
	}

	public long getGroupId() {
		return groupId;
	}
}
