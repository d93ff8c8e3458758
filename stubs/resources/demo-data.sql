-- Demo data of the stand-in portal, after META-INF/sql/tables.sql.
insert into amfscp_loyaltyaccount values (20130, 'demo', 'Budi', '-', 'Santoso', 'budi@contoh.example', '081234567890', '081298765432', '1990-03-07', 'Jl. Merdeka No. 1', 'DKI Jakarta', 'Jakarta Pusat', 'Gambir', 'Gambir', '10110');
insert into amfscp_policy values ('POL-1001', 20130), ('POL-1002', 20130);
insert into amfs_product values (1, 'PLN-DM', 'PRESTIGE', 'DMTM'), (2, 'PLN-RL', 'REGULAR', 'RLS');
insert into amfscp_masterprovince values ('Jawa Barat', 'Kota Bandung', 'Coblong', 'Dago', '40135'),
	('Jawa Barat', 'Kota Bogor', 'Bogor Tengah', 'Paledang', '16122'),
	('DKI Jakarta', 'Jakarta Selatan', 'Kebayoran Baru', 'Senayan', '12190'),
	('DKI Jakarta', 'Jakarta Pusat', 'Gambir', 'Gambir', '10110'),
	('DKI Jakarta', 'Jakarta Pusat', 'Gambir', 'Cideng', '10150'),
	('Bali', 'Kota Denpasar', 'Denpasar Barat', 'Dauh Puri', '80113');
insert into amfs_parametergroup values (1, 20121, 'SMS_CUST_PORTAL'), (2, 20121, 'CP_SEND_EMAIL');
insert into amfs_parameter values (1, 1, 20121, 'SMS_FORMAT', 'Y', 'XXXX is OTP code for digital transaction. IMPORTANT: For your account safety do NOT share this code to anyone.'),
	(2, 2, 20121, 'SEND_EMAIL_FROM', 'no-reply@contoh-finance.example', 'Sender of the OTP emails');
insert into amfs_parametername values (1, 'in_ID', 'XXXX adalah kode OTP untuk melanjutkan transaksi digital. PENTING: Demi keamanan akun Anda harap TIDAK menyebarkan kode ini kepada siapapun.');
