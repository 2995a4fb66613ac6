/*
 * Resolves a two-street intersection query against road and intersection tables over JDBC and
 * turns the chosen rows into geocoded addresses. The three-argument constructor copies two parsed
 * addresses into per-street fields. resolve calls realResolve, which can fold prefixes and
 * suffixes into the base names and then calls the area-list fetchIntersection. That method joins
 * two road rows to an intersection row for each admin area, scores every row with setMatchCode and
 * setMatchScore, and drops it when matchModeMet fails. Rows with match code 1 end the search at
 * once; otherwise the best candidates within 200 points of the top are kept, and resolve retries
 * with alternative street names. realResolve and fetchIntersection rewrite the query object's
 * street fields in place, so state left by one step is read by the next; toAddress converts one
 * candidate into the output address.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.MatchMode;
import oracle.spatial.geocoder.util.Logger;

/**
 * An instance plays two roles: the query, built by the three-argument constructor, and each
 * candidate row, built by the no-argument constructor inside the fetch methods. Scoring calls
 * setMatchCode on a candidate and passes the query, so plain field names in that method refer to
 * the candidate.
 */
public class Intersection
{
  private static Logger log = Logger.getLogger("oracle.lbs.geocoder.server.AdminAreaTable");

  /**
   * Equals the sum of every bonus setMatchScore can add (200 + 100 + 400 + 100 + 200), so only a
   * fresh candidate whose vector carries all five letters reaches it.
   */
  static final int MAX_MATCH_SCORE = 1000;

  /**
   * Set by the three-argument constructor on the query; candidates from the area-list fetch
   * receive it just before they are kept, and toAddress reads it when the area is a settlement.
   */
  CountryProfile countryProfile = null;
  
  /**
   * Filled from b.SETTLEMENT_ID of a joined row; setMatchCode compares it with the settlement
   * area's id to decide the built-up-area letter.
   */
  private long settlementId = -1;
  private long municipalityId = -1;
  private String postalCode = null;
  private String fullPostalCode = null;
  
  /**
   * Keep their initial value until a query row supplies INTS_LONG and INTS_LAT; toAddress copies
   * whatever value is present into the coordinates array without checking it.
   */
  private double longitude = 10000;
  private double latitude = 10000;

  /**
   * Read from HOUSE_NUMBER; toAddress writes an empty house number for zero or negative values.
   */
  private int houseNumber = -1;
  private long roadSegmentId = -1;
  private String side = null;
  
  /**
   * The area value bound against the country profile's partition key column; copied from the area
   * onto each candidate and passed on by toAddress.
   */
  private int dca = 0;
  
  AdminArea area = null;
  /**
   * Built by setMatchCode; setMatchScore and the small predicate methods read single letters at
   * fixed positions of this buffer.
   */
  StringBuffer matchVector = null;
  /**
   * Stays -1 until setMatchCode runs; getExactMatch keeps only candidates whose code is 1.
   */
  int matchCode = -1;
  int matchSequence = 0;
  /**
   * Similarity term added twice over by setMatchScore when the base names differ; fuzzy modes set
   * it from edit distances and exact modes set it to a constant.
   */
  int stringScore = 0;
  int matchScore = 0;
  
  /**
   * Only the three-argument constructor sets these; resolve derives alternative addresses from
   * them, and fetchRoads reads the address format from addr1.
   */
  private GeocoderAddress addr1 = null;
  private GeocoderAddress addr2 = null;

  /**
   * Set only by the road-id-list fetch, which uses these ids to look the matching roads up in its
   * two road lists.
   */
  private long roadId1 = -1;
  private String name1 = null;
  /**
   * Street-1 fields: on the query they come from addr1, and on a candidate from road row a.
   * realResolve and fetchIntersection may rewrite them in place.
   */
  private String baseName1 = null;
  private String streetName1 = null;
  private String streetTypeBefore1 = null;
  private String streetTypeAfter1 = null;
  private String streetSuffix1 = null;
  private String streetPrefix1 = null;
  private String streetFullPrefix1 = null;
  private String streetFullSuffix1 = null;
  private String streetTypeAttached1 = null;
  /**
   * Filled only when addr1 has an alternative base name; resolve uses a non-null altBaseName1 as
   * the signal to retry with the alternative street.
   */
  private String altName1 = null;
  private String altBaseName1 = null;
  private String altStreetName1 = null;
  private String altStreetTypeBefore1 = null;
  private String altStreetTypeAfter1 = null;
  private String altStreetSuffix1 = null;
  private String altStreetPrefix1 = null;
  private String altStreetFullPrefix1 = null;
  private String altStreetFullSuffix1 = null;
  private String altStreetTypeAttached1 = null;
  
  /**
   * Street-2 counterparts of the fields above, taken from addr2 on the query and from road row b
   * on a candidate.
   */
  private long roadId2 = -1;
  private String name2 = null;
  private String baseName2 = null;
  private String streetName2 = null;
  private String streetTypeBefore2 = null;
  private String streetTypeAfter2 = null;
  private String streetSuffix2 = null;
  private String streetPrefix2 = null;
  private String streetFullPrefix2 = null;
  private String streetFullSuffix2 = null;
  private String streetTypeAttached2 = null;
  private String altName2 = null;
  private String altBaseName2 = null;
  private String altStreetName2 = null;
  private String altStreetTypeBefore2 = null;
  private String altStreetTypeAfter2 = null;
  private String altStreetSuffix2 = null;
  private String altStreetPrefix2 = null;
  private String altStreetFullPrefix2 = null;
  private String altStreetFullSuffix2 = null;
  private String altStreetTypeAttached2 = null;
  
  /**
   * Used by the fetch methods for candidates, whose fields are then filled column by column from a
   * result row.
   */
  public Intersection()
  {
  }
  
  /**
   * Builds the query from the two parsed addresses; the street type lands in either the before or
   * the after slot according to the address flag, so at most one of the two is non-null.
   */
  public Intersection(CountryProfile countryProfile, GeocoderAddress addr1, GeocoderAddress addr2)
  {
    this.addr1 = addr1;
    this.addr2 = addr2;
    this.countryProfile = countryProfile;
    // Only addr1's postal code is kept; every postal-code filter and the postal letter of the
    // match vector compare against it.
    postalCode = addr1.postalCode;
    
    // A null base name becomes empty so the concatenation and trim steps in realResolve and
    // fetchIntersection can run; that method still returns null when Road.stringsAreEqual treats
    // the value as null.
    baseName1 = addr1.baseName;
    if (baseName1 == null)
      baseName1 = "";
    streetName1 = addr1.street;
    if (addr1.streetTypeBefore)
      streetTypeBefore1 = addr1.streetType;
    else
      streetTypeAfter1 = addr1.streetType;
    streetSuffix1 = addr1.streetSuffix;
    streetPrefix1 = addr1.streetPrefix;
    streetFullPrefix1 = addr1.fullStreetPrefix;
    streetFullSuffix1 = addr1.fullStreetSuffix;
    // The attached flag is stored as "T" or "F", the same string form candidates read from the
    // STYPE_ATTACHED column.
    if (addr1.streetTypeAttached)
      streetTypeAttached1 = "T";
    else
      streetTypeAttached1 = "F";
    
    baseName2 = addr2.baseName;
    if (baseName2 == null)
      baseName2 = "";
    streetName2 = addr2.street;
    if (addr2.streetTypeBefore)
      streetTypeBefore2 = addr2.streetType;
    else
      streetTypeAfter2 = addr2.streetType;
    streetSuffix2 = addr2.streetSuffix;
    streetPrefix2 = addr2.streetPrefix;
    streetFullPrefix2 = addr2.fullStreetPrefix;
    streetFullSuffix2 = addr2.fullStreetSuffix;
    if (addr2.streetTypeAttached)
      streetTypeAttached2 = "T";
    else
      streetTypeAttached2 = "F";
    
    // Alternative fields are copied only when an alternative base name exists, so they remain null
    // otherwise, and resolve's retry test depends on that.
    if (addr1.altBaseName != null)
    {
      altStreetName1 = addr1.altStreet;
      altBaseName1 = addr1.altBaseName;
      if (addr1.altStreetTypeBefore)
      {
        altStreetTypeBefore1 = addr1.altStreetType;
        altStreetTypeAfter1 = null;
      }
      else
      {
        altStreetTypeAfter1 = addr1.altStreetType;
        altStreetTypeBefore1 = null;
      }
      if (addr1.altStreetTypeAttached)
        altStreetTypeAttached1 = "T";
      else
        altStreetTypeAttached1 = "F";
      altStreetPrefix1 = addr1.altStreetPrefix;
      altStreetSuffix1 = addr1.altStreetSuffix;
      altBaseName1 = addr1.altBaseName;
    }
    
    if (addr2.altBaseName != null)
    {
      altStreetName2 = addr2.altStreet;
      altBaseName2 = addr2.altBaseName;
      if (addr2.altStreetTypeBefore)
      {
        altStreetTypeBefore2 = addr2.altStreetType;
        altStreetTypeAfter2 = null;
      }
      else
      {
        altStreetTypeAfter2 = addr2.altStreetType;
        altStreetTypeBefore2 = null;
      }
      if (addr2.altStreetTypeAttached)
        altStreetTypeAttached2 = "T";
      else
        altStreetTypeAttached2 = "F";
      altStreetPrefix2 = addr2.altStreetPrefix;
      altStreetSuffix2 = addr2.altStreetSuffix;
      altBaseName2 = addr2.altBaseName;
    }
  }

  /**
   * Builds the output address from this candidate: street 1 becomes the main street and street 2
   * becomes intersectStreet. The id, country, match mode and input vector come from passAddress,
   * and the SRID comes from the given profile.
   */
  public GeocoderAddress toAddress(CountryProfile profile, GeocoderAddress passAddress)
  {
    GeocoderAddress addr = new GeocoderAddress();
    
    addr.id = passAddress.id;
    addr.country = passAddress.country;
    addr.dca = dca;
    addr.street = streetName1;
    addr.baseName = baseName1;
    addr.streetPrefix = streetPrefix1;
    addr.streetSuffix = streetSuffix1;
    addr.matchMode = passAddress.matchMode;
    // The street type is restored to a single value plus a before-or-after flag, the reverse of
    // the split done by the constructor; with both slots null the type is null and the flag false.
    if (streetTypeBefore1 != null)
    {
      addr.streetType = streetTypeBefore1;
      addr.streetTypeBefore = true;
    }
    else
    {
      addr.streetType = streetTypeAfter1;
      addr.streetTypeBefore = false;
    }
    
    if (houseNumber > 0)
      addr.houseNumber = (houseNumber + "");
    else
      addr.houseNumber = "";
    addr.edgeId = roadSegmentId;
    // Only the first character of the side column is used; a null or empty side leaves the address
    // default.
    if (side != null && side.length() > 0)
      addr.side = side.charAt(0);
    addr.intersectStreet = streetName2;
    
    double pt[] = new double[2];
    pt[0] = longitude;
    pt[1] = latitude;
    addr.coordinates = pt;
    addr.matchCode = matchCode;
    addr.errorMessage = matchVector;

    addr.postalCode = postalCode;
    // When the candidate's postal code equals the input's, the input's add-on and full code are
    // kept. Otherwise the full code falls back to the plain candidate code, for example input
    // 12345 against a road coded 12346 gives fullPostalCode 12346.
    if (Road.stringsAreEqual(passAddress.postalCode, addr.postalCode))
    {
      addr.postalAddonCode = passAddress.postalAddonCode;
      addr.fullPostalCode = passAddress.fullPostalCode;
    }
    else
      addr.fullPostalCode = addr.postalCode;
      
    // area must be set and must be a settlement or a municipality for these names to be filled; a
    // candidate in another kind of area gets none of them.
    if (area.isSettlement())
    {
      Settlement settle = (Settlement)area;
      // A settlement with no municipality name becomes the built-up area itself. Otherwise the
      // municipality is the built-up area and the settlement is reported as its subArea.
      if (settle.municipalityName == null || settle.municipalityName.length() == 0)
      {
        addr.builtUpArea = settle.realName;
      }
      else
      {
        addr.subArea = settle.realName;
        addr.builtUpArea = settle.municipalityName;
      }
      addr.order1 = settle.regionName;
      addr.settlement = settle.realName;
      // The municipality field is filled only when the profile allows municipalities and treats
      // settlements as cities.
      if (countryProfile.municipalityIsAllowed())
      {
        if (countryProfile.treatSettlementAsCity())
          addr.municipality = settle.municipalityName;
      }
    }
    else if (area.isMunicipality())
    {
      Municipality muni = (Municipality)area;
      addr.builtUpArea = muni.realName;
      addr.order1 = muni.regionName;
      addr.municipality = muni.realName;
      // A municipality that has a same-named settlement also reports its own name as the
      // settlement.
      if (muni.sameNameSettlement != null)
        addr.settlement = muni.realName;
    }
    addr.setInputVector(passAddress.getInputVector());
    addr.srid = profile.getSridInt();
    return addr;
  }
    
  /**
   * Runs the main search, then retries once per street with its alternative name while no
   * candidate has match code 1. Each retry builds a fresh query Intersection and resolves it
   * recursively, and appends its candidates to the list returned here.
   */
  public ArrayList resolve(GeocoderConfig config, ArrayList areaList, MatchMode matchMode,
                         int matchCount)
    throws GeocoderException
  {
    // An empty or null area list yields null rather than an empty list, so callers must handle
    // both.
    if (areaList == null || areaList.size() == 0)
      return null;

    // Primary road
    ArrayList<Intersection> matchList = realResolve(config, areaList, matchMode, matchCount);
    // getExactMatch returns null, not an empty list, when nothing has code 1, which is why both
    // cases are tested below.
    ArrayList ints = getExactMatch(matchList);
    // Nothing found, try alt road.
    if ((ints == null || ints.size() == 0) && altBaseName1 != null)
    {
      // The retry swaps in addr1's alternative address while keeping addr2 as is; the second retry
      // below does the same for addr2 with the original addr1.
      GeocoderAddress altAddr = addr1.getAlternativeAddress();
      Intersection intsTry = new Intersection(countryProfile, altAddr, addr2);
      ArrayList intsList = intsTry.resolve(config, areaList, matchMode, matchCount);
      matchList.addAll(intsList);
    }

    // Secondary road
    ints = getExactMatch(matchList);
    // This test runs on the merged list, so a code-1 match found by the street-1 retry stops the
    // street-2 retry.
    if ((ints == null || ints.size() == 0) && altBaseName2 != null)
    {
      GeocoderAddress altAddr = addr2.getAlternativeAddress();
      Intersection intsTry = new Intersection(countryProfile, addr1, altAddr);
      ArrayList intsList = intsTry.resolve(config, areaList, matchMode, matchCount);
      matchList.addAll(intsList);
    }

    return matchList;
  }

  /**
   * Up to two queries with differently formed base names. The first one that yields a row with
   * match code 1 returns those rows at once; otherwise all rows are pooled and the best few are
   * chosen. strlen1 and strlen2 carry the length of any prefix folded into a base name, so fuzzy
   * patterns keep that many extra leading characters.
   */
  public ArrayList realResolve(GeocoderConfig config, ArrayList areaList, MatchMode matchMode,
                         int matchCount)
    throws GeocoderException
  {
    ArrayList<Intersection> matchList = new ArrayList<Intersection>(20);
    ArrayList<Intersection> matchList2 = null;
    houseNumber = houseNumber;
    // Local copies of the separate-prefix fields, taken before the first pass changes the fields,
    // so the second pass can restore them.
    String baseName1 = this.baseName1;
    String streetPrefix1 = this.streetPrefix1;
    String streetSuffix1 = this.streetSuffix1;
    String streetTypeBefore1 = this.streetTypeBefore1;
    String streetTypeAfter1 = this.streetTypeAfter1;
    String baseName2 = this.baseName2;
    String streetPrefix2 = this.streetPrefix2;
    String streetSuffix2 = this.streetSuffix2;
    String streetTypeBefore2 = this.streetTypeBefore2;
    String streetTypeAfter2 = this.streetTypeAfter2;
    int strlen1 = 0;
    int strlen2 = 0;
    
    // Pass 0 folds prefixes and suffixes into the base names when the profile keeps them together.
    // Pass 1 either restores the separate form, or, for profiles with separate prefixes, folds
    // only prefix and leading type in.
    for (int j = 0; j < 2; j ++)
    {
      strlen1 = 0;
      strlen2 = 0;
      if (j == 0)
      {
        if (!countryProfile.seperatePrefix())
        {
          if (!Road.stringsAreEqual(this.streetSuffix1, null))
          {
            if (!Road.stringsAreEqual(this.streetTypeAfter1, null))
            {
              // A suffix is appended after any trailing street type, and the type slot is cleared
              // so the type is not also compared separately. For example base MAIN, type ST, full
              // suffix NORTH gives MAIN ST NORTH.
              this.baseName1 = this.baseName1 + " " + this.streetTypeAfter1 + " " + streetFullSuffix1;
              this.streetTypeAfter1 = null;
            }
            else
              this.baseName1 = this.baseName1 + " " + streetFullSuffix1;
            this.streetSuffix1 = null;
          }
            
          if (!Road.stringsAreEqual(this.streetPrefix1, null))
          {
            if (!Road.stringsAreEqual(this.streetTypeBefore1, null))
            {
              this.baseName1 = streetFullPrefix1 + " " + this.streetTypeBefore1 + " " + this.baseName1;
              // strlen1 excludes the space before the base name. For example full prefix NORTH
              // with no leading type gives NORTH MAIN and strlen1 5, so a fuzzy pattern of 2
              // leading characters becomes NORTH M% in fetchIntersection.
              strlen1 = (streetFullPrefix1 + " " + this.streetTypeBefore1).length();
              this.streetTypeBefore1 = null;
            }
            else
            {
              this.baseName1 = streetFullPrefix1 + " " + this.baseName1;
              strlen1 = streetFullPrefix1.length();
            }
            this.streetPrefix1 = null;
          }
          
          if (!Road.stringsAreEqual(this.streetSuffix2, null))
          {
            if (!Road.stringsAreEqual(this.streetTypeAfter2, null))
            {
              this.baseName2 = this.baseName2 + " " + this.streetTypeAfter2 + " " + streetFullSuffix2;
              this.streetTypeAfter2 = null;
            }
            else
              this.baseName2 = this.baseName2 + " " + streetFullSuffix2;
            this.streetSuffix2 = null;
          }
            
          if (!Road.stringsAreEqual(this.streetPrefix2, null))
          {
            if (!Road.stringsAreEqual(this.streetTypeBefore2, null))
            {
              this.baseName2 = streetFullPrefix2 + " " + this.streetTypeBefore2 + " " + this.baseName2;
              strlen2 = (streetFullPrefix2 + " " +
                this.streetTypeBefore2).length();
              this.streetTypeBefore2 = null;
            }
            else
            {
              this.baseName2 = streetFullPrefix2 + " " + this.baseName2;
              strlen2 = streetFullPrefix2.length();
            }
            this.streetPrefix2 = null;
          }          
        }
      }
      else
      {
        // For profiles without separate prefixes, pass 1 restores the fields saved before pass 0;
        // both lengths stay 0, so the check below ends the loop without a second query.
        if (!countryProfile.seperatePrefix())
        {
          this.baseName1 = baseName1;
          this.streetPrefix1 = streetPrefix1;
          this.streetSuffix1 = streetSuffix1;
          this.streetTypeBefore1 = streetTypeBefore1;
          this.streetTypeAfter1 = streetTypeAfter1;
          this.baseName2 = baseName2;
          this.streetPrefix2 = streetPrefix2;
          this.streetSuffix2 = streetSuffix2;
          this.streetTypeBefore2 = streetTypeBefore2;
          this.streetTypeAfter2 = streetTypeAfter2;          
        }
        else
        {
          String strPrefix = "";
          int strlen = 0;
          // The full prefix and a leading street type are joined and trimmed. For example prefix
          // EAST with no type gives EAST and strlen1 4; neither present gives an empty string,
          // length 0, and the base name is left unchanged.
          if (!Road.stringsAreEqual(streetFullPrefix1, null))
          {
            strPrefix = streetFullPrefix1;
            // The full prefix field is cleared as well, so the prefix is not compared again as a
            // separate part.
            streetFullPrefix1 = null;
            this.streetPrefix1 = null;
          }
          
          if (!Road.stringsAreEqual(this.streetTypeBefore1, null))
          {
            strPrefix = strPrefix + " " + this.streetTypeBefore1;
            this.streetTypeBefore1 = null;
          }
          strPrefix = strPrefix.trim();
          strlen1 = strPrefix.length();
          if (strlen1 > 0)
            this.baseName1 = strPrefix + " " + this.baseName1;
          
          strPrefix = "";
          strlen = 0;
          if (!Road.stringsAreEqual(streetFullPrefix2, null))
          {
            strPrefix = streetFullPrefix2;
            streetFullPrefix2 = null;
            this.streetPrefix2 = null;
          }
          
          if (!Road.stringsAreEqual(this.streetTypeBefore2, null))
          {
            strPrefix = strPrefix + " " + this.streetTypeBefore2;
            this.streetTypeBefore2 = null;
          }
          strPrefix = strPrefix.trim();
          strlen2 = strPrefix.length();
          if (strlen2 > 0)
            this.baseName2 = strPrefix + " " + this.baseName2;          
        }
        // With nothing folded into either name, a second query would repeat the first, so the loop
        // stops.
        if (strlen1 == 0 && strlen2 == 0)
          break;
      }
      // fetchIntersection reads this object's base-name and street-type fields, which the pass
      // above has just set.
      matchList2 = fetchIntersection(areaList, matchMode, config, strlen1, strlen2);
      if (matchList2 != null && matchList2.size() >= 0)
      {
        // Any rows with match code 1 from a single pass are returned alone, skipping the ranking
        // below.
        ArrayList<Intersection> tmpList = getExactMatch(matchList2);
        if (tmpList != null && tmpList.size() > 0)
          return tmpList;
        if (matchList2 != null)
          matchList.addAll(matchList2);
      }
    }
    // Rows pooled from both passes are ranked only when some exist; an empty list is returned as
    // is.
    if (matchList == null || matchList.size() == 0)
      return matchList;

    Sorter sorter = new Sorter(matchList);
    Intersection cand1 = (Intersection)sorter.getNext();
    
    // The score of the first candidate the Sorter yields sets the acceptance window for all the
    // others.
    int matchScore = cand1.matchScore;
    ArrayList<Intersection> candidateList = new ArrayList<Intersection>(4);
    candidateList.add(cand1);
    // Add some candidates for fuzzy search
    for (int i = 1; i < matchCount && sorter.hasNext(); i ++)
    {
      Intersection cand2 = (Intersection)sorter.getNext();
      // A perfect best match admits no lower-scored candidates
      if (matchScore == MAX_MATCH_SCORE &&
          cand2.matchScore < matchScore)
        break;
      // Keeps candidates within 200 points of the first one and stops at the first outside it. For
      // example with a top score of 900, a 750 is added and a 690 ends the loop; at most
      // matchCount candidates are returned in total.
      if (cand2.matchScore < matchScore - 200)
        break;
      candidateList.add(cand2);
    }
    return candidateList;
  }

  /**
   * Collects the rows whose match code is 1, keeping list order; returns null for a null list or
   * when no row qualifies.
   */
  private ArrayList getExactMatch(ArrayList List)
  {
    ArrayList<Intersection> candidateList = null;
    
    if (List == null)
      return null;
    for (int i = 0; i < List.size(); i ++)
    {
      Intersection intersection = (Intersection)List.get(i);
      if (intersection.matchCode == 1)
      {
        if (candidateList == null)
          candidateList = new ArrayList<Intersection>();
        candidateList.add(intersection);
      }
    }
    return candidateList;
  }

  /**
   * Decides whether candidate road cand1 belongs to street 1 rather than street 2. The
   * editDistance values are compared first, where the larger value wins. Ties fall to the lower
   * match code, then to a strictly higher match score for street 1; a full tie gives street 2.
   */
  private boolean roadClose21st(GeocoderConfig config, Road cand1, Road address1, Road address2)
  {
    int d1 = Road.editDistance(cand1.baseName, address1.baseName, true);
    int d2 = Road.editDistance(cand1.baseName, address2.baseName, true);
    if (d1 > d2)
      return true;
    if (d1 < d2)
      return false;

    // setMatchCode and setMatchScore overwrite cand1's own code and score, so the street-1 results
    // are saved before it is scored again against street 2.
    cand1.setMatchCode(config, address1, null);
    cand1.setMatchScore();
    int score1 = cand1.matchScore;
    int code1 = cand1.matchCode;
  
    cand1.setMatchCode(config, address2, null);
    cand1.setMatchScore();
    if (code1 < cand1.matchCode)
      return true;
    if (code1 > cand1.matchCode)
      return false;
    if (score1 > cand1.matchScore)
      return true;
    return false;    
  }
    
  /**
   * For each admin area, queries road rows whose base names fit either street and sorts each
   * accepted road into rList1 or rList2. matchMode is numeric here: lower values require exact
   * names, street types and postal codes, values of 4 and up use leading-character patterns and
   * edit distance, and 11 and up search whole municipalities. A road is kept only if its match
   * code does not exceed matchMode.
   */
  private void fetchRoads(ArrayList areaList, int matchMode, GeocoderConfig config,
    ArrayList<Road> rList1, ArrayList<Road> rList2)
    throws GeocoderException
  {
    GeocoderException exp = null;
    Connection conn = null;
    boolean both = false;
    // The two-pattern queries serve the case where the two searched base names differ, and the
    // one-pattern queries serve the case where they are equal; the municipality and settlement
    // forms differ only in the id column filtered on.
    String roadsql3 = "select NAME, BASE_NAME, PREFIX, SUFFIX, " +
        "STYPE_BEFORE, STYPE_AFTER, STYPE_ATTACHED, POSTAL_CODE, " +
        "SETTLEMENT_ID, ROAD_ID" +
        " from " + countryProfile.getRoadTableName() +
        " where municipality_id=:1 and " +
        countryProfile.getPartitionKeyColumnName() + "=:2 and COUNTRY_CODE_2=:3 and "
        + "(base_name like :4 or base_name like :5)";
    String roadsql4 = "select NAME, BASE_NAME, PREFIX, SUFFIX, " +
        "STYPE_BEFORE, STYPE_AFTER, STYPE_ATTACHED, POSTAL_CODE, " +
        "SETTLEMENT_ID, ROAD_ID" +
        " from " + countryProfile.getRoadTableName() +
        " where settlement_id=:1 and " +
        countryProfile.getPartitionKeyColumnName() + "=:2 and COUNTRY_CODE_2=:3 and "
        + "(base_name like :4 or base_name like :5)";
    String roadsql1 = "select NAME, BASE_NAME, PREFIX, SUFFIX, " +
        "STYPE_BEFORE, STYPE_AFTER, STYPE_ATTACHED, POSTAL_CODE, " +
        "SETTLEMENT_ID, ROAD_ID" +
        " from " + countryProfile.getRoadTableName() +
        " where municipality_id=:1 and " +
        countryProfile.getPartitionKeyColumnName() + "=:2 and COUNTRY_CODE_2=:3 and "
        + "base_name like :4";
    String roadsql2 = "select NAME, BASE_NAME, PREFIX, SUFFIX, " +
        "STYPE_BEFORE, STYPE_AFTER, STYPE_ATTACHED, POSTAL_CODE, " +
        "SETTLEMENT_ID, ROAD_ID" +
        " from " + countryProfile.getRoadTableName() +
        " where settlement_id=:1 and " +
        countryProfile.getPartitionKeyColumnName() + "=:2 and COUNTRY_CODE_2=:3 and "
        + "base_name like :4";

    String roadsql = null;
    
    ArrayList prepList = new ArrayList();
    PreparedStatement pstmt = null;
    PreparedStatement roadpstmt3 = null;
    PreparedStatement roadpstmt2 = null;
    ResultSet rst = null;

    // Street-1 and street-2 snapshots of the query, used by roadClose21st and by setMatchCode on
    // each road.
    Road address1 = new Road(countryProfile, addr1.addressFormat);
    Road address2 = new Road(countryProfile, addr1.addressFormat);
    
    address1.streetName = streetName1;
    address1.baseName = baseName1;
    address1.streetTypeBefore = streetTypeBefore1;
    address1.streetTypeAfter = streetTypeAfter1;
    address1.streetPrefix = streetPrefix1;
    address1.streetSuffix = streetSuffix1;
    address1.streetFullPrefix = streetFullPrefix1;
    address1.postalCode = postalCode;
    
    address2.streetName = streetName2;
    address2.baseName = baseName2;
    address2.streetTypeBefore = streetTypeBefore2;
    address2.streetTypeAfter = streetTypeAfter2;
    address2.streetPrefix = streetPrefix2;
    address2.streetSuffix = streetSuffix2;
    address2.streetFullPrefix = streetFullPrefix2;
    address2.postalCode = postalCode;
    
    String realBaseName1 = null;
    String realBaseName2 = null;
    
    // Modes above 3 shorten each base name to fuzzyLeadingCharMatch characters. For example with
    // 3, MAIN becomes MAI and is bound as MAI%, while a name of 3 characters or fewer is bound as
    // is.
    if (matchMode <= 3)
    {
      realBaseName1 = baseName1;
      realBaseName2 = baseName2;
    }
    else
    {
      if (baseName1.length() <= config.fuzzyLeadingCharMatch)
        realBaseName1 = baseName1;
      else
        realBaseName1 = baseName1.substring(0, config.fuzzyLeadingCharMatch);
      if (baseName2.length() <= config.fuzzyLeadingCharMatch)
        realBaseName2 = baseName2;
      else
        realBaseName2 = baseName2.substring(0, config.fuzzyLeadingCharMatch);
    }
    // When the shortened names coincide, one pattern covers both streets and every row has to be
    // assigned to a street by roadClose21st.
    if (realBaseName1.equals(realBaseName2))
      both = true;

    try
    {
      conn = countryProfile.getConfig().getConnection();
      for (int i = 0; i < areaList.size(); i ++)
      {
        AdminArea area = (AdminArea)areaList.get(i);
        // Region-level areas are skipped; only municipalities and settlements are searched.
        if (area.isRegion())
          continue;
        if (area.isMunicipality() || matchMode >= 11)
        {
          if (both)
            roadsql = roadsql1;
          else
            roadsql = roadsql3;
          // Each statement is prepared on first use and then reused for later areas of the same
          // kind; the close step below nulls it so it is prepared again.
          if (roadpstmt2 == null)
          {
            roadpstmt2 = conn.prepareStatement(roadsql);
          }
          pstmt = roadpstmt2;
        }
        else
        {
          if (both)
            roadsql = roadsql2;
          else
            roadsql = roadsql4;
          if (roadpstmt3 == null)
          {
            roadpstmt3 = conn.prepareStatement(roadsql);
          }
          pstmt = roadpstmt3;
        }

        ArrayList r2List = new ArrayList();
        // In modes 11 and up a settlement is searched through its parent municipality id, matching
        // the municipality_id filter of the query chosen above.
        if (area.isSettlement() && matchMode >= 11)
          pstmt.setLong(1, area.getParentAreaId(countryProfile.getMunicipalityLevel()));
        else
          pstmt.setLong(1, area.getAreaId());
        pstmt.setInt(2, area.getDca());
        pstmt.setString(3, area.getCountryCode2());
        
        // In exact modes a long name is still bound with a trailing %. For example BROADWAY with 3
        // leading characters is bound as BROADWAY%, and the equality check further down removes
        // the extra rows.
        if (baseName1.length() <= config.fuzzyLeadingCharMatch)
          pstmt.setString(4, realBaseName1);
        else
          pstmt.setString(4, realBaseName1 + "%");

        if (!both)
        {
          if (baseName2.length() <= config.fuzzyLeadingCharMatch)
            pstmt.setString(5, realBaseName2);
          else
          pstmt.setString(5, realBaseName2 + "%");
        }

        rst = pstmt.executeQuery();
        boolean closeToAdd1;
        while (rst.next())
        {
          int i2 = 1;
          Road r = new Road(countryProfile, addr1.addressFormat);

          r.streetName = rst.getString(i2++);
          r.baseName = rst.getString(i2++);
          r.streetPrefix = rst.getString(i2++);
          r.streetSuffix = rst.getString(i2++);
          r.streetTypeBefore = rst.getString(i2++);
          r.streetTypeAfter = rst.getString(i2++);
          r.streetTypeAttached = rst.getString(i2++);
          r.postalCode = rst.getString(i2++);
          r.settlementId = rst.getLong(i2++);
          r.roadId = rst.getLong(i2++);
          r.countryCode = area.countryCode2;
          r.dca = area.dca;
          r.area = area;
          
          // With two patterns, a row belongs to street 1 when it equals the shortened name 1 in
          // exact modes, or starts with it in fuzzy modes; every other row is treated as street 2.
          if (!both)
          {
            if ((matchMode < 4 && r.baseName.equals(realBaseName1)) ||
                (matchMode >= 4 && r.baseName.startsWith(realBaseName1)))
              closeToAdd1 = true;
            else
              closeToAdd1 = false;
          }
          else
            closeToAdd1 = roadClose21st(config, r, address1, address2);

          // Modes below 4 require the full base name of the assigned street to match.
          if (matchMode < 4)
          {
            if (closeToAdd1)
            {
              if (!r.baseName.equals(baseName1))
                continue;
            }
            else
            {
              if (!r.baseName.equals(baseName2))
                continue;
            }
          }
          // Modes below 2 also require each street type given in the query to match the row's type
          // in the same slot.
          if (matchMode < 2)
          {
            if (closeToAdd1)
            {
              if (streetTypeBefore1 != null &&
                  !streetTypeBefore1.equals(r.streetTypeBefore))
                continue;
              if (streetTypeAfter1 != null &&
                  !streetTypeAfter1.equals(r.streetTypeAfter))
                continue;
            }
            else
            {
              if (streetTypeBefore2 != null &&
                  !streetTypeBefore2.equals(r.streetTypeBefore))
                continue;
              if (streetTypeAfter2 != null &&
                  !streetTypeAfter2.equals(r.streetTypeAfter))
                continue;
            }
          }
          // Modes below 4 drop roads whose postal code differs from the query's, unless the query
          // has none.
          if (matchMode < 4 && postalCode != null &&
              !postalCode.equals(r.postalCode))
            continue;

          // Fuzzy modes score by edit distance against the assigned street; exact modes use a
          // fixed 100, which must still reach fuzzyStrDist to pass the test below.
          if (matchMode >= 4)
          {
            if (closeToAdd1)
              r.stringScore = Road.editDistance(r.baseName, baseName1, true);
            else
              r.stringScore = Road.editDistance(r.baseName, baseName2, true);
          }
          else
            r.stringScore = 100;
          if (r.stringScore < config.fuzzyStrDist)
            continue;
          
          if (closeToAdd1)
            r.setMatchCode(config, address1, area);
          else
            r.setMatchCode(config, address2, area);

          // A match code above the numeric mode rejects the road, so lower modes accept fewer
          // codes.
          if (r.matchCode > matchMode)
            continue;
            
          r.setMatchScore();
          
          if (closeToAdd1)
          {
            rList1.add(r);
            continue;
          }
          rList2.add(r);
        }
        rst.close();
        rst = null;
        // After the areas at index 1, 4, 8, 12 and so on, both cached statements are closed and
        // nulled, so the next area prepares a new one.
        if (i == 1 || (i > 0 && i%4 == 0))
        {
          if (roadpstmt2 != null)
          {
            try
            {
              roadpstmt2.close();
              roadpstmt2 = null;
            }
            catch (Exception ign)
            {
              log.error(ign);
            }
          }
          if (roadpstmt3 != null)
          {
            try
            {
              roadpstmt3.close();
              roadpstmt3 = null;
            }
            catch (Exception ign)
            {
              log.error(ign);
            }
          }
        }
      }
    } catch (SQLException sqle)
    {
      // Every failure is turned into a GeocoderException with severity 60 and kept until the
      // finally block has released resources, then thrown there.
      exp = new GeocoderException();
      exp.subComponent = "Intersection.fetchRoads";
      exp.severityLevel = 60;
      exp.description = sqle.getMessage();
    } 
    catch (NullPointerException npe)
    {
      exp = new GeocoderException();
      exp.subComponent = "Intersection.fetchRoads";
      exp.severityLevel = 60;
      exp.description = npe.getMessage();
    }
    catch (Exception e)
    {
      exp = new GeocoderException();
      exp.subComponent = "Intersection.fetchRoads";
      exp.severityLevel = 60;
      exp.description = e.getMessage();
    } finally
    {
      // The result set and both statements are closed and the connection is released whether or
      // not a query failed; errors while closing are only logged.
      if (rst != null) { try
        { rst.close(); } catch (Exception ign) {
          log.error(ign);
        }
      }
      if (roadpstmt2 != null) { try
        { roadpstmt2.close(); } catch (Exception ign) {
          log.error(ign);
        }
      } if (roadpstmt3 != null) { try
        { roadpstmt3.close(); } catch (Exception ign) {
          log.error(ign);
        }
      } rst = null;
      roadpstmt2 = null;
      roadpstmt3 = null;
      
      if (conn != null) { try {
          config.release(conn);
        } catch (Exception ign) {
          log.error(ign);
        }
      }
      if (exp != null) throw exp;
    } 
  }  

  /**
   * Joins the road ids with commas for an SQL IN list, for example ids 7, 12 and 30 give 7,12,30;
   * the order follows the list.
   */
  private String getRoadIdListString(ArrayList roadList)
  {
    StringBuffer str = new StringBuffer(100);
    
    for (int i = 0; i < roadList.size(); i ++)
    {
      Road road = (Road)roadList.get(i);
      if (i > 0)
      {
        str.append(',');
        str.append(road.roadId);
      }
      else
        str.append(road.roadId);
    }
    return new String(str);
  }
  
  /**
   * Linear search returning the first road with the given id, or null when the list is null or
   * holds no such road.
   */
  private Road getRoadById(ArrayList roadList, long roadId)
  {
    if (roadList == null)
      return null;
    for (int i = 0; i < roadList.size(); i ++)
    {
      Road road = (Road)roadList.get(i);
      if (road.roadId == roadId)
        return road;
    }
    return null;
  }
  
  /**
   * Finds intersections between roads already found for street 1 (rList1) and street 2 (rList2).
   * The id lists are placed straight into the SQL text. The lists are tried in one order and then,
   * only if that yields nothing, in the other.
   */
  private ArrayList fetchIntersection(ArrayList<Road> rList1, ArrayList<Road> rList2,
                                      int matchMode, int matchCount)
    throws GeocoderException
  {
    GeocoderException exp = null;
    Connection conn = null;
    
    // Every row is tagged with the area of the first street-1 road, and that area's values filter
    // both queries; rList1 must therefore be non-empty.
    AdminArea area = rList1.get(0).area;
    String idList1 = getRoadIdListString(rList1);
    String idList2 = getRoadIdListString(rList2);
      
    String sql;

      sql = "select ROAD_ID_1, ROAD_SEGMENT_ID_1, ROAD_ID_2, " +
          "INTS_LONG, INTS_LAT, HOUSE_NUMBER, SIDE" +
          " from " +  countryProfile.getIntersectionTableName() +
          " where " +
          countryProfile.getPartitionKeyColumnName() + "=" + area.getDca() + " and COUNTRY_CODE_2='" + area.getCountryCode2() +
          "' and road_id_1 in (" + idList1 + ") and road_id_2 in (" + idList2 + ")";

    Statement stmt = null;
    ResultSet rst = null;

    ArrayList intList = new ArrayList();
    
    try
    {
      conn = countryProfile.getConfig().getConnection();

      stmt = conn.createStatement();
      rst = stmt.executeQuery(sql);
      
      intList = new ArrayList();
      while (rst.next())
      {
        int ncol = 1;
        Intersection intersection = new Intersection();
        intersection.roadId1 = rst.getLong(ncol++);
        intersection.roadSegmentId = rst.getLong(ncol++);
        intersection.roadId2 = rst.getLong(ncol++);
        intersection.longitude = rst.getDouble(ncol++);
        intersection.latitude = rst.getDouble(ncol++);
        intersection.houseNumber = rst.getInt(ncol++);
        intersection.side = rst.getString(ncol++);
        intersection.area = area;
        Road road = null;
        boolean swap = false;
        
        // A row's first road is looked up in rList1 and, failing that, in rList2; the swap flag
        // then sends the second lookup to the other list.
        road = getRoadById(rList1, intersection.roadId1);
        if (road == null)
        {
          road = getRoadById(rList2, intersection.roadId1);
          swap = true;
        }
     
        intersection.postalCode = road.postalCode;
        intersection.streetName1 = road.streetName;
        intersection.streetPrefix1 = road.streetPrefix;
        intersection.streetSuffix1 = road.streetSuffix;
        intersection.baseName1 = road.baseName;
        intersection.streetTypeBefore1 = road.streetTypeBefore;
        intersection.streetTypeAfter1 = road.streetTypeAfter;
        intersection.streetTypeAttached1 = road.streetTypeAttached;
        // The candidate's score is the sum of the two roads' scores from fetchRoads, added to its
        // initial 0.
        intersection.matchScore += road.matchScore;
        
        if (swap)
          road = getRoadById(rList1, intersection.roadId2);
        else
          road = getRoadById(rList2, intersection.roadId2);
        // A row whose second road is in neither expected list is dropped; the postal code kept is
        // that of the second road.
        if (road == null)
          continue;
        
        intersection.postalCode = road.postalCode;
        intersection.streetName2 = road.streetName;
        intersection.streetPrefix2 = road.streetPrefix;
        intersection.streetSuffix2 = road.streetSuffix;
        intersection.baseName2 = road.baseName;
        intersection.streetTypeBefore2 = road.streetTypeBefore;
        intersection.streetTypeAfter2 = road.streetTypeAfter;
        intersection.streetTypeAttached2 = road.streetTypeAttached;
        intersection.matchScore += road.matchScore;
        intList.add(intersection);
      }
    } catch (SQLException sqle)
    {
      exp = new GeocoderException();
      exp.subComponent = "Intersection.fetchIntersection 1";
      exp.severityLevel = 60;
      exp.description = sqle.getMessage();
    } catch (NullPointerException npe)
    {
      exp = new GeocoderException();
      exp.subComponent = "Intersection.fetchIntersection 1";
      exp.severityLevel = 60;
      exp.description = npe.getMessage();
    } catch (Exception e)
    {
      exp = new GeocoderException();
      exp.subComponent = "Intersection.fetchIntersection 1";
      exp.severityLevel = 60;
      exp.description = e.getMessage();
    } finally
    {
      if (rst != null) { try
        { rst.close(); } catch (Exception ign) {
          log.error(ign);
        } }
      if (stmt != null) { try
        { stmt.close(); } catch (Exception ign) {
          log.error(ign);
        } }
      rst = null;
      stmt = null;
      if (conn != null) { try
        { countryProfile.getConfig().release(conn);  } catch (Exception ign) {
        log.error(ign);
        } }
      if (exp != null)
        throw exp;
    }
    // The reversed query runs only when the first order produced no row at all.
    if (intList.size() > 0)
      return intList;
    
    try
    {
      // The same query with the two id lists exchanged, for data that stores the pair in the other
      // column order.
      sql = "select ROAD_ID_1, ROAD_SEGMENT_ID_1, ROAD_ID_2, " +
            "INTS_LONG, INTS_LAT, HOUSE_NUMBER, SIDE" +
            " from " +  countryProfile.getIntersectionTableName() +
            " where " +
            countryProfile.getPartitionKeyColumnName() + "=" + area.getDca() + " and COUNTRY_CODE_2='" + area.getCountryCode2() +
            "' and road_id_1 in (" + idList2 + ") and road_id_2 in (" + idList1 + ")";
      conn = countryProfile.getConfig().getConnection();

      stmt = conn.createStatement();
      rst = stmt.executeQuery(sql);
      
      while (rst.next())
      {
        int ncol = 1;
        Intersection intersection = new Intersection();
        intersection.roadId1 = rst.getLong(ncol++);
        intersection.roadSegmentId = rst.getLong(ncol++);
        intersection.roadId2 = rst.getLong(ncol++);
        intersection.longitude = rst.getDouble(ncol++);
        intersection.latitude = rst.getDouble(ncol++);
        intersection.houseNumber = rst.getInt(ncol++);
        intersection.side = rst.getString(ncol++);
        intersection.area = area;
        Road road = null;
        boolean swap = false;
        
        road = getRoadById(rList1, intersection.roadId1);
        if (road == null)
        {
          road = getRoadById(rList2, intersection.roadId1);
          swap = true;
        }
     
        intersection.postalCode = road.postalCode;
        intersection.streetName1 = road.streetName;
        intersection.streetPrefix1 = road.streetPrefix;
        intersection.streetSuffix1 = road.streetSuffix;
        intersection.baseName1 = road.baseName;
        intersection.streetTypeBefore1 = road.streetTypeBefore;
        intersection.streetTypeAfter1 = road.streetTypeAfter;
        intersection.streetTypeAttached1 = road.streetTypeAttached;
        intersection.matchScore += road.matchScore;
        
        if (swap)
          road = getRoadById(rList1, intersection.roadId2);
        else
          road = getRoadById(rList2, intersection.roadId2);
        if (road == null)
          continue;
        
        intersection.postalCode = road.postalCode;
        intersection.streetName2 = road.streetName;
        intersection.streetPrefix2 = road.streetPrefix;
        intersection.streetSuffix2 = road.streetSuffix;
        intersection.baseName2 = road.baseName;
        intersection.streetTypeBefore2 = road.streetTypeBefore;
        intersection.streetTypeAfter2 = road.streetTypeAfter;
        intersection.streetTypeAttached2 = road.streetTypeAttached;
        intersection.matchScore += road.matchScore;
        intList.add(intersection);
      }      
    } catch (SQLException sqle)
    {
      exp = new GeocoderException();
      exp.subComponent = "Intersection.fetchIntersection 2";
      exp.severityLevel = 60;
      exp.description = sqle.getMessage();
    } catch (NullPointerException npe)
    {
      exp = new GeocoderException();
      exp.subComponent = "Intersection.fetchIntersection 2";
      exp.severityLevel = 60;
      exp.description = npe.getMessage();
    } catch (Exception e)
    {
      exp = new GeocoderException();
      exp.subComponent = "Intersection.fetchIntersection 3";
      exp.severityLevel = 60;
      exp.description = e.getMessage();
    } finally
    {
      if (rst != null) { try
        { rst.close(); } catch (Exception ign) {
          log.error(ign);
        } }
      if (stmt != null) { try
        { stmt.close(); } catch (Exception ign) {
          log.error(ign);
        } }
      rst = null;
      stmt = null;
      if (conn != null) { try
        { countryProfile.getConfig().release(conn);  } catch (Exception ign) {
        log.error(ign);
        } }
      if (exp != null)
        throw exp;
    }
    return intList;
  }

  /**
   * Finds intersection rows for the query's two base names in each admin area and returns the
   * scored candidates that meet the match mode. Each SQL query joins road a, road b and an
   * intersection row c, where c links a's road id to b's and both roads lie in the same
   * municipality or settlement. strPrefix1 and strPrefix2 widen fuzzy patterns by the prefix
   * length realResolve folded into each name.
   */
  private ArrayList fetchIntersection(ArrayList areaList, MatchMode matchMode,
                              GeocoderConfig config, int strPrefix1, int strPrefix2)
    throws GeocoderException
  {
    // A missing base name on either street means nothing can be searched, and the caller gets
    // null.
    if (Road.stringsAreEqual(baseName1, null)
        || Road.stringsAreEqual(baseName2, null))
    {
      return null;
    }

    // The base names are trimmed on the query object itself, so later comparisons and retries see
    // the trimmed values.
    baseName1 = baseName1.trim();
    baseName2 = baseName2.trim();
    GeocoderException exp = null;
    Connection conn = null;

    String sqlMuni = "select INTS_LONG, INTS_LAT, HOUSE_NUMBER, SIDE, " +
          "a.NAME, a.BASE_NAME, a.PREFIX, a.SUFFIX, "+
          "a.STYPE_BEFORE, a.STYPE_AFTER, a.STYPE_ATTACHED, a.POSTAL_CODE, ROAD_SEGMENT_ID_1, "+
          "b.NAME, b.BASE_NAME, b.PREFIX, b.SUFFIX, " +
          "b.STYPE_BEFORE, b.STYPE_AFTER, b.STYPE_ATTACHED, b.SETTLEMENT_ID, b.MUNICIPALITY_ID" +
          " from " +  countryProfile.getRoadTableName() + " a, " +
          countryProfile.getRoadTableName() + " b, " +
          countryProfile.getIntersectionTableName() + " c " +
          "where a.municipality_id=b.municipality_id and " +
          "a." + countryProfile.getPartitionKeyColumnName() + "=b." + countryProfile.getPartitionKeyColumnName() + " and " +
          "a.COUNTRY_CODE_2=b.COUNTRY_CODE_2 and " +
          "a." + countryProfile.getPartitionKeyColumnName() + "=c." + countryProfile.getPartitionKeyColumnName() + " and " +
          "a.COUNTRY_CODE_2=c.COUNTRY_CODE_2 and " +
          "a.municipality_id=:1 and " +
          "a." + countryProfile.getPartitionKeyColumnName() + "=:2 and a.COUNTRY_CODE_2=:3 and " +
          "a.base_name like :4 and b.base_name like :5 and " +
          "a.road_id=c.road_id_1 and b.road_id=c.road_id_2";
    String sqlSettle = "select INTS_LONG, INTS_LAT, HOUSE_NUMBER, SIDE, " +
          "a.NAME, a.BASE_NAME, a.PREFIX, a.SUFFIX, "+
          "a.STYPE_BEFORE, a.STYPE_AFTER, a.STYPE_ATTACHED, a.POSTAL_CODE, ROAD_SEGMENT_ID_1, "+
          "b.NAME, b.BASE_NAME, b.PREFIX, b.SUFFIX, " +
          "b.STYPE_BEFORE, b.STYPE_AFTER, b.STYPE_ATTACHED, b.SETTLEMENT_ID, b.MUNICIPALITY_ID" +
          " from " +  countryProfile.getRoadTableName() + " a, " +
          countryProfile.getRoadTableName() + " b, " +
          countryProfile.getIntersectionTableName() + " c " +
          "where a.settlement_id=b.settlement_id and " +
          "a." + countryProfile.getPartitionKeyColumnName() + "=b." + countryProfile.getPartitionKeyColumnName() + " and " +
          "a.COUNTRY_CODE_2=b.COUNTRY_CODE_2 and " +
          "a." + countryProfile.getPartitionKeyColumnName() + "=c." + countryProfile.getPartitionKeyColumnName() + " and " +
          "a.COUNTRY_CODE_2=c.COUNTRY_CODE_2 and " +
          "a.settlement_id=:1 and " +
          "a." + countryProfile.getPartitionKeyColumnName() + "=:2 and a.COUNTRY_CODE_2=:3 and " +
          "a.base_name like :4 and b.base_name like :5 and " +
          "a.road_id=c.road_id_1 and b.road_id=c.road_id_2";

    String sql = null;
    
    ArrayList intList = new ArrayList();
    PreparedStatement pstmt = null;
    PreparedStatement settlepstmt = null;
    PreparedStatement pstmt2 = null;

    ResultSet rst = null;

    // Keys are the road segment id plus coordinates, for example 5012:-71.06,42.36; the table
    // lives across both passes and all areas, so a point found twice is kept once.
    Hashtable dupTable = new Hashtable();
    
    try
    {
      conn = countryProfile.getConfig().getConnection();

      // Pass 1 exchanges every street-1 and street-2 field of the query in place, so the pair is
      // searched with the streets in the other order and rows are compared against the swapped
      // fields.
      for (int j = 0; j < 2; j ++)
      {
        // Second pass: try the streets the other way round
        if (j == 1)
        {
          String tmpString = null;
          String swapString = null;
          
          tmpString = name1;
          name1 = name2;
          name2 = tmpString;

          tmpString = baseName1;
          baseName1 = baseName2;
          baseName2 = tmpString;

          tmpString = streetName1;
          streetName1 = streetName2;
          streetName2 = tmpString;

          swapString = streetTypeBefore1;
          streetTypeBefore1 = streetTypeBefore2;
          streetTypeBefore2 = swapString;

          tmpString = streetTypeAfter1;
          streetTypeAfter1 = streetTypeAfter2;
          streetTypeAfter2 = tmpString;

          tmpString = streetSuffix1;
          streetSuffix1 = streetSuffix2;
          streetSuffix2 = tmpString;

          tmpString = streetPrefix1;
          streetPrefix1 = streetPrefix2;
          streetPrefix2 = tmpString;

          swapString = streetFullPrefix1;
          streetFullPrefix1 = streetFullPrefix2;
          streetFullPrefix2 = swapString;

          swapString = streetTypeAttached1;
          streetTypeAttached1 = streetTypeAttached2;
          streetTypeAttached2 = swapString;
        }
        for (int i = 0; i < areaList.size(); i ++)
        {
          AdminArea area = (AdminArea)areaList.get(i);
          if (area.isRegion())
            continue;
          // The municipality query is used for municipality areas and whenever the match mode does
          // not require the built-up area; only settlements under a built-up-area match use the
          // settlement query.
          if (area.isMunicipality() || !matchMode.matchBuiltupArea)
          {
            sql = sqlMuni;
            if (pstmt == null)
            {
              pstmt = conn.prepareStatement(sql);
            }
            pstmt2 = pstmt;
          }
          else
          {
            sql = sqlSettle;
            if (settlepstmt == null)
            {
              settlepstmt = conn.prepareStatement(sql);
            }
            pstmt2 = settlepstmt;
          }

          // A settlement searched without the built-up-area requirement binds its parent
          // municipality id, since the municipality query filters on municipality_id.
          if (area.isSettlement() && !matchMode.matchBuiltupArea)
            pstmt2.setLong(1, area.getParentAreaId(countryProfile.getMunicipalityLevel()));
          else
            pstmt2.setLong(1, area.getAreaId());
          pstmt2.setInt(2, area.getDca());
          pstmt2.setString(3, area.getCountryCode2());

          // With base-name matching required, the names are bound without wildcards; otherwise a
          // leading-character pattern is built for each street.
          if (matchMode.matchBaseName)
          {
            pstmt2.setString(4, baseName1);
            pstmt2.setString(5, baseName2);
          }
          else
          {
            // A name that starts with digits is matched on its digit run alone. For example 42ND
            // gives 42% and 42 gives 42%, so the fuzzy length below does not apply.
            if (Character.isDigit(baseName1.charAt(0)))
            {
              int k;
              for (k = 0; k < baseName1.length(); k ++)
              {
                if (!Character.isDigit(baseName1.charAt(k)))
                {
                  pstmt2.setString(4, baseName1.substring(0, k) + "%");
                  break;
                }
              }
              if (k >= baseName1.length())
                pstmt2.setString(4, baseName1 + "%");
            }
            else if (baseName1.length() <= config.fuzzyLeadingCharMatch + strPrefix1)
              pstmt2.setString(4, baseName1);
            else
              pstmt2.setString(4, baseName1.substring(0, config.fuzzyLeadingCharMatch + strPrefix1) + "%");
            
            // Same pattern rules for street 2, using its own prefix length; for example with 3
            // leading characters and strPrefix2 5, NORTH MAIN gives NORTH MA%.
            if (Character.isDigit(baseName2.charAt(0)))
            {
              int k;
              for (k = 0; k < baseName2.length(); k ++)
              {
                if (!Character.isDigit(baseName2.charAt(k)))
                {
                  pstmt2.setString(5, baseName2.substring(0, k) + "%");
                  break;
                }
              }
              if (k >= baseName2.length())
                pstmt2.setString(5, baseName2 + "%");
            }
            else if (baseName2.length() <= config.fuzzyLeadingCharMatch + strPrefix2)
              pstmt2.setString(5, baseName2);
            else
              pstmt2.setString(5, baseName2.substring(0, config.fuzzyLeadingCharMatch + strPrefix2) + "%");
          }

          rst = pstmt2.executeQuery();
          // Column order must match the SELECT list: intersection point and house data, then road
          // a, then a's postal code and segment id, then road b and its settlement and
          // municipality ids.
          while (rst.next())
          {
            int ncol = 1;
            Intersection intersection = new Intersection();
            intersection.longitude = rst.getDouble(ncol++);
            intersection.latitude = rst.getDouble(ncol++);
            intersection.houseNumber = rst.getInt(ncol++);
            intersection.side = rst.getString(ncol++);
            intersection.streetName1 = rst.getString(ncol++);
            intersection.baseName1 = rst.getString(ncol++);

            intersection.streetPrefix1 = rst.getString(ncol++);
            intersection.streetSuffix1 = rst.getString(ncol++);
            intersection.streetTypeBefore1 = rst.getString(ncol++);
            intersection.streetTypeAfter1 = rst.getString(ncol++);
            intersection.streetTypeAttached1 = rst.getString(ncol++);
        
            intersection.postalCode = rst.getString(ncol++);
            intersection.roadSegmentId = rst.getLong(ncol++);
            
            intersection.streetName2 = rst.getString(ncol++);
            intersection.baseName2 = rst.getString(ncol++);
            intersection.streetPrefix2 = rst.getString(ncol++);
            intersection.streetSuffix2 = rst.getString(ncol++);
            intersection.streetTypeBefore2 = rst.getString(ncol++);
            intersection.streetTypeAfter2 = rst.getString(ncol++);
            intersection.streetTypeAttached2 = rst.getString(ncol++);

            intersection.settlementId = rst.getLong(ncol++);
            intersection.municipalityId = rst.getLong(ncol++);

            intersection.area = area;
            intersection.dca = area.dca;

            // Match name
            if (matchMode.matchBaseName)
            {
              // Modes requiring the base name demand exact equality for both streets, which
              // removes rows that a LIKE pattern let through.
              if (!intersection.baseName1.equals(baseName1) ||
                  !intersection.baseName2.equals(baseName2))
                continue;
            }
            // A non-null street type on the row must equal the query's type in the same slot; a
            // null type on the row is accepted.
            if (matchMode.matchStreetType)
            { 
              if ((intersection.streetTypeBefore1 != null &&
                   !intersection.streetTypeBefore1.equals(streetTypeBefore1)) ||
                  (intersection.streetTypeBefore2 != null &&
                   !intersection.streetTypeBefore2.equals(streetTypeBefore2)))
                continue;
            }
            if (matchMode.matchStreetType)
            {
              if ((intersection.streetTypeAfter1 != null &&
                   !intersection.streetTypeAfter1.equals(streetTypeAfter1))||
                  (intersection.streetTypeAfter2 != null &&
                   !intersection.streetTypeAfter2.equals(streetTypeAfter2)))
                continue;
            }
            // The postal filter compares against road a's postal code only.
            if (matchMode.matchPostalCode && postalCode != null && 
                !postalCode.equals(intersection.postalCode))
              continue;
            // In fuzzy modes each street's edit-distance value must reach fuzzyStrDist, and the
            // two values are summed into stringScore; exact-name modes use a fixed 200.
            if (!matchMode.matchBaseName)
            {
              int strDist1 = Road.editDistance(intersection.baseName1, baseName1, true);
              int strDist2 = Road.editDistance(intersection.baseName2, baseName2, true);
              if (strDist1 < config.fuzzyStrDist || strDist2 < config.fuzzyStrDist)
                continue;
              intersection.stringScore = strDist1 + strDist2;
            }
            else
              intersection.stringScore = 200;
  
            // The candidate is compared with this query object, whose fields may be the swapped
            // ones of pass 1.
            intersection.setMatchCode(config, this);
            if (!intersection.matchModeMet(matchMode))
              continue;
            intersection.setMatchScore();
            intersection.countryProfile = countryProfile;
            if (dupTable.get(intersection.roadSegmentId + ":" + intersection.longitude + "," + intersection.latitude) == null)
            {
              intList.add(intersection);
              dupTable.put(intersection.roadSegmentId + ":" + intersection.longitude + "," + intersection.latitude, intersection);
            }
          }
          rst.close();
          rst = null;
          // As in fetchRoads, after the areas at index 1, 4, 8, 12 and so on the cached statements
          // are closed and nulled, so the next area prepares them again.
          if (i == 1 || (i > 0 && i%4 == 0))
          {
            if (settlepstmt != null)
            {
              try
              {
                settlepstmt.close();
                settlepstmt = null;
              }
              catch (Exception ign)
              {
                log.error(ign);
              }
            }
            if (pstmt != null)
            {
              try
              {
                pstmt.close();
                pstmt = null;
              }
              catch (Exception ign)
              {
                log.error(ign);
              }
            }
          }
        }
      }
    } catch (SQLException sqle)
    {
      exp = new GeocoderException();
      exp.subComponent = "Intersection.fetchIntersection2";
      exp.severityLevel = 60;
      exp.description = sqle.getMessage();
    } catch (NullPointerException npe)
    {
      exp = new GeocoderException();
      exp.subComponent = "Intersection.fetchIntersection2";
      exp.severityLevel = 60;
      exp.description = npe.getMessage();
    } catch (Exception e)
    {
      exp = new GeocoderException();
      exp.subComponent = "Intersection.fetchIntersection2";
      exp.severityLevel = 60;
      exp.description = e.getMessage();
    } finally
    {
      // Resources are closed and the connection released on every exit; a stored exception is
      // thrown only after that.
      if (rst != null)
      {
        try
        {
          rst.close();
        } catch (Exception ex)
        {
          log.error(ex);
        }
      }
      if (pstmt != null)
      {
        try
        {
          pstmt.close();
        } catch (Exception ex)
        {
          log.error(ex);
        }
      }
      if (settlepstmt != null)
      {
        try
        {
          settlepstmt.close();
        } catch (Exception ex)
        {
          log.error(ex);
        }
      }
      rst = null;
      pstmt = null;
      settlepstmt = null;
      pstmt2 = null;

      if (conn != null)
      {
        try
        {
          config.release(conn);
        } catch (Exception ex)
        {
          log.error(ex);
        }
      }
      if (exp != null)
        throw exp;
    }
    return intList;
  }

  /**
   * Compares this candidate with the query passed in and writes one letter per matched element
   * into a fresh vector: E for prefixes, N for base names, U for suffixes, T for street types, B
   * for area, P for postal code. Road.getMatchCode then derives matchCode from the vector. Each
   * street letter needs both streets to agree.
   */
  private void setMatchCode(GeocoderConfig config,
    Intersection intersection)
  {
    matchVector = new StringBuffer("???????????281C??");
    
    // Position 4 is set to '#' for every candidate, so houseNumberMatched is true for any vector
    // built here.
    matchVector.setCharAt(4, '#');
    if (Road.stringsAreEqual(streetPrefix1, intersection.streetPrefix1) &&
        Road.stringsAreEqual(streetPrefix2, intersection.streetPrefix2))
      matchVector.setCharAt(5, 'E');
    if (Road.stringsAreEqual(baseName1, intersection.baseName1) &&
        Road.stringsAreEqual(baseName2, intersection.baseName2))
      matchVector.setCharAt(6, 'N');
    if (Road.stringsAreEqual(streetSuffix1, intersection.streetSuffix1) &&
        Road.stringsAreEqual(streetSuffix2, intersection.streetSuffix2))
      matchVector.setCharAt(7, 'U');
    // Street types match only when all four slots agree, counting null against null as equal, so a
    // type stored before the name never matches the same type stored after it.
    if (Road.stringsAreEqual(streetTypeBefore1, intersection.streetTypeBefore1) &&
        Road.stringsAreEqual(streetTypeAfter1, intersection.streetTypeAfter1) &&
        Road.stringsAreEqual(streetTypeBefore2, intersection.streetTypeBefore2) &&
        Road.stringsAreEqual(streetTypeAfter2, intersection.streetTypeAfter2))
      matchVector.setCharAt(8, 'T');
    // A municipality area always earns B; a settlement earns it only when the area id equals road
    // b's settlement id.
    if (area.isMunicipality() || (area.isSettlement() && area.areaId == this.settlementId))
      matchVector.setCharAt(10, 'B');
    // A road or an input with an empty postal code counts as a postal match. Otherwise the input
    // postal code only has to start with the road's code, so input "12345" matches a road code of "123".
    if (Road.stringsAreEqual(postalCode, "") || Road.stringsAreEqual(intersection.postalCode, "") ||
      postalCode.startsWith(intersection.postalCode))
      matchVector.setCharAt(15, 'P');
    matchCode = Road.getMatchCode(matchVector); 
  }
  
  /**
   * Adds bonuses to the current score rather than resetting it: B 200, P 100, N 400 or else twice
   * stringScore, E with U 100, T 200. For example a fresh candidate with B, P, N and T but a
   * differing suffix scores 200+100+400+200 = 900.
   */
  private void setMatchScore()
  {
    if (matchVector.charAt(10) == 'B')
      matchScore += 200;

    if (matchVector.charAt(15) == 'P')
      matchScore += 100;
    if (matchVector.charAt(6) == 'N')
      matchScore += 400;
    else
      matchScore += stringScore * 2;
    if (matchVector.charAt(5) == 'E' &&
      matchVector.charAt(7) == 'U')
      matchScore += 100;
    if (matchVector.charAt(8) == 'T')
      matchScore += 200;
  }
  
  /**
   * True only when base name, prefix, suffix and street type letters are all present.
   */
  private boolean streetNameMatched()
  {
    if (matchVector.charAt(6) == 'N' &&
      matchVector.charAt(5) == 'E' &&
      matchVector.charAt(7) == 'U' &&
      matchVector.charAt(8) == 'T')
      return true;
    return false;
  }

  private boolean settlementMatched()
  {
    if (matchVector.charAt(10) == 'B')
      return true;
    return false;
  }

  private boolean postalCodeMatched()
  {
    if (matchVector.charAt(15) == 'P')
      return true;
    return false;
  }

  private boolean baseNameMatched()
  {
    if (matchVector.charAt(6) == 'N')
      return true;
    return false;
  }

  private boolean streetTypeMatched()
  {
    if (matchVector.charAt(8) == 'T')
      return true;
    return false;
  }

  /**
   * Prefix and suffix count together: both E and U must be set.
   */
  private boolean prefixSuffixMatched()
  {
    if (matchVector.charAt(7) == 'U' &&
      matchVector.charAt(5) == 'E')
      return true;
    return false;
  }
  
  private boolean houseNumberMatched()
  {
    if (matchVector.charAt(4) == '#')
      return true;
    return false;
  }

  /**
   * Checks each requirement flag of the match mode against the letter setMatchCode wrote; any
   * unmet requirement rejects the candidate, and a mode with no flags set accepts everything.
   */
  public boolean matchModeMet(MatchMode matchMode)
  {
    if (matchMode.matchBaseName && !baseNameMatched())
      return false;
    if (matchMode.matchBuiltupArea && !settlementMatched())
      return false;
    if (matchMode.matchHouseNumber && !houseNumberMatched())
      return false;
    if (matchMode.matchPostalCode && !postalCodeMatched())
      return false;
    if (matchMode.matchStreetSuffixPrefix && !prefixSuffixMatched())
      return false;
    if (matchMode.matchStreetType && !streetTypeMatched())
      return false;
    return true;
  }  
}
