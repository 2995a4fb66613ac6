/*
 * Singleton provider that recognizes the listed SQL hint names and turns each matched token into a
 * SQLHint on the context's hint builder. getParsableTokens supplies the token-to-type map, and
 * parseToken converts a token's children into hint arguments, where a value written as a question
 * mark plus a name becomes a variable argument.
 */
package oracle.spatial.rdf.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeneralSQLHintProvider extends HintProvider {

  /**
   * Used with matches(), so the whole value must be a question mark followed by non-whitespace;
   * group 1 drops the mark, e.g. "?t" becomes variable argument "t".
   */
  static final Pattern VARIABLE_PATTERN = Pattern.compile("\\?(\\S+)");

  private enum Type {
    NO_ARG, MULTI_ARG;
  }
  
  private static final String[] SUPPORTED_HINTS = {
    "ALL_ROWS",
    "EXACT_VIA_FUNCTION",
    "FIRST_ROWS",
    "FULL",
    "GET_CANON_VALUE",
    "INDEX",
    "INDEX_ASC",
    "INDEX_COMBINE",
    "INDEX_DESC",
    "INDEX_FFS",
    "INDEX_JOIN",
    "INDEX_SS",
    "INDEX_SS_ASC",
    "INDEX_SS_DESC",
    "LEADING",
    "MONITOR",
    "NO_INDEX",
    "NO_INDEX_FFS",
    "NO_INDEX_SS",
    "NO_PARALLEL",
    "NO_PARALLEL_INDEX",
    "NO_QUERY_TRANSFORMATION",
    "NO_REWRITE",
    "NO_SWAP_JOIN_INPUTS",
    "NO_USE_HASH",
    "NO_USE_MERGE",
    "NO_USE_NL",
    "ORDERED",
    "PARALLEL",
    "PARALLEL_INDEX",
    "RESULT_CACHE",
    "SWAP_JOIN_INPUTS",
    "USE_HASH",
    "USE_MERGE",
    "USE_NL",
    "USE_NL_WITH_INDEX",
  };
  
  private static final Map<HintToken, Enum> TOKENS;
  
  static {
    // every hint is accepted both without and with arguments
    Map<HintToken, Enum> tokens = new HashMap<HintToken, Enum>();
    // Each name adds two keys, one no-arg token and one argument token, so the map holds twice as
    // many entries as the array.
    for (String hint : SUPPORTED_HINTS) {
      tokens.put(HintToken.createNoArgToken(hint), Type.NO_ARG);
      tokens.put(HintToken.createToken(hint), Type.MULTI_ARG);
    }
    
    TOKENS = Collections.unmodifiableMap(tokens);
  }
  
  private static final GeneralSQLHintProvider instance =
    new GeneralSQLHintProvider();
  
  private GeneralSQLHintProvider() {}
  
  public static GeneralSQLHintProvider getInstance() {
    return instance;
  }
  
  @Override
  protected Map<HintToken, Enum> getParsableTokens() {
    return TOKENS;
  }
  
  @Override
  protected void parseToken(HintContext context, HintToken token, Enum type)
    throws ParseException {
    // valueOf looks up by name, so an enum constant from another type whose name is not NO_ARG or
    // MULTI_ARG throws IllegalArgumentException here, before the assert runs.
    Type typ = Type.valueOf(type.name());
    assert typ != null :
      "Invalid type, '" + type + "' for token '" + token.getValue() + "'";
    
    String key = token.getValue();
    List<HintToken> children = token.getChildren();
    HintBuilder builder = context.getHintBuilder();
    
    // Arguments are built for both types but used only by MULTI_ARG.
    List<Hint.SQLHint.Arg> args = new LinkedList<Hint.SQLHint.Arg>();
    for (HintToken child : children) {
      String value = child.getValue();
      Matcher matcher = VARIABLE_PATTERN.matcher(value);
      if (matcher.matches()) {
        args.add(Hint.SQLHint.Arg.createVariableArgument(matcher.group(1)));
      } else {
        args.add(Hint.SQLHint.Arg.createStaticArgument(value));
      }
    }
    
    switch (typ) {
    case NO_ARG: {
      builder.addSQLHint(Hint.SQLHint.createNoArgHint(key));
      break;
    }
    // With no children, createMultiArgHint falls back to a no-arg hint, matching the NO_ARG
    // result.
    case MULTI_ARG: {
      builder.addSQLHint(Hint.SQLHint.createMultiArgHint(key, args));
      break;
    }
    }
  }
}
