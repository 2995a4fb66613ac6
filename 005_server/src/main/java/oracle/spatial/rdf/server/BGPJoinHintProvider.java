/*
 * Recognises BGP_JOIN hint tokens and turns each parsed one into a call on the context's hint
 * builder, through one shared instance. The static initializer builds the token table once. It
 * holds one argument-less token under BGP_JOIN for each Hint.JoinHint value, plus one for the
 * BGP_PUSH_DOWN query option. The base class reads the table through getParsableTokens and calls
 * parseToken with the enum constant that the matched token maps to.
 */
package oracle.spatial.rdf.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BGPJoinHintProvider
  extends HintProvider
{
  static final HintProvider.HintToken BGP_JOIN_TOKEN = HintProvider.HintToken.createToken("BGP_JOIN");
  private static final Map<HintProvider.HintToken, Enum> TOKENS;
  private static final BGPJoinHintProvider instance;
  
  /**
   * BGP_JOIN_TOKEN comes earlier in textual order, so it is already set when each child token is
   * created here.
   */
  static
  {
    Map<HintProvider.HintToken, Enum> parsableTokens = new HashMap();
    for (Hint.JoinHint joinHint : Hint.JoinHint.values()) {
      parsableTokens.put(HintProvider.HintToken.createNoArgToken(BGP_JOIN_TOKEN, joinHint.getName()), joinHint);
    }
    parsableTokens.put(HintProvider.HintToken.createNoArgToken(BGP_JOIN_TOKEN, Hint.QueryOption.BGP_PUSH_DOWN.getName()), Hint.QueryOption.BGP_PUSH_DOWN);
    TOKENS = Collections.unmodifiableMap(parsableTokens);
    instance = new BGPJoinHintProvider();
  }
  
  private BGPJoinHintProvider() {}
  
  public static BGPJoinHintProvider getInstance()
  {
    return instance;
  }
  
  protected Map<HintProvider.HintToken, Enum> getParsableTokens()
  {
    return TOKENS;
  }
  
  protected void parseToken(HintProvider.HintContext context, HintProvider.HintToken token, Enum type)
    throws ParseException
  {
    assert (token != null) : "Received null token";
    assert (type != null) : ("Received null type for the BGP_JOIN hint '" + token.getValue() + "'");
    HintProvider.HintBuilder hintBuilder = context.getHintBuilder();
    // Only JoinHint and QueryOption constants are put in the table, so any type not declared by
    // QueryOption is handled as a JoinHint.
    if (type.getDeclaringClass() == Hint.QueryOption.class)
    {
      Hint.QueryOption queryOption = Hint.QueryOption.valueOf(type.name());
      assert (queryOption != null) : ("Received invalid type, '" + type + "', for the BGP_JOIN hint '" + token.getValue() + "'");
      hintBuilder.addQueryOption(queryOption);
    }
    else
    {
      Hint.JoinHint joinHint = Hint.JoinHint.valueOf(type.name());
      assert (joinHint != null) : ("Received invalid type, '" + type + "', for the BGP_JOIN hint '" + token.getValue() + "'");
      // SWAP_JOIN_INPUTS yields two builder calls: USE_HASH first, then SWAP_JOIN_INPUTS itself.
      if (joinHint == Hint.JoinHint.SWAP_JOIN_INPUTS) {
        hintBuilder.addBGPJoinHint(Hint.JoinHint.USE_HASH);
      }
      hintBuilder.addBGPJoinHint(joinHint);
    }
  }
}
