/*
 * Finds the city nearest to a latitude and longitude, and spots country, state and city names in
 * free text, using an SQLite database shipped as an app asset. On first use, getDatabase builds
 * the open helper. The helper's constructor copies the asset into the app's data directory when
 * the file is missing or fails a version and row-count check, then the database is opened writable
 * and cached on the shared singleton until a Finalize lifecycle event closes it. Coordinate
 * lookups map each axis to a grid cell, turn that cell and its eight neighbours into Hilbert-curve
 * indices, fetch every city in those sectors, and keep the one at the smallest great-circle
 * distance. Text detection pads the input with spaces so that only whole-word matches count.
 */
package com.ixtevio.kwiltkit.geocode;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixtevio.kwiltkit.Singleton;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager;
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static java.lang.Math.acos;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

/**
 * Accepts a latitude and longitude and returns the city that is closest to it. This requires an
 * internal sqlite3 database, and it isn't fast. You should call on a background thread.
 */
public class ReverseGeocoder {

    /**
     * One shared instance, created lazily through createInstance. getInstance and the lifecycle
     * listener both reach it here, so they work on the same cached database handle.
     */
    protected static Singleton<ReverseGeocoder> singleton = new Singleton<ReverseGeocoder>() {
        @Override
        protected ReverseGeocoder createInstance() {
            return new ReverseGeocoder();
        }
    };

    /**
     * This is lazy-loaded when the database is first opened.
     */
    protected SQLiteDatabase database;

    /**
     * Locks on the instance so two threads can't both open the file. The first call constructs the
     * helper, which may copy the whole asset, so it can be slow. Later calls return the cached
     * handle, and a call after closeDatabase opens a fresh one.
     */
    protected SQLiteDatabase getDatabase() {
        synchronized (this) {
            if (database == null) {
                Context context = Lifecycle.getInstance().getApplicationContext();
                ReverseGeocoderOpenHelper helper = new ReverseGeocoderOpenHelper(context);
                database = helper.getWritableDatabase();
            }

            return database;
        }
    }

    /**
     * Clearing the field after closing makes the next getDatabase reopen the file instead of
     * handing out a closed handle.
     */
    protected void closeDatabase() {
        synchronized (this) {
            if (database != null) {
                database.close();
                database = null;
            }
        }
    }

    /**
     * Get the closest-matching GeoLocation for a latitude and longitude.
     * @param latitude A latitude value from -90.0 to 90.0.
     * @param longitude A longitude value from -180.0 to 180.0.
     * @return A GeocodeLocation, or null if no city was found.
     */
    public GeocodeLocation locationForCoordinates(double latitude, double longitude) {
        // Both axes use the same formula, scaling (value + 180) / 360 onto MAP_DIMENSION (1024)
        // cells. For example, latitude 0 gives 1024 * 180 / 360 = 512, and longitude 90 gives 1024
        // * 270 / 360 = 768.
        int row = HilbertHelper.sectorFromCoordinate(latitude);
        int col = HilbertHelper.sectorFromCoordinate(longitude);

        // Collect the hilbert distances of this sector and its neighbours
        Set<Integer> hilbertDistances = new HashSet<>();
        // Scans the 3x3 block around the cell so that a city just across a sector edge is still a
        // candidate. Neighbours outside the grid are skipped with no wrap-around, and the set
        // drops duplicate indices.
        for (int r = -1; r <= 1; r++) {
            for (int c = -1; c <= 1; c++) {
                int rowI = row + r;
                if (rowI < 0 || rowI > HilbertHelper.MAP_DIMENSION) {
                    continue;
                }

                int colI = col + c;
                if (colI < 0 || colI >= HilbertHelper.MAP_DIMENSION) {
                    continue;
                }

                int hilbertDistance = HilbertHelper.hilbertDistanceForRow(rowI, colI);
                hilbertDistances.add(hilbertDistance);
            }
        }

        // Joins the collected indices into a comma-separated list for the IN clause; for example,
        // {5, 6, 7} becomes "5,6,7". Only integers from hilbertDistanceForRow are written into the
        // SQL text.
        StringWriter writer = new StringWriter();
        boolean addComma = false;
        for (Integer hilbert : hilbertDistances) {
            if (addComma) {
                writer.append(',');
            }
            addComma = true;
            writer.append(hilbert.toString());
        }

        // Now query the database for the closest city
        String whereClause = String.format("SELECT cities.name, countries.country_name, cities.admin1, " +
                                           "cities.continent_id, cities.country_id, cities.id, cities.latitude, " +
                                           "cities.longitude, continents.continent " +
                                           "FROM cities " +
                                           "JOIN countries ON cities.country_id = countries.id " +
                                           "JOIN continents ON cities.continent_id = continents.id " +
                                           "WHERE cities.sector IN (%s)", writer.toString());
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return null;
        }

        // Fetches every city in the chosen sectors and picks the nearest one in Java. The SELECT
        // column order must stay in step with getDouble(6), getDouble(7) and locationFromRow.
        Cursor cursor = db.rawQuery(whereClause, null);
        if (cursor == null) {
            return null;
        }

        GeocodeLocation location = null;
        // The starting bound of 21000 km is larger than any distance sphericalDistance can return
        // (pi * 6378 is about 20037 km), so the first row always becomes the candidate. The strict
        // comparison keeps the earlier row on a tie. With no rows, the method returns null.
        double minDistance = HilbertHelper.MAX_DISTANCE_ON_EARTH;
        while (cursor.moveToNext()) {
            double dist = HilbertHelper.sphericalDistance(latitude,
                    longitude,
                    cursor.getDouble(6),
                    cursor.getDouble(7));
            if (dist < minDistance) {
                location = locationFromRow(cursor);
                minDistance = dist;
            }
        }

        cursor.close();

        return location;
    }

    /**
     * The padded, lowercased text is bound as a parameter, and LIKE tests whether " name " occurs
     * in it, so only whole words match. For example, "visit france now" matches France, but
     * "frances" does not. Empty text returns an empty list without touching the database.
     */
    public List<String> detectCountriesInText(String text) {
        if (text.isEmpty()) {
            return new ArrayList<>();
        }

        // The added spaces let a name at the very start or end of the text satisfy the
        // space-delimited pattern.
        text = " "+text+" ";
        String whereClause = "SELECT country_name FROM countries WHERE ? LIKE '% ' || LOWER(country_name) || ' %'";
        String[] args = { text.toLowerCase() };

        List<String> countries = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return new ArrayList<>();
        }

        Cursor cursor = db.rawQuery(whereClause, args);
        if (cursor == null) {
            return new ArrayList<>();
        }

        while (cursor.moveToNext()) {
            try {
                // Decodes the name blob as UTF-8 and lowercases it, so results are in the same
                // case as the text they were matched against.
                countries.add(new String(cursor.getBlob(0), "UTF-8").toLowerCase());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        cursor.close();

        return countries;
    }

    /**
     * Uses plain substring checks with no database. The text is not lowercased here, so matching
     * is case-sensitive and only lowercase mentions are found. Codes are added in check order,
     * Canadian provinces first and then US states, and each code at most once.
     */
    public List<String> detectStatesInText(String text) {
        if (text.isEmpty()) {
            return new ArrayList<>();
        }

        // Padding lets a name at either end of the text match its space-bounded pattern, the same
        // as in the other detectors.
        text = " "+text+" ";
        List<String> result = new ArrayList<>();

        // Canada
        if (text.contains(" alberta ")) {
            result.add("AB");
        }
        if (text.contains(" british columbia ")) {
            result.add("BC");
        }
        if (text.contains(" manitoba ")) {
            result.add("MB");
        }
        if (text.contains(" new brunswick ")) {
            result.add("NB");
        }
        if (text.contains(" newfoundland and labrador ")) {
            result.add("NL");
        }
        if (text.contains(" nova scotia ")) {
            result.add("NS");
        }
        if (text.contains(" ontario ")) {
            result.add("ON");
        }
        if (text.contains(" prince edward island ")) {
            result.add("PE");
        }
        if (text.contains(" quebec ")) {
            result.add("QC");
        }
        if (text.contains(" saskatchewan ")) {
            result.add("SK");
        }
        if (text.contains(" yukon ")) {
            result.add("YT");
        }
        if (text.contains(" northwest territories ")) {
            result.add("NT");
        }
        if (text.contains(" nunavut ")) {
            result.add("NU");
        }

        // US
        if (text.contains(" alabama ")) {
            result.add("AL");
        }
        if (text.contains(" alaska ")) {
            result.add("AK");
        }
        if (text.contains(" arizona ")) {
            result.add("AZ");
        }
        if (text.contains(" arkansas ")) {
            result.add("AR");
        }
        if (text.contains(" california ")) {
            result.add("CA");
        }
        if (text.contains(" colorado ")) {
            result.add("CO");
        }
        if (text.contains(" connecticut ")) {
            result.add("CT");
        }
        if (text.contains(" delaware ")) {
            result.add("DE");
        }
        if (text.contains(" district of columbia ")) {
            result.add("DC");
        }
        if (text.contains(" florida ")) {
            result.add("FL");
        }
        if (text.contains(" georgia ")) {
            result.add("GA");
        }
        if (text.contains(" hawaii ")) {
            result.add("HI");
        }
        if (text.contains(" idaho ")) {
            result.add("ID");
        }
        if (text.contains(" illinois ")) {
            result.add("IL");
        }
        if (text.contains(" indiana ")) {
            result.add("IN");
        }
        if (text.contains(" iowa ")) {
            result.add("IA");
        }
        if (text.contains(" kansas ")) {
            result.add("KS");
        }
        if (text.contains(" kentucky ")) {
            result.add("KY");
        }
        if (text.contains(" louisiana ")) {
            result.add("LA");
        }
        if (text.contains(" maine ")) {
            result.add("ME");
        }
        if (text.contains(" maryland ")) {
            result.add("MD");
        }
        if (text.contains(" massachusetts ")) {
            result.add("MA");
        }
        if (text.contains(" michigan ")) {
            result.add("MI");
        }
        if (text.contains(" minnesota ")) {
            result.add("MN");
        }
        if (text.contains(" mississippi ")) {
            result.add("MS");
        }
        if (text.contains(" missouri ")) {
            result.add("MO");
        }
        if (text.contains(" montana ")) {
            result.add("MT");
        }
        if (text.contains(" nebraska ")) {
            result.add("NE");
        }
        if (text.contains(" nevada ")) {
            result.add("NV");
        }
        if (text.contains(" new hampshire ")) {
            result.add("NH");
        }
        if (text.contains(" new jersey ")) {
            result.add("NJ");
        }
        if (text.contains(" new mexico ")) {
            result.add("NM");
        }
        if (text.contains(" new york ")) {
            result.add("NY");
        }
        if (text.contains(" north carolina ")) {
            result.add("NC");
        }
        if (text.contains(" north dakota ")) {
            result.add("ND");
        }
        if (text.contains(" ohio ")) {
            result.add("OH");
        }
        if (text.contains(" oklahoma ")) {
            result.add("OK");
        }
        if (text.contains(" oregon ")) {
            result.add("OR");
        }
        if (text.contains(" pennsylvania ")) {
            result.add("PA");
        }
        if (text.contains(" rhode island ")) {
            result.add("RI");
        }
        if (text.contains(" south carolina ")) {
            result.add("SC");
        }
        if (text.contains(" south dakota ")) {
            result.add("SD");
        }
        if (text.contains(" tennessee ")) {
            result.add("TN");
        }
        if (text.contains(" texas ")) {
            result.add("TX");
        }
        if (text.contains(" utah ")) {
            result.add("UT");
        }
        if (text.contains(" vermont ")) {
            result.add("VT");
        }
        // Removes every " west virginia " first so that West Virginia alone does not also yield
        // VA. For example, " virginia and west virginia " becomes " virginia and ", which still
        // gives VA, while the check further down still gives WV from the unmodified text.
        if (text.replace(" west virginia ", " ").contains(" virginia ")) {
            result.add("VA");
        }
        if (text.contains(" washington ")) {
            result.add("WA");
        }
        if (text.contains(" west virginia ")) {
            result.add("WV");
        }
        if (text.contains(" wisconsin ")) {
            result.add("WI");
        }
        if (text.contains(" wyoming ")) {
            result.add("WY");
        }

        return result;
    }

    /**
     * Works like detectCountriesInText but against the cities table. One entry is added per
     * matching row, so a name held by several rows appears that many times.
     */
    public List<String> detectCitiesInText(String text) {
        if (text.isEmpty()) {
            return new ArrayList<>();
        }

        text = " "+text+" ";
        String whereClause = "SELECT name FROM cities WHERE ? LIKE '% ' || LOWER(name) || ' %'";
        String[] args = { text.toLowerCase() };

        List<String> cities = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return new ArrayList<>();
        }

        Cursor cursor = db.rawQuery(whereClause, args);
        if (cursor == null) {
            return new ArrayList<>();
        }

        while (cursor.moveToNext()) {
            try {
                cities.add(new String(cursor.getBlob(0), "UTF-8").toLowerCase());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        cursor.close();

        return cities;
    }

    /**
     * Get a location and info for a city using its identifier.
     * @param identifier The city's id in the database.
     * @return A GeocodeLocation, or null if no city has that id.
     */
    public GeocodeLocation locationForCity(int identifier) {
        // The id is passed as a bound string argument rather than formatted into the SQL.
        String[] args = { Integer.toString(identifier) };

        String querySQL = "SELECT cities.name, countries.country_name, cities.admin1, " +
                          "cities.continent_id, cities.country_id, cities.id, cities.latitude, " +
                          "cities.longitude, continents.continent " +
                          "FROM cities " +
                          "JOIN countries ON cities.country_id = countries.id " +
                          "JOIN continents ON cities.continent_id = continents.id " +
                          "WHERE cities.id = ?";

        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return null;
        }

        Cursor cursor = db.rawQuery(querySQL, args);
        if (cursor == null) {
            return null;
        }

        GeocodeLocation location = null;
        // Only the first row is used. An unknown id leaves the cursor empty, and the method
        // returns null.
        if (cursor.moveToFirst()) {
            location = locationFromRow(cursor);
        }

        cursor.close();

        return location;
    }

    /**
     * Reads columns by position, following the SELECT order shared by both queries: 0 city, 1
     * country, 2 admin1, 3 continent id, 4 country id, 5 city id and 8 continent. Columns 6 and 7
     * (coordinates) are not copied. The name blobs are turned into strings with the platform
     * default charset.
     */
    protected GeocodeLocation locationFromRow(Cursor cursor) {
        GeocodeLocation location = new GeocodeLocation();
        location.setCity(new String(cursor.getBlob(0)));
        location.setCountry(new String(cursor.getBlob(1)));
        location.setContinent(new String(cursor.getBlob(8)));
        location.setAdmin1code(cursor.getString(2));
        location.setContinentId(cursor.getInt(3));
        location.setCountryId(cursor.getInt(4));
        location.setCityId(cursor.getInt(5));
        return location;
    }

    /**
     * Place a listener on the lifecycle event manager that closes the database on Finalize events.
     */
    public static void registerLifecycleListener() {
        // Each call adds another listener, so calling this twice closes the database twice on
        // Finalize.
        LifecycleEventManager.getInstance().addListener(new ReverseGeocoderLifecycleListener());
    }

    public static ReverseGeocoder getInstance() {
        return singleton.getInstance();
    }

    /**
     * Reacts only to Finalize by closing the shared instance's database. A later query reopens it
     * lazily through getDatabase.
     */
    protected static class ReverseGeocoderLifecycleListener implements LifecycleListener {
        @Override
        public void lifecycleEvent(LifecycleEvent event) {
            switch (event) {
                case Finalize:
                    ReverseGeocoder.getInstance().closeDatabase();
                    break;
            }
        }

        @Override
        public void lifecycleEventCompleted(LifecycleEvent event) {}
    }

    /**
     * MAP_DIMENSION is 2^10 = 1024 cells per axis. MAX_DISTANCE_ON_EARTH serves as the starting
     * minimum in the nearest-city search.
     */
    protected static class HilbertHelper {
        protected static final double EARTH_RADIUS = 6378; // in km
        protected static final int DATABASE_LEVEL = 10;
        protected static final double MAX_DISTANCE_ON_EARTH = 21000;
        protected static final int MAP_DIMENSION = (int) Math.pow(2, DATABASE_LEVEL);

        /**
         * Great-circle distance between two points, in km.
         * @param lat1 Latitude of the first point in degrees.
         * @param lon1 Longitude of the first point in degrees.
         * @param lat2 Latitude of the second point in degrees.
         * @param lon2 Longitude of the second point in degrees.
         * @return The distance in km.
         */
        public static double sphericalDistance(double lat1, double lon1, double lat2, double lon2) {
            // Converts the degree inputs to radians for the trigonometric calls.
            double pi = 3.14159265358979323846;
            double f1 = lat1 / 180.0 * pi;
            double f2 = lat2 / 180.0 * pi;
            double l1 = lon1 / 180.0 * pi;
            double l2 = lon2 / 180.0 * pi;

            double cosf1 = cos(f1);
            double cosf2 = cos(f2);
            double cosl1 = cos(l1);
            double cosl2 = cos(l2);
            double sf1 = sin(f1);
            double sl1 = sin(l1);
            double sf2 = sin(f2);
            double sl2 = sin(l2);

            // Applies the spherical law of cosines: cos f1 cos f2 (cos l1 cos l2 + sin l1 sin l2)
            // + sin f1 sin f2 equals cos f1 cos f2 cos(l1 - l2) + sin f1 sin f2. For example, from
            // (0, 0) to (0, 90) the sum is 0, acos gives pi/2, and the distance is about 10019 km.
            return EARTH_RADIUS * acos(cosf1 * cosl1 * cosf2 * cosl2 + cosf1 * sl1 * cosf2 * sl2 + sf1 * sf2);
        }

        /**
         * The int cast truncates toward zero. For example, 179.9 gives 1024 * 359.9 / 360 =
         * 1023.7, which becomes cell 1023.
         */
        public static int sectorFromCoordinate(double coordinate) {
            return (int)(MAP_DIMENSION * (coordinate + 180) / 360);
        }

        /**
         * Walks the bits from level DATABASE_LEVEL down to 0, appending one base-4 digit per
         * level. The quadrant (0,0) gives 0, (0,1) gives 1, (1,1) gives 2 and (1,0) gives 3. When
         * dy is 0, the coordinates are swapped, and first inverted if dx is 1, so the next level
         * is read in the curve's orientation. Inverting with ~ is enough because only the low bits
         * are read through & 1. Example: row 0, column 1 swaps ten times at levels 10 to 1, ends
         * back at (0, 1), and the last digit makes the result 1.
         */
        public static int hilbertDistanceForRow(int row, int column) {
            int distance = 0;
            for (int level = DATABASE_LEVEL; level >= 0; level--) {
                int dx = (row >> level) & 1;
                int dy = (column >> level) & 1;

                if (dy == 0) {
                    if (dx == 1) {
                        row = ~row;
                        column = ~column;
                    }
                    int t = row;
                    row = column;
                    column = t;
                }
                distance = distance * 4 + 2 * dx + (dx ^ dy);
            }

            return distance;
        }
    }

    protected static class ReverseGeocoderOpenHelper extends SQLiteOpenHelper {
        protected static final int DATABASE_VERSION = 1;
        protected static final String DATABASE_FILENAME = "geodata.sqlite";

        private static final String PRAGMA_ENCODING = "PRAGMA encoding = \"UTF-8\"";
        protected Context context;

        /**
         * The check and copy must finish here, before getDatabase calls getWritableDatabase on
         * this path. Because || short-circuits, databaseValid runs only when the file already
         * exists, so its openOrCreateDatabase call does not leave an empty file behind.
         */
        public ReverseGeocoderOpenHelper(Context context) {
            super(context, getDatabaseFileName(context), null, DATABASE_VERSION);

            this.context = context;

            if (!databaseExists() || !databaseValid()) {
                copyDatabaseToDataFolder();
            }
        }

        protected static String getDatabaseFileName(Context context) {
            // Builds an absolute path in the app's data directory, with a package-style prefix in
            // front of the asset's file name.
            return context.getApplicationInfo().dataDir+"/com.ixtevio.kwiltkit.geocode."+DATABASE_FILENAME;
        }

        protected static File getDatabaseFile(Context context) {
            return new File(getDatabaseFileName(context));
        }

        protected boolean databaseExists() {
            return getDatabaseFile(context).exists();
        }

        /**
         * Treats the file as usable only if it opens, reports DATABASE_VERSION, and has a cities
         * table with at least one row. Any SQLiteException, such as a missing table, makes the
         * result false. Both the cursor and the connection are closed in finally.
         */
        protected boolean databaseValid() {
            SQLiteDatabase db = null;
            boolean valid = false;
            Cursor cursor = null;
            try {
                db = context.openOrCreateDatabase(getDatabaseFileName(context), 0, null);

                // A file whose user version is not 1 fails the check and gets recopied. This
                // includes a fresh database, whose version is 0.
                valid = db.getVersion() == DATABASE_VERSION;
                if (valid) {
                    // This is a sanity check to validate the city table has rows in it
                    cursor = db.rawQuery("SELECT COUNT(*) FROM cities", null);
                    valid = cursor.moveToFirst() && cursor.getInt(0) != 0;
                }
            } catch (SQLiteException e) {
                // Database can't be read
                valid = false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                if (db != null) {
                    db.close();
                }
            }

            return valid;
        }

        /**
         * Streams the bundled asset over the target file and returns true on success; the finally
         * block still closes both streams after that return. FileNotFoundException is caught ahead
         * of IOException because it is a subclass, and that branch only prints the trace. Any
         * other IOException is logged and the partly written file is deleted.
         */
        protected boolean copyDatabaseToDataFolder() {
            InputStream inputStream = null;
            OutputStream outputStream = null;

            File databaseFile = getDatabaseFile(context);

            try {
                inputStream = context.getAssets().open(DATABASE_FILENAME);
                outputStream = new FileOutputStream(databaseFile);

                byte[] buffer = new byte[4096];
                int length;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }

                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("ReverseGeocoder", "Failed to copy database file to application folder: "+DATABASE_FILENAME);
                e.printStackTrace();
                databaseFile.delete();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // Do nothing
                    }
                }

                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        // Do nothing
                    }
                }
            }

            return false;
        }

        /**
         * Nothing is built here; the tables and rows come only from the copied asset file.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        /**
         * Left empty; the version is checked in databaseValid, and a mismatching file is recopied.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            super.onConfigure(db);
            db.rawQuery(PRAGMA_ENCODING, null).close();
        }
    }
}
