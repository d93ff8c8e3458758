create table amfscp_loyaltyaccount (
	userid bigint not null primary key,
	username varchar(75) not null,
	firstname varchar(75),
	middlename varchar(75),
	lastname varchar(75),
	email varchar(254),
	phonenumber varchar(30),
	whatsappnumber varchar(30),
	dob date,
	address varchar(255),
	province varchar(75),
	city varchar(75),
	subdistrict varchar(75),
	village varchar(75),
	postalcode varchar(10)
);
create unique index ix_loyaltyaccount_username on amfscp_loyaltyaccount (username);

create table amfscp_policy (
	policynumber varchar(30) not null primary key,
	userid bigint not null
);
create index ix_policy_userid on amfscp_policy (userid);

create table amfscp_otpconfirmation (
	otpid bigint not null primary key,
	userid bigint not null,
	status varchar(20) not null,
	otpcode varchar(10) not null,
	confirmationtype varchar(10),
	confirmationvalue varchar(254),
	createdate timestamp not null
);
create index ix_otpconfirmation_userid on amfscp_otpconfirmation (userid, status);

create table amfscp_masterprovince (
	province varchar(75) not null,
	city varchar(75) not null,
	subdistrict varchar(75) not null,
	village varchar(75) not null,
	postalcode varchar(10) not null,
	primary key (village, postalcode)
);

create table amfs_parametergroup (
	parametergroupid bigint not null primary key,
	groupid bigint not null,
	code varchar(75) not null
);

create table amfs_parameter (
	parameterid bigint not null primary key,
	parametergroupid bigint not null,
	groupid bigint not null,
	code varchar(75) not null,
	paramvalue varchar(255),
	paramname varchar(500)
);

create table amfs_parametername (
	parameterid bigint not null,
	languageid varchar(10) not null,
	paramname varchar(500),
	primary key (parameterid, languageid)
);

create table amfs_product (
	productid bigint not null primary key,
	plancode varchar(30) not null,
	typecode varchar(30),
	sourcecode varchar(30)
);

create table amfscp_audittrail (
	audittrailid bigint not null primary key,
	userid bigint,
	username varchar(75),
	classname varchar(75),
	description varchar(500),
	objectjson varchar(4000),
	action varchar(20),
	createdate timestamp not null
);
