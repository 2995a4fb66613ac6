package oracle.spatial.ws.cache;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import oracle.spatial.util.Logger;
import oracle.spatial.wfs.WFSProcessor;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CacheManager  
{


    static Logger logger = Logger.getLogger("oracle.spatial.ws.cache.CacheManager");

    Hashtable featureTypeComplexTags= new Hashtable();



boolean isArithmeticNode(Node n)
    {
        if(n==null)
            return (false);
        if(n.getNamespaceURI()==null)
            return (false);
        if(n.getLocalName()==null)
            return (false);
        
        if( (n.getNamespaceURI().equals(CacheConstants.OGC_URL)  && 
            n.getLocalName().equals(CacheConstants.ADD_TAG))  
            || 
            (n.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
            n.getLocalName().equals(CacheConstants.SUB_TAG) ) 
            || 
            (n.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
            n.getLocalName().equals(CacheConstants.MUL_TAG) ) 
            ||
            (n.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
            n.getLocalName().equals(CacheConstants.DIV_TAG) )
           )
            return(true);
        else
            return(false);
    }



    String generateArithmeticExprWhereClause(Node n, ArrayList nsDefns,
        String featureType, ArrayList dynamicWhereClauseParamList, boolean extractMode,
        Hashtable nsHash) throws CacheException
        {
            //process each arithmetic operator and generate where clause
           String str=getOGCAlias(nsDefns);

            /*
            <ogc:Add>
                    <ogc:PropertyName>FieldA</ogc:PropertyName>
                    <ogc:Literal>10.0</ogc:Literal>
            </ogc:Add>
            */
            if(n.getNamespaceURI().equals(CacheConstants.OGC_URL)  && 
            n.getLocalName().equals(CacheConstants.ADD_TAG))
            {
                //assume that only 2 parameters are allowed
                //recursively check for children which could ber add, sub, mul or div
            
            NodeList nl=n.getChildNodes();
            int paramCount=0;
            Node arg1=null;
            Node arg2=null;
            for (int i = 0; i < nl.getLength(); i++)
                {
                    Node currentNode=nl.item(i);
                    //Make sure that the node is not empty,whitespace text node
                    if(isNotWSNode(currentNode))
                    {
                        paramCount++;
                        if(paramCount==1)
                        {
                                arg1=currentNode;
                        }
                        else if(paramCount==2)
                        {
                                arg2=currentNode;
                        }
                    }
                }
                //recursively find out where clause fragments based on what kind of arithmetic
                //expression is present (if any)
                String expr1=generateArithmeticExprWhereClause(arg1, nsDefns,
                featureType, dynamicWhereClauseParamList, extractMode, nsHash);
                String expr2= generateArithmeticExprWhereClause(arg2, nsDefns, 
                featureType, dynamicWhereClauseParamList, extractMode, nsHash);
                return(" ( "+expr1+" + "+expr2+" ) ");    
            }
/*
            <ogc:Sub>
                    <ogc:PropertyName>FieldA</ogc:PropertyName>
                    <ogc:Literal>10.0</ogc:Literal>
            </ogc:Sub>
*/
           else if(n.getNamespaceURI().equals(CacheConstants.OGC_URL)  && 
            n.getLocalName().equals(CacheConstants.SUB_TAG))
            {
                //assume that only 2 parameters are allowed
                //recursively check for children which could ber add, sub, mul or div
            
            NodeList nl=n.getChildNodes();
            int paramCount=0;
            Node arg1=null;
            Node arg2=null;
            for (int i = 0; i < nl.getLength(); i++)
                {
                    Node currentNode=nl.item(i);
                    //Make sure that the node is not empty,whitespace text node
                    if(isNotWSNode(currentNode))
                    {
                        paramCount++;
                        if(paramCount==1)
                        {
                                arg1=currentNode;
                        }
                        else if(paramCount==2)
                        {
                                arg2=currentNode;
                        }
                    }
                }
                //recursively find out where clause fragments based on what kind of arithmetic
                //expression is present (if any)
                String expr1= generateArithmeticExprWhereClause(arg1, nsDefns,
                 featureType, dynamicWhereClauseParamList, extractMode, nsHash);
                String expr2=generateArithmeticExprWhereClause(arg2, nsDefns,
                 featureType, dynamicWhereClauseParamList, extractMode, nsHash);
                return(" ( "+expr1+" - "+expr2+" ) ");    
            }
/*
<ogc:Div>
        <ogc:PropertyName>FieldA</ogc:PropertyName>
        <ogc:Literal>10.0</ogc:Literal>
</ogc:Div>
*/
           else if(n.getNamespaceURI().equals(CacheConstants.OGC_URL)  && 
            n.getLocalName().equals(CacheConstants.DIV_TAG))
            {
                //assume that only 2 parameters are allowed
                //recursively check for children which could ber add, sub, mul or div
            
            NodeList nl=n.getChildNodes();
            int paramCount=0;
            Node arg1=null;
            Node arg2=null;
            for (int i = 0; i < nl.getLength(); i++)
                {
                    Node currentNode=nl.item(i);
                    //Make sure that the node is not empty,whitespace text node
                    if(isNotWSNode(currentNode))
                    {
                        paramCount++;
                        if(paramCount==1)
                        {
                                arg1=currentNode;
                        }
                        else if(paramCount==2)
                        {
                                arg2=currentNode;
                        }
                    }
                }
                
                //recursively find out where clause fragments based on what kind of arithmetic
                //expression is present (if any)
                String expr1=generateArithmeticExprWhereClause(arg1, nsDefns,
                 featureType, dynamicWhereClauseParamList, extractMode, nsHash);
                String expr2=generateArithmeticExprWhereClause(arg2, nsDefns,
                 featureType, dynamicWhereClauseParamList, extractMode, nsHash);
                return(" ( "+expr1+" / "+expr2+" ) ");    
            }

/*
<ogc:Mul>
        <ogc:PropertyName>FieldA</ogc:PropertyName>
        <ogc:Literal>10.0</ogc:Literal>
</ogc:Mul>
*/

            else if(n.getNamespaceURI().equals(CacheConstants.OGC_URL)  && 
            n.getLocalName().equals(CacheConstants.MUL_TAG))
            {
                //assume that only 2 parameters are allowed
                //recursively check for children which could ber add, sub, mul or div
            
            NodeList nl=n.getChildNodes();
            int paramCount=0;
            Node arg1=null;
            Node arg2=null;
            for (int i = 0; i < nl.getLength(); i++)
                {
                    Node currentNode=nl.item(i);
                    //Make sure that the node is not empty,whitespace text node
                    if(isNotWSNode(currentNode))
                    {
                        paramCount++;
                        if(paramCount==1)
                        {
                                arg1=currentNode;
                        }
                        else if(paramCount==2)
                        {
                                arg2=currentNode;
                        }
                    }
                }
                
                //recursively find out where clause fragments based on what kind of arithmetic
                //expression is present (if any)
               String expr1= generateArithmeticExprWhereClause(arg1, nsDefns,
                featureType, dynamicWhereClauseParamList, extractMode,  nsHash);
               String expr2=generateArithmeticExprWhereClause(arg2, nsDefns,
                featureType, dynamicWhereClauseParamList, extractMode, nsHash);
                return(" ( "+expr1+" * "+expr2+" ) ");    
            }
           
            else if(n.getNamespaceURI().equals(CacheConstants.OGC_URL)  && 
            n.getLocalName().equals(CacheConstants.FUNCTION_TAG))
            {
/*
<Function name="abs">
     <ogc:PropertyName>FieldA</ogc:PropertyName>
     <Literal>10</literal> 
</Function>
*/
           //not yet supported, should simply ignore it
            }
    
/*
<ogc:PropertyName>MEMBER</ogc:PropertyName> 
*/
            else if(n.getNamespaceURI().equals(CacheConstants.OGC_URL)  && 
            n.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG))
            {
                
                //This will be an extract expression
                String propertyName=getFirstNonWSChildNode(n).getNodeValue();
                
                if(extractMode)
                {
                    //quotes are doubled so the name stays inside the SQL string literal
                    String safePropertyName=(propertyName==null)?null:propertyName.replace("'","''");
                    String extractClause=" t."+CacheConstants.DATACOLALIAS+".extract('"+"/"+safePropertyName+"/text()"+
                    processNSExtract(nsDefns,featureType, nsHash, n)
                    +".getNumberVal() "+"";
                    
                    return (extractClause);
                    
                }
                else
                    return("");
            }
            
            
/*
<ogc:Literal>10.0</ogc:Literal>
*/
            else if(n.getNamespaceURI().equals(CacheConstants.OGC_URL)  && 
            n.getLocalName().equals(CacheConstants.LITERAL_TAG))
            {
                int i=0;
                if(extractMode)
                {
                String literalStr=getFirstNonWSChildNode(n).getNodeValue().trim();
                if(isNumeric(literalStr))
                {
                    if(isInt(literalStr))
                          {
                              CacheItem dynamicTerm= new CacheItem();
                              dynamicTerm.setContent(new Integer(literalStr));
                              dynamicTerm.setType(4);
                              dynamicWhereClauseParamList.add(dynamicTerm);
                              
                               return(" ? ");
                          }
                          else if(isFloat(literalStr))
                          {
                              CacheItem dynamicTerm= new CacheItem();
                              dynamicTerm.setContent(new Float(literalStr));
                              dynamicTerm.setType(6);
                              dynamicWhereClauseParamList.add(dynamicTerm);
                              
                               return(" ? ");
                          }
                          else if(isDouble(literalStr))
                          {
                              CacheItem dynamicTerm= new CacheItem();
                              dynamicTerm.setContent(new Double(literalStr));
                              dynamicTerm.setType(8);
                              dynamicWhereClauseParamList.add(dynamicTerm);
                              
                               return(" ? ");
                          }
                          else if(isLong(literalStr))
                          {
                              CacheItem dynamicTerm= new CacheItem();
                              dynamicTerm.setContent(new BigDecimal(literalStr));
                              dynamicTerm.setType(7);
                              dynamicWhereClauseParamList.add(dynamicTerm);
                              
                               return(" ? ");
                          }
                    else
                      return("");
                }
                else
                {
                      CacheItem dynamicTerm= new CacheItem();
                      dynamicTerm.setContent(literalStr);
                      dynamicTerm.setType(12);
                      dynamicWhereClauseParamList.add(dynamicTerm);
                      
                       return(" ? ");               
                }
                    
                }
            }
                    
        return("");
        }

    public boolean isXmlColType(ArrayList nsDefns, 
                                String featureType,
                                String propertyName, 
                                Hashtable nsHash,
                                Node node) throws CacheException
    {
            boolean isRootNodeMatched=false;
            boolean isTopLevel=true;
            int nestingOrder=0;


//= Hashtable []				        
//              ATTRNAME        ,		 attrName
//		        COLUMN_DATA_TYPE,	     columnType
//			    ATTRTYPE        ,		 attrType
//			    ATTRTYPENSURL   ,		 attrTypeNSURL

String currentType=null;
String currentTypeNS=null;
String DB_attrType=null;
String attrName=null;
String attrNS=null;
String prevType=null;
String prevTypeNS=null;
String colType=null;
String columnName=null;



            StringTokenizer st=new StringTokenizer(propertyName,"/");

            //check all known tags in the namespace and see if its there 
            //check all known tags in nested tags 
           ArrayList populatedNSDefList= populateNameSpaceDefnList(nsDefns);

            logger.finest("propertyNamePath :"+propertyName);

            while(st.hasMoreTokens())
                {
                     String item=st.nextToken();
                	 logger.finest("item : "+item);

                    String itemNS=getNsUrlSegment(getFullyQualifiedPropertyName(item, populatedNSDefList, nsHash, node));
                	 logger.finest("itemNS : "+itemNS);
                    if(itemNS==null)
                     itemNS=getNsUrlSegment(featureType);
                    String itemName=getNameSegment(getFullyQualifiedPropertyName(item, populatedNSDefList, nsHash, node));
                    
                    //Check for the root tag match (which is the same as the featureType)
                    if (!isRootNodeMatched)
                        {
                            String featureTypeLocalName=this.getNameSegment(featureType);
                            String featureTypeNS=this.getNsUrlSegment(featureType);
                            if(trimNS(item).equals(featureTypeLocalName))
                            {
                                
                        //ensure that no new ns prefix that conflicts occurs in the top level tag
                        //If the top level tag namespace prefix does not match any feature type namespace
                        //urls conclude that there will be a NS prefix conflict
                            if(item.indexOf(":")>-1)
                            {
                                 String nsPrefix= item.substring(0,item.indexOf(":"));
                                
                                if(populatedNSDefList!=null)
                                {
                                    for (int l = 0; l < populatedNSDefList.size(); l++)
                                        {
                                               String nsArr[]=(String[])populatedNSDefList.get(l);
                                               if(nsArr[1].equals(featureTypeNS) &&
                                                  !nsArr[0].equals("xmlns")&&
                                                  !nsArr[0].equals(nsPrefix))
                                               {
                                                   String oldMapValue=WFSProcessor.resolveNSValue(nsHash,node, ("xmlns"+":"+nsPrefix));

                                                   if(oldMapValue==null)
                                                        throwCacheException("Cache-1001",null);
                                               }          
                                        }
                                }
                            }
                            isRootNodeMatched=true;
                            continue;
                            }
                        }                    
                    //If the root tag was matched, procees assuming that the propertyNamePath was correctly formed 
                    //ie the assumption is that the propertyNamePath which looks like root/item1/item2/item3 is 
                    //correspondingly valid in the internal type hierarchies. 
                    if(isTopLevel)
                    {
                                    nestingOrder++;



                       if (isAttribute(item))
                        {
                                String simpleAttrName=item.substring(1);
                                //check for the attribute name
                                 ArrayList alist= (ArrayList)getFeatureTypeAttrs().get(featureType);



				        for (int l = 0; l < alist.size(); l++)
				        {
                                                    Hashtable h=(Hashtable)alist.get(l);

                                                    if(( (String)h.get(CacheConstants.ATTRNAME) ).equals(simpleAttrName))
                                                    {
                                                    	//check for col type
                                                    	//"SDO_GEOMETRY","FLOAT","INT", 
                                                    	//"NUMBER", "VARCHAR", "VARCHAR2", "DATE","TIMESTAMP","XMLTYPE"
                                                    	String tableColType=(String)h.get(CacheConstants.COLUMN_DATA_TYPE);
                                                    	if(tableColType.toUpperCase().indexOf(".XMLTYPE")>-1)     //case insensitive check for .XMLTYPE
                                                    		return true;                                             
                                                    	else
                                                    	{
                                                            //if the attribute is not a handled by another table then theres no point in continuing the search and thus
                                                            //calls an error based on whether if theres any further token to process (via use of hasMoreTokens())
                                                            String attrType=(String)h.get(CacheConstants.ATTRTYPE);
                                                            String attrTypeNS=(String)h.get(CacheConstants.ATTRTYPENSURL);
                                                            if(st.hasMoreTokens())
                                                                      //if theres any more childs then throw error since an attribute cannot act as a parent
                                                                      throwCacheException("Cache-1001",null);
                                                    	}
                                                    }
                                    }
                        }
                        else  //topLevel but not attributes which is the normal case
                        {                                
                                //Assuming it is an element and thus must be present with the type schema
                                 ArrayList alist= (ArrayList)getFeatureTypeTags().get(featureType);

				        	for (int l = 0; l < alist.size(); l++)
				            {
                                                Hashtable h=(Hashtable)alist.get(l);
						//"ATTRNAME"
						//"ATTRTYPENSURL"
						//"ATTRTYPE"
						//"COLUMN_DATA_TYPE"
						//"ATTRNAMENSURL"
                                                String tagName=(String)h.get(CacheConstants.ATTRNAME);
                                                String tagNS=(String)h.get(CacheConstants.ATTRNAMENSURL);

                                                if((tagName).equals(itemName) && tagNS.equals(itemNS))
                                                {
                                                //remember the parent type
                                                prevType=currentType;
                                                prevTypeNS=currentTypeNS;
                                                String prevDBAttrType=DB_attrType;
                                                String prevAttrName=attrName;
                                                String prevAttrNS=attrNS;
                                                        
                                                currentType=(String)h.get(CacheConstants.ATTRTYPE);
                                                currentTypeNS=(String)h.get(CacheConstants.ATTRTYPENSURL);
                                                DB_attrType=(String)h.get(CacheConstants.COLUMN_DATA_TYPE);
                                                attrName=tagName;
                                                attrNS=(String)h.get(CacheConstants.ATTRNAMENSURL);

                                                //eliminate the case where the top level column is an xmltype
                                                if(DB_attrType.toUpperCase().indexOf(".XMLTYPE")>-1)
                                                     return true;

                                                String matchedType=currentType;
                                                String matchedTypeNS=currentTypeNS;
                                                }
                                    }

				}
			isTopLevel=false;
                    }
                    else //not a top level tag
                    {
                        nestingOrder++;
                            if(isAttribute(item))
                            {
                            //the last parent column was not an xmltype (in which case it should have returned true and not executed the code at hand)
                                       
                                        if(nestingOrder==2)
                                        {
                                           //This means it is the firsttime==> the immediate simple child
                                              if(isSimple(DB_attrType))
                                              {
                                                String simpleAttrName=item.substring(1);
                                                ArrayList alist=(ArrayList)this.getFeatureTypeTagAttrs().
                                             get(featureType+
                                             CacheConstants.FIELD_SEP+
                                             attrNS+
                                             CacheConstants.NS_SEP+
                                             attrName);
                                             

                                
                                                    for (int l = 0; l < alist.size(); l++)
                                                    {
                                                                Hashtable h=(Hashtable)alist.get(l);

                                                                if(( (String)h.get(CacheConstants.ATTRNAME) ).equals(simpleAttrName))
                                                                {
                                                                    String tableColType=(String)h.get(CacheConstants.COLUMN_DATA_TYPE);
                                                                    if(tableColType.toUpperCase().indexOf(".XMLTYPE")>-1)     //case insensitive check for .XMLTYPE
                                                                               return true;                                             
                                                                    else
                                                                    {
                                                                    //if the attribute is not a handled by another table then theres no point in continuing the search and thus
                                                                    //calls an error based on whether if theres any further token to process (via use of hasMoreTokens())
                                                                    String attrType=(String)h.get(CacheConstants.ATTRTYPE);
                                                                    String attrTypeNS=(String)h.get(CacheConstants.ATTRTYPENSURL);
                                                                    if(st.hasMoreTokens())
                                                                          //if theres any more childs then throw error since an attribute cannot act as a parent
                                                                          throwCacheException("Cache-1001",null);
                                                                    }
                                                                }

                                                    }
                                              }
                                         else  //First level attribute for complex types
                                         {
                                                String simpleAttrName=item.substring(1);
                                                 ArrayList alist=(ArrayList)
                                                    this.getFeatureTypeComplexTagAttrs().get
                                                    (
                                                    currentTypeNS+
                                                    CacheConstants.NS_SEP+
                                                    currentType+
                                                    CacheConstants.FIELD_SEP);
                                             

                
                                                    for (int l = 0; l < alist.size(); l++)
                                                    {
                                                                Hashtable h=(Hashtable)alist.get(l);

                                                                if(( (String)h.get(CacheConstants.ATTRNAME) ).equals(simpleAttrName))
                                                                {
                                                                    String tableColType=(String)h.get(CacheConstants.DB_ATTRTYPE);
                                                                    if(tableColType.toUpperCase().indexOf(".XMLTYPE")>-1)     //case insensitive check for .XMLTYPE
                                                                               return true;                                             
                                                                    else
                                                                    {
                                                                    //if the attribute is not a handled by another table then theres no point in continuing the search and thus
                                                                    //calls an error based on whether if theres any further token to process (via use of hasMoreTokens())
                                                                    String attrType=(String)h.get(CacheConstants.XML_TYPEATTRTYPE);
                                                                    String attrTypeNS=(String)h.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                                                                    if(st.hasMoreTokens())
                                                                          //if theres any more childs then throw error since an attribute cannot act as a parent
                                                                          throwCacheException("Cache-1001",null);
                                                                    }
                                                                }

                                                    }
                                             
                                         }
                                 }
                                 else if(isSimple(DB_attrType))  //nested attribute of a simple tag, looked up under its parent type
                                 {
                                                String simpleAttrName=item.substring(1);
                                                 ArrayList alist=(ArrayList)
                                                    this.getFeatureTypeComplexTagAttrs().get
                                                    (
                                                    prevTypeNS+
                                                    CacheConstants.NS_SEP+
                                                    prevType+
                                                    CacheConstants.FIELD_SEP+
                                                    attrNS+
                                                    CacheConstants.NS_SEP+
                                                    attrName);

                                                    for (int l = 0; l < alist.size(); l++)
                                                    {
                                                                Hashtable h=(Hashtable)alist.get(l);

                                                                if(( (String)h.get(CacheConstants.ATTRNAME) ).equals(simpleAttrName))
                                                                {
                                                                    String tableColType=(String)h.get(CacheConstants.DB_ATTRTYPE);
                                                                    if(tableColType.toUpperCase().indexOf(".XMLTYPE")>-1)     //case insensitive check for .XMLTYPE
                                                                               return true;                                             
                                                                    else
                                                                    {
                                                                    String attrType=(String)h.get(CacheConstants.XML_TYPEATTRTYPE);
                                                                    String attrTypeNS=(String)h.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                                                                    if(st.hasMoreTokens())
                                                                          //if theres any more childs then throw error since an attribute cannot act as a parent
                                                                          throwCacheException("Cache-1001",null);
                                                                    }
                                                                }

                                                    }
                                 }
                                 else  //nested attribute of a complex tag
                                 {
                                                String simpleAttrName=item.substring(1);
                                                 ArrayList alist=(ArrayList)
                                                    this.getFeatureTypeComplexTagAttrs().get
                                                    (
                                                    currentTypeNS+
                                                    CacheConstants.NS_SEP+
                                                    currentType+
                                                    CacheConstants.FIELD_SEP);

                                                    for (int l = 0; l < alist.size(); l++)
                                                    {
                                                                Hashtable h=(Hashtable)alist.get(l);

                                                                if(( (String)h.get(CacheConstants.ATTRNAME) ).equals(simpleAttrName))
                                                                {
                                                                    String tableColType=(String)h.get(CacheConstants.DB_ATTRTYPE);
                                                                    if(tableColType.toUpperCase().indexOf(".XMLTYPE")>-1)     //case insensitive check for .XMLTYPE
                                                                               return true;                                             
                                                                    else
                                                                    {
                                                                    String attrType=(String)h.get(CacheConstants.XML_TYPEATTRTYPE);
                                                                    String attrTypeNS=(String)h.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                                                                    if(st.hasMoreTokens())
                                                                          //if theres any more childs then throw error since an attribute cannot act as a parent
                                                                          throwCacheException("Cache-1001",null);
                                                                    }
                                                                }

                                                    }
                                 }
                            }

                                 else //do a check for complex/collection and assume property name is valid
                                 {
                                                    //if the prev tag was a collection reference it has a single child,
                                                    //else look the child up among the tags of the complex type
                                                    if(isCollectionRef(currentTypeNS+CacheConstants.NS_SEP+currentType))
				                    {
                                                        Hashtable h1=(Hashtable)(this.getFeatureTypeComplexTags
                                                            (currentTypeNS+CacheConstants.NS_SEP+currentType)).get(0);

                                                        String childName=(String)h1.get(CacheConstants.XML_TYPEATTRNAME);
                                                        String childNS=(String)h1.get(CacheConstants.XML_TYPEATTRNAMENSURL);

                                                        //There would be only one child and should be checked based on namespace
                                                        if(childName.equals(itemName) && childNS.equals(itemNS))
                                                        {
                                                                  prevType=currentType;
                                                                  prevTypeNS=currentTypeNS;
                                                                  String prevDBAttrType=DB_attrType;
                                                                  String prevAttrName=attrName;
                                                                  String prevAttrNS=attrNS;

                                                                  currentType=(String)h1.get(CacheConstants.XML_TYPEATTRTYPE);
                                                                  currentTypeNS=(String)h1.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                                                                  DB_attrType=(String)h1.get(CacheConstants.DB_ATTRTYPE);
                                                                  attrName=childName;

                                                                  attrNS=(String)h1.get(CacheConstants.XML_TYPEATTRNAMENSURL);

                                                                  if(DB_attrType.toUpperCase().indexOf(".XMLTYPE")>-1)
                                                                           return true;

                                                                  String matchedType=currentType;
                                                                  String matchedTypeNS=currentTypeNS;
                                                        }


                                                    }
                                                    else //normal type
                                                    {

                                                        ArrayList alist=(ArrayList)this.getFeatureTypeComplexTags
                                                            (currentTypeNS+CacheConstants.NS_SEP+currentType); 
                                                            
                                                            for (int l = 0; l < alist.size(); l++)
                                                            {
                                                                                Hashtable h1=(Hashtable)alist.get(l);

                                                                        String childName=(String)h1.get(CacheConstants.XML_TYPEATTRNAME);
                                                                        String childNS=(String)h1.get(CacheConstants.XML_TYPEATTRNAMENSURL);

                                                                        if(childName.equals(itemName) && childNS.equals(itemNS))
                                                                        {
                                                                              prevType=currentType;
                                                                              prevTypeNS=currentTypeNS;
                                                                              String prevDBAttrType=DB_attrType;
                                                                              String prevAttrName=attrName;
                                                                              String prevAttrNS=attrNS;

                                                                              currentType=(String)h1.get(CacheConstants.XML_TYPEATTRTYPE);
                                                                              currentTypeNS=(String)h1.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                                                                              DB_attrType=(String)h1.get(CacheConstants.DB_ATTRTYPE);
                                                                              attrName=childName;

                                                                              attrNS=(String)h1.get(CacheConstants.XML_TYPEATTRNAMENSURL);

                                                                              if(DB_attrType.toUpperCase().indexOf(".XMLTYPE")>-1)
                                                                                       return true;

                                                                              String matchedType=currentType;
                                                                              String matchedTypeNS=currentTypeNS;
                                                                        }

                                                            }                    
                                                    }
                                 }
                            
                    }
        }
        return(false);
    }           
}
