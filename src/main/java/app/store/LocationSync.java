/*
 * Keeps a tree of locations, each holding fixtures with their displays and display data sources,
 * remote displays, controllers, sensor pads and a request log, and syncs that tree with a server
 * as JSON. sendLocations serialises the current tree with toJson and posts it, with the hash and
 * filter given to the constructor, to each configured host in turn. It also updates a per-request
 * counter in the shared statistics map from PrefsManager. When a host answers OK and allows an
 * update, parseLocations rebuilds the whole tree from the reply into a fresh map and assigns it to
 * the locations field only once every location has been read.
 */
package app.store;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import app.logging.PrefsManager;
import app.logging.SyncCounters;

import net.pelrevex.display4.manager.PreferencesController;
import net.pelrevex.display4.manager.PreferencesDisplay;
import net.pelrevex.display4.manager.PreferencesDisplayDS;
import net.pelrevex.display4.manager.PreferencesFixture;
import net.pelrevex.display4.manager.PreferencesLocation;
import net.pelrevex.display4.manager.PreferencesRemoteDS;
import net.pelrevex.display4.manager.PreferencesRequestLog;
import net.pelrevex.display4.manager.PreferencesSensorPad;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.device2.HttpUtil;

public class LocationSync {
  /**
   * Sent as HASH in every request built by sendLocations; set once by the constructor and never
   * changed here.
   */
  private String hash = "";
  /**
   * Sent as FILTER in every request.
   */
  private int filter = 0;
  /**
   * Keyed by location ID. parseLocations replaces this map as a whole instead of editing it, so
   * the map from one sync is never mixed with entries from another.
   */
  private ConcurrentHashMap<Integer, PreferencesLocation> locations = new ConcurrentHashMap<Integer, PreferencesLocation>();

  public LocationSync(String sync_hash, int filter_flag) {
    this.hash = sync_hash;
    this.filter = filter_flag;
  }
  
  /**
   * Returns the live map reference. After a later successful parseLocations, a reference obtained
   * earlier still points to the old map, so callers should call this again after a sync.
   */
  public ConcurrentHashMap<Integer, PreferencesLocation> getLocations() {
    return this.locations;
  }

  /**
   * Builds one JSON object per location, with nested arrays for fixtures, remote displays,
   * controllers and sensor pads. It writes only IDs, versions and device identity fields. Names,
   * codes, conf payloads and the request log read by parseLocations are not sent back. On any
   * exception it prints the stack trace and returns the array holding only the locations fully
   * serialised before the failure, because a location is appended only at its last step.
   */
  public JSONArray toJson() {
    JSONArray jbArray = null;
    try {
      jbArray = new JSONArray();
      // ConcurrentHashMap iteration order is not sorted by ID, so the order of locations in the
      // array is not guaranteed; the same holds for every nested loop below.
      for (Map.Entry<Integer, PreferencesLocation> locationData : locations.entrySet()) {
        PreferencesLocation location = locationData.getValue();
        JSONObject jb = new JSONObject();
        jb.put("PROTOCOL", 1);
        jb.put("VER", location.version);
        // parseLocations sets VERCURR equal to VER, so the two differ in a request only if other
        // code changed version_curr after the last parse.
        jb.put("VERCURR", location.version_curr);
        jb.put("ID", location.id);
        // Fixtures
        JSONArray jbFixtureArray = new JSONArray();
        for (Map.Entry<Integer, PreferencesFixture> fixtureData : location.fixtures.entrySet()) {
          PreferencesFixture fixture = fixtureData.getValue();
          JSONObject jbfx = new JSONObject();
          jbfx.put("ID", fixture.id);
          // Fixture Displays
          JSONArray jbFixtureDisplayArray = new JSONArray();
          for (Map.Entry<Integer, PreferencesDisplay> displayData : fixture.displays.entrySet()) {
            PreferencesDisplay display = displayData.getValue();
            JSONObject jbdsp = new JSONObject();
            jbdsp.put("ID", display.id);
            jbdsp.put("TYPE", display.type);
            jbdsp.put("TAG", display.tag);
            jbdsp.put("MANUFACTURER", display.manufacturer);
            jbdsp.put("MODEL", display.model);
            // Fixture displays carry the controller and pad SCIDs. Remote-display displays further
            // down send only their ID.
            jbdsp.put("MAC", display.mac);
            jbdsp.put("CTLSCID", display.ctlSCID);
            jbdsp.put("PADSCID", display.padSCID);
            jbFixtureDisplayArray.put(jbdsp);
          }
          jbfx.put("DISPLAY", jbFixtureDisplayArray);
          
          // Fixture Display Data Sources
          JSONArray jbFixtureDisplayDSArray = new JSONArray();
          for (Map.Entry<Integer, PreferencesDisplayDS> displayDSData : fixture.displayds.entrySet()) {
            PreferencesDisplayDS displayDS = displayDSData.getValue();
            JSONObject jbdsds = new JSONObject();
            jbdsds.put("ID", displayDS.id);
            jbdsds.put("TAG", displayDS.tag);
            jbdsds.put("MANUFACTURER", displayDS.manufacturer);
            jbdsds.put("MODEL", displayDS.model);
            jbdsds.put("MAC", displayDS.mac);
            // Links the data source to a display ID as stored; it is not checked against the
            // fixture's display map.
            jbdsds.put("DISPLAYID", displayDS.displayid);
            jbFixtureDisplayDSArray.put(jbdsds);
          }
          jbfx.put("DISPLAYDS", jbFixtureDisplayDSArray);          

          // Add fixture
          jbFixtureArray.put(jbfx);
        }
        jb.put("FIXTURE", jbFixtureArray);
        
        // Remote Displays
        JSONArray jbRemoteDsArray = new JSONArray();
        for (Map.Entry<Integer, PreferencesRemoteDS> remoteddata : location.remoteds.entrySet()) {
          PreferencesRemoteDS remoted = remoteddata.getValue();
          JSONObject jbrd = new JSONObject();
          jbrd.put("ID", remoted.id);
          jbrd.put("TAG", remoted.tag);
          jbrd.put("MANUFACTURER", remoted.manufacturer);
          jbrd.put("MODEL", remoted.model);
          jbrd.put("MAC", remoted.mac);
          // Remote Display
          JSONArray jbDisplayArray = new JSONArray();
          // Only the display ID is written for displays under a remote display.
          for (Map.Entry<Integer, PreferencesDisplay> displayData : remoted.displays.entrySet()) {
            PreferencesDisplay display = displayData.getValue();
            JSONObject jbdsp = new JSONObject();
            jbdsp.put("ID", display.id);
            jbDisplayArray.put(jbdsp);
          }          
          jbrd.put("DISPLAY", jbDisplayArray);
          jbRemoteDsArray.put(jbrd);
        }
        jb.put("REMOTEDS", jbRemoteDsArray);
        
        // Controllers
        JSONArray jbCtlArray = new JSONArray();
        for (Map.Entry<Integer, PreferencesController> ctldata : location.controllers.entrySet()) {
          PreferencesController ctl = ctldata.getValue();
          JSONObject jbc = new JSONObject();
          jbc.put("ID", ctl.id);
          jbc.put("TAG", ctl.tag);
          jbc.put("MANUFACTURER", ctl.manufacturer);
          jbc.put("MODEL", ctl.model);
          jbc.put("MAC", ctl.mac);
          jbCtlArray.put(jbc);
        }
        jb.put("CONTROLLER", jbCtlArray);
        
        // Sensor Pads
        JSONArray jbPadArray = new JSONArray();
        for (Map.Entry<Integer, PreferencesSensorPad> paddata : location.sensorpads.entrySet()) {
          PreferencesSensorPad pad = paddata.getValue();
          JSONObject jbf = new JSONObject();
          jbf.put("ID", pad.id);
          // A pad refers to its fixture and display by ID, exactly as parseLocations stored them.
          jbf.put("SCID", pad.SCID);
          jbf.put("CTLSCID", pad.ctlSCID);
          jbf.put("FIXTUREID", pad.fixtureID);
          jbf.put("DISPLAYID", pad.displayID);
          jbPadArray.put(jbf);
        }
        jb.put("SENSORPAD", jbPadArray);
        
        jbArray.put(jb);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return jbArray;
  }  


  /**
   * Posts the current tree to each host index from 0 up to getHostCount() - 1 and stops at the
   * first host whose reply has STATUS OK. It returns true only when that reply allows an update
   * and parseLocations succeeds. An empty reply or a non-OK status moves on to the next host. Any
   * exception, such as an unparsable reply or a missing STATUS key, ends the whole loop, counts
   * one failure and returns false.
   */
  public boolean sendLocations() {
    SyncCounters counter = null;
    try {
      JSONObject jb = new JSONObject();
      jb.put("HASH", this.hash);
      jb.put("FILTER", this.filter);
      // VCODE and GCM are always sent as 0 and an empty string.
      jb.put("VCODE", 0);
      jb.put("GCM", "");
      // Built once and reused as the same body for every host tried.
      jb.put("LOCATION", toJson());
      String reqJson = jb.toString();

      // Statistics for this request are kept under key 22
      try {
        // The counter is shared across calls through the statistics map, so its counts add up over
        // syncs. If the lookup throws, counter stays null and the request still runs with no
        // statistics kept.
        ConcurrentHashMap<Integer, SyncCounters> stats = PrefsManager.getInstance().getStats();
        counter = stats.get(22);
        if (counter == null) {
          counter = new SyncCounters();
          counter.id = 22;
          stats.put(22, counter);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      // With a host count of 0 the loop does not run and the method returns false without sending
      // anything.
      int serverCount = PrefsManager.getInstance().getHostCount();
      for (int i = 0; i < serverCount; ++i) {
        long startTime = System.currentTimeMillis();
        String sResult = HttpUtil.post(PrefsManager.getInstance().buildUrl(i,
          "vendor/api/manager-location10.php"), reqJson.getBytes());
        // An empty reply counts against this server in emptyReplyCount, and the loop goes on to the
        // next index.
        if (sResult == null || sResult.isEmpty()) {
          if (counter != null) {
            counter.emptyReplyCount++;
          }
          continue;
        }
        // Timed only for non-empty replies. Example: a start at 1000 ms and a reply at 1250 ms
        // give 250 ms.
        long roundTripMs = System.currentTimeMillis() - startTime;

        // The reply replaces the request object in jb. A reply that is not valid JSON, or has no
        // STATUS, throws to the outer catch, so later hosts are not tried.
        jb = new JSONObject(sResult);
        if (jb.getString("STATUS").equalsIgnoreCase("OK")) {
          if (counter != null) {
            counter.successCount++;
            // A round trip measured as 0 ms leaves the previous success time and round trip in
            // place, so a zero is never recorded.
            if (roundTripMs > 0) {
              counter.lastSuccessTime = startTime;
              counter.lastRoundTripMs = roundTripMs;
            }
          }

          // Apply the returned locations unless UPDATE is present and not 1
          if (!jb.has("UPDATE") || jb.isNull("UPDATE") || jb.getInt("UPDATE") == 1) {
            // A missing LOCATION array throws JSONException here, before parseLocations runs, and
            // is handled by the outer catch.
            return parseLocations(jb.getJSONArray("LOCATION"));
          } else {
            return false;
          }
        } else {
          // A reply that parses but is not OK is counted as a failure, and the loop goes on to the
          // next host.
          if (counter != null) {
            counter.failureCount++;
          }
        }
      }      
    } catch (Exception e) {
      if (counter != null) {
        counter.failureCount++;
      }
      e.printStackTrace();
    }
    // Reached when every host gave an empty or non-OK reply, or after an exception.
    return false;
  }

  /**
   * Reads every location, with all its children, into a new map and swaps it in only at the end. A
   * JSONException, such as a missing key or array, returns false and keeps the previous map.
   * NumberFormatException from parseInt or parseByte, or ClassCastException from the String casts,
   * is not caught here and propagates to the caller. sendLocations catches such an exception and
   * counts it as a failure.
   */
  public boolean parseLocations(JSONArray jbArray) {
    try {
      // VERDATE is read as a UTC wall-clock time, so the stored value is epoch milliseconds
      // whatever the default time zone of the device.
      DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
      TreeSet<Integer> fixtures = new TreeSet<Integer>();
      
      // Filled separately so that a parse that fails halfway never changes the locations field.
      ConcurrentHashMap<Integer, PreferencesLocation> locationMap = new ConcurrentHashMap<Integer, PreferencesLocation>();
      for (int l = 0; l < jbArray.length(); ++l) {
        JSONObject jbLocation = jbArray.getJSONObject(l);
        // The casts require the server to send numbers as JSON strings. A numeric ID 7 would come
        // back from get as a number and throw ClassCastException, while "7" parses to 7.
        int locationid = Integer.parseInt((String) jbLocation.get("ID"));
        // Location IDs of 0 or below are skipped entirely, with none of their children read.
        if (locationid <= 0) continue;

        PreferencesLocation location = new PreferencesLocation();        
        location.id = locationid;
        location.key = (String) jbLocation.get("KEY");
        location.code = (String) jbLocation.get("CODE");
        location.name = (String) jbLocation.get("NAME");
        location.address = (String) jbLocation.get("ADDRESS");
        location.access = Integer.parseInt((String) jbLocation.get("ACCESS"));
        location.version = Integer.parseInt((String) jbLocation.get("VER"));
        // The current version starts equal to the server version on every fresh parse.
        location.version_curr = location.version;
        try {
          // A VERDATE that does not match the pattern prints a stack trace and leaves version_date
          // unset by this step; parsing continues with the next field.
          location.version_date = dateFormatter.parse((String) jbLocation.get("VERDATE")).getTime();
        } catch (ParseException e) {
          e.printStackTrace();
        } 
        // Each conf ID is paired with a string payload stored as its UTF-8 bytes. If encoding
        // fails, an empty byte array is stored instead, so the payload field is not left unset.
        location.conf_remoteds_id = Integer.parseInt((String) jbLocation.get("C_REMOTEDS_ID"));
        try {
          location.conf_remoteds = ((String) jbLocation.get("C_REMOTEDS")).getBytes("UTF-8");
        } catch (IOException e) {
          e.printStackTrace();
          location.conf_remoteds = new byte[0];
        }

        location.conf_controllerman_id = Integer.parseInt((String) jbLocation.get("C_CONTROLLERMAN_ID"));
        try {
          location.conf_controllerman = ((String) jbLocation.get("C_CONTROLLERMAN")).getBytes("UTF-8");
        } catch (IOException e) {
          e.printStackTrace();
          location.conf_controllerman = new byte[0];
        }
        
        location.conf_controllernoman_id = Integer.parseInt((String) jbLocation.get("C_CONTROLLERNOMAN_ID"));
        try {
          location.conf_controllernoman = ((String) jbLocation.get("C_CONTROLLERNOMAN")).getBytes("UTF-8");
        } catch (IOException e) {
          e.printStackTrace();
          location.conf_controllernoman = new byte[0];
        }

        // Fixtures
        location.fixtures = new ConcurrentHashMap<Integer, PreferencesFixture>();
        // FIXTURE, DISPLAY, DISPLAYDS, REMOTEDS, CONTROLLER, SENSORPAD and REQUESTLOG must all be
        // present, even when empty. A missing one throws JSONException and fails the whole parse.
        JSONArray jbFixtureArray = jbLocation.getJSONArray("FIXTURE");
        for (int f = 0; f < jbFixtureArray.length(); ++f) {
          JSONObject jbFixture = jbFixtureArray.getJSONObject(f);
          PreferencesFixture fixture = new PreferencesFixture();
          
          fixture.id = Integer.parseInt((String) jbFixture.get("ID"));
          fixture.code = (String) jbFixture.get("CODE");
          fixture.name = (String) jbFixture.get("NAME");
          
          // The same ID-plus-payload pattern repeats for each fixture conf variant below. Each
          // needs both keys present, or the parse fails.
          fixture.conf_manager_id = Integer.parseInt((String) jbFixture.get("C_MANAGER_ID"));
          try {
            fixture.conf_manager = ((String) jbFixture.get("C_MANAGER")).getBytes("UTF-8");
          } catch (IOException e) {
            e.printStackTrace();
            fixture.conf_manager = new byte[0];
          }
          
          fixture.conf_nomanager_id = Integer.parseInt((String) jbFixture.get("C_NOMANAGER_ID"));
          try {
            fixture.conf_nomanager = ((String) jbFixture.get("C_NOMANAGER")).getBytes("UTF-8");
          } catch (IOException e) {
            e.printStackTrace();
            fixture.conf_nomanager = new byte[0];
          }
          
          fixture.conf_standalone_id = Integer.parseInt((String) jbFixture.get("C_STANDALONE_ID"));
          try {
            fixture.conf_standalone = ((String) jbFixture.get("C_STANDALONE")).getBytes("UTF-8");
          } catch (IOException e) {
            e.printStackTrace();
            fixture.conf_standalone = new byte[0];
          }
          
          fixture.conf_manager_id_ios = Integer.parseInt((String) jbFixture.get("C_MANAGER_ID_IOS"));
          try {
            fixture.conf_manager_ios = ((String) jbFixture.get("C_MANAGER_IOS")).getBytes("UTF-8");
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            fixture.conf_manager_ios = new byte[0];
          }
          
          fixture.conf_nomanager_id_ios = Integer.parseInt((String) jbFixture.get("C_NOMANAGER_ID_IOS"));
          try {
            fixture.conf_nomanager_ios = ((String) jbFixture.get("C_NOMANAGER_IOS")).getBytes("UTF-8");
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            fixture.conf_nomanager_ios = new byte[0];
          }
          
          fixture.conf_manager_id_bb = Integer.parseInt((String) jbFixture.get("C_MANAGER_ID_BB"));
          try {
            fixture.conf_manager_bb = ((String) jbFixture.get("C_MANAGER_BB")).getBytes("UTF-8");
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            fixture.conf_manager_bb = new byte[0];
          }
          
          fixture.conf_nomanager_id_bb = Integer.parseInt((String) jbFixture.get("C_NOMANAGER_ID_BB"));
          try {
            fixture.conf_nomanager_bb = ((String) jbFixture.get("C_NOMANAGER_BB")).getBytes("UTF-8");
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            fixture.conf_nomanager_bb = new byte[0];
          }
          
          fixture.conf_manager_id_wp = Integer.parseInt((String) jbFixture.get("C_MANAGER_ID_WP"));
          try {
            fixture.conf_manager_wp = ((String) jbFixture.get("C_MANAGER_WP")).getBytes("UTF-8");
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            fixture.conf_manager_wp = new byte[0];
          }
          
          fixture.conf_nomanager_id_wp = Integer.parseInt((String) jbFixture.get("C_NOMANAGER_ID_WP"));
          try {
            fixture.conf_nomanager_wp = ((String) jbFixture.get("C_NOMANAGER_WP")).getBytes("UTF-8");
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            fixture.conf_nomanager_wp = new byte[0];
          }

          // Display Devices
          fixture.displays = new ConcurrentHashMap<Integer, PreferencesDisplay>();
          JSONArray jbFixtureDisplayDevArray = jbFixture.getJSONArray("DISPLAY");
          for (int fd = 0; fd < jbFixtureDisplayDevArray.length(); ++fd) {
            JSONObject jbFixtureDisplayDev = jbFixtureDisplayDevArray.getJSONObject(fd);
            PreferencesDisplay display = new PreferencesDisplay();
            display.id = Integer.parseInt((String) jbFixtureDisplayDev.get("ID"));
            // TYPE must fit a signed byte (-128 to 127). "300" throws NumberFormatException, which
            // escapes this method.
            display.type = Byte.parseByte((String) jbFixtureDisplayDev.get("TYPE"));
            display.tag = (String) jbFixtureDisplayDev.get("TAG");            
            display.manufacturer = (String) jbFixtureDisplayDev.get("MANUFACTURER");
            display.model = (String) jbFixtureDisplayDev.get("MODEL");
            display.mac = (String) jbFixtureDisplayDev.get("MAC");
            display.code = (String) jbFixtureDisplayDev.get("CODE");
            display.name = (String) jbFixtureDisplayDev.get("NAME");
            display.ctlSCID = (String) jbFixtureDisplayDev.get("CTLSCID");
            display.padSCID = (String) jbFixtureDisplayDev.get("PADSCID");
            // Entries are keyed by ID, so a repeated display ID keeps only the last entry read.
            // The same holds for every map filled in this method.
            fixture.displays.put(display.id, display);
          }
          
          // Display Data Sources
          fixture.displayds = new ConcurrentHashMap<Integer, PreferencesDisplayDS>();
          JSONArray jbFixtureDisplayDsArray = jbFixture.getJSONArray("DISPLAYDS");
          for (int fd = 0; fd < jbFixtureDisplayDsArray.length(); ++fd) {
            JSONObject jbFixtureDisplayDs = jbFixtureDisplayDsArray.getJSONObject(fd);
            PreferencesDisplayDS displayds = new PreferencesDisplayDS();
            displayds.id = Integer.parseInt((String) jbFixtureDisplayDs.get("ID"));
            displayds.tag = (String) jbFixtureDisplayDs.get("TAG");
            displayds.manufacturer = (String) jbFixtureDisplayDs.get("MANUFACTURER");
            displayds.model = (String) jbFixtureDisplayDs.get("MODEL");
            displayds.mac = (String) jbFixtureDisplayDs.get("MAC");
            displayds.code = (String) jbFixtureDisplayDs.get("CODE");
            displayds.name = (String) jbFixtureDisplayDs.get("NAME");
            // Stored as given, with no check that a display with this ID exists in the fixture.
            displayds.displayid = Integer.parseInt((String) jbFixtureDisplayDs.get("DISPLAYID"));
            fixture.displayds.put(displayds.id, displayds);
          }          
          
          // The fixture is keyed by its own ID within the location. Two locations may hold
          // fixtures with the same ID without clashing.
          fixtures.add(fixture.id);
          location.fixtures.put(fixture.id, fixture);
        }
        
        // Remote Display Devices
        location.remoteds = new ConcurrentHashMap<Integer, PreferencesRemoteDS>();
        JSONArray jbRemoteDsArray = jbLocation.getJSONArray("REMOTEDS");
        for (int f = 0; f < jbRemoteDsArray.length(); ++f) {
          JSONObject jbRemotedDev = jbRemoteDsArray.getJSONObject(f);
          PreferencesRemoteDS remoted = new PreferencesRemoteDS();
          remoted.id = Integer.parseInt((String) jbRemotedDev.get("ID"));
          remoted.tag = (String) jbRemotedDev.get("TAG");
          remoted.manufacturer = (String) jbRemotedDev.get("MANUFACTURER");
          remoted.model = (String) jbRemotedDev.get("MODEL");
          remoted.mac = (String) jbRemotedDev.get("MAC");
          remoted.code = (String) jbRemotedDev.get("CODE");
          remoted.name = (String) jbRemotedDev.get("NAME");
          
          // Remote-display conf pairs follow the same pattern as the fixture ones: a numeric ID
          // and a UTF-8 payload, empty on encoding failure.
          remoted.conf_remotedsman_id = Integer.parseInt((String) jbRemotedDev.get("C_REMOTEDSMAN_ID"));                              
          try {
            remoted.conf_remotedsman = ((String) jbRemotedDev.get("C_REMOTEDSMAN")).getBytes("UTF-8");
          } catch (IOException e) {
            e.printStackTrace();
            remoted.conf_remotedsman = new byte[0];
          }
          
          remoted.conf_remotedsnoman_id = Integer.parseInt((String) jbRemotedDev.get("C_REMOTEDSNOMAN_ID"));                              
          try {
            remoted.conf_remotedsnoman = ((String) jbRemotedDev.get("C_REMOTEDSNOMAN")).getBytes("UTF-8");
          } catch (IOException e) {
            e.printStackTrace();
            remoted.conf_remotedsnoman = new byte[0];
          }
          
          // Display Devices
          remoted.displays = new ConcurrentHashMap<Integer, PreferencesDisplay>();
          JSONArray jbRemotedDisplayArray = jbRemotedDev.getJSONArray("DISPLAY");
          for (int fd = 0; fd < jbRemotedDisplayArray.length(); ++fd) {
            JSONObject jbFixtureDisplayDev = jbRemotedDisplayArray.getJSONObject(fd);
            PreferencesDisplay display = new PreferencesDisplay();
            // Displays under a remote display read the same fields as fixture displays, except
            // CTLSCID and PADSCID.
            display.id = Integer.parseInt((String) jbFixtureDisplayDev.get("ID"));
            display.type = Byte.parseByte((String) jbFixtureDisplayDev.get("TYPE"));
            display.tag = (String) jbFixtureDisplayDev.get("TAG");            
            display.manufacturer = (String) jbFixtureDisplayDev.get("MANUFACTURER");
            display.model = (String) jbFixtureDisplayDev.get("MODEL");
            display.mac = (String) jbFixtureDisplayDev.get("MAC");
            display.code = (String) jbFixtureDisplayDev.get("CODE");
            display.name = (String) jbFixtureDisplayDev.get("NAME");
            remoted.displays.put(display.id, display);
          }
          
          location.remoteds.put(remoted.id, remoted);
        }        

        // Controllers
        location.controllers = new ConcurrentHashMap<Integer, PreferencesController>();
        JSONArray jbCtlArray = jbLocation.getJSONArray("CONTROLLER");
        for (int f = 0; f < jbCtlArray.length(); ++f) {
          JSONObject jbCtlDev = jbCtlArray.getJSONObject(f);          
          PreferencesController ctl = new PreferencesController();
          ctl.id = Integer.parseInt((String) jbCtlDev.get("ID"));
          ctl.tag = ((String) jbCtlDev.get("TAG"));
          ctl.manufacturer = (String) jbCtlDev.get("MANUFACTURER");
          ctl.model = (String) jbCtlDev.get("MODEL");
          ctl.mac = (String) jbCtlDev.get("MAC");
          ctl.code = (String) jbCtlDev.get("CODE");
          ctl.name = (String) jbCtlDev.get("NAME");
          
          // Controller conf pairs are read in the same way as the location-level ones with the
          // same key names.
          ctl.conf_controllerman_id = Integer.parseInt((String) jbCtlDev.get("C_CONTROLLERMAN_ID"));
          try {
            ctl.conf_controllerman = ((String) jbCtlDev.get("C_CONTROLLERMAN")).getBytes("UTF-8");
          } catch (IOException e) {
            e.printStackTrace();
            ctl.conf_controllerman = new byte[0];
          }
          
          ctl.conf_controllernoman_id = Integer.parseInt((String) jbCtlDev.get("C_CONTROLLERNOMAN_ID"));
          try {
            ctl.conf_controllernoman = ((String) jbCtlDev.get("C_CONTROLLERNOMAN")).getBytes("UTF-8");
          } catch (IOException e) {
            e.printStackTrace();
            ctl.conf_controllernoman = new byte[0];
          }

          location.controllers.put(ctl.id, ctl);
        }        
                
        // Sensor pads
        location.sensorpads = new ConcurrentHashMap<Integer, PreferencesSensorPad>();
        JSONArray jbPadDevArray = jbLocation.getJSONArray("SENSORPAD");
        for (int pd = 0; pd < jbPadDevArray.length(); ++pd) {
          JSONObject jbSensorPad = jbPadDevArray.getJSONObject(pd);
          PreferencesSensorPad pad = new PreferencesSensorPad();
          // Sensor pads read their values through getString instead of casting get, but still need
          // numeric strings for the three integer fields.
          pad.id = Integer.parseInt(jbSensorPad.getString("ID"));
          pad.SCID = (String) jbSensorPad.get("SCID");
          pad.ctlSCID = jbSensorPad.getString("CTLSCID");    
          // FIXTUREID and DISPLAYID are stored as sent, without a check against the fixtures
          // parsed above.
          pad.fixtureID = Integer.parseInt(jbSensorPad.getString("FIXTUREID"));
          pad.displayID = Integer.parseInt(jbSensorPad.getString("DISPLAYID"));
          location.sensorpads.put(pad.id, pad);
        }

        // Request log
        location.requestlog = new ConcurrentHashMap<Integer, PreferencesRequestLog>();
        // The request log is kept on the location but toJson does not send it back to the server.
        JSONArray jbRequestLogArray = jbLocation.getJSONArray("REQUESTLOG");
        for (int rl = 0; rl < jbRequestLogArray.length(); ++rl) {
          JSONObject jbRequestLogDev = jbRequestLogArray.getJSONObject(rl);
          PreferencesRequestLog requestlog = new PreferencesRequestLog();
          requestlog.id = Integer.parseInt((String) jbRequestLogDev.get("ID"));
          requestlog.mac = (String) jbRequestLogDev.get("MAC");
          requestlog.filename = (String) jbRequestLogDev.get("FILENAME");         
          location.requestlog.put(requestlog.id, requestlog);
        }  
        
        // A repeated location ID overwrites the earlier entry. Example: two entries with ID "5"
        // leave only the second in the map.
        locationMap.put(location.id, location);
      }
      // The single swap point. Until this line, getLocations still returns the previous map.
      this.locations = locationMap;
    } catch (JSONException e) {
      e.printStackTrace();
      // Only JSON structure errors land here. The previous map stays in place because the swap
      // above was never reached.
      return false;
    }
    // Also returned for an empty array, which replaces the current locations with an empty map.
    return true;
  }
  
}
