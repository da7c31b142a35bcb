-- PWS schema: coupons (HSQLDB, Oracle syntax mode; format as in core.sql)
-- ids of new holders, groups, orders and requests
CREATE SEQUENCE pws.pws_vc_seq START WITH 1000;

-- products sold as coupons (product_id = service_id_web) and the clients' prices
CREATE TABLE pws.pws_vc_product (product_id INTEGER PRIMARY KEY, product_name VARCHAR2(100) NOT NULL);
CREATE TABLE pws.pws_vc_client_price (client_id_web INTEGER, product_id INTEGER REFERENCES pws.pws_vc_product,
    price NUMBER(18,4) NOT NULL, PRIMARY KEY (client_id_web, product_id));

-- coupon recipients of a login
CREATE TABLE pws.pws_vc_holder (holder_id INTEGER PRIMARY KEY, wbl_id INTEGER NOT NULL,
    holder_name VARCHAR2(100) NOT NULL, phone VARCHAR2(20), email VARCHAR2(100));

-- type_limit unitType: nominal in product units (worth nominal * price), else in money.
-- state_id: 0 active, 1 blocked
CREATE TABLE pws.pws_vc_group (group_id VARCHAR2(20) PRIMARY KEY, client_id_web INTEGER NOT NULL,
    wbl_id INTEGER NOT NULL, product_id INTEGER NOT NULL REFERENCES pws.pws_vc_product,
    holder_id INTEGER REFERENCES pws.pws_vc_holder, type_limit VARCHAR2(10) NOT NULL, fix_price INTEGER NOT NULL,
    nominal INTEGER NOT NULL, price NUMBER(18,4), coupon_count INTEGER NOT NULL, send_to_email INTEGER NOT NULL,
    send_to_phone INTEGER NOT NULL, date_expiration DATE NOT NULL, state_id INTEGER DEFAULT 0 NOT NULL,
    date_create DATE DEFAULT CURRENT_TIMESTAMP NOT NULL);

-- state_id: 0 in work (overdue after the group's expiration day), 1 blocked, 2 blocked by PIN,
-- 3 used, 5 PIN invalid, 6 cancelled
CREATE TABLE pws.pws_vc_coupon (coupon_id VARCHAR2(20) PRIMARY KEY,
    group_id VARCHAR2(20) NOT NULL REFERENCES pws.pws_vc_group, state_id INTEGER NOT NULL,
    public_number VARCHAR2(20), price NUMBER(18,4), card_number VARCHAR2(20), date_service DATE,
    sum_service NUMBER(18,4), changed_by INTEGER, date_create DATE DEFAULT CURRENT_TIMESTAMP NOT NULL);

-- a login's requests are collected (ordered 0) and sent at once with a security code (ordered 1)
CREATE TABLE pws.pws_vc_order (order_id INTEGER PRIMARY KEY, wbl_id INTEGER NOT NULL,
    client_id_web INTEGER NOT NULL, ordered INTEGER NOT NULL, security_code INTEGER, date_send DATE);

-- state_id: 0 created, 1 being formed (sent), 3 accepted, 4 refused
CREATE TABLE pws.pws_vc_request (request_id INTEGER PRIMARY KEY,
    order_id INTEGER NOT NULL REFERENCES pws.pws_vc_order, client_id_web INTEGER NOT NULL,
    wbl_id INTEGER NOT NULL, group_id VARCHAR2(20) NOT NULL REFERENCES pws.pws_vc_group,
    state_id INTEGER NOT NULL, date_answer DATE, cancel_cause INTEGER DEFAULT 0 NOT NULL,
    date_create DATE DEFAULT CURRENT_TIMESTAMP NOT NULL);

-- reserved 1: taken by a sent order
CREATE TABLE pws.pws_vc_security_code (client_id_web INTEGER, code_number INTEGER, reserved INTEGER NOT NULL,
    PRIMARY KEY (client_id_web, code_number));

-- send a coupon (or the whole group: coupon_id null) to the holder again
CREATE TABLE pws.pws_vc_resend (client_id_web INTEGER, wbl_id INTEGER, group_id VARCHAR2(20) NOT NULL,
    coupon_id VARCHAR2(20), security_code INTEGER NOT NULL);

-- issue limits of an online client per calendar day, week and month: coupon count and sum
-- (money); null means no limit
CREATE TABLE pws.pws_vc_limit (onl_client_id INTEGER PRIMARY KEY, cnt_day INTEGER, cnt_week INTEGER,
    cnt_month INTEGER, sum_day NUMBER(18,2), sum_week NUMBER(18,2), sum_month NUMBER(18,2));

-- Demo data
INSERT INTO pws.pws_client_property VALUES (1, 'VC_MAX_ONE_CPN_VAL', '200');
INSERT INTO pws.pws_client_property VALUES (1, 'VC_MAX_ONE_CPN_SUM', '5000');
INSERT INTO pws.pws_client_property VALUES (1, 'VC_MAX_VALIDITY_DAYS', '60');
INSERT INTO pws.pws_client_property VALUES (1, 'VC_MAX_SMS_SEND_CNT', '5');
INSERT INTO pws.pws_client_property VALUES (1, 'VC_MAX_EMAIL_SEND_CNT', '50');
INSERT INTO pws.pws_vc_limit VALUES (501, 100, 300, 1000, 50000, 150000, 500000);

INSERT INTO pws.pws_vc_product VALUES (2, 'АИ-95');
INSERT INTO pws.pws_vc_product VALUES (3, 'ДТ');
INSERT INTO pws.pws_vc_product VALUES (4, 'АИ-92');
-- client 1: no price set for ДТ yet (0)
INSERT INTO pws.pws_vc_client_price VALUES (1, 2, 52.345);
INSERT INTO pws.pws_vc_client_price VALUES (1, 3, 0);
INSERT INTO pws.pws_vc_client_price VALUES (2, 2, 51);

INSERT INTO pws.pws_vc_security_code VALUES (1, 1001, 1);
INSERT INTO pws.pws_vc_security_code VALUES (1, 1002, 1);
INSERT INTO pws.pws_vc_security_code VALUES (1, 1003, 0);
INSERT INTO pws.pws_vc_security_code VALUES (1, 1004, 0);
INSERT INTO pws.pws_vc_security_code VALUES (1, 1005, 0);
INSERT INTO pws.pws_vc_security_code VALUES (2, 2001, 0);
INSERT INTO pws.pws_vc_security_code VALUES (2, 2002, 0);

-- login demo: a holder and two accepted orders of a group each: group 1 in work (a coupon in
-- work, a used one), group 2 expired yesterday (an overdue coupon, a blocked one)
INSERT INTO pws.pws_vc_holder VALUES (1, 1, 'Ivanov Ivan', '+79001112233', 'ivanov@demo.test');
INSERT INTO pws.pws_vc_group VALUES ('1', 1, 1, 2, 1, 'unitType', 1, 20, 52.34, 2, 1, 0, TRUNC(SYSDATE) + 20, 0, SYSDATE - 10);
INSERT INTO pws.pws_vc_group VALUES ('2', 1, 1, 2, 1, 'sumType', 0, 500, 52.34, 2, 0, 1, TRUNC(SYSDATE) - 1, 0, SYSDATE - 60);
INSERT INTO pws.pws_vc_coupon (coupon_id, group_id, state_id, public_number, price) VALUES ('11', '1', 0, '0001-0011', 52.34);
INSERT INTO pws.pws_vc_coupon VALUES ('12', '1', 3, '0001-0012', 52.34, '7000000000000001', SYSDATE - 2, 1046.8, NULL, SYSDATE - 9);
INSERT INTO pws.pws_vc_coupon (coupon_id, group_id, state_id, public_number) VALUES ('21', '2', 0, '0002-0021');
INSERT INTO pws.pws_vc_coupon (coupon_id, group_id, state_id, public_number) VALUES ('22', '2', 1, '0002-0022');
INSERT INTO pws.pws_vc_order VALUES (1, 1, 1, 1, 1001, SYSDATE - 60);
INSERT INTO pws.pws_vc_order VALUES (2, 1, 1, 1, 1002, SYSDATE - 10);
INSERT INTO pws.pws_vc_request VALUES (1, 1, 1, 1, '2', 3, SYSDATE - 59, 0, SYSDATE - 61);
INSERT INTO pws.pws_vc_request VALUES (2, 2, 1, 1, '1', 3, SYSDATE - 9, 0, SYSDATE - 11);
