package svc.amfs.parameter.maintenance.model;

import java.util.Map;

/**
 * A parameter of a group, a row of amfs_parameter, with its name in each language from
 * amfs_parametername.
 */
public class ParameterMaintenance {
	private String paramValue;
	private String paramName;
	private Map<String, String> paramNames;

	public ParameterMaintenance(String paramValue, String paramName, Map<String, String> paramNames) {
		this.paramValue = paramValue;
		this.paramName = paramName;
		this.paramNames = paramNames;
	}

	public String getParamValue() {
		return paramValue;
	}

	// The name in that language, else the default name.
	public String getParamName(String languageId) {
		return paramNames.getOrDefault(languageId, paramName);
	}
}
