-- Stand-in for the host platform: the host's tables that the module reads or writes.
CREATE TABLE t_bei_transdetail_cas (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fdebitamount DECIMAL(23, 2) DEFAULT 0,
    fcreditamount DECIMAL(23, 2) DEFAULT 0, faccountbankid BIGINT, fcurrencyid BIGINT);
CREATE TABLE t_cas_paybill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fbillstatus CHAR(1) DEFAULT 'A',
    fsourcebilltype VARCHAR(50), fsourcebillid BIGINT);
CREATE TABLE t_cas_paybill_entry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fe_sourcebillid BIGINT);
CREATE TABLE t_cas_recbill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fbillstatus CHAR(1) DEFAULT 'A',
    fsourcebilltype VARCHAR(50), fsourcebillid BIGINT);
CREATE TABLE t_cas_paymentidentify (fid BIGINT PRIMARY KEY, ftype VARCHAR(10));
CREATE TABLE t_bd_finorginfo (fid BIGINT PRIMARY KEY, fissettlecenter CHAR(1) DEFAULT '0');
CREATE TABLE t_perm_roleperm (froleid BIGINT, fentitynum VARCHAR(50), fpermitemid VARCHAR(50));
CREATE TABLE t_botp_billlink (fsourceentity VARCHAR(50), fsourcebillid BIGINT, ftargetentity VARCHAR(50), ftargetbillid BIGINT);
