package oracle.spatial.rdf.server;

/**   Token literal values and constants. */
public interface sparqlParseConstants {

  /** End of File. */
  int EOF = 0;

  /** RegularExpression Id. */
  int SINGLE_LINE_COMMENT = 5;

  /** RegularExpression Id. */
  int BASE = 6;
  /** RegularExpression Id. */
  int PREFIX = 7;
  /** RegularExpression Id. */
  int SELECT = 8;
  /** RegularExpression Id. */
  int CONSTRUCT = 9;
  /** RegularExpression Id. */
  int DESCRIBE = 10;
  /** RegularExpression Id. */
  int ASK = 11;
  /** RegularExpression Id. */
  int ORDER = 12;
  /** RegularExpression Id. */
  int BY = 13;
  /** RegularExpression Id. */
  int LIMIT = 14;
  /** RegularExpression Id. */
  int OFFSET = 15;
  /** RegularExpression Id. */
  int ASC = 16;
  /** RegularExpression Id. */
  int DESC = 17;
  /** RegularExpression Id. */
  int DISTINCT = 18;
  /** RegularExpression Id. */
  int REDUCED = 19;
  /** RegularExpression Id. */
  int FROM = 20;
  /** RegularExpression Id. */
  int NAMED = 21;
  /** RegularExpression Id. */
  int WHERE = 22;
  /** RegularExpression Id. */
  int GRAPH = 23;
  /** RegularExpression Id. */
  int OPTIONAL = 24;
  /** RegularExpression Id. */
  int UNION = 25;
  /** RegularExpression Id. */
  int FILTER = 26;
  /** RegularExpression Id. */
  int BOUND = 27;
  /** RegularExpression Id. */
  int BUILTIN1 = 28;
  /** RegularExpression Id. */
  int BUILTIN2 = 29;
  /** RegularExpression Id. */
  int REGEX = 30;
  /** RegularExpression Id. */
  int BOOL = 31;
  /** RegularExpression Id. */
  int A = 32;
  /** RegularExpression Id. */
  int URI = 33;
  /** RegularExpression Id. */
  int QNAME = 34;
  /** RegularExpression Id. */
  int VAR = 35;
  /** RegularExpression Id. */
  int LANG = 36;
  /** RegularExpression Id. */
  int A2Z = 37;
  /** RegularExpression Id. */
  int A2ZN = 38;
  /** RegularExpression Id. */
  int SIGNED_INTEGER_LITERAL = 39;
  /** RegularExpression Id. */
  int UNSIGNED_INTEGER_LITERAL = 40;
  /** RegularExpression Id. */
  int DECIMAL_LITERAL = 41;
  /** RegularExpression Id. */
  int HEX_LITERAL = 42;
  /** RegularExpression Id. */
  int SIGNED_FLOATING_POINT_LITERAL = 43;
  /** RegularExpression Id. */
  int UNSIGNED_FLOATING_POINT_LITERAL = 44;
  /** RegularExpression Id. */
  int EXPONENT = 45;
  /** RegularExpression Id. */
  int STRING_LITERAL2 = 46;
  /** RegularExpression Id. */
  int HEX = 47;
  /** RegularExpression Id. */
  int UCHAR = 48;
  /** RegularExpression Id. */
  int NCCHAR1p = 49;
  /** RegularExpression Id. */
  int NCCHAR1 = 50;
  /** RegularExpression Id. */
  int NCCHAR = 51;
  /** RegularExpression Id. */
  int NCNAME = 52;
  /** RegularExpression Id. */
  int QNAMESUFFIX = 53;
  /** RegularExpression Id. */
  int VARNAME = 54;
  /** RegularExpression Id. */
  int PNPREFIX = 55;
  /** RegularExpression Id. */
  int PLUS = 56;
  /** RegularExpression Id. */
  int MINUS = 57;
  /** RegularExpression Id. */
  int NOTEQUAL = 58;
  /** RegularExpression Id. */
  int LESSEQUAL = 59;
  /** RegularExpression Id. */
  int GREATEREQUAL = 60;
  /** RegularExpression Id. */
  int EQUAL = 61;
  /** RegularExpression Id. */
  int LESSTHAN = 62;
  /** RegularExpression Id. */
  int GREATERTHAN = 63;
  /** RegularExpression Id. */
  int NOT = 64;
  /** RegularExpression Id. */
  int TIMES = 65;
  /** RegularExpression Id. */
  int DIV = 66;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "<SINGLE_LINE_COMMENT>",
    "\"BASE\"",
    "\"PREFIX\"",
    "\"SELECT\"",
    "\"CONSTRUCT\"",
    "\"DESCRIBE\"",
    "\"ASK\"",
    "\"ORDER\"",
    "\"BY\"",
    "\"LIMIT\"",
    "\"OFFSET\"",
    "\"ASC\"",
    "\"DESC\"",
    "\"DISTINCT\"",
    "\"REDUCED\"",
    "\"FROM\"",
    "\"NAMED\"",
    "\"WHERE\"",
    "\"GRAPH\"",
    "\"OPTIONAL\"",
    "\"UNION\"",
    "\"FILTER\"",
    "\"BOUND\"",
    "<BUILTIN1>",
    "<BUILTIN2>",
    "\"REGEX\"",
    "<BOOL>",
    "\"a\"",
    "<URI>",
    "<QNAME>",
    "<VAR>",
    "<LANG>",
    "<A2Z>",
    "<A2ZN>",
    "<SIGNED_INTEGER_LITERAL>",
    "<UNSIGNED_INTEGER_LITERAL>",
    "<DECIMAL_LITERAL>",
    "<HEX_LITERAL>",
    "<SIGNED_FLOATING_POINT_LITERAL>",
    "<UNSIGNED_FLOATING_POINT_LITERAL>",
    "<EXPONENT>",
    "<STRING_LITERAL2>",
    "<HEX>",
    "<UCHAR>",
    "<NCCHAR1p>",
    "<NCCHAR1>",
    "<NCCHAR>",
    "<NCNAME>",
    "<QNAMESUFFIX>",
    "<VARNAME>",
    "<PNPREFIX>",
    "\"+\"",
    "\"-\"",
    "\"!=\"",
    "\"<=\"",
    "\">=\"",
    "\"=\"",
    "\"<\"",
    "\">\"",
    "\"!\"",
    "\"*\"",
    "\"/\"",
    "\":\"",
    "\"{\"",
    "\".\"",
    "\"}\"",
    "\";\"",
    "\",\"",
    "\"(\"",
    "\")\"",
    "\"||\"",
    "\"&&\"",
    "\"^^\"",
  };

}
