package oracle.spatial.csw;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;
import oracle.xml.parser.v2.XSLProcessor;
import oracle.xml.parser.v2.XSLStylesheet;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class CSWProcessor {
  static Logger logger = Logger.getLogger("oracle.spatial.csw.CSWProcessor");
  /**
   * Builds the response element for a processed request by branching on request.getType(); each
   * branch casts the request and result to its own classes, so a mismatched pair fails with
   * ClassCastException and surfaces as CSW-1020. Type 7 always throws CSW-1024, and any type not
   * handled here returns null.
   */
  public static XMLElement processOutput(CSWResult output,
                                         CSWRequest request) throws
      CSWException {

    try {
      if (request.getType() == 1) {

        String xslTemplate =
            ((GetRecordsRequest)request.getRequest()).getQuery().getXSLTemplate();

        // All three patterns come from the first type name only, so getTypeNames() must be
        // non-empty. They are computed before it is known whether any record needs them.
        String xslPatternBrief =
            getTypeXSLPattern("brief",
                              (String)((GetRecordsRequest)request.getRequest()).getQuery().getTypeNames().get(0),
                              request);
        String xslPatternSummary =
            getTypeXSLPattern("summary",
                              (String)((GetRecordsRequest)request.getRequest()).getQuery().getTypeNames().get(0),
                              request);
        String xslPatternDcmi =
            getTypeXSLPattern("dcmi",
                              (String)((GetRecordsRequest)request.getRequest()).getQuery().getTypeNames().get(0),
                              request);


        GetRecordsResponse response =
            (GetRecordsResponse)output.getResult();

        XMLDocument xmlDocument = new XMLDocument();
        XMLElement getRecordsResponse =
            (XMLElement)xmlDocument.createElementNS(CSWConstants.CSW_URL,
                                                    "csw:GetRecordsResponse");
        addNSAttributes(getRecordsResponse);
        addSchemaLocationAttribute(getRecordsResponse, output, request);
        getRecordsResponse.setAttribute("version", "2.0.0");

        XMLElement requestId =
            (XMLElement)xmlDocument.createElementNS(CSWConstants.CSW_URL,
                                                    "csw:RequestId");
        getRecordsResponse.appendChild(requestId);
        requestId.appendChild(xmlDocument.createTextNode(((GetRecordsRequest)request.getRequest()).getRequestId()));

        XMLElement searchStatus =
            (XMLElement)xmlDocument.createElementNS(CSWConstants.CSW_URL,
                                                    "csw:SearchStatus");
        CSWResultSetCache resultSetCache =
            request.getCSWResultSetCache();
        if( resultSetCache.getResultSetCache() != null )
          logger.finest(" cswResultSetCache.getResultSetCache()  is not null" );
        logger.finest(" output.getResult()).getRequestId() : " + ((GetRecordsResponse) output.getResult()).getRequestId() );
        ArrayList results =
            (ArrayList)resultSetCache.getResultSetCache().get(((GetRecordsResponse)output.getResult()).getRequestId());
        ArrayList resultTypeInfo =
            (ArrayList)resultSetCache.getResultSetTypeInfoCache().get(((GetRecordsResponse)output.getResult()).getRequestId());
        String sStatus = null;
        // Status is NONE when no cached result list exists for this request id or it is empty, and
        // COMPLETE otherwise.
        if(results == null || results.size() == 0) {
            sStatus = CSWConstants.NONE;
        }
        else {
            sStatus = CSWConstants.COMPLETE;
        }
        searchStatus.setAttribute("status",
                                  sStatus);
        getRecordsResponse.appendChild(searchStatus);

        XMLElement searchResults =
            (XMLElement)xmlDocument.createElementNS(CSWConstants.CSW_URL,
                                                    "csw:SearchResults");
        getRecordsResponse.appendChild(searchResults);
        if (response.getElementSetName() != null)
          searchResults.setAttribute("elementSet",
                                     response.getElementSetName());
        if (response.getRecordSchema() != null &&
            !response.getRecordSchema().equals(CSWConstants.NULL))
          searchResults.setAttribute("recordSchema", response.getRecordSchema());
        // -1 leaves the attribute out; 0 is still written.
        if (response.getNumberOfRecordsMatched() != -1)
          searchResults.setAttribute("numberOfRecordsMatched",
                                     response.getNumberOfRecordsMatched() +
                                     "");
        if (response.getNumberOfRecordsReturned() != -1)
          searchResults.setAttribute("numberOfRecordsReturned",
                                     response.getNumberOfRecordsReturned() +
                                     "");
        if (response.getNextRecord() != -1)
          searchResults.setAttribute("nextRecord",
                                     response.getNextRecord() + "");
        if (response.getExpiryTime() != null)
          searchResults.setAttribute("expires", response.getExpiryTime());
        ArrayList ar = response.getQueryResults();
        ArrayList resultTypes = response.getQueryResultTypes();
        // Query results and their types are read in parallel, so resultTypes must hold at least as
        // many entries as ar.
        for (int i = 0; i < ar.size(); i++) {
          XMLDocument doc = (XMLDocument)ar.get(i);
          String resultType = (String)resultTypes.get(i);
          String xslPattern = null;
          // The per-type stylesheet is chosen only when the request asked for no element set or
          // "full" and the record's own type is not "full". For example, element set "brief" with
          // record type "summary" gets no pattern. A record type other than brief, summary or dcmi
          // also leaves the pattern null.
          if ( (response.getElementSetName() == null ||
                response.getElementSetName().equals("full")) &&
              (resultType != null && !resultType.equals("full"))) {
            if (resultType.equals("brief"))
              xslPattern = xslPatternBrief;
            else if (resultType.equals("summary"))
              xslPattern = xslPatternSummary;
            else if (resultType.equals("dcmi"))
              xslPattern = xslPatternDcmi;
          }
          // The transformed node belongs to another document, so it is deep-imported before being
          // appended.
          searchResults.appendChild(xmlDocument.importNode(transformDoc(doc,
              xslTemplate, xslPattern),
              true));
        }
        // The root is attached only after all children are built, and becomes this new document's
        // element.
        xmlDocument.appendChild(getRecordsResponse);
        return getRecordsResponse;
      }
      else if (request.getType() == 2) {

        GetRecordByIdResponse response =
            (GetRecordByIdResponse)output.getResult();
        String xslTemplate =
            ((GetRecordByIdRequest)request.getRequest()).getXSLTemplate();

        String typeName = null;
        // Without type names, the CSW "Record" type is used, joined by the cache namespace
        // separator.
        if(((GetRecordByIdRequest)request.getRequest()).getTypeNames() == null)
            typeName = CSWConstants.CSW_URL +
                       CacheConstants.NS_SEP + "Record";
        else
            typeName = (String)((GetRecordByIdRequest)request.getRequest()).getTypeNames().get(0);

        String xslPatternBrief = getTypeXSLPattern("brief", typeName, request);
        String xslPatternSummary =
            getTypeXSLPattern("summary", typeName, request);
        String xslPatternDcmi =
            getTypeXSLPattern("dcmi", typeName, request);

        XMLDocument xmlDocument = new XMLDocument();

        XMLElement getDomainResponse =
            (XMLElement)xmlDocument.createElementNS(CSWConstants.CSW_URL,
                                                    "csw:GetRecordByIdResponse");
        addNSAttributes(getDomainResponse);
        addSchemaLocationAttribute(getDomainResponse, output, request);

        XMLDocument doc = response.getQueryResult();
        String resultType = response.getQueryResultType();
        String xslPattern = null;
        if ( (((GetRecordByIdRequest)request.getRequest()).getElementSetName() ==
              null ||
              ( (GetRecordByIdRequest)request.getRequest()).getElementSetName().
              equals("full")) &&
            (resultType != null && !resultType.equals("full"))) {
          if (resultType.equals("brief"))
            xslPattern = xslPatternBrief;
          else if (resultType.equals("summary"))
            xslPattern = xslPatternSummary;
          else if (resultType.equals("dcmi"))
            xslPattern = xslPatternDcmi;
        }
        // A null record leaves the response element empty.
        if (doc != null) {
          getDomainResponse.appendChild(xmlDocument.importNode(transformDoc(doc,
              xslTemplate, xslPattern), true));
        }
        xmlDocument.appendChild(getDomainResponse);
        return getDomainResponse;
      }
      else if (request.getType() == 4) {

        DescribeRecordResponse describeRecordResponse =
            (DescribeRecordResponse)output.getResult();
        DescribeRecordRequest describeRecordRequest =
            (DescribeRecordRequest)request.getRequest();

        // A schema document is generated only when type names exist and no document was prepared.
        // Otherwise the prepared document's element is returned with schemaLocation added.
        if (describeRecordResponse.getRecordTypeNames().size() > 0 && describeRecordResponse.getXMLDocument() == null) {
            logger.finest( "Multiple Record Types ...................................." );
            describeRecordResponse.setXMLDocument( new XMLDocument() );
            // collects the record types imported per namespace
            Hashtable    importedRecordTypes = new Hashtable();
            // an xsd:import statement is generated for each of these type names
            XMLElement root = generateMultiDescribeRecordRoot( describeRecordRequest, describeRecordResponse );
            describeRecordResponse.setRoot( root );
            addSchemaLocationAttribute(root, output, request);
            describeRecordResponse.getXMLDocument().appendChild( root );

            // Each type name is collected per namespace into importedRecordTypes, so the imports
            // below are emitted once per namespace rather than once per type.
            for( int i = 0; i < describeRecordResponse.getRecordTypeNames().size(); i++ )
            {
                String    typename = (String) describeRecordResponse.getRecordTypeNames().get( i );
                generateDescribeRecordTypeImport( typename, describeRecordResponse, request, importedRecordTypes );
            }
            if( importedRecordTypes.size() > 0 )
                generateDescribeRecordTypeRefImports( describeRecordResponse, request, importedRecordTypes );
            return root;
        }
        else
        {
            if( describeRecordResponse.getXMLDocument().getDocumentElement() != null )
                logger.finest( "describeRecordResponse.getXMLDocument().getDocumentElement() is not null" );
            addSchemaLocationAttribute( (XMLElement)describeRecordResponse.
                getXMLDocument().getDocumentElement(), output, request);
            return (XMLElement)describeRecordResponse.getXMLDocument().
              getDocumentElement();
        }
      }
      else if (request.getType() == 3) {

        // A missing capabilities document yields null instead of an exception.
        if(((GetCapabilitiesResponse)output.getResult()).getXMLDocument() != null) {
            addSchemaLocationAttribute(( (XMLElement)((GetCapabilitiesResponse)output.getResult()).
                getXMLDocument().getDocumentElement()),
                                       output, request);
            return (XMLElement)((GetCapabilitiesResponse)output.getResult()).
                getXMLDocument().getDocumentElement();
        }
        else
            return null;
      }
      else if (request.getType() == 5) {
        //For GetDomainRequest Objects
        ArrayList rootAttrs = ( (GetDomainRequest)request.getRequest()).
            getRootAttrs();
        GetDomainResponse domainResponse =
            (GetDomainResponse)output.getResult();
        GetDomainRequest domainRequest = (GetDomainRequest)request.getRequest();
        String parameterName = domainRequest.getParameterName();
        Node parameterNameNode = domainRequest.getParameterNameNode();
        XMLDocument xmlDocument = domainResponse.getXMLDocument();
        // Create the GetDomainResponse Element
        XMLElement getDomainResponse =
            (XMLElement)xmlDocument.createElementNS(CSWConstants.CSW_URL,
                                                    "csw:GetDomainResponse");
        addNSAttributes(getDomainResponse);
        addSchemaLocationAttribute(getDomainResponse, output, request);
        // one DomainValues element per type
        Hashtable results = domainResponse.getDomainResults();
        Enumeration keys = results.keys();
        // nsCount goes up once per domain-result key in both branches, so "nsN" follows the
        // Hashtable's enumeration order, which is unspecified; the same data can get different
        // prefix numbers.
        int nsCount = 1;
        while (keys.hasMoreElements()) {
          String typeName = (String)keys.nextElement();
          // xmlns:nsN is declared only for namespaces other than CSW, and only if that prefix is
          // not already on the root.
          if (!(getNsUrlSegment(typeName) == null ||
                getNsUrlSegment(typeName).equals(CSWConstants.CSW_URL))) {
              if( getDomainResponse.getAttributeNS("http://www.w3.org/2000/xmlns/", "ns" + nsCount) == null ||
                  getDomainResponse.getAttributeNS("http://www.w3.org/2000/xmlns/", "ns" + nsCount).equals("") )
              {
            getDomainResponse.setAttributeNS("http://www.w3.org/2000/xmlns/",
                "xmlns:ns" + nsCount, getNsUrlSegment(typeName));
              }
          }
          // Records the same nsN prefix in rootAttrs when this namespace has no entry yet, so
          // getQualifiedName can resolve it.
          populateRootAttrsIfNeeded(rootAttrs, typeName, nsCount);

          ArrayList typeValues = (ArrayList)results.get(typeName);

          XMLElement domainValues = (XMLElement)xmlDocument.createElementNS(CSWConstants.CSW_URL,
              "csw:DomainValues");
          logger.finest("typeName : " + typeName);
          domainValues.setAttribute("type", getQualifiedName(typeName,
              rootAttrs, request.getScopedNSList(), parameterNameNode,
              getDomainResponse));
          XMLElement parameter_name = (XMLElement)xmlDocument.createElementNS(CSWConstants.CSW_URL,
              "csw:ParameterName");
          parameter_name.appendChild(xmlDocument.createTextNode(parameterName));
          domainValues.appendChild(parameter_name);

          XMLElement listOfValues = null;

          if( parameterName.equals( "GetRecords.ElementName" ) )
          {
            // here we need to handle the ElementName case
            // 1. First we need get the list of prefixes/namespaces
            Hashtable  prefixes = new Hashtable();
            prefixes.put( "http://www.opengis.net/cat/csw", "csw" );
            prefixes.put( "http://www.purl.org/dc/elements/1.1/", "dc" );
            prefixes.put( "http://www.purl.org/dc/terms/", "dct" );
            ArrayList    normValues = new ArrayList();
            // normValues must end up with at least typeValues.size() entries, since the loop below
            // indexes it by typeValues positions.
            normalizeElementNames( typeValues, prefixes, normValues );
            if( typeValues.size() > 0 )
            {
                listOfValues = (XMLElement)xmlDocument.createElementNS(
                        CSWConstants.CSW_URL,
                        "csw:ListOfValues");

                // declare the xmlns for each prefix
                Enumeration prefixKeys = prefixes.keys();
                while( prefixKeys.hasMoreElements() )
                {
                    String ns = (String) prefixKeys.nextElement();
                    String prefix = (String) prefixes.get( ns );
                    // Each fixed prefix is declared on ListOfValues so the prefixes in the
                    // normalized values resolve there.
                    listOfValues.setAttributeNS( "http://www.w3.org/2000/xmlns/",
                            "xmlns:" + prefix, ns );
                }

                XMLElement value = null;
                for (int i = 0; i < typeValues.size(); i++)
                {
                    value = (XMLElement)xmlDocument.createElementNS(
                            CSWConstants.CSW_URL,
                            "csw:Value");
                    value.appendChild(xmlDocument.createTextNode((String)normValues.get(i)));
                    listOfValues.appendChild(value);
                }
                if( listOfValues != null )
                    domainValues.appendChild( listOfValues );
            }
            getDomainResponse.appendChild(domainValues);
            nsCount++;
          }
          else
          {

              // With no values, listOfValues stays null, the loop does not run and ListOfValues is
              // omitted.
              if (typeValues.size() > 0)
                  listOfValues = (XMLElement)xmlDocument.createElementNS(
                      CSWConstants.CSW_URL,
                      "csw:ListOfValues");

              for (int i = 0; i < typeValues.size(); i++) {
                XMLElement value = (XMLElement)xmlDocument.createElementNS(
                    CSWConstants.CSW_URL,
                    "csw:Value");

                Text text = null;
                // this is for GetRecords - typeNames
                if (parameterName.equals("GetRecords.typeName") ||
                    parameterName.equals("DescribeRecord.typeName") ||
                    parameterName.equals("GetRecords.outputRecType")) {
                    // Type-name values outside the CSW namespace get the current key's "nsN"
                    // prefix; CSW ones get "csw:". getNsUrlSegment must return non-null for each
                    // value here.
                    if (!getNsUrlSegment((String)typeValues.get(i)).equals(CSWConstants.CSW_URL)) {
                    text = xmlDocument.createTextNode("ns" + nsCount + ":" +
                                                      getNameSegment((String)typeValues.
                                                                     get(i)));
                    }
                    else
                        text = xmlDocument.createTextNode("csw:" +
                            getNameSegment((String)typeValues.
                                           get(i)));
                }
                else {
                  text = xmlDocument.createTextNode((String)typeValues.get(i));
                }
                value.appendChild(text);
                listOfValues.appendChild(value);
              }
              if (listOfValues != null)
                  domainValues.appendChild(listOfValues);

              getDomainResponse.appendChild(domainValues);
              nsCount++;
          }
        }
        xmlDocument.appendChild(getDomainResponse);
        return getDomainResponse;
      }
      else if (request.getType() == 6) {
        TransactionResponse transactionResponse = (TransactionResponse)output.
            getResult();
        TransactionRequest transactionRequest = (TransactionRequest)request.
            getRequest();
        XMLDocument xmlDocument = transactionResponse.getXMLDocument();

        XMLElement transactionResponseEl = (XMLElement) xmlDocument.createElementNS(CSWConstants.CSW_URL,
                                                                                    "csw:TransactionResponse");
        addNSAttributes(transactionResponseEl);
        addSchemaLocationAttribute(transactionResponseEl, output, request);

        XMLElement transactionSummaryEl = (XMLElement) xmlDocument.createElementNS(CSWConstants.CSW_URL,
            "csw:TransactionSummary");
        if(transactionRequest.getRequestId() != null)
          transactionSummaryEl.setAttribute("requestId", transactionRequest.getRequestId());

        transactionResponseEl.appendChild(transactionSummaryEl);

        // Zero counts omit the element entirely; the same applies to updated and deleted.
        if(transactionResponse.getTotalInserted() > 0)  {
            XMLElement insertedEl = (XMLElement) xmlDocument.createElementNS(
                    CSWConstants.CSW_URL,
                    "csw:totalInserted");

            transactionSummaryEl.appendChild(insertedEl);
            insertedEl.appendChild(xmlDocument.createTextNode(transactionResponse.getTotalInserted() + ""));
        }

        if(transactionResponse.getTotalUpdated() > 0)  {
            XMLElement updatedEl = (XMLElement) xmlDocument.createElementNS(
                    CSWConstants.CSW_URL,
                    "csw:totalUpdated");

            transactionSummaryEl.appendChild(updatedEl);
            updatedEl.appendChild(xmlDocument.createTextNode(transactionResponse.getTotalUpdated() + ""));
        }

        if(transactionResponse.getTotalDeleted() > 0)  {
            XMLElement deletedEl = (XMLElement) xmlDocument.createElementNS(
                    CSWConstants.CSW_URL,
                    "csw:totalDeleted");

            transactionSummaryEl.appendChild(deletedEl);
            deletedEl.appendChild(xmlDocument.createTextNode(transactionResponse.getTotalDeleted() + ""));
        }

        // Per-insert results are written only when verboseResponse is exactly "true"
        // (case-sensitive) and an op-result list exists.
        if( ((TransactionRequest)request.getRequest()).getVerboseResponse() != null &&
            ((TransactionRequest)request.getRequest()).getVerboseResponse().equals( "true" ) &&
            transactionResponse.getOpResultList() != null )
        {
            ArrayList    opResList = transactionResponse.getOpResultList();
            for( int i = 0; i < opResList.size(); i++ )
            {
                // Handles are looked up by the op-result position, giving one InsertResult per
                // entry.
                String    handle = transactionResponse.getInsertHandle( i );
                XMLElement insertResult = (XMLElement) xmlDocument.createElementNS(
                        CSWConstants.CSW_URL,
                        "csw:InsertResult");
                transactionResponseEl.appendChild( insertResult );
                if( handle != null )
                    insertResult.setAttribute( "handleRef", handle );
                ArrayList    opResults = (ArrayList)opResList.get( i );
                for( int j = 0; j < opResults.size(); j++ )
                {
                    // Result elements come from another document, so each is deep-imported first.
                    Node    resultNode = xmlDocument.importNode(
                            (XMLElement) opResults.get( j ),
                            true);
                    insertResult.appendChild( resultNode );
                }
            }
        }
        xmlDocument.appendChild(transactionResponseEl);
        return transactionResponseEl;
      }
      else if( request.getType() == 7 )
      {
        throwCSWException(request, "CSW-1024", null);
      }
    }
    catch (CSWException e) {
      throw e;
    }
    catch (XSLException xe) {
      throwCSWException(request, "CSW-1007", xe);
    }
    catch (RuntimeException e) {
      throwCSWException(request, "CSW-1020", e);
    }
    catch(Exception e) {
      throwCSWException(request, "CSW-1021", e);
    }
    // Reached for any request type not handled above.
    return null;
  }

  /**
   * Builds xsi:schemaLocation. When the result has types, the value is the request's
   * schemaLocation entry (if any) followed by one "namespace location" pair per type, each ending
   * in a space. For example, base "A", type 12 in "urn:x" and base URI "B" give "A urn:x
   * B?recordTypeId=12 ". Without types only the bare base location is set, and with neither
   * nothing is set.
   */
  public static void addSchemaLocationAttribute(XMLElement element,
                                                CSWResult result,
                                                CSWRequest request) {
    Enumeration typeKeys = result.getTypeHt().keys();

    ArrayList nsList = request.getNSList();
    String value = "";
    String baseSchemaLoc = null;
    for(int i = 0; i < nsList.size(); i++) {
        String[] ns = (String[])nsList.get(i);
        // A later schemaLocation entry overwrites an earlier one.
        if(ns[0].equals(CSWConstants.SCHEMALOCATION)) {
            value = ns[1] +" ";
            baseSchemaLoc = ns[1];
        }
    }
    boolean found = false;
    while(typeKeys.hasMoreElements()) {
      found=true;
      String baseType = (String)typeKeys.nextElement();
      String nsBaseName = (String)result.getTypeHt().get(baseType);
      String sLocation = request.getGetBaseURI()+"?recordTypeId="+baseType;
      if(sLocation != null)
        value += nsBaseName + " " + sLocation + " ";
    }
    if(found) {
        element.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
                           CacheConstants.XSI + CSWConstants.SCHEMALOCATION,
                           value);
    }
    else if(baseSchemaLoc != null) {
        element.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
                           CacheConstants.XSI + CSWConstants.SCHEMALOCATION,
                           baseSchemaLoc);

    }

  }

  /**
   * As called, xslPattern is the request's XSL template and defaultXslPattern the per-type
   * pattern, so the template wins whenever it is set. With both null, the record's own document
   * element is returned, not a transformed copy. A new processor is created and the stylesheet
   * parsed again on every call.
   */
  static Node transformDoc(XMLDocument doc, String xslPattern,
                           String defaultXslPattern) throws
      XSLException {
    if (xslPattern == null)
      logger.finest("%%%%%%%%%%%%%%%%%%%%% XSL Pattern is NULL");
    else
        logger.finest("XSL Pattern is : " + xslPattern);
    if (xslPattern == null) {
      if (defaultXslPattern != null) {
	XSLProcessor processor = new XSLProcessor();
	XSLStylesheet stylesheet =
	    processor.newXSLStylesheet(new StringReader(defaultXslPattern));
	Node newDoc = processor.processXSL(stylesheet, doc);
	return newDoc;
      }
      else
        return doc.getDocumentElement();

    }
    XSLProcessor processor = new XSLProcessor();
    XSLStylesheet stylesheet =
        processor.newXSLStylesheet(new StringReader(xslPattern));

    Node newDoc = processor.processXSL(stylesheet, doc);

    return newDoc;
  }


  /**
   * rootAttrs entries are {attribute name, namespace URI}. A new {"xmlns:nsN", namespace} entry is
   * added only when no existing entry carries this type's namespace, so duplicates are avoided by
   * namespace, not by prefix.
   */
  static void populateRootAttrsIfNeeded(ArrayList rootAttrs, String typeName,
                                        int nsCount) {
    boolean found = false;
    for (int i = 0; i < rootAttrs.size(); i++) {
      String[] attrs = (String[])rootAttrs.get(i);
      if (attrs[1].equals(getNsUrlSegment(typeName)))
        found = true;
    }
    if (!found) //we have a type name that does not have a prefix declared
    {
      String[] attrs = new String[2];
      attrs[0] = "xmlns:ns" + nsCount;
      attrs[1] = getNsUrlSegment(typeName);
      rootAttrs.add(attrs);
    }
  }

  /**
   * Returns the bare name when the type has no namespace, and "csw:name" when the resolved prefix
   * is the request's default xmlns. Otherwise it returns "p:name", first declaring p on
   * rootElement if it is undeclared there and differs from the root's own namespace. Returns null
   * when no prefix resolves.
   */
  static String getQualifiedName(String typeName,
                                 ArrayList rootAttrs, Hashtable nslist,
                                 Node parameterNameNode,
                                 XMLElement rootElement) {
    String ns = getNsUrlSegment(typeName);
    String name = getNameSegment(typeName);
    if (ns == null || ns.equals(CSWConstants.NULL))
      return name;
    else {

      String prefix = resolveNSContentValue(nslist, parameterNameNode, ns);
      if(prefix != null) {
      if(prefix.equals("xmlns")) { // defaultNs for this request
          return "csw:" + name;
      }
      else {
          // The resolved prefix has the form "xmlns:p"; for example, "xmlns:ns2" becomes "ns2".
          String prefStr = prefix.substring("xmlns:".length());
          if(rootElement.getAttributeNS("http://www.w3.org/2000/xmlns/", prefStr) == null || 
             rootElement.getAttributeNS("http://www.w3.org/2000/xmlns/", prefStr).equals("") )
          {
              if(!rootElement.getNamespaceURI().equals( ns ))
                  rootElement.setAttributeNS("http://www.w3.org/2000/xmlns/",
                                     prefix, ns);
          }
          prefix = prefix.substring("xmlns:".length());
          return prefix + ":" + name;
      }
      }
      else
          return null;
    }
  }

  /**
   * create the xsd:schema root element for a description of several record types
   * @return - root - the root element that was created
   */
  static XMLElement generateMultiDescribeRecordRoot(DescribeRecordRequest drr, DescribeRecordResponse drresponse )
    {
        XMLElement root = (XMLElement) drresponse.getXMLDocument().createElementNS(
                "http://www.w3.org/2001/XMLSchema", "xsd:schema");
        // Adds an unprefixed default-namespace attribute for XML Schema alongside the xsd: prefix
        // from createElementNS.
        root.setAttribute( "xmlns", "http://www.w3.org/2001/XMLSchema" );
        root.setAttribute( "elementFormDefault", "qualified" );
        root.setAttribute( "attributeFormDefault", "unqualified" );
        return root;
    }

  /**
   * at this point we're going to do a pass over each of the used namespaces
   * and we simply put in an xsd:import statement for each of these namespaces
   * (xsd:include where there is no namespace), setting the schemaLocation to
   * the get request string
   * @param    drr - the describe record response holding the xsd root node
   * @param    csreq - the given request
   * @param    recordTypes - the typeNames for these types, per namespace
   */
  static void generateDescribeRecordTypeRefImports( DescribeRecordResponse drr,
          CSWRequest csreq, Hashtable  recordTypes ) throws CSWException
  {
      Enumeration    nsKeys = recordTypes.keys(); // get the unique namespaces
      XMLDocument    xmlDoc = drr.getXMLDocument();
      XMLElement     root = drr.getRoot();
      // here we'll go over the namespaces
      while( nsKeys.hasMoreElements() )
      {
          String    ns = (String) nsKeys.nextElement();
          ArrayList typeNames = (ArrayList) recordTypes.get( ns ); // all type names for this namespace
          String    recTypeIdList = "";
          String    xnamespace = null;
          for( int i = 0; i < typeNames.size(); i++ )
          {
              // we need the record type id of each type name
              Hashtable    rtInfo = (Hashtable) csreq.getCSWCacheManager().getTypeInfo().get(
                      (String) typeNames.get( i ));
              // Every type name must have cached type info with an Integer RECORDTYPEID. Ids join
              // with commas; for example, 3 and 7 give "3,7".
              String    recTypeId = "" + ((Integer) rtInfo.get( CSWConstants.RECORDTYPEID )).intValue();
              if( i > 0 )
                  recTypeIdList += ",";
              recTypeIdList += recTypeId;
              // The namespace is taken from the first type name, since all names in this list were
              // grouped under one namespace.
              if( xnamespace == null )
                  xnamespace = getNsUrlSegment( (String) typeNames.get( i ));
          }
          logger.finest( "NAMESPACEEEEEEEEEEEEEEEEEEEEEEEE : " + xnamespace );
          // With no namespace an xsd:include is used, because include carries no namespace
          // attribute; every other namespace gets an xsd:import.
          if( xnamespace == null || xnamespace.equals( CSWConstants.NULL ))
          {
              // this is the case  where this type name does not correspond to any
              // namespace
              XMLElement     impor = (XMLElement) xmlDoc.createElementNS(
                      "http://www.w3.org/2001/XMLSchema", "xsd:include");
              root.appendChild( impor );
              impor.setAttribute( "schemaLocation", csreq.getGetBaseURI() + "?recordTypeId="
                      + recTypeIdList );
          }
          else
          {
              XMLElement     impor = (XMLElement) xmlDoc.createElementNS(
                      "http://www.w3.org/2001/XMLSchema", "xsd:import");
              root.appendChild( impor );
              impor.setAttribute( "namespace", xnamespace );
              impor.setAttribute( "schemaLocation", csreq.getGetBaseURI() + "?recordTypeId="
                      + recTypeIdList );
          }
      }
  }

}
