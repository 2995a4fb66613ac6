package oracle.spatial.csw;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.WSStringTokenizer;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;
import org.w3c.dom.NodeList;

/**
 * It has static methods for the String manipulation for various activity 
 */
public class CSWProcessor {
  
  static Logger logger = Logger.getLogger("oracle.spatial.csw.CSWProcessor");
   
  /**
   * Converts a list of string lists into an MDSYS.STRINGLISTLIST; empty or null inner lists become null entries.
   */
 static ARRAY convertArrayListToStringListList(ArrayList listList, Connection conn) throws SQLException {
    // The outer type holds one STRINGLIST per inner list. The order of lists and strings is kept.
    ArrayDescriptor descriptor = ArrayDescriptor.createDescriptor("MDSYS.STRINGLISTLIST",conn);
    ArrayDescriptor descriptor1 = ArrayDescriptor.createDescriptor("MDSYS.STRINGLIST",conn);
    Datum[] datums= new Datum[listList.size()];
    for(int i=0;i<listList.size();i++) {
       ArrayList list = (ArrayList) listList.get(i);
       if (list !=null && list.size()>0) {
          Datum[] datums1= new Datum[list.size()];
          for(int j=0;j<list.size();j++) {
            // Null strings stay null elements. Other elements must be Strings or the cast fails.
            if (list.get(j)==null)
              datums1[j]=null;
            else
              datums1[j]= new CHAR((String)list.get(j),CHAR.DEFAULT_CHARSET);
          }
          datums[i]= new ARRAY(descriptor1,conn,datums1);
       } else {
         datums[i]= null;
       }
    }
    return new ARRAY(descriptor,conn,datums);

  }

  /**
   * Gives two entries per path, the XPath and then its xmlns declarations, each ending in
   * "/text()". A fresh table per path makes every path number its prefixes from ns1. Returns null
   * when paths is null or empty.
   */
  public static ArrayList<String> processIdPaths(ArrayList<String> paths) {
     ArrayList<String> pathList = null;
     if (paths != null) {
       Hashtable<String,String> nsTable;
       for (int i=0; i < paths.size(); i++) {
          nsTable = new Hashtable();
          ArrayList<String> idPath = processIdXPath(paths.get(i),nsTable,"/text()");
          if (pathList==null) {
            pathList = new ArrayList<String>();
          }
          pathList.add((String) idPath.get(0));
          pathList.add((String) idPath.get(1));          
       }
     }
     return pathList;
  }
  /**
   * Turns a path of "namespace&lt;element" steps separated by "&gt;" into a prefixed XPath.
   * Returns the XPath and the matching xmlns declarations.
   */
  public static ArrayList<String> processIdXPath(String path, Hashtable<String, String> nsTable, String finalSuffix){
     String xpath; 
     ArrayList<String> pathList = null;  
     StringTokenizer wt = new StringTokenizer(path, ">");
     int prefixGenId=1;
     xpath = "/*";
     String ns = "";
     while (wt.hasMoreTokens()) {
        String elem = wt.nextToken();
        // Only steps with a '<' after the first character add to the XPath. Other steps are
        // dropped without notice.
        if ((elem.indexOf("<") > 0)) {
           StringTokenizer st = new StringTokenizer(elem, "<");
           String prefix = st.nextToken();
           String element = st.nextToken();
           if (!prefix.equals(CSWConstants.NULL)){
              if (nsTable==null) 
                 nsTable = new Hashtable();
             Object ret = null;
             String resPrefix;
             if ((ret = nsTable.get(prefix)) == null) {
                    resPrefix = "ns"+prefixGenId;
                    nsTable.put(prefix, resPrefix);
                    prefixGenId++;
                 } else {
                    resPrefix = (String)nsTable.get(prefix);
             }
             xpath = xpath + "/"+resPrefix+":"+element;
           }else {
             xpath = xpath + "/"+element;
          }
        }
     }
     xpath = xpath + finalSuffix;
     // If no table was passed and no step was prefixed, the declarations are the literal text
     // "null". A table made here is not seen by the caller.
     if (nsTable == null)
        ns = "null";
     else {
        // Hashtable key order is unspecified, so the order of the declarations can vary between
        // runs. The XPath does not depend on it.
        Enumeration en = nsTable.keys();
        while(en.hasMoreElements()){
          String nsString =  (String)en.nextElement();
          String prefix = (String)nsTable.get(nsString);
          ns = ns + "xmlns:" + prefix + "=\"" + nsString + "\" ";
        }
     }
     if (pathList==null) {
       pathList = new ArrayList<String>();
     } 
     pathList.add(xpath);
     pathList.add(ns);
     return pathList;
  }

  /**
   * Like processIdXPath, but the XPath starts with the given root element.
   * Returns the XPath and the matching xmlns declarations.
   */
  public static ArrayList<String> processXPath(String path, Hashtable<String, String> nsTable, String finalSuffix, 
         String namespace, String element){
     String xpath; 
     ArrayList<String> pathList = null;  
     StringTokenizer wt = new StringTokenizer(path, ">");
     int prefixGenId=1;
     xpath = "";
     String ns = "";
     Object ret = null;
     String resPrefix;
     if ((namespace!=null)&&(!namespace.equals(CSWConstants.NULL))) {
        if (nsTable == null) {
           nsTable = new Hashtable();
          }
          if ((ret = nsTable.get(namespace)) == null) {
             resPrefix = "ns"+prefixGenId;
             nsTable.put(namespace, resPrefix);
            prefixGenId++;
          } else {
             resPrefix = (String) nsTable.get(namespace);
          }
          xpath = xpath + "/" + resPrefix + ":" + element;
     } else {
        xpath = xpath + "/" + element;
     }
     // Step prefixes are applied only when the root element has a namespace. Otherwise every step
     // is written unprefixed.
     while (wt.hasMoreTokens()) {
        String elem = wt.nextToken();
        if ((elem.indexOf("<") > 0) && (namespace!=null)&&(!namespace.equals(CSWConstants.NULL))) {
              StringTokenizer st = new StringTokenizer(elem, "<");
              String prefix = st.nextToken();
              String eleme = st.nextToken();
              if (nsTable == null) {
                 nsTable = new Hashtable();
              }
              Object ret1 = null;
              String resPrefix1;
              if ((ret1 = nsTable.get(prefix)) == null) {
                 resPrefix1 = "ns"+prefixGenId;
                 nsTable.put(prefix, resPrefix1);
                 prefixGenId++;
              } else {
                 resPrefix1 = (String)nsTable.get(prefix);
              }
              xpath = xpath + "/"+resPrefix1+":"+eleme;
        } else {
              // Every step reaching here must hold a '<' with text on both sides, or the second
              // nextToken throws NoSuchElementException.
              StringTokenizer st = new StringTokenizer(elem, "<");
              String prefix = st.nextToken();
              String eleme = st.nextToken();
              xpath = xpath + "/" + eleme;
        }
     }
     xpath = xpath + finalSuffix;
     if (nsTable == null) {
        ns = "null";
     } else {
        Enumeration en = nsTable.keys();
        while(en.hasMoreElements()){
           String nsString =  (String)en.nextElement();
           String prefix = (String)nsTable.get(nsString);
           ns = ns + "xmlns:" + prefix + "=\"" + nsString + "\" ";
        }
     }
     if (pathList==null) {
        pathList = new ArrayList<String>();
     } 
     pathList.add(xpath);
     pathList.add(ns);
     return pathList;
  }

  public static ArrayList<ArrayList<String>> processSpatialPaths(ArrayList paths, String namespace, String element){
     
     ArrayList<ArrayList<String>> pathList = null;  
     ArrayList<String> arr = null;
     Hashtable nsTable;
     if (paths != null) {
       for (int i=0; i < paths.size(); i++) {
          nsTable = new Hashtable();
          String path = (String)paths.get(i);
          WSStringTokenizer wt = new WSStringTokenizer(path, "<>");
          arr = new ArrayList<String>();
          while (wt.hasMoreTokens()) {
             String pathItem = (String)wt.nextElement();
             ArrayList<String> res = processXPath(pathItem,nsTable,"[1]/*[1]",namespace, element);
             arr.add((String)res.get(0));
             arr.add((String)res.get(1));
          }
          if (pathList==null) {
            pathList = new ArrayList<ArrayList<String>>();
          }
          pathList.add(arr);
       }
     }
     return pathList;

  }
  /**
   * Only the paths whose flag in refB is '1' are processed; the others give null entries.
   */
  public static ArrayList<ArrayList<String>> processSpatialPaths(ArrayList paths, String refB, String namespace, String element){
     
     ArrayList<ArrayList<String>> pathList = null;  
          ArrayList<String> arr = null;
          char c;
     if (paths != null) {
       for (int i=0; i < paths.size(); i++) {
          // refB needs a flag for every path. Result entries stay aligned with paths by index.
          c = refB.charAt(i);
          if (c=='1') {
            Hashtable nsTable = new Hashtable();
            String path = (String)paths.get(i);
            WSStringTokenizer wt = new WSStringTokenizer(path, "<>");
            arr = new ArrayList<String>();
            while (wt.hasMoreTokens()) {
              String pathItem = (String)wt.nextElement();
              ArrayList<String> res = processXPath(pathItem,nsTable,"[1]/*[1]", namespace, element);
              arr.add((String)res.get(0));
              arr.add((String)res.get(1));
            }
            if (pathList==null) {
               pathList = new ArrayList<ArrayList<String>>();
             }
             pathList.add(arr);
           } else {
             if (pathList==null) {
               pathList = new ArrayList<ArrayList<String>>();
             }
             pathList.add(null);
          }
       }
     }
     return pathList;

  }

  public static ArrayList<ArrayList<String>> processSpatialArrPaths(XMLDocument doc, ArrayList<ArrayList<String>> spatialArrPaths, 
     String namespace, String element) throws XSLException {

    ArrayList<ArrayList<String>> pathList = null;  
         ArrayList<String> arr = null;
         ArrayList<String> res;
         ArrayList<String> paths;

    if (spatialArrPaths != null) {
       for (int i=0; i < spatialArrPaths.size(); i++) {
          ArrayList<String> path = spatialArrPaths.get(i);
          arr = new ArrayList<String>();

          for (int j=0; j < path.size(); j++) {
             Hashtable nsTable = new Hashtable();
             res = processXPath((String)path.get(j),nsTable,"",namespace, element);
             paths = enumeratePaths(doc,(String)res.get(0),nsTable);
             for (int k=0; k<paths.size(); k++) {
                arr.add((String)paths.get(k)+"/*[1]");
                String newPath = expandPath((String)paths.get(k),nsTable);
                arr.add((String)res.get(1));
                arr.add(newPath+">*[1]");
             }
          }
          if (pathList==null) {
               pathList = new ArrayList<ArrayList<String>>();
          }
          pathList.add(arr);
       }
    }
    return pathList;
  }
  /**
   * Replaces every [*] step by indexed steps, one for each node found in the document.
   */
  public static ArrayList<String> enumeratePaths(XMLDocument doc, String xpath, Hashtable<String, String> nsTable) throws XSLException{

     ArrayList<String> xpaths = new ArrayList<String>();  
     xpaths.add(xpath);
     String nextXPath;
     int i=0;

     // Expanded paths are set to null rather than removed, so indices stay valid while new paths
     // are appended. Appended paths are visited in the same pass. The loop ends once no "[*]" is
     // left.
     while(hasStar(xpaths)) {
        for (i=0; i<xpaths.size();i++) {
           if (xpaths.get(i)!=null) {
             nextXPath = xpaths.get(i);
             if (hasStar(nextXPath)) {
                xpaths.set(i,null);
                String prefix = getStarPrefix(nextXPath);
                String suffix = getStarSuffix(nextXPath);
                // With a count of zero the path simply disappears. For example, "/a/b[*]/c[*]"
                // with two b nodes becomes "/a/b[1]/c[*]" and "/a/b[2]/c[*]", and each of those is
                // expanded next.
                int count = getCount(prefix, nsTable, doc);
                for (int k=1; k<count+1; k++) {
                   xpaths.add(prefix+'['+k+']'+suffix);
                }
             }
          }
        }
     }
     ArrayList<String> resList = new ArrayList<String>();
     for (i=0; i<xpaths.size();i++) {
         if (xpaths.get(i)!=null)
           resList.add((String)xpaths.get(i));
        
     }
     return resList;

  }

  /**
   * The xpath must contain "[*]"; otherwise indexOf gives -1 and substring throws
   * StringIndexOutOfBoundsException.
   */
  public static String getStarPrefix(String xpath){
          logger.finest(xpath);
          return  xpath.substring(0,xpath.indexOf("[*]"));
  }

  public static String getStarSuffix(String xpath){
          String starSuffix = "[*]"; 
          logger.finest(xpath);
          return xpath.substring(xpath.indexOf(starSuffix)+starSuffix.length());
  }

  public static boolean hasStar(String xpath){
    if (xpath == null) {
       return false;
    }
    if (xpath.indexOf("[*]")> -1)
    return true;
    return false;
  }

  public static boolean hasStar(ArrayList<String> xpaths){
    int i=0;
    while (i< xpaths.size()) {
      if (!(xpaths.get(i)==null))
        if (hasStar((String)xpaths.get(i)))
        return true;
     i++;
    }
    return false;
  }
  /**
   * Counts the nodes xpath[1], xpath[2], ... that exist one after the other.
   */
  public static int getCount(String xpath, Hashtable<String, String> nsTable, XMLDocument doc) throws XSLException{
    int retVal=0;
    int i=1;
    boolean next=true;
    XMLElement docEl = (XMLElement)doc.getDocumentElement();
    NodeList nl;
    XMLElement resolver = null;
    if ((nsTable != null)&&(nsTable.size()!= 0))
      resolver = getNSResolver(nsTable);

    // Counting stops at the first index that does not select exactly one node. A gap, or a prefix
    // that matches several parents, ends the count. For example, three matches try [1] to [4] and
    // return 3.
    while(next) { 
      nl = null;
      // With no namespaces, a null resolver is passed, so the XPath must be unprefixed.
      if ((nsTable!= null)&&(nsTable.size()!= 0))
        nl = docEl.selectNodes(xpath+"["+i+"]",resolver);
      else
        nl = docEl.selectNodes(xpath+"["+i+"]",null);

      if (nl.getLength() == 1) {
        next=true;
        retVal=i;
      }else {
       next=false;
      }
     i++;
   }
   return retVal;
  }

  public static XMLElement getNSResolver(Hashtable<String, String> nsTable){
          XMLElement resolver = (XMLElement)(new XMLDocument().createElement("wfsNSResolve"));
          Enumeration en = nsTable.keys();
          while(en.hasMoreElements()) {
             String ns = (String)en.nextElement();
             String nsPrefix = (String)nsTable.get(ns);
             // The XMLNS namespace URI is required for DOM to treat these as namespace
             // declarations that the XPath prefixes can resolve against.
             resolver.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:"+nsPrefix,ns);
          }
     return resolver;
  }
  /**
   * Turns a prefixed XPath back into "namespace&lt;element" steps separated by "&gt;", skipping the first step.
   */
  public static String expandPath(String xpath, Hashtable<String, String> nsTable){
     // Splitting only on '/' and ':' keeps index predicates on the element. For example,
     // "/ns1:Rec/ns1:geom[2]" with ns1 mapped to urn:x gives "urn:x<geom[2]".
     StringTokenizer st1 = new StringTokenizer(xpath,"/");
     String newXPath="";
     Hashtable ht = null;
     // This is a reverse map from prefix to namespace. A prefixed step with an empty or null table
     // finds no map and fails.
     if ((nsTable!=null)&&(nsTable.size()>0)) {
      Enumeration en = nsTable.keys();
      ht = new Hashtable();
      while(en.hasMoreElements()){
         String str = (String)en.nextElement();
         ht.put((String)nsTable.get(str),str);
      }
     }
     boolean first=true;
     while(st1.hasMoreTokens()) {
         String tok= st1.nextToken();
       if (first) {
          // The first step is the root element that processXPath puts in front, so it is left out.
          first = false;
       }
       else {
        if (tok.indexOf(":")>0) {
           StringTokenizer st2 = new StringTokenizer(tok,":");
           String prefix = st2.nextToken();
           String elem = st2.nextToken();
           String ns = (String)ht.get(prefix);
           if (newXPath.equals("")) {
              newXPath = ns + "<" + elem;
           } else {
              newXPath = newXPath + ">" + ns + "<" + elem;
           }
         } else {
           if (newXPath.equals("")) {
             // Unprefixed steps get CSWConstants.NULL as namespace, the marker processIdXPath
             // treats as "no namespace".
             newXPath = CSWConstants.NULL + "<" + tok;
           } else {
            newXPath = newXPath + ">" + CSWConstants.NULL +"<" + tok;
           }
        }

      }
    }
  return newXPath;
 
  }
 /**************************************************************************************
  * Transalate normalized spatial node path to the actual one
  * @normalizedPath : Normalized spatial node path
  * @actualPath : Actual path stored in the FULL node for which spatial node has been found
  **************************************************************************************/
  public static String getActualSpatialArrPath(String normalizedPath, String actualPath) {
     logger.finest("normalizedPath : " + normalizedPath );
     logger.finest("actualPath : " + actualPath );
     // The result takes its steps from actualPath, cut to the number of steps in normalizedPath.
     // For example, two normalized steps and three actual steps give the first two actual steps.
     StringTokenizer st1 = new StringTokenizer(normalizedPath, CacheConstants.SPATIALPATHELEMSEP);
     StringTokenizer st2 = new StringTokenizer(actualPath, CacheConstants.SPATIALPATHELEMSEP);
     String ret1 = "";
     while (st1.hasMoreTokens() && st2.hasMoreTokens() ) {
          String tok1 = st1.nextToken();
          String tok2 = st2.nextToken();
          if (!ret1.equals("")) {
             ret1 = ret1 + CacheConstants.SPATIALPATHELEMSEP+tok2;
          } else {
            ret1 = tok2;
          }
      }
      logger.finest("actualPath after txf : " + ret1 );
     return ret1;
  }

  public static ArrayList<ArrayList<String>> processSpatialArrUpdPaths(XMLDocument doc, ArrayList<ArrayList<String>> spatialArrPaths, 
     String updateSpatialArr, String updateSpatialFullRecord,
     ArrayList<ArrayList<String>> partialPaths, String namespace, String element ) 
     throws XSLException {

    ArrayList<ArrayList<String>> pathList = null;  
         ArrayList<String> arr ;
    int j ,k, l, m;
         ArrayList<String> res,tmp;

    // spatialArrPaths is dereferenced here before the null check, and pathList at the end. The
    // list must be non-null and non-empty.
    logger.finest("spatialArrPaths size: " + spatialArrPaths.size());
    logger.finest("updArrMap : " + updateSpatialArr  );
    logger.finest("updFullMap : " + updateSpatialFullRecord );
    
    if (spatialArrPaths != null) {
       for (int i=0; i < spatialArrPaths.size(); i++) {
          // updateSpatialArr, updateSpatialFullRecord and partialPaths must each have an entry for
          // every index. Flag '0' gives a null entry at that index.
          if (updateSpatialArr.charAt(i) == '1') {
             if (updateSpatialFullRecord.charAt(i) == '1') {
                ArrayList<String> path = spatialArrPaths.get(i);
                arr = new ArrayList<String>();
                for (j=0; j < path.size(); j++) {
                   Hashtable nsTable = new Hashtable();
                   res = processXPath((String)path.get(j),nsTable,"",namespace, element);
                   tmp = enumeratePaths(doc,(String)res.get(0),nsTable);
                   for (k=0; k<tmp.size(); k++) {
                       arr.add((String)tmp.get(k)+"/*[1]");
                       String newPath = expandPath((String)tmp.get(k),nsTable);
                       arr.add((String)res.get(1));
                       arr.add(newPath+">*[1]");
                   }
                }
                if (pathList==null) {
                    pathList = new ArrayList<ArrayList<String>>();
                }
                pathList.add(arr);
                logger.finest("Adding4 : i = " + i);
             } else {
                ArrayList<String> partialPath = new ArrayList<String>();
                ArrayList<String> pPath = partialPaths.get(i);
                if (pPath != null) {
                   for (j=0; j < pPath.size(); j++) {
                     String partPath = (String)pPath.get(j);
                     logger.finest("partialPaths : " + i + " " + partPath );
                     // Partial paths are not enumerated against doc. The third entry keeps the
                     // caller's original path text instead of re-expanding it.
                     res = processXPath(partPath,new Hashtable(),"",namespace, element);
                     partialPath.add((String)res.get(0)+"/*[1]");
                     partialPath.add((String)res.get(1));
                     partialPath.add(partPath+">*[1]");
                   }
                   if (pathList == null) 
                      pathList = new ArrayList<ArrayList<String>>();
                   pathList.add(partialPath);
                   logger.finest("Adding3 : i = " + i);
                } else {
                   logger.finest("partialPaths : " + i + " is NULL");
                   if (pathList == null)
                      pathList = new ArrayList<ArrayList<String>>();
                   pathList.add(null);
                   logger.finest("Adding2 : i = " + i);
                }
             }
          } else {
             if (pathList == null)
                pathList = new ArrayList<ArrayList<String>>();
             pathList.add(null);
             logger.finest("Adding1 : i = " + i);
          }
       }
    }
    logger.finest("Res size : " + pathList.size());
    return pathList;
  }
  /***************************************************************************************
   * Util method to change String to ArrayList
   * @String
   ***************************************************************************************/
  public static ArrayList convertStringToArrayList(String str) {
    // Each character becomes a one-character string, for example "101" gives ["1","0","1"]. Null
    // or empty input gives null, not an empty list.
    if (str==null || str.equals(""))
       return null;
    ArrayList res = new ArrayList();
    char [] arr = new char[1];
    for (int i=0; i < str.length(); i++) {
       arr[0] = str.charAt(i);
       res.add(new String(arr));
    }
    return res;
  }
  /***************************************************************************************
   * Print list list
   * @arrayListList
   ***************************************************************************************/
  public static void print(ArrayList<ArrayList<String>> arrayListList) {
     // Logging is at finest level only. Null inner lists are listed by index with no entries.
     ArrayList<String> arrayList;
     if (arrayListList != null) {
       for (int i=0; i<arrayListList.size(); i++) {
          arrayList = arrayListList.get(i);
          logger.finest(" i = " + i);
          if (arrayList != null) {
             for (int j=0; j<arrayList.size(); j++) {
                String coll = (String)arrayList.get(j);
                logger.finest("j = :" + j + " : " + coll);
             }
          }
       }
     }
  }
  

}
