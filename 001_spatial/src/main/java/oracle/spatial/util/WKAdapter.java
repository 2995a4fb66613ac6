package oracle.spatial.util;

/**
 * Conversion between SDO_GEOMETRY objects and a well-known format (text or
 * binary): fromSTRUCT and toSTRUCT of WKBasis. Its callers use the
 * implementing classes (WKT, WKB) themselves.
 */
public interface WKAdapter
{
}
