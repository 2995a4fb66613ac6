-- The router data version of the route server's schema (SDO_ROUTER_DATA_VERSION, schema/router.sql).
DELETE FROM sdo_router_data_version;
INSERT INTO sdo_router_data_version (data_version) VALUES ('11.1.0.7.0');
