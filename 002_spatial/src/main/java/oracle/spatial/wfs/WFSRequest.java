/*
 * Holds one parsed WFS request: a request-kind code, the concrete request object for that kind,
 * the binding code, GET and POST base URIs, version, update sequence, capabilities sections, an
 * SRS-name form flag and a cache manager of feature type metadata. The namespace accessors branch
 * on the kind code and cast the held object to the matching request class, so the kind code and
 * the request object must be set to agree. getTypedColVal turns element text into a CacheItem
 * typed by a java.sql.Types code. analysePath walks a slash-separated property path through the
 * cache manager's metadata and reports the types of the last step it resolves. Both methods read
 * the cache manager, so setCacheManager must come first.
 */
package oracle.spatial.wfs;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.spatial.util.Logger;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.spatial.ws.cache.CacheManager;
import oracle.spatial.ws.cache.DateException;
import oracle.spatial.ws.cache.DateUtil;

import org.w3c.dom.Node;

public class WFSRequest
{
  static Logger logger = Logger.getLogger(WFSRequest.class.getName());
  /**
   * Request-kind codes kept in type. GET_FEATURE and GET_FEATUREWITHLOCK are both served by
   * GetFeatureRequest in the dispatch methods below.
   */
  public static final int GET_FEATURE         = 1;
  public static final int GET_FEATUREWITHLOCK = 2;
  public static final int GET_CAPABILITIES    = 3;
  public static final int DESCRIBE_FEATURE    = 4;
  public static final int LOCK_FEATURE        = 5;
  public static final int TRANSACTION         = 6;
  
  /**
   * Binding codes kept in BindingType: key-value GET, SOAP POST or plain XML POST.
   */
  public static final short GET_KVP  = 1;
  public static final short POST_SOAP = 2;
  public static final short POST_XML = 3;  
  
  int type;
  /**
   * Its class must match type: GetFeatureRequest for 1 and 2, GetCapabilitiesRequest for 3,
   * DescribeFeatureRequest for 4, LockFeatureRequest for 5 and TransactionRequest for 6. A
   * mismatch makes the accessor casts throw ClassCastException.
   */
  Object request;
  CacheManager cacheManager   = null;   
  String getbaseURI           = null;
  String postbaseURI          = null;  
  String version              = null;
  short BindingType;
  String updatesequence;
  ArrayList<String> sections;
  
  /**
   * A text flag rather than a boolean, and it starts as "TRUE" until a setter replaces it.
   */
  String is_srsName_in_urn_form = "TRUE";

  public void setType(int type)
  {
    this.type = type;
  }

  public int getType()
  {
    return type;
  }

  public void setRequest(Object request)
  {
    this.request = request;
  }

  public Object getRequest()
  {
    return request;
  }

  public void setVersion (String version)
  {
    this.version = version;
  } 

  public String getVersion ()
  {
    return version;
  }
  
  public void setCacheManager (CacheManager cacheManager)
  {
  	this.cacheManager = cacheManager;
  }

  public CacheManager getCacheManager ()
  {
 	return cacheManager;
  } 
  
  /**
   * Returns null when no request is held or the kind code is none of the six. Otherwise it
   * delegates to the request object's own scoped namespace table, which analysePath uses to
   * resolve prefixes.
   */
  public Hashtable getScopedNSList ()
  {
    if (request == null)
      return null;
    if (type == WFSRequest.GET_FEATURE || type == WFSRequest.GET_FEATUREWITHLOCK)
      {
        return ((GetFeatureRequest) request).getScopedNSList();
      }
    else
    if (type == WFSRequest.GET_CAPABILITIES)
      {
        return ((GetCapabilitiesRequest) request).getScopedNSList();
      }
    else
    if (type == WFSRequest.DESCRIBE_FEATURE)
      {
        return ((DescribeFeatureRequest) request).getScopedNSList();
      }
    else
    if (type == WFSRequest.LOCK_FEATURE)
      {
        return ((LockFeatureRequest) request).getScopedNSList();
      }
    else
    if (type == WFSRequest.TRANSACTION)
      {
        return ((TransactionRequest) request).getScopedNSList();
      }
    return null;
  }
  
  /**
   * Only DescribeFeature among the known kinds yields null here. An unknown code or a missing
   * request also yields null.
   */
  public ArrayList getRootAttrs ()
  {
    if (request == null)
      return null;
    if (type == WFSRequest.GET_FEATURE || type == WFSRequest.GET_FEATUREWITHLOCK)
      {
        return ((GetFeatureRequest) request).getRootAttrs();
      }
    else
    if (type == WFSRequest.GET_CAPABILITIES)
      {
        return ((GetCapabilitiesRequest) request).getRootAttrs();
      }
    else
    if (type == WFSRequest.DESCRIBE_FEATURE)
      {
        return null;
      }
    else
    if (type == WFSRequest.LOCK_FEATURE)
      {
        return ((LockFeatureRequest) request).getRootAttrs();
      }
    else
    if (type == WFSRequest.TRANSACTION)
      {
        return ((TransactionRequest) request).getRootAttrs();
      }
    return null;
  }  
  
  /**
   * Only GetFeature, GetFeatureWithLock, LockFeature and Transaction give a namespace list.
   * GetCapabilities, DescribeFeature, unknown codes and a missing request all give null.
   */
  public ArrayList getNSList ()
  {
    if (request == null)
      return null;
    if (type == WFSRequest.GET_FEATURE || type == WFSRequest.GET_FEATUREWITHLOCK)
      {
        return ((GetFeatureRequest) request).getNSList();
      }
    else
    if (type == WFSRequest.GET_CAPABILITIES)
      {
        return null;
      }
    else
    if (type == WFSRequest.DESCRIBE_FEATURE)
      {
        return null;
      }
    else
    if (type == WFSRequest.LOCK_FEATURE)
      {
        return ((LockFeatureRequest) request).getNSList();
      }
    else
    if (type == WFSRequest.TRANSACTION)
      {
        return ((TransactionRequest) request).getNSList();
      }
    return null;
  }  
   
  
  public void setGetBaseURI (String getbaseURI)
  {
    this.getbaseURI = getbaseURI;
  }

  public String getGetBaseURI ()
  {
    return getbaseURI;
  } 
  
  public void setPostBaseURI (String postbaseURI)
  {
    this.postbaseURI = postbaseURI;
  }

  public String getPostBaseURI ()
  {
    return postbaseURI;
  }  
  
  /**
   * Returns a CacheItem whose type is coltype and whose content is elemval parsed for that type.
   * For example, Types.INTEGER with "42" gives Integer 42, and Types.VARCHAR keeps the string as
   * is. Number parse errors propagate as NumberFormatException. A DateException is reported as
   * WFS-1026, and a type code with no branch is reported as WFS-1025; both are reported through
   * WFSProcessor.throwWFSException.
   */
  protected CacheItem getTypedColVal (String elemval, int coltype)
  throws WFSException
  {
    CacheItem col = new CacheItem ();
    try
    {
      CacheManager cm = this.cacheManager;
      // The type is stored before parsing, so the item records the requested code even when
      // conversion yields nothing.
      col.setType (coltype);
      if (coltype == Types.INTEGER)
      {
        col.setContent (Integer.valueOf (elemval));
      }
      else
      if (coltype == Types.BIGINT)
      {
        col.setContent (new BigInteger (elemval));
      }
      else
      if (coltype ==  Types.FLOAT)
      {
        col.setContent (Float.valueOf (elemval));
      }
      else
      if (coltype ==  Types.REAL)
      {
        // REAL and DECIMAL both become BigDecimal, while FLOAT becomes Float and DOUBLE becomes
        // Double.
        col.setContent (new BigDecimal (elemval));
      }
      else
      if (coltype == Types.DOUBLE)
      {
        col.setContent (Double.valueOf (elemval));
      }
      else
      if ((coltype == Types.NUMERIC) || (coltype == Types.NUMERIC))
      {     
        // For NUMERIC the cache manager's checks are tried in order: float, then double, then int.
        // The first one that accepts the text decides the boxed type. If none accepts it, content
        // stays null and the WFS-1025 check below fires.
        if (cm.isFloat (elemval))
        col.setContent (Float.valueOf (elemval));
        else
        if (cm.isDouble (elemval))
        col.setContent (Double.valueOf (elemval));          
        else
        if (cm.isInt (elemval))
        col.setContent (Integer.valueOf (elemval));          
      }
      else
      if (coltype ==  Types.DECIMAL)
      {
        col.setContent (new BigDecimal (elemval));
      }
      else 
      if (coltype == Types.CHAR)
      {
        col.setContent (elemval);
      }
      else if (coltype == Types.VARCHAR)
      {
        col.setContent (elemval);
      }
      else if (coltype == Types.LONGVARCHAR)
      {
        col.setContent (elemval);
      }  
      else if (coltype == Types.DATE)
      {
        // All date and time codes, including the two vendor timestamp codes below, go through
        // DateUtil.parse. A parse failure raises DateException, which the catch turns into
        // WFS-1026.
        col.setContent (DateUtil.parse (elemval));
      }
      else if (coltype == Types.TIME)
      {
        col.setContent (DateUtil.parse (elemval));
      } 
      else if (coltype == Types.TIMESTAMP)
      {
        col.setContent (DateUtil.parse (elemval));
      }  
      else if (coltype == -101) // Oracle TIMESTAMP WITH TIME ZONE
      {
        col.setContent (DateUtil.parse (elemval));
      }
      else if (coltype == -102) // Oracle TIMESTAMP WITH LOCAL TIME ZONE
      {
        col.setContent (DateUtil.parse (elemval));
      }
      else if (coltype == -8) // Oracle ROWID
      {
        col.setContent (elemval);
      } 
      // Catches both unhandled type codes and a NUMERIC value that no check accepted.
      if (col.getContent() == null)
        WFSProcessor.throwWFSException (this,"WFS-1025",null);      
    }
    catch (DateException e)
    {
      WFSProcessor.throwWFSException (this,"WFS-1026",null);
    }
    return col;
  } 

  /**
   * Outputs go into caller arrays: pathType needs at least 1 slot and pathinfo at least 4.
   * pathinfo receives the database type, XML type name, XML type namespace URL and array flag of
   * the last resolved step. tablename is a qualified feature type name; the cache manager splits
   * it into namespace URL and local name.
   */
  protected void analysePath (String tablename, String attr, String[] pathType, String[] pathinfo,Node filterop)
        throws WFSException
  {
    // path type codes: "1" collection, "2" complex, "3" default
    pathType[0] = "3";
    // Splits a path such as "app:Roads/app:lanes/@id" on "/". StringTokenizer drops empty
    // segments, so a leading or doubled slash adds no step.
    StringTokenizer stk = new StringTokenizer (attr,"/");
    boolean firsttime = true;
    String isarrtype = null;
    String attrtype = null;
    String attrtypensurl = null;
    String datatypeofcol = null;
    String tagname = null;
    String tagnsurl = null;
    String param = null;
    String chld_attrtype   = null;
    String chld_attrtypensurl = null;
    String chld_datatypeofcol = null;
    String chld_isarrtype = null;
    String dbattrtypename = null;
    String xml_attrtype   = null; 
    String xml_attrtypensurl = null;
    ArrayList nslistvalues = null;
      // Prefix declarations come only from GetFeature, GetFeatureWithLock or Transaction requests.
      // For other kinds the list stays null and names are qualified without it.
      if(getType()==WFSRequest.GET_FEATURE||getType()==WFSRequest.GET_FEATUREWITHLOCK)
      {
    	 nslistvalues = ((GetFeatureRequest)getRequest()).getNSList();
      }
      else if(getType()==WFSRequest.TRANSACTION)
      {
    	  nslistvalues = ((TransactionRequest)getRequest()).getNSList();
      }
    boolean parentfound = false;
    int level = 0;  
    while (stk.hasMoreTokens ())
    {
      String tok = stk.nextToken ();

      // Each step is expanded to a fully qualified name and split into namespace URL and local
      // name. An unprefixed step with no namespace falls back to the feature type's own namespace
      // URL.
      String tagnens = this.cacheManager.getNsUrlSegment (WFSProcessor.getFullyQualifiedPropertyName(tok, nslistvalues,this,filterop));
      if (tagnens == null)
        tagnens = this.cacheManager.getNsUrlSegment (tablename);
      String tagshortname = this.cacheManager.getNameSegment(WFSProcessor.getFullyQualifiedPropertyName(tok, nslistvalues,this,filterop));
      // Until the feature type itself is seen, every step is compared with the table's local name.
      // A matching step is consumed here and is not treated as a property level.
      if (!parentfound)
      {
          String qualifiedtablename = cacheManager.getNameSegment (tablename);
          String ns_of_table = cacheManager.getNsUrlSegment (tablename);
          if (WFSUtil.trimNS (tok).equals(qualifiedtablename))
          {
            // A prefixed feature type step has its prefix checked. For each declared binding of
            // the table's namespace URL that uses a different, non-default prefix, the step's
            // prefix must resolve as "xmlns:prefix" in the scoped namespaces. If it does not,
            // WFS-1007 is raised.
            if (tok.indexOf (":") > -1)
            {
              String nsvalue = tok.substring(0, tok.indexOf (":"));
              if(this.getType()==WFSRequest.GET_FEATURE||this.getType()==WFSRequest.GET_FEATUREWITHLOCK)
            		  nslistvalues = ((GetFeatureRequest)this.getRequest()).getNSList ();
              if(nslistvalues!=null)
              for (int i=0; i < nslistvalues.size (); i++)
              {
                String[] params = (String[]) nslistvalues.get (i);
                if (params[1].equals (ns_of_table))
                {
                  if (!params[0].equals ("xmlns") && 
                    !params[0].equals (nsvalue))
                  {
                    if (WFSProcessor.resolveNSValue(this.getScopedNSList(),filterop,"xmlns:"+nsvalue)==null)
                    {   
                    	WFSProcessor.throwWFSException (this,"WFS-1007",null);
                    }
                  }
                }
              }
            }
            // continue skips the firsttime reset, so the next step is still handled as the first
            // property level.
            parentfound = true;
            continue;
          }
      }
      // The first property step sets level to 1 and is looked up among the feature type's own
      // entries.
      if (firsttime)
      {
        level = 1;
        // An "@name" step names an attribute of the feature element. Its database and XML types
        // come from the feature type attribute list; when names repeat, the last match wins.
        if (WFSProcessor.isAttribute (tok))
        {
          String attrname = tok.substring(1);
          ArrayList columns = (ArrayList)cacheManager.getFeatureTypeAttrs().get(tablename);
          for (int i=0; i < columns.size (); i++)
          {
            Hashtable columns_properties = (Hashtable) columns.get(i);
            String attrname_col = (String) columns_properties.get (CacheConstants.ATTRNAME);
            String attrtypensurl_col = (String) columns_properties.get (CacheConstants.ATTRTYPENSURL);
            String attrtype_col =  (String) columns_properties.get (CacheConstants.ATTRTYPE);
            if (attrname_col.equals (attrname))
            {
              dbattrtypename = (String) columns_properties.get (CacheConstants.COLUMN_DATA_TYPE);
              xml_attrtype = attrtype_col;
              xml_attrtypensurl = attrtypensurl_col;
            }
          }  
        }
        else
        {
          // An element step must match both local name and namespace URL among the feature type's
          // top-level tags.
          ArrayList attrs = (ArrayList)cacheManager.getFeatureTypeTags().get(tablename);
          for (int j=0; j < attrs.size (); j++)
          {
            Hashtable attr_properties = (Hashtable) attrs.get(j);
            if (((String) attr_properties.get (CacheConstants.ATTRNAME)).equals (tagshortname) && 
              ((String) attr_properties.get (CacheConstants.ATTRNAMENSURL)).equals (tagnens))
            {
              String tmp1            = isarrtype;
              // The previous step's type is saved in the chld_ variables so that deeper attribute
              // lookups can key on the parent type.
              chld_attrtype          = attrtype;
              chld_attrtypensurl     = attrtypensurl;
              String tmp4            = datatypeofcol;
              String tmp5            = tagname;
              String tmp6            = tagnsurl;
              attrtype      = (String) attr_properties.get(CacheConstants.ATTRTYPE);
              attrtypensurl = (String) attr_properties.get(CacheConstants.ATTRTYPENSURL);
              datatypeofcol = (String) attr_properties.get(CacheConstants.COLUMN_DATA_TYPE);
              // For top-level tags the array flag is computed from the XML type. pathType becomes
              // "1" as soon as any step along the path is an array.
              isarrtype     = WFSProcessor.isArrayType (attrtypensurl,attrtype,this);

              tagname       = tagshortname;
              tagnsurl      = (String) attr_properties.get(CacheConstants.ATTRNAMENSURL);
              chld_isarrtype = isarrtype;
              if (isarrtype != null && isarrtype.equals ("Y"))
                pathType[0] = "1";

              dbattrtypename = datatypeofcol;
              xml_attrtype = attrtype;
              xml_attrtypensurl = attrtypensurl;
              // A column stored as an XMLTYPE ends the walk. The outputs describe this step and
              // pathType is left as set so far, because later steps are not resolved.
              if (dbattrtypename.toUpperCase (
                ).indexOf (".XMLTYPE") > -1)
              {
                pathinfo[0] = dbattrtypename;
                pathinfo[1] = xml_attrtype;
                pathinfo[2] = xml_attrtypensurl;
                pathinfo[3] = chld_isarrtype;
                return;
              } 
            }
          }
        }
      }
      else
      {
        // Deeper steps raise level: 2 is a direct child of the first-level element, and 3 or more
        // lie further down.
        level++;
        if (WFSProcessor.isAttribute (tok))
        {
          // For an attribute on the first-level element, a simple-typed column is looked up in the
          // tag-attribute map keyed as table, FIELD_SEP, tag namespace, NS_SEP, tag. Otherwise the
          // complex-type attribute map is keyed as type namespace, NS_SEP, type, FIELD_SEP.
          if (level == 2)
          {
            if (WFSUtil.isSimple (datatypeofcol))
            {
              String attrname = tok.substring(1);
              ArrayList columns = (ArrayList)cacheManager.getFeatureTypeTagAttrs().get(tablename + 
                          CacheConstants.FIELD_SEP + tagnsurl + CacheConstants.NS_SEP + tagname);
              for (int i=0; i < columns.size (); i++)
              {
                Hashtable columns_properties = (Hashtable) columns.get(i);
                String attrname_col = (String) columns_properties.get (CacheConstants.ATTRNAME);
                String attrtypensurl_col = (String) columns_properties.get (CacheConstants.ATTRTYPENSURL);
                String attrtype_col =  (String) columns_properties.get (CacheConstants.ATTRTYPE);
                if (attrname_col.equals (attrname))
                {
                  dbattrtypename = (String) columns_properties.get (CacheConstants.COLUMN_DATA_TYPE);
                  xml_attrtype = attrtype_col;
                  xml_attrtypensurl = attrtypensurl_col;
                }
              }
            }
            else
            {
              String attrname = tok.substring(1);
              ArrayList columns = (ArrayList)cacheManager.getFeatureTypeComplexTagAttrs().get(
                                attrtypensurl + CacheConstants.NS_SEP + attrtype + CacheConstants.FIELD_SEP); 
              for (int i=0; i < columns.size (); i++)
              {
                Hashtable columns_properties = (Hashtable) columns.get(i);
                String attrname_col = (String) columns_properties.get (CacheConstants.ATTRNAME);
                String db_attrtypename = (String) columns_properties.get (CacheConstants.DB_ATTRTYPE);
                String xml_attrtypename = (String) columns_properties.get (CacheConstants.XML_TYPEATTRTYPE);
                String xml_attrtypensurl_col = (String) columns_properties.get (CacheConstants.XML_TYPEATTRTYPENSURL);
                if (attrname_col.equals (attrname))
                {
                  dbattrtypename = db_attrtypename;
                  xml_attrtype = xml_attrtypename;
                  xml_attrtypensurl = xml_attrtypensurl_col;
                }
              }
            }
          }
          else
          {           
            // For deeper attributes, a simple-typed element is keyed by its parent complex type
            // plus the element's namespace and name. A complex-typed element is keyed by its own
            // type, as at level 2.
            if (WFSUtil.isSimple (datatypeofcol))
            {
              String attrname = tok.substring(1);
              ArrayList columns = (ArrayList)cacheManager.getFeatureTypeComplexTagAttrs().get(
                               chld_attrtypensurl + CacheConstants.NS_SEP +
                              chld_attrtype + CacheConstants.FIELD_SEP + tagnsurl + CacheConstants.NS_SEP + tagname);
              for (int i=0; i < columns.size (); i++)
              {
                Hashtable columns_properties = (Hashtable) columns.get(i);
                String attrname_col = (String) columns_properties.get (CacheConstants.ATTRNAME);
                String db_attrtypename = (String) columns_properties.get (CacheConstants.DB_ATTRTYPE);
                String xml_attrtypename = (String) columns_properties.get (CacheConstants.XML_TYPEATTRTYPE);
                String xml_attrtypensurl_col = (String) columns_properties.get (CacheConstants.XML_TYPEATTRTYPENSURL);
 
                if (attrname_col.equals (attrname))
                {
                  dbattrtypename = db_attrtypename;
                  xml_attrtype = xml_attrtypename;
                  xml_attrtypensurl = xml_attrtypensurl_col;
                }
              }
            }
            else
            {
              String attrname = tok.substring(1);
              ArrayList columns = (ArrayList)cacheManager.getFeatureTypeComplexTagAttrs().get(
                                attrtypensurl + CacheConstants.NS_SEP + attrtype + CacheConstants.FIELD_SEP); 
              for (int i=0; i < columns.size (); i++)
              {
                Hashtable columns_properties = (Hashtable) columns.get(i);
                String attrname_col = (String) columns_properties.get (CacheConstants.ATTRNAME);
                String db_attrtypename = (String) columns_properties.get (CacheConstants.DB_ATTRTYPE);
                String xml_attrtypename = (String) columns_properties.get (CacheConstants.XML_TYPEATTRTYPE);
                String xml_attrtypensurl_col = (String) columns_properties.get (CacheConstants.XML_TYPEATTRTYPENSURL);
                if (attrname_col.equals (attrname))
                {
                  dbattrtypename = db_attrtypename;
                  xml_attrtype = xml_attrtypename;
                  xml_attrtypensurl = xml_attrtypensurl_col;
                }
              }
            }
          }  
        }
        else
        {
          // A child element is searched among the children of the current complex type. Here the
          // array flag is read from the metadata rather than computed.
          ArrayList attrs = cacheManager.getFeatureTypeComplexTags(
                            attrtypensurl + CacheConstants.NS_SEP + attrtype);
          for (int j=0; j < attrs.size (); j++)
          {
            Hashtable attr_properties = (Hashtable) attrs.get(j);
            String nodename = (String)attr_properties.get (CacheConstants.XML_TYPEATTRNAME);
            String nodensurl = (String) attr_properties.get (CacheConstants.XML_TYPEATTRNAMENSURL);
            if (nodename.equals (tagshortname) && 
               nodensurl.equals (tagnens))
            {
              String tmp1       = isarrtype;
              chld_attrtype     = attrtype;
              chld_attrtypensurl = attrtypensurl;
              String tmp4       = datatypeofcol;
              String tmp5       = tagname;
              String tmp6       = tagnsurl;
              isarrtype     = (String) attr_properties.get(CacheConstants.ISARRAYTYPE);
              if (isarrtype != null && isarrtype.equals ("Y"))
                pathType[0] = "1";
              attrtype      = (String) attr_properties.get(CacheConstants.XML_TYPEATTRTYPE);
              attrtypensurl = (String) attr_properties.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              datatypeofcol = (String) attr_properties.get(CacheConstants.DB_ATTRTYPE);

              tagname       = nodename;
              tagnsurl      = (String) attr_properties.get(CacheConstants.XML_TYPEATTRNAMENSURL);
              dbattrtypename = datatypeofcol;
              xml_attrtype = attrtype;
              xml_attrtypensurl = attrtypensurl;
              chld_isarrtype = isarrtype;
              // The XMLTYPE cut-off works the same way at nested levels.
              if (dbattrtypename.toUpperCase (
                ).indexOf (".XMLTYPE") > -1)
              {
                pathinfo[0] = dbattrtypename;
                pathinfo[1] = xml_attrtype;
                pathinfo[2] = xml_attrtypensurl;
                pathinfo[3] = chld_isarrtype;
                return;
              } 
            }    
          }
        }
      }

    // Reached only after a property step, never after the feature type step skipped above.
    firsttime = false; 
    }
    logger.finest ("db attr type : " + dbattrtypename);
    logger.finest ("xml attr type : " + xml_attrtype);
    logger.finest ("pathType : " + pathType[0]);
    logger.finest ("isdbTypeArr   : " + chld_isarrtype);  
    
    // The outputs describe the last step that matched. A step that matched no metadata entry
    // leaves the previous values in place.
    pathinfo[0] = dbattrtypename;
    pathinfo[1] = xml_attrtype;
    pathinfo[2] = xml_attrtypensurl;
    pathinfo[3] = chld_isarrtype;
    // A database type containing "." is looked up as a complex type. If that type has entries, the
    // first entry's ISARRAYTYPE flag picks "1" for "Y" and "2" otherwise. With no entries,
    // pathType keeps its earlier value.
    if (dbattrtypename.indexOf (".") > -1)
    {
      ArrayList attrs = cacheManager.getFeatureTypeComplexTags(
                         xml_attrtypensurl + CacheConstants.NS_SEP + xml_attrtype);   
      Hashtable v = attrs.size ()==0?null:(Hashtable) attrs.get(0);
      if( v != null)
      {
        String isarray = (String)v.get (CacheConstants.ISARRAYTYPE);
        if(isarray != null && isarray.equals ("Y"))
        {
          pathType[0] = "1";
        }
        else
          pathType[0] = "2";
      }
    }
  }
  
    /**
     * Holds one of the GET_KVP, POST_SOAP or POST_XML codes.
     */
    public void setBindingType(short BindingType)
    {
      this.BindingType = BindingType;
    }

    public short getBindingType()
    {
      return BindingType;
    }
    
    public void setUpdatesequence (String updatesequence)
    {
      this.updatesequence = updatesequence;
    }

    public String getUpdatesequence ()
    {
      return updatesequence;
    } 
  
    public void setSections (ArrayList<String> sections)
    {
      this.sections = sections; 
    } 
    
    public ArrayList<String> getSections ()
    {
      return sections;
    }    
    
    /**
     * The value is stored as given, with no check that it is "TRUE" or any other form.
     */
    public void setIs_srsname_in_urn_form(String is_srsName_in_urn_form)
    {
      this.is_srsName_in_urn_form = is_srsName_in_urn_form;
    }

    public String getIs_srsname_in_urn_form()
    {
      return is_srsName_in_urn_form;
    } 
}
