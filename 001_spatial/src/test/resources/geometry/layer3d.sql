-- A layer of 3D solids for Adapters.validate_layer_with_context_3D: a valid box, a box solid
-- whose outer shell lacks its last face, and a NULL geometry; and the table of its findings.
DROP TABLE IF EXISTS SOLIDS3D;
DROP TABLE IF EXISTS SOLIDS3D_DIAG;
CREATE TABLE SOLIDS3D (ID INT PRIMARY KEY, GEOM SDO_GEOMETRY);
CREATE TABLE SOLIDS3D_DIAG (SDO_ROWID VARCHAR(40), RESULT VARCHAR(2000));
INSERT INTO SOLIDS3D VALUES (1, SDO_GEOMETRY(3008, NULL, NULL, SDO_ELEM_INFO_ARRAY(1,1007,3), SDO_ORDINATE_ARRAY(0,0,0,2,3,4)));
INSERT INTO SOLIDS3D VALUES (2, SDO_GEOMETRY(3008, NULL, NULL,
  SDO_ELEM_INFO_ARRAY(1,1007,1, 1,1006,5, 1,1003,1, 16,1003,1, 31,1003,1, 46,1003,1, 61,1003,1),
  SDO_ORDINATE_ARRAY(0,0,0, 0,1,0, 1,1,0, 1,0,0, 0,0,0,
                     0,0,1, 1,0,1, 1,1,1, 0,1,1, 0,0,1,
                     0,0,0, 1,0,0, 1,0,1, 0,0,1, 0,0,0,
                     0,1,0, 0,1,1, 1,1,1, 1,1,0, 0,1,0,
                     0,0,0, 0,0,1, 0,1,1, 0,1,0, 0,0,0)));
INSERT INTO SOLIDS3D VALUES (3, NULL);
