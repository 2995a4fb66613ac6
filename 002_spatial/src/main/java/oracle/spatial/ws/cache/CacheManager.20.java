package oracle.spatial.ws.cache;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;
import oracle.spatial.wfs.WFSConstants;
import oracle.spatial.wfs.WFSUtil;
import oracle.sql.NUMBER;
import org.w3c.dom.Node;

/**
 * Holds per-feature-type metadata. featureTypeTableMap maps a feature type name to the table or
 * view name that loadAllColNames queries.
 */
public class CacheManager {
  //Logger variables
  static Logger logger = Logger.getLogger(CacheManager.class.getName() );
  
  //featureTypeTable is indexed by the featureType
  //and the content of each table item is a nested hashtable
  //of feature type metadata, e.g.
  //  - FTPKFORMATEDCOLS                               ->  ArrayList of formatted key cols
  //  - MTABLEVIEWVALS( M Table Distinct View VALues) -> ArrayList of strings 
  //  - MTABLEPKEYVAL(M Table Distinct Primary Key VALues)  -> ArrayList (per view value) of pk cols
  //  - VIEW_TABLE_FORMATTED_KEYS                      -> ArrayList(for each distinct values) of ArrayList(for each pk col)
  //                                                       of formatted key string
  //  - CacheConstants.ALL_COL_NAMES                   -> ArrayList of all data column names
  Hashtable featureTypeTable = new Hashtable();
  
  // this is using featureType as the key into this table.
  Hashtable featureTypeTableMap = new Hashtable();


  /**
   * Returns true when any key differs from WFSConstants.NULL. An empty table gives false.
   */
  boolean isNotNullNSHt(Hashtable nsht){
    boolean rc = false;
    for (Enumeration e = nsht.keys(); e.hasMoreElements() ;) {
      String nsuri = (String)e.nextElement();

      if (!nsuri.equals(WFSConstants.NULL))
        rc = true;
    }

    return rc;
  }  


  /*
   * This routine generates an XMLTable clause for a particular
   * table/identifying element, including the XML namespace clause
   * when the column paths use namespaces.
   *
   */
  public String generateXMLTableClause(String identifyingElem, ArrayList colInfoAL)
  {
    // Maps each namespace URI to a generated prefix, "xtns0", "xtns1", and so on, in the order
    // URIs are first met across all column paths. A URI used by several paths shares one prefix.
    Hashtable namespaceHt = new Hashtable();
    int nsi = 0;
    // colInfoAL holds the column paths at index 0 and a parallel list of String[] {type, length}
    // at index 1. Entry i of one list describes the same column as entry i of the other.
    ArrayList pathAL = (ArrayList)colInfoAL.get(0);
    ArrayList typeAL = (ArrayList)colInfoAL.get(1);

    if (pathAL != null) {
      for (int i = 0; i < pathAL.size(); i++) {
        String colPath = (String)pathAL.get(i);

        StringTokenizer pathTokens = new StringTokenizer(colPath,
                    CacheConstants.SPATIALPATHELEMSEP);

        for ( ; pathTokens.hasMoreElements(); ) {

          String token = (String)pathTokens.nextElement();
          String nsUrlStr = getNsUrlSegment(token);
          getNameSegment(token);

          // A null or WFSConstants.NULL segment marks an element without a namespace and gets no
          // prefix. Already-seen URIs keep their first prefix.
          if ( (nsUrlStr != null) && !nsUrlStr.equals(WFSConstants.NULL) &&
                namespaceHt.get(nsUrlStr) == null ) {

              namespaceHt.put(nsUrlStr,"xtns" + (nsi++));
          }
        }
      }
    }
    // does not include identifyingElem
    ArrayList AliasedColAL = getAliasedColList(namespaceHt,pathAL);

    // Example result: XMLTable(  XMLNamespaces ('u' as "xtns0" ), 'xtns0:Elem' PASSING t.datacol
    // COLUMNS indexcol0 varchar2(30) PATH 'xtns0:a/text()').
    StringBuffer result = new StringBuffer("XMLTable( ");
    
    if (namespaceHt.size() > 0) {
        if (isNotNullNSHt(namespaceHt)) {        
            // if the document has namespaces then add the namespace clause 
            result.append(" XMLNamespaces (");
            
            for (Enumeration e = namespaceHt.keys(); e.hasMoreElements() ;) {
                String nsuri = (String)e.nextElement();
                String xtns = (String)namespaceHt.get(nsuri);
                if ( !nsuri.equals(WFSConstants.NULL) ) {
                    result.append("'"+nsuri+"'" + " as " + "\"" + xtns + "\" ");
                    if (e.hasMoreElements())
                        result.append(",");
                }
        
            }
            result.append("), ");
        }
    }

    // getNsUrlSegment must return non-null here, because equals is called on the result. The loop
    // above tolerates null. The prefix is looked up only among the namespaces collected from the
    // column paths.
    String nsUrlStr = getNsUrlSegment(identifyingElem);
    String nameStr = getNameSegment(identifyingElem);
    
    if (!nsUrlStr.equals(WFSConstants.NULL)) {
        String prefixStr = (String)namespaceHt.get(nsUrlStr);
        
        result.append("'"+prefixStr+":"+nameStr+"' PASSING t.datacol COLUMNS ");
    } else {
        result.append("'"+nameStr+"' PASSING t.datacol COLUMNS ");        
    }
     
    // Columns are named indexcol0, indexcol1, and so on, by position. A comma goes between columns
    // only, never after the last one.
    for (int i = 0; i < AliasedColAL.size(); i++) {
        String pathStr = (String)AliasedColAL.get(i);
        // Paths are made relative to the identifying element, so the leading root step is dropped.
        pathStr = removeRoot(pathStr);
        // now create a part of the table clause
        
        // retrieve the type information for this column 
        String xmlTableColTypeStr = ((String[])typeAL.get(i))[0];      
        String xmlTableColLenStr = ((String[])typeAL.get(i))[1];
        

        // Type tests compare whole normalized type names, so "TIMESTAMP" and "TIMESTAMP WITH TIME
        // ZONE" never both match.
        if (isTypeVarChar(xmlTableColTypeStr)) {            
            
            result.append("indexcol"+i +" varchar2(" + xmlTableColLenStr + ") PATH ");

            // Attribute paths select the attribute value directly. Element paths need /text() to
            // yield the element's text.
            if (isAttributeAliasedPath(pathStr)) {
                result.append("'" + pathStr + "'");
            } else {
                result.append("'" + pathStr + "/text()'");
            }

            if (i < AliasedColAL.size() - 1) {
                result.append(",");
            }

        } else if (isTypeChar(xmlTableColTypeStr) ) {

            result.append("indexcol"+i +" char(" + xmlTableColLenStr + ") PATH ");

            if (isAttributeAliasedPath(pathStr)) {
                result.append("'" + pathStr + "'");
            } else {
                result.append("'" + pathStr + "/text()'");
            }

            if (i < AliasedColAL.size() - 1) {
                result.append(",");
            }
        } else if (isTypeTs(xmlTableColTypeStr) ) {      
            
            // Timestamp columns always use precision 6, and the length entry is ignored.
            result.append("indexcol"+i +" timestamp(6) PATH ");

            if (isAttributeAliasedPath(pathStr)) {
                result.append("'" + pathStr + "'");
            } else {
                result.append("'" + pathStr + "/text()'");
            }

            if (i < AliasedColAL.size() - 1) {
                result.append(",");
            }

        } else if (isTypeTsTz(xmlTableColTypeStr)) {      
            
            result.append("indexcol"+i +"  timestamp with time zone PATH ");
            
            if (isAttributeAliasedPath(pathStr)) {
                result.append("'" + pathStr + "'");
            } else {
                result.append("'" + pathStr + "/text()'");
            }

            if (i < AliasedColAL.size() - 1) {
                result.append(",");
            }

        } else if ( isTypeDate(xmlTableColTypeStr) ) {
            
            result.append("indexcol"+i + " DATE PATH ");

            if (isAttributeAliasedPath(pathStr)) {
                result.append("'" + pathStr + "'");
            } else {
                result.append("'" + pathStr + "/text()'");
            }

            if (i < AliasedColAL.size() - 1) {
                result.append(",");
            }

            
        } else {  // any other type, e.g. number or one of its variants such as integer
            
            // Other types are copied through as written. The length is added only when it is
            // present and non-empty, so "NUMBER" with length "10" becomes NUMBER(10).
            if ( (xmlTableColLenStr != null) && !xmlTableColLenStr.equals("") ) {
            result.append("indexcol"+i + " "+ xmlTableColTypeStr + 
                    "(" + xmlTableColLenStr + ")" + "  PATH ");
            } else {
                result.append("indexcol"+i + " "+ xmlTableColTypeStr + "  PATH ");
            }
                
            if (isAttributeAliasedPath(pathStr)) {
                result.append("'" + pathStr + "'");
            } else {
                result.append("'" + pathStr + "/text()'");
            }           

            if (i < AliasedColAL.size() - 1) {
                result.append(",");
            }
        }
    }       

    result.append(")");    
    return result.toString();
  }
  
  /**
   * Same clause as generateXMLTableClause. The leading " , " lets it follow another table in a
   * FROM list, and the trailing " v " gives the XMLTable the alias v.
   */
  public String generateXMLTableClauseEMBSQL(String identifyingElem, ArrayList colInfoAL)
  {
    Hashtable namespaceHt = new Hashtable();
    int nsi = 0;
    ArrayList pathAL = (ArrayList)colInfoAL.get(0);
    ArrayList typeAL = (ArrayList)colInfoAL.get(1);
    
    if (pathAL != null) {
      for (int i = 0; i < pathAL.size(); i++) {
        String colPath = (String)pathAL.get(i);

        StringTokenizer pathTokens = new StringTokenizer(colPath,
                    CacheConstants.SPATIALPATHELEMSEP);

        for ( ; pathTokens.hasMoreElements(); ) {

          String token = (String)pathTokens.nextElement();
          String nsUrlStr = getNsUrlSegment(token);
          getNameSegment(token);

          if ( (nsUrlStr != null) && !nsUrlStr.equals(WFSConstants.NULL) &&
                namespaceHt.get(nsUrlStr) == null ) {

              namespaceHt.put(nsUrlStr,"xtns" + (nsi++));
          }
        }
      }
    }
    // does not include identifyingElem
    ArrayList AliasedColAL = getAliasedColList(namespaceHt,pathAL);

    StringBuffer result = new StringBuffer(" , XMLTable( ");

    if (namespaceHt.size() > 0) {
        if (isNotNullNSHt(namespaceHt)) {
            // if the document has namespaces then add the namespace clause
            result.append(" XMLNamespaces (");

            for (Enumeration e = namespaceHt.keys(); e.hasMoreElements() ;) {
                String nsuri = (String)e.nextElement();
                String xtns = (String)namespaceHt.get(nsuri);
                if ( !nsuri.equals(WFSConstants.NULL) ) {
                    result.append("'"+nsuri+"'" + " as " + "\"" + xtns + "\" ");
                    if (e.hasMoreElements())
                        result.append(",");
                }

            }
            result.append("), ");
        }
    }

    String nsUrlStr = getNsUrlSegment(identifyingElem);
    String nameStr = getNameSegment(identifyingElem);

    if (!nsUrlStr.equals(WFSConstants.NULL)) {
        String prefixStr = (String)namespaceHt.get(nsUrlStr);

        result.append("'"+prefixStr+":"+nameStr+"' PASSING t.datacol COLUMNS ");
    } else {
        result.append("'"+nameStr+"' PASSING t.datacol COLUMNS ");
    }

    for (int i = 0; i < AliasedColAL.size(); i++) {
        String pathStr = (String)AliasedColAL.get(i);
        pathStr = removeRoot(pathStr);
        // now create a part of the table clause

        // retrieve the type information for this column
        String xmlTableColTypeStr = ((String[])typeAL.get(i))[0];
        String xmlTableColLenStr = ((String[])typeAL.get(i))[1];

        if (isTypeVarChar(xmlTableColTypeStr)) {
            result.append("indexcol"+i +" varchar2(" + xmlTableColLenStr + ") PATH ");

            if (isAttributeAliasedPath(pathStr)) {
                result.append("'" + pathStr + "'");
            } else {
                result.append("'" + pathStr + "/text()'");
            }

            if (i < AliasedColAL.size() - 1) {
                result.append(",");
            }

        } else if (isTypeChar(xmlTableColTypeStr) ) {

            result.append("indexcol"+i +" char(" + xmlTableColLenStr + ") PATH ");

            if (isAttributeAliasedPath(pathStr)) {
                result.append("'" + pathStr + "'");
            } else {
                result.append("'" + pathStr + "/text()'");
            }

            if (i < AliasedColAL.size() - 1) {
                result.append(",");
            }
        } else if (isTypeTs(xmlTableColTypeStr) ) {

            result.append("indexcol"+i +" timestamp(6) PATH ");

            if (isAttributeAliasedPath(pathStr)) {
                result.append("'" + pathStr + "'");
            } else {
                result.append("'" + pathStr + "/text()'");
            }

            if (i < AliasedColAL.size() - 1) {
                result.append(",");
            }

        } else if (isTypeTsTz(xmlTableColTypeStr)) {

            result.append("indexcol"+i +"  timestamp with time zone PATH ");

            if (isAttributeAliasedPath(pathStr)) {
                result.append("'" + pathStr + "'");
            } else {
                result.append("'" + pathStr + "/text()'");
            }

            if (i < AliasedColAL.size() - 1) {
                result.append(",");
            }

        } else if ( isTypeDate(xmlTableColTypeStr) ) {

            result.append("indexcol"+i + " DATE PATH ");

            if (isAttributeAliasedPath(pathStr)) {
                result.append("'" + pathStr + "'");
            } else {
                result.append("'" + pathStr + "/text()'");
            }

            if (i < AliasedColAL.size() - 1) {
                result.append(",");
            }
        } else {  // any other type, e.g. number or one of its variants such as integer

            if ( (xmlTableColLenStr != null) && !xmlTableColLenStr.equals("") ) {
            result.append("indexcol"+i + " "+ xmlTableColTypeStr +
                    "(" + xmlTableColLenStr + ")" + "  PATH ");
            } else {
                result.append("indexcol"+i + " "+ xmlTableColTypeStr + "  PATH ");
            }

            if (isAttributeAliasedPath(pathStr)) {
                result.append("'" + pathStr + "'");
            } else {
                result.append("'" + pathStr + "/text()'");
            }

            if (i < AliasedColAL.size() - 1) {
                result.append(",");
            }
        }
    }

    // close the clause and add the table alias
    result.append(") v ");
    return result.toString();
  }

  /**
   * Drops one leading "/" and then everything up to and including the next "/". For example,
   * "/a/b/c" gives "b/c" and "a/b" gives "b". "a" is returned unchanged, because indexOf returns
   * -1 and substring(0) keeps the whole string.
   */
  String removeRoot(String origStr) {
    String origPlusStr = origStr;
    if (origStr == null) {
      return null;
    }
    
    if (origStr.indexOf("/") == 0) {
      origPlusStr = origStr.substring(1);
    }

    return origPlusStr.substring(origPlusStr.indexOf("/") +
      1);
}

  /**
   * Turns a comparison into SQL and appends the bind values to bindItemsAL in the same order as
   * their "?" placeholders.
   */
  String processComparisonExpr(String comparisonOp, Node nodePascal, Node firstChildPascal, Node secondChildPascal,
                               ArrayList bindItemsAL, boolean refOnLHS,
                               ArrayList aliasedColNamesAL, ArrayList xmlTypeColNamesAL,
                               Hashtable aliasedColNamesHt, String indexStr, boolean allowJSONPath, ArrayList jsonDocColArray) throws CacheException {
    String result = "";
    int exprType = findType(nodePascal, xmlTypeColNamesAL, aliasedColNamesHt, indexStr,allowJSONPath, jsonDocColArray);
          
    // When both sides are literals, both values are bound rather than placed in the SQL text.
    if (exprType == CacheConstants.ET_ALLLITERAL) {
      
      String fstLitStr = "";
      String sndLitStr = "";

      Node sndLiteral =   getFirstNonWSChildNode(secondChildPascal);
           
      sndLitStr = sndLiteral.getNodeValue().trim();
      
      Node fstLiteral =   getFirstNonWSChildNode(firstChildPascal);
           
      fstLitStr = fstLiteral.getNodeValue().trim();

      // One-element arrays serve as out parameters that receive the parsed NUMBER from isNUMBER.
      NUMBER [] num2   = new NUMBER[1]; num2[0] = null;
      NUMBER [] num1  = new NUMBER[1]; num1[0] = null;
      
      // Both literals are bound as NUMERIC only when both parse as numbers. If one does not, both
      // are bound as VARCHAR. For example, "5" and "x" are both bound as strings.
      if ( isNUMBER(fstLitStr, num1) && isNUMBER(sndLitStr,num2)) {
          CacheItem ci;

          ci = new CacheItem();
          ci.setContent(num1[0]);
          ci.setType(Types.NUMERIC);
          bindItemsAL.add(ci);
            
          ci = new CacheItem();
          ci.setContent(num2[0]);
          ci.setType(Types.NUMERIC);
          bindItemsAL.add(ci);
          result = "( ? > ? )";            
       
      } else {
          CacheItem ci;
          
          ci = new CacheItem();
          ci.setContent(fstLitStr);
          ci.setType( Types.VARCHAR);
          bindItemsAL.add(ci);
            
          ci = new CacheItem();
          ci.setContent(sndLitStr);
          ci.setType( Types.VARCHAR);
          bindItemsAL.add(ci);
          
          result = "( ? > ? )"; 
          
      }
      
      return result;
    } else if ((exprType == CacheConstants.ET_NUMBER) ||
               (exprType == CacheConstants.ET_DATE) ||
               (exprType == CacheConstants.ET_TS) ||
               (exprType == CacheConstants.ET_TS_TZ) ||
               (exprType == CacheConstants.ET_GDAY) ||
               (exprType == CacheConstants.ET_GMONTH) ||
               (exprType == CacheConstants.ET_GYEAR) ||
               (exprType == CacheConstants.ET_GYEARMONTH) ||
               (exprType == CacheConstants.ET_GMONTHDAY) ||
                (exprType == CacheConstants.ET_STRING) ||
               (exprType == CacheConstants.ET_TIME) || 
               (exprType == CacheConstants.ET_UNKNOWN)){
      
      // The left side is generated first, so its bind items come before the right side's, matching
      // the placeholder order in the SQL.
      result = " ( " +
          generateDocExprNode(firstChildPascal, exprType, aliasedColNamesAL,
                              indexStr, bindItemsAL, refOnLHS,
                              aliasedColNamesHt, allowJSONPath, jsonDocColArray) + comparisonOp +
          generateDocExprNode(secondChildPascal, exprType, aliasedColNamesAL,
                              indexStr, bindItemsAL, refOnLHS,
                              aliasedColNamesHt, allowJSONPath, jsonDocColArray) + " ) ";
    } else {
      throwCacheException("Cache-1010", null);
      return ""; // dummy to keep compiler happy
    }
    return result;
  }
    
  /**
   * Shallow copy: the elements are shared with the input list. A null input gives null.
   */
  public ArrayList copyList(ArrayList inal) {
    if (inal == null) {
      return null;
    }
    ArrayList outal = new ArrayList();

    for (int i = 0; i < inal.size(); i++) {
      outal.add(inal.get(i));
    }

    return outal;
    
  }

  // this removes redundant whitespace from a string
  public String adjustWS(String arg) {
      // Collapses runs of whitespace into single spaces and drops leading and trailing whitespace.
      // For example, "  timestamp   with  time zone " becomes "timestamp with time zone". An
      // all-whitespace input gives "".
      if (arg == null)
          return null;
      String result = "";
      StringTokenizer st = new StringTokenizer(arg);
      boolean firstTime = true;
          
      while (st.hasMoreTokens()) {
          if (!firstTime) 
              result += " " +st.nextToken();
          else {
              result = st.nextToken();
              firstTime=false;
          }}
      return result;           
  }
  
  
  // take the whitespace tokenized string
  public boolean isTypeNumber(String arg) {
      // The argument must not be null, since adjustWS returns null for null and toUpperCase would
      // then fail. Matching ignores case, and whitespace is normalized first, so "double
      // precision" matches.
      arg = adjustWS(arg);
      if (arg.toUpperCase().equals("NUMBER") ||
          arg.toUpperCase().equals("NUMERIC") ||
          arg.toUpperCase().equals("FLOAT") ||
          arg.toUpperCase().equals("DOUBLE PRECISION") ||
          arg.toUpperCase().equals("INTEGER") ||
          arg.toUpperCase().equals("INT") ||
          arg.toUpperCase().equals("DECIMAL") ||
          arg.toUpperCase().equals("DEC") ||
          arg.toUpperCase().equals("REAL")  ||
          arg.toUpperCase().equals("SMALLINT")        
           )
          return true;
       else 
          return false;           
  }

  public boolean isTypeTsTz(String arg) {
      arg = adjustWS(arg);
      if (arg.toUpperCase().equals("TIMESTAMP WITH TIME ZONE")) {
          return true;
      }
      else 
          return false;           
  }

  public boolean isTypeTs(String arg) {
      arg = adjustWS(arg);
      
      if (arg.toUpperCase().equals("TIMESTAMP")) {
          return true;
      }
      else 
          return false;           
  }

  public boolean isTypeDate(String arg) {
      arg = adjustWS(arg);
      
      if (arg.toUpperCase().equals("DATE")) {
          return true;
      }
      else 
          return false;           
  }
  
  public boolean isTypeChar(String arg) {
      arg = adjustWS(arg);
      
      if (arg.toUpperCase().equals("CHAR")) {
          return true;
      }
      else 
          return false;           
  }
  
  public boolean isTypeVarChar(String arg) {
      arg = adjustWS(arg);
      if (arg.toUpperCase().equals("VARCHAR2")) {
          return true;
      }
      else 
          return false;           
  }

  /**
   * ftName must be a key of featureTypeTable. An unknown name fails on temp.get.
   */
  public ArrayList getFeatureTypeFormattedKeyCols(String ftName){
      Hashtable temp = (Hashtable)featureTypeTable.get(ftName);
      ArrayList tempReturn = (ArrayList)temp.get(CacheConstants.FTPKFORMATEDCOLS);
      return tempReturn;
  }
  
  /**
   * Returns null for doc-based or unknown feature types, or when no keys were stored. Only the
   * first key list is used.
   */
  public ArrayList getSingleTableViewFeatureTypeFormattedKeyCols(String ftName){
      ArrayList keyCols = null;
      
    if (!isDocBasedFeatureType(ftName)) {
            Hashtable temp  = (Hashtable)featureTypeTable.get(ftName);
            
            if ( temp != null) {   
                ArrayList keyColsList = (ArrayList)temp.get(CacheConstants.VIEW_TABLE_FORMATTED_KEYS);
                // note there is supposed to be only one instance of key cols here
                if ((keyColsList != null) && (keyColsList.size() > 0)) {
                    keyCols = (ArrayList)keyColsList.get(0);                
                }      
            }        
    }
      
      return keyCols;
  }
  
  public ArrayList getSingleTableViewFeatureTypePKCols(String ftName){
      ArrayList pkCols = null;
      
      if (!isDocBasedFeatureType(ftName)) {
          Hashtable temp  = (Hashtable)featureTypeTable.get(ftName);
          
          if ( temp != null) { 
              ArrayList keyColsList = (ArrayList)temp.get(CacheConstants.MTABLEPKEYVAL);
              // note there is supposed to be only one instance of key cols here
              if ((keyColsList != null) && (keyColsList.size() > 0)) {
                  pkCols = (ArrayList)keyColsList.get(0);                
              }      
          }        
      }
      return pkCols;
  }
  
  /**
   * MTABLEVIEWVALS and VIEW_TABLE_FORMATTED_KEYS are parallel lists. The position of viewValue in
   * the first list selects its key list in the second. Returns null when viewValue is not found.
   * ftName must be registered.
   */
  public ArrayList getViewTableFormattedKeyCols(String ftName, String viewValue){
      Hashtable temp = (Hashtable)featureTypeTable.get(ftName);
      ArrayList origAL = (ArrayList)temp.get(CacheConstants.MTABLEVIEWVALS);
      ArrayList tempReturn = (ArrayList)temp.get(CacheConstants.VIEW_TABLE_FORMATTED_KEYS);
      if (tempReturn != null) {
        for (int i = 0; i < origAL.size(); i++) {
              if (((String)origAL.get(i)).equals(viewValue))
                return (ArrayList)tempReturn.get(i);
          }
      }
      return null;
  }

  public ArrayList getAllColNames(String ftName) {
      Hashtable temp = (Hashtable)featureTypeTable.get(ftName);
      ArrayList tempReturn = (ArrayList)temp.get(CacheConstants.ALL_COL_NAMES);
      return tempReturn;
  }

  /**
   * Stores the column names of each non-doc-based feature type's table or view under
   * ALL_COL_NAMES, replacing any earlier list. An SQLException stops the loop, and later feature
   * types are left unloaded.
   */
  public void loadAllColNames(Connection conn) throws SQLException {
      
      Enumeration ftti = this.featureTypeTable.keys();
      
      String oTabName = null;
      String fTypeName = null;
      String dbCommandStr = null;
      
      while (ftti.hasMoreElements()) {
          fTypeName = (String)ftti.nextElement();
          if (!isDocBasedFeatureType(fTypeName)) {

              // get the object (table/view) name for this feature type id
              oTabName = (String) featureTypeTableMap.get(fTypeName);
              logger.finest("oTabName:" + oTabName + " ; " 
                + "fTypeName:" + fTypeName);
                              
              // The name is concatenated into the SQL text, so it goes through Util.checkSQLName,
              // with its length limit, first.
              oTabName = Util.checkSQLName(oTabName,CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);            
              // Only the result set metadata is needed, so at most one row is fetched.
              dbCommandStr = " select *  "+ " from " +  
                        oTabName + " where rownum = 1";
              logger.finest(dbCommandStr);
              
              OraclePreparedStatement stmt = null;
              OracleResultSet rset = null;
              
              
              try{
                  
                  stmt = (OraclePreparedStatement)
                      conn.prepareStatement(dbCommandStr);
                  
                  logger.finest("DB Command : "+ dbCommandStr);
                  
                  rset = (OracleResultSet)stmt.executeQuery();
                  ResultSetMetaData rsetmd = rset.getMetaData();
                  ArrayList colNames = new ArrayList();   
                  Hashtable featureMapEntry = 
                      (Hashtable)featureTypeTable.get(fTypeName);                  

                  // JDBC column indexes start at 1 and run through getColumnCount inclusive.
                  for (int i = 1; i <= rsetmd.getColumnCount(); i++) {
                      colNames.add(rsetmd.getColumnName(i));
                  }
                  featureMapEntry.put(CacheConstants.ALL_COL_NAMES,colNames);
              }finally{
                  // The result set is closed before its statement. The cached prepared statements
                  // for this SQL text are then cleared, even when the query failed.
                  if (rset != null)
                      rset.close();
                  if (stmt != null)
                      stmt.close();
                  WFSUtil.clearPreparedCallableStatementsfromWLS(conn, dbCommandStr, true);
              } } }  }
 }
