package oracle.spatial.geocoder.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;

/**
 * Parses the addresses of one country with its keyword profile. Keyword types:
 * STREET_TYPE (keyword, abbreviation: "STREET", "ST"), DIRECTIONAL ("NORTH", "N"),
 * REGION ("NEW HAMPSHIRE", "NH"), INTERSECTION ("AND" or "&amp;": joins two streets),
 * POSTAL_CODE (regular expressions of the postal code and of its add-on).
 * Street lines read [house number] [prefix] base name [street type] [suffix]; the last line
 * reads city [region] [postal code[-add-on]].
 */
public class AddressParser {
    private String countryCode;
    private HashMap streetTypes = new HashMap();  // keyword or abbreviation -> abbreviation
    private HashMap directionals = new HashMap(); // keyword or abbreviation -> abbreviation
    private HashMap regions = new HashMap();      // name or abbreviation -> name
    private ArrayList intersectionWords = new ArrayList();
    private Pattern postalCode = null;
    private Pattern postalAddon = null;
    private static final Pattern HOUSE_NUMBER = Pattern.compile("\\d+([A-Z]|[-/]\\d+)?");

    public AddressParser(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Adds one keyword of the profile (see the class comment for the types).
     */
    public void addKeyword(String type, String keyword, String abbreviation) {
        type = type.trim().toUpperCase();
        if (type.equals("POSTAL_CODE")) {
            postalCode = Pattern.compile(keyword.trim());
            // The keyword is the postal code's regular expression and the abbreviation is the
            // add-on's. Without an abbreviation the add-on uses the same pattern. Patterns are not
            // upper-cased, and a later POSTAL_CODE line replaces an earlier one.
            postalAddon = Pattern.compile(abbreviation == null ? keyword.trim() : abbreviation.trim());
            return;
        }
        keyword = keyword.trim().toUpperCase();
        // Without an abbreviation the keyword stands for itself.
        abbreviation = abbreviation == null ? keyword : abbreviation.trim().toUpperCase();
        if (type.equals("STREET_TYPE")) {
            streetTypes.put(keyword, abbreviation);
            // The abbreviation maps to itself, so both spellings normalise to it.
            streetTypes.put(abbreviation, abbreviation);
        } else if (type.equals("DIRECTIONAL")) {
            directionals.put(keyword, abbreviation);
            directionals.put(abbreviation, abbreviation);
        } else if (type.equals("REGION")) {
            // Regions normalise to the full name, unlike street types and directionals.
            regions.put(keyword, keyword);
            regions.put(abbreviation, keyword);
        } else if (type.equals("INTERSECTION")) {
            intersectionWords.add(keyword);
        }
    }

    /**
     * A parser with this one's keywords, for adding more.
     */
    public AddressParser copy() {
        // Maps and list are copied, so keywords added to the copy leave this parser unchanged.
        AddressParser p = new AddressParser(countryCode);
        p.streetTypes.putAll(streetTypes);
        p.directionals.putAll(directionals);
        p.regions.putAll(regions);
        p.intersectionWords.addAll(intersectionWords);
        p.postalCode = postalCode;
        p.postalAddon = postalAddon;
        return p;
    }

    /**
     * Fills the street parts, house number, intersecting street, city, region and postal code of
     * addr from its unformatted lines or its formatted fields.
     */
    public void parse(GeocoderAddress addr) throws LBSException {
        String streetLine = addr.street;
        if (addr.isUnformatted()) {
            ArrayList lines = new ArrayList();
            for (int i = 0; i < addr.unformattedAddressLines.length; i++) {
                String l = addr.unformattedAddressLines[i];
                if (l != null && l.trim().length() > 0)
                    lines.add(l.trim());
            }
            String[] in = addr.unformattedAddressLines;
            // Example: {null, "NASHUA NH 03060"} gets an empty street line in front, so it is
            // still parsed as the last line.
            if (lines.size() == 1 && in.length > 1 && in[in.length - 1] != null &&
                in[in.length - 1].trim().length() > 0)
                lines.add(0, ""); // only the last line is given: it stays the last line
            if (lines.size() == 1) {
                // one line: "street, city region postal code"
                String l = (String) lines.get(0);
                int comma = l.indexOf(',');
                lines.clear();
                // Split at the first comma only. A comma at index 0 does not split.
                if (comma > 0) {
                    lines.add(l.substring(0, comma));
                    lines.add(l.substring(comma + 1));
                } else
                    lines.add(l);
            }
            // All lines blank: nothing is parsed and the input vector is not set.
            if (lines.size() == 0)
                return;
            // For unformatted input the formatted street field is ignored.
            streetLine = null;
            // Last line, then street line before it. With three or more lines the first is the
            // name, and the middle lines of four or more are not read.
            if (lines.size() >= 2) {
                parseLastLine((String) lines.get(lines.size() - 1), addr);
                streetLine = (String) lines.get(lines.size() - 2);
                if (lines.size() >= 3)
                    addr.name = ((String) lines.get(0)).toUpperCase();
            } else
                streetLine = (String) lines.get(0);
        } else {
            if (addr.settlement != null)
                addr.settlement = clean(addr.settlement);
            if (addr.order1 != null) {
                // Known regions become the full name; unknown ones are kept cleaned.
                String r = (String) regions.get(clean(addr.order1));
                addr.order1 = r != null ? r : clean(addr.order1);
            }
            if (addr.postalCode != null)
                splitPostalCode(clean(addr.postalCode), addr);
            if (addr.name != null)
                addr.name = clean(addr.name);
        }
        if (streetLine != null && streetLine.trim().length() > 0) {
            String[] streets = splitIntersection(clean(streetLine));
            parseStreet(streets[0], addr);
            addr.intersectStreet = streets[1];
        }
        // 17 positions, '?' where a part is absent. Example: "1 MAIN ST", "TOWN", with ST a street
        // type, gives "????#?N?T?B??????".
        StringBuffer v = new StringBuffer("?????????????????");
        markInput(v, 4, '#', addr.houseNumber);
        markInput(v, 5, 'E', addr.streetPrefix);
        markInput(v, 6, 'N', addr.baseName);
        markInput(v, 7, 'U', addr.streetSuffix);
        markInput(v, 8, 'T', addr.streetType);
        markInput(v, 10, 'B', addr.settlement);
        markInput(v, 13, '1', addr.order1);
        markInput(v, 15, 'P', addr.postalCode);
        addr.setInputVector(v.toString());
    }

    private static void markInput(StringBuffer v, int pos, char c, String part) {
        if (part != null && part.length() > 0)
            v.setCharAt(pos, c);
    }

    private static String clean(String s) {
        // Example: "St. Louis,  mo" becomes "ST LOUIS MO".
        return s.toUpperCase().replaceAll("[,.;]", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Splits "A ST &amp; B AVE" at an intersection keyword; the second entry is null when the line
     * names one street.
     */
    private String[] splitIntersection(String line) {
        String[] tokens = line.split(" ");
        // The first and last tokens are never taken as the keyword, so "AND" at either end stays
        // in a street name. Only the first keyword in the line splits it.
        for (int i = 1; i < tokens.length - 1; i++) {
            if (intersectionWords.contains(tokens[i])) {
                return new String[] { join(tokens, 0, i), join(tokens, i + 1, tokens.length) };
            }
        }
        return new String[] { line, null };
    }

    /**
     * Fills house number, prefix, base name, street type, suffix and street of addr from one
     * street line.
     */
    public void parseStreet(String line, GeocoderAddress addr) {
        String[] tokens = clean(line).split(" ");
        // The last > 0 test below keeps a one-token line such as "12" as a base name rather than a
        // house number.
        int first = 0, last = tokens.length - 1;
        // 12, 15D, 235/236, 25-27 are house numbers; 3RD (an ordinal street name) is not
        if (last > 0 && HOUSE_NUMBER.matcher(tokens[0]).matches()) {
            addr.houseNumber = tokens[0];
            first++;
        }
        // Reset before parsing. houseNumber is not reset.
        addr.streetPrefix = addr.fullStreetPrefix = null;
        addr.streetSuffix = addr.fullStreetSuffix = null;
        addr.streetType = null;
        addr.streetTypeBefore = false;
        addr.streetTypeAttached = false;
        // Prefix, suffix and type are each taken only while two or more tokens remain, so the base
        // name is never empty. Example: "N ST" gives prefix N and base name ST.
        if (last - first >= 1 && directionals.containsKey(tokens[first])) {
            addr.fullStreetPrefix = tokens[first];
            addr.streetPrefix = (String) directionals.get(tokens[first++]);
        }
        if (last - first >= 1 && directionals.containsKey(tokens[last])) {
            addr.fullStreetSuffix = tokens[last];
            addr.streetSuffix = (String) directionals.get(tokens[last--]);
        }
        // The suffix is taken before the type: "MAIN ST N" gives type ST and suffix N.
        if (last - first >= 1 && streetTypes.containsKey(tokens[last]))
            addr.streetType = (String) streetTypes.get(tokens[last--]);
        addr.baseName = join(tokens, first, last + 1);
        // Rebuilt from normalised parts: "NORTH MAIN STREET" becomes "N MAIN ST" when the profile
        // has those keywords.
        StringBuffer street = new StringBuffer();
        String[] parts = { addr.streetPrefix, addr.baseName, addr.streetType, addr.streetSuffix };
        for (int i = 0; i < parts.length; i++)
            if (parts[i] != null && parts[i].length() > 0)
                street.append(street.length() > 0 ? " " : "").append(parts[i]);
        addr.street = street.toString();
    }

    /**
     * "NASHUA NH 03060-1234": postal code and add-on at the end, then the region (up to three
     * words), the rest is the city.
     */
    private void parseLastLine(String line, GeocoderAddress addr) {
        String[] tokens = clean(line).split(" ");
        int last = tokens.length - 1;
        if (last >= 0 && postalCode != null &&
            (postalCode.matcher(tokens[last].split("-")[0]).matches())) {
            splitPostalCode(tokens[last--], addr);
        }
        // The longest run of words is tried first, so "NEW HAMPSHIRE" wins over a shorter match
        // ending in "HAMPSHIRE".
        for (int n = Math.min(3, last + 1); n >= 1; n--) {
            String r = (String) regions.get(join(tokens, last - n + 1, last + 1));
            if (r != null) {
                addr.order1 = r;
                last -= n;
                break;
            }
        }
        // When every token was used, settlement keeps its earlier value.
        if (last >= 0)
            addr.settlement = join(tokens, 0, last + 1);
    }

    private void splitPostalCode(String code, GeocoderAddress addr) {
        int dash = code.indexOf('-');
        addr.fullPostalCode = code;
        // Example: "03060-1234" gives 03060 and add-on 1234. Without a matching add-on the whole
        // code stays the postal code, and fullPostalCode always holds the whole code.
        if (dash > 0 && postalAddon != null && postalAddon.matcher(code.substring(dash + 1)).matches()) {
            addr.postalCode = code.substring(0, dash);
            addr.postalAddonCode = code.substring(dash + 1);
        } else
            addr.postalCode = code;
    }

    private static String join(String[] tokens, int from, int to) {
        StringBuffer sb = new StringBuffer();
        for (int i = from; i < to; i++)
            sb.append(i > from ? " " : "").append(tokens[i]);
        return sb.toString();
    }
}
