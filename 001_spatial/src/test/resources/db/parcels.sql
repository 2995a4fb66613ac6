-- Parcels with an SDO_GEOMETRY column, for the geometry column test (stand-in database).
CREATE TABLE parcels (
  id    NUMBER PRIMARY KEY,
  name  VARCHAR2(32),
  geom  MDSYS.SDO_GEOMETRY
);
