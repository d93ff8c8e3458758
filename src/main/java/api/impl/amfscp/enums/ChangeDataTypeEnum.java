package api.impl.amfscp.enums;

/**
 * The data a customer can change. The key is the value of the change form's status field and the
 * language key of its label.
 */
public enum ChangeDataTypeEnum {
	ADDRESS("change-address"),
	EMAIL("change-email"),
	PHONE_NUMBER("change-phone-number"),
	LANGUAGE("change-language"),
	PROFILE_PICTURE("change-profile-picture");

	private final String key;

	ChangeDataTypeEnum(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
