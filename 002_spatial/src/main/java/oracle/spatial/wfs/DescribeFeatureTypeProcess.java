/*
 * Builds the XML Schema answer to a WFS DescribeFeatureType request, and through a second static
 * entry point the schema of one feature type on its own. execute removes duplicate type names from
 * the request and then takes one of three paths. Document-based types are served from cached or
 * stored XSD documents. Several target namespaces produce a wrapper xsd:schema of
 * xsd:import/xsd:include links that point back at the service by featureTypeId. A single namespace
 * gets each type's element, complexType, nested object types and XMLType includes written inline
 * by generateFeatureTypeXSD. Every path reads feature metadata from the request's CacheManager and
 * stores the built DescribeFeatureResponse in the shared WFSResult; the Connection is passed on
 * only to WFSProcessor.getSrcXMLDocInfo.
 */
package oracle.spatial.wfs;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.spatial.util.Logger;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Given a typeNames, a DescribeFeatureTypeProcess will
 * generate the XML Schema definition for all the featureTypes
 * corresponding to the given list of typeNames.
 */
public class DescribeFeatureTypeProcess {

  /**
   * The DescribeFeatureRequest.
   */
  protected WFSRequest input;

  /**
   * The JDBC Connection to a database.
   */
  protected Connection conn;

  /**
   * The WFS result.
   */
  protected WFSResult wfsResult;

  /**
   * A logger for reporting errors and warnings.
   */
  static Logger logger =
    Logger.getLogger("oracle.spatial.wfs.DescribeFeatureTypeProcess");


  /**
   * Creates a process for the given request, connection and result holder.
   */
  public DescribeFeatureTypeProcess(WFSRequest input, Connection conn,
                                    WFSResult wfsResult) 
    throws WFSException {

    // Only stores the three references and checks nothing, so a null request shows up only when
    // execute dereferences it.
    this.input = input;
    this.conn = conn;
    this.wfsResult = wfsResult;
  }
  
  /**
   * Generates the XML Schema definition for all the featureTypes
   * corresponding to the given list of typeNames.
   */
  public void execute() 
    throws SQLException, XSLException, RuntimeException, WFSException, Exception {

    // The cast assumes the request wrapped by input is a DescribeFeatureRequest; any other request
    // type fails here with a ClassCastException before any output is built.
    DescribeFeatureRequest wfsdfRequest = 
      (DescribeFeatureRequest)input.getRequest();

    // The version string is compared exactly against "1.0.0" and "1.1.0" further down, and only on
    // the single-namespace simple-type path, where it picks the class that builds the schema root.
    String wfsVersion = wfsdfRequest.version;

    // nsList carries the namespace declarations of the request; it is handed unchanged to every
    // helper that needs WFSUtil.getNSAlias to turn a namespace URL into a prefix.
    ArrayList nsList = wfsdfRequest.getNSList();
    ArrayList typeNames = wfsdfRequest.getTypeNames();
    // typeNameNodes runs parallel to typeNames, one DOM node per name, and is passed as context to
    // the alias lookups; it may be null, and that changes how duplicates are handled below.
    ArrayList typeNameNodes = wfsdfRequest.getTypeNameNodes();

    Object[] temp = null;
    ArrayList curTypeNames = null;
    ArrayList curTypeNameNodes = null;

    // Duplicates are removed only when the parallel node list exists, because removeDuplicates
    // walks both lists together. Without nodes the name list is used as given, so [A, B, A] stays
    // three entries and A is described twice.
    if (typeNameNodes != null) { 
      // removeDuplicates returns a two-slot array: slot 0 holds the distinct names and slot 1 the
      // node that came with each name's first occurrence.
      temp = removeDuplicates(typeNames, typeNameNodes);

      curTypeNames = (ArrayList)temp[0];
      curTypeNameNodes = (ArrayList)temp[1];
    }
    else curTypeNames = typeNames; 

    // The size of this list, not the number of type names, decides between the wrapper schema and
    // the inline schema for simple feature types. When it is empty neither branch runs and the
    // response leaves with no root set.
    ArrayList targetNSList = wfsdfRequest.getTargetNSList();
    
    // The response is created before any root exists because generateMultiDescribeFeatureRoot and
    // the import generators build their elements through response.getXMLDocument() and read
    // response.getRoot().
    DescribeFeatureResponse response = new DescribeFeatureResponse();
    
    
    // With no type names nothing is generated, but the result type and the empty response are
    // still stored at the end of the method.
    if (curTypeNames != null) {
      // isDocBased returns true as soon as any one name is document-based, so a mixed request is
      // handled entirely by the document branch and none of the names get the inline simple-type
      // schema.
      if (isDocBased(curTypeNames, input)) {
        /* Handle XMLDocument based Feature Types */

        if (curTypeNames.size() > 1) {
          // Several document-based types share one xsd:schema root. setRoot must run before the
          // loop because generateDescribeFeatureTypeImport appends its links to
          // response.getRoot().
          XMLElement root = 
            generateMultiDescribeFeatureRoot(wfsdfRequest, response);
          response.setRoot(root);

          // refGroups maps a cached XSD file key to the list of type names it serves.
          // generateDescribeFeatureTypeImport fills it instead of writing a link for such types,
          // and generateDescribeFeatureTypeRefImports turns each key into a single link.
          Hashtable refGroups = new Hashtable();

          for (int j = 0; j < curTypeNames.size(); j++) {
            String curTypeName = (String)curTypeNames.get(j);
            generateDescribeFeatureTypeImport(curTypeName, nsList, response, input, refGroups);
          }

          // The grouped links are written only after every type has been visited, so that all
          // names sharing one cached file end up in the same featureTypeId list, e.g. "3,5" rather
          // than two links.
          if (refGroups.size() > 0)
            generateDescribeFeatureTypeRefImports(nsList, response, input, refGroups);
        }

        else {
          // A single document-based type is answered with a whole schema document instead of a
          // wrapper of links.
          String curTypeName = (String)curTypeNames.get(0);

          // A non-null value means the type is described by a cached XSD file; that file can
          // declare other feature types too, which is why it is pruned below.
          String cachedFile = 
            input.getCacheManager().getftXSDRef(curTypeName);

          Document doc = null;
          XMLElement root = null;
          
          if (cachedFile != null) {
            // The cached XSD is fetched by the file key returned just above, not by the type name.
            doc = (Document)input.getCacheManager().getftRefXSD(cachedFile);

            /* Set the XSD after removing any declaration of the feature type
             * other than the current one.
             */
            response.setXMLDocument((XMLDocument)doc);
            // Only the name segment of the type goes into the filter, because
            // removeRedundantXSDElements compares it with the @name attribute of the top-level
            // xsd:element declarations.
            ArrayList wantedNames = new ArrayList();
            wantedNames.add(input.getCacheManager().getNameSegment(curTypeName));

            // The pruning changes doc in place, and doc is the same object that was handed to the
            // response just before, so the response carries the reduced schema.
            removeRedundantXSDElements(doc, wantedNames);
            root = (XMLElement)
              ((XMLDocument)doc).getDocumentElement();
          }
          else {
            String ftName = curTypeName;
          
            // Without a cached XSD file the cache manager supplies the stored description document
            // for the type, which is used as is without pruning.
            doc = (Document)input.getCacheManager().getDescFeatureType(ftName);
          
            response.setXMLDocument((XMLDocument)doc);
            
            root = (XMLElement)
              ((XMLDocument)doc).getDocumentElement();

            // A null document element is only logged; it is still stored as the root below.
            if (root == null)
              logger.finest("Document Elem is null");
            else
              logger.finest("Document Elem is NOT null");
          }

          // In both sub-branches the root is the document element of the schema document, not a
          // newly built wrapper.
          response.setRoot(root);
        }
      }
      else {
        /* Handle Simple Feature Types */

        if (targetNSList.size() > 1) {
          // Types from more than one target namespace cannot share a single targetNamespace, so
          // the answer is a wrapper schema that links one schema per type by featureTypeId.
          XMLElement root = generateMultiDescribeFeatureRoot(wfsdfRequest, response);
          response.setRoot(root);

          // Each simple type becomes one xsd:import, or one xsd:include when it has no namespace,
          // through generateDescribeFeatureTypeImport.
          for (int i = 0; i < curTypeNames.size(); i++) {
            String curTypeName = (String)curTypeNames.get(i);
            
            Hashtable refGroups = new Hashtable();
            generateDescribeFeatureTypeImport(curTypeName, nsList, response, input, refGroups);
          }
        }

        else if (targetNSList.size() == 1) {

          // One root is built for the whole set, so GML3 is switched on if any one type is GML3;
          // for [A (GML2), B (GML3)] the loop stops at B with isGML3 true.
          boolean isGML3 = false;
      
          for (int i = 0; i < curTypeNames.size(); i++) {
            String curTypeName = (String)curTypeNames.get(i);
            if (input.getCacheManager().isGML3(curTypeName)) {
              isGML3 = true;
              break;
            }
          }
          
          XMLElement root = null;

          // The version-specific classes build the schema root with its target namespace and
          // namespace declarations. Any version other than these two exact strings aborts with a
          // plain Exception before anything is added to the response.
          if (wfsVersion.equals("1.0.0")) 
            root = 
              DescribeFeatureTypeProcess10.generateDescribeFeatureRoot(wfsdfRequest, response, isGML3);
          else if (wfsVersion.equals("1.1.0"))
            root = 
              DescribeFeatureTypeProcess11.generateDescribeFeatureRoot(wfsdfRequest, response, isGML3);
          else
            throw new Exception("Version not understood properly");

          // The root must be in the response before generateFeatureTypeXSD runs, since that method
          // appends every declaration to response.getRoot().
          response.setRoot(root);

          // One table is shared by all types in the loop: generateFeatureTypeXSD records each
          // nested object type and XMLType it has declared, so a type referenced by two feature
          // types is declared only once in the common schema.
          Hashtable refGroups2 = new Hashtable();

          for (int i = 0; i < curTypeNames.size(); i++) {
            String curTypeName = (String)curTypeNames.get(i);
            // typeNameNode stays null when the request carried no type-name nodes; the alias
            // lookups then get no node context.
            Node typeNameNode = null;
            if (wfsdfRequest.getTypeNameNodes() != null)
              typeNameNode = (Node)wfsdfRequest.getTypeNameNodes().get(i);

            String fullyQualifiedTypeName = curTypeName;

            // The namespace URL and the local name are split out of the qualified name and later
            // joined again as fTypeNS + NS_SEP + fTypeName to key the cache's id map and property
            // tables.
            String fTypeNS = CacheManager.getNsUrlSegment(fullyQualifiedTypeName);
            logger.finest("fullyQualifiedTypeName: " + fullyQualifiedTypeName);
            logger.finest("ftNS : " + fTypeNS);
          
            String fTypeName = input.getCacheManager().getNameSegment(fullyQualifiedTypeName);
            logger.finest("ftName : " + fTypeName);

            // Schema and table come from the stored table name of the feature type and are null
            // when the cache has no table name for it.
            String schemaName = getSchemaName(fullyQualifiedTypeName, input);
            logger.finest("schemaName: " + schemaName);
          
            String tableName = getTableName(fullyQualifiedTypeName, input);
            logger.finest("tableName: " + tableName);
          
            // Each call appends the feature element, its complexType and any nested declarations
            // to the shared root, so the order of curTypeNames is the order of declarations in the
            // output.
            generateFeatureTypeXSD(typeNameNode, conn, schemaName, tableName, 
                                   fTypeNS, fTypeName, nsList, response, input, 
                                   refGroups2);
          }
        }
      }
    }
    
    // The result type and the response are stored on every path that does not throw, including the
    // case with no type names at all.
    wfsResult.setType(4);
    wfsResult.setResult(response);
  }

  /**
   * Returns a 2element object array with elements as the arraylist of
   * distinct typeNames and the corresponding distinct typeNameNodes.
   */
  protected static Object[] removeDuplicates(ArrayList typeNames, 
                                             ArrayList typeNameNodes) {

    // Keeps the first occurrence of each name together with the node at the same index; for names
    // [A, B, A] and nodes [n1, n2, n3] the result is [A, B] and [n1, n2]. Both lists must be at
    // least as long as typeNames, since each index is read from both.
    Object[] temp = new Object[2];
      
    ArrayList curTypeNames = new ArrayList();
    ArrayList curTypeNameNodes = new ArrayList();

    // Membership is decided by WFSUtil.isNotIn against the names kept so far, so this is quadratic
    // in the number of names, which is harmless for request-sized lists.
    for (int i = 0; i < typeNames.size(); i++) {
      String str = (String)typeNames.get(i);
      Node node = (Node)typeNameNodes.get(i);
      
      // Unique elements
      if (WFSUtil.isNotIn(str, curTypeNames)) {
        curTypeNames.add(str);
        curTypeNameNodes.add(node);
      }
    }

    temp[0] = curTypeNames;
    temp[1] = curTypeNameNodes;

    return temp;
  }

  /**
   * Returns true if atleast one of the given featureTypes is based on 
   * an XMLDocumentType column.
   */
  protected static boolean isDocBased(ArrayList curTypeNames, 
                                      WFSRequest input) {

    // Stops at the first document-based name; an empty list returns false.
    for (int i = 0; i < curTypeNames.size(); i++) {
      String curTypeName = (String)curTypeNames.get(i);
      if (input.getCacheManager().isDocBasedFeatureType(curTypeName)) 
        return true;
    }

    return false;
  }

  /**
   * Generates a common root node for all top level xml schema declarations.
   */
  protected static XMLElement generateMultiDescribeFeatureRoot(DescribeFeatureRequest request, 
                                                               DescribeFeatureResponse response) {

    // The element is created in the response's document but not appended to it; execute stores it
    // with response.setRoot, and the import generators append their links to it.
    XMLElement root=(XMLElement)response.getXMLDocument().
      createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:schema");
    // The default namespace and the xsd prefix both point at XML Schema, so the unprefixed and the
    // prefixed schema names written later resolve the same way.
    root.setAttribute("xmlns", "http://www.w3.org/2001/XMLSchema");
    root.setAttribute("elementFormDefault", "qualified");
    root.setAttribute("attributeFormDefault", "unqualified");

    return root;
  }

  /**
   * Generate top-level import statement in the context of multiple 
   * featureTypes. Feature types backed by a cached XSD are only grouped
   * by that XSD in refGroups.
   */
  protected static void generateDescribeFeatureTypeImport(String curTypeName, 
                                                          ArrayList nsList, 
                                                          DescribeFeatureResponse response,
                                                          WFSRequest wfsRequest, 
                                                          Hashtable refGroups) 
    throws WFSException {

    // A type backed by a cached XSD writes no link here; its name is only added to the group of
    // its file, and the caller later writes one link per file. For A and B sharing file f,
    // refGroups ends as {f: [A, B]}.
    if (wfsRequest.getCacheManager().getftXSDRef(curTypeName) != null) {
      String cachedFile = wfsRequest.getCacheManager().getftXSDRef(curTypeName);
      ArrayList temp = null;

      if (refGroups.get(cachedFile) == null) {
        temp = new ArrayList();
        refGroups.put(cachedFile, temp);
      }
      else
        temp = (ArrayList)refGroups.get(cachedFile);
        
      temp.add(curTypeName);
      return;
    }

    // Needs response.getRoot() to be set already; execute sets the wrapper root before its loop
    // calls this method.
    XMLDocument doc = response.getXMLDocument();
    XMLElement root = response.getRoot();

    Enumeration keys;
    Integer key;
    String tmp;

    XMLElement imports;
    // The feature type table is keyed by the qualified type name and gives per-type properties
    // such as the namespace URL and schema location.
    Hashtable nsTable = wfsRequest.getCacheManager().getFeatureTypeTable();
    Hashtable ftPropsTable = (Hashtable)nsTable.get(curTypeName);


    Hashtable ftIdNameMap = wfsRequest.getCacheManager().getFtIdNameMap();
    keys = ftIdNameMap.keys();
    int id = -1;
          
    // The id map goes from id to name, so the id is found by scanning every entry. There is no
    // break, so if two ids map to the same name, the one the Hashtable enumerates last is used.
    while (keys.hasMoreElements()) {
      key = (Integer)keys.nextElement();
      tmp = (String)ftIdNameMap.get(key);
      if (tmp.equals(curTypeName))
        id = key.intValue();
    }	

    // A name missing from the id map is reported through WFSProcessor.throwWFSException with code
    // WFS-1021 before any link is written.
    if (id == -1) 
      WFSProcessor.throwWFSException(wfsRequest, "WFS-1021", null);

    // schemaLoc is read but the link below is built from the service base URI instead.
    String tns = (String)ftPropsTable.get(CacheConstants.NAMESPACEURL);
    String schemaLoc = (String)ftPropsTable.get(CacheConstants.SCHEMA_LOCATION);

    // A missing namespace, or the WFSConstants.NULL marker, gives an xsd:include with no namespace
    // attribute; otherwise an xsd:import carries the namespace. With id 7 the schemaLocation is
    // the base URI followed by "?featureTypeId=7".
    if (tns == null || tns.equals(WFSConstants.NULL)) {
      imports=(XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema","xsd:include");
      root.appendChild(imports);
      imports.setAttribute("schemaLocation", wfsRequest.getGetBaseURI() + "?featureTypeId="+id);
    }
    else {
      imports=(XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema","xsd:import");
      root.appendChild(imports);
      imports.setAttribute("namespace", tns);
      imports.setAttribute("schemaLocation", wfsRequest.getGetBaseURI() + "?featureTypeId="+id);
    }
  }

  /**
   * Generates one import (or include) per cached XSD, referencing all the
   * feature type ids grouped under it.
   */
  protected static void generateDescribeFeatureTypeRefImports(ArrayList nsList,
                                                              DescribeFeatureResponse response,
                                                              WFSRequest wfsRequest,
                                                              Hashtable refGroups) 
    throws WFSException {


    // Writes one link per cached XSD file, whatever the number of feature types grouped under it.
    Enumeration keys = refGroups.keys();
    ArrayList curFiles;
    String curFile;
    XMLDocument doc = response.getXMLDocument();
    XMLElement root = response.getRoot();
    int id;
    String tns;

    XMLElement imports;

    while (keys.hasMoreElements()) {
      curFile = (String)keys.nextElement();
      curFiles = (ArrayList)refGroups.get(curFile);
      // ids and tns start fresh for each file so that one group's values do not spill into the
      // next.
      String ids = "";
      tns = null;

      // Ids are joined with commas in list order; names with ids 3 and 5 give "3,5" and the link
      // ends with "?featureTypeId=3,5".
      for (int i = 0; i < curFiles.size(); i++) {
        id = wfsRequest.getCacheManager().getFeatureTypeId((String)curFiles.get(i));
        if (i > 0)
          ids += ","; 
        ids += id;
        // The namespace is taken from the first member with a non-null namespace segment; the
        // other members of the group are not compared with it.
        if (tns == null) {
          tns = CacheManager.getNsUrlSegment((String)curFiles.get(i));
        }
      }

      // Same include-versus-import choice as for single types: no namespace or the
      // WFSConstants.NULL marker gives xsd:include, otherwise xsd:import with the namespace.
      if (tns == null || tns.equals(WFSConstants.NULL)) {
        imports=(XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema","xsd:include");
        root.appendChild(imports);
        imports.setAttribute("schemaLocation", wfsRequest.getGetBaseURI() + "?featureTypeId="+ids);
      }
      else {
        imports=(XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema","xsd:import");
        root.appendChild(imports);

        imports.setAttribute("namespace", tns);
        imports.setAttribute("schemaLocation", wfsRequest.getGetBaseURI() + "?featureTypeId="+ids);
      }
    }
  }

  /**
   * Removes every top level xsd:element whose name is not in validNames.
   */
  public static void removeRedundantXSDElements(Document doc, ArrayList validNames)
    throws XSLException {

    // Works directly on the document element of doc, so the caller's document is changed and
    // nothing is returned.
    XMLElement root = (XMLElement)((XMLDocument)doc).getDocumentElement();
    // A throwaway element in a new document carries only the xmlns:xsd binding; selectNodes uses
    // it to resolve the xsd prefix in the XPath below.
    XMLElement namespace = (XMLElement)(new XMLDocument().createElement("wfsNSResolve"));
    namespace.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsd", 
                             "http://www.w3.org/2001/XMLSchema");   

    // The names are joined into one predicate. For ["Roads", "Rivers"] it reads @name != "Roads"
    // and @name != "Rivers", which matches every element whose name is in neither list. execute
    // always passes exactly one name.
    String statement = "";
    for (int i = 0; i < validNames.size(); i++) {
      if (i > 0)
        statement += " and ";
      statement += "@name != \""  + ((String)validNames.get(i)) + "\"";
    }

    // The absolute path selects only top-level xsd:element children of the schema root;
    // complexType and other declarations stay, as do nested elements.
    NodeList matches = root.selectNodes("/xsd:schema/xsd:element[" +
                                         statement + "]", namespace);

    // The matches are direct children of root, so each one is removed from root itself.
    for (int i = 0; i < matches.getLength(); i++) 
      root.removeChild(matches.item(i));
  }


  /**
   * Returns the part of the stored table name before the first WFSConstants.DOT, or null when the
   * cache has no table name for the type.
   */
  protected static String getSchemaName(String typeName, WFSRequest wfsRequest) {

    String tmp = wfsRequest.getCacheManager().getFeatureTableName(typeName);
    if (tmp == null)
      return null;
    
    int ind = tmp.indexOf(WFSConstants.DOT);
    
    return tmp.substring(0, ind);
  }

  /**
   * Returns the part after the first WFSConstants.DOT. With no DOT, indexOf gives -1 and
   * substring(0) returns the whole stored name.
   */
  protected static String getTableName(String typeName, WFSRequest wfsRequest) {

    String tmp = wfsRequest.getCacheManager().getFeatureTableName(typeName);
    if (tmp == null)
      return null;

    int ind = tmp.indexOf(WFSConstants.DOT);

    return tmp.substring(ind+1);
  }


  /**
   *  Generates an ELEMENT node of type gml:AbstractFeatureType.
   */
  protected static void generateFeatureTypeXSD(Node typeNameNode, Connection conn, 
                                               String schemaName, String tableName, 
                                               String fTypeNS, String fTypeName,
                                               ArrayList nsList, 
                                               DescribeFeatureResponse response,
                                               WFSRequest wfsRequest, 
                                               Hashtable temp) 
    throws WFSException {      
    
    // Every failure inside the builder is caught at the end of this method, logged, and rethrown,
    // either as the original WFSException or wrapped in a RuntimeException.
    try {
      int ftId = -1;
      Enumeration keys;
      Integer key;
      String tmp;

      XMLDocument doc = response.getXMLDocument();
      XMLElement root = response.getRoot();
      XMLElement featureElement;
 
      
      XMLElement complexTypeElement;
      XMLElement complexContentElement;
      XMLElement sequenceElement;

      // ftId is the id whose map value equals fTypeNS + NS_SEP + fTypeName. It stays -1 when
      // nothing matches and is used only when XMLType includes are written at the end.
      Hashtable ftIdNameMap = wfsRequest.getCacheManager().getFtIdNameMap();
      keys = ftIdNameMap.keys();
      while (keys.hasMoreElements()) {
        key = (Integer)keys.nextElement();
        tmp = (String)ftIdNameMap.get(key);
        if (tmp.equals(fTypeNS + CacheConstants.NS_SEP + fTypeName))
          ftId = key.intValue();
      }	

      // Declare the feature element, substitutable for gml:_Feature.
      featureElement = 
        (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema",
                                        "xsd:element");
     
      // The element is named after the feature type and its type gets the suffix "Type": for
      // fTypeName Roads with namespace alias ns1 this gives name="Roads" and type="ns1:RoadsType".
      String fElementName = fTypeName;
      String fElementType = fElementName + "Type";
    
      // Both the element name and the complexType name go through WFSUtil.trimNS, so the names
      // written match the unprefixed complexType name that the type attribute refers to.
      featureElement.setAttribute("name", WFSUtil.trimNS(fElementName));

      // When no alias is found for the feature namespace, the type reference is written without a
      // prefix.
      String fElementTypeNsAlias = WFSUtil.getNSAlias(fTypeNS, nsList, wfsRequest, typeNameNode);

      if (fElementTypeNsAlias != null)
        featureElement.setAttribute("type", fElementTypeNsAlias + ":" + fElementType);
      else
        featureElement.setAttribute("type", fElementType);
    
      // The substitution group lets the feature element appear wherever a gml:_Feature is allowed
      // in GML documents.
      featureElement.setAttribute("substitutionGroup", "gml:_Feature");
      root.appendChild(featureElement);
    
      // Declare its complexType extending gml:AbstractFeatureType.
      complexTypeElement = 
        (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                        "xsd:complexType");
      // The complexType is appended to the root as a sibling of the element, which refers to it
      // only by name.
      complexTypeElement.setAttribute("name", WFSUtil.trimNS(fElementType));
      root.appendChild(complexTypeElement);
    
    
      complexContentElement =  
        (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                        "xsd:complexContent");
      complexTypeElement.appendChild(complexContentElement);
    
      // presentGroupAttrElement first points at complexContent so the extension can be attached,
      // and then at the sequence, so every property element below lands inside the sequence.
      XMLElement presentGroupAttrElement = complexContentElement;

      XMLElement extensionElement = 
        (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema",
                                        "xsd:extension");
      extensionElement.setAttribute("base", "gml:AbstractFeatureType");
      presentGroupAttrElement.appendChild(extensionElement);

      // The sequence is appended to the extension before generateFeatureTypeAttributeInfo adds the
      // xsd:attribute children, because XML Schema requires attribute declarations to follow the
      // content model inside an extension.
      sequenceElement = 
        (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema",
                                        "xsd:sequence");
      extensionElement.appendChild(sequenceElement);
    
      presentGroupAttrElement = sequenceElement;

      // Feature-level XML attributes, plus an optional id attribute for compound keys, go onto the
      // extension element, not the sequence.
      generateFeatureTypeAttributeInfo(typeNameNode, fTypeNS, fElementName,
                                       extensionElement, nsList, wfsRequest);
      
      logger.finest("fTypeNS:"+fTypeNS);
      logger.finest("fElementName:"+fElementName);
      logger.finest("wfsRequest.getCacheManager().getFeatureTypeTags().size(): " + 
                    wfsRequest.getCacheManager().getFeatureTypeTags().size());
      
      for(int i = 0; i < wfsRequest.getCacheManager().getFeatureTypeTags().size(); i++) {
        logger.finest("getFeatureTypeTags "+ (wfsRequest.getCacheManager().getFeatureTypeTags()).toString());
      }
      
      // The property list for the feature type, keyed by namespace and element name; its order
      // fixes the order of the elements in the sequence.
      ArrayList alist = (ArrayList)wfsRequest.getCacheManager().getFeatureTypeTags().get(fTypeNS + CacheConstants.NS_SEP + fElementName);
      
      String fAttrName;
      String fAttrNsUrl;
      String fAttrNsAlias;
      String fAttrTypeName;
      String fAttrTypeNsUrl;
      String fAttrTypeNsAlias;
      String fColumnName;
      int fDataLength = 0;
      String fColumnDataType;
      String fIsNullable;
      String fIsMandatory;
      boolean hasMaxLength;

      
      // Two work queues collect the keys of nested types met while walking the properties:
      // user-defined object types get an inline complexType, XMLType columns get an xsd:include.
      Vector nestedJavaObjects = new Vector();
      Vector nestedXMLObjects = new Vector();
      Hashtable featureAttrInfo;
      
      // Each property produces exactly one xsd:element appended to the sequence, shaped by its
      // column type, its length and whether it has cached XML attributes.
      for(int i = 0; i < alist.size(); i++) {
        featureAttrInfo = (Hashtable)alist.get(i);
        
        fAttrName = (String)featureAttrInfo.get(CacheConstants.ATTRNAME);
        
        fAttrNsUrl = (String)featureAttrInfo.get(CacheConstants.ATTRNAMENSURL);
        fAttrNsAlias = WFSUtil.getNSAlias
          ((String)featureAttrInfo.get(CacheConstants.ATTRNAMENSURL), nsList, wfsRequest, typeNameNode); 
        
        fAttrTypeName = (String)featureAttrInfo.get(CacheConstants.ATTRTYPE);
        fAttrTypeNsUrl = (String)featureAttrInfo.get(CacheConstants.ATTRTYPENSURL);

        fAttrTypeNsAlias = WFSUtil.getNSAlias
          ((String)featureAttrInfo.get(CacheConstants.ATTRTYPENSURL), nsList, wfsRequest, typeNameNode); 
        
        fColumnName = (String)featureAttrInfo.get(CacheConstants.COLUMNNAME);
        
        // The sequence number is read but not used
        ((Integer)featureAttrInfo.get(CacheConstants.ATTRSEQNO)).intValue();
        
        // The length is reset for every property so that one without a DATALENGTH entry does not
        // inherit the previous property's maxLength.
        fDataLength = 0;
        if (featureAttrInfo.get(CacheConstants.DATALENGTH) != null)
          fDataLength = ((Integer)featureAttrInfo.get(CacheConstants.DATALENGTH)).intValue();
        

        fColumnDataType = (String)featureAttrInfo.get(CacheConstants.COLUMN_DATA_TYPE);
        
        fIsNullable = (String)featureAttrInfo.get(CacheConstants.ISNULLABLE);
        fIsMandatory = (String)featureAttrInfo.get(CacheConstants.ISMANDATORY);

        
        // XMLType columns are queued for an include, and other user-defined column types for a
        // complexType. The else makes the two queues exclusive, and keys already recorded in temp
        // are not queued again. The same key can still be queued twice within one feature type;
        // the loops below skip the second copy once the first has been recorded in temp.
        if (fColumnDataType.toUpperCase().indexOf(".XMLTYPE") > -1 // Is true ONLY for XMLTYPES
            &&
            WFSUtil.isNotIn(fAttrTypeNsUrl + 
                            CacheConstants.NS_SEP + 
                            fAttrTypeName, temp))
          nestedXMLObjects.add(fAttrTypeNsUrl + 
                               CacheConstants.NS_SEP + 
                               fAttrTypeName);
        else
          if (WFSUtil.isUserDefinedType(fColumnDataType) &&
              WFSUtil.isNotIn(fAttrTypeNsUrl + 
                              CacheConstants.NS_SEP + 
                              fAttrTypeName, temp))
            nestedJavaObjects.add(fAttrTypeNsUrl + 
                                  CacheConstants.NS_SEP + 
                                  fAttrTypeName);
 
        // A positive length makes the plain-property branch wrap the type in a restriction with a
        // maxLength facet.
        hasMaxLength = false;
        if (fDataLength > 0) 
          hasMaxLength = true;

        XMLElement temp2 = null;

        ArrayList cachedAttrs = null;

        // Cached XML attributes for this property decide the element shape: without them the
        // element is a simple typed element, with them it needs simpleContent so the attributes
        // can be attached. A lookup failure is logged and reported through
        // WFSProcessor.throwWFSException with code WFS-1038.
        try {
          cachedAttrs = GetFeatureProcess.findPropertyAttrs(fTypeNS, fElementName, fTypeNS, fAttrName, wfsRequest); 
        }
        catch (Exception e) {
          logger.fatal(e);
          WFSProcessor.throwWFSException(wfsRequest, "WFS-1038", e);
        }


        // A property whose type is a choice between spatial element references gets an anonymous
        // complexType with an xsd:choice of gml refs, in the format sketched below.
        if (WFSProcessor.isChoiceSpatialElemRefs
            (fAttrTypeName)) {
          /* We use the following format
             <xsd:element name="<fAttrName>">
             <xsd:complexType>
             <xsd:choice>
             <xsd:element ref="..."/>
             <xsd:element ref="..."/>
             </xsd:choice>
             </xsd:complexType>
             </xsd:element>
          */

          if (cachedAttrs == null || cachedAttrs.size() == 0) {
            // Without cached attributes the ref prefix is the literal "gml", whatever prefix the
            // request bound to the GML namespace.
            temp2 = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:element");
            temp2.setAttribute("name", WFSUtil.trimNS(fAttrName));

            // Only "Y" adds nillable and only "N" adds minOccurs="0"; any other value leaves the
            // schema defaults of not nillable and minOccurs 1.
            if (fIsNullable.equals("Y"))
              temp2.setAttribute("nillable", "true");
            if (fIsMandatory.equals("N"))
              temp2.setAttribute("minOccurs", "0");

            XMLElement temp22 =  
              (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                              "xsd:complexType");
            temp2.appendChild(temp22);

            XMLElement temp23 =  
              (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                              "xsd:choice");
            temp22.appendChild(temp23);

            // The type name holds alternatives separated by "|"; "A|B" gives two refs, gml:A and
            // gml:B, in that order.
            StringTokenizer st = new StringTokenizer(fAttrTypeName, "|");
            String gmlNsAlias = "gml";

            while (st.hasMoreTokens()) {
              String temp232 = st.nextToken();

              XMLElement refElement =  
                (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                                "xsd:element");
              refElement.setAttribute("ref", gmlNsAlias + ":" + temp232);
              temp23.appendChild(refElement);
            }
          }
          else {
            // With cached attributes, the same choice structure is built but the prefix comes from
            // the GML alias found in the request's root attributes, and the attribute declarations
            // are added to the anonymous complexType after the choice.
            temp2 = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:element");
            temp2.setAttribute("name", WFSUtil.trimNS(fAttrName));

            if (fIsNullable.equals("Y"))
              temp2.setAttribute("nillable", "true");
            if (fIsMandatory.equals("N"))
              temp2.setAttribute("minOccurs", "0");

            XMLElement temp22 =  
              (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                              "xsd:complexType");
            temp2.appendChild(temp22);

            XMLElement temp23 =  
              (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                              "xsd:choice");
            temp22.appendChild(temp23);

            StringTokenizer st = new StringTokenizer(fAttrTypeName, "|");
            String gmlNsAlias = WFSUtil.getGMLAlias(wfsRequest.getRootAttrs());

            while (st.hasMoreTokens()) {
              String temp232 = st.nextToken();

              XMLElement refElement =  
                (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                                "xsd:element");
              refElement.setAttribute("ref", gmlNsAlias + ":" + temp232);
              temp23.appendChild(refElement);
            }

            // Attributes go onto temp22, the complexType, after the choice has been appended, so
            // they follow the content model as XML Schema requires.
            WFSProcessor.generateFeatureTypeTagAttributeInfo(typeNameNode, fTypeNS, 
                                                             fElementName,
                                                             fTypeNS, fAttrName, 
                                                             temp22, nsList, 
                                                             wfsRequest);
          }
        }
        else if(cachedAttrs == null || cachedAttrs.size() == 0) {
          // A property with no cached attributes is either a typed element or, when it has a
          // length, an element with an anonymous simpleType restricting the type.
          temp2 = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:element");
          // Without a length the element simply names its type, prefixed with the alias of the
          // type namespace when one is found.
          if (hasMaxLength == false) {
            temp2.setAttribute("name", WFSUtil.trimNS(fAttrName));

            if (fAttrTypeNsAlias != null)
              temp2.setAttribute("type", fAttrTypeNsAlias + ":" + fAttrTypeName);
            else 
              temp2.setAttribute("type", fAttrTypeName);
            if (fIsNullable.equals("Y"))
              temp2.setAttribute("nillable", "true");
            if (fIsMandatory.equals("N"))
              temp2.setAttribute("minOccurs", "0");
          }
          else {
            temp2.setAttribute("name", WFSUtil.trimNS(fAttrName));
            
            if (fIsNullable.equals("Y"))
              temp2.setAttribute("nillable", "true");
            if (fIsMandatory.equals("N"))
              temp2.setAttribute("minOccurs", "0");
            
            // With a length, say 40, the element gets an anonymous simpleType whose restriction
            // has base set to the prefixed type and contains maxLength value="40".
            XMLElement temp22 =  
              (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                              "xsd:simpleType");
            temp2.appendChild(temp22);
            
            XMLElement temp23 =  
              (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                              "xsd:restriction");

            if (fAttrTypeNsAlias != null)
              temp23.setAttribute("base", fAttrTypeNsAlias + ":" + fAttrTypeName);
            else 
              temp23.setAttribute("base", fAttrTypeName);
            temp22.appendChild(temp23);
            
            // temp22 is reused here to hold the maxLength facet, which goes inside the
            // restriction; the simpleType is already attached to the element.
            temp22 =  
              (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                              "xsd:maxLength");
            temp23.appendChild(temp22);
            temp22.setAttribute("value", fDataLength + "");
          }
        }
        else {
          // With cached attributes the element gets an anonymous complexType with simpleContent
          // extending the property type, which is the schema construct that adds attributes to a
          // simple value.
          temp2 = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:element");
          temp2.setAttribute("name", WFSUtil.trimNS(fAttrName));

          if (fIsNullable.equals("Y"))
            temp2.setAttribute("nillable", "true");
          if (fIsMandatory.equals("N"))
            temp2.setAttribute("minOccurs", "0");
            
          XMLElement temp22 =  
            (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                            "xsd:complexType");
          temp2.appendChild(temp22);

          XMLElement temp23 =  
            (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                            "xsd:simpleContent");
          temp22.appendChild(temp23);
            
          XMLElement temp24 = 
            (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema",
                                            "xsd:extension");
          if (fAttrTypeNsAlias != null)
            temp24.setAttribute("base", fAttrTypeNsAlias + ":" + fAttrTypeName);
          else
            temp24.setAttribute("base", fAttrTypeName);
          temp23.appendChild(temp24);
          
          // The attribute declarations are appended inside the extension element, next to its base
          // type.
          WFSProcessor.generateFeatureTypeTagAttributeInfo(typeNameNode, 
                                                   fTypeNS, fElementName,
                                                   fTypeNS, fAttrName, temp24, 
                                                   nsList, wfsRequest);
        }

        // Every branch leaves the built element in temp2, and it is added to the sequence in
        // property order.
        presentGroupAttrElement.appendChild(temp2);
      }

      // Declare the user defined (object) types referenced by the attributes;
      // new nested types found on the way are appended to the queue.
      while (nestedJavaObjects.size() != 0) {
        // The queue is processed from the front while the handlers may append newly found nested
        // types to its end, so nested object types are declared breadth first until no new key
        // appears.
        String tagGroup = (String)nestedJavaObjects.elementAt(0);

        // A key already recorded in temp was declared earlier in this call or by an earlier
        // feature type sharing the table, so it is dropped.
        if (!WFSUtil.isNotIn(tagGroup, temp)) {
          nestedJavaObjects.removeElementAt(0);
          continue;
        }

        // nsURI is the namespace of the nested type; it is passed on to the helpers that look up
        // the type's attribute information.
        String nsURI = CacheManager.getNsUrlSegment(tagGroup);
        WFSUtil.getNSAlias(CacheManager.getNsUrlSegment(tagGroup), nsList, wfsRequest, typeNameNode);

        String tagTypeName = wfsRequest.getCacheManager().getNameSegment(tagGroup);

        // Types in the GML namespace get no declaration of their own and are not recorded in temp;
        // they are simply dropped from the queue.
        if (WFSProcessor.isNSGML(tagGroup, nsList, wfsRequest)) {
          nestedJavaObjects.removeElementAt(0);
          continue;
        }

        // A collection type becomes a named complexType whose sequence holds one repeating
        // element, built from the first tag entry only.
        if (WFSProcessor.isCollectionType(tagGroup, wfsRequest)) {
          XMLElement temp4 =
            (XMLElement)doc.createElementNS
            ("http://www.w3.org/2001/XMLSchema", 
             "xsd:complexType");
          temp4.setAttribute("name", tagTypeName);
          root.appendChild(temp4);

          XMLElement temp5 = 
            (XMLElement)doc.createElementNS
            ("http://www.w3.org/2001/XMLSchema",
             "xsd:sequence");
          temp4.appendChild(temp5);

          ArrayList complexTypes = 
            wfsRequest.getCacheManager().getFeatureTypeComplexTags(tagGroup);

          if (complexTypes != null) {
            // A collection type only declares its first element
            Hashtable complexTypeAttrInfo = (Hashtable)complexTypes.get(0);

            // The entry gives the element name, its namespace, its type name and namespace, and
            // the database type, which is classified again so that types nested inside the
            // collection are queued too.
            String complexTypeAttrNameS = (String)complexTypeAttrInfo.get(CacheConstants.XML_TYPEATTRNAME);
            String complexTypeAttrNsUrl = 
              (String)complexTypeAttrInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);
            String complexTypeAttrTypeName = (String)complexTypeAttrInfo.get(CacheConstants.XML_TYPEATTRTYPE);
            String complexTypeAttrTypeNsUrl = 
              (String)complexTypeAttrInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);
            String complexTypeAttrTypeNsAlias = WFSUtil.getNSAlias((String)complexTypeAttrInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL), nsList, wfsRequest, typeNameNode); 
            String complexTypeDataTypeName = (String)complexTypeAttrInfo.get(CacheConstants.DB_ATTRTYPE);

            if (complexTypeDataTypeName.toUpperCase().indexOf(".XMLTYPE") > -1 &&
                WFSUtil.isNotIn(complexTypeAttrTypeNsUrl + CacheConstants.NS_SEP + complexTypeAttrTypeName, temp))
              nestedXMLObjects.add(complexTypeAttrTypeNsUrl + CacheConstants.NS_SEP + complexTypeAttrTypeName);
            else
              if (WFSUtil.isUserDefinedType(complexTypeDataTypeName) &&
                  WFSUtil.isNotIn(complexTypeAttrTypeNsUrl + CacheConstants.NS_SEP + complexTypeAttrTypeName, temp))
                nestedJavaObjects.add(complexTypeAttrTypeNsUrl + CacheConstants.NS_SEP + complexTypeAttrTypeName);

            // DATALENGTH and ARRAYLENGTH are unboxed without a null check, so every collection tag
            // entry must carry both values.
            int complexTypeDataLength = ((Integer)complexTypeAttrInfo.get(CacheConstants.DATALENGTH)).intValue();
            int complexTypeArrayLength = ((Integer)complexTypeAttrInfo.get(CacheConstants.ARRAYLENGTH)).intValue();

            String complexTypeIsNullable = (String)complexTypeAttrInfo.get(CacheConstants.ISNULLABLE);

            // computeIsSizeRestrictionNeeded turns the data length into the choice between a typed
            // element and a simpleType with maxLength.
            boolean isSizeRestrictionNeeded =
              WFSProcessor.computeIsSizeRestrictionNeeded(complexTypeDataLength);

            // The cached attributes of a nested element are looked up under the parent type key,
            // WFSConstants FIELD_SEP, and the element's namespace and name joined by NS_SEP.
            ArrayList cachedTagAttrs = GetFeatureProcess.findComplexTypePropertyAttrs(tagGroup + CacheConstants.FIELD_SEP + complexTypeAttrNsUrl + CacheConstants.NS_SEP + complexTypeAttrNameS, wfsRequest);

            // With cached attributes the repeating element gets the simpleContent extension form,
            // so its attributes can be declared next to the base type.
            if (cachedTagAttrs != null && cachedTagAttrs.size() > 0) {
              XMLElement temp6 =
                (XMLElement)doc.createElementNS
                ("http://www.w3.org/2001/XMLSchema", 
                 "xsd:element");
              temp5.appendChild(temp6);

              temp6.setAttribute("name", complexTypeAttrNameS); 

              if(complexTypeIsNullable.equals("Y"))
                temp6.setAttribute("nillable", "true");

              // An array length of -1 means no fixed length; a length of 10 gives maxOccurs="10"
              // and -1 gives maxOccurs="unbounded".
              if (complexTypeArrayLength > -1) // For length of arrays if any.
                temp6.setAttribute("maxOccurs", complexTypeArrayLength + "");
              else
                temp6.setAttribute("maxOccurs", "unbounded");

              XMLElement temp7 = 
                (XMLElement)doc.createElementNS
                ("http://www.w3.org/2001/XMLSchema", 
                 "xsd:complexType");
              temp6.appendChild(temp7);	

              XMLElement temp8 =  
                (XMLElement)doc.createElementNS
                ("http://www.w3.org/2001/XMLSchema", 
                 "xsd:simpleContent");
              temp7.appendChild(temp8);

              XMLElement temp9 = 
                (XMLElement)doc.createElementNS
                ("http://www.w3.org/2001/XMLSchema",
                 "xsd:extension");

              if (complexTypeAttrTypeNsAlias != null)
                temp9.setAttribute("base", complexTypeAttrTypeNsAlias + ":" + complexTypeAttrTypeName);
              else
                temp9.setAttribute("base", complexTypeAttrTypeName);

              temp8.appendChild(temp9);

              WFSProcessor.generateComplexTypeTagAttributeInfo(typeNameNode, 
                                                   nsURI, tagTypeName,
                                                   complexTypeAttrNsUrl, complexTypeAttrNameS, temp9, nsList, 
                                                   wfsRequest);
            }
            else {
              // Without cached attributes the repeating element is either typed directly or
              // restricted by maxLength, and both forms carry the same maxOccurs rule.
              XMLElement temp6 =
                (XMLElement)doc.createElementNS
                ("http://www.w3.org/2001/XMLSchema", 
                 "xsd:element");
              temp5.appendChild(temp6);

              // When no size restriction is needed, the element references its type by name;
              // otherwise the type becomes the base of an anonymous restriction.
              if (!isSizeRestrictionNeeded) {
                temp6.setAttribute("name", complexTypeAttrNameS);		
                if (complexTypeAttrTypeNsAlias != null)
                  temp6.setAttribute("type", complexTypeAttrTypeNsAlias + ":" + complexTypeAttrTypeName);
                else
                  temp6.setAttribute("type", complexTypeAttrTypeName);
                if(complexTypeIsNullable.equals("Y"))
                  temp6.setAttribute("nillable", "true");

                if (complexTypeArrayLength > -1) // For length of arrays if any.
                  temp6.setAttribute("maxOccurs", complexTypeArrayLength + "");
                else
                  temp6.setAttribute("maxOccurs", "unbounded");
              }
              else {
                temp6.setAttribute("name", complexTypeAttrNameS);

                if(complexTypeIsNullable.equals("Y"))
                  temp6.setAttribute("nillable", "true");

                XMLElement temp72 = 
                  (XMLElement)doc.createElementNS
                  ("http://www.w3.org/2001/XMLSchema", 
                   "xsd:simpleType");
                temp6.appendChild(temp72);	

                XMLElement temp82 =  
                  (XMLElement)doc.createElementNS
                  ("http://www.w3.org/2001/XMLSchema", 
                   "xsd:restriction");
                temp72.appendChild(temp82);

                if (complexTypeAttrTypeNsAlias != null)
                  temp82.setAttribute("base", complexTypeAttrTypeNsAlias + ":" + complexTypeAttrTypeName);
                else
                  temp82.setAttribute("base", complexTypeAttrTypeName);

                XMLElement temp92 = 
                  (XMLElement)doc.createElementNS
                  ("http://www.w3.org/2001/XMLSchema",
                   "xsd:maxLength");
                temp82.appendChild(temp92);
                temp92.setAttribute("value", "" + complexTypeDataLength);

                if (complexTypeArrayLength > -1) // For length of arrays if any.
                  temp6.setAttribute("maxOccurs", complexTypeArrayLength + "");
                else
                  temp6.setAttribute("maxOccurs", "unbounded");
              }
            }
          }

          // The trimmed key is recorded in temp so later occurrences, in this call or in a later
          // feature type sharing the table, are skipped.
          temp.put(tagGroup.trim(), "1");
          nestedJavaObjects.removeElementAt(0);
          continue;
        }

        // A non-collection object type becomes a named complexType whose sequence holds one
        // element per tag entry, each occurring once.
        ArrayList complexTypes = 
          wfsRequest.getCacheManager().getFeatureTypeComplexTags(tagGroup);

        XMLElement temp4 =
          (XMLElement)doc.createElementNS
          ("http://www.w3.org/2001/XMLSchema", 
           "xsd:complexType");
        temp4.setAttribute("name", tagTypeName);
        root.appendChild(temp4);

        XMLElement temp5 = 
          (XMLElement)doc.createElementNS
          ("http://www.w3.org/2001/XMLSchema",
           "xsd:sequence");
        temp4.appendChild(temp5);

        // The object type's own XML attributes are appended to the complexType after its sequence,
        // keeping the content model first.
        WFSProcessor.generateComplexTypeAttributeInfo
          (typeNameNode, nsURI, tagTypeName, temp4, nsList, wfsRequest);

        // A type with no tag entries is still declared, as a complexType with an empty sequence.
        if(complexTypes != null) {
          for(int j = 0; j < complexTypes.size(); j++) {
            Hashtable complexTypeAttrInfo = (Hashtable)complexTypes.get(j);		

            String complexTypeAttrNameS = (String)complexTypeAttrInfo.get(CacheConstants.XML_TYPEATTRNAME);

            String complexTypeAttrNsUrl = 
              (String)complexTypeAttrInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);
            WFSUtil.getNSAlias
              ((String)complexTypeAttrInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL), nsList, wfsRequest, typeNameNode); 

            String complexTypeAttrTypeName = (String)complexTypeAttrInfo.get(CacheConstants.XML_TYPEATTRTYPE);

            String complexTypeAttrTypeNsUrl = 
              (String)complexTypeAttrInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);

            String complexTypeAttrTypeNsAlias = WFSUtil.getNSAlias((String)complexTypeAttrInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL), nsList, wfsRequest, typeNameNode); 

            String complexTypeDataTypeName = (String)complexTypeAttrInfo.get(CacheConstants.DB_ATTRTYPE);

            // Each tag's database type is classified like a feature property, so object types
            // nested inside object types are queued as well.
            if (complexTypeDataTypeName.toUpperCase().indexOf(".XMLTYPE") > -1 &&
                WFSUtil.isNotIn(complexTypeAttrTypeNsUrl + CacheConstants.NS_SEP + complexTypeAttrTypeName, temp))
              nestedXMLObjects.add(complexTypeAttrTypeNsUrl + CacheConstants.NS_SEP + complexTypeAttrTypeName);
            else
              if (WFSUtil.isUserDefinedType(complexTypeDataTypeName) &&
                  WFSUtil.isNotIn(complexTypeAttrTypeNsUrl + CacheConstants.NS_SEP + complexTypeAttrTypeName, temp))
                nestedJavaObjects.add(complexTypeAttrTypeNsUrl + CacheConstants.NS_SEP + complexTypeAttrTypeName);

            // DATALENGTH is unboxed without a null check and must be present for every tag entry.
            int complexTypeDataLength = ((Integer)complexTypeAttrInfo.get(CacheConstants.DATALENGTH)).intValue();
            logger.finest(" CacheConstants.DATALENGTH  : " + complexTypeDataLength);

            String complexTypeIsNullable = (String)complexTypeAttrInfo.get(CacheConstants.ISNULLABLE);

            boolean isSizeRestrictionNeeded =
              WFSProcessor.computeIsSizeRestrictionNeeded(complexTypeDataLength);

            // Same lookup key layout as for collections: parent type key, FIELD_SEP, then the
            // tag's namespace and name joined by NS_SEP.
            ArrayList cachedTagAttrs = GetFeatureProcess.findComplexTypePropertyAttrs(tagGroup + CacheConstants.FIELD_SEP + complexTypeAttrNsUrl + CacheConstants.NS_SEP + complexTypeAttrNameS, wfsRequest);

            if (cachedTagAttrs != null && cachedTagAttrs.size() > 0) {
              XMLElement temp6 =
                (XMLElement)doc.createElementNS
                ("http://www.w3.org/2001/XMLSchema", 
                 "xsd:element");
              temp5.appendChild(temp6);

              temp6.setAttribute("name", complexTypeAttrNameS); 

              if(complexTypeIsNullable.equals("Y"))
                temp6.setAttribute("nillable", "true");

              XMLElement temp7 = 
                (XMLElement)doc.createElementNS
                ("http://www.w3.org/2001/XMLSchema", 
                 "xsd:complexType");
              temp6.appendChild(temp7);	

              XMLElement temp8 =  
                (XMLElement)doc.createElementNS
                ("http://www.w3.org/2001/XMLSchema", 
                 "xsd:simpleContent");
              temp7.appendChild(temp8);

              XMLElement temp9 = 
                (XMLElement)doc.createElementNS
                ("http://www.w3.org/2001/XMLSchema",
                 "xsd:extension");

              if (complexTypeAttrTypeNsAlias != null)
                temp9.setAttribute("base", complexTypeAttrTypeNsAlias + ":" + complexTypeAttrTypeName);
              else
                temp9.setAttribute("base", complexTypeAttrTypeName);

              temp8.appendChild(temp9);

              WFSProcessor.generateComplexTypeTagAttributeInfo(typeNameNode, 
                                                   nsURI, tagTypeName,
                                                   complexTypeAttrNsUrl, complexTypeAttrNameS, temp9, nsList, 
                                                   wfsRequest);
            }
            else {
              XMLElement temp6 =
                (XMLElement)doc.createElementNS
                ("http://www.w3.org/2001/XMLSchema", 
                 "xsd:element");
              temp5.appendChild(temp6);

              // Unlike collection elements, these elements carry no maxOccurs, so each occurs
              // exactly once by the schema default.
              if (!isSizeRestrictionNeeded) {
                temp6.setAttribute("name", complexTypeAttrNameS);		
                if (complexTypeAttrTypeNsAlias != null)
                  temp6.setAttribute("type", complexTypeAttrTypeNsAlias + ":" + complexTypeAttrTypeName);
                else
                  temp6.setAttribute("type", complexTypeAttrTypeName);
                if(complexTypeIsNullable.equals("Y"))
                  temp6.setAttribute("nillable", "true");
              }
              else {
                temp6.setAttribute("name", complexTypeAttrNameS);

                if(complexTypeIsNullable.equals("Y"))
                  temp6.setAttribute("nillable", "true");

                XMLElement temp72 = 
                  (XMLElement)doc.createElementNS
                  ("http://www.w3.org/2001/XMLSchema", 
                   "xsd:simpleType");
                temp6.appendChild(temp72);	

                XMLElement temp82 =  
                  (XMLElement)doc.createElementNS
                  ("http://www.w3.org/2001/XMLSchema", 
                   "xsd:restriction");
                temp72.appendChild(temp82);

                if (complexTypeAttrTypeNsAlias != null)
                  temp82.setAttribute("base", complexTypeAttrTypeNsAlias + ":" + complexTypeAttrTypeName);
                else
                  temp82.setAttribute("base", complexTypeAttrTypeName);

                XMLElement temp92 = 
                  (XMLElement)doc.createElementNS
                  ("http://www.w3.org/2001/XMLSchema",
                   "xsd:maxLength");
                temp82.appendChild(temp92);
                temp92.setAttribute("value", "" + complexTypeDataLength);
              }
            }
          }
        }

        // Marking the type only after its tags were queued means a self-referencing type queues
        // itself once and is then skipped.
        temp.put(tagGroup.trim(), "1");
        nestedJavaObjects.removeElementAt(0);
      }

      // Include the schemas of the referenced XMLType columns.
      while (nestedXMLObjects.size() != 0) {
        // Each XMLType column type is linked by an xsd:include rather than declared inline.
        String tagGroup = (String)nestedXMLObjects.elementAt(0);

        String nsURI = CacheManager.getNsUrlSegment(tagGroup);

        // Skips XMLType keys already included, either earlier in this call or by an earlier
        // feature type sharing temp.
        if (!WFSUtil.isNotIn(tagGroup, temp)) {
          nestedXMLObjects.removeElementAt(0);
          continue;
        }

        // The wrapper id is looked up from the database through conn, using the feature type id
        // found at the start, which can be -1 when the name was missing from the id map.
        String xmlTypeId2 = WFSProcessor.getSrcXMLDocInfo(conn, ftId, tagGroup, wfsRequest.getCacheManager());

        logger.finest("xmlTypeId : " + xmlTypeId2);
        logger.finest("xmlTypeNS : " + nsURI);
        logger.finest("WFSConstants.SERVLET_DIR: " + 
                      wfsRequest.getGetBaseURI());

        // The include carries the type's namespace as an attribute, and its schemaLocation is the
        // base URI followed by "?xmlTypeWrapperId=" and the id.
        XMLElement imports2=(XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema","xsd:include");
        imports2.setAttribute("namespace", nsURI);
        imports2.setAttribute("schemaLocation", wfsRequest.getGetBaseURI() + "?xmlTypeWrapperId="+xmlTypeId2);
        
        root.appendChild(imports2);

        // Recording the key keeps a second column of the same XMLType from producing a second
        // include.
        temp.put(tagGroup.trim(), "1");
        nestedXMLObjects.removeElementAt(0);
      }
    }
    catch (Exception e) {
      // Every failure is logged; a WFSException keeps its type for the caller, and anything else
      // is wrapped in a RuntimeException to fit the declared throws clause.
      logger.fatal(e);
      if (e instanceof WFSException)
        throw (WFSException)e;
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds a complete standalone schema document for one feature type from the cache alone.
   * Prefixes are collected in a local prefix-to-URL table, a new alias is generated for any
   * namespace without one, and all collected prefixes are declared on the root once generation
   * ends.
   */
  public static XMLDocument generateFeatureTypeXSD(Connection conn, String fTypeNS, String fTypeName, CacheManager cache,
						   String baseURI, String version) throws Exception {

    // temp records the nested types declared in this call only, so this variant avoids duplicates
    // within one document and not across calls.
    Hashtable temp = new Hashtable();

    // nsList maps prefix to namespace URL and grows as aliases are generated;
    // WFSProcessor.setRootAttrs turns it into the root's namespace declarations at the end.
    Hashtable nsList = new Hashtable();
    XMLDocument doc = null;
    
    try {
      
      int ftId = -1;
      
      String fAttrName, fAttrNsAlias, fAttrTypeNsAlias;
      
      boolean hasMaxLength;
      
      XMLElement root, featureElement, complexTypeElement, complexContentElement, sequenceElement;
      
      // Same two work queues as in the request-based builder: object types declared inline,
      // XMLType columns included.
      Vector nestedJavaObjects = new Vector();
      Vector nestedXMLObjects = new Vector();
      Hashtable featureAttrInfo;

      // A 1.1.0 namespace may come as "(prefix=namespace)"
      String splitNsPrefix = "";
      // For 1.1.0 a namespace written as "(p=ns)" gives prefix p bound to ns, and fTypeNS becomes
      // ns. Both the parenthesis and the equals sign must be present; otherwise the value is used
      // unchanged.
      if (version.equals("1.1.0") && 
          fTypeNS != null && fTypeNS.indexOf("(") > -1
          && fTypeNS.indexOf("=") > -1) {
        splitNsPrefix = 
          fTypeNS.substring(fTypeNS.indexOf("(") + 1, fTypeNS.indexOf("="));
        // The URL runs from just after the first "=" up to the last character, which is dropped as
        // the closing parenthesis.
        nsList.put(splitNsPrefix,  fTypeNS.substring(fTypeNS.indexOf("=")+1,fTypeNS.length()-1));
        
        logger.finest("fTypeNS from the request: " + fTypeNS);
        fTypeNS = fTypeNS.substring(fTypeNS.indexOf("=") + 1, fTypeNS.length()-1);
        logger.finest("fTypeNS : " + fTypeNS);        
      }
      
      // The id lookup scans the whole map without a break, so if two ids share the name the last
      // one enumerated wins; ftId stays -1 if none matches.
      Hashtable ftIdNameMap = cache.getFtIdNameMap();

      logger.finest("ftIdNameMap HashTable contents : " + ftIdNameMap.toString());

      Enumeration keys = ftIdNameMap.keys();
      Integer key;
      String tmp;

      while (keys.hasMoreElements()) {
        key = (Integer)keys.nextElement();
        tmp = (String)ftIdNameMap.get(key);
        if (tmp.equals(fTypeNS + CacheConstants.NS_SEP + fTypeName))
          ftId = key.intValue();
      }	
      boolean isGML3 = false;
      
      // The GML3 flag depends only on this single type and is passed to the version-specific root
      // builder.
      if (cache.isGML3(fTypeNS + CacheConstants.NS_SEP + fTypeName))
        isGML3 = true;

      // A fresh document is built for each call; root is created in it but attached only at the
      // very end.
      doc = new XMLDocument();

      // The xsd and gml prefixes are registered first, so lookups for these namespaces find them
      // and setRootAttrs declares them on the root.
      nsList.put("xsd", "http://www.w3.org/2001/XMLSchema");
      nsList.put("gml", CacheConstants.GML_URL);

      // Only "1.0.0" and "1.1.0" are accepted; any other version aborts before any element is
      // created.
      if (version.equals("1.0.0")) 
        root = 
          DescribeFeatureTypeProcess10.generateDescribeFeatureRoot(doc, fTypeNS, isGML3);
      else if (version.equals("1.1.0"))
        root = 
          DescribeFeatureTypeProcess11.generateDescribeFeatureRoot(doc, fTypeNS, isGML3);
      else
        throw new Exception("Version not understood properly");

      
      featureElement = 
        (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema",
                                        "xsd:element");
      
      String fElementName = fTypeName;
      String fElementType = fElementName + "Type";
      
      featureElement.setAttribute("name", WFSUtil.trimNS(fElementName));
      
      // This overload looks the prefix up in the local prefix table only, without request context.
      String fElementTypeNsAlias = WFSUtil.getNSAlias(fTypeNS, nsList);

      logger.finest("nsList HashTable contents : " + nsList.toString());
      logger.finest("fElementTypeNsAlias : " + fElementTypeNsAlias + " ; " + 
                    "fTypeNS : " + fTypeNS + " ; " +
                    "fTypeName : " + fTypeName + " ; ");


      // An unknown feature namespace gets a generated alias that is registered at once, so the
      // type reference below is prefixed and the prefix is declared on the root later.
      if (fElementTypeNsAlias == null) {
        // Generate a new alias for the feature type namespace
        fElementTypeNsAlias = WFSProcessor.generateAlias(nsList);
        nsList.put(fElementTypeNsAlias, fTypeNS);
      }
      
      if (fElementTypeNsAlias != null)
        featureElement.setAttribute("type", fElementTypeNsAlias + ":" + fElementType);
      else
        featureElement.setAttribute("type", fElementType);
      
      // As in the request-based builder, the element substitutes for gml:_Feature, and gml
      // resolves to CacheConstants.GML_URL registered above.
      featureElement.setAttribute("substitutionGroup", "gml:_Feature");
      root.appendChild(featureElement);
      
      // Declare its complexType extending gml:AbstractFeatureType.
      complexTypeElement = 
        (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                        "xsd:complexType");
      complexTypeElement.setAttribute("name", WFSUtil.trimNS(fElementType));
      root.appendChild(complexTypeElement);
      
      
      complexContentElement =  
        (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                        "xsd:complexContent");
      complexTypeElement.appendChild(complexContentElement);
      
      // presentGroupAttrElement is retargeted from complexContent to the sequence, but the
      // property elements below are appended to sequenceElement directly.
      XMLElement presentGroupAttrElement = complexContentElement;
      
      XMLElement extensionElement = 
        (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema",
                                        "xsd:extension");
      extensionElement.setAttribute("base", "gml:AbstractFeatureType");
      presentGroupAttrElement.appendChild(extensionElement);
      
      sequenceElement = 
        (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema",
                                        "xsd:sequence");
      extensionElement.appendChild(sequenceElement);
      
      presentGroupAttrElement = sequenceElement;

      // The version decides whether a compound-key id attribute is named fid or gml:id.
      generateFeatureTypeAttributeInfo(fTypeNS, fElementName,
                                       extensionElement,
                                       nsList, cache, version);
      
      // Property list keyed by namespace and element name; its order becomes the order of elements
      // in the sequence.
      ArrayList alist = (ArrayList)cache.getFeatureTypeTags().get(fTypeNS + CacheConstants.NS_SEP + fElementName);
      
      String fAttrNsUrl;
      String fAttrTypeName;
      String fAttrTypeNsUrl;
      String fColumnName;
      int fDataLength = 0;
      String fColumnDataType;
      String fIsNullable;
      String fIsMandatory;
      
      // Same per-property shaping as in the request-based builder, except that every namespace met
      // is given a registered alias.
      for(int i = 0; i < alist.size(); i++) {
        featureAttrInfo = (Hashtable)alist.get(i);
        
        fAttrName = (String)featureAttrInfo.get(CacheConstants.ATTRNAME);
        fAttrNsUrl = (String)featureAttrInfo.get(CacheConstants.ATTRNAMENSURL);
        // The property's own namespace does not appear in its element here, but registering an
        // alias makes setRootAttrs declare it on the root.
        fAttrNsAlias = WFSUtil.getNSAlias((String)featureAttrInfo.get(CacheConstants.ATTRNAMENSURL), nsList); 


        if (fAttrNsAlias == null) { 
          fAttrNsAlias = WFSProcessor.generateAlias(nsList);
          nsList.put(fAttrNsAlias, fAttrNsUrl);
        }

        
        fAttrTypeName = (String)featureAttrInfo.get(CacheConstants.ATTRTYPE);
        fAttrTypeNsUrl = (String)featureAttrInfo.get(CacheConstants.ATTRTYPENSURL);

        fAttrTypeNsAlias = WFSUtil.getNSAlias
          ((String)featureAttrInfo.get(CacheConstants.ATTRTYPENSURL), nsList); 

        // After this step the type alias is non-null whenever WFSProcessor.generateAlias returns a
        // value, so type references come out prefixed.
        if (fAttrTypeNsAlias == null) { // Generate a new alias for the type namespace
          fAttrTypeNsAlias = WFSProcessor.generateAlias(nsList);
          nsList.put(fAttrTypeNsAlias, (String)featureAttrInfo.get(CacheConstants.ATTRTYPENSURL));
        }

        fColumnName = (String)featureAttrInfo.get(CacheConstants.COLUMNNAME);
        
        // The sequence number is read but not used
        ((Integer)featureAttrInfo.get(CacheConstants.ATTRSEQNO)).intValue();
        
        // Reset per property so a missing DATALENGTH does not carry over the previous length.
        fDataLength = 0;
        if (featureAttrInfo.get(CacheConstants.DATALENGTH) != null)
          fDataLength = ((Integer)featureAttrInfo.get(CacheConstants.DATALENGTH)).intValue();
        

        fColumnDataType = (String)featureAttrInfo.get(CacheConstants.COLUMN_DATA_TYPE);
        
        fIsNullable = (String)featureAttrInfo.get(CacheConstants.ISNULLABLE);
        fIsMandatory = (String)featureAttrInfo.get(CacheConstants.ISMANDATORY);

        
        // Classification into the XMLType include queue or the object type queue, skipping keys
        // already in temp.
        if (fColumnDataType.toUpperCase().indexOf(".XMLTYPE") > -1 // Is true ONLY for XMLTYPES
            &&
            WFSUtil.isNotIn(fAttrTypeNsUrl + 
                            CacheConstants.NS_SEP + 
                            fAttrTypeName, temp))
          nestedXMLObjects.add(fAttrTypeNsUrl + 
                               CacheConstants.NS_SEP + 
                               fAttrTypeName);
        else
          if (WFSUtil.isUserDefinedType(fColumnDataType) &&
              WFSUtil.isNotIn(fAttrTypeNsUrl + 
                              CacheConstants.NS_SEP + 
                              fAttrTypeName, temp))
            nestedJavaObjects.add(fAttrTypeNsUrl + 
                                  CacheConstants.NS_SEP + 
                                  fAttrTypeName);
 
        hasMaxLength = false;
        if (fDataLength > 0) 
          hasMaxLength = true;
        
        
        ArrayList cachedAttrs = null;

        // This overload of findPropertyAttrs reads the cache directly instead of going through a
        // request.
        try {
          cachedAttrs = GetFeatureProcess.findPropertyAttrs(fTypeNS, 
                                                            fElementName,
                                                            fTypeNS, fAttrName, 
                                                            cache); 
        }
        catch (Exception e) {
          logger.fatal(e);
          // In this variant, a failed lookup is rethrown. The outer catch logs it again and
          // passes it on to the caller.
          throw e;
        }

        XMLElement temp2 = null;
        XMLElement temp22 = null;
        XMLElement temp23 = null;
        XMLElement temp24 = null;

        // Choice properties use the same anonymous complexType with xsd:choice of gml refs as in
        // the request-based builder.
        if (WFSProcessor.isChoiceSpatialElemRefs(fAttrTypeName)) {
          /* We use the following format
             <xsd:element name="<fAttrName>">
             <xsd:complexType>
             <xsd:choice>
             <xsd:element ref="..."/>
             <xsd:element ref="..."/>
             </xsd:choice>
             </xsd:complexType>
             </xsd:element>
          */

          if (cachedAttrs == null || cachedAttrs.size() == 0) {
            temp2 = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:element");
            temp2.setAttribute("name", WFSUtil.trimNS(fAttrName));

            if (fIsNullable.equals("Y"))
              temp2.setAttribute("nillable", "true");
            if (fIsMandatory.equals("N"))
              temp2.setAttribute("minOccurs", "0");

            temp22 =  
              (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                              "xsd:complexType");
            temp2.appendChild(temp22);

            temp23 =  
              (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                              "xsd:choice");
            temp22.appendChild(temp23);

            StringTokenizer st = new StringTokenizer(fAttrTypeName, "|");
            // Here both choice branches use the literal "gml" prefix, which this method bound to
            // CacheConstants.GML_URL at the start.
            String gmlNsAlias = "gml";

            while (st.hasMoreTokens()) {
              String temp232 = st.nextToken();

              XMLElement refElement =  
                (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                                "xsd:element");
              refElement.setAttribute("ref", gmlNsAlias + ":" + temp232);
              temp23.appendChild(refElement);
            }
          }
          else {
            temp2 = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:element");
            temp2.setAttribute("name", WFSUtil.trimNS(fAttrName));

            if (fIsNullable.equals("Y"))
              temp2.setAttribute("nillable", "true");
            if (fIsMandatory.equals("N"))
              temp2.setAttribute("minOccurs", "0");

            temp22 =  
              (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                              "xsd:complexType");
            temp2.appendChild(temp22);

            temp23 =  
              (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                              "xsd:choice");
            temp22.appendChild(temp23);

            StringTokenizer st = new StringTokenizer(fAttrTypeName, "|");
            String gmlNsAlias = "gml";

            while (st.hasMoreTokens()) {
              String temp232 = st.nextToken();

              XMLElement refElement =  
                (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                                "xsd:element");
              refElement.setAttribute("ref", gmlNsAlias + ":" + temp232);
              temp23.appendChild(refElement);
            }

            // Attribute declarations follow the choice inside the anonymous complexType.
            WFSProcessor.generateFeatureTypeTagAttributeInfo(fTypeNS, 
                                                             fElementName,
                                                             fTypeNS, fAttrName, 
                                                             temp22, nsList, 
                                                             cache);
          }
        }
        else if(cachedAttrs == null || cachedAttrs.size() == 0) {
          // Without cached attributes: a typed element, or a simpleType restriction with maxLength
          // when the length is positive, e.g. length 40 gives maxLength value="40".
          temp2 = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:element");
          if (hasMaxLength == false) {
            temp2.setAttribute("name", WFSUtil.trimNS(fAttrName));

            if (fAttrTypeNsAlias != null)
              temp2.setAttribute("type", fAttrTypeNsAlias + ":" + fAttrTypeName);
            else 
              temp2.setAttribute("type", fAttrTypeName);
            if (fIsNullable.equals("Y"))
              temp2.setAttribute("nillable", "true");
            if (fIsMandatory.equals("N"))
              temp2.setAttribute("minOccurs", "0");
          }
          else {
            temp2.setAttribute("name", WFSUtil.trimNS(fAttrName));
            
            if (fIsNullable.equals("Y"))
              temp2.setAttribute("nillable", "true");
            if (fIsMandatory.equals("N"))
              temp2.setAttribute("minOccurs", "0");
            
            temp22 =  
              (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                              "xsd:simpleType");
            temp2.appendChild(temp22);
            
            temp23 =  
              (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                              "xsd:restriction");

            if (fAttrTypeNsAlias != null)
              temp23.setAttribute("base", fAttrTypeNsAlias + ":" + fAttrTypeName);
            else 
              temp23.setAttribute("base", fAttrTypeName);
            temp22.appendChild(temp23);
            
            temp22 =  
              (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                              "xsd:maxLength");
            temp23.appendChild(temp22);
            temp22.setAttribute("value", fDataLength + "");
          }
        }
        else {
          // With cached attributes the element uses complexType, simpleContent and extension so
          // the attributes can sit beside the base type.
          temp2 = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:element");
          temp2.setAttribute("name", WFSUtil.trimNS(fAttrName));

          if (fIsNullable.equals("Y"))
            temp2.setAttribute("nillable", "true");
          if (fIsMandatory.equals("N"))
            temp2.setAttribute("minOccurs", "0");
            
          temp22 =  
            (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                            "xsd:complexType");
          temp2.appendChild(temp22);

          temp23 =  
            (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
                                            "xsd:simpleContent");
          temp22.appendChild(temp23);
            
          temp24 = 
            (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema",
                                            "xsd:extension");
          if (fAttrTypeNsAlias != null)
            temp24.setAttribute("base", fAttrTypeNsAlias + ":" + fAttrTypeName);
          else
            temp24.setAttribute("base", fAttrTypeName);
          temp23.appendChild(temp24);
          
          WFSProcessor.generateFeatureTypeTagAttributeInfo(fTypeNS, 
                                                   fElementName,
                                                   fTypeNS, fAttrName, temp24, 
                                                   nsList, cache);
        }

        // Each property element is appended directly to the sequence in list order.
        sequenceElement.appendChild(temp2);
      }

      // Declare the user defined (object) types referenced by the attributes;
      // new nested types found on the way are appended to the queue.
      while (nestedJavaObjects.size() != 0) {
        // Work queue processed from the front; handlers may append newly found nested types, so
        // declarations continue until the queue is empty.
        String tagTypeName = (String)nestedJavaObjects.elementAt(0);

        // Keys already declared in this call are dropped without output.
        if (!WFSUtil.isNotIn(tagTypeName, temp)) {
          nestedJavaObjects.removeElementAt(0);
          continue;
        }

        String nsURI = CacheManager.getNsUrlSegment(tagTypeName);

        // The nested type's namespace gets an alias if it has none, so it is declared on the root
        // even though the complexType name itself is unprefixed.
        if (WFSUtil.getNSAlias(CacheManager.getNsUrlSegment(tagTypeName), nsList) == null) {
          nsList.put(WFSProcessor.generateAlias(nsList), CacheManager.getNsUrlSegment(tagTypeName));
        }

        fAttrName = cache.getNameSegment(tagTypeName);

        // GML-namespace types are dropped without a declaration and without being recorded in
        // temp.
        if (WFSProcessor.isNSGML(tagTypeName, cache)) {
          nestedJavaObjects.removeElementAt(0);
          continue;
        }

        // Collection types again produce a complexType whose sequence holds one repeating element
        // taken from the first tag entry.
        if (WFSProcessor.isCollectionType(tagTypeName, cache)) {
          XMLElement tag1 = 
            (XMLElement)doc.createElementNS
            ("http://www.w3.org/2001/XMLSchema", 
             "xsd:complexType");
          tag1.setAttribute("name", fAttrName);
          root.appendChild(tag1);

          XMLElement tag2 = 
            (XMLElement)doc.createElementNS
            ("http://www.w3.org/2001/XMLSchema",
             "xsd:sequence");
          tag1.appendChild(tag2);

          // A null tag list still leaves the named complexType with an empty sequence.
          ArrayList complexTypeTags = 
            cache.getFeatureTypeComplexTags(tagTypeName);

          if (complexTypeTags != null) {
            // A collection type only declares its first element
            Hashtable complexTypeTagInfo = (Hashtable)complexTypeTags.get(0);

            // Both the tag's namespace and its type namespace receive aliases so that setRootAttrs
            // declares them.
            String complexTypeTagNameS = (String)complexTypeTagInfo.get(CacheConstants.XML_TYPEATTRNAME);
            String complexTypeTagNsUrl = (String)complexTypeTagInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);

            if (WFSUtil.getNSAlias((String)complexTypeTagInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL), nsList) == null) {
              nsList.put(WFSProcessor.generateAlias(nsList), (String)complexTypeTagInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL));
            }

            String complexTypeTagTypeName = (String)complexTypeTagInfo.get(CacheConstants.XML_TYPEATTRTYPE);
            String complexTypeTagTypeNsUrl = (String)complexTypeTagInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);

            String complexTypeTagTypeNsAlias = WFSUtil.getNSAlias((String)complexTypeTagInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL), nsList); 

            if (complexTypeTagTypeNsAlias == null) {
              complexTypeTagTypeNsAlias = WFSProcessor.generateAlias(nsList);  
              nsList.put(complexTypeTagTypeNsAlias, (String)complexTypeTagInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL));
            }

            String complexTypeDataTypeTagName = (String)complexTypeTagInfo.get(CacheConstants.DB_ATTRTYPE);

            if (complexTypeDataTypeTagName.toUpperCase().indexOf(".XMLTYPE") > -1 &&
                WFSUtil.isNotIn(complexTypeTagTypeNsUrl + CacheConstants.NS_SEP + complexTypeTagTypeName, temp))
              nestedXMLObjects.add(complexTypeTagTypeNsUrl + CacheConstants.NS_SEP + complexTypeTagTypeName);
            else
              if (WFSUtil.isUserDefinedType(complexTypeDataTypeTagName) &&
                  WFSUtil.isNotIn(complexTypeTagTypeNsUrl + CacheConstants.NS_SEP + complexTypeTagTypeName, temp))
                nestedJavaObjects.add(complexTypeTagTypeNsUrl + CacheConstants.NS_SEP + complexTypeTagTypeName);

            // DATALENGTH and ARRAYLENGTH must be present in the tag entry, since they are unboxed
            // without a null check.
            int complexTypeTagDataLength = ((Integer)complexTypeTagInfo.get(CacheConstants.DATALENGTH)).intValue();
            int complexTypeTagArrayLength = ((Integer)complexTypeTagInfo.get(CacheConstants.ARRAYLENGTH)).intValue();

            String complexTypeTagIsNullable = (String)complexTypeTagInfo.get(CacheConstants.ISNULLABLE);

            // The size-restriction decision uses the same WFSProcessor rule as the request-based
            // builder.
            boolean isSizeRestrictionNeeded =
              WFSProcessor.computeIsSizeRestrictionNeeded(complexTypeTagDataLength);

            // Cached tag attributes are looked up under the parent type key, FIELD_SEP, and the
            // tag's namespace and name joined by NS_SEP.
            ArrayList cachedTagAttrs = GetFeatureProcess.findComplexTypePropertyAttrs(tagTypeName + CacheConstants.FIELD_SEP + complexTypeTagNsUrl + CacheConstants.NS_SEP + complexTypeTagNameS, cache); 

            if (cachedTagAttrs != null && cachedTagAttrs.size() > 0) {
              XMLElement tag3 = 
                (XMLElement)doc.createElementNS
                ("http://www.w3.org/2001/XMLSchema",
                 "xsd:element");
              tag2.appendChild(tag3);

              tag3.setAttribute("name", complexTypeTagNameS);			

              if(complexTypeTagIsNullable.equals("Y"))
                tag3.setAttribute("nillable", "true");

              // -1 means no fixed array length and gives maxOccurs="unbounded"; a length such as 5
              // gives maxOccurs="5".
              if (complexTypeTagArrayLength > -1) // For length of arrays if any.
                tag3.setAttribute("maxOccurs",complexTypeTagArrayLength + "");
              else
                tag3.setAttribute("maxOccurs", "unbounded");

              XMLElement tag4 = 
                (XMLElement)doc.createElementNS
                ("http://www.w3.org/2001/XMLSchema", 
                 "xsd:complexType");
              tag3.appendChild(tag4);	

              XMLElement tag5 =  
                (XMLElement)doc.createElementNS
                ("http://www.w3.org/2001/XMLSchema", 
                 "xsd:simpleContent");
              tag4.appendChild(tag5);

              XMLElement tag6 = 
                (XMLElement)doc.createElementNS
                ("http://www.w3.org/2001/XMLSchema",
                 "xsd:extension");

              if (complexTypeTagTypeNsAlias != null)
                tag6.setAttribute("base", complexTypeTagTypeNsAlias + ":" + complexTypeTagTypeName);
              else
                tag6.setAttribute("base", complexTypeTagTypeName);

              tag5.appendChild(tag6);

              WFSProcessor.generateComplexTypeTagAttributeInfo(nsURI, 
                                                   fAttrName, complexTypeTagNsUrl,
                                                   complexTypeTagNameS,
                                                   tag6, nsList, 
                                                   cache);				
            }
            else {
              XMLElement tag3 =
                (XMLElement)doc.createElementNS
                ("http://www.w3.org/2001/XMLSchema", 
                 "xsd:element");
              tag2.appendChild(tag3);

              // Without cached attributes the element either names its type or restricts it with
              // maxLength, keeping the same maxOccurs rule.
              if (!isSizeRestrictionNeeded) {
                tag3.setAttribute("name", complexTypeTagNameS);			
                if (complexTypeTagTypeNsAlias != null)
                  tag3.setAttribute("type", complexTypeTagTypeNsAlias + ":" + complexTypeTagTypeName);
                else
                  tag3.setAttribute("type", complexTypeTagTypeName);
                if(complexTypeTagIsNullable.equals("Y"))
                  tag3.setAttribute("nillable", "true");

                if (complexTypeTagArrayLength > -1) // For length of arrays if any.
                  tag3.setAttribute("maxOccurs", complexTypeTagArrayLength + "");
                else
                  tag3.setAttribute("maxOccurs", "unbounded");
              }
              else {
                tag3.setAttribute("name", complexTypeTagNameS);

                if(complexTypeTagIsNullable.equals("Y"))
                  tag3.setAttribute("nillable", "true");

                XMLElement tag4 = 
                  (XMLElement)doc.createElementNS
                  ("http://www.w3.org/2001/XMLSchema", 
                   "xsd:simpleType");
                tag3.appendChild(tag4);	

                XMLElement tag5 =  
                  (XMLElement)doc.createElementNS
                  ("http://www.w3.org/2001/XMLSchema", 
                   "xsd:restriction");
                tag4.appendChild(tag5);

                if (complexTypeTagTypeNsAlias != null)
                  tag5.setAttribute("base", complexTypeTagTypeNsAlias + ":" + complexTypeTagTypeName);
                else 
                  tag5.setAttribute("base", complexTypeTagTypeName);

                XMLElement tag6 = 
                  (XMLElement)doc.createElementNS
                  ("http://www.w3.org/2001/XMLSchema",
                   "xsd:maxLength");
                tag5.appendChild(tag6);
                tag6.setAttribute("value", "" + complexTypeTagDataLength);

                if (complexTypeTagArrayLength > -1) // For length of arrays if any.
                  tag3.setAttribute("maxOccurs", complexTypeTagArrayLength + "");
                else
                  tag3.setAttribute("maxOccurs", "unbounded");
              }
            }
          }

          // The type is recorded after its first tag has been classified, so a collection of
          // itself is skipped when dequeued again.
          temp.put(tagTypeName.trim(), "1");
          nestedJavaObjects.removeElementAt(0);
          continue;
        }

        // Non-collection object types declare every tag entry once each, with no maxOccurs.
        ArrayList complexTypeTags = 
          cache.getFeatureTypeComplexTags(tagTypeName);

        XMLElement tag1 = 
          (XMLElement)doc.createElementNS
          ("http://www.w3.org/2001/XMLSchema", 
           "xsd:complexType");
        tag1.setAttribute("name", fAttrName);
        root.appendChild(tag1);

        XMLElement tag2 = 
          (XMLElement)doc.createElementNS
          ("http://www.w3.org/2001/XMLSchema",
           "xsd:sequence");
        tag1.appendChild(tag2);

        // The object type's attributes are appended to its complexType after the sequence.
        WFSProcessor.generateComplexTypeAttributeInfo(nsURI, fAttrName, tag1, nsList, cache);

        if(complexTypeTags != null) {

          // Each tag entry registers aliases for its name and type namespaces before its element
          // is built.
          for(int j2 = 0; j2 < complexTypeTags.size(); j2++) {
            Hashtable complexTypeTagInfo = (Hashtable)complexTypeTags.get(j2);

            String complexTypeTagNameS = (String)complexTypeTagInfo.get(CacheConstants.XML_TYPEATTRNAME);

            String complexTypeTagNsUrl = (String)complexTypeTagInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);

            // The tag namespace alias is not used in the element name; it is registered only so
            // that the namespace is declared on the root.
            String complexTypeTagNsAlias = WFSUtil.getNSAlias((String)complexTypeTagInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL), nsList); 

            if (complexTypeTagNsAlias == null) {
              complexTypeTagNsAlias = WFSProcessor.generateAlias(nsList);
              nsList.put(complexTypeTagNsAlias, (String)complexTypeTagInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL));
            }

            String complexTypeTagTypeName = (String)complexTypeTagInfo.get(CacheConstants.XML_TYPEATTRTYPE);
            String complexTypeTagTypeNsUrl = (String)complexTypeTagInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);

            String complexTypeTagTypeNsAlias = WFSUtil.getNSAlias((String)complexTypeTagInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL), nsList); 

            if (complexTypeTagTypeNsAlias == null) {
              complexTypeTagTypeNsAlias = WFSProcessor.generateAlias(nsList);  
              nsList.put(complexTypeTagTypeNsAlias, (String)complexTypeTagInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL));
            }

            String complexTypeDataTypeTagName = (String)complexTypeTagInfo.get(CacheConstants.DB_ATTRTYPE);

            if (complexTypeDataTypeTagName.toUpperCase().indexOf(".XMLTYPE") > -1 &&
                WFSUtil.isNotIn(complexTypeTagTypeNsUrl + CacheConstants.NS_SEP + complexTypeTagTypeName, temp))
              nestedXMLObjects.add(complexTypeTagTypeNsUrl + CacheConstants.NS_SEP + complexTypeTagTypeName);
            else
              if (WFSUtil.isUserDefinedType(complexTypeDataTypeTagName) &&
                  WFSUtil.isNotIn(complexTypeTagTypeNsUrl + CacheConstants.NS_SEP + complexTypeTagTypeName, temp))
                nestedJavaObjects.add(complexTypeTagTypeNsUrl + CacheConstants.NS_SEP + complexTypeTagTypeName);

            int complexTypeTagDataLength = ((Integer)complexTypeTagInfo.get(CacheConstants.DATALENGTH)).intValue();
            logger.finest(" CacheConstants.DATALENGTH  : " + complexTypeTagDataLength);

            String complexTypeTagIsNullable = (String)complexTypeTagInfo.get(CacheConstants.ISNULLABLE);

            boolean isSizeRestrictionNeeded =
              WFSProcessor.computeIsSizeRestrictionNeeded(complexTypeTagDataLength);

            // Cached tag attributes decide between the simpleContent extension form and a plain or
            // length-restricted element.
            ArrayList cachedTagAttrs = GetFeatureProcess.findComplexTypePropertyAttrs(tagTypeName + CacheConstants.FIELD_SEP + complexTypeTagNsUrl + CacheConstants.NS_SEP + complexTypeTagNameS, cache); 

            if (cachedTagAttrs != null && cachedTagAttrs.size() > 0) {
              XMLElement tag3 = 
                (XMLElement)doc.createElementNS
                ("http://www.w3.org/2001/XMLSchema",
                 "xsd:element");
              tag2.appendChild(tag3);

              tag3.setAttribute("name", complexTypeTagNameS);			

              if(complexTypeTagIsNullable.equals("Y"))
                tag3.setAttribute("nillable", "true");

              XMLElement tag4 = 
                (XMLElement)doc.createElementNS
                ("http://www.w3.org/2001/XMLSchema", 
                 "xsd:complexType");
              tag3.appendChild(tag4);	

              XMLElement tag5 =  
                (XMLElement)doc.createElementNS
                ("http://www.w3.org/2001/XMLSchema", 
                 "xsd:simpleContent");
              tag4.appendChild(tag5);

              XMLElement tag6 = 
                (XMLElement)doc.createElementNS
                ("http://www.w3.org/2001/XMLSchema",
                 "xsd:extension");

              if (complexTypeTagTypeNsAlias != null)
                tag6.setAttribute("base", complexTypeTagTypeNsAlias + ":" + complexTypeTagTypeName);
              else
                tag6.setAttribute("base", complexTypeTagTypeName);

              tag5.appendChild(tag6);

              WFSProcessor.generateComplexTypeTagAttributeInfo(nsURI, 
                                                   fAttrName, complexTypeTagNsUrl,
                                                   complexTypeTagNameS,
                                                   tag6, nsList, 
                                                   cache);				
            }
            else {
              XMLElement tag3 =
                (XMLElement)doc.createElementNS
                ("http://www.w3.org/2001/XMLSchema", 
                 "xsd:element");
              tag2.appendChild(tag3);

              // These elements occur once each, so no maxOccurs is written in either form.
              if (!isSizeRestrictionNeeded) {
                tag3.setAttribute("name", complexTypeTagNameS);			
                if (complexTypeTagTypeNsAlias != null)
                  tag3.setAttribute("type", complexTypeTagTypeNsAlias + ":" + complexTypeTagTypeName);
                else
                  tag3.setAttribute("type", complexTypeTagTypeName);
                if(complexTypeTagIsNullable.equals("Y"))
                  tag3.setAttribute("nillable", "true");
              }
              else {
                tag3.setAttribute("name", complexTypeTagNameS);

                if(complexTypeTagIsNullable.equals("Y"))
                  tag3.setAttribute("nillable", "true");

                XMLElement tag4 = 
                  (XMLElement)doc.createElementNS
                  ("http://www.w3.org/2001/XMLSchema", 
                   "xsd:simpleType");
                tag3.appendChild(tag4);	

                XMLElement tag5 =  
                  (XMLElement)doc.createElementNS
                  ("http://www.w3.org/2001/XMLSchema", 
                   "xsd:restriction");
                tag4.appendChild(tag5);

                if (complexTypeTagTypeNsAlias != null)
                  tag5.setAttribute("base", complexTypeTagTypeNsAlias + ":" + complexTypeTagTypeName);
                else 
                  tag5.setAttribute("base", complexTypeTagTypeName);

                XMLElement tag6 = 
                  (XMLElement)doc.createElementNS
                  ("http://www.w3.org/2001/XMLSchema",
                   "xsd:maxLength");
                tag5.appendChild(tag6);
                tag6.setAttribute("value", "" + complexTypeTagDataLength);
              }
            }
          }
        }

        // Recording the type after its tags were classified stops a self-referencing type from
        // being declared twice.
        temp.put(tagTypeName.trim(), "1");
        nestedJavaObjects.removeElementAt(0);
      }

      // Include the schemas of the referenced XMLType columns.
      while (nestedXMLObjects.size() != 0) {
        // XMLType columns are linked by include, one per distinct type key.
        String tagTypeName = (String)nestedXMLObjects.elementAt(0);

        String xmlNsUrl = CacheManager.getNsUrlSegment(tagTypeName);

        if (!WFSUtil.isNotIn(tagTypeName, temp)) {
          nestedXMLObjects.removeElementAt(0);
          continue;
        }

        // The wrapper id comes from the database through conn, using ftId, which can be -1 if the
        // type name was not in the id map.
        String xmlTypeId2 = WFSProcessor.getSrcXMLDocInfo(conn, ftId, tagTypeName, cache);

        // The include carries the namespace as an attribute; its schemaLocation is baseURI
        // followed by "?xmlTypeWrapperId=" and the id.
        XMLElement imports2=(XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema","xsd:include");
        imports2.setAttribute("namespace", xmlNsUrl);
        imports2.setAttribute("schemaLocation", baseURI + "?xmlTypeWrapperId=" + xmlTypeId2);

        root.appendChild(imports2);

        // Recording the key stops a second column of the same XMLType from adding another include.
        temp.put(tagTypeName.trim(), "1");
        nestedXMLObjects.removeElementAt(0);
      }

      // Namespace declarations are written only now, after every alias has been generated, so the
      // root declares each prefix used anywhere in the document.
      WFSProcessor.setRootAttrs(root, nsList);
      // Attaching the root last means an exception anywhere above leaves no half-built document
      // for the caller.
      doc.appendChild(root);
    }

    catch (Exception e) {
      // The failure is logged and passed on unchanged, so callers see the original exception type.
      logger.fatal(e);
      throw e;
    }

    // The document is returned only when it was built completely, with its root attached.
    return doc;
  }


  /**
   * Adds one xsd:attribute per feature-level attribute recorded in the cache, and for a feature
   * type with a compound key that is not document-based adds an optional string id attribute,
   * named fid for version 1.0.0 and gml:id otherwise.
   */
  protected static void generateFeatureTypeAttributeInfo(Node typeNameNode, 
                                                         String featureTypeNS,
                                                         String featureTypeName,
                                                         XMLElement complexTypeRestrictionElement,
                                                         ArrayList nsList, 
                                                         WFSRequest wfsRequest) {

    // New nodes are created in the owner document of the target element, because DOM appendChild
    // rejects nodes that belong to another document.
    XMLDocument doc =  (XMLDocument)complexTypeRestrictionElement.getOwnerDocument();

    // The attribute list is keyed by namespace and type name, as the property lists are.
    ArrayList alist = (ArrayList)wfsRequest.getCacheManager().getFeatureTypeAttrs().get(featureTypeNS + CacheConstants.NS_SEP + featureTypeName);

    Hashtable featureAttrInfo;
    String attrName;
    String attrTypeName;
    String attrTypeNsAlias;
    
    // A null list adds no attributes, but the compound-key id attribute below is still considered.
    if (alist != null) {
      for(int i = 0; i < alist.size(); i++) {
        featureAttrInfo = (Hashtable)alist.get(i);
        
        attrName = (String)featureAttrInfo.get(CacheConstants.ATTRNAME);
        
        attrTypeName = (String)featureAttrInfo.get(CacheConstants.ATTRTYPE);

        // When no alias is found for the attribute type namespace, the type is written unprefixed.
        attrTypeNsAlias = WFSUtil.getNSAlias
          ((String)featureAttrInfo.get(CacheConstants.ATTRTYPENSURL), nsList, 
           wfsRequest, typeNameNode); 


        XMLElement temp2 =(XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:attribute");
        temp2.setAttribute("name", attrName);
        
        if (attrTypeNsAlias != null) 
          temp2.setAttribute("type", attrTypeNsAlias + ":" + attrTypeName);  
        else
          temp2.setAttribute("type", attrTypeName);
        
        complexTypeRestrictionElement.appendChild(temp2);
      }
    }

    // The id attribute is added only when both conditions hold: the type has a compound key and it
    // is not based on an XML document column.
    if (WFSProcessor.hasCompoundKey(featureTypeNS + CacheConstants.NS_SEP + featureTypeName, wfsRequest.getCacheManager()) &&
        !wfsRequest.getCacheManager().isDocBasedFeatureType(featureTypeNS + CacheConstants.NS_SEP + featureTypeName)) {
      XMLElement temp2 =(XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:attribute");
      
      // The comparison ignores case, so "1.0.0" in any letter case selects fid and any other
      // version selects gml:id.
      if (wfsRequest.getVersion().equalsIgnoreCase("1.0.0"))
        temp2.setAttribute("name", "fid");
      else
        temp2.setAttribute("name", "gml:id");
      
      // The id attribute is always an optional xsd:string, whatever the key columns are.
      temp2.setAttribute("type", "xsd:string");
      temp2.setAttribute("use", "optional");
      complexTypeRestrictionElement.appendChild(temp2);
    }
  }

  /**
   * Same attribute generation as the request-based overload, but aliases come from the local
   * prefix table, which gains a generated alias for any attribute type namespace it lacks.
   */
  protected static void generateFeatureTypeAttributeInfo(String featureTypeNS,
                                                         String featureTypeName,
                                                         XMLElement complexTypeRestrictionElement,
                                                         Hashtable nsList, 
                                                         CacheManager cache, String version) {

    // Nodes are created in the target element's own document so they can be appended to it.
    XMLDocument doc =  (XMLDocument)complexTypeRestrictionElement.getOwnerDocument();

    // Attributes are read directly from the cache instead of going through a request.
    ArrayList alist = (ArrayList)cache.getFeatureTypeAttrs().get(featureTypeNS + CacheConstants.NS_SEP + featureTypeName);

    Hashtable featureAttrInfo;
    String attrName;
    String attrTypeName;
    String attrTypeNsAlias;
    
    if (alist != null) {
      for(int i = 0; i < alist.size(); i++) {
        featureAttrInfo = (Hashtable)alist.get(i);
        
        attrName = (String)featureAttrInfo.get(CacheConstants.ATTRNAME);
        
        attrTypeName = (String)featureAttrInfo.get(CacheConstants.ATTRTYPE);

        // This lookup uses the prefix table only, with no request node context.
        attrTypeNsAlias = WFSUtil.getNSAlias
          ((String)featureAttrInfo.get(CacheConstants.ATTRTYPENSURL), nsList); 
      
        // The generated alias is registered at once, so later lookups reuse it and setRootAttrs
        // declares it on the root.
        if (attrTypeNsAlias == null) { // Generate a new alias for the type namespace
          attrTypeNsAlias = WFSProcessor.generateAlias(nsList);
          nsList.put(attrTypeNsAlias, (String)featureAttrInfo.get(CacheConstants.ATTRTYPENSURL));
        }


        XMLElement temp2 =(XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:attribute");
        temp2.setAttribute("name", attrName);
        
        if (attrTypeNsAlias != null) 
          temp2.setAttribute("type", attrTypeNsAlias + ":" + attrTypeName);  
        else
          temp2.setAttribute("type", attrTypeName);
        
        complexTypeRestrictionElement.appendChild(temp2);
      }
    }

    // Same compound-key rule as the request-based overload, read from the given cache.
    if (WFSProcessor.hasCompoundKey(featureTypeNS + CacheConstants.NS_SEP + featureTypeName, cache) &&
        !cache.isDocBasedFeatureType(featureTypeNS + CacheConstants.NS_SEP + featureTypeName)) {
      XMLElement temp2 =(XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:attribute");

      // The version string is passed in by the caller here instead of being taken from a request,
      // and is compared ignoring case.
      if (version.equalsIgnoreCase("1.0.0"))
        temp2.setAttribute("name", "fid");
      else
        temp2.setAttribute("name", "gml:id");

      temp2.setAttribute("type", "xsd:string");
      temp2.setAttribute("use", "optional");
      complexTypeRestrictionElement.appendChild(temp2);
    }
  }
}
