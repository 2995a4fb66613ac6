/*
 * Holds one country's geocoding settings: codes and language codes, the number of admin levels,
 * and which levels act as settlement, municipality and region. It also holds database connection
 * details, table naming, and optional in-memory caches of admin areas and postal codes. Most
 * setters pass text through Util.checkSQLName and fall back to an empty string when it throws, so
 * a rejected value is replaced instead of propagated. Table name getters join the gcUsername
 * prefix, a fixed base name and the table suffix. The level queries combine level numbers,
 * optional flags and cache state, so setAdminLevel, setOptionalAdminLevel and loadAdminArea2Cache
 * must run first for them to answer meaningfully.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;

import oracle.spatial.util.Util;

 public class CountryProfile {

     private String name = null;
     private String code2 = null;
     private String code3 = null;
     private String languageCode1 = null;
     private String languageCode2 = null;
     private String languageCode3 = null;
     private String languageCode4 = null;
     private String tableSuffix = null;
     private String srid = null;

     private int numberOfAdminLevels;

     private int municipalityLevel = -1;
     private int settlementLevel = -1;
     private int regionLevel = -1;
     private boolean settlementAsCity = false;
     private boolean postalCodeInSettlement = false;

     private boolean settlementIsOptional = true;
     private boolean municipalityIsOptional = true;
     private boolean regionIsOptional = true;

     private int cachedAdminAreaLevel = -1;
     private boolean seperatePrefix = false;
     private boolean seperateSuffix = false;
     private boolean seperateStreetType = false;

     // the followings are connection properties
     private String dbHost = null;
     private String dbSid = null;
     private String dbMode = null;
     private String dbPort = null;
     private String dbUser = null;
     private String dbPassword = null;

     //the user enclosed in which all geocoding objects* exists
     private String gcUsername = "";

     private AdminAreaCache adminAreaTable = null;
     private PostalCodeCache postalCodeCache = null;
     private boolean hasTimeZoneTable = false;
     private boolean useSoundex = false;

     private String version = "0.1";
     private GeocoderConfig config = null;

     /**
      * Country codes are checked with length arguments 2 and 3. When a check throws, the stack
      * trace is printed and that code becomes an empty string while construction carries on.
      */
     public CountryProfile(String name, String code2, String code3, GeocoderConfig config) {
         this.name = name;
         try {
         this.code2 = Util.checkSQLName(code2, 2);
         }catch(Exception e) {
          e.printStackTrace();
          this.code2 = "";
         }

         try {
         this.code3 = Util.checkSQLName(code3, 3);
         }catch(Exception e) {
          e.printStackTrace();
          this.code3 = "";
         }

         this.config = config;
     }

     /**
      * Each of the four codes is checked on its own with length argument 5, so one failing code
      * becomes an empty string without affecting the others.
      */
     public void setLanguageCode(String lang1, String lang2, String lang3, String lang4) {
         try {
         languageCode1 = Util.checkSQLName(lang1, 5);
         }catch(Exception e) {
          e.printStackTrace();
          languageCode1 = "";
         }
         try {
         languageCode2 = Util.checkSQLName(lang2, 5);
         }catch(Exception e) {
          e.printStackTrace();
          languageCode2 = "";
         }
         try {
         languageCode3 = Util.checkSQLName(lang3, 5);
         }catch(Exception e) {
          e.printStackTrace();
          languageCode3 = "";
         }
         try {
         languageCode4 = Util.checkSQLName(lang4, 5);
         }catch(Exception e) {
          e.printStackTrace();
          languageCode4 = "";
         }

     }

    /**
     * These level numbers drive the is*Cached, is*Allowed and is*Required checks. A level of 0
     * makes the matching cache check return false.
     */
    public void setAdminLevel(int adminLevel, int settle, int muni, int region) {
         this.numberOfAdminLevels = adminLevel;
         this.settlementLevel = settle;
         this.municipalityLevel = muni;
         this.regionLevel = region;
    }
    /**
     * Trims the flag and compares it case-insensitively, so " t " sets true, while null or
     * anything else sets false.
     */
    public void setSettlementAsCity(String flag) {
         if(flag == null)
             settlementAsCity =  false;
         else if (flag.trim().equalsIgnoreCase("T"))
             settlementAsCity =  true;
         else
             settlementAsCity =  false;
    }

    public void setPostalCodeInSettlement(String flag) {
         if(flag == null)
             postalCodeInSettlement =  false;
         else if (flag.trim().equalsIgnoreCase("T"))
             postalCodeInSettlement =  true;
         else
             postalCodeInSettlement = false;
    }

    public void setDBConnectionInfo(String dbHost, String dbSid,
                                    String dbPort, String dbMode,
                                    String dbUser, String dbPassword) {
             this.dbHost = dbHost;
             this.dbSid = dbSid;
             this.dbPort = dbPort;
             this.dbMode = dbMode;
             this.dbUser = dbUser;
             this.dbPassword = dbPassword;
    }

    public void setTableSuffix(String suffix) {
        try {
          tableSuffix = Util.checkSQLName(suffix, 30);
        }catch(Exception e) {
          e.printStackTrace();
          tableSuffix = "";
        }
    }

    /**
     * Flags can only be cleared here. An exact "F" makes that level mandatory, while any other
     * value, including "f" or null, leaves the flag unchanged rather than resetting it to true.
     */
    public void setOptionalAdminLevel(String settlementF,
                                      String muniF, String regionF) {

				if (settlementF != null && settlementF.equals("F")) settlementIsOptional = false;
				if (muniF != null && muniF.equals("F")) municipalityIsOptional = false;
				if (regionF != null && regionF.equals("F")) regionIsOptional = false;
    }

    /**
     * Unlike setOptionalAdminLevel, every call overwrites all three flags: an exact "T" gives
     * true, and anything else, including null or "t", gives false.
     */
    public void setSeperateFields(String prefixf, String suffixf, String streettypef) {
				if ("T".equals(prefixf)) seperatePrefix = true;
				else seperatePrefix = false;
				if ("T".equals(suffixf)) seperateSuffix = true;
				else seperateSuffix = false;
				if ("T".equals(streettypef)) seperateStreetType = true;
				else seperateStreetType = false;
    }

    /**
     * Returns the same value as getMunicipalityLevel.
     */
    public int getMunicipalParentLevel() {
        return ( municipalityLevel);
    }

    public int getSettlementParentLevel() {
        return ( settlementLevel);
    }

    public String getCountryCode2() {
        return ( code2);
    }

    public String getDBHost() {
        return ( dbHost);
    }

    public String getDBSid() {
        return ( dbSid);
    }

    public String getDBPort() {
        return ( dbPort);
    }

    public String getDBMode() {
        return ( dbMode);
    }

    public String getDBUser() {
        // Uppercases the stored user name, and null stays null; the stored value itself is not
        // changed.
        return dbUser!=null?dbUser.toUpperCase():null;
    }
    public String getDBPassword() {
        return ( dbPassword);
    }

    public int getCachedAdminAreaLevel() {
        return (cachedAdminAreaLevel);
    }

    /**
     * Records the cache level before building the cache, and replaces any earlier cache object.
     */
    public void loadAdminArea2Cache(Connection conn, int cacheLevel) {
      cachedAdminAreaLevel  = cacheLevel;
      adminAreaTable = new AdminAreaCache(conn, this);
    }

    public void loadPostalCode2Cache(Connection conn) {
      postalCodeCache = new PostalCodeCache(conn, this);
    }

    public AdminAreaCache getAdminAreaCache() {
         return adminAreaTable;
    }

    public String getTableSuffix() {
         // Returns the suffix with a leading underscore, e.g. "_US" for suffix US, or an empty
         // string when no suffix was ever set.
         if(tableSuffix == null)
             return "";
         else
             return "_" + tableSuffix;
    }

    public String getAreaTableName() {
      // Example: with gcUsername "GEO." and suffix US this gives GEO.GC_AREA_US, and with no
      // suffix set it gives GEO.GC_AREA. The other table name getters follow the same pattern.
      if (tableSuffix == null) {
        return gcUsername + "GC_AREA";
      }
      else {
        return gcUsername + "GC_AREA_" + tableSuffix;
      }
    }

    public String getRoadSegmentTableName() {
      if (tableSuffix == null) {
        return gcUsername + "GC_ROAD_SEGMENT";
      }
      else {
        return gcUsername + "GC_ROAD_SEGMENT_" + tableSuffix;
      }
    }

    public String getRoadTableName() {
      if (tableSuffix == null) {
        return gcUsername + "GC_ROAD";
      }
      else {
        return gcUsername + "GC_ROAD_" + tableSuffix;
      }
    }

    public String getPostalCodeTableName() {
      if (tableSuffix == null) {
        return gcUsername + "GC_POSTAL_CODE";
      }
      else {
        return gcUsername + "GC_POSTAL_CODE_" + tableSuffix;
      }

    }

    public String getPOITableName() {
      if (tableSuffix == null) {
        return gcUsername + "GC_POI";
      }
      else {
        return gcUsername + "GC_POI_" + tableSuffix;
      }
    }

    public String getIntersectionTableName() {
      if (tableSuffix == null) {
        return gcUsername + "GC_INTERSECTION";
      }
      else {
        return gcUsername + "GC_INTERSECTION_" + tableSuffix;
      }
    }

    public String getAddressPointTableName() {
      if (tableSuffix == null) {
        return gcUsername + "GC_ADDRESS_POINT";
      }
      else {
        return gcUsername + "GC_ADDRESS_POINT_" + tableSuffix;
      }
    }


    public GeocoderConfig getConfig() {
      return config;
    }

    public boolean regionIsCached() {
    	// A region level of 0 is never cached. Otherwise the region counts as cached only if its
    	// level is within cachedAdminAreaLevel and the cache exists and reports itself valid. For
    	// example, region level 2 with cache level 3 is cached, but region level 4 is not.
    	if (regionLevel == 0) return false;

    	if(regionLevel <= cachedAdminAreaLevel && adminAreaTable != null
    		&& adminAreaTable.isValid()) return true;
    	else return false;
    }

    public boolean municipalityIsCached() {
    	if (municipalityLevel == 0) return false;

    	if(municipalityLevel <= cachedAdminAreaLevel && adminAreaTable != null
    		&& adminAreaTable.isValid()) return true;
    	else return false;
    }

    public boolean settlementIsCached() {
    	// Same test as regionIsCached, applied to the settlement level.
    	if (settlementLevel == 0) return false;

    	if(settlementLevel <= cachedAdminAreaLevel && adminAreaTable != null
    		&& adminAreaTable.isValid()) return true;
    	else return false;
    }

    public boolean treatSettlementAsCity() {
    	return (settlementAsCity);
    }

      public int getRegionLevel() {
        return regionLevel;
    }


    public int getMunicipalityLevel() {
        return municipalityLevel;
    }

    public int getSettlementLevel() {
        return settlementLevel;
    }

    public String getPrimaryLangCode() {
     return languageCode1;
    }

    public boolean postalCodeIsCached() {
      // True once loadPostalCode2Cache has run; unlike the admin area checks, there is no validity
      // test.
      if(postalCodeCache == null) return false;
      else return true;
    }

    public PostalCodeCache getPostalCodeCache() {
    	return postalCodeCache;
    }

    public boolean settlementIsOptional() {
    	return settlementIsOptional;
    }

    public boolean municipalityIsOptional() {
    	return municipalityIsOptional;
    }

    public boolean regionIsOptional() {
    	return regionIsOptional;
    }

    /**
     * Settlement and municipality need a level above 1, while a region only needs a level above 0.
     */
    public boolean settlementIsAllowed() {
    	return settlementLevel > 1;
    }

    public boolean municipalityIsAllowed() {
    	return municipalityLevel > 1;
    }

    public boolean regionIsAllowed() {
    	return regionLevel > 0;
    }


    /**
     * Required means allowed and also cleared from optional by an exact "F" in
     * setOptionalAdminLevel. Every level starts as optional, so this is false until then.
     */
    public boolean settlementIsRequired() {
        return settlementLevel > 1 && !settlementIsOptional;
    }

    public boolean municipalityIsRequired() {
    	return municipalityLevel > 1 && !municipalityIsOptional;
    }

    public boolean regionIsRequired() {
    	return regionLevel > 0 && !regionIsOptional;
    }

    public boolean seperatePrefix() {
    	return seperatePrefix;
    }
    public boolean seperateSuffix() {
    	return seperateSuffix;
    }
    public boolean seperateStreetType() {
    	return seperateStreetType;
    }

    public void setGCUsername(String userName) {
      // A null or blank name leaves table names unqualified. Otherwise the checked name gets a
      // trailing dot so that the table getters produce a schema-qualified name, e.g. GEO. followed
      // by GC_ROAD.
      if(userName == null || userName.trim().length() == 0)
        gcUsername = "";

      else {
        try {
          gcUsername = Util.checkSQLName(userName, 32) + ".";
        }catch(Exception e) {
          e.printStackTrace();
          gcUsername = "";
        }
      }
    }

    public String getGCUsername() {
        return gcUsername;
    }

    public void setSrid(String srid) {
     try{
      this.srid = Util.checkSQLName(srid, 32);
     }catch(Exception e) {
      e.printStackTrace();
      this.srid = "";
     }
    }

    public String getSrid() {
     return srid;
    }

    public int getSridInt() {
     int s = 0;
     try{
     // Integer.parseInt throws for a null or non-numeric srid, so the method returns 0 in those
     // cases after printing the stack trace.
     s = Integer.parseInt(srid);
     }catch(Exception e) {
     e.printStackTrace();
     }
     return s;
    }

    public void setTimeZoneAllowed() {
        this.hasTimeZoneTable = true;
    }

    public boolean timeZoneAllowed() {
        return hasTimeZoneTable;
    }

    public String getVersion() {
     return version;
    }

    public void setVersion(String version) {
      // Null is ignored, so version is never null and getPartitionKeyColumnName can call equals on
      // it without a check.
      if(version != null)
       this.version = version;
    }

    public String getPartitionKeyColumnName() {
      // Only the exact default string 0.1 selects the dca column; any other version string maps to
      // partition_id.
      if(version.equals("0.1")) {
        return "dca";
      }else {
        return "partition_id";
      }
    }

    public boolean useSoundex() {
      return this.useSoundex;
    }

    public void setUseSoundex(boolean useSoundex) {
      this.useSoundex = useSoundex;
    }

}
