-- The module's own tables: entity x in t_x and t_x_e (joined on fid), its entry e in t_x_<e> keyed by fentryid.
CREATE TABLE t_cim_finsubscribe (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fbillstatus CHAR(1) DEFAULT 'A',
    fcurrencyid BIGINT, fsettleaccountid BIGINT, fpaybillid BIGINT, flockpayamt DECIMAL(23, 2) DEFAULT 0,
    ftradechannel VARCHAR(20), fisinit CHAR(1) DEFAULT '0', fisrenewal CHAR(1) DEFAULT '0', feassrcid VARCHAR(50),
    fbebankstatus VARCHAR(20), fispushpay CHAR(1) DEFAULT '0', ffinservicestatus VARCHAR(20));
CREATE TABLE t_cim_finsubscribe_e (fid BIGINT PRIMARY KEY, famount DECIMAL(23, 2) DEFAULT 0,
    fbankwriteoffstatus CHAR(1) DEFAULT 'A', fbatchid VARCHAR(50) DEFAULT ' ', ftotalwriteoffamount DECIMAL(23, 2) DEFAULT 0,
    fresiduewriteoffamount DECIMAL(23, 2) DEFAULT 0, ftotalamount DECIMAL(23, 2) DEFAULT 0);
CREATE TABLE t_cim_redeem (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fbillstatus CHAR(1) DEFAULT 'A',
    fcurrencyid BIGINT, ffinbillnoid BIGINT, frecaccountf7id BIGINT, famount DECIMAL(23, 2) DEFAULT 0,
    fredeemway VARCHAR(20), fisrevenue CHAR(1) DEFAULT '0', fcombineinst CHAR(1) DEFAULT '0', frecbillno VARCHAR(50),
    fispushrec CHAR(1) DEFAULT '0', fisrenewal CHAR(1) DEFAULT '0', fisinit CHAR(1) DEFAULT '0', ftradechannel VARCHAR(20),
    fbebankstatus VARCHAR(20));
CREATE TABLE t_cim_redeem_e (fid BIGINT PRIMARY KEY, fbankwriteoffstatus CHAR(1) DEFAULT 'A', fbatchid VARCHAR(50) DEFAULT ' ',
    ftotalwriteoffamount DECIMAL(23, 2) DEFAULT 0, fresiduewriteoffamount DECIMAL(23, 2) DEFAULT 0,
    frecamount DECIMAL(23, 2) DEFAULT 0, frealrevenue DECIMAL(23, 2) DEFAULT 0, finitrealrevenue DECIMAL(23, 2) DEFAULT 0);
CREATE TABLE t_cim_revenue (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fbillstatus CHAR(1) DEFAULT 'A',
    fcurrencyid BIGINT, ffinbillnoid BIGINT, frecaccountf7id BIGINT, frevenuesort VARCHAR(20),
    fcombineinst CHAR(1) DEFAULT '0', frecbillno VARCHAR(50), fispushrec CHAR(1) DEFAULT '0', fisinit CHAR(1) DEFAULT '0');
CREATE TABLE t_cim_revenue_e (fid BIGINT PRIMARY KEY, famount DECIMAL(23, 2) DEFAULT 0, fredeemid BIGINT,
    finitrealrevenue DECIMAL(23, 2) DEFAULT 0, fbankwriteoffstatus CHAR(1) DEFAULT 'A', fbatchid VARCHAR(50) DEFAULT ' ',
    ftotalwriteoffamount DECIMAL(23, 2) DEFAULT 0, fresiduewriteoffamount DECIMAL(23, 2) DEFAULT 0);
CREATE TABLE t_cim_deposit (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fbillstatus CHAR(1) DEFAULT 'A', forgid BIGINT,
    fcurrencyid BIGINT, ffinorginfoid BIGINT, fbizstatus VARCHAR(20), famount DECIMAL(23, 2) DEFAULT 0,
    fsurplusamount DECIMAL(23, 2) DEFAULT 0, flastredeemdate DATE);
CREATE TABLE t_cim_deposit_e (fid BIGINT PRIMARY KEY, fbilltype VARCHAR(50), fisinit CHAR(1) DEFAULT '0',
    fhandlastrevenuedate DATE, fhandrevenueamt DECIMAL(23, 2) DEFAULT 0, fhandredeemamt DECIMAL(23, 2) DEFAULT 0,
    fhandlastredeemdate DATE);
CREATE TABLE t_cim_deposit_revenueplan (fentryid BIGINT PRIMARY KEY, fid BIGINT, frevenueid BIGINT, frevenuedate DATE,
    frevenueamt DECIMAL(23, 2) DEFAULT 0);
CREATE TABLE t_cim_release (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fbillstatus CHAR(1) DEFAULT 'A', forgid BIGINT,
    fsourcebilltype VARCHAR(50), fsourcebillid BIGINT, fisinit CHAR(1) DEFAULT '0', fredeemdate DATE,
    fredeemamount DECIMAL(23, 2) DEFAULT 0, fsurplusamount DECIMAL(23, 2) DEFAULT 0, flastredeemdate DATE,
    faccepttransfer CHAR(1) DEFAULT '0');
CREATE TABLE t_cim_dptrevenue (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fbillstatus CHAR(1) DEFAULT 'A', forgid BIGINT,
    fsourcebilltype VARCHAR(50), fsourcebillid BIGINT, fisinit CHAR(1) DEFAULT '0', fcurrencyid BIGINT,
    ffinorginfoid BIGINT, factpreinstamt DECIMAL(23, 2) DEFAULT 0, frevenuedate DATE, frecbillno VARCHAR(50),
    frecaccountid BIGINT, fishistorybuild CHAR(1) DEFAULT '0', fcombineinst CHAR(1) DEFAULT '0', frevenuesort VARCHAR(20),
    fsrcreleaseid BIGINT);
