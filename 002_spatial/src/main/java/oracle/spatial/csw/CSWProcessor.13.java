package oracle.spatial.csw;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import oracle.spatial.geometry.DataException;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.WSSpatialCollectionInfo;
import oracle.spatial.ws.cache.CacheItem;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import org.w3c.dom.Node;

public class CSWProcessor { 
  static Logger logger = 
                   Logger.getLogger("oracle.spatial.csw.CSWProcessor");  

  static Hashtable exceptionMessageBundle = new Hashtable(); 


  static void generateDescribeRecordTypeImport(String type, 
                                               DescribeRecordResponse drr, 
                                               CSWRequest cswr, 
                                               Hashtable ht) throws CSWException {
  // Types with a cached XSD reference are only grouped by that reference

        if (cswr.getCSWCacheManager().getrtXSDRef(type) != null) {
          String modifiedXSDRef = cswr.getCSWCacheManager().getrtXSDRef(type);
          Object o = null; 

          ArrayList al = null; 
        // Add to Hashtable ht
          if (ht.get(modifiedXSDRef) == null) {
            al = new ArrayList(); 
            ht.put(modifiedXSDRef, al);            
          }
          else {
            al = (ArrayList)ht.get(modifiedXSDRef);  
          }

          al.add(type); 
        }
        else {
          XMLDocument xd = (XMLDocument)drr.getXMLDocument();
          XMLElement xe = (XMLElement)drr.getRoot();
          Hashtable h = (Hashtable)cswr.getCSWCacheManager().getTypeInfo().get(type);
          if (h == null) {
            // throwCSWException always throws for every request type, so execution never reaches
            // the record type id lookup with a null h.
            throwCSWException((CSWRequest)cswr, "CSW-1005", null); 
          } 
          // The record type id must be stored as an Integer, or this cast fails.
          String id = "" + ((Integer)h.get(CSWConstants.RECORDTYPEID)).intValue();      
       // Create an xsd:import (or xsd:include) element 
          String ns = getNsUrlSegment(type); 
          logger.finest("namespace : " + ns);
          // A literal "null" string is handled the same as a missing namespace, so it never
          // becomes a namespace attribute.
          if ( (ns != null) && !ns.equals("null") )  {//namespace exists
            XMLElement imp = (XMLElement) xd.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:import");        
            xe.appendChild(imp);
            imp.setAttribute("namespace", ns);    
            imp.setAttribute("schemaLocation", (String)cswr.getGetBaseURI() + "?recordTypeId=" + id);    
          } 
          else {
            // With no namespace, xsd:include is used instead, because it takes no namespace
            // attribute.
            XMLElement imp = (XMLElement) xd.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:include");        
            xe.appendChild(imp);
            imp.setAttribute("schemaLocation", (String)cswr.getGetBaseURI() + "?recordTypeId=" + id);    
          } 
          logger.finest("schemaLocation : " + cswr.getGetBaseURI() + "?recordTypeId=" + id);
        }
  }

 



  static void throwCSWException(String handle, String exceptionCode, Exception e) throws CSWException{
      // The message is null when the code is not in the bundle.
      String message = (String)exceptionMessageBundle.get(exceptionCode);  
      throw new CSWException(exceptionCode, handle, message, e); 
  }
  
  static void throwCSWException(CSWRequest cswr, String exceptionCode, Exception e) throws CSWException {
    String message = (String)exceptionMessageBundle.get(exceptionCode);
    // GetRecords 
    if (cswr.getType() == 1) {
      String handle = ((GetRecordsRequest)cswr.getRequest()).getHandle();
      throw new CSWException(exceptionCode, handle, message, e);
    }      
    // GetRecordById
    else if (cswr.getType() == 2) {
      GetRecordByIdRequest grbir = (GetRecordByIdRequest)cswr.getRequest(); 
      throw new CSWException(exceptionCode, null, message, e);
    }  
    // GetDomain 
    else if (cswr.getType() == 5) {
      GetDomainRequest gdr = (GetDomainRequest)cswr.getRequest(); 
      throw new CSWException(exceptionCode, null, message, e);
    }

    // GetCapabilities 
    else if (cswr.getType() == 3) {
      GetCapabilitiesRequest gcr = (GetCapabilitiesRequest)cswr.getRequest(); 
      throw new CSWException(exceptionCode, null, message, e);
    }

    // Transaction
    else if (cswr.getType() == 6) {
      throw new CSWException(exceptionCode, null, message, e);
    }  
    // DescribeRecord 
    else if (cswr.getType() == 4) {
      DescribeRecordRequest drr = (DescribeRecordRequest)cswr.getRequest(); 
      throw new CSWException(exceptionCode, null, message, e);
    }     

   // Harvest
    else if (cswr.getType() == 7) {
      HarvestRequest hr = (HarvestRequest)cswr.getRequest(); 
      throw new CSWException(exceptionCode, null, message, e);
    }     
    else {
      // An unknown request type loses the code and message and wraps only e.
      throw new CSWException(e);
    }
  }


   /* Builds the SQL where clause for a filter node; returns null when there is no filter. */

   public static String generateWhereClause(Connection conn, 
                                     Node n, 
                                     String tabAlias, 
                                     String tabName, 
                                     ArrayList bindParam, 
                                     ArrayList propNames, 
                                     CSWRequest cswr, 
                                     boolean multiTable, 
                                     ArrayList tableNames, 
                                     Hashtable<String, WSSpatialCollectionInfo> spatialQueryInfo) throws DataException, 
                                                                        CSWException {
    // Callers must handle a null result, which means no filter was given.
    if (n == null) {   
      return null; 
    } 
    else {    
      // New Hashtables are passed on each call, so no state is shared between filters.
      return generateFilterOpWhereClause (conn, 
                                          n, 
                                          bindParam, 
                                          tabAlias, 
                                          propNames, 
                                          false, 
                                          cswr, 
                                          multiTable, 
                                          tableNames,
                                          spatialQueryInfo, 
                                          new Hashtable(), 
                                          new Hashtable()); 
    }    
  }

  static CacheItem getBindParamValue(String value, int type) {
    CacheItem ci = new CacheItem(); 
    ci.setType(type); 
    // Type 12 keeps the value as a string. Any other type is parsed as an Integer, so a
    // non-numeric value throws NumberFormatException.
    if (type == 12) {
      ci.setContent(value); 
    }
    else {
      ci.setContent(Integer.valueOf(value)); 
    } 
    return ci; 
  }


}
