-- PWS schema: cards (HSQLDB, Oracle syntax mode; format as in core.sql)

-- Purses as the card list filters them: one row per card and service.
CREATE VIEW pws.v_pws_purse AS
SELECT p.card_number, p.service_id_web, p.schema_number, p.balance, p.quota, p.balance_quota
FROM   pws.purse p;
