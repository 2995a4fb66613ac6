/*
 * Runs catalogue requests end to end against three stored records. Each test builds request XML
 * with CSWTestData, sends it through the request processor using one shared connection and cache,
 * and prints the response. It then checks the response by substring and by the ordered
 * dc:identifier values. The connection and cache are set once, before any test, so every test
 * reads the same records. Each assertion passes the whole response as its message, so a failure
 * shows what came back.
 */
package oracle.spatial.csw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * K2: GetRecords (property and spatial filters, element sets, sorting, paging, hits),
 * GetRecordById and GetDomain through CSWProcessor.processCSWRequest, and the exception reports
 * of an unknown record type and a bad filter.
 */
class CSWGetRecordsTest {
  /**
   * Shared by all tests in the class; load fills these fields before the first test runs.
   */
  static Connection conn;
  static CSWCacheManager cache;

  /**
   * JUnit 5 runs this static method once per class. The connection loads the record type only when
   * none is stored yet. Each call to CSWTestData.cache builds a fresh cache under a new id taken
   * from System.nanoTime.
   */
  @BeforeAll
  static void load() throws Exception {
    conn = CSWTestData.connection();
    cache = CSWTestData.cache(conn);
  }

  /**
   * Wraps the operation in a csw:<op> element with service CSW, version 2.0.0, the test namespaces
   * and the given attributes, then returns the printed response.
   */
  static String run(String op, String attrs, String body) throws Exception {
    return CSWTestData.run(conn, cache, op, attrs, body);
  }

  @Test
  void propertyFilterFullRecords() throws Exception {
    // Uses the full element set with an equality filter on dc:subject, so only records with the
    // subject hydrography match. REC-1 and REC-3 are expected, in that order.
    String out = run("GetRecords", "resultType=\"results\"", CSWTestData.query("full", CSWTestData.filter(
        "<ogc:PropertyIsEqualTo><ogc:PropertyName>csw:Record/dc:subject</ogc:PropertyName>"
        + "<ogc:Literal>hydrography</ogc:Literal></ogc:PropertyIsEqualTo>")));
    assertEquals(List.of("REC-1", "REC-3"), CSWTestData.ids(out));
    // Nothing is cut off by paging here, so the matched count equals the returned count.
    assertTrue(out.contains("numberOfRecordsMatched=\"2\" numberOfRecordsReturned=\"2\""), out);
    assertTrue(out.contains("<csw:SearchStatus status=\"complete\"/>"), out);
    assertTrue(out.contains("<dct:abstract>Lake outlines</dct:abstract>"), out);
  }

  @Test
  void spatialFilterBriefRecords() throws Exception {
    String out = run("GetRecords", "resultType=\"results\"", CSWTestData.query("brief", CSWTestData.filter(
        "<ogc:BBOX><ogc:PropertyName>csw:Record/dct:spatial</ogc:PropertyName>"
        + "<gml:Box srsName=\"EPSG:4326\"><gml:coordinates>-107,25 -100,30</gml:coordinates></gml:Box></ogc:BBOX>")));
    assertEquals(List.of("REC-2"), CSWTestData.ids(out));
    assertTrue(out.contains("<csw:BriefRecord>"), out);
    assertTrue(!out.contains("dc:subject"), out);
  }

  @Test
  void sortedPageOfSummaries() throws Exception {
    // startPosition counts from one. With three matches sorted by title, descending, position 2
    // with maxRecords 1 returns only the middle record.
    String out = run("GetRecords", "resultType=\"results\" startPosition=\"2\" maxRecords=\"1\"", CSWTestData.query("summary",
        "<ogc:SortBy><ogc:SortProperty><ogc:PropertyName>csw:Record/dc:title</ogc:PropertyName>"
        + "<ogc:SortOrder>DESC</ogc:SortOrder></ogc:SortProperty></ogc:SortBy>"));
    // titles descending: Roads of Texas, Rivers of Maine, Lakes of Maine; the second of them
    assertEquals(List.of("REC-3"), CSWTestData.ids(out));
    // the next page starts at the third record
    assertTrue(out.contains("nextRecord=\"3\" numberOfRecordsMatched=\"3\" numberOfRecordsReturned=\"1\""), out);
    // The summary element set keeps dc:subject, unlike the brief set checked above.
    assertTrue(out.contains("<csw:SummaryRecord>") && out.contains("<dc:subject"), out);
  }

  @Test
  void lastPageCountsTheRecordsItHolds() throws Exception {
    // The Query holds no constraint, so all three records match. Starting at position 3 with room
    // for 2 leaves only one record, so numberOfRecordsReturned is 1, not 2. nextRecord 0 marks
    // that no page follows.
    String out = run("GetRecords", "resultType=\"results\" startPosition=\"3\" maxRecords=\"2\"", CSWTestData.query("brief", ""));
    assertEquals(1, CSWTestData.ids(out).size(), out);
    assertTrue(out.contains("nextRecord=\"0\" numberOfRecordsMatched=\"3\" numberOfRecordsReturned=\"1\""), out);
  }

  @Test
  void hitsCountWithoutRecords() throws Exception {
    // The hits result type counts matches without returning any record. The wildcard '*' in the
    // pattern '*Maine' matches titles ending in Maine, which two of the three records have.
    String out = run("GetRecords", "resultType=\"hits\"", CSWTestData.query("full", CSWTestData.filter(
        "<ogc:PropertyIsLike wildCard=\"*\" singleChar=\".\" escape=\"!\"><ogc:PropertyName>csw:Record/dc:title</ogc:PropertyName>"
        + "<ogc:Literal>*Maine</ogc:Literal></ogc:PropertyIsLike>")));
    assertTrue(out.contains("numberOfRecordsMatched=\"2\" numberOfRecordsReturned=\"0\""), out);
    assertEquals(List.of(), CSWTestData.ids(out));
  }

  @Test
  void recordByIdAndDomain() throws Exception {
    // GetRecordById takes no attributes; the id goes in the body, and the response is expected to
    // carry recordTypeId=1.
    String out = run("GetRecordById", "", "<csw:Id>REC-2</csw:Id>");
    assertEquals(List.of("REC-2"), CSWTestData.ids(out));
    assertTrue(out.contains("recordTypeId=1"), out);

    // GetDomain on GetRecords.resultType is expected to list exactly hits and results, in that
    // order, under the csw:Record type.
    out = run("GetDomain", "", "<csw:ParameterName>GetRecords.resultType</csw:ParameterName>");
    assertTrue(out.contains("<csw:DomainValues type=\"csw:Record\"><csw:ParameterName>GetRecords.resultType</csw:ParameterName>"
        + "<csw:ListOfValues><csw:Value>hits</csw:Value><csw:Value>results</csw:Value></csw:ListOfValues>"), out);
  }

  @Test
  void unknownTypeAndBadFilterAreReported() throws Exception {
    // Calls process directly instead of run, because csw() would declare only the test namespaces.
    // This request binds its own prefix x to a namespace that has no record type, and expects code
    // CSW-1016.
    String out = CSWTestData.text(CSWTestData.process("<csw:GetRecords xmlns:csw=\"http://www.opengis.net/cat/csw\" "
        + "xmlns:x=\"urn:none\" service=\"CSW\" version=\"2.0.0\"><csw:Query typeNames=\"x:Unknown\">"
        + "<csw:ElementSetName>full</csw:ElementSetName></csw:Query></csw:GetRecords>", conn, cache));
    assertTrue(out.contains("<ows:ExceptionReport") && out.contains("exceptionCode=\"CSW-1016\""), out);

    // a comparison without a property
    out = run("GetRecords", "resultType=\"results\"", CSWTestData.query("full", CSWTestData.filter(
        "<ogc:PropertyIsEqualTo><ogc:Literal>x</ogc:Literal></ogc:PropertyIsEqualTo>")));
    // A comparison holding a literal but no property name is expected to come back as an exception
    // report with code Cache-1009, not as records.
    assertTrue(out.contains("<ows:ExceptionReport") && out.contains("exceptionCode=\"Cache-1009\""), out);

    // only version 2.0.0 is served
    out = CSWTestData.text(CSWTestData.process("<csw:GetCapabilities xmlns:csw=\"http://www.opengis.net/cat/csw\" "
        + "service=\"CSW\" version=\"1.0.0\"/>", conn, cache));
    // The same request form as above, but at version 1.0.0, is expected to fail with code
    // CSW-1001.
    assertTrue(out.contains("exceptionCode=\"CSW-1001\""), out);
  }
}
