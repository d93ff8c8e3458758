package svc.amfscp.masterdata.model;

import java.util.Comparator;

/**
 * An entry of the address master data: a province, or a city, subdistrict, village or postal
 * code with the levels above it. Ordered by province, city, subdistrict, village, postal code.
 */
public class MasterProvince implements Comparable<MasterProvince> {
	private static final Comparator<String> PART = Comparator.nullsFirst(Comparator.naturalOrder());
	private static final Comparator<MasterProvince> ORDER = Comparator.comparing(MasterProvince::getProvince, PART)
		.thenComparing(MasterProvince::getCity, PART).thenComparing(MasterProvince::getSubdistrict, PART)
		.thenComparing(MasterProvince::getVillage, PART).thenComparing(MasterProvince::getPostalcode, PART);

	private String province, city, subdistrict, village, postalcode;

	public MasterProvince(String province, String city, String subdistrict, String village, String postalcode) {
		this.province = province;
		this.city = city;
		this.subdistrict = subdistrict;
		this.village = village;
		this.postalcode = postalcode;
	}

	@Override
	public int compareTo(MasterProvince other) {
		return ORDER.compare(this, other);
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
