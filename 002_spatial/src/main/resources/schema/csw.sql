-- CSW (catalogue service) metadata schema (MDSYS): the published record
-- types, their shared XSDs, the capabilities template, the domains of values
-- of GetDomain, the record view map, the type plugin map, the change logs that
-- CSWCacheSyncThread reads, and the table the record tables' triggers fill with
-- the rowids of the rows a statement changed.
-- Columns of CSW_Record_Types$, CSW_DomainInfo$, CSW_RecordViewMap$,
-- CSW_CapabilitiesInfo$ and CSW_Plugin_Map$ are read or inserted by position:
-- keep their order.
-- Paths (idPaths with their namespace declarations, spatialPaths) follow
-- oracle.spatial.csw.CSWCacheManager.loadCSWTypeInfo: an id path is a pair
-- (prefixed path, "xmlns:p=..." declarations); a spatial path is the steps
-- "namespaceUrl<localName" below the record element joined by ">", the
-- alternatives of one SPATIALCOLn column joined by "<>".
-- A record type's data is the table named by dataPointer (OWNER.CSW_RT_<id>$):
-- RecordId, DATACOL XMLTYPE, SPATIALCOL0.. SDO_GEOMETRY, type.

CREATE TABLE IF NOT EXISTS MDSYS.CSW_Record_Types$ (
  recordTypeId             NUMBER PRIMARY KEY,
  typeName                 VARCHAR2(4000) NOT NULL,
  typeNameNS               VARCHAR2(4000),
  describeRecord           XMLTYPE,
  dataPointer              VARCHAR2(4000),
  idPaths                  JAVA_OBJECT,
  spatialPaths             JAVA_OBJECT,
  tsPaths                  JAVA_OBJECT,
  lastUpdateTS             TIMESTAMP,
  briefXslPattern          XMLTYPE,
  summaryXslPattern        XMLTYPE,
  dcmiXslPattern           XMLTYPE,
  srsPaths                 JAVA_OBJECT,
  srsNs                    VARCHAR2(4000),
  srsNsAlias               VARCHAR2(4000),
  rtXSDRefId               VARCHAR2(4000),
  numCols                  JAVA_OBJECT,
  idxPaths                 JAVA_OBJECT,
  idxPathTypes             JAVA_OBJECT,
  xtIdxCreated             VARCHAR2(1),
  idExtractorType          VARCHAR2(30),
  isGML3                   VARCHAR2(1),
  spatialArrList           JAVA_OBJECT,
  spatialPathsSrsNsList    JAVA_OBJECT,
  spatialArrPathsSrsNsList JAVA_OBJECT
);

CREATE TABLE IF NOT EXISTS MDSYS.CSW_rtXSDInfo$ (
  rtXSDRefId VARCHAR2(4000) PRIMARY KEY,
  rtDef      XMLTYPE
);

CREATE TABLE IF NOT EXISTS MDSYS.CSW_CapabilitiesInfo$ (
  id                      NUMBER,
  capabilitiesInfoTmpl    XMLTYPE,
  lastCapabilityInfoUpdTs TIMESTAMP
);

CREATE TABLE IF NOT EXISTS MDSYS.CSW_DomainInfo$ (
  recordTypeId  NUMBER NOT NULL,
  propertyName  VARCHAR2(4000),
  parameterName VARCHAR2(4000),
  pValue        JAVA_OBJECT
);

CREATE TABLE IF NOT EXISTS MDSYS.CSW_RecordViewMap$ (
  recordTypeNs   VARCHAR2(4000),
  viewSrcName    VARCHAR2(4000),
  targetTypeName VARCHAR2(4000),
  mapInfo        XMLTYPE,
  mapType        VARCHAR2(30)
);

CREATE TABLE IF NOT EXISTS MDSYS.CSW_Plugin_Map$ (
  typeNS     VARCHAR2(4000),
  typeName   VARCHAR2(4000),
  pluginName VARCHAR2(4000)
);

-- change logs read (and emptied) by CSWCacheSyncThread
CREATE TABLE IF NOT EXISTS MDSYS.CSW_RecordTableMDUpdated$ (
  recordTypeNSUrl VARCHAR2(4000),
  recordTypeName  VARCHAR2(4000),
  updateTS        TIMESTAMP
);

CREATE TABLE IF NOT EXISTS MDSYS.CSW_RecordTableUpdated$ (
  recordTypeNSUrl VARCHAR2(4000),
  recordTypeName  VARCHAR2(4000),
  updateTS        TIMESTAMP,
  rowList         JAVA_OBJECT
);

CREATE TABLE IF NOT EXISTS MDSYS.CSW_RecordDomainUpdated$ (
  recordTypeId NUMBER,
  updateTS     TIMESTAMP
);

-- rowids of the record table rows changed by the update and delete statements
-- of the current transaction (filled by the record tables' triggers, read and
-- emptied by the transaction code); the database keeps such rows until commit,
-- the stand-in's triggers drop those of other (ended) transactions (txn)
CREATE TABLE IF NOT EXISTS MDSYS.CSW_TRG_TABLE_TEMP$ (
  r   VARCHAR2(4000),
  txn VARCHAR2(30)
);

CREATE SEQUENCE IF NOT EXISTS MDSYS.rt_sq$ START WITH 1;

-- changes of the domains of values are logged for CSWCacheSyncThread
CREATE TRIGGER IF NOT EXISTS MDSYS.CSW_DomainInfo_trg$ AFTER INSERT, UPDATE, DELETE
  ON MDSYS.CSW_DomainInfo$ FOR EACH ROW CALL "mdsys.SdoCsw$DomainTrigger";

-- the CSW administrator and its role, to which publishing grants the record tables
CREATE USER IF NOT EXISTS SPATIAL_CSW_ADMIN_USR PASSWORD '' ADMIN;
CREATE ROLE IF NOT EXISTS SPATIAL_CSW_ADMIN;
