-- PWS schema: onl (HSQLDB, Oracle syntax mode; format as in core.sql)

-- Cards of the online card system, by online client (pws_web_client.onl_client_id).
-- card_type: the online type code (OnlCard.getOnlType).
CREATE TABLE pws.pws_onl_card (
    card_num       VARCHAR2(20) PRIMARY KEY,
    onl_client_id  INTEGER NOT NULL,
    card_holder_id INTEGER,
    worktime       VARCHAR2(50),
    days_schedule  VARCHAR2(50),
    plate_num      VARCHAR2(20),
    card_type      INTEGER DEFAULT 1 NOT NULL);

INSERT INTO pws.pws_onl_card VALUES ('7000000000000001', 501, 1, '00:00-24:00', 'Пн-Вс', 'A123BC', 1);
INSERT INTO pws.pws_onl_card VALUES ('7000000000000002', 501, 2, '08:00-20:00', 'Пн-Пт', 'B456CD', 1);
INSERT INTO pws.pws_onl_card VALUES ('7000000000000003', 501, NULL, '00:00-24:00', 'Пн-Вс', NULL, 2);

-- Limits of the online card system, per day, week and month: the sum and the count of services,
-- each with what is used in the current period. A NULL limit is not set (no restriction).
CREATE TABLE pws.pws_onl_card_limit (
    card_num        VARCHAR2(20) PRIMARY KEY REFERENCES pws.pws_onl_card(card_num),
    day_sum_lim     NUMBER(18,4),
    day_sum_cur     NUMBER(18,4),
    day_count_lim   INTEGER,
    day_count_cur   INTEGER,
    week_sum_lim    NUMBER(18,4),
    week_sum_cur    NUMBER(18,4),
    week_count_lim  INTEGER,
    week_count_cur  INTEGER,
    month_sum_lim   NUMBER(18,4),
    month_sum_cur   NUMBER(18,4),
    month_count_lim INTEGER,
    month_count_cur INTEGER);

-- The same limits for the whole online client.
CREATE TABLE pws.pws_onl_client_limit (
    onl_client_id   INTEGER PRIMARY KEY,
    day_sum_lim     NUMBER(18,4),
    day_sum_cur     NUMBER(18,4),
    day_count_lim   INTEGER,
    day_count_cur   INTEGER,
    week_sum_lim    NUMBER(18,4),
    week_sum_cur    NUMBER(18,4),
    week_count_lim  INTEGER,
    week_count_cur  INTEGER,
    month_sum_lim   NUMBER(18,4),
    month_sum_cur   NUMBER(18,4),
    month_count_lim INTEGER,
    month_count_cur INTEGER);

-- Individual limits of one service (purse) of a card, in the service's unit.
CREATE TABLE pws.pws_onl_srv_limit (
    card_num        VARCHAR2(20) NOT NULL REFERENCES pws.pws_onl_card(card_num),
    service_id_web  INTEGER NOT NULL REFERENCES pws.service(service_id_web),
    daily_limit     NUMBER(18,4) NOT NULL,
    weekly_limit    NUMBER(18,4) NOT NULL,
    monthly_limit   NUMBER(18,4) NOT NULL,
    daily_current   NUMBER(18,4) DEFAULT 0 NOT NULL,
    weekly_current  NUMBER(18,4) DEFAULT 0 NOT NULL,
    monthly_current NUMBER(18,4) DEFAULT 0 NOT NULL,
    PRIMARY KEY (card_num, service_id_web));

-- A card's common (total) limit, shared by the services listed in pws_onl_total_srv.
CREATE TABLE pws.pws_onl_total_limit (
    card_num        VARCHAR2(20) PRIMARY KEY REFERENCES pws.pws_onl_card(card_num),
    daily_limit     NUMBER(18,4) NOT NULL,
    weekly_limit    NUMBER(18,4) NOT NULL,
    monthly_limit   NUMBER(18,4) NOT NULL,
    daily_current   NUMBER(18,4) DEFAULT 0 NOT NULL,
    weekly_current  NUMBER(18,4) DEFAULT 0 NOT NULL,
    monthly_current NUMBER(18,4) DEFAULT 0 NOT NULL);

CREATE TABLE pws.pws_onl_total_srv (
    card_num       VARCHAR2(20) NOT NULL REFERENCES pws.pws_onl_total_limit(card_num),
    service_id_web INTEGER NOT NULL REFERENCES pws.service(service_id_web),
    PRIMARY KEY (card_num, service_id_web));

-- Demo limits. Card ...001: no monthly sum limit; an individual money limit and a common limit
-- on both fuels. Card ...002: card limits only. Card ...003: no limits.
INSERT INTO pws.pws_onl_card_limit VALUES ('7000000000000001', 5000, 1250.5, 10, 3, 20000, 8400, 50, 12, NULL, 31000, 200, 40);
INSERT INTO pws.pws_onl_card_limit VALUES ('7000000000000002', 3000, 0, 5, 0, 15000, 2000, 30, 4, 60000, 9000, 100, 15);
INSERT INTO pws.pws_onl_srv_limit VALUES ('7000000000000001', 1, 3000.5, 10000, 40000, 700.25, 2100, 9000);
INSERT INTO pws.pws_onl_total_limit VALUES ('7000000000000001', 150.25, 700, 2500, 40.5, 210, 880);
INSERT INTO pws.pws_onl_total_srv VALUES ('7000000000000001', 2);
INSERT INTO pws.pws_onl_total_srv VALUES ('7000000000000001', 3);
-- client 501: no daily count limit, no weekly sum limit, no weekly count used yet
INSERT INTO pws.pws_onl_client_limit VALUES (501, 100000, 25000.5, NULL, 7, NULL, 30000, 300, NULL, 400000, 90000, 1000, 120);
