/*
 * Turns a coordinate pair into a street address using spatial road data. reverseGeocode picks a
 * country profile, either from the address's country or from the coordinates. findRoadList then
 * runs a nearest-neighbour query for road segments or address points, and findRoad picks the
 * nearest candidate in the profile's primary language. setAreaName attaches the settlement,
 * municipality and region names, and the Road converts itself into the result. For road segments,
 * setHouseNumber projects the point onto the segment polyline to get a side and a fraction along
 * it, and setHN interpolates a house number from the segment's ranges. When the profile comes from
 * the coordinates, its config is kept in a thread-local for the call, so every helper gets and
 * releases connections through it.
 */
package oracle.spatial.geocoder.server;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.util.Logger;

public class ReverseGeocoder {
  private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.ReverseGeocoder");
  
  /**
   * Default config, used for connections whenever the current thread has no per-call config set.
   */
  GeocoderConfig cfg;
  /**
   * Resolves profiles either by country key or by a coordinate pair; it is built from cfg or
   * supplied by the caller.
   */
  private CountryProfileList countryProfiles = null;
  // Config of the profile found from the coordinates, used by the current call on this thread.
  private final ThreadLocal<GeocoderConfig> callCfg = new ThreadLocal<GeocoderConfig>();

  /**
   * getConnection and release both go through this method, so each pair must run while the
   * thread-local is unchanged. That holds because reverseGeocode clears it only in its finally
   * block, after all helpers have returned.
   */
  private GeocoderConfig config() {
    GeocoderConfig callConfig = callCfg.get();
    return callConfig != null ? callConfig : cfg;
  }
  
  /**
   * Builds a private profile list from the given config.
   */
  public ReverseGeocoder(GeocoderConfig _cfg) throws GeocoderException {
    cfg = _cfg;
    countryProfiles = new CountryProfileList(cfg);
  }
  
  /**
   * Shares a profile list supplied by the caller instead of building one.
   */
  public ReverseGeocoder(GeocoderConfig _cfg, CountryProfileList _countryProfiles) throws GeocoderException {
    cfg = _cfg;
    countryProfiles = _countryProfiles;
  }

  /*
   * Get the Country Profile from Country Profile List of the appropriate GeocoderFactory 
   */
  public CountryProfile getCountryProfile(String key) {
    // Delegates to the shared list. Whatever it returns for an unknown key is passed through
    // unchanged.
    return countryProfiles.getCountryProfile(key);
  }
  
  public ArrayList getCountryList() {
    return null;
  }
  
  public ArrayList batchReverseGeocode(ArrayList addresses) throws LBSException {
    return null;
  }
  
  /*
   * Main method to reverse geocode a geocoder address
   * @param  address  address holding the coordinates to look up
   * @return the address found at the coordinates
   */
  public GeocoderAddress reverseGeocode(GeocoderAddress address) throws LBSException {
    // Without coordinates there is nothing to look up, so null is returned. This differs from the
    // empty address returned when no road is found.
    if (address.coordinates == null)
      return null;
    
    boolean countryIsSet = false;
    String country = null;
    CountryProfile profile = null;
    // When a country is given, its profile is used as is and findRoadList restricts the query to
    // that country code. The thread-local is not set on this path, so the helpers use cfg.
    if (address.country != null && address.country.length() != 0) {
      // Country profile as input parameter
      country = address.country;
      countryIsSet = true;

      profile = countryProfiles.getCountryProfile(country);
      if (profile == null)
        throw new LBSException(" Country profile not found in dataset");
    } else {
      // Reverse Geocoding w/o country profile as input parameter
      profile = countryProfiles.getCountryProfile((address.coordinates[0]),
                                                  (address.coordinates[1]));
      // The coordinate lookup passes coordinates[0] then [1], the same x, y order that is later
      // bound to the nearest-neighbour query.
      if (profile == null)
        throw new LBSException(" Country profile not found in dataset");
      // The profile found from the coordinates supplies the config for this call's connections.
      callCfg.set(profile.getConfig());
    }

    // The finally block clears the thread-local even when a helper throws. Without it, a pooled
    // thread would keep this profile's config and apply it to a later call that passed a country.
    try {
    Road[] roads = findRoadList(profile, address, countryIsSet);
    if (roads == null)
      return new GeocoderAddress();
    
    // Near a border, the nearest road can belong to a country other than the profile found from
    // the coordinates. Its country's profile then supplies the language and area tables, even
    // though the road query already ran on the first profile's config.
    if (!countryIsSet) {
      Road road = roads[0];
      CountryProfile countryProfile = countryProfiles.getCountryProfile(road.countryCode);
      if (countryProfile != null)
        profile = countryProfile;  // Profile for country where address is located
    }

    // The primary language drives both which candidate is chosen and which translated area names
    // are kept.
    String geocoderLangCode = profile.getPrimaryLangCode();
    Road road = findRoad(roads, geocoderLangCode);
    
    setAreaName(profile, road, geocoderLangCode);
    // setAreaName returns without setting an area when the road has no positive settlement,
    // municipality or region id. It also logs and swallows its own errors. Either way, road.area
    // stays null and the call fails here.
    if (road.area == null)
      throw new LBSException("Can not find road admin area");
    
    return road.toAddress(profile, address);
    } finally {
      callCfg.remove();
    }
  }
 
  // Sets all admin levels associated with a Street Address: Country, Region, Municipality, Settlement
  // Notice that in exceptional cases real_name for different admin levels may not match.
  private void setAreaName(CountryProfile profile, Road road, String languageCode) {
    // The query shape follows the most specific known admin id: settlement, then municipality,
    // then region. Aliases a, b and c are the settlement, municipality and region rows of the same
    // area table, and the region is joined through the level<N>_area_id column of b, or of a when
    // municipalities are not allowed. With both allowed and region level 1, the result columns are
    // settlement 1-2, municipality 3-4 and region 5-6; without municipalities, the region moves to
    // 3-4.
    String countrySQL = null;
    if (road.settlementId > 0) {
      countrySQL =
        "select a.real_name, a.lang_code "+(profile.municipalityIsAllowed()?",b.real_name, b.lang_code":" ")+
        (profile.regionIsAllowed()?",c.real_name, c.lang_code ":" ")+
        "from "+profile.getAreaTableName()+" a "+
        (profile.municipalityIsAllowed()?", "+profile.getAreaTableName()+" b ":" ")+
        (profile.regionIsAllowed()?", "+profile.getAreaTableName()+" c ":" ")+
        "where a.area_id=:1 "+
        (profile.municipalityIsAllowed()?" and b.area_id=:2 ":" ")+
        (profile.regionIsAllowed()?
          (profile.municipalityIsAllowed()?" and b.level"+profile.getRegionLevel()+"_area_id=c.area_id ":" and a.level"+profile.getRegionLevel()+"_area_id=c.area_id "):
           " ");
    } else if (road.municipalityId > 0) {
      // Municipality-only form: the municipality name and language are columns 1-2, and the
      // optional region is columns 3-4.
      countrySQL =
        "select b.real_name, b.lang_code "+
        (profile.regionIsAllowed()?",c.real_name, c.lang_code ":" ")+
        "from "+profile.getAreaTableName()+" b "+
        (profile.regionIsAllowed()?", "+profile.getAreaTableName()+" c ":" ")+
        "where b.area_id=:1"+
        (profile.regionIsAllowed()?" and b.level"+profile.getRegionLevel()+"_area_id=c.area_id ":" ");
    } else if (road.regionId > 0) {
      // Region-only form with a single name and language pair.
      countrySQL =
        "select c.real_name, c.lang_code from "+profile.getAreaTableName()+
        " c where c.area_id=:1";
    } else {
      // No known admin id, so no area is set and reverseGeocode raises its error.
      return;
    }
    
    PreparedStatement countryPs = null;
    ResultSet rsCountry = null;
    Connection conn = null;
    String settlementName = null;
    String municipalityName = null;
    String regionName = null;
    String settlementLangCode = null;
    String municipalityLangCode = null;
    String regionLangCode = null;
    Road[] candRoads = new Road[10];
    double[] candDistances = new double[10];

    try {
      conn = config().getConnection();
      countryPs = conn.prepareStatement(countrySQL);
      // Placeholder :2 appears in the settlement query only when municipalities are allowed, so it
      // is bound only then.
      if (road.settlementId > 0) {
        countryPs.setLong(1, road.settlementId);
        if (profile.municipalityIsAllowed())
          countryPs.setLong(2, road.municipalityId);
      } else if (road.municipalityId > 0) {
        countryPs.setLong(1, road.municipalityId);
      } else if (road.regionId > 0) {
        countryPs.setLong(1, road.regionId);
      }
      rsCountry = countryPs.executeQuery();
      
      String dbLangCode = null;
      // An area can have one row per language, and the join yields every combination, so each
      // level is chosen independently across rows. A level keeps its first name and replaces it
      // only when the kept one is not in the requested language and the new one is. For example,
      // rows (Wien, de) then (Vienna, en) with "en" end with Vienna, and a later "fr" row would
      // not replace it.
      while (rsCountry.next()) {
        Road candRoad = null;
        if (road.settlementId > 0) {
          dbLangCode = rsCountry.getString(2);
          if ((settlementName == null) || (!settlementLangCode.equalsIgnoreCase(languageCode) && dbLangCode.equalsIgnoreCase(languageCode))) {
            settlementName = rsCountry.getString(1);
            settlementLangCode = dbLangCode;
          }
          if (profile.municipalityIsAllowed()) {
            dbLangCode = rsCountry.getString(4);
            if ((municipalityName == null) || (!municipalityLangCode.equalsIgnoreCase(languageCode) && dbLangCode.equalsIgnoreCase(languageCode))) {
              municipalityName = rsCountry.getString(3);
              municipalityLangCode = dbLangCode;
            }
            if (profile.regionIsAllowed()) {
              dbLangCode = rsCountry.getString(6);
              if ((regionName == null) || (!regionLangCode.equalsIgnoreCase(languageCode) && dbLangCode.equalsIgnoreCase(languageCode))) {
                regionName = rsCountry.getString(5);
                regionLangCode = dbLangCode;
              }
            }
          } else {
            if (profile.regionIsAllowed()) {
              dbLangCode = rsCountry.getString(4);
              if ((regionName == null) || (!regionLangCode.equalsIgnoreCase(languageCode) && dbLangCode.equalsIgnoreCase(languageCode))) {
                regionName = rsCountry.getString(3);
                regionLangCode = dbLangCode;
              }
            }
          }
        } else if (road.municipalityId > 0) {
          dbLangCode = rsCountry.getString(2);
          if ((municipalityName == null) || (!municipalityLangCode.equalsIgnoreCase(languageCode) && dbLangCode.equalsIgnoreCase(languageCode))) {
            municipalityName = rsCountry.getString(1);
            municipalityLangCode = dbLangCode;
          }
          if (profile.regionIsAllowed()) {
            dbLangCode = rsCountry.getString(4);
            if ((regionName == null) || (!regionLangCode.equalsIgnoreCase(languageCode) && dbLangCode.equalsIgnoreCase(languageCode))) {
              regionName = rsCountry.getString(3);
              regionLangCode = dbLangCode;
            }
          }
        } else {
          dbLangCode = rsCountry.getString(2);
          // This rule differs from the others. It replaces whenever the kept name is not in the
          // requested language, or the new one is. So the last row in the requested language wins,
          // and if no row matches, the last row wins.
          if ((regionName == null) || !regionLangCode.equalsIgnoreCase(languageCode) || dbLangCode.equalsIgnoreCase(languageCode)) {
            regionName = rsCountry.getString(1);
            regionLangCode = dbLangCode;
          }
          
          road.area = new Region(profile, regionName);
          road.area.realName = regionName;
        }
      }
      // The area object is built for the most specific level even if the query returned no rows.
      // In that case its names are null, but road.area is still set.
      if (road.settlementId > 0) {
        road.area = new Settlement(profile, settlementName, municipalityName, regionName);
        road.area.realName = settlementName;
      } else if (road.municipalityId > 0) {
        road.area = new Municipality(profile, municipalityName, regionName);
        road.area.realName = municipalityName;
      } else {
        road.area = new Region(profile, regionName);
        road.area.realName = regionName;
      }
      
    } catch (Exception ex) {
      log.error(ex);
    } finally {
      // Each close has its own try, so a failed result-set or statement close cannot skip
      // returning the connection. It is released through config(), the same source that supplied
      // it.
      try {
        if (rsCountry != null)
          rsCountry.close();
      } catch (Exception ex) {
        log.error(ex);
      }
      try {
        if (countryPs != null)
          countryPs.close();
      } catch (Exception ex) {
        log.error(ex);
      }
      try {
        if (conn != null)
          config().release(conn);
      } catch (Exception ex) {
        log.error(ex);
      }
    }
  }

  /*
   * Returns up to 4 nearest road candidates, or null if none was found
   */
  private Road[] findRoadList(CountryProfile profile, GeocoderAddress address, boolean countrySet) throws LBSException {
    
    new Road(profile, address.addressFormat, Boolean.valueOf(true));
    // The static flag, read right after the throwaway Road is built, selects the source. True
    // means the road segment table, with house number ranges; false means the address point table,
    // with one house number per row.
    boolean sdoSrid = Road.roadSegmentTable;
    
    String remark = " ";
    String roadIndexSql = "";
    String addrPointHint1 = "";
    String addrPointHint2 = "";
    String srid = "";
    // The country filter and its bind :3 are added only when the caller named a country.
    if (countrySet)
      remark = " and  a.country_code_2 = :3 ";
    
    String roadFields = null;
    String tableName = null;
    // The columns after the 15 shared road columns start at 16. In this form they are: 16 id, 17
    // ordinate array, 18-19 point x and y, 20-23 address formats and schemes, 24-27 integer house
    // ranges, and 28-31 the second house range strings.
    if (sdoSrid) {
      roadFields =
          "a.road_segment_id, a.geometry.sdo_ordinates, a.geometry.sdo_point.x, a.geometry.sdo_point.y, a.L_ADDR_FORMAT, a.R_ADDR_FORMAT, "+
          "a.L_ADDR_SCHEME, a.R_ADDR_SCHEME, a.L_START_HN, a.L_END_HN, "+
          "a.R_START_HN, a.R_END_HN, a.L_START_HN2, a.L_END_HN2, a.R_START_HN2, a.R_END_HN2 ";
      tableName = profile.getRoadSegmentTableName();
      addrPointHint2 = "(a IDX"+profile.getTableSuffix()+"_ROAD_GEOM) ";
      }
    else {
      // Address point form: 16 id, 17-19 geometry, 20 side, 21 percent, 22 house number text.
      roadFields = "a.address_point_id, a.geometry.sdo_ordinates, a.geometry.sdo_point.x, a.geometry.sdo_point.y, a.side, a.percent, "+
                   "a.house_number ";
      tableName = profile.getAddressPointTableName();      
      addrPointHint2 = "(a IDX"+profile.getTableSuffix()+"_ADDRPT_GEOM) ";
      
      }
    // SDO_NN searches around a point built from binds :1 and :2, with a 20-mile limit, and
    // SDO_NN_DISTANCE(1) returns the matching distance as column 7. The SRID is written into the
    // SQL text: the integer part of a third coordinate if one is given, otherwise the profile's
    // SRID. ROWNUM limits the rows returned to four.
    String sql =
    "select "+ addrPointHint1 + "/*+ INDEX"+addrPointHint2+"INDEX(b IDX"+profile.getTableSuffix()+"_ROAD_ID) "+
    "USE_NL(a b) */ "+
    "b.road_id, b."+profile.getPartitionKeyColumnName()+", b.name, b.SETTLEMENT_ID, b.MUNICIPALITY_ID, "+
    "b.country_code_2, mdsys.SDO_NN_DISTANCE(1) dist, b.postal_code, b.lang_code, "+
    "b.BASE_NAME,b.PREFIX,b.SUFFIX,b.STYPE_BEFORE,b.STYPE_AFTER,b.STYPE_ATTACHED, "+
    roadFields+
    "from "+tableName+" a, "+
    profile.getRoadTableName()+" b "+
    "where SDO_NN(a.geometry, mdsys.sdo_geometry(2001,"+(address.coordinates.length==3?((int)address.coordinates[2])+"":profile.getSrid())+", mdsys.sdo_point_type(:1,:2,null), null, null), "+
    "'SDO_BATCH_SIZE=25 DISTANCE=20 UNIT=MILE', 1)='TRUE' "+
    " and a.road_id=b.road_id and a."+profile.getPartitionKeyColumnName()+"=b."+profile.getPartitionKeyColumnName()+remark+" "+
    "and ROWNUM <=4 ORDER BY dist, name";
    
    PreparedStatement ps = null;
    ResultSet rs = null;
    Connection conn = null;
    // The arrays hold 10 slots, but the query returns at most four rows. The unused slots stay
    // null, and findRoad uses the first null as its end marker.
    Road[] candRoads = new Road[10];
    double[] candDistances = new double[10];
    boolean hasRoad = false;
    try {
      conn = config().getConnection();
      ps = conn.prepareStatement(sql);
      ps.setDouble(1, address.coordinates[0]);
      ps.setDouble(2, address.coordinates[1]);
      if (countrySet)
        ps.setString(3, profile.getCountryCode2());
      
      rs = ps.executeQuery();
      for(int i=0; i < candRoads.length; i++) {
        if(!rs.next())
          break;
        hasRoad = true;
        Road candRoad = new Road(profile, address.addressFormat);
        candRoad.segmentId = rs.getLong(16);
        candRoad.roadId = rs.getLong(1);
        // Column 2 is the profile's partition key value, stored in dca.
        candRoad.dca = rs.getInt(2);
  
        BigDecimal[] ordinates = null;
        // A line geometry returns its ordinates as a BigDecimal array, which is copied into
        // doubles. Without that array, the geometry's single point (columns 18-19) becomes a
        // two-element ordinates array.
        Array array = rs.getArray(17);
        if (array != null)
        ordinates = (BigDecimal[])array.getArray();
        if (ordinates != null) {
        candRoad.ordinates = new double[ordinates.length];
        for(int j=0; j < ordinates.length; j++) {
        candRoad.ordinates[j] = ordinates[j].doubleValue(); }
        }
        else {
        candRoad.ordinates = new double[2];
        candRoad.ordinates[0] = rs.getDouble(18);
        candRoad.ordinates[1] = rs.getDouble(19); }
        candRoad.streetName = rs.getString(3);
        candRoad.settlementId = rs.getLong(4);
        candRoad.municipalityId = rs.getLong(5);
        candRoad.countryCode = rs.getString(6);
        candRoad.matchCode = 1;
        candRoad.matchVector = "";

        if (sdoSrid) {
          candRoad.leftAddressFormat = rs.getString(20);
          candRoad.rightAddressFormat = rs.getString(21);
          candRoad.leftAddressScheme = rs.getString(22);
          candRoad.rightAddressScheme = rs.getString(23);
          candRoad.leftStartHouseNumber = rs.getInt(24);
          candRoad.leftEndHouseNumber = rs.getInt(25);
          candRoad.rightStartHouseNumber = rs.getInt(26);
          candRoad.rightEndHouseNumber = rs.getInt(27);
          // The second house range columns are read only when the profile version is not "0.1".
          if (!profile.getVersion().equals("0.1")) {
            candRoad.leftStartHouseNumber2 = rs.getString(28);
            candRoad.leftEndHouseNumber2 = rs.getString(29);
            candRoad.rightStartHouseNumber2 = rs.getString(30);
            candRoad.rightEndHouseNumber2 = rs.getString(31);
          }

          // Segment ordinates are in the profile's SRID. A point given in another SRID (a third
          // coordinate) is transformed into it before projection; otherwise the raw x, y are used.
          if ((address.coordinates.length != 3) || (profile.getSridInt() == ((int)address.coordinates[2]))) {
            setHouseNumber(candRoad, address.coordinates[0], address.coordinates[1]);
          }
          else {
            double[] transformedLocation = transformPt(profile.getSridInt(), address.coordinates[0], address.coordinates[1], (int)address.coordinates[2]);
            setHouseNumber(candRoad, transformedLocation[0], transformedLocation[1]);
          }
        } else {
          // An address point already is the location, so its side and percent come straight from
          // the table. Only the first character of the side column is kept.
          candRoad.locLongitude = candRoad.ordinates[0];
          candRoad.locLatitude = candRoad.ordinates[1];
          candRoad.side = rs.getString(20).charAt(0);
          candRoad.percent = rs.getDouble(21);
          
          // ADDRESS_POINT procedure: incorporates more complex parsing of the partial HN or full HN in HOUSE_NUMBER column, like 15A or 235/236.
          String hn = null;
          // A plain number such as "15" parses directly. Otherwise getHouseNumberPart2 supplies
          // the secondary part, and the text before its first occurrence is parsed as the main
          // number. For example, if it yields "D" for "15D", houseNumber becomes 15. A failed
          // parse there leaves houseNumber as it was.
          hn = rs.getString(22);
          if (hn != null) {
            if (hn.trim().length() > 0) {
              try {
                candRoad.houseNumber = Integer.parseInt(hn);
              } catch (NumberFormatException nfe) {
                // If HN can't be converted to a simple integer, because of containing sub-letters or a range of HN, like 31 BIS, 15D, 235/236, 25-27.
                candRoad.houseNumber2 = candRoad.getHouseNumberPart2(hn);
                if (hn.length() > candRoad.houseNumber2.length()) {
                  try {
                    candRoad.houseNumber = Integer.parseInt(hn.substring(0, hn.indexOf(candRoad.houseNumber2)));
                  } catch (Exception e) {
                  }
                }

              }
            }
          }
        }
        candRoads[i] = candRoad;
        candDistances[i] = rs.getDouble(7);
         
        candRoad.postalCode = rs.getString(8);
        candRoad.languageCode = rs.getString(9);
        candRoad.baseName = rs.getString(10);
        candRoad.streetPrefix = rs.getString(11);
        candRoad.streetSuffix = rs.getString(12);
        candRoad.streetTypeBefore = rs.getString(13);
        candRoad.streetTypeAfter = rs.getString(14);
        candRoad.streetTypeAttached = rs.getString(15);        
    } 
    } catch (Exception e) {
      log.error(e);
      throw new LBSException("Error in ReverseGeocoder", e);
    } finally {
      try {
        if (rs != null)
          rs.close();
      } catch (Exception e) {
        log.error(e);
      }
      try {
        if (ps != null)
          ps.close();
      } catch (Exception e) {
        log.error(e);
      }
      try {
        if (conn != null)
          config().release(conn);
      } catch (Exception e) {
        log.error(e);
      }
    }
    
    // Null signals that no rows came back, which reverseGeocode turns into an empty address.
    return hasRoad ? candRoads : null;
  }      

  /* 
   * Picks, among the candidates of the nearest segment, one in the given language,
   * preferring one that has a house number
   */
  private Road findRoad(Road[] resultCandRoads, String languageCode) throws LBSException {
    // Candidates are in distance order, and only the leading run sharing the nearest row's
    // segmentId is considered, since one segment can return a row per name or language. Within
    // that run, the first row in the language with a positive house number is returned at once.
    // Otherwise the last row in the language is returned, or failing that, the nearest row. For
    // example, rows seg 7 fr, seg 7 en, seg 9 en with "en" return the second row.
    if (resultCandRoads == null)
      return null;
   
    long segmentId = -1;

    if (resultCandRoads[0] != null)
      segmentId = resultCandRoads[0].segmentId;

    Road matchedRoad = resultCandRoads[0];
    for(int i=0; resultCandRoads[i] != null && i < resultCandRoads.length; i++) {
      if ((segmentId == resultCandRoads[i].segmentId)) {
        if (resultCandRoads[i].languageCode.equalsIgnoreCase(languageCode)) {
          if (resultCandRoads[i].houseNumber > 0)
            return resultCandRoads[i];
          else
            matchedRoad = resultCandRoads[i];
        }
      } else {
        break;
      }
    }
      
    return matchedRoad;

  }

  /**
   * Tells which side of the directed segment from (refX, refY) to (lastLongitude, lastLatitude)
   * the point lies on; a point exactly on the line counts as left. Vertical and horizontal
   * segments are handled apart to avoid dividing by zero. Otherwise k is the line's y at the
   * point's x. For example, segment (0,0) to (1,1) and point (1,0) give k=1>0, so not left, and
   * since the heading is not westward there is no flip: right.
   */
  private boolean isOnLeftSide(double refX, double refY, double lastLongitude, double lastLatitude, double longitude, double latitude) {
    boolean onLeft = true; 
    double k;
    if(refX == lastLongitude) {
        k = refX;
        if(longitude > k)
            onLeft = false;
        if(refY > lastLatitude)
            onLeft = !onLeft;
    } else
    if(refY == lastLatitude) {
        k = refY;
        if(latitude < k)
            onLeft = false;
        if(refX > lastLongitude)
            onLeft = !onLeft;
    } else {
    k = ((refY - lastLatitude) / (refX - lastLongitude)) * longitude + (lastLongitude * refY - refX * lastLatitude) / (lastLongitude - refX);
    if(k > latitude)
        onLeft = false;
    if(refX > lastLongitude)
        onLeft = !onLeft;
    }
    return onLeft;
  }
  
  /**
   * Walks the polyline vertex pairs, keeping the nearest point found so far (destX/destY at
   * distance minL), the length along the line to it (ll) and the running total length (l). The
   * first vertex is the starting guess, and at least four ordinates are needed for the initial
   * side test. For example, line (0,0) to (10,0) and point (4,3) give foot (4,0), minL 3, ll 4, l
   * 10, percent 0.4, left side.
   */
  private void setHouseNumber(Road road, double x, double y) {
    int i = 2;
    double l = 0;
    double ll = 0;
    double refX = road.ordinates[0];
    double refY = road.ordinates[1];
    boolean lastSegmentFlag = false; // set once the point is found to lie on the road
    double minL = Math.sqrt((refX - x) * (refX - x) + (refY - y) * (refY - y));
    double destX = refX;
    double destY = refY;
    double lastLongitude = refX;
    double lastLatitude = refY;
    boolean onLeft = isOnLeftSide(refX, refY, road.ordinates[2], road.ordinates[3], x, y);
    // A point exactly on the first vertex skips the walk, leaving percent 0 and the side from the
    // first segment.
    if(minL > 0) {
        while(i < road.ordinates.length) {
            refX = lastLongitude;
            refY = lastLatitude;
            lastLongitude = road.ordinates[i++];
            lastLatitude = road.ordinates[i++];
            double lInt=(Math.sqrt((lastLongitude - refX) * (lastLongitude - refX) + (lastLatitude - refY) * (lastLatitude - refY)));
            l += lInt;
            // Once minL reaches zero, later segments are no longer searched, but their lengths
            // still add to l. That way, percent stays a fraction of the whole line.
            if(minL == 0)
                lastSegmentFlag = true;
            if(!lastSegmentFlag && (lastLongitude != refX || lastLatitude != refY))
                if(lastLongitude == refX) {
                    // Vertical segment: if y lies within its span, the foot is straight across,
                    // and ll is the length up to the segment's end minus the part beyond the foot.
                    if(lastLatitude <= y && refY >= y || lastLatitude >= y && refY <= y) {
                        double D = Math.abs(x - lastLongitude);
                        if(D < minL) {
                            minL = D;
                            destX = lastLongitude;
                            destY = y;
                            ll = l - Math.abs(lastLatitude - y);
                            onLeft = isOnLeftSide(refX, refY, lastLongitude, lastLatitude, x, y);
                        }
                    } else {
                        // Otherwise only the segment's end vertex is tested; its start vertex was
                        // already tested as the previous segment's end.
                        double D = Math.sqrt((lastLongitude - x) * (lastLongitude - x) + (lastLatitude - y) * (lastLatitude - y));
                        if(D < minL) {
                            minL = D;
                            destX = lastLongitude;
                            destY = lastLatitude;
                            ll = l;
                            onLeft = isOnLeftSide(refX, refY, lastLongitude, lastLatitude, x, y);
                        }
                    }
                } else
                if(lastLatitude == refY) {
                    // Horizontal segment, handled like the vertical case with the axes swapped.
                    if(lastLongitude <= x && refX >= x || lastLongitude >= x && refX <= x) {
                        double D = Math.abs(y - lastLatitude);
                        if(D < minL) {
                            minL = D;
                            destX = x;
                            destY = lastLatitude;
                            ll = l - Math.abs(lastLongitude - x);
                            onLeft = isOnLeftSide(refX, refY, lastLongitude, lastLatitude, x, y);
                        }
                    } else {
                        double D = Math.sqrt((lastLongitude - x) * (lastLongitude - x) + (lastLatitude - y) * (lastLatitude - y));
                        if(D < minL) {
                            minL = D;
                            destX = lastLongitude;
                            destY = lastLatitude;
                            ll = l;
                            onLeft = isOnLeftSide(refX, refY, lastLongitude, lastLatitude, x, y);
                        }
                    }
                } else {
                    // foot of the perpendicular from the point onto the segment's line
                    double k = (lastLatitude - refY) / (lastLongitude - refX);
                    double b = (lastLongitude * refY - refX * lastLatitude) / (lastLongitude - refX);
                    // This solves for the intersection of the segment's line with the
                    // perpendicular through the point. The foot is used only if its x falls within
                    // the segment; otherwise the end vertex is tested.
                    double x1 = (y + ((x * (lastLongitude - refX)) / (lastLatitude - refY)) - b) / (k - ((refX - lastLongitude) / (lastLatitude - refY)));
                    double y1 = x1 * k + b;
                    if(x1 <= refX && x1 >= lastLongitude || x1 >= refX && x1 <= lastLongitude) {
                        double D = Math.sqrt((x1 - x) * (x1 - x) + (y1 - y) * (y1 - y));
                        if(D < minL) {
                            minL = D;
                            destX = x1;
                            destY = y1;
                            ll = l - Math.sqrt((lastLongitude - x1) * (lastLongitude - x1) + (lastLatitude - y1) * (lastLatitude - y1));
                            onLeft = isOnLeftSide(refX, refY,  lastLongitude, lastLatitude, x, y);
                        }
                    } else {
                        double D = Math.sqrt((lastLongitude - x) * (lastLongitude - x) + (lastLatitude - y) * (lastLatitude - y));
                        if(D < minL) {
                            minL = D;
                            destX = lastLongitude;
                            destY = lastLatitude;
                            ll = l;
                            onLeft = isOnLeftSide(refX, refY, lastLongitude, lastLatitude, x, y);
                        }
                    }
                }
        } // while exit
    }
    // ll is zero when the nearest spot is the first vertex, giving percent 0. l is nonzero here
    // whenever some segment had length.
    if(ll == 0) {
      road.percent = 0;
    } else {
      road.percent = ll / l;
    }
    road.side = onLeft ? 'L' : 'R';
    road.locLongitude = destX;
    road.locLatitude = destY;
    // minL is passed on, so setHN can tell a point lying on the line from one beside it.
    setHN(road, minL);
  }

  /**
   * Converts a point from csIdFrom to csIdTo with SDO_CS.TRANSFORM in a single-row query. On any
   * exception the error is logged and the input coordinates are returned unchanged, so the caller
   * continues with the original point.
   */
  private double[] transformPt(int csIdTo, double longitude, double latitude, int csIdFrom) {
    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    String sql = null;
    
    double[] location = null;
    location = new double[2];
    sql = "SELECT a.geom.sdo_point.x, a.geom.sdo_point.y FROM ((SELECT SDO_CS.TRANSFORM(SDO_GEOMETRY(2001,?,SDO_POINT_TYPE (?,?,NULL),NULL,"+
          "NULL),?) geom FROM DUAL) a)";
    try {
      conn = config().getConnection();
      ps = conn.prepareStatement(sql);
      ps.setInt(1, csIdFrom);
      ps.setDouble(2, longitude);
      ps.setDouble(3, latitude);
      ps.setInt(4, csIdTo);
      rs = ps.executeQuery();
      while (rs.next()) {
        location[0] = rs.getDouble(1);
        location[1] = rs.getDouble(2);
      }
    } catch (SQLException e) {
      new LBSException("Error in transformation", e);
      log.error(e);
      location[0] = longitude;
      location[1] = latitude;
    } catch (Exception e) {
      new LBSException("Error in transformation", e);
      log.error(e);
      location[0] = longitude;
      location[1] = latitude;
    } finally {
      try {
        if (rs != null)
          rs.close();
      } catch (Exception e) {
        log.error(e);
      }
      try {
        if (ps != null)
          ps.close();
      } catch (Exception e) {
        log.error(e);
      }
      try {
        if (conn != null)
          config().release(conn);
      } catch (Exception e) {
        log.error(e);
      }      
    }

    return location;
  }

  private void setHN(Road road, double distance) {
    // A distance at or below 1e-11 counts as on the line, where left or right has no meaning. The
    // side then goes to whichever side has an address scheme, left first. With neither, the house
    // number is left untouched.
    if (distance <= 0.00000000001d) {
      if (road.leftAddressScheme != null) {
        road.side = 'L';
      } else if (road.rightAddressScheme != null) {
        road.side = 'R';
      } else {
        return;
      }
    }
    int startHN = 0;
    int endHN = 0;
    String addrScheme;
    String addrFormat;

    // TODO: incorporate HOUSE_NUMBER2 partial HN (with letters, like 31 BIS) into HN computation/interpolation
    if (road.side == 'L') {
      startHN = road.leftStartHouseNumber;
      endHN = road.leftEndHouseNumber;
      addrScheme = road.leftAddressScheme;
      addrFormat = road.leftAddressFormat;
    } else {
      startHN = road.rightStartHouseNumber;
      endHN = road.rightEndHouseNumber;
      addrScheme = road.rightAddressScheme;
      addrFormat = road.rightAddressFormat;
    }
    // A side without an address scheme gets no interpolated number.
    if (addrScheme == null) {
      return;
    }
    // The number is interpolated linearly and truncated toward zero. For example, start 1, end 99
    // and percent 0.4 give 1+98*0.4=40.2, so 40.
    int houseNum = (int)(startHN + (endHN - startHN) * road.percent);
    // In the example above, the odd scheme turns 40 into 41, which stays because it does not
    // exceed both ends. With start 1, end 8 and percent 1.0, 8 becomes 9, which exceeds both ends,
    // so it drops to 7. Schemes other than O and E keep the interpolated value.
    if(addrScheme.equals("O")) { // odd scheme: bump an even number to odd
      if(houseNum % 2 == 0) {
        houseNum++;
        if(houseNum > startHN && houseNum > endHN)
          houseNum -= 2;
      }
    } else if(addrScheme.equals("E")) { // even scheme: bump an odd number to even
      if(houseNum % 2 != 0) {
        houseNum++;
        if(houseNum > startHN && houseNum > endHN)
          houseNum -= 2;
      }
    }
    road.houseNumber = houseNum;
  }


}
