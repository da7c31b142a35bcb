-- PWS schema: onl (HSQLDB, Oracle syntax mode; format as in core.sql)

-- Cards of the online card system, by online client (pws_web_client.onl_client_id).
-- card_type: 1 fuel card, 2 RFID tag.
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
