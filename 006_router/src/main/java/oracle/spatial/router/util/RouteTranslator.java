package oracle.spatial.router.util;

import java.util.Locale;

/**
 * Languages of the driving directions and the phrases of each. A language is named by its
 * English name ("English", "French", ...) or its ISO code ("en", "fr", ...), in any case.
 */
public class RouteTranslator
{
  /* phrase keys, the index into each language's phrase list */
  public static final int START        = 0;
  /**
   * Each row of phrases must hold one phrase per key, in this key order; translate indexes the row
   * by key.
   */
  public static final int CONTINUE     = 1;
  public static final int TURN_LEFT    = 2;
  public static final int TURN_RIGHT   = 3;
  public static final int BEAR_LEFT    = 4;
  public static final int BEAR_RIGHT   = 5;
  public static final int U_TURN       = 6;
  public static final int UNNAMED_ROAD = 7;

  /**
   * The order must match the rows of phrases: the locale at index i selects phrases[i], and index
   * 0 is the English fallback.
   */
  private static final Locale[] locales =
  {
    Locale.ENGLISH, Locale.FRENCH, Locale.GERMAN, Locale.ITALIAN, new Locale("es")
  };

  /* {0} stands for the road name */
  private static final String[][] phrases =
  {
    {"Start out on {0}", "Continue on {0}", "Turn LEFT onto {0}", "Turn RIGHT onto {0}",
     "Bear LEFT onto {0}", "Bear RIGHT onto {0}", "Make a U-turn onto {0}", "unnamed road"},
    {"Partez sur {0}", "Continuez sur {0}", "Tournez à GAUCHE sur {0}", "Tournez à DROITE sur {0}",
     "Serrez à GAUCHE sur {0}", "Serrez à DROITE sur {0}", "Faites demi-tour sur {0}", "route sans nom"},
    {"Fahren Sie los auf {0}", "Fahren Sie weiter auf {0}", "Biegen Sie LINKS ab auf {0}",
     "Biegen Sie RECHTS ab auf {0}", "Halten Sie sich LINKS auf {0}", "Halten Sie sich RECHTS auf {0}",
     "Wenden Sie auf {0}", "unbenannte Straße"},
    {"Partite su {0}", "Continuate su {0}", "Girate a SINISTRA su {0}", "Girate a DESTRA su {0}",
     "Tenete la SINISTRA su {0}", "Tenete la DESTRA su {0}", "Fate inversione su {0}", "strada senza nome"},
    {"Salga por {0}", "Continúe por {0}", "Gire a la IZQUIERDA en {0}", "Gire a la DERECHA en {0}",
     "Manténgase a la IZQUIERDA en {0}", "Manténgase a la DERECHA en {0}",
     "Haga un cambio de sentido en {0}", "calle sin nombre"}
  };

  private static int indexOf(String language)
  {
    if (language == null)
      return -1;
    language = language.trim();
    for (int i = 0; i < locales.length; i++)
    {
      // Matches the English display name ("French") or the ISO code ("fr"), ignoring case, after
      // trimming spaces.
      if (language.equalsIgnoreCase(locales[i].getDisplayLanguage(Locale.ENGLISH)) ||
          language.equalsIgnoreCase(locales[i].getLanguage()))
        return i;
    }
    return -1;
  }

  public static boolean isSupportedLanguage(String language)
  {
    return indexOf(language) >= 0;
  }

  /**
   * The locale of a supported language, or null for any other name.
   */
  public static Locale findLocale(String language)
  {
    int i = indexOf(language);
    return (i < 0) ? null : locales[i];
  }

  /**
   * The phrase for key in the language of locale (English for a language without phrases), with
   * {0} replaced by road.
   */
  public static String translate(Locale locale, int key, String road)
  {
    // A null or unsupported locale falls back to row 0, English. A key outside 0 to 7 throws
    // ArrayIndexOutOfBoundsException.
    int i = (locale == null) ? -1 : indexOf(locale.getLanguage());
    String phrase = phrases[(i < 0) ? 0 : i][key];
    // String.replace substitutes every literal {0}, with no pattern syntax. A null road returns
    // the phrase unchanged, {0} included.
    return (road == null) ? phrase : phrase.replace("{0}", road);
  }
}
