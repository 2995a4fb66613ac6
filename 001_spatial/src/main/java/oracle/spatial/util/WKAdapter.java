package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.STRUCT;

/**
 * Conversion between SDO_GEOMETRY objects and a well-known format (text or
 * binary).
 */
public interface WKAdapter
{
  /** The geometry in the well-known format. */
  byte[] fromSTRUCT(STRUCT geom) throws SQLException, GeometryExceptionWithContext;

  /** The SDO_GEOMETRY of data in the well-known format. */
  STRUCT toSTRUCT(byte[] data, Connection conn) throws SQLException, GeometryExceptionWithContext;
}
