package oracle.spatial.rdf.server;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * QueryOptionHintProvider is a HintProvider for parsing the query option
 * hints, one no-argument token for each value of Hint.QueryOption.
 */
public class QueryOptionHintProvider extends HintProvider {

  /**
   * Maps each QueryOption's no-argument hint token to that option, and the map is fixed once the
   * class loads.
   */
  private static final Map<HintToken, Enum> TOKENS;
  private static final HintToken USE_NL_TOKEN = HintToken.createToken("USE_NL");
  private static final HintToken USE_HASH_TOKEN = HintToken.createToken("USE_HASH");

  static {
    Map<HintToken, Enum> map = new HashMap<HintToken, Enum>();
    for(Hint.QueryOption option : Hint.QueryOption.values()) {
      map.put(HintToken.createNoArgToken(option.getName()), option);
    }
    TOKENS = Collections.unmodifiableMap(map);
  }

  private static final QueryOptionHintProvider instance = new QueryOptionHintProvider();

  private QueryOptionHintProvider() {
  }

  public static QueryOptionHintProvider getInstance() {
    return instance;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Map<HintToken, Enum> getParsableTokens() {
    return TOKENS;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void parseToken(HintContext context,
                            HintToken token,
                            Enum type) throws ParseException {

    // Relies on the enum name in TOKENS matching a QueryOption constant. valueOf throws rather
    // than returning null for a name that does not match.
    Hint.QueryOption option = Hint.QueryOption.valueOf(type.name());
    assert option != null : "Invalid type, '" + type + "' for token '" + token.getValue() +"'";

    String value = token.getValue();
    List<HintToken> children = token.getChildren();
    context.getHintBuilder().addQueryOption(option);
    // The option is always recorded first. postProcess may then add a derived SQL join hint.
    postProcess(context, option);
  }

  private static void postProcess(HintContext hc,
                                  Hint.QueryOption option) {
    Hint.SQLHint sqlHint = null;
    switch(option) {
      case ALL_LINK_NL:
      case ALL_LINK_HASH: {
        // unless the hint tokens already contain a link type join hint,
        // add a USE_NL / USE_HASH hint over all triple aliases
        int tripleCount = hc.getSPARQLBGP().getNumTriples();
        boolean hasLinkType = QueryOptionHintProvider.searchForLinkJoin(hc.getTokenTree(),
                                                                        new HashSet<String>());
        // With a single triple there is nothing to join, so no hint is added. Aliases are numbered
        // T0 to Tn-1, one per triple.
        if(!hasLinkType && tripleCount > 1) {
          List<Hint.SQLHint.Arg> args = new LinkedList<Hint.SQLHint.Arg>();
          for(int i = 0; i < tripleCount; i ++) {
            args.add(Hint.SQLHint.Arg.createStaticArgument("T" + i));
          }
          
          switch(option) {
            case ALL_LINK_NL: {
              sqlHint = Hint.SQLHint.createMultiArgHint(USE_NL_TOKEN.getValue(), args);
              break;
            }
            case ALL_LINK_HASH: {
              sqlHint = Hint.SQLHint.createMultiArgHint(USE_HASH_TOKEN.getValue(), args);
              break;
            }
          }
          hc.getHintBuilder().addSQLHint(sqlHint);            
        }
        break;
      }
      case ALL_LOCAL_VALUE_NL:
      case ALL_LOCAL_VALUE_HASH: {
        // unless the hint tokens already contain a value type join hint,
        // add a USE_NL / USE_HASH hint over all value join variables
        Set<String> valueVars = QueryOptionHintProvider.getValueJoinVariables(hc);
        boolean hasValueType = QueryOptionHintProvider.searchForValueJoin(hc.getTokenTree(),
                                                                          valueVars);
        // If the user already gave a USE_NL or USE_HASH on a value alias or a value variable, it
        // wins, and no blanket hint is added.
        if(!hasValueType && !valueVars.isEmpty()) {
          List<Hint.SQLHint.Arg> args = new LinkedList<Hint.SQLHint.Arg>();
          for(String varName : valueVars) {
            args.add(Hint.SQLHint.Arg.createVariableArgument(varName));          
          }
          
          switch(option) {
            case ALL_LOCAL_VALUE_NL: {
              sqlHint = Hint.SQLHint.createMultiArgHint(USE_NL_TOKEN.getValue(), args);
              break;
            }
            case ALL_LOCAL_VALUE_HASH: {
              sqlHint = Hint.SQLHint.createMultiArgHint(USE_HASH_TOKEN.getValue(), args);
              break;            
            }
          }
          hc.getHintBuilder().addSQLHint(sqlHint);
        }
        break;
      }
    }
  }

  /**
   * Searches for a link join hint.
   * @param tokens The hint tokens
   * @param seenVars The set of variables that can be matched by a
   *                 variable argument.
   * @return <code>true</code> if the hint list contains a USE_NL or USE_HASH
   *         where a t alias or one of the variables is used, otherwise false.
   */
  private static boolean searchForLinkJoin(List<HintToken> tokens,
                                           Set<String> seenVars) {
    // Link joins pass an empty variable set, so only T aliases, such as t3 or T-1, count as an
    // existing hint.
    Comparator<HintToken> cmp = new RegexTokenComparator(
                                        RegexTokenComparator.T_ALIAS_PATTERN,
                                        seenVars);
    return QueryOptionHintProvider.searchTree(USE_NL_TOKEN, tokens, cmp) ||
           QueryOptionHintProvider.searchTree(USE_HASH_TOKEN, tokens, cmp);
  }

  /**
   * Searches for a value join hint.
   * @param tokens The hint tokens
   * @param seenVars The set of variables that can be matched by a
   *                 variable argument.
   * @return <code>true</code> if the hint list contains a USE_NL or USE_HASH
   *         where a v alias or one of the variables is used, otherwise false.
   */
  private static boolean searchForValueJoin(List<HintToken> tokens,
                                             Set<String> seenVars) {
    Comparator<HintToken> cmp = new RegexTokenComparator(
                                        RegexTokenComparator.V_ALIAS_PATTERN,
                                        seenVars);
    return QueryOptionHintProvider.searchTree(USE_NL_TOKEN, tokens, cmp) ||
           QueryOptionHintProvider.searchTree(USE_HASH_TOKEN, tokens, cmp);
  }

  /**
   * Collects the BGP variables that are projected or used as filter join
   * variables (compared in upper case).
   */
  private static Set<String> getValueJoinVariables(HintContext hc) {
    SPARQLBGP bgp = hc.getSPARQLBGP();
    Set<String> valueVars = new HashSet<String>();
    Set<String> joinVars = new HashSet<String>();
    joinVars.addAll(bgp.getProjectVars());
    // Filter join variables are compared in upper case, which is why the BGP variable names are
    // upper-cased below, while the original spelling is what gets added.
    for(Filter filter : bgp.getFilters()) {
      joinVars.addAll(filter.getfJoinVars());
    }
    for(String varName : bgp.getBGPVars()) {
      if(joinVars.contains(varName.toUpperCase())) {
        valueVars.add(varName);
      }
    }
    return valueVars;
  }

  private static final class RegexTokenComparator implements Comparator<HintToken> {
    
    public static final Pattern T_ALIAS_PATTERN = Pattern.compile("^t-?[0-9]+$", Pattern.CASE_INSENSITIVE);
    public static final Pattern V_ALIAS_PATTERN = Pattern.compile("^v-?[0-9]+$", Pattern.CASE_INSENSITIVE);

    private static final Pattern VAR_PATTERN = Pattern.compile("^\\?(\\S+)$");
    
    private final Pattern regex;
    private final Set<String> vars;
    
    public RegexTokenComparator(Pattern regex,
                                Set<String> vars) {
      this.regex = regex;
      this.vars = vars;
    }
    
    /**
     * Not an ordering. It returns 0 only for a match and -1 otherwise, for use as a match test. A
     * match needs equal names, ignoring case, with exactly one side having arguments. That side
     * needs a no-argument child that is an alias of the pattern, or ?name where the upper-cased
     * name is in vars.
     */
    @Override
    public int compare(HintToken o1,
                       HintToken o2) {
      boolean equal = o1.getValue().equalsIgnoreCase(o2.getValue());
      if(equal) {
        if(o1.getChildren().isEmpty() && o2.getChildren().isEmpty()) {
          // neither has arguments, nothing to match against
          return -1;
        } else if(!o1.getChildren().isEmpty() && !o2.getChildren().isEmpty()) {
          // both have arguments, not treated as a match
          return -1;
        } else {
          List<HintToken> children = o1.getChildren();
          if(children.isEmpty()) {
            children = o2.getChildren();
          }
          
          for(HintToken child : children) {
            if(child.getType() != HintToken.Type.NO_ARG) {
              continue;
            }
            
            Matcher m = regex.matcher(child.getValue());
            if(m.matches()) {
              return 0;
            }
            
            m = VAR_PATTERN.matcher(child.getValue());
            // For example ?x matches only if "X" is in vars.
            if(m.matches() && vars.contains(m.group(1).toUpperCase())) {
              return 0;
            }
          }
        }
      }
      return -1;
    }
    
  }
}
