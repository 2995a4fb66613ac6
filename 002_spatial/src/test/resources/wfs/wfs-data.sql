-- WFS test data: the relational feature table WFSUSER.ROADS (a line geometry
-- per road) published as feature type myns:ROADS for WFS 1.1.0 (GML 3) and as
-- myns:ROADS10 for WFS 1.0.0 (GML 2), as the WFS metadata tables hold
-- published feature types, with the 1.0.0 and 1.1.0 capabilities templates; the
-- table is registered as published tables are, so its changes reach the cache.
CREATE SCHEMA IF NOT EXISTS WFSUSER;
CREATE TABLE WFSUSER.ROADS (
  ID    NUMBER PRIMARY KEY,
  NAME  VARCHAR2(100),
  LANES NUMBER,
  GEOM  SDO_GEOMETRY
);
INSERT INTO WFSUSER.ROADS VALUES (1, 'Main Street', 2,
  SDO_GEOMETRY(2002, 4326, NULL, SDO_ELEM_INFO_ARRAY(1, 2, 1), SDO_ORDINATE_ARRAY(10, 10, 20, 20)));
INSERT INTO WFSUSER.ROADS VALUES (2, 'Mill Road', 4,
  SDO_GEOMETRY(2002, 4326, NULL, SDO_ELEM_INFO_ARRAY(1, 2, 1), SDO_ORDINATE_ARRAY(30, 30, 40, 35, 50, 30)));
INSERT INTO WFSUSER.ROADS VALUES (3, 'Market Lane', 1,
  SDO_GEOMETRY(2002, 4326, NULL, SDO_ELEM_INFO_ARRAY(1, 2, 1), SDO_ORDINATE_ARRAY(-5, 60, 5, 70)));
INSERT INTO SDO_GEOM_METADATA_TABLE VALUES ('WFSUSER', 'ROADS', 'GEOM',
  SDO_DIM_ARRAY(SDO_DIM_ELEMENT('X', -180, 180, 0.05), SDO_DIM_ELEMENT('Y', -90, 90, 0.05)), 4326);

INSERT INTO MDSYS.WFS_FeatureType$ (featureTypeId, featureTypeName, featureDesc, namespacePrefix,
  namespaceUrl, primaryKey, dataPointer, isDocBased, spatialCols, primeSpatialCol, isGML3, wfs_version,
  lastDescribeFeatureTypeGenTS, lastFeatureUpdateTS)
VALUES (1, 'ROADS', XMLTYPE('<wfs:FeatureType xmlns:wfs="http://www.opengis.net/wfs" xmlns:ows="http://www.opengis.net/ows" xmlns:myns="http://www.example.com/myns"><wfs:Name>myns:ROADS</wfs:Name><wfs:Title>Roads</wfs:Title><wfs:DefaultSRS>EPSG:4326</wfs:DefaultSRS><ows:WGS84BoundingBox><ows:LowerCorner>-180 -90</ows:LowerCorner><ows:UpperCorner>180 90</ows:UpperCorner></ows:WGS84BoundingBox></wfs:FeatureType>'),
  'myns', 'http://www.example.com/myns', 'ID', 'WFSUSER.ROADS', 'N', STRINGLIST('GEOM'), 'GEOM', 'Y', '1.1.0',
  TIMESTAMP '2020-01-01 00:00:00', TIMESTAMP '2020-01-01 00:00:00');
INSERT INTO MDSYS.WFS_FeatureType$ (featureTypeId, featureTypeName, featureDesc, namespacePrefix,
  namespaceUrl, primaryKey, dataPointer, isDocBased, spatialCols, primeSpatialCol, isGML3, wfs_version,
  lastDescribeFeatureTypeGenTS, lastFeatureUpdateTS)
VALUES (2, 'ROADS10', XMLTYPE('<FeatureType xmlns="http://www.opengis.net/wfs" xmlns:myns="http://www.example.com/myns"><Name>myns:ROADS10</Name><Title>Roads</Title><SRS>EPSG:4326</SRS><LatLongBoundingBox minx="-180" miny="-90" maxx="180" maxy="90"/></FeatureType>'),
  'myns', 'http://www.example.com/myns', 'ID', 'WFSUSER.ROADS', 'N', STRINGLIST('GEOM'), 'GEOM', 'N', '1.0.0',
  TIMESTAMP '2020-01-01 00:00:00', TIMESTAMP '2020-01-01 00:00:00');

INSERT INTO MDSYS.WFS_FeatureTypeTags$ VALUES (1, 'ID', 1, 'integer', 'ID', 'N', 22, 'Y', 'NUMBER', 'http://www.w3.org/2001/XMLSchema', NULL);
INSERT INTO MDSYS.WFS_FeatureTypeTags$ VALUES (1, 'NAME', 2, 'string', 'NAME', 'Y', 100, 'N', 'VARCHAR2', 'http://www.w3.org/2001/XMLSchema', NULL);
INSERT INTO MDSYS.WFS_FeatureTypeTags$ VALUES (1, 'LANES', 3, 'integer', 'LANES', 'Y', 22, 'N', 'NUMBER', 'http://www.w3.org/2001/XMLSchema', NULL);
INSERT INTO MDSYS.WFS_FeatureTypeTags$ VALUES (1, 'GEOM', 4, 'GeometryPropertyType', 'GEOM', 'Y', 0, 'N', 'MDSYS.SDO_GEOMETRY', 'http://www.opengis.net/gml', NULL);
INSERT INTO MDSYS.WFS_FeatureTypeTags$ VALUES (2, 'ID', 1, 'integer', 'ID', 'N', 22, 'Y', 'NUMBER', 'http://www.w3.org/2001/XMLSchema', NULL);
INSERT INTO MDSYS.WFS_FeatureTypeTags$ VALUES (2, 'NAME', 2, 'string', 'NAME', 'Y', 100, 'N', 'VARCHAR2', 'http://www.w3.org/2001/XMLSchema', NULL);
INSERT INTO MDSYS.WFS_FeatureTypeTags$ VALUES (2, 'LANES', 3, 'integer', 'LANES', 'Y', 22, 'N', 'NUMBER', 'http://www.w3.org/2001/XMLSchema', NULL);
INSERT INTO MDSYS.WFS_FeatureTypeTags$ VALUES (2, 'GEOM', 4, 'GeometryPropertyType', 'GEOM', 'Y', 0, 'N', 'MDSYS.SDO_GEOMETRY', 'http://www.opengis.net/gml', NULL);
-- the ids above are taken: publishing numbers the next types from 3
SELECT MDSYS.ft_sq$.NEXTVAL FROM DUAL;
SELECT MDSYS.ft_sq$.NEXTVAL FROM DUAL;
-- the types' roles, as publishing makes them
CREATE ROLE wfs_typerole_1;
CREATE ROLE wfs_typerole_2;
GRANT ALL ON WFSUSER.ROADS TO wfs_typerole_1;
GRANT ALL ON WFSUSER.ROADS TO wfs_typerole_2;
-- changes of the feature table outside the WFS are logged for the cache
CALL MDSYS.SDO_WFS_LOCK.registerFeatureTable('WFSUSER', 'ROADS');

-- the 1.0.0 template offers GET for GetCapabilities alone: the service fills in the first Get only
INSERT INTO MDSYS.WFS_CapabilitiesInfo$ VALUES (TIMESTAMP '2020-01-01 00:00:00', XMLTYPE('<WFS_Capabilities version="1.0.0" xmlns="http://www.opengis.net/wfs" xmlns:ogc="http://www.opengis.net/ogc"><Service><Name>WFS</Name><Title>Test WFS</Title><OnlineResource>http://localhost/</OnlineResource></Service><Capability><Request><GetCapabilities><DCPType><HTTP><Get onlineResource="http://localhost/"/></HTTP></DCPType><DCPType><HTTP><Post onlineResource="http://localhost/"/></HTTP></DCPType></GetCapabilities><DescribeFeatureType><SchemaDescriptionLanguage><XMLSCHEMA/></SchemaDescriptionLanguage><DCPType><HTTP><Post onlineResource="http://localhost/"/></HTTP></DCPType></DescribeFeatureType><GetFeature><ResultFormat><GML2/></ResultFormat><DCPType><HTTP><Post onlineResource="http://localhost/"/></HTTP></DCPType></GetFeature><Transaction><DCPType><HTTP><Post onlineResource="http://localhost/"/></HTTP></DCPType></Transaction><LockFeature><DCPType><HTTP><Post onlineResource="http://localhost/"/></HTTP></DCPType></LockFeature><GetFeatureWithLock><ResultFormat><GML2/></ResultFormat><DCPType><HTTP><Post onlineResource="http://localhost/"/></HTTP></DCPType></GetFeatureWithLock></Request></Capability><FeatureTypeList><Operations><Query/><Insert/><Update/><Delete/><Lock/></Operations><FeatureType><Name>placeholder</Name></FeatureType></FeatureTypeList><ogc:Filter_Capabilities><ogc:Spatial_Capabilities><ogc:Spatial_Operators><ogc:BBOX/><ogc:Intersect/></ogc:Spatial_Operators></ogc:Spatial_Capabilities><ogc:Scalar_Capabilities><ogc:Logical_Operators/><ogc:Comparison_Operators><ogc:Simple_Comparisons/><ogc:Like/><ogc:Between/></ogc:Comparison_Operators></ogc:Scalar_Capabilities></ogc:Filter_Capabilities></WFS_Capabilities>'), '1.0.0');
INSERT INTO MDSYS.WFS_CapabilitiesInfo$ VALUES (TIMESTAMP '2020-01-01 00:00:00', XMLTYPE('<wfs:WFS_Capabilities version="1.1.0" updateSequence="0" xmlns:wfs="http://www.opengis.net/wfs" xmlns:ows="http://www.opengis.net/ows" xmlns:ogc="http://www.opengis.net/ogc" xmlns:xlink="http://www.w3.org/1999/xlink"><ows:ServiceIdentification><ows:Title>Test WFS</ows:Title><ows:ServiceType>WFS</ows:ServiceType><ows:ServiceTypeVersion>1.1.0</ows:ServiceTypeVersion></ows:ServiceIdentification><ows:ServiceProvider><ows:ProviderName>Test</ows:ProviderName><ows:ServiceContact><ows:ContactInfo><ows:OnlineResource xlink:href="http://localhost/"/></ows:ContactInfo></ows:ServiceContact></ows:ServiceProvider><ows:OperationsMetadata><ows:Operation name="GetCapabilities"><ows:DCP><ows:HTTP><ows:Get xlink:href="http://localhost/"/><ows:Post xlink:href="http://localhost/"/></ows:HTTP></ows:DCP></ows:Operation><ows:Operation name="GetFeature"><ows:DCP><ows:HTTP><ows:Get xlink:href="http://localhost/"/><ows:Post xlink:href="http://localhost/"/></ows:HTTP></ows:DCP></ows:Operation></ows:OperationsMetadata><wfs:FeatureTypeList><wfs:FeatureType><wfs:Name>placeholder</wfs:Name></wfs:FeatureType></wfs:FeatureTypeList><ogc:Filter_Capabilities><ogc:Spatial_Capabilities><ogc:SpatialOperators><ogc:SpatialOperator name="BBOX"/><ogc:SpatialOperator name="Intersects"/></ogc:SpatialOperators></ogc:Spatial_Capabilities><ogc:Scalar_Capabilities><ogc:LogicalOperators/></ogc:Scalar_Capabilities><ogc:Id_Capabilities><ogc:FID/></ogc:Id_Capabilities></ogc:Filter_Capabilities></wfs:WFS_Capabilities>'), '1.1.0');
