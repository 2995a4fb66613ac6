-- WFS metadata schema (MDSYS): published feature types and their properties,
-- capabilities templates, feature type XSDs, SRS information, the change logs
-- that the WFS cache synchronization reads, the WFS locks and the sequences.
-- Columns of WFS_FeatureType$ and WFS_CapabilitiesInfo$ are read by position
-- (SELECT *): keep their order.
-- Cache key conventions (oracle.spatial.ws.cache.CacheConstants): a path into a
-- feature is its steps "namespaceUrl<localName" joined by ">".

CREATE TABLE IF NOT EXISTS MDSYS.WFS_FeatureType$ (
  featureTypeId              NUMBER PRIMARY KEY,
  featureTypeName            VARCHAR2(4000) NOT NULL,
  featureDesc                XMLTYPE,
  describeFeatureType        XMLTYPE,
  lastDescribeFeatureTypeGenTS TIMESTAMP,
  lastFeatureUpdateTS        TIMESTAMP,
  namespacePrefix            VARCHAR2(4000),
  namespaceUrl               VARCHAR2(4000),
  schemaLocation             VARCHAR2(4000),
  primaryKey                 VARCHAR2(4000),
  dataPointer                VARCHAR2(4000),
  isDocBased                 VARCHAR2(1),
  spatialCols                JAVA_OBJECT,
  mandatoryCols              JAVA_OBJECT,
  tsCols                     JAVA_OBJECT,
  docIdPaths                 JAVA_OBJECT,
  spatialPathArrSep          JAVA_OBJECT,
  primeSpatialCol            VARCHAR2(4000),
  featureMemberName          VARCHAR2(4000),
  srsNS                      VARCHAR2(4000),
  srsNSAlias                 VARCHAR2(4000),
  ftXSDRefId                 VARCHAR2(4000),
  mTableView                 VARCHAR2(4000),
  mTableViewVals             JAVA_OBJECT,
  mTableViewPKeyVal          JAVA_OBJECT,
  mTablePKeyVal              JAVA_OBJECT,
  numCols                    JAVA_OBJECT,
  idxPaths                   JAVA_OBJECT,
  idxPathTypes               JAVA_OBJECT,
  xtIdxCreated               VARCHAR2(1),
  featureCollectionName      VARCHAR2(4000),
  ftPKFormattedCols          JAVA_OBJECT,
  viewTableFormattedKeys     JAVA_OBJECT,
  isGML3                     VARCHAR2(1),
  spatialArrList             JAVA_OBJECT,
  spatialSRSInfo             JAVA_OBJECT,
  spatialArrSRSInfo          JAVA_OBJECT,
  wfs_version                VARCHAR2(10)
);

CREATE TABLE IF NOT EXISTS MDSYS.WFS_FeatureTypeTags$ (
  featureTypeId    NUMBER NOT NULL,
  tagName          VARCHAR2(4000) NOT NULL,
  tagSeqNo         NUMBER,
  tagType          VARCHAR2(4000),
  columnName       VARCHAR2(4000),
  isNullable       VARCHAR2(1),
  dataLength       NUMBER,
  isMandatory      VARCHAR2(1) DEFAULT 'N' NOT NULL,
  dbTypeName       VARCHAR2(4000),
  tagTypeNSUrl     VARCHAR2(4000),
  ftVaryingNsAlias VARCHAR2(4000)
);

CREATE TABLE IF NOT EXISTS MDSYS.WFS_FeatureTypeAttrs$ (
  featureTypeId NUMBER NOT NULL,
  attrName      VARCHAR2(4000) NOT NULL,
  attrSeqNo     NUMBER,
  attrType      VARCHAR2(4000),
  columnName    VARCHAR2(4000),
  isNullable    VARCHAR2(1),
  dataLength    NUMBER,
  isMandatory   VARCHAR2(1) DEFAULT 'N' NOT NULL,
  dbTypeName    VARCHAR2(4000),
  attrTypeNSUrl VARCHAR2(4000)
);

CREATE TABLE IF NOT EXISTS MDSYS.WFS_FeatureTypeSimpleTagAttrs$ (
  featureTypeId NUMBER NOT NULL,
  tagName       VARCHAR2(4000) NOT NULL,
  attrName      VARCHAR2(4000) NOT NULL,
  attrSeqNo     NUMBER,
  attrType      VARCHAR2(4000),
  columnName    VARCHAR2(4000),
  isNullable    VARCHAR2(1),
  dataLength    NUMBER,
  isMandatory   VARCHAR2(1) DEFAULT 'N' NOT NULL,
  dbTypeName    VARCHAR2(4000),
  attrTypeNSUrl VARCHAR2(4000)
);

CREATE TABLE IF NOT EXISTS MDSYS.WFS_FeatureTypeComplexTags$ (
  xml_typeName         VARCHAR2(4000),
  xml_typeNameNsUrl    VARCHAR2(4000),
  xml_typeTagName      VARCHAR2(4000),
  xml_typeTagSeqNo     NUMBER,
  xml_typeTagType      VARCHAR2(4000),
  xml_typeTagTypeNsUrl VARCHAR2(4000),
  db_attrName          VARCHAR2(4000),
  db_attrType          VARCHAR2(4000),
  isNullable           VARCHAR2(1),
  dataLength           NUMBER,
  db_ArrType           VARCHAR2(4000),
  isArrayType          VARCHAR2(1),
  arrLength            NUMBER
);

CREATE TABLE IF NOT EXISTS MDSYS.WFS_FtTypeComplexTagAttrs$ (
  xml_typeName      VARCHAR2(4000),
  xml_typeNameNsUrl VARCHAR2(4000),
  xml_typeTagName   VARCHAR2(4000),
  attrName          VARCHAR2(4000),
  attrSeqNo         NUMBER,
  attrType          VARCHAR2(4000),
  attrTypeNSUrl     VARCHAR2(4000),
  db_attrName       VARCHAR2(4000),
  db_attrType       VARCHAR2(4000),
  isNullable        VARCHAR2(1),
  dataLength        NUMBER
);

CREATE TABLE IF NOT EXISTS MDSYS.WFS_FeatureTypeXMLColInfo$ (
  id                    NUMBER PRIMARY KEY,
  featureTypeId         NUMBER,
  ftNamespaceUrl        VARCHAR2(4000),
  xsdDesc               XMLTYPE,
  xsdWrapperDesc        XMLTYPE,
  columnName            VARCHAR2(4000),
  objPathInfo           JAVA_OBJECT,
  lastUpdateTS          TIMESTAMP,
  lastWrapperGenerateTS TIMESTAMP
);

CREATE TABLE IF NOT EXISTS MDSYS.WFS_ftXSDInfo$ (
  ftXSDRefId VARCHAR2(4000) PRIMARY KEY,
  ftDef      XMLTYPE
);

CREATE TABLE IF NOT EXISTS MDSYS.WFS_CapabilitiesInfo$ (
  lastCapabilityInfoUpdTS TIMESTAMP,
  capabilitiesInfoTmpl    XMLTYPE,
  wfs_version             VARCHAR2(10) PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS MDSYS.WFS_RequestTypes$ (
  requestTypeName VARCHAR2(100) PRIMARY KEY,
  getUrl          VARCHAR2(4000),
  postUrl         VARCHAR2(4000)
);

CREATE TABLE IF NOT EXISTS MDSYS.WFS_PROC_MAP$ (
  arrTypeName VARCHAR2(4000),
  packageName VARCHAR2(4000)
);

CREATE TABLE IF NOT EXISTS MDSYS.WFS_Srs$ (
  featureTypeId         NUMBER PRIMARY KEY,
  customSrsNamePrefixes VARCHAR2(4000),
  defaultSRS            VARCHAR2(4000),
  otherSRSs             JAVA_OBJECT
);

CREATE TABLE IF NOT EXISTS MDSYS.SrsNameSpace_Table (
  srsNameSpace VARCHAR2(4000),
  srsName      VARCHAR2(4000),
  sdo_srid     NUMBER
);

-- change logs: rows (ROWIDs) of feature tables changed in the database, and
-- feature types whose metadata changed; read and deleted by WFSCacheSyncThread
CREATE TABLE IF NOT EXISTS MDSYS.WFS_featureTableUpdated$ (
  featureTypeNsUrl VARCHAR2(4000),
  featureTypeName  VARCHAR2(4000),
  updateTS         TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  rowList          JAVA_OBJECT
);

CREATE TABLE IF NOT EXISTS MDSYS.WFS_featureTableMDUpdated$ (
  featureTypeNsUrl VARCHAR2(4000),
  featureTypeName  VARCHAR2(4000),
  updateTS         TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- rowids of the rows of document-based feature tables changed by the update
-- and delete statements of the current transaction (filled by the tables'
-- triggers, read and emptied by the transaction code); the database keeps such
-- rows until commit, the stand-in's triggers drop those of other (ended)
-- transactions (txn)
CREATE TABLE IF NOT EXISTS MDSYS.WFS_trg_table_temp$ (
  r   VARCHAR2(4000),
  txn VARCHAR2(30)
);

-- WFS locks (SDO_WFS_LOCK): one row per locked feature row (table and key
-- value), the lock id, its expiry and the session token that holds it
CREATE TABLE IF NOT EXISTS MDSYS.WFS_Locks$ (
  lockId       VARCHAR2(4000) NOT NULL,
  tableName    VARCHAR2(4000) NOT NULL,
  keyValue     VARCHAR2(4000) NOT NULL,
  expiryTS     TIMESTAMP,
  sessionToken VARCHAR2(4000),
  PRIMARY KEY (tableName, keyValue)
);

CREATE SEQUENCE IF NOT EXISTS MDSYS.ft_sq$ START WITH 1;
CREATE SEQUENCE IF NOT EXISTS MDSYS.wfs_lock_sq$ START WITH 1;

-- the lock tokens of the current database sessions (SDO_WFS_LOCK session map)
CREATE TABLE IF NOT EXISTS MDSYS.CurrentSessionTokenMap$ (
  lockId       VARCHAR2(4000) PRIMARY KEY,
  sessionToken VARCHAR2(4000)
);

-- the WFS administrator, to which publishing grants the feature tables
CREATE USER IF NOT EXISTS SPATIAL_WFS_ADMIN_USR PASSWORD '' ADMIN;
