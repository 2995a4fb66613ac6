-- Schema of the web services (009_ws), run by the database stand-in when it sets up a database.

-- Conferences of the proxy's SdoRequestHandler: a request published for several participants
-- runs once all of them approved it; its result is kept for inspection.
CREATE SEQUENCE SDO_WS_CONFERENCE_IDS START WITH 1;
CREATE TABLE SDO_WS_CONFERENCE (
  CONFERENCE_ID VARCHAR2(32) PRIMARY KEY,
  REQUEST XMLTYPE);
CREATE TABLE SDO_WS_CONFERENCE_PARTICIPANTS (
  CONFERENCE_ID VARCHAR2(32) NOT NULL,
  PARTICIPANT VARCHAR2(128) NOT NULL,
  HAS_APPROVED NUMBER(1) DEFAULT 0 NOT NULL,
  PRIMARY KEY (CONFERENCE_ID, PARTICIPANT));
CREATE TABLE SDO_WS_CONFERENCE_RESULTS (
  CONFERENCE_ID VARCHAR2(32) PRIMARY KEY,
  RESULT XMLTYPE);

-- 3D themes of the 3D servlets: per theme and level of detail the table holding the features,
-- its SDO_GEOMETRY column and the column (or null) holding each feature's texture id. A request
-- for a level is served by the theme's finest level not finer than it.
CREATE TABLE SDO_VIS3D_THEMES (
  NAME VARCHAR2(32) NOT NULL,
  LOD NUMBER NOT NULL,
  TABLE_NAME VARCHAR2(64) NOT NULL,
  GEOMETRY_COLUMN VARCHAR2(64) NOT NULL,
  TEXTURE_COLUMN VARCHAR2(64),
  PRIMARY KEY (NAME, LOD));
-- Texture images of the 3D themes.
CREATE TABLE SDO_VIS3D_TEXTURES (
  THEME_NAME VARCHAR2(32) NOT NULL,
  TEXTURE_ID NUMBER NOT NULL,
  IMAGE BLOB,
  PRIMARY KEY (THEME_NAME, TEXTURE_ID));
