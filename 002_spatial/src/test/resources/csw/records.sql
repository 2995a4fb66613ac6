-- One published CSW record type, csw:Record of http://www.opengis.net/cat/csw
-- (recordTypeId 1), its table CSWUSER.CSW_RT_1$ with three records (the
-- document and its extracted geometry), the capabilities template and one
-- domain of values. The metadata rows are those publishing writes.
CREATE SCHEMA IF NOT EXISTS CSWUSER;
CREATE TABLE CSWUSER.CSW_RT_1$ (RecordId VARCHAR2(4000) PRIMARY KEY, DATACOL XMLTYPE, SPATIALCOL0 SDO_GEOMETRY, type VARCHAR2(20));
INSERT INTO SDO_GEOM_METADATA_TABLE (SDO_OWNER, SDO_TABLE_NAME, SDO_COLUMN_NAME, SDO_SRID) VALUES ('CSWUSER', 'CSW_RT_1$', 'SPATIALCOL0', 4326);
-- the id 1 is taken: publishing numbers the next types from 2
SELECT MDSYS.rt_sq$.NEXTVAL FROM DUAL;

INSERT INTO MDSYS.CSW_Record_Types$ (recordTypeId, typeName, typeNameNS, describeRecord, dataPointer, idPaths, spatialPaths, lastUpdateTS, briefXslPattern, summaryXslPattern, idExtractorType, srsNs, isGML3, xtIdxCreated) VALUES (1, 'Record', 'http://www.opengis.net/cat/csw',
 XMLTYPE('<xsd:schema xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:csw="http://www.opengis.net/cat/csw" targetNamespace="http://www.opengis.net/cat/csw" elementFormDefault="qualified"><xsd:element name="Record" type="csw:RecordType"/><xsd:complexType name="RecordType"><xsd:sequence><xsd:any namespace="##other" minOccurs="0" maxOccurs="unbounded" processContents="lax"/></xsd:sequence></xsd:complexType></xsd:schema>'),
 'CSWUSER.CSW_RT_1$',
 STRINGLIST('dc:identifier', 'xmlns:dc="http://purl.org/dc/elements/1.1/"'),
 STRINGLIST('http://purl.org/dc/terms/<spatial'),
 TIMESTAMP '2026-01-01 00:00:00',
 XMLTYPE('<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:csw="http://www.opengis.net/cat/csw" xmlns:dc="http://purl.org/dc/elements/1.1/"><xsl:template match="/csw:Record"><csw:BriefRecord><xsl:copy-of select="dc:identifier|dc:title|dc:type"/></csw:BriefRecord></xsl:template></xsl:stylesheet>'),
 XMLTYPE('<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:csw="http://www.opengis.net/cat/csw" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:dct="http://purl.org/dc/terms/"><xsl:template match="/csw:Record"><csw:SummaryRecord><xsl:copy-of select="dc:identifier|dc:title|dc:type|dc:subject|dct:abstract"/></csw:SummaryRecord></xsl:template></xsl:stylesheet>'),
 'XPATH', 'EPSG', 'N', 'N');

-- the record table's triggers, as publishing makes them
CALL MDSYS.SDO_CSW_PROCESS.genRecordTypeProcessingLogic('http://www.opengis.net/cat/csw', 'Record');
-- the type's role, as publishing makes it
CREATE ROLE csw_typerole_1;
GRANT ALL ON CSWUSER.CSW_RT_1$ TO csw_typerole_1;

INSERT INTO CSWUSER.CSW_RT_1$ VALUES ('REC-1', XMLTYPE('<csw:Record xmlns:csw="http://www.opengis.net/cat/csw" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:dct="http://purl.org/dc/terms/" xmlns:gml="http://www.opengis.net/gml"><dc:identifier>REC-1</dc:identifier><dc:title>Lakes of Maine</dc:title><dc:type>dataset</dc:type><dc:subject>hydrography</dc:subject><dct:abstract>Lake outlines</dct:abstract><dct:spatial><gml:Box srsName="EPSG:4326"><gml:coordinates>-71,43 -67,47</gml:coordinates></gml:Box></dct:spatial></csw:Record>'), SDO_GEOMETRY(2003, 4326, NULL, SDO_ELEM_INFO_ARRAY(1, 1003, 1), SDO_ORDINATE_ARRAY(-71, 43, -67, 43, -67, 47, -71, 47, -71, 43)), NULL);
INSERT INTO CSWUSER.CSW_RT_1$ VALUES ('REC-2', XMLTYPE('<csw:Record xmlns:csw="http://www.opengis.net/cat/csw" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:dct="http://purl.org/dc/terms/" xmlns:gml="http://www.opengis.net/gml"><dc:identifier>REC-2</dc:identifier><dc:title>Roads of Texas</dc:title><dc:type>dataset</dc:type><dc:subject>transportation</dc:subject><dct:abstract>Highways</dct:abstract><dct:spatial><gml:Box srsName="EPSG:4326"><gml:coordinates>-106,26 -94,36</gml:coordinates></gml:Box></dct:spatial></csw:Record>'), SDO_GEOMETRY(2003, 4326, NULL, SDO_ELEM_INFO_ARRAY(1, 1003, 1), SDO_ORDINATE_ARRAY(-106, 26, -94, 26, -94, 36, -106, 36, -106, 26)), NULL);
INSERT INTO CSWUSER.CSW_RT_1$ VALUES ('REC-3', XMLTYPE('<csw:Record xmlns:csw="http://www.opengis.net/cat/csw" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:dct="http://purl.org/dc/terms/" xmlns:gml="http://www.opengis.net/gml"><dc:identifier>REC-3</dc:identifier><dc:title>Rivers of Maine</dc:title><dc:type>service</dc:type><dc:subject>hydrography</dc:subject><dct:abstract>River network</dct:abstract><dct:spatial><gml:Box srsName="EPSG:4326"><gml:coordinates>-70,44 -68,46</gml:coordinates></gml:Box></dct:spatial></csw:Record>'), SDO_GEOMETRY(2003, 4326, NULL, SDO_ELEM_INFO_ARRAY(1, 1003, 1), SDO_ORDINATE_ARRAY(-70, 44, -68, 44, -68, 46, -70, 46, -70, 44)), NULL);

INSERT INTO MDSYS.CSW_DomainInfo$ VALUES (1, NULL, 'GetRecords.resultType', STRINGLIST('hits', 'results'));
DELETE FROM MDSYS.CSW_RecordDomainUpdated$;

INSERT INTO MDSYS.CSW_CapabilitiesInfo$ VALUES (1, XMLTYPE('<csw:Capabilities version="2.0.0" xmlns:csw="http://www.opengis.net/cat/csw" xmlns:ows="http://www.opengis.net/ows" xmlns:xlink="http://www.w3.org/1999/xlink"><ows:ServiceIdentification><ows:ServiceType>CSW</ows:ServiceType><ows:ServiceTypeVersion>2.0.0</ows:ServiceTypeVersion><ows:Title>Test catalogue</ows:Title></ows:ServiceIdentification><ows:OperationsMetadata><ows:Operation name="GetCapabilities"><ows:DCP><ows:HTTP><ows:Get xlink:href=""/><ows:Post xlink:href=""/></ows:HTTP></ows:DCP></ows:Operation><ows:Operation name="DescribeRecord"><ows:DCP><ows:HTTP><ows:Post xlink:href=""/></ows:HTTP></ows:DCP><ows:Parameter name="typeName"><ows:Value>csw:Record</ows:Value></ows:Parameter></ows:Operation><ows:Operation name="GetRecords"><ows:DCP><ows:HTTP><ows:Post xlink:href=""/></ows:HTTP></ows:DCP><ows:Parameter name="TypeName"><ows:Value>csw:Record</ows:Value></ows:Parameter></ows:Operation><ows:Operation name="GetRecordById"><ows:DCP><ows:HTTP><ows:Post xlink:href=""/></ows:HTTP></ows:DCP></ows:Operation><ows:Operation name="GetDomain"><ows:DCP><ows:HTTP><ows:Post xlink:href=""/></ows:HTTP></ows:DCP></ows:Operation><ows:Operation name="Transaction"><ows:DCP><ows:HTTP><ows:Post xlink:href=""/></ows:HTTP></ows:DCP></ows:Operation></ows:OperationsMetadata></csw:Capabilities>'), TIMESTAMP '2026-01-01 00:00:00');
