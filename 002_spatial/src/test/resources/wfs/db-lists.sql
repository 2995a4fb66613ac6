-- A table of string lists and a lock token of a session, for WFSUtilDatabaseTest (stand-in database).
CREATE TABLE key_lists (id NUMBER PRIMARY KEY, keys JAVA_OBJECT);
DELETE FROM MDSYS.CurrentSessionTokenMap$ WHERE lockId = 'L-1';
INSERT INTO MDSYS.CurrentSessionTokenMap$ (lockId, sessionToken) VALUES ('L-1', 'SESSION-7');
