package oracle.spatial.wfs;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.ows.Srs;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLElement;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static entry point that turns a parsed WFS XML request into the matching request object on
 * WFSRequest. It fills WFSResult directly for transactions that end early.
 */
public class WFSProcessor {
  static Logger logger = Logger.getLogger("oracle.spatial.wfs.WFSProcessor");

  /**
   * This method reads a Parsed XML document that is passed to it 
   * in the form of an XMLElement and analyzes the elements and
   * attributes of the document.  
   *
   * @param xmlRoot  Parsed XML document
   * @param cm  CacheManager instance
   * @param con  Database connection
   * @param req  WFSRequest Java object
   * @param res  WFSResult Java object
   */
  public static void processInput(XMLElement xmlRoot, CacheManager cm, 
                           Connection con, WFSRequest req, 
                           WFSResult res) throws WFSException
  {

    // This is set before the null check and before any parsing, because update and delete
    // type-name resolution reads the cache manager back from req.
    req.setCacheManager(cm);

    try 
    {

    String version = null;
    ArrayList aVersions = null;
    String service = null;
    String updatesequence = null;
    ArrayList sections = null;
    String wfsPrefix = "";
    String gmlPrefix = "";
    String ogcPrefix = "";
    ArrayList nsList = null;

    // A null root returns without error, and req has only its cache manager set.
    if (xmlRoot == null)
      return;

    // The selectNodes expressions below use the literal prefix "wfs" resolved through this
    // element, not the prefix the document declares.
    XMLElement resolver = getNSResolver();   // used in selectNodes method

    ArrayList aRootAttrs = GetCapabilitiesRequest.processRootAttrs(xmlRoot); 
    aVersions = GetCapabilitiesRequest.getAcceptVersions(xmlRoot);

    // Filled once from the root and handed to whichever request object is built, so nested
    // elements resolve against the root's declarations.
    Hashtable scopedNSList = new Hashtable();

    // extract all NS definitions local to the root elem
    extractNS(xmlRoot, scopedNSList, req);

    version = getVersion(aRootAttrs);

    req.setVersion(version);
    req.setBindingType((short) 3);

    // Unsupported root names are rejected before service, sections or any request object are
    // processed.
    if ( !isOperationSupported(xmlRoot))
    {
      throwWFSException(xmlRoot.getLocalName(), "WFS-1053", null);
    }

    service = getService(aRootAttrs);
    // Defaulting here means only an explicit service other than "WFS" fails the check at the end.
    if ((service == null) || service.equalsIgnoreCase(""))
    {
      service = "WFS";
    }

    updatesequence = getUpdatesequence(aRootAttrs);

    sections = getSections(aRootAttrs);

    req.setUpdatesequence(updatesequence);
    req.setSections(sections);

    logger.finest("Printing root Attrs"); printArrayList(aRootAttrs);

    // get all the defined namespace aliases 

    wfsPrefix = WFSUtil.getWFSAlias(aRootAttrs);
    gmlPrefix = WFSUtil.getGMLAlias(aRootAttrs);
    ogcPrefix = WFSUtil.getOGCAlias(aRootAttrs);

    logger.finest("wfs alias : " + wfsPrefix);
    logger.finest("gml alias : " + gmlPrefix);
    logger.finest("ogc alias : " + ogcPrefix);

    nsList = populateNameSpaceDefnList(aRootAttrs); 

    logger.finest("Printing nsList"); printArrayList(nsList);

    // GetFeature and GetFeatureWithLock share the else branch. A root name that none of the
    // branches match leaves req without a request object.
    if ( !(xmlRoot.getLocalName().equals(WFSConstants.GETFEATURE_TAG) ||
              xmlRoot.getLocalName().equals(WFSConstants.GETFEATUREWITHLOCK_TAG))) 
    { 
   
      if ( xmlRoot.getLocalName().equals("DescribeFeatureType"))
      {
        // These type codes (4, 3, 5, 6, 1, 2) are what the version defaults at the end of the try
        // switch on.
        req.setType(4);
      
        DescribeFeatureRequest drq = new DescribeFeatureRequest();

        drq.setNSList(nsList);

        drq.setScopedNSList(scopedNSList);

        // drq is attached to req before population, so req already refers to it while
        // populateDescribeFeatureAttributes runs.
        req.setRequest(drq);

        DescribeFeatureRequest.populateDescribeFeatureAttributes(aRootAttrs, drq, req);

        String tempVer = drq.version;

        // The default is written to drq, req and tempVer, because tempVer selects the SQL form
        // below. The version block at the end of the try may set req's version again.
        if ((tempVer == null) || (tempVer.equals("")))
        {
          drq.setVersion("1.1.0");
          req.setVersion("1.1.0");
          tempVer = "1.1.0";
        }

        // selectNodes takes the wfs:TypeName expression returns a nodelist
        // which contains all the wfs:TypeName nodes
        NodeList wfsTypeNameList = xmlRoot.selectNodes(
             "wfs" + CacheConstants.COLON + WFSConstants.TYPENAME_TAG, resolver); 


        // if wfsTypeNameList.getLength() returns 0 then wfs:TypeNames 
        // is an optional attribute
        // and nothing was specified. So a list of all the registered 
        // featureTypes would be returned 
        if ((wfsTypeNameList == null) || (wfsTypeNameList.getLength() == 0))
        {
          OraclePreparedStatement ps = null;
          ResultSet rs = null;
          String cmd = null;

          try
          {
            // connect to db and get the full list of registered 
            // featuretypes
            if (tempVer.equalsIgnoreCase("1.0.0")) 
            {
            cmd = " select t.NAMESPACEURL, " +
            "t.FEATUREDESC.extract('/wfs:FeatureType/wfs:Name/text()', " + 
            "'xmlns:wfs=\"http://www.opengis.net/wfs\"').getStringVal() " +
            "from MDSYS.WFS_FeatureType$ t " + 
            " where t.WFS_VERSION=?"; 
            }
            else {
            // 1.1.0
            cmd = "select t.NAMESPACEURL, " + 
            "XMLCast(XMLQuery('declare namespace wfs=\"http://www.opengis.net/wfs\"; " + 
            "for $i in /wfs:FeatureType return $i/wfs:Name/text()' PASSING t.FEATUREDESC RETURNING CONTENT)as VARCHAR2(4000)) from MDSYS.WFS_FeatureType$ t " + " where t.WFS_VERSION=?";
            }

              ps = (OraclePreparedStatement) con.prepareStatement(cmd);
              ps.setString(1, tempVer);

              logger.finest("DB Command: "+cmd);

              rs = ps.executeQuery();

              ArrayList tempList = new ArrayList();
              ArrayList t2List = new ArrayList();
              ArrayList t3List = new ArrayList();

              // now populate the arraylist with the nsurl+":"+typeName
              while (rs.next())
              {
                // Each entry takes the form namespace URL + NS_SEP + name with its prefix trimmed.
                // t2List keeps each namespace URL once, in first-seen order.
                tempList.add(rs.getString(1)+CacheConstants.NS_SEP+WFSUtil.trimNS(rs.getString(2)));
                t3List.add(null);
              
                if (WFSUtil.isNotIn(rs.getString(1),t2List))
                {
                  t2List.add(rs.getString(1));
                }
              }

             drq.setTypeNames(tempList); 
             drq.setTargetNsList(t2List);

            }
            finally
            {
              // release the result set and statement, then the cached WLS statement
              if(rs != null) rs.close();
              if(ps != null) ps.close();
              // This runs in finally so the statement is cleared even when the query fails. The
              // result set is closed before its statement.
              WFSUtil.clearPreparedCallableStatementsfromWLS(con, cmd, true);
            }
         }
        else // parse for the given set of typeNames 
        {

          // we cannot simply use wfsTypeNameList.item(0) to get the TypeName
          // nodes as there might be other nodes, so iterate over the list
          // and pick up all the TypeName nodes and use them to construct the
          // DescribeFeatureRequest object.
          ArrayList typeNameNodeList = new ArrayList(); 
          for (int i=0; i<wfsTypeNameList.getLength(); i++)
          { 
            Node pNode = wfsTypeNameList.item(i);
            NodeList cNodeList = pNode.getChildNodes();
            for (int j=0; j<cNodeList.getLength(); j++)
            {
              Node cNode = cNodeList.item(j);

              // Only non-ignorable text children are qualified. pNode is added once per such
              // child, so a TypeName split into several text nodes appears more than once.
              if  (!canIgnoreNode(cNode) 
                   && (cNode.getNodeType() == Node.TEXT_NODE))
              {
                // pass the node whose value needs to be appended along with
                // the NS definition in the nsList. 
                String requiredTypeName = 
                  getFullyQualifiedTypeName(cNode.getNodeValue().trim(), 
                                            nsList, req, cNode.getParentNode()); 
                drq.addTypeName(requiredTypeName, cm);  // side-effect

                typeNameNodeList.add(pNode);
              }
            }
          } // end of for

          drq.setTypeNameNodes(typeNameNodeList);
        }// end wfsTypeNameList not null

      } // drq
      else if ( xmlRoot.getLocalName().equals("GetCapabilities"))
      {
        req.setType(3);
      
        GetCapabilitiesRequest crq = new GetCapabilitiesRequest();

        crq.setNSList(nsList);

        crq.setScopedNSList(scopedNSList);

        // Only GetCapabilities receives the AcceptVersions list.
        GetCapabilitiesRequest.
            populateGetCapabilitiesAttributes(aRootAttrs, aVersions, crq);

        req.setRequest(crq);

      }
      else if ( xmlRoot.getLocalName().equals("LockFeature"))
      {
        req.setType(5);
      
        logger.finest("Inside LockFeature");

        LockFeatureRequest lrq = new LockFeatureRequest();

        lrq.setNSList(nsList);

        lrq.setScopedNSList(scopedNSList);

        lrq.setRootAttrs(aRootAttrs);

        req.setRequest(lrq);

        populateLockFeatureAttributes(aRootAttrs, lrq);

        logger.finest(WFSConstants.PATH_SEP + wfsPrefix + CacheConstants.COLON 
                 + WFSConstants.LOCKFEATURE_TAG 
                 + WFSConstants.PATH_SEP + wfsPrefix + CacheConstants.COLON  + WFSConstants.LOCK_TAG);

        // selectNodes takes the wfs:Lock expression returns a nodelist
        // which contains all the wfs:Lock nodes
        NodeList wfsLockList = xmlRoot.selectNodes("wfs" + CacheConstants.COLON + WFSConstants.LOCK_TAG, resolver);

        logger.finest("Lock size: " + wfsLockList.getLength() );

        // we cannot simply use wfsLockList.item(0) to get the Lock
        // nodes as there might be other nodes, so iterate over the list
        // and pick up all the Lock nodes and use them to construct the
        // LockFeatureRequest object.
        for (int i=0; i<wfsLockList.getLength(); i++)
        { 
          Lock lock = new Lock();
          Node pNode = wfsLockList.item(i);

          // populate the lock object with this information
          populateLock(lock, pNode, aRootAttrs, nsList, req);
 
          // (side-effect) add the new Lock object
          lrq.addLock(lock);

        }// end of for

      }
      else if ( xmlRoot.getLocalName().equals("Transaction"))
      {
        req.setType(6);
      
        TransactionRequest trq = new TransactionRequest();

        // trq is attached to req before parsing, so a failure part way leaves req holding the
        // partly built transaction.
        req.setRequest(trq);

        trq.setNSList(nsList);

        trq.setScopedNSList(scopedNSList);

        trq.setRootAttrs(aRootAttrs);

        populateTransactionAttributes(aRootAttrs, trq);

        NodeList tChildrenList = xmlRoot.getChildNodes();          

        // opCount counts operation elements. The per-kind counters follow the rules noted at each
        // increment.
        int opCount = 0;
        int opInsertCount = 0;
        int opUpdateCount = 0;
        int opDeleteCount = 0;
        int opNativeCount = 0;
        int opOtherCount = 0;

        for (int i=0; i<tChildrenList.getLength(); i++)
        { 
          Node tNode = tChildrenList.item(i);

          if ( canIgnoreNode(tNode) )
            continue;

          if ( tNode.getLocalName().equals("LockId")) // processing LockId
          {
            NodeList opList = tNode.getChildNodes();          

            String lockId = null;
            for (int j=0; j<opList.getLength(); j++)
            { 
              Node opNode = opList.item(j);

              if ( ! canIgnoreNode(opNode) )
              {
                // The value of the last non-ignorable child is what remains in trq after this
                // loop.
                lockId = opList.item(j).getNodeValue();
              }

              // set the LockId value in trq
              trq.setLockId(lockId);
            }
          }
          else
            if ( tNode.getLocalName().equals("Insert"))
            {
        
            opCount++;

            InsertRequest ireq = new InsertRequest();

            // get all attributes first

            NamedNodeMap nnpList = tNode.getAttributes();

            for (int j=0; j<nnpList.getLength(); j++)
            {
              Node pNode = nnpList.item(j);

              if (pNode.getNodeName().equals("handle"))
              {
                ireq.setHandle(pNode.getNodeValue());
              }

              if (pNode.getNodeName().equals("srsName"))
              {
                ireq.setSRSName(pNode.getNodeValue());
              }
            }

            printArrayList(nsList);
       
            // now the child nodes
            if (isFeatureMembersList(tNode, nsList, req)) // featureMembers, featureMember
            {
              ireq.setInsertContentType(WFSConstants.GML_FEATURE);

              NodeList ilist = tNode.getChildNodes();          

              for (int j=0; j<ilist.getLength(); j++)
              { 
                Node iNode = ilist.item(j);
                if ( ! canIgnoreNode(iNode) )
                {
                  ireq.addContent(ilist.item(j));
                  // opInsertCount counts features, not Insert elements. For example, an Insert
                  // with three feature members followed by an Update gives opCount 2,
                  // opInsertCount 3 and opUpdateCount 1.
                  opInsertCount++;
                }

              } // end for

            }
            else // wfs:FeatureCollection
              if (isWfsFeatureCollection(tNode, nsList, req))
            {
              ireq.setInsertContentType(WFSConstants.WFS_FEATURECOLLECTION);

              NodeList ilist = tNode.getChildNodes();          

              int fCol = 0;
              // if the no. of featureCollection is >1 throw exception
              for (int j=0; j<ilist.getLength(); j++)
              { 
                Node iNode = ilist.item(j);
                if ( ! canIgnoreNode(iNode) )
                {
                  // The count is checked before addContent, so a second collection is never added
                  // before WFS-1009 is raised.
                  if ((++fCol) > 1) // exception
                  {
                    throwWFSException(req, "WFS-1009", null);
                  }
                  ireq.addContent(ilist.item(j)); 
                  opInsertCount++;
                }
              }
            }// end isWfsFeatureCollection
            else // anything other than featureMembers, featureMember, FeatureCollection
            {
              // -1 marks content that is neither feature members nor a FeatureCollection. No
              // content is added, but the operation still counts as one insert.
              ireq.setInsertContentType(-1);
              opInsertCount++;
            }

            // now set/add the InsertRequest object
            trq.addInsertOperation(ireq);

          }
          else // start of update element processing
          if ( tNode.getLocalName().equals("Update"))
          {
            opCount++;
            opUpdateCount++;

            UpdateRequest ureq = new UpdateRequest();

            // get all attributes first

            NamedNodeMap nnpList = tNode.getAttributes();

            for (int j=0; j<nnpList.getLength(); j++)
            {
              Node pNode = nnpList.item(j);

              if (pNode.getNodeName().equals("handle"))
              {
                ureq.setHandle(pNode.getNodeValue());
              }

              if (pNode.getNodeName().equals("typeName"))
              {
                 // a single, simple type
                 if (isSingleType(pNode.getNodeValue()))
                 {
                   String typeNameNSUrl = getFullyQualifiedTypeName(pNode.getNodeValue(), nsList, req, tNode);

                   String tempNs = CacheManager.getNsUrlSegment(typeNameNSUrl);

                   ureq.setTypeName(req.getCacheManager().getNameSegment(typeNameNSUrl));
                   ureq.setTypeNameNSURL(tempNs);
                 }
                 else //spaceseparated list
                 {
                   String attrValue = pNode.getNodeValue();
                   StringTokenizer st = new StringTokenizer(attrValue," ");
                   while (st.hasMoreTokens()) 
                   {         
                     String temp = st.nextToken();
                     String typeNameNSUrl = getFullyQualifiedTypeName(temp, nsList, req, tNode);
                     String tempNs = CacheManager.getNsUrlSegment(typeNameNSUrl);

                     ureq.addTypeName(req.getCacheManager().getNameSegment(typeNameNSUrl));
                     ureq.addTypeNameNSURL(tempNs);
                   }
                 }
              }

              if (pNode.getNodeName().equals("srsName"))
              {
                ureq.setSRSName(pNode.getNodeValue());
              }
            }

            NodeList propertyList = tNode.getChildNodes();          

            for (int j=0; j<propertyList.getLength(); j++)
            { 
              Node pNode = propertyList.item(j);
        
              // skip ignorable nodes
              if ( ! canIgnoreNode(pNode) )
              {
                String x = pNode.getLocalName();
                String y = pNode.getNamespaceURI();
                logger.finest(" UPDATE ChildNode NS : " + y + " ChildNode Name : " + x);

                // processing Property
                if (x.equals("Property") && 
                       y.equals(CacheConstants.WFS_URL))
                {
                  Object[] oaList = new Object[2]; // propertyName, propertyValue

                  NodeList propertyCList = pNode.getChildNodes();          

                  // lastNode and oaList[0] come from the most recent Name. A Value must follow its
                  // Name, otherwise getUpdateValNode gets a null name and node.
                  Node lastNode = null;
                  for (int k=0; k<propertyCList.getLength(); k++)
                  { 
                    Node pcNode = propertyCList.item(k);
              
                    // inner loop for Name, Value
                    // skip ignorable nodes
                    if ( ! canIgnoreNode(pcNode) )
                    {
                      String localNodeName = pcNode.getLocalName();
                      String localNodeNS = pcNode.getNamespaceURI();

                      // processing Name
                      if (localNodeName.equals("Name") && 
                       localNodeNS.equals(CacheConstants.WFS_URL))
                      { 
                        lastNode = pcNode;
                        // transform set PROPERTY NAME(Element/Attribute) to 
                        // standard format prefix:name
                        transformUpdateSetNode(pcNode, ureq.getTypeNameNSURL(), ureq.getTypeName(), req);

                        // This is read after transformUpdateSetNode, so the name recorded is the
                        // transformed prefix:name form.
                        oaList[0] = getFirstNonWSChildNode(pcNode).getNodeValue();

                        ureq.addPropertyNode(pcNode);

                        logger.finest(" PropertyName : " + oaList[0]);

                        // look for spatial collection properties,
                        // which need additional processing;
                        // the feature type is identified by
                        // TypeNameNSURL+NS_SEP+TypeName

                        if (isSpatialCollectionProperty(getFirstNonWSChildNode(pcNode), req.getCacheManager(), aRootAttrs, 
                             req.getScopedNSList(), ureq.getTypeNameNSURL()+CacheConstants.NS_SEP+ureq.getTypeName()))
                        {
                          // PARSER: PROPERTY NAME
                          processSpatialCollectionProperty(getFirstNonWSChildNode(pcNode), req, 
                             WFSConstants.UPDATE_TAG, ureq, aRootAttrs, ureq.getTypeNameNSURL()+CacheConstants.NS_SEP+ureq.getTypeName(), true);
                        }
                      }
                      // processing Value
                      else if (localNodeName.equals("Value") && 
                       localNodeNS.equals(CacheConstants.WFS_URL))
                      {

                          // PARSER: PROPERTY VALUE
                          oaList[1] = getUpdateValNode((String)oaList[0], lastNode, pcNode,
                                                  req, ureq.getTypeNameNSURL(), ureq.getTypeName());

                          if (oaList[1] != null)
                          {
                            logger.finest(" PropertyValue : " + getFirstNonWSChildNode((Node)oaList[1]).getNodeValue());

                          }
                      }

                    } // inner-for node processing ends, if any

                  } // inner for

                  // The pair is added even when Name or Value was missing, leaving that slot null.
                  // A second Name or Value in the same Property overwrites the first.
                  ureq.addProperty(oaList);
                } // processing Property
                else // processing the OGC expression filter or Filter
                if (x.equals("Filter") && 
                     y.equals(CacheConstants.OGC_URL))
                {
                  // PARSER: FILTER
                  ureq.setFilter(pNode);

                  // The single-type transform is used only when exactly one type name is set.
                  // Every other case, including no typeName attribute, goes through the multi-type
                  // variant with the parallel lists.
                  if ((ureq.getTypeName() != null) && (ureq.getTypeNames().size() == 1))
                  {
                    transformFilterProperties(WFSConstants.UPDATE_TAG, ureq, req, 
                       pNode, aRootAttrs, ureq.getTypeNameNSURL()+CacheConstants.NS_SEP+ureq.getTypeName());
                  }
                  else
                  {
                    transformFilterPropertiesMT(req, pNode, aRootAttrs, 
                      ureq.getTypeNameNSURLs(), ureq.getTypeNames());
                  }
                }

              } // node process if not ignorable
            } // outer for for every property/filter element

            // load the index info for a single feature type
            if ((ureq.getTypeName() != null) && (ureq.getTypeNames().size() == 1))
            {
              // Index info is loaded only for a single feature type, and only when none is set
              // yet, so an existing value is not replaced.
              if (ureq.getIndexInfo() == null)
              {
                ArrayList idxInfo = new ArrayList();
                loadXtIdxInfo(req.getCacheManager(), 
                     ureq.getTypeNameNSURL()+CacheConstants.NS_SEP+ureq.getTypeName(),
                      idxInfo);

                ureq.setIndexInfo(idxInfo);
              }
            }
            // now add the update operation 
            trq.addUpdateOperation(ureq);

          } // end update processing 
          else
          if ( tNode.getLocalName().equals("Delete") )
          {
            opCount++;

            opDeleteCount++;

            DeleteRequest deq = new DeleteRequest();

            // get all attributes first

            NamedNodeMap nnpList = tNode.getAttributes();

            for (int j=0; j<nnpList.getLength(); j++)
            {
              Node pNode = nnpList.item(j);

              if (pNode.getNodeName().equals("handle"))
              {
                deq.setHandle(pNode.getNodeValue());
              }

              if (pNode.getNodeName().equals("typeName"))
              {
                 if (isSingleType(pNode.getNodeValue()))
                 {
                   String typeNameNSUrl = getFullyQualifiedTypeName(pNode.getNodeValue(), nsList, req, tNode); 

                   String tempNs = CacheManager.getNsUrlSegment(typeNameNSUrl);

                   deq.setTypeName(req.getCacheManager().getNameSegment(typeNameNSUrl));
                   deq.setTypeNameNSURL(tempNs);
                 }
                 else
                 {
                   // space separated list
                   String attrValue = pNode.getNodeValue();
                   StringTokenizer st = new StringTokenizer(attrValue," ");
                   while (st.hasMoreTokens()) 
                   {         
                     String temp = st.nextToken();
                     String typeNameNSUrl = getFullyQualifiedTypeName(temp, nsList, req, tNode); 
                     String tempNs = CacheManager.getNsUrlSegment(typeNameNSUrl);

                     deq.addTypeName(req.getCacheManager().getNameSegment(typeNameNSUrl));
                     deq.addTypeNameNSURL(tempNs);
                   }
                 }
              }
              
            }

            NodeList deleteChildrenList = tNode.getChildNodes();          

            boolean filterFound = false;

            for (int j=0; j<deleteChildrenList.getLength(); j++)
            {
              Node dNode = deleteChildrenList.item(j);
              
              // skip ignorable nodes
              if ( ! canIgnoreNode(dNode) )
              {
                String x = dNode.getLocalName();
                String y = dNode.getNamespaceURI();

                if (x.equals("Filter") && y.equals(CacheConstants.OGC_URL))
                {
                  filterFound = true;

                  // PARSER: FILTER
                  deq.setFilter(dNode);

                  if ((deq.getTypeName() != null) && 
                            (deq.getTypeNames().size() == 1))
                  {
                    transformFilterProperties(WFSConstants.DELETE_TAG, deq, req, 
                         dNode, aRootAttrs, 
                         deq.getTypeNameNSURL()+CacheConstants.NS_SEP+deq.getTypeName());
                  }
                  else
                  {
                    transformFilterPropertiesMT(req, dNode, aRootAttrs, 
                               deq.getTypeNameNSURLs(), deq.getTypeNames());
                  }
                }

              } // end if not ignorable

            } // end for

            // A Delete with no ogc:Filter child is rejected. This happens only after all its
            // children were scanned, so the last Filter found is the one kept.
            if (filterFound == false)
            {   
              throwWFSException(req, "WFS-1061", null);
            }

            if ((deq.getTypeName() != null) && (deq.getTypeNames().size() == 1))
            {
              if (deq.getIndexInfo() == null)
              {
                ArrayList idxInfo = new ArrayList();

                loadXtIdxInfo(req.getCacheManager(), 
                   deq.getTypeNameNSURL()+CacheConstants.NS_SEP+deq.getTypeName(), idxInfo);

                deq.setIndexInfo(idxInfo);
              }
            }
 
            // add the delete operation
            trq.addDeleteOperation(deq);
          }
          else
          if ( tNode.getLocalName().equals("Native") )
          {

            opCount++;

            opNativeCount++;

            String vendorId = null;
            String safeToIgnore = null;

            /* get some more attributes */
            NamedNodeMap nnpList = tNode.getAttributes();

            for (int j=0; j<nnpList.getLength(); j++)
            {
              Node pNode = nnpList.item(j);

              if (pNode.getNodeName().equals("vendorId"))
              {
                vendorId = pNode.getNodeValue();
              }

              if (pNode.getNodeName().equals("safeToIgnore"))
              {
                safeToIgnore = pNode.getNodeValue();
              }
            }

            TransactionResponse tresp = new TransactionResponse();
  
            // Both vendor branches behave the same. safeToIgnore equal to "True" (any case)
            // records a successful result, and any other value raises WFS-1060. The loop then goes
            // on with later operations, and res keeps this result unless a later step replaces it.
            if ((vendorId.equalsIgnoreCase("Oracle")) == false) 
            {

              if (safeToIgnore.equalsIgnoreCase("True"))
              {
                tresp.setStatusSuccess(true);
                res.setResult(tresp);
                res.setType(6);
              }
              else if (safeToIgnore.equalsIgnoreCase("False"))
              {
                throwWFSException(req, "WFS-1060", null);
              }
              else
              {
                throwWFSException(req, "WFS-1060", null);
              }
            }
            else
            {
              if (safeToIgnore.equalsIgnoreCase("True"))
              {
                tresp.setStatusSuccess(true);
                res.setResult(tresp);
                res.setType(6);
              }
              else if (safeToIgnore.equalsIgnoreCase("False"))
              {
                throwWFSException(req, "WFS-1060", null);
              }
              else
              {
                throwWFSException(req, "WFS-1060", null);
              }
            }

          }
          else // Any other tag
          {

            opCount++;

            opOtherCount++;

            String handle=null;
            /* get some more attributes */
            NamedNodeMap nnpList = tNode.getAttributes();

            for (int j=0; j<nnpList.getLength(); j++)
            {
              Node pNode = nnpList.item(j);

              if (pNode.getNodeName().equals("handle"))
              {
                handle = pNode.getNodeValue();
              }
            }

            TransactionResponse tresp = new TransactionResponse();

            tresp.setStatusSuccess(false);

            // The error locator is the handle of the unknown element. The response handle comes
            // from the transaction itself.
            tresp.setErrorLocator(handle); // exception

            // set the handle for the request
            tresp.setHandle(trq.getHandle());

            // Clears every operation already parsed, so the response covers only this failure.
            trq.setOperations(null); 

            res.setResult(tresp);
            res.setType(6);

            // set all the transaction request stats
            trq.setOpCount(opCount);

            trq.setOpInsertCount(opInsertCount);

            trq.setOpUpdateCount(opUpdateCount);

            trq.setOpDeleteCount(opDeleteCount);

            trq.setOpNativeCount(opNativeCount);

            trq.setOpOtherCount(opOtherCount);
  
            // Returning here stops parsing of the remaining operations. It also skips the version
            // and service checks that end the try block. The stats stored include this operation,
            // so opOtherCount is 1.
            return;
          }

        } // outer for for transaction child nodes


        // set all the transaction request stats
        trq.setOpCount(opCount);

        trq.setOpInsertCount(opInsertCount);

        trq.setOpUpdateCount(opUpdateCount);

        trq.setOpDeleteCount(opDeleteCount);

        trq.setOpNativeCount(opNativeCount);

        trq.setOpOtherCount(opOtherCount);
  
      }
    }
    else
    {
        req.setType(1);
      
        logger.finest("Inside GetFeature");

        GetFeatureRequest grq = new GetFeatureRequest();

        // set the GetFeatureWithLock option here
        if ( xmlRoot.getLocalName().equals(WFSConstants.GETFEATUREWITHLOCK_TAG))
        {
          // GetFeatureWithLock changes the type from 1 to 2 and turns on the lock option;
          // everything else is parsed as for GetFeature.
          req.setType(2);
          grq.setLockOption(true);
        }


        grq.setNSList(nsList);

        grq.setScopedNSList(scopedNSList);

        grq.setRootAttrs(aRootAttrs);

        req.setRequest(grq);

        GetFeatureRequest.populateGetFeatureAttributes(aRootAttrs, grq);

        logger.finest(WFSConstants.PATH_SEP + wfsPrefix + CacheConstants.COLON  + WFSConstants.GETFEATURE_TAG 
                 + WFSConstants.PATH_SEP + wfsPrefix + CacheConstants.COLON  + WFSConstants.QUERY_TAG);

        NodeList grlist = xmlRoot.getChildNodes();          

        int temp=0;

        ArrayList srsArr = new ArrayList();  //srsName attrs value

        // The following loop will validate the srs attribute
        // if it is there with the wfs:query node. 
        for (int i=0; i<grlist.getLength(); i++)
        { 
          Node gNode = grlist.item(i);  // wfs:query

          if ( canIgnoreNode(gNode) )
            continue;

          // validate the srsName attribute of the query node
          String[] srsName = {"TRUE"};  
          Srs.validateSrs(gNode, con, srsName);
  
          // set query's srsName attribute value
          srsArr.add(srsName[0]);

          // verify that the QueryNode 
          // is in the WFS namespace and its name is "query"
          if (gNode.getPrefix().equals(wfsPrefix) == false)
          { 
            // Rejecting here, with srsArr filled in the same pass, means every non-ignorable child
            // is a wfs:Query in document order. So srsArr index i lines up with wfsQueryList index
            // i in the loop below. The prefix is compared with the alias declared on the root, not
            // with a namespace URI.
            throwWFSException("", "WFS-1054", null);
          }

          if (gNode.getLocalName().equals(WFSConstants.QUERY_TAG) == false )
          { 
            throwWFSException("", "WFS-1055", null);
          }

        }

        // selectNodes takes the wfs:Query expression returns a nodelist
        // which contains all the wfs:Query nodes
        NodeList wfsQueryList = xmlRoot.selectNodes("wfs" + CacheConstants.COLON + WFSConstants.QUERY_TAG, resolver);

        logger.finest("Query size: " + wfsQueryList.getLength() );

        // we cannot simply use wfsQueryList.item(0) to get the query
        // nodes as there might be other nodes, so iterate over the list
        // and pick up all the query nodes and use them to construct the
        // GetFeatureRequest object.

        for (int i=0; i<wfsQueryList.getLength(); i++)
        { 
          Query qry = new Query();

          Node pNode = wfsQueryList.item(i);

          // populate the query object with this information
          // PARSER: MAIN STREAM PARSER: QUERIES
          populateQuery(qry, pNode, aRootAttrs, nsList, req);

          // check whether the srsNames of the feature type
          // use a custom srsName prefix

          String customSrsNamePrefix = null;

          if( (cm.getFeatureTypeSRS().get(qry.getTypeName())) != null )
          {
            customSrsNamePrefix = cm.getFeatureTypeSRSCustomSRSNamePrefixes(qry.getTypeName());
          }

          logger.finest("WFSProcessor.processInput customSRSNamePrefixes: " + customSrsNamePrefix);

          // A custom prefix registered for the feature type's SRS takes precedence over the
          // srsName that was validated on the query element.
          if (customSrsNamePrefix != null)
          {
            qry.setIsSrsNameInUrnFormat(customSrsNamePrefix);
          }
          else // some URN or OGC: URL
          {
            // use the srsName value validated above
            qry.setIsSrsNameInUrnFormat((String) srsArr.get(i));
          }

          logger.finest("WFSProcessor.processInput qry.getIsSrsNameInUrnFormat() :" + qry.getIsSrsNameInUrnFormat());

          // (side-effect) add the new Query object
          grq.addQuery(qry);

        }// end of for

    } // end else of get feature tag

    /* now after all processing of the entity set attributes */

    if (version == null)
    {
      // A missing version defaults to 1.1.0 only for DescribeFeatureType (4), GetCapabilities (3)
      // and GetFeature (1). GetFeatureWithLock, LockFeature and Transaction raise WFS-1049.
      if (req.getType() == 4)
      {
        req.setVersion("1.1.0");
      }
      else
      if (req.getType() == 3)
      {
        req.setVersion("1.1.0");
      }
      else
      if (req.getType() == 1)
      {
        // default to latest version supported WFS-V11 
        req.setVersion("1.1.0");
      }
      else
      {
        throwWFSException(req, "WFS-1049", null);
      }
    }
    else
    {
      // An empty version is defaulted only for GetFeature. For the other types the empty string is
      // stored as is.
      if ((version.equals("")) && (req.getType() == 1))
      {
        // default to the latest version supported
        req.setVersion("1.1.0");
      }
      else
      {
        req.setVersion(version);
      }
    }


    // The service is checked only after the whole request is built. A missing or empty service
    // already became "WFS" above.
    if ( service.equalsIgnoreCase("WFS") == false )
    {
      throwWFSException(req, "WFS-1052", null);
    }

    }   // end try

    catch (Exception e)
    {
      // Every exception from the try, including the WFSExceptions raised inside it, releases locks
      // tied to req before being converted and rethrown.
      WFSUtil.releaseLocks(req, con);
      WFSUtil.throwCustomException(e, req);
    }

  }


}
