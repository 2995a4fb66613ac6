/*
 * A single shared hint provider recognizes only the LEADING token and turns it into one
 * multi-argument SQL hint. parseToken uses the token's value as the hint name and each child
 * token's value as a static argument; for example, a LEADING token with children t0 and t1 yields
 * one hint with the arguments t0 and t1. A token without children adds no hint.
 */
package oracle.spatial.rdf.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LeadingHintProvider extends HintProvider
{

  // token that control the building of an hint
  private static final HintToken LEADING_TOKEN = HintToken.createToken("LEADING");

  private static final Map<HintToken, Enum> TOKENS;

  private enum Type
  {
    DEFAULT;
  }

  static
  {
    Map<HintToken, Enum> tokens = new HashMap<HintToken, Enum>();
    tokens.put(LEADING_TOKEN, Type.DEFAULT);
    // The map is read-only because getParsableTokens hands it out directly.
    TOKENS = Collections.unmodifiableMap(tokens);
  }

  private static final LeadingHintProvider instance = new LeadingHintProvider();

  private LeadingHintProvider()
  {
    super();
  }

  public static LeadingHintProvider getInstance()
  {
    return instance;
  }

  protected Map<HintToken, Enum> getParsableTokens()
  {
    return TOKENS;
  }

  protected void parseToken(HintContext context, HintToken token, Enum tokenType)
    throws ParseException
  {
    String hint = token.getValue();
    List<HintToken> children = token.getChildren();
    HintBuilder hintBuilder = context.getHintBuilder();

    if (children.isEmpty())
    {
      return;
    }

    List<Hint.SQLHint.Arg> args = new LinkedList<Hint.SQLHint.Arg>();

    for (HintProvider.HintToken child : children)
    {
      args.add(Hint.SQLHint.Arg.createStaticArgument(child.getValue()));
    }

    hintBuilder.addSQLHint(Hint.SQLHint.createMultiArgHint(hint, args));
  }
}
