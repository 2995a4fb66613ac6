-- Stand-in for the database's CSW package SDO_CSW_PROCESS (H2-based database
-- stand-in, see oracle.jdbc.stub.StubDatabase): the functions and procedures
-- the CSW code calls, and the collection types it binds besides STRINGLIST and
-- ROWPOINTERLIST (mdsys/aliases-wfs.sql). Java: mdsys.SdoCsw; isRowIdIn and
-- isPKColIn are the same tests as SDO_WFS_PROCESS's (mdsys.SdoWfs).
CREATE DOMAIN IF NOT EXISTS STRINGLISTLIST AS JAVA_OBJECT;
CREATE DOMAIN IF NOT EXISTS SDONUMLIST AS JAVA_OBJECT;

CREATE SCHEMA IF NOT EXISTS SDO_CSW_PROCESS;
CREATE ALIAS IF NOT EXISTS SDO_CSW_PROCESS.ISROWIDIN FOR "mdsys.SdoWfs.isRowIdIn";
CREATE ALIAS IF NOT EXISTS SDO_CSW_PROCESS.ISPKCOLIN FOR "mdsys.SdoWfs.isPkColIn";
CREATE ALIAS IF NOT EXISTS SDO_CSW_PROCESS.PREPROCESSINSERT FOR "mdsys.SdoCsw.preProcessInsert";
CREATE ALIAS IF NOT EXISTS SDO_CSW_PROCESS.PREPROCESSUPDATE FOR "mdsys.SdoCsw.preProcessUpdate";
CREATE ALIAS IF NOT EXISTS SDO_CSW_PROCESS.GENRECORDTYPEPROCESSINGLOGIC FOR "mdsys.SdoCsw.genRecordTypeProcessingLogic";
