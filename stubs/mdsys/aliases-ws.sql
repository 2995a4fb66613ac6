-- Stand-in for the database's SDO_TUNE.EXTENT_OF, which the KML servlet (009_ws) calls for the
-- extent of a layer (H2-based database stand-in, see oracle.jdbc.stub.StubDatabase).
-- Java: mdsys.SdoWs.
CREATE SCHEMA IF NOT EXISTS SDO_TUNE;
CREATE ALIAS IF NOT EXISTS SDO_TUNE.EXTENT_OF FOR "mdsys.SdoWs.extentOf";
-- XMLTYPE's getClobVal(), which the conferences of SdoRequestHandler read stored requests and
-- results with (SqlRewriter makes c.request.getclobval() GETCLOBVAL(c.request)).
CREATE ALIAS IF NOT EXISTS GETCLOBVAL FOR "mdsys.Xml.getStringVal";
