/*
 * Sends catalogue Transaction and Harvest requests through CSWTestData on a shared connection and
 * cache. After each change it checks the transaction summary and what later queries see.
 * insertUpdateDelete relies on its step order: it inserts REC-9, changes its title, replaces the
 * whole record with one in a new box, then deletes it. It ends by checking that the hits count is
 * back at three, the number of records the other tests expect.
 */
package oracle.spatial.csw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * K3: Transaction insert, update of a record property and of the whole record, delete (the
 * record's geometry follows its document), and Harvest's report.
 */
class CSWTransactionTest {
  /**
   * Set once by load before any test and shared by every test method.
   */
  static Connection conn;
  static CSWCacheManager cache;

  @BeforeAll
  static void load() throws Exception {
    conn = CSWTestData.connection();
    cache = CSWTestData.cache(conn);
  }

  static String run(String op, String attrs, String body) throws Exception {
    return CSWTestData.run(conn, cache, op, attrs, body);
  }

  /**
   * Always builds a record with identifier REC-9, so the REC9 filter selects it; only the title
   * and the box coordinates vary.
   */
  static String record(String title, String box) {
    return "<csw:Record><dc:identifier>REC-9</dc:identifier><dc:title>" + title + "</dc:title>"
        + "<dc:type>dataset</dc:type><dc:subject>recreation</dc:subject><dct:spatial><gml:Box srsName=\"EPSG:4326\">"
        + "<gml:coordinates>" + box + "</gml:coordinates></gml:Box></dct:spatial></csw:Record>";
  }

  /**
   * A constraint on dc:identifier equal to REC-9; both updates and the delete use it to reach the
   * inserted record.
   */
  static final String REC9 = CSWTestData.filter("<ogc:PropertyIsEqualTo><ogc:PropertyName>csw:Record/dc:identifier"
      + "</ogc:PropertyName><ogc:Literal>REC-9</ogc:Literal></ogc:PropertyIsEqualTo>");

  /** The ids of the records in the box. */
  static List<String> inBox(String box) throws Exception {
    // Runs a brief GetRecords with a BBOX filter and returns the matched identifiers in response
    // order, or an empty list when none match.
    return CSWTestData.ids(run("GetRecords", "resultType=\"results\"", CSWTestData.query("brief",
        CSWTestData.filter("<ogc:BBOX><ogc:PropertyName>csw:Record/dct:spatial</ogc:PropertyName>"
        + "<gml:Box srsName=\"EPSG:4326\"><gml:coordinates>" + box + "</gml:coordinates></gml:Box></ogc:BBOX>"))));
  }

  @Test
  void insertUpdateDelete() throws Exception {
    // verboseResponse=true makes the response carry an InsertResult that echoes the handle "ins".
    // The record's box, -124,42 to -117,46, overlaps the query box -125,40 to -120,44 in x from
    // -124 to -120 and in y from 42 to 44.
    String out = run("Transaction", "verboseResponse=\"true\"",
        "<csw:Insert handle=\"ins\">" + record("Parks of Oregon", "-124,42 -117,46") + "</csw:Insert>");
    assertTrue(out.contains("<csw:totalInserted>1</csw:totalInserted>"), out);
    assertTrue(out.contains("<csw:InsertResult handleRef=\"ins\">"), out);
    // stored with its geometry
    assertEquals(List.of("REC-9"), inBox("-125,40 -120,44"));

    // Updates a single property: only dc:title changes, and the rest of the document stays as
    // inserted.
    out = run("Transaction", "", "<csw:Update><csw:RecordProperty><csw:Name>csw:Record/dc:title</csw:Name>"
        + "<csw:Value>State parks of Oregon</csw:Value></csw:RecordProperty>" + REC9 + "</csw:Update>");
    assertTrue(out.contains("<csw:totalUpdated>1</csw:totalUpdated>"), out);
    assertTrue(run("GetRecordById", "", "<csw:Id>REC-9</csw:Id>").contains("<dc:title>State parks of Oregon</dc:title>"));

    // Replaces the whole record, with the new box -120,35 to -114,42. The query box -125,43 to
    // -121,46 overlapped the old box but ends at x -121, left of the new box, so it now finds
    // nothing.
    out = run("Transaction", "", "<csw:Update>" + record("Parks of Nevada", "-120,35 -114,42") + REC9 + "</csw:Update>");
    assertTrue(out.contains("<csw:totalUpdated>1</csw:totalUpdated>"), out);
    // the geometry column follows the new document
    assertEquals(List.of(), inBox("-125,43 -121,46"));
    assertEquals(List.of("REC-9"), inBox("-119,36 -115,40"));

    // Deletes by the same identifier filter; afterwards the new box is empty and the total is back
    // to the three loaded records.
    out = run("Transaction", "", "<csw:Delete typeName=\"csw:Record\">" + REC9 + "</csw:Delete>");
    assertTrue(out.contains("<csw:totalDeleted>1</csw:totalDeleted>"), out);
    assertEquals(List.of(), inBox("-119,36 -115,40"));
    assertTrue(run("GetRecords", "resultType=\"hits\"", CSWTestData.query("full", ""))
        .contains("numberOfRecordsMatched=\"3\""));
  }

  @Test
  void harvestIsReportedUnsupported() throws Exception {
    // Harvest is expected to return exception code CSW-1024 with its fixed message, not a harvest
    // result.
    String out = run("Harvest", "", "<csw:Source>http://localhost/records.xml</csw:Source>"
        + "<csw:ResourceType>http://www.opengis.net/cat/csw</csw:ResourceType>");
    assertTrue(out.contains("exceptionCode=\"CSW-1024\"") && out.contains("Harvest Request not support currently"), out);
  }
}
