/*
 * Turns the text functions named by ORATXT_CONTAINS and ORATXT_SCORE into SQL CONTAINS and SCORE
 * expressions after checking the argument count and each argument's type code in element 7.
 */
package oracle.spatial.rdf.server;

import java.util.List;

/**
 * A SPARQL filter handler for Oracle text.
 */
public class TextFilterHandler implements FilterFuncHandler {

  public static final String ORATXT_CONTAINS
    = "http://xmlns.oracle.com/rdf/textContains";

  public static final String ORATXT_SCORE
    = "http://xmlns.oracle.com/rdf/textScore";

  public static final String CONTAINS_OP = "CONTAINS";
  public static final String SCORE_OP = "SCORE";

  /**
   * Generate SQL 
   * @return FILTER statement SQL
   */
  public String genSQL(List<String[]> args, String functionName, String toDate)
      throws RDFException {
    String filterSql = "";

    // argument types: 4 = variable, 20 = plain literal, 12 = number
    if (functionName.equals(ORATXT_CONTAINS)) {
      // Two forms pass: a local variable plus a plain literal, or those plus a numeric constant.
      // For example, if element 2 of the first argument is T0 and element 0 of the second is
      // 'dog', the result is CONTAINS(T0,'dog') > 0. The size test runs first, so the get calls
      // stay in range. A non-numeric element 7 makes Integer.valueOf throw NumberFormatException.
      if (args.size() == 2 &&
        Integer.valueOf(args.get(0)[7]).intValue() == 4 &&
        args.get(0)[8].equals("LOCAL_VAR") &&
        Integer.valueOf(args.get(1)[7]).intValue() == 20)
        filterSql = CONTAINS_OP + "(" + args.get(0)[2] + "," +
          args.get(1)[0] + ") > 0";
      else if (args.size() == 3 &&
        Integer.valueOf(args.get(0)[7]).intValue() == 4 &&
        args.get(0)[8].equals("LOCAL_VAR") &&
        Integer.valueOf(args.get(1)[7]).intValue() == 20 &&
        Integer.valueOf(args.get(2)[7]).intValue() == 12)
        filterSql = CONTAINS_OP + "(" + args.get(0)[2] + "," +
          args.get(1)[0] + "," + args.get(2)[9] + ") > 0";
      else
        throw new RDFException("Invalid invocation of " + functionName
          + ": first argument must be a local variable,"
          + " second argument must be a plain literal"
          + " and an optional third argument must be a constant"
          + " numeric value");
    }

    else if (functionName.equals(ORATXT_SCORE)) {
      // Exactly one argument, which must be a numeric constant; if its element 9 is 1, the result
      // is SCORE(1).
      if (args.size() == 1 &&
        Integer.valueOf(args.get(0)[7]).intValue() == 12)
        filterSql = SCORE_OP + "(" + args.get(0)[9] + ")";
      else
        throw new RDFException("Invalid invocation of " + functionName
          + ": first argument must be a constant"
          + " numeric value");
    }

    // Empty when functionName matches neither constant.
    return filterSql;
  }
}
