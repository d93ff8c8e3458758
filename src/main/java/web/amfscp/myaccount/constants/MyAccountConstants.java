/*
 * Gathers shared constants for the account portlets: request-type labels for changes to address,
 * email, phone and WhatsApp, date patterns, type ids, OTP channel names, and the Indonesian and
 * English text of OTP messages and emails. Constants ending in _EN hold the English form of the
 * Indonesian text just before them. MyAccountPortlet reads the three page paths, DEFAULT_PICTURE
 * and DASHBOARD_FMT.
 */
package web.amfscp.myaccount.constants;

import java.text.SimpleDateFormat;

public class MyAccountConstants {
	public static final String BODY = "Body";
	public static final String HEADER = "Header";
	public static final String CUSTOMER_TYPE = "IcAx_AXAAsiaCustomer_Type";
	public static final String CHECK_STATUS = "status";

	/**
	 * Friendly-URL page suffixes that MyAccountPortlet passes to MyAccountUtil.getPathUrl to build
	 * its card, password and edit links.
	 */
	public static final String PAGE_CHANGE_PASSWORD = "/change-password";
	public static final String PAGE_EDIT_ACCOUNT = "/edit-account";
	public static final String PAGE_CARD_PROFILE = "/card-profile";
	public static final String UPDATE_ADDRESS = "Request_Update Address";

	/**
	 * Request labels come in pairs for each kind of change, one _DMTM form and one _KONVEN form.
	 * The address change has UPDATE_ADDRESS above instead of a _KONVEN constant.
	 */
	public static final String UPDATE_ADDRESS_DMTM = "Request_ADS_Perubahan Alamat Korespondensi";
	public static final String UPDATE_EMAIL_DMTM = "Request_ADS - Perubahan Alamat Email";
	public static final String UPDATE_EMAIL_KONVEN = "Request_Update Email Address";
	public static final String UPDATE_HANDPHONE_DMTM = "Request_ADS_Perubahan Nomor Kontak";
	public static final String UPDATE_HANDPHONE_KONVEN = "Request_POS_Perubahan Nomor Kontak";
	public static final String UPDATE_WHATSAPP_DMTM = "Request_ADS_Perubahan Nomor WhatsApp";
	public static final String UPDATE_WHATSAPP_KONVEN = "Request_POS_Perubahan Nomor WhatsApp";

	public static final String PRODUCT_PRESTIGE = "PRESTIGE";
	public static final String PRODUCT_SOURCE_DMTM = "DMTM";
	public static final String PRIORITY_HIGH = "High";
	public static final String PRIORITY_MEDIUM = "Medium";
	
	/**
	 * This path is relative to the portlet context. MyAccountPortlet prefixes it with the request
	 * context path when the user has no portrait URL.
	 */
	public static final String DEFAULT_PICTURE = "/images/male-profile-pict.jpg";
	/**
	 * These are pattern strings, not formatters. DATE_FMT gives eight digits with no separators.
	 * DASHBOARD_FMT spells out the month name, and MyAccountPortlet uses it for the birth date.
	 * PICKER_FMT puts the month first and uses slashes.
	 */
	public static final String DATE_FMT = "yyyyMMdd";
	public static final String DASHBOARD_FMT = "dd MMMM yyyy";
	public static final String PICKER_FMT = "MM/dd/yyyy";
	/**
	 * A single formatter with the DASHBOARD_FMT pattern, created once with the JVM default locale.
	 * Its month names therefore follow that locale, not the user's.
	 */
	public static final SimpleDateFormat SDF_FORMATTER = new SimpleDateFormat("dd MMMM yyyy");

	/**
	 * The two ids have different boxed types, Long and Integer. Comparisons must use the matching
	 * type, because Long.equals and Integer.equals return false across types even for equal
	 * numbers.
	 */
	public static final Long MOBILE_PHONE_TYPEID = 11008L;
	public static final Integer BUSINESS_TYPEID = 11006;

	public static final String OTP_EMAIL = "EMAIL";
	public static final String OTP_SMS = "SMS";
	public static final String EMAIL_TEMPLATE = "/templates/body.vm";
	/**
	 * The text starts with a space, so a value concatenated in front of it needs no separator.
	 * FORMAT_MESSAGE_EN does the same.
	 */
	public static final String FORMAT_MESSAGE = " adalah kode OTP untuk melanjutkan transaksi digital. PENTING: Demi keamanan akun Anda harap TIDAK menyebarkan kode ini kepada siapapun.";
	public static final String FORMAT_MESSAGE_EN = " is OTP code for digital transaction. IMPORTANT: For your account safety do NOT share this code to anyone.";
	
	public static final String COLUMN_EMAIL = "email";
	public static final String COLUMN_PHONE = "phonenumber";
	public static final String COLUMN_WHATSAPP = "whatsappnumber";
	
	public static final String SUBJECT = "Konfirmasi OTP Untuk Ubah Data";
	public static final String SUBJECT_EN = "OTP Confirmation For Data Change";
	
	public static final String FOOTER = "Terima Kasih.";
	public static final String FOOTER_EN = "Thank You.";

	/**
	 * The Indonesian lines MAIN_EMAIL1 to MAIN_EMAIL9 and the English lines MAIN_EMAIL10 to
	 * MAIN_EMAIL18 run in the same order, so line n and line n+9 carry the same text. MAIN_EMAIL2
	 * and MAIN_EMAIL11 end in a space so that appended text needs no separator.
	 */
	public static final String MAIN_EMAIL1 = "Nasabah Yth,";
	public static final String MAIN_EMAIL2 = "Bapak/Ibu ";
	public static final String MAIN_EMAIL3 = "Berikut kami kirimkan OTP untuk EMMA dari Contoh Finance Anda.";
	public static final String MAIN_EMAIL4 = "Silakan lakukan transaksi digital Anda menggunakan OTP xxx ini.";
	public static final String MAIN_EMAIL5 = "Jika Anda tidak mengajukan permintaan OTP ini, mohon segera hubungi Contoh Finance Customer Care di 1500-000 atau melalui e-mail customer@contoh-finance.example";
	public static final String MAIN_EMAIL6 = "Harap selalu menjaga kerahasiaan OTP Anda.";
	public static final String MAIN_EMAIL7 = "Hormat Kami,";
	public static final String MAIN_EMAIL8 = "PT Contoh Finance Services";
	public static final String MAIN_EMAIL9 = "Ini adalah email otomatis, mohon tidak membalas email ini.";
	
	public static final String MAIN_EMAIL10 = "Dear Valued Customer,";
	public static final String MAIN_EMAIL11 = "Mr./Mrs./Miss ";
	public static final String MAIN_EMAIL12 = "We are sending OTP for your EMMA by Contoh Finance.";
	public static final String MAIN_EMAIL13 = "Please make your digital transaction using the xxxxx OTP.";
	public static final String MAIN_EMAIL14 = "If you don't make request for this OTP, please immediately contact Contoh Finance Customer Care at 1500-000 or by e-mail customer@contoh-finance.example";
	public static final String MAIN_EMAIL15 = "Please keep your OTP confidentiality.";
	public static final String MAIN_EMAIL16 = "Best regards,";
	public static final String MAIN_EMAIL17 = "PT Contoh Finance Services";
	public static final String MAIN_EMAIL18 = "This is an automatic email, please do not reply to this email.";
}
