-- Database functions of the route server, stand-ins in mdsys.SdoRouter (see there).
CREATE SCHEMA IF NOT EXISTS SDO_NET;
CREATE ALIAS IF NOT EXISTS SDO_NET.GET_PT FOR "mdsys.SdoRouter.getPt";
CREATE ALIAS IF NOT EXISTS NUM_ARRAY FOR "mdsys.SdoRouter.numArray";
