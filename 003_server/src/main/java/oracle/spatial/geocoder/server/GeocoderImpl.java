/*
 * Serves geocoding requests by routing each address to a per-country geocoder built from a list of
 * configurations, and lets callers inspect, replace and reload that configuration at run time.
 * Building the server fills two static tables, one of forward geocoders and one of reverse
 * geocoders keyed by country, plus a shared address parser pool. All instances see the same
 * tables, so any rebuild through the constructor, reload, resetDB or setConfig replaces them for
 * every instance. A forward request first normalizes or infers the country, parses unformatted
 * text with that country's parser, calls the geocoder, then pads an empty result with a no-match
 * entry and trims it to the requested match count. A request carrying coordinates goes to the
 * reverse table instead, and running sums of forward request time feed the status report.
 */
package oracle.spatial.geocoder.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.spatial.geocoder.Geocoder;
import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.common.LBServer;
import oracle.spatial.geocoder.common.ServerStatus;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/** 
 * The implementation of the geocoding server.
 * Provides a few general methods to query system status and accept 
 * requests to be geocoded. 
 */
public class GeocoderImpl implements LBServer {

    private static Logger log = Logger.getLogger(
            "oracle.spatial.geocoder.server.GeocoderImpl");

    /**
     * Static, so the list stored by the most recent rebuild is what every instance reads; reload,
     * setConfig and resetDB all take configFile from it.
     */
    private static GeocoderConfigList configs = null;

    /**
     * Maps each recognized country string from a config's profile list to that config's single
     * GenericGeocoder. geocode looks entries up by the getCountryCode2 value of the request's
     * country, and treatAsCanadaAddress by the key CA. A later config listing the same country
     * overwrites the earlier entry.
     */
    private static Hashtable geocoderList = null;

    /**
     * Same keys as geocoderList, but filled before the parser check, so a country whose parser is
     * missing can still have a reverse geocoder.
     */
    private static Hashtable reverseGeocoderList = null;

    private static AddressParserPool addressParserPool = null;

    /**
     * Milliseconds summed over the counted forward geocodes; together with totalCnt it gives the
     * average in getStatus.
     */
    private static long totalTime = 0;
    /**
     * Starting at 1 keeps the divisor in getStatus non-zero; geocode also resets it to 1 when it
     * collapses the window.
     */
    private static long totalCnt = 1;
    /**
     * Set at the end of each constructor call; being static, building any new instance restarts
     * the uptime seen by all of them.
     */
    private static long startTime = 0;
    /**
     * Duration of the latest counted request in milliseconds.
     */
    private long thisTime = 0;

    /**
     * Per instance; closeConnections sets it to null, after which resetDB skips the close step.
     */
    private ConnectionManager connManager = new ConnectionManager();

    /**
     * Rebuilds all shared state from configs: the parser pool first, then for each config its
     * country list, optional database parser profiles, one GenericGeocoder and one
     * ReverseGeocoder, which are then registered under each usable country. The tables are
     * replaced before the loop, so a failure midway leaves them partly filled.
     */
    private void doGeocoderImplConstructor(GeocoderConfigList configs)
        throws Exception {
        this.configs = configs;
        // Sized by the number of configs rather than countries; Hashtable grows as entries are
        // added.
        geocoderList = new Hashtable(this.configs.geocoderConfigList.size());
        reverseGeocoderList =new
            Hashtable(this.configs.geocoderConfigList.size());
        addressParserPool = new AddressParserPool();
        // File profiles are loaded first; database profiles are added afterwards to this same pool
        // inside the loop.
        addressParserPool.loadProfilesFromFiles();
        GenericGeocoder geocoder = null;

        for (int i = 0; i < this.configs.geocoderConfigList.size(); i++) { //for each genericGeocoder
            GeocoderConfig config = (GeocoderConfig) 
                this.configs.geocoderConfigList.get(i);
            log.info("Instantiating a generic geocoder for " +
                     config.country + ".");
            
            // Within this method the connection serves only the database parser profile loading
            // below.
            Connection dbConn = config.getConnection();
            CountryProfileList countryProfileList = 
              new CountryProfileList(config);
            ArrayList countries = 
              countryProfileList.getCountryList();

            // With loadDBParserProfiles off, only file-loaded profiles exist, which can leave a
            // country without a parser and so out of geocoderList.
            if (config.loadDBParserProfiles) {
                for (int j = 0; j < countries.size(); j++) { //for each country
                    String country = (String) countries.get(j);
                    addressParserPool.addParserFromDB(dbConn, country, 
                                                      config.dbUser);
                }
            }
            
            GenericGeocoder genericGeocoder = null;
            genericGeocoder =
                new GenericGeocoder(config, 
                                    addressParserPool, 
                                    countryProfileList, 
                                    config.dbUser);
            // One reverse geocoder per config, shared by all of its countries.
            ReverseGeocoder rvGeocoder = new ReverseGeocoder(config);
            for (int j = 0; j < countries.size(); j++) 
            { //for each country
                String country = (String) countries.get(j);
                AddressParser parser = null;
                // Countries that getCountryCode2 cannot map are left out of both tables.
                if (CountryNameTable.getCountryCode2(country) == null) {
                    log.warn("Can not recognize country " + country + ".");
                    continue;
                }
                // Registered before the parser check, so the reverse table can hold countries that
                // the forward table lacks.
                reverseGeocoderList.put(country, rvGeocoder);
                parser = addressParserPool.getParser(country, config.dbUser);
                // A thin-client config gets its country registered even without a parser;
                // otherwise a missing parser skips the country for forward geocoding.
                if (parser == null
                        && (!config.isThinClient())) { // check if we have a
                    // parser
                    log.error("Could not find address parser for " + country
                                      + ", skip the geocoder ");
                    continue;
                }
                // Every country of one config maps to the same GenericGeocoder instance.
                geocoderList.put(country, genericGeocoder);
            } // end for each country
        } // end for each generic geocoder

        // Runs once after every config is loaded, so it sees the complete pool.
        addressParserPool.seedTest();
        log.info("Geocoder System Ready");
    }

    public GeocoderImpl(GeocoderConfigList configs) throws Exception {
        doGeocoderImplConstructor(configs);
        // Stamped after the build, so uptime does not include loading time.
        startTime = System.currentTimeMillis();
    }

    public String ping() throws RemoteException {
        boolean flag = true;

        if (!flag) {
            return "JDBC Error";
        }
        return "OK";
    }

    /**
     * Unlike reload, the config file is not read again; resetDB rebuilds from the configs already
     * held.
     */
    public boolean reset() throws Exception {
        log.warn("\nSystem Reset!");
        // Force reset any database driver we are using
        return this.resetDB();
    }

    /**
     * Reload the config file, rebuild the geocoders from it and reset
     * the database connections
     * 
     * @return a boolean indicating the reset was successful
     * @throws Exception
     * 
     */
    public boolean reload() throws Exception {
        log.warn("\nSystem Reload! " + configs.configFile);

        // Kept so the list built from the file still points at the same file for later reload and
        // setConfig calls.
        String controlFile = configs.configFile;

        // System must sync global vars, catching errors first
        try {
            // 1) Read the config file read from starup
            XMLDocument xmlDocument = parseFile(configs.configFile);
            if (xmlDocument == null) {
                GeocoderException ex = new GeocoderException();
                ex.severityLevel = 100;
                ex.subComponent = "RMI Server";
                ex.description =
                        "Configuration file \"" + configs.configFile
                                + "\" not found";
                throw ex;
            }
            // configs is replaced before the server is rebuilt, so if construction below throws,
            // the new list stays in place while the tables may be partly rebuilt.
            configs = new GeocoderConfigList(xmlDocument);
            configs.configFile = controlFile;
            // 2) Self-Construct a server based on this config
            GeocoderImpl server = new GeocoderImpl(configs);

            // The new instance is used only to log its config; its constructor has already
            // replaced the static tables and restarted the shared uptime, and resetDB then
            // rebuilds once more.
            log.debug(server.getConfig());
            
        } catch (SAXException e) {
            GeocoderException ex = new GeocoderException();
            ex.severityLevel = 100;
            ex.subComponent = "reload";
            ex.description = "SAX:" + e.toString();
            throw ex;
        } catch(IOException e) {
            GeocoderException ex = new GeocoderException();
            ex.severityLevel = 100;
            ex.subComponent = "reload";
            ex.description = "IO:" + e.toString();
            throw ex;
        } catch(GeocoderException e){
            throw e;
        } catch (Exception e) {
            // Every wrapped failure in reload carries severity 100 and subComponent reload, with a
            // SAX, IO or General prefix on the description.
            GeocoderException ex = new GeocoderException();
            ex.severityLevel = 100;
            ex.subComponent = "reload";
            ex.description = "General Exception:" + e.getMessage();
            throw ex;
        }

        // And then reset DB connections
        return this.resetDB();
    }

    /**
     * Synchronized on this instance: closes the connections held by connManager, empties the
     * forward table and rebuilds everything from the current configs.
     */
    public synchronized boolean resetDB() throws Exception {
        boolean someReset = true;
        // Close the connections of all the generic geocoders
        GenericGeocoder geocoder = null;
        Enumeration enua = geocoderList.elements();
        while (enua.hasMoreElements()) {
            geocoder = (GenericGeocoder) enua.nextElement();
            if (connManager != null)
                connManager.closeAll();
        }
        // Force garbage collection of objects to remove old connections
        geocoderList.clear();
        System.gc();
        // Redo the construction, which also recreates the parser pool
        this.doGeocoderImplConstructor(configs);

        return someReset;
    }

    /**
     * Builds a snapshot from the runtime and the static counters: memory in kilobytes, average
     * response in milliseconds, uptime in seconds.
     */
    public ServerStatus getStatus() throws RemoteException {
        ServerStatus theStatus = new ServerStatus();
        // The cast applies to the byte count before the division by 1024.
        theStatus.totalMemory = (int) Runtime.getRuntime().totalMemory() /1024;
        theStatus.freeMemory = (int) Runtime.getRuntime().freeMemory() /1024;
        // Example: with totalTime 300 and totalCnt 6 the reported average is 50 ms; after a
        // collapse in geocode the old history counts as a single sample.
        theStatus.averageResponseTime = ((int) totalTime / (int) totalCnt);
        // Elapsed milliseconds since the last constructor call, divided into whole seconds.
        theStatus.uptime = (int) (System.currentTimeMillis() - startTime)/1000;
        // Counts requests since the last window reset plus one, so it is not a lifetime total.
        theStatus.totalRequests = (int) totalCnt;
        return theStatus;
    }

    /**
     * Returns the configXML of whichever list the last rebuild stored, so it follows setConfig and
     * reload.
     */
    public XMLDocument getConfigXML() throws RemoteException {
        return configs.configXML;
    }

    /**
     * Serializes the document element of the current config; on IOException the stack trace is
     * printed and whatever was written so far is returned.
     */
    public String getConfig() throws RemoteException {
        XMLElement el = (XMLElement) configs.configXML.getDocumentElement();
        ByteArrayOutputStream aos = new ByteArrayOutputStream();
        try {
            el.print(aos);
        } catch (IOException e) {
            e.printStackTrace();
        }
            // Decodes the bytes with the platform default charset.
            return aos.toString();
    }

    /**
     * The file is overwritten only after conf has been parsed. If parsing fails, the file and
     * the running geocoders keep the old config.
     */
    public void setConfig(String conf) throws Exception {
        FileWriter writer = null;
        // Check the config by parsing the string, and then instantiate
        // with the config.
        XMLDocument doc;
        GeocoderConfigList testConfigs;
        try {
            // Parsing and building the config list both happen before the file is touched; either
            // one failing throws from here.
            doc = parseString(conf);
            testConfigs = new GeocoderConfigList(doc);
        } catch (SAXParseException e) {
            GeocoderException ex = new GeocoderException();
            ex.severityLevel = 100;
            ex.subComponent = "GeocoderImpl.setConfig";
            ex.description = xmlError(e);
            throw ex;
        } catch (SAXException e) {
            GeocoderException ex = new GeocoderException();
            ex.severityLevel = 100;
            ex.subComponent = "GeocoderImpl.setConfig";
            ex.description = "SAX Parser Failed";
            throw ex;
        } catch (Exception e) {
            // Covers failures in GeocoderConfigList, passing on only the exception's message.
            GeocoderException ex = new GeocoderException();
            ex.severityLevel = 100;
            ex.subComponent = "GeocoderImpl.setConfig";
            ex.description = e.getMessage();
            throw ex;
        }
        // A null document without an exception is also rejected before anything is written.
        if (doc == null) {
            GeocoderException ex = new GeocoderException();
            ex.severityLevel = 100;
            ex.subComponent = "GeocoderImpl.setConfig";
            ex.description = "Empty XML Config";
            throw ex;
        }
        try {
            // FileWriter truncates the existing file on open, and the new text replaces it
            // entirely.
            writer = new FileWriter(configs.configFile);
            writer.write(conf);
        } catch (IOException ioe) {
            GeocoderException ex = new GeocoderException();
            ex.severityLevel = 100;
            ex.subComponent = "setConfig";
            ex.description = ioe.toString();
            throw ex;
        } finally {
            // A close failure is reported like a write failure with severity 100; an exception
            // thrown here replaces one already thrown from the try.
            try {
                if (writer != null) {
                    writer.close();
                }
                writer = null;
            } catch (IOException ex) {
                GeocoderException e = new GeocoderException();
                e.severityLevel = 100;
                e.subComponent = "setConfig";
                e.description = ex.toString();
                throw e;
            }
        }
        // The rebuild uses testConfigs, which carries the current configFile so that later
        // reload and setConfig calls use the same file.
        testConfigs.configFile = configs.configFile;
        // The rebuild makes testConfigs the shared configs; if it throws, the file already holds
        // the new text.
        this.doGeocoderImplConstructor(testConfigs);
    }

    

    /** ---------------------------------------------------------- */
    /** ----------------- The main LBServer interface ------------ */
    /** ---------------------------------------------------------- */

    private ArrayList reverseGeocode(GeocoderAddress addr) throws LBSException
    {

        // Reached from geocode whenever coordinates are set; a given country selects the reverse
        // geocoder by its getCountryCode2 value.
        if (reverseGeocoderList != null)
        {
            ReverseGeocoder geocoder = null;
            if (addr.country == null
                    || addr.country.trim().length() == 0)
            {
                // With no country given, the first key of the Hashtable's key set is used;
                // Hashtable defines no order, so when several countries exist the chosen one is
                // not fixed.
                String country = (String) reverseGeocoderList.keySet()
                        .iterator().next();
                geocoder = (ReverseGeocoder) reverseGeocoderList.get(country);
            }
            else
            {
                // A country name that getCountryCode2 cannot map leaves geocoder null, which
                // reaches the error below.
                String code = CountryNameTable.getCountryCode2(addr.country);
                if (code != null)
                    geocoder = (ReverseGeocoder) reverseGeocoderList.get(code);
            }
            // Severity 90 stays below the 100 that batchGeocode passes through, so in a batch this
            // becomes a no-match entry.
            if (geocoder == null)
            {
                GeocoderException exx = new GeocoderException();
                exx.subComponent = "Geocoder.reverseGeocode(" +
                        "GeocoderAddress)";
                exx.severityLevel = 90;
                exx.description = "Cannot find appropriate reverse " +
                        "geocoder for " + addr.country;
                throw exx;
            }

            // Always a one-element list, and it skips the padding, trimming and timing done for
            // forward requests.
            ArrayList result = new ArrayList(1);
            result.add(geocoder.reverseGeocode(addr));
            return result;

        }
        else
        {
            GeocoderException ex = new GeocoderException();
            ex.subComponent = "Geocoder.reverseGeocode(GeocoderAddress)";
            ex.severityLevel = 90;
            ex.description = "Cannot find reverse geocoder due to null" +
                    " config or geocoder list";
            throw ex;
        }
        
    }


    /**
     * Forward path: setCountry fills or normalizes addr.country, the geocoder is found by its
     * getCountryCode2 value, unformatted text is parsed into addr for a GenericGeocoder, then
     * results are padded and trimmed. The address object passed in is modified along the way.
     */
    public ArrayList geocode(GeocoderAddress addr) throws LBSException {
        long startT = System.currentTimeMillis();
        ArrayList list = null;
        // if for reverse geocoder
        if (addr.coordinates != null) 
        {
            // Coordinates take precedence over any address text, and reverse requests are not
            // timed.
            return reverseGeocode(addr);
        }
        else
        {
            // May throw for an unknown country name, and may blank address lines that named the
            // country.
            setCountry(addr);
            
            AddressParser parser = null;
            if (geocoderList != null && configs != null) 
            {
                Geocoder geocoder = null;
                geocoder = (Geocoder) geocoderList.get(CountryNameTable
                        .getCountryCode2(addr.country));
    
                if (geocoder == null) 
                {
                    GeocoderException ex = new GeocoderException();
                    ex.subComponent = "Geocoder.geocode(GeocoderAddress)";
                    ex.severityLevel = 90;
                    ex.description = "Cannot find appropriate geocoder for " + 
                                     addr.country;
                    throw ex;
                }
                // An empty address skips parsing and geocoding and ends up as the no-match entry
                // below.
                if (addr.isEmpty()) 
                {
                    list = new ArrayList();
                } 
                else 
                {
                    parser = addressParserPool.getParser(addr.country, 
                                                         geocoder.getConfig()
                                                                 .dbUser);
                    // Only GenericGeocoder needs a parser; other Geocoder types get the address
                    // unparsed.
                    if (parser == null && geocoder instanceof GenericGeocoder) 
                    {
                        GeocoderException ex = new GeocoderException();
                        ex.subComponent = "Geocoder.geocode(GeocoderAddress)";
                        ex.severityLevel = 90;
                        ex.description = "Cannot find appropriate address " +
                                "parser to parse unformatted address";
                        throw ex;
                    }           
                    if (geocoder instanceof GenericGeocoder) 
                    {
                        parser.parse(addr);
                    }
                    // parseOnly returns the parsed address itself before geocoding, and such
                    // requests are not counted in the timing.
                    if (addr.matchMode != null && addr.matchMode.parseOnly) 
                    {
                        // a special request, only to parse the addr and return.
                        ArrayList result = new ArrayList();
                        result.add(addr);
                        return result;
                    }
                    try 
                    {
                        list = geocoder.geocode(addr);
                    } catch (LBSException e) 
                    {
                        log.error(e);
                        throw e;
                    }
                }
    
                // Only requests that reach this point are timed, empty addresses included.
                thisTime = System.currentTimeMillis() - startT;
                totalTime += thisTime;
                totalCnt++;
                // Once the count passes 5000, the sum becomes its average and the count drops to
                // 1, so old history weighs as one sample. Example: 5000 requests totalling 250050
                // ms give totalCnt 5001, so totalTime becomes 50 and totalCnt 1.
                if (totalCnt > 5000) {
                    totalTime = totalTime / totalCnt;
                    totalCnt = 1;
                }
    
                if (list == null) {
                    list = new ArrayList(1);
                }
                // matchCode 100 marks no match; the entry carries only the input id.
                if (list.size() == 0) { // NO MATCH
                    GeocoderAddress g = new GeocoderAddress();
                    g.id = addr.id;
                    g.matchCode = 100;
                    list.add(g);
                }
                // Keeps the first nMultiMatch entries by removing from the end. Example: 5 results
                // with nMultiMatch 2 remove indexes 4, 3 and 2. With nMultiMatch 0 the list,
                // no-match entry included, ends up empty.
                if (list.size() > addr.nMultiMatch) {
                    for (int i = list.size() - 1; i >= addr.nMultiMatch; i--) {
                        list.remove(i);
                    }
                }
    
            } 
            else 
            {
                GeocoderException ex = new GeocoderException();
                ex.subComponent = "Geocoder.geocode(GeocoderAddress)";
                ex.severityLevel = 90;
                ex.description = "Cannot find geocoder due to " +
                                 "null config or geocoder list";
                throw ex;
            }
        }
        return list;
    }

    /**
     * Geocodes each address in order and returns one result list per input at the same index.
     * Exceptions below severity 100, such as the severity 90 ones from geocode and setCountry, are
     * absorbed and become a no-match entry; severity 100 or more ends the whole batch.
     */
    public ArrayList batchGeocode(ArrayList addrs) throws LBSException {
        ArrayList results = null;
        ArrayList batchResults = new ArrayList();
        ArrayList result = null;
        GeocoderAddress addr = null;
        addr = (GeocoderAddress) addrs.get(0);
        for (int i = 0; i < addrs.size(); i++) { // for each input address string
            addr = (GeocoderAddress) addrs.get(i);
            try {
                // Reset on each pass so a failed address never reuses the previous address's
                // result.
                result = null;
                result = geocode(addr);
            } catch (LBSException e) {
                if (e.severityLevel >= 100)
                {
                    throw e; // pass-thru exception, fatal error
                }                
            }
            if (result == null) {
                result = new ArrayList(1);
            }
            // This no-match entry is added after geocode's trimming, so it appears even when
            // nMultiMatch is 0.
            if (result.size() == 0) { // NO MATCH
                GeocoderAddress g = new GeocoderAddress();
                g.id = addr.id;
                g.matchCode = 100;
                result.add(g);

            }
            batchResults.add(result);
        } // end for each input address string
        return batchResults;
    }

    /**
     * A missing file makes the FileInputStream constructor throw FileNotFoundException, which
     * reload reports with its IO prefix.
     */
    private static XMLDocument parseFile(String file) 
        throws IOException, SAXException {
        DOMParser parser = null;
        parser = new DOMParser();
        FileInputStream s = new FileInputStream(file);
        if (s == null) {
            log.error(file + " not found.");
            return null;
        }
        // Non-validating and with external entities blanked, the same setup parseString uses.
        parser.setValidationMode(oracle.xml.parser.v2.XMLParser.NONVALIDATING);
        ignoreExternalEntities(parser);
        parser.parse(s);
        return parser.getDocument();
    }

    /**
     * Every external entity, whatever its public or system id, resolves to an empty stream, so the
     * parser reads nothing beyond the given text.
     */
    private static void ignoreExternalEntities(DOMParser parser) {
        parser.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
    }

    /**
     * Converts the string with the platform default charset; a parse error is logged and printed
     * with its position, then rethrown for setConfig to wrap.
     */
    private static XMLDocument parseString(String s) throws IOException, SAXException {
        DOMParser parser = null;
        parser = new DOMParser();
        ByteArrayInputStream into = new ByteArrayInputStream(s.getBytes());
        parser.setValidationMode(oracle.xml.parser.v2.XMLParser.NONVALIDATING);
        ignoreExternalEntities(parser);
        try {
            parser.parse(into);
        } catch (SAXParseException e) {
            log.error(e);
            System.out.println(GeocoderImpl.xmlError(e));
            throw e;
        }
        return parser.getDocument();
    }

    /**
     * Ensures addr.country is set before lookup: a given name is normalized through
     * getCountryName, and a missing one is inferred from unformatted text or defaulted. The line
     * the country came from is blanked in the caller's own array, which the parser later reads.
     */
    private void setCountry(GeocoderAddress addr) throws GeocoderException
    {
        if (addr.country == null || addr.country.trim().length() == 0)
        {
            if (addr.isUnformatted() == false)
            {
                // Formatted addresses without a country default to UNITED STATES without looking
                // at any text.
                addr.country = "UNITED STATES";

            }
            else
            {
                /**
                 * 1) if the last non-empty line of unformatted address is a
                 * valid country name ("CA" is checked as Canada first), or 2)
                 * if the first non-empty line of unformatted address is a
                 * valid country name, then treat/remove as country, 3)
                 * otherwise defaults to US
                 */
                String[] addressLines = addr.unformattedAddressLines;
                // Scans backwards for the last line that is neither null nor blank; j ends at -1
                // when every line is empty.
                int j = addressLines.length - 1;
                for (; j >= 0; j--)
                {
                    if (addressLines[j] == null
                            || addressLines[j].trim().length() == 0)
                    {
                        // do nothing as j will get decremented again
                    }
                    else
                    {
                        break;
                    }
                }
                if (j >= 0)
                {
                    // A bare CA, in any case, goes to treatAsCanadaAddress, which decides between
                    // Canada and the United States.
                    if (addressLines[j].trim().equalsIgnoreCase("CA") == true)
                    {
                        if (treatAsCanadaAddress(addr, j) == true)
                        {
                            addr.country = "CA";
                            addressLines[j] = ""; // remove it
                        }
                        else
                        { // set as US address
                            // Returning here skips the first-line check below, and the CA line
                            // stays in the address.
                            addr.country = "US";
                            return;
                        }
                    }
                    else // unformatted and not Canada
                    {

                        // Any other last line is tried as a country name; a null or blank result
                        // falls through to the first-line check.
                        addr.country = CountryNameTable.getCountryName(
                                addressLines[j]);

                        if (addr.country != null
                                && addr.country.trim().length() > 0)
                        {
                            addressLines[j] = ""; // the good news is that
                            // we can remove it
                        }
                    }
                }
                // Also entered when the last line was not a country; the scan restarts at index 0,
                // so with a single non-empty line that same line is tried again.
                if (j < 0 || addr.country == null
                        || addr.country.trim().length() == 0)
                {
                    j = 0;
                    for (; j < addressLines.length; j++)
                    {
                        if (addressLines[j] == null
                                || addressLines[j].trim().length() == 0)
                        {
                            // do nothing as j will get incremented again
                        }
                        else
                        {
                            break;
                        }
                    }
                    if (j < addressLines.length)
                    {
                        addr.country = CountryNameTable.getCountryName(
                                addressLines[j]);
                        if (addr.country != null
                                && addr.country.trim().length() > 0)
                        {
                            addressLines[j] = ""; // the good news is that
                            // we can remove it
                        }
                        else
                        {
                            addr.country = "UNITED STATES";
                        }
                    }
                    else
                    {
                        addr.country = "UNITED STATES";
                    }
                }
            }

        }
        else
        {
            // The original text is kept for the error message because addr.country is overwritten
            // first.
            String country = addr.country;
            addr.country = CountryNameTable.getCountryName(
                    addr.country.trim());

            if (addr.country == null
                        || addr.country.trim().length() == 0)
            {
                // Severity 90, so within batchGeocode an unknown country becomes a no-match entry
                // rather than ending the batch.
                GeocoderException ex = new GeocoderException();
                ex.severityLevel = 90;
                ex.description = "Unknown country name:" + country;
                throw ex;
            }
        }
    }

    /**
     * Formats file, line, column and message on three lines, used for setConfig errors and for
     * printing in parseString.
     */
    private static String xmlError(SAXParseException e) {
        int lineNum = e.getLineNumber();
        int colNum = e.getColumnNumber();
        String file = e.getSystemId();
        String errorM = e.getMessage();
        return "XML parse error in file " + file + "\n" + "at line "
                + lineNum + ", character " + colNum + "\n" + errorM;
    }

    /**
     * Closes this instance's connections; resetDB still rebuilds afterwards but no longer closes
     * anything.
     */
    public void closeConnections() {
        connManager.closeAll();
        connManager = null;
    }

    /**
     * Trial-parses a copy of the address as Canadian with the CA line blanked, and answers true
     * when the parser finds a postal code or a region.
     */
    private boolean treatAsCanadaAddress(GeocoderAddress addr,
                                         int lastNonEmptyLine)
    {
        if (addr.unformattedAddressLines.length == 0)
        {
            return false;
        }
        GeocoderAddress geoAddr = new GeocoderAddress();
        geoAddr.country = "CA";
        geoAddr.unformattedAddressLines 
            = new String[addr.unformattedAddressLines.length];
        // Copies the array of references; strings are immutable, so blanking an entry in the copy
        // leaves the caller's lines untouched whatever the outcome.
        System.arraycopy(addr.unformattedAddressLines, 0, 
                         geoAddr.unformattedAddressLines, 0, 
                         addr.unformattedAddressLines.length);
        geoAddr.unformattedAddressLines[lastNonEmptyLine] = "";

        if (geocoderList != null)
        { // force a true parsing
            // Needs a geocoder registered under the key CA; without one, or with no table, the
            // answer is false and setCountry treats the address as US.
            GenericGeocoder geocoder = (GenericGeocoder) geocoderList.get("CA");
            if (geocoder == null)
            {
                return false;
            }
            AddressParser parser = addressParserPool.getParser(
                    "CA", geocoder.getConfig().dbUser);
            try
            {
                // A parse failure also yields false.
                parser.parse(geoAddr);
            }
            catch (LBSException e)
            {
                return false;
            }
            // && binds tighter than ||, so either a non-empty postal code or a non-empty region is
            // enough.
            if (geoAddr.getPostalCode() != null
                    && geoAddr.getPostalCode().length() > 0 ||
                geoAddr.getRegion() != null
                    && geoAddr.getRegion().length() > 0)
            {
                return true;
            }
        }
        return false;
    }
}
