/*
 * Geocodes one parsed address for one country. geocode takes a connection from the config,
 * resolves candidate administrative areas, and sends them to one of three searches: intersection,
 * street with house number, or point of interest. If that search finds nothing and the match mode
 * allows it, geocode builds results from the areas themselves. Each search queries every area,
 * skips ids already seen in an earlier area, and filters candidates by edit distance and by fixed
 * positions of a match vector checked against the match mode. It then sorts the survivors with
 * Sorter and keeps at most the requested count. The config, parser pool, country profiles and
 * database user are set once in the constructor and only read afterwards.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import oracle.spatial.geocoder.Geocoder;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.common.MatchMode;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.util.Logger;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

/**
 * Geocodes parsed addresses against the geocoder tables of one configuration. The areas named by
 * the address (built-up area, region; else its postal code; else, with the built-up area relaxed,
 * its region) are found first; within them an
 * intersection, a street with its house number (interpolated on the road segment), or a point of
 * interest is searched. When no street or place is named, or (with the base name relaxed) none is
 * found, the centers of the areas are returned. The match mode decides which candidates count.
 */
public class GenericGeocoder implements Geocoder {
    /**
     * The logger is shared by all instances and is used only to record unexpected exceptions
     * before geocode wraps them.
     */
    private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.GenericGeocoder");

    /**
     * The config supplies and takes back connections, and it holds the fuzzy thresholds
     * fuzzyLeadingCharMatch and fuzzyStrDist used in name matching.
     */
    private GeocoderConfig config;
    private AddressParserPool parserPool;
    private CountryProfileList countryProfiles;
    /**
     * The database user is passed with the country code when a parser is borrowed from the pool
     * for an intersecting street.
     */
    private String dbUser;

    /**
     * The constructor stores the four references as given, without checking them.
     */
    public GenericGeocoder(GeocoderConfig config, AddressParserPool parserPool,
                           CountryProfileList countryProfiles, String dbUser) {
        this.config = config;
        this.parserPool = parserPool;
        this.countryProfiles = countryProfiles;
        this.dbUser = dbUser;
    }

    public GeocoderConfig getConfig() {
        return config;
    }

    /**
     * Returns between zero and max(1, nMultiMatch) addresses. A missing country profile raises a
     * GeocoderException with severity 90. An LBSException passes through unchanged, and any other
     * exception is logged and rewrapped with severity 60.
     */
    public ArrayList geocode(GeocoderAddress addr) throws LBSException {
        CountryProfile profile = countryProfiles.getCountryProfile(addr.country);
        if (profile == null) {
            GeocoderException ex = new GeocoderException();
            ex.subComponent = "GenericGeocoder.geocode";
            ex.severityLevel = 90;
            ex.description = "No country profile for " + addr.country;
            throw ex;
        }
        // A null match mode falls back to a MatchMode built from "DEFAULT".
        MatchMode mm = addr.matchMode != null ? addr.matchMode : new MatchMode("DEFAULT");
        // Zero or a negative nMultiMatch still asks for one result; for example, 3 allows up to
        // three.
        int count = Math.max(1, addr.nMultiMatch);
        Connection conn = null;
        try {
            // The connection is held for the whole call, and the finally block returns it to the
            // config on every exit, including the early return for no areas.
            conn = config.getConnection();
            // The city is the settlement, else the municipality, else the built-up area. It
            // becomes null when all three are blank, so findAreas then looks for regions only.
            String city = addr.settlement;
            if (blank(city))
                city = blank(addr.municipality) ? addr.builtUpArea : addr.municipality;
            if (blank(city))
                city = null;
            ArrayList areas = findAreas(conn, profile, city, blank(addr.order1) ? null : addr.order1);
            // The postal code is tried only when the city and region lookup finds no area.
            if (areas.isEmpty() && !blank(addr.postalCode))
                areas = findPostalCodeAreas(conn, profile, addr.postalCode.trim());
            // The last attempt drops the city but keeps the region. It runs only when a city was
            // given and the built-up area need not match; with no region either, findAreas returns
            // an empty list.
            if (areas.isEmpty() && city != null && !mm.matchBuiltupArea)
                areas = findAreas(conn, profile, null, blank(addr.order1) ? null : addr.order1);
            ArrayList results = new ArrayList();
            // Finding no area gives an empty list, not an exception.
            if (areas.isEmpty())
                return results;

            // An intersection search needs both a base name and an intersecting street.
            if (!blank(addr.baseName) && !blank(addr.intersectStreet)) {
                results = geocodeIntersection(conn, profile, addr, areas, mm, count);
            } else if (!blank(addr.baseName)) {
                results = geocodeStreet(conn, profile, addr, areas, mm, count, city != null);
                // When no street matches, a POI is searched under the address's name or, if the
                // name is blank, under its street field.
                if (results.isEmpty())
                    results = geocodePOI(conn, profile, addr, blank(addr.name) ? addr.street : addr.name,
                                         areas, mm, count, city != null);
            } else if (!blank(addr.name)) {
                results = geocodePOI(conn, profile, addr, addr.name, areas, mm, count, city != null);
            }
            boolean placeNamed = !blank(addr.baseName) || !blank(addr.name);
            // Results are built from the areas when nothing was named, or when something was named
            // but matched nothing and the base name need not match.
            if (results.isEmpty() && (!placeNamed || !mm.matchBaseName)) {
                for (int i = 0; i < areas.size() && results.size() < count; i++) {
                    AdminArea area = (AdminArea) areas.get(i);
                    GeocoderAddress r = area.toAddress(profile, addr);
                    // The area's match vector is checked at the same positions modeMet uses: 'B'
                    // at index 10 for the built-up area and 'P' at index 15 for the postal code.
                    if (mm.matchBuiltupArea && r.errorMessage.charAt(10) != 'B' ||
                        mm.matchPostalCode && r.errorMessage.charAt(15) != 'P')
                        continue;
                    Road.setAreaNames(profile, area, r);
                    results.add(r);
                }
            }
            return results;
        } catch (LBSException e) {
            throw e;
        } catch (Exception e) {
            log.error(e);
            GeocoderException ex = new GeocoderException();
            ex.subComponent = "GenericGeocoder.geocode";
            ex.severityLevel = 60;
            ex.description = e.toString();
            throw ex;
        } finally {
            if (conn != null)
                config.release(conn);
        }
    }

    /**
     * True for null, empty, or whitespace-only strings.
     */
    private static boolean blank(String s) {
        return s == null || s.trim().length() == 0;
    }

    // ---------------------------------------------------------------- areas

    /**
     * The settlements and municipalities named city (in the named region, when it is found), or
     * with no city the regions named region. Parent names are filled.
     */
    private ArrayList findAreas(Connection conn, CountryProfile profile, String city, String region)
        throws SQLException {
        // Regions are looked up only when a region name is given and the profile allows the region
        // level.
        ArrayList regions = null;
        if (region != null && profile.regionIsAllowed())
            regions = areasByName(conn, profile, region, profile.getRegionLevel());
        ArrayList areas = new ArrayList();
        if (city != null) {
            // With a city, same-named settlements come first, then same-named municipalities, each
            // added only if its level is allowed.
            if (profile.settlementIsAllowed())
                areas.addAll(areasByName(conn, profile, city, profile.getSettlementLevel()));
            if (profile.municipalityIsAllowed())
                areas.addAll(areasByName(conn, profile, city, profile.getMunicipalityLevel()));
            // A region name that finds no region leaves the city matches unfiltered, so they are
            // kept whatever region they are in.
            if (regions != null && !regions.isEmpty()) {
                HashSet ids = new HashSet();
                for (int i = 0; i < regions.size(); i++)
                    ids.add(new Long(((AdminArea) regions.get(i)).getAreaId()));
                // The loop walks backwards so that removing an entry does not skip the next one.
                // For example, with region ids {7} and city areas whose region parents are 7 and
                // 9, the area under 9 is removed.
                for (int i = areas.size() - 1; i >= 0; i--)
                    if (!ids.contains(new Long(((AdminArea) areas.get(i)).getParentAreaId(profile.getRegionLevel()))))
                        areas.remove(i);
            }
        } else if (regions != null) {
            areas.addAll(regions);
        }
        // Each returned area gets its parent names filled, whichever branch produced it.
        for (int i = 0; i < areas.size(); i++)
            completeArea(conn, profile, (AdminArea) areas.get(i));
        return areas;
    }

    /**
     * The cache is used only when it exists, is valid, and covers the level, that is, when the
     * level is not above the cached admin level.
     */
    private static boolean isCached(CountryProfile profile, int level) {
        return profile.getAdminAreaCache() != null && profile.getAdminAreaCache().isValid() &&
            level <= profile.getCachedAdminAreaLevel();
    }

    private ArrayList areasByName(Connection conn, CountryProfile profile, String name, int level)
        throws SQLException {
        if (isCached(profile, level))
            return profile.getAdminAreaCache().getAreas(name.trim(), level);
        ArrayList list = new ArrayList();
        PreparedStatement ps = conn.prepareStatement(AdminAreaCache.selectAreas(profile) +
            " where AREA_NAME = ? and ADMIN_LEVEL = ? and COUNTRY_CODE_2 = ?");
        try {
            ps.setString(1, name.trim().toUpperCase());
            ps.setInt(2, level);
            ps.setString(3, profile.getCountryCode2());
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                list.add(AdminAreaCache.readArea(rs, profile));
            rs.close();
        } finally {
            ps.close();
        }
        return list;
    }

    private AdminArea getArea(Connection conn, CountryProfile profile, long id) throws SQLException {
        // An id of zero or below means there is no parent at that level, so no lookup is made.
        if (id <= 0)
            return null;
        // The cache is consulted whenever it exists, without the isValid check that isCached
        // makes; on a cache miss the table is queried by AREA_ID.
        if (profile.getAdminAreaCache() != null && profile.getAdminAreaCache().getArea(id) != null)
            return profile.getAdminAreaCache().getArea(id);
        PreparedStatement ps = conn.prepareStatement(AdminAreaCache.selectAreas(profile) + " where AREA_ID = ?");
        try {
            ps.setLong(1, id);
            ResultSet rs = ps.executeQuery();
            // The first row found becomes the area; with no row the result is null.
            AdminArea area = rs.next() ? AdminAreaCache.readArea(rs, profile) : null;
            rs.close();
            return area;
        } finally {
            ps.close();
        }
    }

    /**
     * Fills the municipality and region names of a settlement, the region name of a municipality.
     */
    private void completeArea(Connection conn, CountryProfile profile, AdminArea area)
        throws SQLException {
        // Regions get no parent lookup. Other areas look up their region through the parent id at
        // the profile's region level.
        AdminArea region = area.isRegion() ? null :
            getArea(conn, profile, area.getParentAreaId(profile.getRegionLevel()));
        if (area.isSettlement()) {
            Settlement s = (Settlement) area;
            // A settlement's municipality name is filled only when the profile allows
            // municipalities; otherwise the field is left untouched.
            if (profile.municipalityIsAllowed()) {
                AdminArea m = getArea(conn, profile, area.getParentAreaId(profile.getMunicipalityLevel()));
                s.municipalityName = m == null ? null : m.getRealName();
            }
            // When the parent region is missing, the name is set to null rather than left
            // unchanged.
            s.regionName = region == null ? null : region.getRealName();
        } else if (area.isMunicipality()) {
            ((Municipality) area).regionName = region == null ? null : region.getRealName();
        }
    }

    private ArrayList findPostalCodeAreas(Connection conn, CountryProfile profile, String postalCode)
        throws SQLException {
        // When postal codes are cached, the cache answers. Otherwise the postal code must match
        // exactly within the profile's country.
        if (profile.postalCodeIsCached())
            return profile.getPostalCodeCache().getPostalCodeAreas(postalCode);
        ArrayList list = new ArrayList();
        PreparedStatement ps = conn.prepareStatement(PostalCodeCache.selectPostalCodes(profile) +
            " where POSTAL_CODE = ? and COUNTRY_CODE_2 = ?");
        try {
            ps.setString(1, postalCode);
            ps.setString(2, profile.getCountryCode2());
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                list.add(PostalCodeCache.readPostalCode(rs));
            rs.close();
        } finally {
            ps.close();
        }
        return list;
    }

    /**
     * The condition on SETTLEMENT_ID / MUNICIPALITY_ID / POSTAL_CODE of a road or POI table row
     * that puts it in area; a settlement is widened to its municipality when the built-up area
     * need not match. bindArea binds its value(s).
     */
    private String areaCondition(CountryProfile profile, AdminArea area) {
        // Each condition pairs with bindArea, which must bind the same number of placeholders in
        // the same order: one for a postal code, two for a region, two for a settlement, and one
        // for a municipality.
        if (area.isPostalCodeArea)
            return "POSTAL_CODE = ?";
        if (area.isRegion()) {
            // The subquery lists the area-table rows whose region-level column equals the region
            // id, so a road or POI counts if its municipality or its settlement is one of them.
            String sub = "(select AREA_ID from " + profile.getAreaTableName() + " where LEVEL" +
                profile.getRegionLevel() + "_AREA_ID = ?)";
            return "(MUNICIPALITY_ID in " + sub + " or SETTLEMENT_ID in " + sub + ")";
        }
        if (area.isSettlement())
            return "(SETTLEMENT_ID = ? or MUNICIPALITY_ID = ?)";
        return "MUNICIPALITY_ID = ?";
    }

    /**
     * Binds the placeholders of areaCondition starting at idx and returns the next free index,
     * where the caller binds the name pattern.
     */
    private int bindArea(PreparedStatement ps, int idx, CountryProfile profile, AdminArea area,
                         MatchMode mm) throws SQLException {
        if (area.isPostalCodeArea) {
            ps.setString(idx++, area.postalCode);
        } else if (area.isRegion()) {
            ps.setLong(idx++, area.getAreaId());
            ps.setLong(idx++, area.getAreaId());
        } else if (area.isSettlement()) {
            long muni = area.getParentAreaId(profile.getMunicipalityLevel());
            ps.setLong(idx++, area.getAreaId());
            // For settlement 12 in municipality 5 with matchBuiltupArea off, this binds 12 and 5.
            // With the flag on, or with no municipality, the second placeholder gets -1, so that
            // side of the OR only matches rows whose MUNICIPALITY_ID is -1.
            ps.setLong(idx++, !mm.matchBuiltupArea && muni > 0 ? muni : -1);
        } else {
            ps.setLong(idx++, area.getAreaId());
        }
        return idx;
    }

    /**
     * The area a row of the road or POI tables lies in (its settlement, else its municipality),
     * names filled; inputArea itself when it is that area.
     */
    private AdminArea areaOf(Connection conn, CountryProfile profile, AdminArea inputArea,
                             long settlementId, long municipalityId) throws SQLException {
        // A positive settlement id takes precedence over the municipality id.
        long id = settlementId > 0 ? settlementId : municipalityId;
        // When the row lies in the searched area, that same object is returned, since its names
        // are already filled. A postal code area never matches here, because its id is not
        // compared.
        if (!inputArea.isPostalCodeArea && inputArea.getAreaId() == id)
            return inputArea;
        // Other ids are loaded and completed. The result is null when the id is zero or below or
        // has no area row.
        AdminArea area = getArea(conn, profile, id);
        if (area != null)
            completeArea(conn, profile, area);
        return area;
    }

    /**
     * True unless an enabled flag finds the wrong character at its position: '#' at 4 for the
     * house number, 'N' at 6 for the base name, 'T' at 8 for the street type, 'B' at 10, 'P' at
     * 15, and both 'E' at 5 and 'U' at 7 for the prefix and suffix.
     */
    private static boolean modeMet(MatchMode mm, String v) {
        return !(mm.matchBaseName && v.charAt(6) != 'N' ||
                 mm.matchBuiltupArea && v.charAt(10) != 'B' ||
                 mm.matchHouseNumber && v.charAt(4) != '#' ||
                 mm.matchPostalCode && v.charAt(15) != 'P' ||
                 mm.matchStreetSuffixPrefix && (v.charAt(5) != 'E' || v.charAt(7) != 'U') ||
                 mm.matchStreetType && v.charAt(8) != 'T');
    }

    /**
     * Exact mode returns the whole uppercased name for LIKE. Otherwise the first
     * fuzzyLeadingCharMatch characters get a trailing %. With the setting 3, "Main" becomes "MAI%"
     * and "Al" becomes "AL%".
     */
    private String namePattern(String name, boolean exact) {
        name = name.trim().toUpperCase();
        if (exact || name.length() <= config.fuzzyLeadingCharMatch)
            return exact ? name : name + "%";
        return name.substring(0, config.fuzzyLeadingCharMatch) + "%";
    }

    // ---------------------------------------------------------------- streets

    private ArrayList geocodeStreet(Connection conn, CountryProfile profile, GeocoderAddress addr,
                                    ArrayList areas, MatchMode mm, int count, boolean cityGiven)
        throws SQLException {
        // The input road holds the parsed street parts, and setMatchCode compares each candidate
        // road against it.
        Road input = new Road(profile, addr.addressFormat);
        input.baseName = addr.baseName.trim().toUpperCase();
        input.streetPrefix = addr.streetPrefix;
        input.streetSuffix = addr.streetSuffix;
        // The street type goes on the side the parser reported, so it is compared with the same
        // column of the road.
        if (addr.streetTypeBefore)
            input.streetTypeBefore = addr.streetType;
        else
            input.streetTypeAfter = addr.streetType;
        input.postalCode = addr.postalCode;
        input.houseNumber = leadingNumber(addr.houseNumber);

        // The partition key is read with each road, and findHouseNumber then uses it to restrict
        // the segment query.
        String part = profile.getPartitionKeyColumnName();
        ArrayList candidates = new ArrayList();
        // Road ids already taken are shared across areas, so a road reached through two areas is
        // scored once, against the first of them.
        HashSet seen = new HashSet();
        for (int a = 0; a < areas.size(); a++) {
            AdminArea area = (AdminArea) areas.get(a);
            PreparedStatement ps = conn.prepareStatement(
                "select ROAD_ID, " + part + ", NAME, BASE_NAME, PREFIX, SUFFIX, STYPE_BEFORE, " +
                "STYPE_AFTER, STYPE_ATTACHED, SETTLEMENT_ID, MUNICIPALITY_ID, POSTAL_CODE, LANG_CODE, " +
                "COUNTRY_CODE_2 from " + profile.getRoadTableName() + " where COUNTRY_CODE_2 = ? and " +
                areaCondition(profile, area) + " and BASE_NAME like ? order by ROAD_ID");
            // All rows are read and the statement is closed before the per-road segment queries
            // run.
            ArrayList rows = new ArrayList();
            try {
                ps.setString(1, profile.getCountryCode2());
                int idx = bindArea(ps, 2, profile, area, mm);
                ps.setString(idx, namePattern(input.baseName, mm.matchBaseName));
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    Road r = new Road(profile, addr.addressFormat);
                    r.roadId = rs.getLong(1);
                    r.dca = rs.getInt(2);
                    r.streetName = rs.getString(3);
                    r.baseName = rs.getString(4);
                    r.streetPrefix = rs.getString(5);
                    r.streetSuffix = rs.getString(6);
                    r.streetTypeBefore = rs.getString(7);
                    r.streetTypeAfter = rs.getString(8);
                    r.streetTypeAttached = rs.getString(9);
                    r.settlementId = rs.getLong(10);
                    r.municipalityId = rs.getLong(11);
                    r.postalCode = rs.getString(12);
                    r.languageCode = rs.getString(13);
                    r.countryCode = rs.getString(14);
                    rows.add(r);
                }
                rs.close();
            } finally {
                ps.close();
            }
            for (int i = 0; i < rows.size(); i++) {
                Road r = (Road) rows.get(i);
                if (!seen.add(new Long(r.roadId)))
                    continue;
                // Candidates below fuzzyStrDist are dropped only in fuzzy mode; in exact mode the
                // LIKE condition already required the full name.
                r.stringScore = Road.editDistance(r.baseName, input.baseName, true);
                if (!mm.matchBaseName && r.stringScore < config.fuzzyStrDist)
                    continue;
                // A road without segments is never a candidate.
                if (!findHouseNumber(conn, profile, r, input.houseNumber))
                    continue;
                // The area takes part in the match code only when the input named a city.
                r.setMatchCode(config, input, cityGiven ? area : null);
                if (!modeMet(mm, r.matchVector))
                    continue;
                r.setMatchScore();
                r.area = areaOf(conn, profile, area, r.settlementId, r.municipalityId);
                candidates.add(r);
            }
        }
        ArrayList results = new ArrayList();
        Sorter sorter = new Sorter(candidates);
        // The Sorter decides the order, and only the first count candidates are converted to
        // addresses.
        while (sorter.hasNext() && results.size() < count)
            results.add(((Road) sorter.getNext()).toAddress(profile, addr));
        return results;
    }

    /**
     * Reads the digits at the start of the trimmed value: "12B" gives 12, while "B12", blank or
     * null give 0, which means no house number. A digit run too long for an int throws, and
     * geocode wraps that with severity 60.
     */
    private static int leadingNumber(String hn) {
        if (hn == null)
            return 0;
        int i = 0;
        hn = hn.trim();
        while (i < hn.length() && Character.isDigit(hn.charAt(i)))
            i++;
        return i == 0 ? 0 : Integer.parseInt(hn.substring(0, i));
    }

    /**
     * Places house number hn on the road: the segment and side whose range holds it (with the
     * side's parity: O odd, E even), percent interpolated in the range. When no range holds it,
     * the nearest range end; with no house number given, the middle of the middle segment.
     * Returns false when the road has no segments.
     */
    private boolean findHouseNumber(Connection conn, CountryProfile profile, Road r, int hn)
        throws SQLException {
        // Segments come ordered by id within the road's partition, so the default middle segment
        // and the tie-breaking follow that order.
        PreparedStatement ps = conn.prepareStatement(
            "select ROAD_SEGMENT_ID, L_ADDR_SCHEME, R_ADDR_SCHEME, L_START_HN, L_END_HN, R_START_HN, " +
            "R_END_HN, GEOMETRY from " + profile.getRoadSegmentTableName() + " where ROAD_ID = ? and " +
            profile.getPartitionKeyColumnName() + " = ? order by ROAD_SEGMENT_ID");
        ArrayList segs = new ArrayList();
        try {
            ps.setLong(1, r.roadId);
            ps.setInt(2, r.dca);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Road s = new Road(profile, r.addressFormat);
                s.segmentId = rs.getLong(1);
                s.leftAddressScheme = rs.getString(2);
                s.rightAddressScheme = rs.getString(3);
                s.leftStartHouseNumber = rs.getInt(4);
                s.leftEndHouseNumber = rs.getInt(5);
                s.rightStartHouseNumber = rs.getInt(6);
                s.rightEndHouseNumber = rs.getInt(7);
                Object geom = rs.getObject(8);
                s.ordinates = geom == null ? null : JGeometry.load((STRUCT) geom).getOrdinatesArray();
                segs.add(s);
            }
            rs.close();
        } finally {
            ps.close();
        }
        if (segs.isEmpty())
            return false;

        // The defaults are used when no house number was given or no side has a scheme. For five
        // segments the middle one is index 2, on the right side, at 0.5, with house number 0 and
        // no match.
        Road best = (Road) segs.get(segs.size() / 2);
        char bestSide = 'R';
        double bestPercent = 0.5;
        int bestHn = 0;
        boolean matched = false;
        int bestGap = Integer.MAX_VALUE;
        // The search stops at the first exact hit. Otherwise a side replaces the current best only
        // with a strictly smaller gap, so on ties the earlier segment, and on the same segment the
        // left side, wins.
        for (int i = 0; hn > 0 && i < segs.size() && !matched; i++) {
            Road s = (Road) segs.get(i);
            for (int side = 0; side < 2 && !matched; side++) {
                String scheme = side == 0 ? s.leftAddressScheme : s.rightAddressScheme;
                int start = side == 0 ? s.leftStartHouseNumber : s.rightStartHouseNumber;
                int end = side == 0 ? s.leftEndHouseNumber : s.rightEndHouseNumber;
                // A side with no addressing scheme is skipped.
                if (scheme == null)
                    continue;
                int lo = Math.min(start, end), hi = Math.max(start, end);
                boolean parity = !(scheme.equals("O") && hn % 2 == 0) && !(scheme.equals("E") && hn % 2 != 0);
                // Below the range the gap is the distance to its low end, and above it the
                // distance to its high end. Inside the range it is 0 with the right parity and 1
                // otherwise. For example, 42 on an odd side 1 to 99 has gap 1, while 42 on an even
                // side 2 to 100 has gap 0.
                int gap = hn < lo ? lo - hn : (hn > hi ? hn - hi : (parity ? 0 : 1));
                if (gap < bestGap) {
                    bestGap = gap;
                    best = s;
                    bestSide = side == 0 ? 'L' : 'R';
                    matched = gap == 0;
                    // Without an exact match the nearer range end is used. For 42 on 1 to 99,
                    // |42-1| is 41 and |42-99| is 57, so start 1 is chosen and the percent is 0.
                    int at = matched ? hn : (Math.abs(hn - start) <= Math.abs(hn - end) ? start : end);
                    bestHn = at;
                    // The percent is measured from the start, so descending ranges also work: 42
                    // on 100 to 2 gives (42-100)/(2-100), about 0.59. For 42 on 2 to 100 it is
                    // 40/98, about 0.41. A single-number range gives 0.5.
                    bestPercent = start == end ? 0.5 : (at - start) / (double) (end - start);
                }
            }
        }
        r.segmentId = best.segmentId;
        r.leftAddressScheme = best.leftAddressScheme;
        r.rightAddressScheme = best.rightAddressScheme;
        r.leftStartHouseNumber = best.leftStartHouseNumber;
        r.leftEndHouseNumber = best.leftEndHouseNumber;
        r.rightStartHouseNumber = best.rightStartHouseNumber;
        r.rightEndHouseNumber = best.rightEndHouseNumber;
        r.ordinates = best.ordinates;
        r.side = bestSide;
        r.percent = bestPercent;
        r.houseNumber = bestHn;
        r.houseNumberMatched = matched;
        // A location is computed only when the segment has a geometry.
        if (r.ordinates != null)
            r.setLocationFromPercent();
        return true;
    }

    // ---------------------------------------------------------------- intersections

    private ArrayList geocodeIntersection(Connection conn, CountryProfile profile, GeocoderAddress addr,
                                          ArrayList areas, MatchMode mm, int count)
        throws LBSException, SQLException {
        // The intersecting street is parsed into a copy of the address, so the caller's address
        // keeps its own street parts.
        AddressParser parser = parserPool.getParser(addr.country, dbUser);
        GeocoderAddress addr2 = addr.copy();
        parser.parseStreet(addr.intersectStreet, addr2);
        // The alternative base name is cleared on the copy only.
        addr2.altBaseName = null;
        Intersection ints = new Intersection(profile, addr, addr2);
        ArrayList list = ints.resolve(config, areas, mm, count);
        ArrayList results = new ArrayList();
        // A null list from resolve is treated as empty.
        for (int i = 0; list != null && i < list.size() && results.size() < count; i++)
            results.add(((Intersection) list.get(i)).toAddress(profile, addr));
        return results;
    }

    // ---------------------------------------------------------------- points of interest

    private ArrayList geocodePOI(Connection conn, CountryProfile profile, GeocoderAddress addr,
                                 String name, ArrayList areas, MatchMode mm, int count,
                                 boolean cityGiven) throws SQLException {
        ArrayList candidates = new ArrayList();
        // A blank name means there is no POI search.
        if (blank(name))
            return candidates;
        name = name.trim().toUpperCase();
        HashSet seen = new HashSet();
        for (int a = 0; a < areas.size(); a++) {
            AdminArea area = (AdminArea) areas.get(a);
            PreparedStatement ps = conn.prepareStatement(
                "select POI_ID, POI_NAME, HOUSE_NUMBER, STREET_NAME, SETTLEMENT_ID, MUNICIPALITY_ID, " +
                "POSTAL_CODE, LOC_LONG, LOC_LAT, ROAD_SEGMENT_ID, PERCENT, SIDE, COUNTRY_CODE_2, " +
                profile.getPartitionKeyColumnName() + " from " + profile.getPOITableName() +
                " where COUNTRY_CODE_2 = ? and " + areaCondition(profile, area) +
                " and upper(POI_NAME) like ? order by POI_ID");
            ArrayList rows = new ArrayList();
            try {
                ps.setString(1, profile.getCountryCode2());
                int idx = bindArea(ps, 2, profile, area, mm);
                // Whether the POI name must match exactly is set by matchPOIName, not by
                // matchBaseName.
                ps.setString(idx, namePattern(name, mm.matchPOIName));
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    POI p = new POI();
                    p.poiId = rs.getLong(1);
                    p.name = rs.getString(2);
                    p.houseNumber = rs.getString(3);
                    p.streetName = rs.getString(4);
                    p.settlementId = rs.getLong(5);
                    p.municipalityId = rs.getLong(6);
                    p.postalCode = rs.getString(7);
                    p.longitude = rs.getDouble(8);
                    p.latitude = rs.getDouble(9);
                    p.segmentId = rs.getLong(10);
                    p.percent = rs.getDouble(11);
                    String side = rs.getString(12);
                    // The side comes from the first character of the column; when the column is
                    // null or empty, the field is not set.
                    if (side != null && side.length() > 0)
                        p.side = side.charAt(0);
                    p.countryCode = rs.getString(13);
                    p.dca = rs.getInt(14);
                    rows.add(p);
                }
                rs.close();
            } finally {
                ps.close();
            }
            for (int i = 0; i < rows.size(); i++) {
                POI p = (POI) rows.get(i);
                if (!seen.add(new Long(p.poiId)))
                    continue;
                p.setMatch(name, addr.postalCode, cityGiven ? area : null);
                String v = p.matchVector.toString();
                // POIs are filtered only on the name, the built-up area at index 10 and the postal
                // code at index 15. Exact mode needs 'N' at index 6, and fuzzy mode needs an edit
                // distance of at least fuzzyStrDist.
                if (mm.matchPOIName && v.charAt(6) != 'N' ||
                    !mm.matchPOIName && Road.editDistance(p.name, name, true) < config.fuzzyStrDist ||
                    mm.matchBuiltupArea && v.charAt(10) != 'B' || mm.matchPostalCode && v.charAt(15) != 'P')
                    continue;
                // The area is resolved after filtering, so rejected POIs cost no area lookups.
                p.area = areaOf(conn, profile, area, p.settlementId, p.municipalityId);
                candidates.add(p);
            }
        }
        ArrayList results = new ArrayList();
        Sorter sorter = new Sorter(candidates);
        // As with streets, only the first count sorted candidates are returned.
        while (sorter.hasNext() && results.size() < count)
            results.add(((POI) sorter.getNext()).toAddress(profile, addr));
        return results;
    }
}
