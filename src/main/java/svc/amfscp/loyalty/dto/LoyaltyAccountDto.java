/*
 * Copies one loyalty-account row into fields when it is constructed, and gives the values back
 * unchanged through its getters.
 */
package svc.amfscp.loyalty.dto;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * A row of amfscp_loyaltyaccount.
 */
public class LoyaltyAccountDto {
	/**
	 * A field stays null when its column holds SQL NULL.
	 */
	private String userName, firstName, middleName, lastName, email, phoneNumber, whatsappNumber;
	private String address, province, city, subdistrict, village, postalcode;
	/**
	 * This is 0 when the userid column is SQL NULL, because ResultSet.getLong returns 0 for NULL.
	 */
	private long userId;
	/**
	 * Holds a date only, because getDate drops the time of day.
	 */
	private Date dob;

	/**
	 * Reads the row the cursor is on, by column label. The query must select every column named
	 * here, as the SELECT * in LoyaltyLocalServiceUtil does. A missing column throws SQLException,
	 * which JdbcUtil turns into a SystemException.
	 */
	public LoyaltyAccountDto(ResultSet rs) throws SQLException {
		userId = rs.getLong("userid");
		userName = rs.getString("username");
		firstName = rs.getString("firstname");
		middleName = rs.getString("middlename");
		lastName = rs.getString("lastname");
		email = rs.getString("email");
		phoneNumber = rs.getString("phonenumber");
		whatsappNumber = rs.getString("whatsappnumber");
		dob = rs.getDate("dob");
		address = rs.getString("address");
		province = rs.getString("province");
		city = rs.getString("city");
		subdistrict = rs.getString("subdistrict");
		village = rs.getString("village");
		postalcode = rs.getString("postalcode");
	}

	public String getUserName() {
		return userName;
	}

	public long getUserId() {
		return userId;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmail() {
		return email;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getWhatsappNumber() {
		return whatsappNumber;
	}

	public Date getDob() {
		return dob;
	}

	public String getAddress() {
		return address;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getSubdistrict() {
		return subdistrict;
	}

	public String getVillage() {
		return village;
	}

	public String getPostalcode() {
		return postalcode;
	}
}
