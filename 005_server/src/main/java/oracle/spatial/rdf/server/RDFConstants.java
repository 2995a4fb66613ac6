/*
 * Shared string constants for the RDF server code. They cover namespace URIs for RDF, RDFS, XSD,
 * OWL, Dublin Core and the platform's own RDF and geo namespaces, and the full URIs of well-known
 * terms and datatypes. They also hold the '$' suffixes for special value properties, the column
 * names of MDSYS.RDF_VALUE, the value type codes, and index and column names of the $ tables.
 * Every field of an interface is implicitly public, static and final, so classes can read these
 * directly or inherit them by implementing the interface.
 */
package oracle.spatial.rdf.server;

public interface RDFConstants {

  /**
   * Each namespace ends in '#' or '/', so a local name can be appended directly; for example
   * rdfnsp + "type" gives exactly the RDF_TYPE string below.
   */
  public static final String rdfnsp = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
  public static final String rdfsnsp = "http://www.w3.org/2000/01/rdf-schema#";
  public static final String xsdnsp = "http://www.w3.org/2001/XMLSchema#";
  public static final String owlnsp = "http://www.w3.org/2002/07/owl#";
  public static final String dcnsp = "http://purl.org/dc/elements/1.1/";
  public static final String dctermsnsp = "http://purl.org/dc/terms/";
  public static final String orardfnsp = "http://xmlns.oracle.com/rdf/";
  public static final String orageonsp = "http://xmlns.oracle.com/rdf/geo/";

  //
  // Well known URIs or prefixes
  //
  public static final String RDF_TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";

  //
  // Geometry literal types
  //
  public static final String OGC_GML_31_TYPE = "http://www.opengis.net/gml/3.1/rdf#GMLLiteral";
  /**
   * Both platform geometry datatypes are orageonsp followed by a local name, one for GML 3.1
   * literals and one for WKT literals.
   */
  public static final String ORA_GML_31_TYPE = "http://xmlns.oracle.com/rdf/geo/GML31Literal";
  public static final String ORA_WKT_TYPE = "http://xmlns.oracle.com/rdf/geo/WKTLiteral";

  //
  // XSD Types
  //
  public static final String xsdDecimal = "http://www.w3.org/2001/XMLSchema#decimal";
  /**
   * Each XSD datatype URI is xsdnsp followed by the type's local name, so comparing a literal's
   * datatype against these needs the full URI, not a prefixed form such as xsd:double.
   */
  public static final String xsdDouble = "http://www.w3.org/2001/XMLSchema#double";
  public static final String xsdInteger = "http://www.w3.org/2001/XMLSchema#integer";
  public static final String xsdFloat = "http://www.w3.org/2001/XMLSchema#float";
  public static final String xsdInt = "http://www.w3.org/2001/XMLSchema#int";
  public static final String xsdNonPositiveInteger = "http://www.w3.org/2001/XMLSchema#nonPositiveInteger";
  public static final String xsdNegativeInteger = "http://www.w3.org/2001/XMLSchema#negativeInteger";
  public static final String xsdLong = "http://www.w3.org/2001/XMLSchema#long";
  public static final String xsdShort = "http://www.w3.org/2001/XMLSchema#short";
  public static final String xsdByte = "http://www.w3.org/2001/XMLSchema#byte";
  public static final String xsdNonNegativeInteger = "http://www.w3.org/2001/XMLSchema#nonNegativeInteger";
  public static final String xsdUnsignedLong = "http://www.w3.org/2001/XMLSchema#unsignedLong";
  public static final String xsdUnsignedInt = "http://www.w3.org/2001/XMLSchema#unsignedInt";
  public static final String xsdUnsignedShort = "http://www.w3.org/2001/XMLSchema#unsignedShort";
  public static final String xsdUnsignedByte = "http://www.w3.org/2001/XMLSchema#unsignedByte";
  public static final String xsdPositiveInteger = "http://www.w3.org/2001/XMLSchema#positiveInteger";
  /**
   * The non-numeric XSD types: boolean, string, and the date, time and dateTime temporal types.
   */
  public static final String xsdBoolean = "http://www.w3.org/2001/XMLSchema#boolean";
  public static final String xsdString = "http://www.w3.org/2001/XMLSchema#string";
  public static final String xsdDate = "http://www.w3.org/2001/XMLSchema#date";
  public static final String xsdTime = "http://www.w3.org/2001/XMLSchema#time";
  public static final String xsdDateTime = "http://www.w3.org/2001/XMLSchema#dateTime";

  //
  // RDF namespace 
  //
  public static final String rdf_Statement = "http://www.w3.org/1999/02/22-rdf-syntax-ns#Statement";
  /**
   * Together with rdf_Statement, these three URIs describe a triple as a resource, giving its
   * subject, predicate and object.
   */
  public static final String rdf_subject = "http://www.w3.org/1999/02/22-rdf-syntax-ns#subject";
  public static final String rdf_predicate = "http://www.w3.org/1999/02/22-rdf-syntax-ns#predicate";
  public static final String rdf_object = "http://www.w3.org/1999/02/22-rdf-syntax-ns#object";
  public static final String rdf_Property = "http://www.w3.org/1999/02/22-rdf-syntax-ns#Property";
  public static final String rdf_type = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
  /**
   * This is a regular expression rather than a literal URI: it matches container membership
   * properties such as "...#_1" or "...#_42". Because the quantifier is '*', "...#_" with no
   * digits also matches.
   */
  public static final String rdf_liN_regexp = "http://www.w3.org/1999/02/22-rdf-syntax-ns#_[0-9]*";

  //
  // RDF Schema namespace 
  //
  public static final String rdfs_CMP = "http://www.w3.org/2000/01/rdf-schema#ContainerMembershipProperty";
  /**
   * The RDFS vocabulary terms used for property domain, range and the universal resource class.
   */
  public static final String rdfs_domain = "http://www.w3.org/2000/01/rdf-schema#domain";
  public static final String rdfs_range = "http://www.w3.org/2000/01/rdf-schema#range";
  public static final String rdfs_Resource = "http://www.w3.org/2000/01/rdf-schema#Resource";

  //
  //  XSD Namespace
  //
  public static final String xsd_decimal = "http://www.w3.org/2001/XMLSchema#decimal";

  // 
  // Special Value Properties
  //
  public static final String prefix_Suffix = "$_PREFIX";
  /**
   * Every special-value suffix starts with '$'; each one is meant to be appended to a base name,
   * e.g. a name plus valTypeSuffix ends in "$RDFVTYP".
   */
  public static final String suffix_Suffix = "$_SUFFIX";
  public static final String valTypeSuffix = "$RDFVTYP";
  public static final String longLitSuffix = "$RDFCLOB";
  public static final String litTypeSuffix = "$RDFLTYP";
  public static final String litLangSuffix = "$RDFLANG";
  public static final String valueIdSuffix = "$RDFVID";
  public static final String termSuffix = "$RDFTERM";

  //
  // MDSYS.RDF_VALUE properties
  //
  public static final String v_vname = "VALUE_NAME";
  /**
   * Column names of MDSYS.RDF_VALUE, paired by name with the '$' suffixes above; for example
   * valTypeSuffix pairs with VALUE_TYPE and valueIdSuffix with VALUE_ID.
   */
  public static final String v_prefix_Suffix = "VNAME_PREFIX";
  public static final String v_suffix_Suffix = "VNAME_SUFFIX";
  public static final String v_valTypeSuffix = "VALUE_TYPE";
  public static final String v_longLitSuffix = "LONG_VALUE";
  public static final String v_litTypeSuffix = "LITERAL_TYPE";
  public static final String v_litLangSuffix = "LANGUAGE_TYPE";
  public static final String v_valueIdSuffix = "VALUE_ID";

  //
  // MDSYS Value Type Codes
  //
  public static final String valTypeCodeURI = "URI";
  /**
   * The three-letter value type codes distinguish URIs, literals and blank nodes.
   */
  public static final String valTypeCodeLit = "LIT";
  public static final String valTypeCodeBlankNode = "BLN";

  //
  // MDSYS - $ Table Constants
  //
  public static final String VDOL_VID_IDX = "C_PK_VID";
  /**
   * Column names used for the graph ID and the model ID in the $ tables.
   */
  public static final String GID_COL = "G_ID";
  public static final String MID_COL = "MODEL_ID";
}
