/*
 * Handles mdsys SdoRequest documents either at once or through a multi-party "conference" workflow
 * kept in database tables. The public entry point reads the conference_action attribute of
 * SdoRequestHeader and routes to one of five private steps. With no recognised action, it passes
 * the first element inside SdoRequestBody straight to SdoWsMultiplexer under the calling user. The
 * workflow expects Publish first, which stores the request and the participants with has_approved
 * 0. Then come Inspect and Approve by each participant, then Execute once no participant is
 * unapproved, and finally Inspect Result. Every step except Publish first checks the context's
 * USER_NAME against the participant table, and all of them use the caller's OracleConnection.
 */
package oracle.spatial.ws.svrproxy;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.wfs.WFSUtil;
import oracle.spatial.ws.handler.ConnectionAuthenticator;
import oracle.spatial.ws.handler.SpatialWSHandler;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Has no fields: a call's state lives in its own locals and in the conference tables, so one
 * conference is carried across separate calls only through the database rows keyed by
 * conference_id.
 */
public class SdoRequestHandler implements SpatialWSHandler {

  /**
   * The action checks run in a fixed order (Publish, Inspect Request, Approve, Execute, Inspect
   * Result) and the first match wins. Each XPath begins with //, so it searches the whole document
   * that the element belongs to, not only its subtree.
   */
  public Element makeSpatialRequest
   (Element element,
    ConnectionAuthenticator authenticator, OracleConnection connection,
    Hashtable context)
  throws RemoteException {
    try {
      if (((XMLNode) element).selectSingleNode
          ( "//mdsys:SdoRequest/mdsys:SdoRequestHeader"+
            "[@conference_action=\"Publish Request\"]",
            SdoRequestResolver.resolver)
          != null) {
        return makeSpatialRequest_PublishRequest
         (element, authenticator, connection, context);
      } else if (((XMLNode) element).selectSingleNode
                 ( "//mdsys:SdoRequest/mdsys:SdoRequestHeader"+
                   "[@conference_action=\"Inspect Request\"]",
                   SdoRequestResolver.resolver)
                 != null) {
        return makeSpatialRequest_InspectRequest
         (element, authenticator, connection, context);
      } else if (((XMLNode) element).selectSingleNode
                 ( "//mdsys:SdoRequest/mdsys:SdoRequestHeader"+
                   "[@conference_action=\"Approve Request\"]",
                   SdoRequestResolver.resolver)
                 != null) {
        return makeSpatialRequest_ApproveRequest
         (element, authenticator, connection, context);
      } else if (((XMLNode) element).selectSingleNode
                 ( "//mdsys:SdoRequest/mdsys:SdoRequestHeader"+
                   "[@conference_action=\"Execute Request\"]",
                   SdoRequestResolver.resolver)
                 != null) {
        return makeSpatialRequest_ExecuteRequest
         (element, authenticator, connection, context);
      } else if (((XMLNode) element).selectSingleNode
                 ( "//mdsys:SdoRequest/mdsys:SdoRequestHeader"+
                   "[@conference_action=\"Inspect Result\"]",
                   SdoRequestResolver.resolver)
                 != null) {
        return makeSpatialRequest_InspectResult
         (element, authenticator, connection, context);
      } else {
        // immediate resolution of SdoRequest
        Element request = (Element)
         ((XMLNode) element).selectSingleNode
         ("//mdsys:SdoRequest/mdsys:SdoRequestBody/*",
          SdoRequestResolver.resolver);
        // workspace_id is optional; without the attribute, null is passed to the multiplexer.
        String workspaceId = null;
        try {
          Node node = ((XMLNode) element).selectSingleNode
                   ("//mdsys:SdoRequest/mdsys:SdoRequestHeader"+
                    "/@workspace_id",
                    SdoRequestResolver.resolver);
          if (node != null) {
            workspaceId = node.getNodeValue();
          }
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
        // On this immediate path the caller alone forms the user array, unlike Execute Request,
        // which passes every approved participant.
        String userName = (String) context.get("USER_NAME");
        return SdoWsMultiplexer.invokeHandler
         (request, 1, new String[] {userName}, workspaceId, context);
      }
    } catch (Exception e) {
      // Also catches the RuntimeExceptions thrown by the steps and the inner catch, so failures
      // reach the caller wrapped once more.
      throw new RuntimeException(e);
    }
  }

  /**
   * Steps run in this order: allocate a conference id, store the full request, add one participant
   * row per listed name, then reply with the new id. Any failure is rethrown as RuntimeException.
   */
  private Element makeSpatialRequest_PublishRequest
   (Element request,
    ConnectionAuthenticator authenticator, OracleConnection connection,
    Hashtable context) {
    DOMParser parser = new DOMParser();
    Element response = null;

    // make conference
    String conferenceId = null;
    try {
      // The sequence's nextval from dual gives exactly one row; that value becomes the key shared
      // by the conference, participant and result tables.
      OracleStatement statement = (OracleStatement)
       connection.createStatement();
      OracleResultSet resultSet = (OracleResultSet) statement.executeQuery
       ("select mdsys.sdo_ws_conference_ids.nextval from dual");
      if (resultSet.next()) {
        conferenceId = resultSet.getString(1);
      } else {
        // Thrown with no message; the catch below wraps it.
        throw new RuntimeException();
      }
      resultSet.close();
      statement.close();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    // insert conference request
    try {
      // The whole incoming SdoRequest, header included, is stored. Execute Request later takes the
      // body to run from this stored copy, not from its own message.
      String sql =
       "insert into mdsys.sdo_ws_conference (conference_id, request)"+
       " values (?, xmltype(?))";
      OraclePreparedStatement statement = (OraclePreparedStatement)
       connection.prepareStatement(sql);
      // A temporary session CLOB holds the serialised request, written through an ASCII stream,
      // and is bound as the text for xmltype(?). It is closed before binding and freed only after
      // execute has used it.
      CLOB clob = CLOB.createTemporary(connection, true, CLOB.DURATION_SESSION);
      clob.open(CLOB.MODE_READWRITE);
      OutputStream outputStream = clob.setAsciiStream(1);
      ((XMLNode) request).print(outputStream);
      outputStream.flush();
      outputStream.close();
      clob.close();
      statement.setString(1, conferenceId);
      statement.setClob(2, clob);
      statement.execute();
      clob.free();
      statement.close();
      WFSUtil.clearPreparedCallableStatementsfromWLS(connection, sql, true);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    // insert conference participants
    String participantsList = null;
    try {
      // conference_participants is required: if it is absent, node is null and getNodeValue
      // throws. By then the conference row has already been inserted.
      Node node = ((XMLNode) request).selectSingleNode
                   ("//mdsys:SdoRequest/mdsys:SdoRequestHeader"+
                    "/@conference_participants",
                    SdoRequestResolver.resolver);
      participantsList = node.getNodeValue();
      // StringTokenizer with default delimiters splits on whitespace, so "alice  bob" yields two
      // rows. Names are stored exactly as written and no duplicate check is made here.
      StringTokenizer tokenizer = new StringTokenizer(participantsList);
      while (tokenizer.hasMoreElements()) {
        String participant = tokenizer.nextToken();
        try {
          String sql =
           "insert into mdsys.sdo_ws_conference_participants"+
           " (conference_id, participant, has_approved)"+
           " values (?, ?, ?)";
          OraclePreparedStatement statement = (OraclePreparedStatement)
           connection.prepareStatement(sql);
          statement.setString(1, conferenceId);
          statement.setString(2, participant);
          // 0 marks "not yet approved"; Approve Request sets it to 1, and Execute Request refuses
          // to run while any row for the conference still has 0.
          statement.setInt(3, 0);
          statement.execute();
          statement.close();
          WFSUtil.clearPreparedCallableStatementsfromWLS
           (connection, sql, true);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    // build response
    try {
      // The header echoes the new conference_id, which the client must send with every later step;
      // the body is left empty.
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append
       ("<mdsys:SdoResponse\n");
      stringBuilder.append
       ("  xmlns:mdsys=\"http://www.oracle.com/2006/mdsys\"\n");
      stringBuilder.append
       ("  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
      stringBuilder.append
       ("  <mdsys:SdoResponseHeader\n");
      stringBuilder.append
       ("    conference_action=\"Publish Request\"\n");
      stringBuilder.append
       ("    conference_id=\""+conferenceId+"\"/>\n");
      stringBuilder.append
       ("  <mdsys:SdoResponseBody/>\n");
      stringBuilder.append
       ("</mdsys:SdoResponse>\n");
      parser.parse
       (new ByteArrayInputStream
         (stringBuilder.toString().getBytes()));
      response = parser.getDocument().getDocumentElement();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    return response;
  }

  /**
   * Counts the participant rows for this conference whose name equals userName ignoring case, and
   * throws if the count is 0. A null conferenceId matches no row in SQL, so a request without
   * conference_id is rejected here as "not a conference participant". count(*) always yields one
   * row, so the else branch only guards the unexpected.
   */
  private void verifyThatCallerIsParticipant
   (String userName, String conferenceId, OracleConnection connection) {
    try {
      OraclePreparedStatement statement = (OraclePreparedStatement)
       connection.prepareStatement
       ("select count(*)"+
        " from mdsys.sdo_ws_conference_participants p"+
        " where p.conference_id = ?"+
        " and upper(p.participant) = upper(?)");
      statement.setString(1, conferenceId);
      statement.setString(2, userName);
      OracleResultSet resultSet = (OracleResultSet) statement.executeQuery();
      if (resultSet.next()) {
	// Thrown inside the try, so the method's own catch wraps it; the message survives as the
	// cause.
	if (resultSet.getInt(1) == 0) {
          throw new RuntimeException
           ("User "+userName+" is not a conference participant.");
        }
      } else {
        throw new RuntimeException();
      }
      resultSet.close();
      statement.close();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the stored request of a conference, embedded in the response body, to any listed
   * participant.
   */
  private Element makeSpatialRequest_InspectRequest
   (Element request,
    ConnectionAuthenticator authenticator, OracleConnection connection,
    Hashtable context) {
    DOMParser parser = new DOMParser();
    Element response = null;

    // Left null when the header has no conference_id; verifyThatCallerIsParticipant then rejects
    // the call.
    String conferenceId = null;
    try {
      Node node = ((XMLNode) request).selectSingleNode
                   ("//mdsys:SdoRequest/mdsys:SdoRequestHeader"+
                    "/@conference_id",
                    SdoRequestResolver.resolver);
      if (node != null) {
        conferenceId = node.getNodeValue();
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    verifyThatCallerIsParticipant
     ((String) context.get("USER_NAME"), conferenceId, connection);

    // retrieve conference request

    XMLNode result = null;
    // getclobval serialises the stored XMLType. Exactly one row is required: none gives "not
    // found" and a second gives "ambiguous".
    try {
      OraclePreparedStatement statement = (OraclePreparedStatement)
       connection.prepareStatement
       ("select c.request.getclobval()"+
        " from mdsys.sdo_ws_conference c"+
        " where conference_id = ?");
      statement.setString(1, conferenceId);
      OracleResultSet resultSet = (OracleResultSet) statement.executeQuery();
      if (resultSet.next()) {
        CLOB clob = JDBCUtil.safeCastCLOB(resultSet, 1);
        if (resultSet.next()) {
          throw new RuntimeException("Request "+conferenceId+" ambiguous.");
        } else {
          resultSet.close();
          statement.close();
          // The CLOB is read after the result set and statement are closed. The parsed document is
          // kept in result before the parser is reused for the response below.
          clob.open(CLOB.MODE_READONLY);
          InputStream inputStream = clob.asciiStreamValue();
          parser.parse(inputStream);
          inputStream.close();
	  clob.close();
          result = parser.getDocument();
        }
      } else {
        throw new RuntimeException("Request "+conferenceId+" not found.");
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    // build response
    XMLDocument xmlDocument = null;
    try {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append
       ("<mdsys:SdoResponse\n");
      stringBuilder.append
       ("  xmlns:mdsys=\"http://www.oracle.com/2006/mdsys\"\n");
      stringBuilder.append
       ("  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
      stringBuilder.append
       ("  <mdsys:SdoResponseHeader\n");
      stringBuilder.append
       ("    conference_action=\"Inspect Request\"\n");
      stringBuilder.append
       ("    conference_id=\""+conferenceId+"\"/>\n");
      stringBuilder.append
       ("  <mdsys:SdoResponseBody/>\n");
      stringBuilder.append
       ("</mdsys:SdoResponse>\n");
      parser.parse
       (new ByteArrayInputStream
         (stringBuilder.toString().getBytes()));
      xmlDocument = parser.getDocument();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    try {
      Element responseBody = (Element)
      xmlDocument.selectSingleNode
      ("//mdsys:SdoResponse/mdsys:SdoResponseBody",
       SdoRequestResolver.resolver);
      // Deep-imports the stored document's first child (its root element when nothing precedes it)
      // into the response document, because a node from another document cannot be appended
      // directly.
      responseBody.appendChild(xmlDocument.importNode
       (result.getFirstChild(), true));
      response = xmlDocument.getDocumentElement();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    return response;
  }

  /**
   * Marks the caller as having approved the conference. Repeating the call just sets 1 again.
   */
  private Element makeSpatialRequest_ApproveRequest
   (Element request,
    ConnectionAuthenticator authenticator, OracleConnection connection,
    Hashtable context) {
    DOMParser parser = new DOMParser();
    Element response = null;
    String conferenceId = null;
    String userName = (String) context.get("USER_NAME");

    // get conference id
    try {
      Node node = ((XMLNode) request).selectSingleNode
                   ("//mdsys:SdoRequest/mdsys:SdoRequestHeader"+
                    "/@conference_id",
                    SdoRequestResolver.resolver);
      if (node != null) {
        conferenceId = node.getNodeValue();
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    verifyThatCallerIsParticipant
     ((String) context.get("USER_NAME"), conferenceId, connection);

    // approve conference
    try {
      // upper() on both sides means every row whose name differs from userName only in case is
      // updated, matching the participant check above.
      String sql =
       "update mdsys.sdo_ws_conference_participants"+
       " set has_approved = 1"+
       " where conference_id = ?"+
       " and upper(participant) = upper(?)";
      OraclePreparedStatement statement = (OraclePreparedStatement)
       connection.prepareStatement(sql);
      statement.setString(1, conferenceId);
      statement.setString(2, userName);
      statement.execute();
      statement.close();
      WFSUtil.clearPreparedCallableStatementsfromWLS
       (connection, sql, true);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    // build response
    try {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append
       ("<mdsys:SdoResponse\n");
      stringBuilder.append
       ("  xmlns:mdsys=\"http://www.oracle.com/2006/mdsys\"\n");
      stringBuilder.append
       ("  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
      stringBuilder.append
       ("  <mdsys:SdoResponseHeader\n");
      // The response carries no approval state; the client learns whether everyone approved only
      // when Execute Request succeeds or fails.
      stringBuilder.append
       ("    conference_action=\"Approve Request\"\n");
      stringBuilder.append
       ("    conference_id=\""+conferenceId+"\"/>\n");
      stringBuilder.append
       ("  <mdsys:SdoResponseBody/>\n");
      stringBuilder.append
       ("</mdsys:SdoResponse>\n");
      parser.parse
       (new ByteArrayInputStream
         (stringBuilder.toString().getBytes()));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    response = parser.getDocument().getDocumentElement();
    return response;
  }

  /**
   * Runs a stored conference request once every participant has approved. The order is: check the
   * caller, load the stored request, refuse if anyone is unapproved, collect the approved names,
   * run the body through SdoWsMultiplexer, then store the result. The result itself is not
   * returned; it is read later with Inspect Result.
   */
  private Element makeSpatialRequest_ExecuteRequest
   (Element request,
    ConnectionAuthenticator authenticator, OracleConnection connection,
    Hashtable context) {
    DOMParser parser = new DOMParser();
    Element response = null;
    String conferenceId = null;

    try {
      Node node = ((XMLNode) request).selectSingleNode
                   ("//mdsys:SdoRequest/mdsys:SdoRequestHeader"+
                    "/@conference_id",
                    SdoRequestResolver.resolver);
      if (node != null) {
        conferenceId = node.getNodeValue();
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    verifyThatCallerIsParticipant
     ((String) context.get("USER_NAME"), conferenceId, connection);

    // retrieve conference request

    XMLNode result = null;
    // Same single-row rule as in Inspect Request: no row means "not found" and more than one means
    // "ambiguous".
    try {
      OraclePreparedStatement statement = (OraclePreparedStatement)
       connection.prepareStatement
       ("select c.request.getclobval()"+
        " from mdsys.sdo_ws_conference c"+
        " where c.conference_id = ?");
      statement.setString(1, conferenceId);
      OracleResultSet resultSet = (OracleResultSet) statement.executeQuery();
      if (resultSet.next()) {
        CLOB clob = JDBCUtil.safeCastCLOB(resultSet, 1);
        if (resultSet.next()) {
          throw new RuntimeException("Request "+conferenceId+" ambiguous.");
        } else {
          resultSet.close();
          statement.close();
          clob.open(CLOB.MODE_READONLY);
          InputStream inputStream = clob.asciiStreamValue();
          parser.parse(inputStream);
          inputStream.close();
	  clob.close();
          result = parser.getDocument();
        }
      } else {
        throw new RuntimeException("Request "+conferenceId+" not found.");
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    // check approvals of the participants

    try {
      // Counts participants still at has_approved 0. For example, with alice at 1 and bob at 0 the
      // count is 1 and execution is refused.
      OraclePreparedStatement statement = (OraclePreparedStatement)
       connection.prepareStatement
       ("select count(*)"+
        " from mdsys.sdo_ws_conference_participants p"+
        " where p.conference_id = ?"+
        " and p.has_approved = 0");
      statement.setString(1, conferenceId);
      OracleResultSet resultSet = (OracleResultSet) statement.executeQuery();
      if (resultSet.next()) {
	if (resultSet.getInt(1) > 0) {
          throw new RuntimeException
           ("Some participants have not yet approved.");
        }
      } else {
        throw new RuntimeException();
      }
      resultSet.close();
      statement.close();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    // Gathers the approved participants' names, in whatever order the database returns them since
    // the query has no ORDER BY, as the user list for the handler call.
    Vector participantsVector = new Vector();
    try {
      OraclePreparedStatement statement = (OraclePreparedStatement)
       connection.prepareStatement
       ("select p.participant"+
        " from mdsys.sdo_ws_conference_participants p"+
        " where p.conference_id = ?"+
        " and p.has_approved = 1");
      statement.setString(1, conferenceId);
      OracleResultSet resultSet = (OracleResultSet) statement.executeQuery();
      while (resultSet.next()) {
        participantsVector.add(resultSet.getString(1));
      }
      resultSet.close();
      statement.close();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    String[] usernames = new String[participantsVector.size()];
    for (int i=0; i<usernames.length; i++) {
      usernames[i] = (String)participantsVector.get(i);
    }
// Prints the participant list to standard output on every execution.
System.out.println("Execute request, with multiple users "+participantsVector);

    // execute conference request

    XMLNode resultNode = null;

    try {
      // The body is taken from the stored request document, not from the incoming Execute message.
      // Unlike the immediate path, the workspace id is passed as null.
      Element requestBody = (Element)
       ((XMLNode) result).selectSingleNode
       ("//mdsys:SdoRequest/mdsys:SdoRequestBody/*",
       SdoRequestResolver.resolver);
      // The handler's returned element is cast to XMLNode so it can be printed into the CLOB
      // below.
      resultNode = (XMLNode) SdoWsMultiplexer.invokeHandler
       (requestBody, 1, usernames, null, context);
    } catch (Exception e) {
        e.printStackTrace();
      throw new RuntimeException(e);
    }

    // insert conference result
    try {
      // Each successful Execute inserts a result row. If the same conference is executed twice,
      // two rows exist unless the table forbids it, and Inspect Result then fails with
      // "ambiguous".
      String sql =
       "insert into mdsys.sdo_ws_conference_results"+
       " (conference_id, result)"+
       " values (?, xmltype(?))";
      OraclePreparedStatement statement =
       (OraclePreparedStatement) connection.prepareStatement(sql);
      CLOB clob = CLOB.createTemporary(connection, true, CLOB.DURATION_SESSION);
      clob.open(CLOB.MODE_READWRITE);
      OutputStream outputStream = clob.setAsciiStream(1);
      resultNode.print(outputStream);
      outputStream.flush();
      outputStream.close();
      clob.close();
      statement.setString(1, conferenceId);
      statement.setClob(2, clob);
      statement.execute();
      clob.free();
      statement.close();
      WFSUtil.clearPreparedCallableStatementsfromWLS(connection, sql, true);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    // build response
    try {
      // The body stays empty; clients fetch the stored result with Inspect Result.
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append
       ("<mdsys:SdoResponse\n");
      stringBuilder.append
       ("  xmlns:mdsys=\"http://www.oracle.com/2006/mdsys\"\n");
      stringBuilder.append
       ("  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
      stringBuilder.append
       ("  <mdsys:SdoResponseHeader\n");
      stringBuilder.append
       ("    conference_action=\"Execute Request\"\n");
      stringBuilder.append
       ("    conference_id=\""+conferenceId+"\"/>\n");
      stringBuilder.append
       ("  <mdsys:SdoResponseBody/>\n");
      stringBuilder.append
       ("</mdsys:SdoResponse>\n");
      parser.parse
       (new ByteArrayInputStream
         (stringBuilder.toString().getBytes()));
      response = parser.getDocument().getDocumentElement();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    return response;
  }

  /**
   * Returns a conference's stored execution result to a listed participant, following the same
   * read-and-embed pattern as Inspect Request but reading the results table.
   */
  private Element makeSpatialRequest_InspectResult
   (Element request,
    ConnectionAuthenticator authenticator, OracleConnection connection,
    Hashtable context) {
    DOMParser parser = new DOMParser();
    Element response = null;
    String conferenceId = null;

    try {
      Node node = ((XMLNode) request).selectSingleNode
                   ("//mdsys:SdoRequest/mdsys:SdoRequestHeader"+
                    "/@conference_id",
                    SdoRequestResolver.resolver);
      if (node != null) {
        conferenceId = node.getNodeValue();
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    verifyThatCallerIsParticipant
     ((String) context.get("USER_NAME"), conferenceId, connection);

    // retrieve conference result

    XMLNode resultDocument = null;
    try {
      OraclePreparedStatement statement = (OraclePreparedStatement)
       connection.prepareStatement
       ("select c.result.getclobval()"+
        " from mdsys.sdo_ws_conference_results c"+
        " where conference_id = ?");
      statement.setString(1, conferenceId);
      OracleResultSet resultSet = (OracleResultSet) statement.executeQuery();
      // Before any Execute has succeeded there is no row, and the call fails with a message that
      // says "Request", not "Result".
      if (resultSet.next()) {
        CLOB clob = JDBCUtil.safeCastCLOB(resultSet, 1);
        if (resultSet.next()) {
          throw new RuntimeException("Request "+conferenceId+" ambiguous.");
        } else {
          resultSet.close();
          statement.close();
          clob.open(CLOB.MODE_READONLY);
          InputStream inputStream = clob.asciiStreamValue();
          parser.parse(inputStream);
          inputStream.close();
	  clob.close();
          resultDocument = parser.getDocument();
        }
      } else {
        throw new RuntimeException("Request "+conferenceId+" not found.");
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    // build response
    XMLDocument xmlDocument = null;
    try {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append
       ("<mdsys:SdoResponse\n");
      stringBuilder.append
       ("  xmlns:mdsys=\"http://www.oracle.com/2006/mdsys\"\n");
      stringBuilder.append
       ("  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
      stringBuilder.append
       ("  <mdsys:SdoResponseHeader\n");
      stringBuilder.append
       ("    conference_action=\"Inspect Result\"\n");
      stringBuilder.append
       ("    conference_id=\""+conferenceId+"\"/>\n");
      stringBuilder.append
       ("  <mdsys:SdoResponseBody/>\n");
      stringBuilder.append
       ("</mdsys:SdoResponse>\n");
      parser.parse
       (new ByteArrayInputStream
         (stringBuilder.toString().getBytes()));
      xmlDocument = parser.getDocument();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    try {
      Element responseBody = (Element)
      xmlDocument.selectSingleNode
      ("//mdsys:SdoResponse/mdsys:SdoResponseBody",
       SdoRequestResolver.resolver);
      // Deep-imports the result document's first child into the response body so it belongs to the
      // response document.
      responseBody.appendChild(xmlDocument.importNode
       (resultDocument.getFirstChild(), true));
      response = xmlDocument.getDocumentElement();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    return response;
  }

  /**
   * Accepts only an element whose local name is SdoRequest and whose namespace is the mdsys URI;
   * an SdoRequest element in any other namespace is declined.
   */
  public boolean canHandle
   (Element element) {
    if (!element.getLocalName().equals("SdoRequest")) {
      return false;
    }
    if (!element.getNamespaceURI().equals("http://www.oracle.com/2006/mdsys")) {
      return false;
    }
    return true;
  }

  public String getName() {
    return "SpatialWS Sdo Request";
  }

  public String getVersion() {
    return "1.0";
  }

  /**
   * The same data source name is returned by SdoTestRequestHandler.
   */
  public String getConnectionJndiName() {
    return "jdbc/ConferenceProxyConnectionCoreDS";
  }
}
