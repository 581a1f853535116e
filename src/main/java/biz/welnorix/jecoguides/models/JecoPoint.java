/*
 * Represents a map item, which is a point, route or area told apart by type. It is filled from a
 * JSON object by fillFromJSON or built directly through the full constructor. fillFromJSON reads
 * the coordinates and text and derives a marker path and URL from an icon number. It also turns an
 * RRGGBBAA colour string into stroke and fill colours, falling back by type, and builds nested
 * Extra and Route lists. getLocation and the E6 getters give the coordinates in other forms;
 * JecoPointComparator uses getLocation to order points by distance.
 */
package biz.welnorix.jecoguides.models;

import android.graphics.Color;
import android.location.Location;

import biz.welnorix.jecoguides.SystemStrings;

import it.app3.android.log.Log;
import it.app3.android.ut.adapter.AbstractModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JecoPoint extends AbstractModel {
    private static final long serialVersionUID = 5854422586239724109L;

    /**
     * Used both as the log tag and as the provider name of each Location from getLocation.
     */
    protected static final String TAG = "JecoPoint";

    /**
     * Values of type; fillFromJSON uses TYPE_POINT when Tipo is missing, and only TYPE_AREA and
     * TYPE_ROUTE get fallback colours.
     */
    public static final int TYPE_POINT = 0;
    public static final int TYPE_ROUTE = 1;
    public static final int TYPE_AREA = 2;

    private int id;
    private String title;
    private String summary;
    private String content;
    private String markerUrl;
    /**
     * Set only by fillFromJSON when IconaMarker is not zero; the constructor takes no marker path,
     * so it stays null there.
     */
    private String markerPath;
    private double latitude;
    private double longitude;
    private int idLevel;
    private int type;
    private int altitude;
    private int maxDistance;
    private int zoom;
    private int cover;
    /**
     * Raw Colore string; strokeColor and fillColor are derived from it in fillFromJSON.
     */
    private String colorStr;
    private int strokeColor;
    private int fillColor;
    private boolean hidden;
    /**
     * Starts true, so a point is clustered unless the JSON or a setter says otherwise.
     */
    private boolean clusterizable = true;

    private ArrayList<Extra> extras;
    private ArrayList<Route> routes;

    public JecoPoint() {
    }

    public JecoPoint(int id, String title, String summary, String content, String markerUrl,
            double latitude, double longitude, int idLevel, int type, int altitude,
            int maxDistance, int zoom, int cover, String colorStr, int strokeColor, int fillColor,
            boolean hidden, boolean clusterizable, ArrayList<Extra> extras, ArrayList<Route> routes) {
        super();
        this.id = id;
        this.title = title;
        this.summary = summary;
        this.content = content;
        this.markerUrl = markerUrl;
        this.latitude = latitude;
        this.longitude = longitude;
        this.idLevel = idLevel;
        this.type = type;
        this.altitude = altitude;
        this.maxDistance = maxDistance;
        this.zoom = zoom;
        this.cover = cover;
        this.colorStr = colorStr;
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
        this.hidden = hidden;
        this.clusterizable = clusterizable;
        this.extras = extras;
        this.routes = routes;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Truncates toward zero, e.g. 45.1234567 gives 45123456 and -7.5 gives -7500000.
     */
    public int getLatitudeE6() {
        return (int) (latitude * 1E6);
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getLongitudeE6() {
        return (int) (longitude * 1E6);
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getIdLevel() {
        return idLevel;
    }

    public void setIdLevel(int idLevel) {
        this.idLevel = idLevel;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getAltitude() {
        return altitude;
    }

    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }

    public int getMaxDistance() {
        return maxDistance;
    }

    public void setMaxDistance(int maxDistance) {
        this.maxDistance = maxDistance;
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public int getCover() {
        return cover;
    }

    public void setCover(int cover) {
        this.cover = cover;
    }

    public ArrayList<Extra> getExtras() {
        return extras;
    }

    public void setExtras(ArrayList<Extra> extras) {
        this.extras = extras;
    }

    public ArrayList<Route> getRoutes() {
        return routes;
    }

    public void setRoutes(ArrayList<Route> routes) {
        this.routes = routes;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getMarkerUrl() {
        return markerUrl;
    }
    
    public void setMarkerUrl(String markerUrl) {
        this.markerUrl = markerUrl;
    }
    
    public boolean isClusterizable() {
        return clusterizable;
    }
    
    public void setClusterizable(boolean clusterizable) {
        this.clusterizable = clusterizable;
    }
    
    public String getMarkerPath() {
        return markerPath;
    }

    /**
     * Builds a new Location on each call with only latitude and longitude set; altitude is not
     * copied.
     */
    public Location getLocation() {
        Location pos = new Location(TAG);
        pos.setLatitude(this.latitude);
        pos.setLongitude(this.longitude);

        return pos;
    }

    @Override
    public String toString() {
        return "JecoPoint [id=" + id + ", title=" + title + ", summary=" + summary + ", content="
                + content + ", markerUrl=" + markerUrl + ", markerPath=" + markerPath
                + ", latitude=" + latitude + ", longitude=" + longitude + ", idLevel=" + idLevel
                + ", type=" + type + ", altitude=" + altitude + ", maxDistance=" + maxDistance
                + ", zoom=" + zoom + ", cover=" + cover + ", colorStr=" + colorStr
                + ", strokeColor=" + strokeColor + ", fillColor=" + fillColor + ", hidden=" + hidden
                + ", clusterizable=" + clusterizable + ", extras=" + extras + ", routes=" + routes
                + "]";
    }

    public void fillFromJSON(JSONObject jsonObject) throws JSONException {
        // Logs the whole raw object at debug level for every point parsed.
        Log.d(TAG, "point downloaded: " + jsonObject.toString());
        // IDPunto, Titolo, Sommario, Contenuto, Latitudine and Longitudine are required and throw
        // when missing; the keys after them fall back to defaults through opt methods.
        this.id = jsonObject.getInt("IDPunto");
        this.title = jsonObject.getString("Titolo");
        this.summary = jsonObject.getString("Sommario");
        this.content = jsonObject.getString("Contenuto");
        this.latitude = jsonObject.getDouble("Latitudine");
        this.longitude = jsonObject.getDouble("Longitudine");

        this.cover = jsonObject.optInt("Cover");

        // type must be read before the colour block, whose fallback branch depends on it.
        this.type = jsonObject.optInt("Tipo", 0);

        this.idLevel = jsonObject.optInt("IDLivello", 0);

        this.altitude = jsonObject.optInt("Altitudine", 0);

        this.maxDistance = jsonObject.optInt("DistanzaMax", 0);

        this.zoom = jsonObject.optInt("Zoom", 0);

        this.hidden = jsonObject.optBoolean("Nascosto");

        // A missing InCluster keeps the point clusterable, matching the field's starting value.
        this.clusterizable = jsonObject.optBoolean("InCluster", true);
        
        int markerNumber = jsonObject.optInt("IconaMarker", 0);
        // An icon of 0 or a missing IconaMarker leaves markerPath and markerUrl unchanged, which
        // is null on a fresh object; e.g. 7 gives the path /m0007.png, which is then appended to
        // the marker base address.
        if (markerNumber != 0) {
            this.markerPath = "/m" + String.format("%04d", markerNumber) + ".png";
            this.markerUrl = SystemStrings.API_SCHEME
                    + "://www.travelguides.example//Server/Img/Marker/And" + this.markerPath;
        }

        // color is given as RRGGBBAA hex; fall back to defaults by type
        this.colorStr = jsonObject.optString("Colore", "");
        int red, green, blue, alpha;
        try {
            // Integer.decode with a # prefix reads each two-character pair as hex, e.g. "FF" gives
            // 255.
            red = Integer.decode("#" + this.colorStr.substring(0, 2));
            green = Integer.decode("#" + this.colorStr.substring(2, 4));
            blue = Integer.decode("#" + this.colorStr.substring(4, 6));
            alpha = Integer.decode("#" + this.colorStr.substring(6, 8));
            // E.g. Colore FF000080 gives red 255, green 0, blue 0 and alpha 128 for the stroke.
            this.strokeColor = Color.argb(alpha, red, green, blue);
            // The fill keeps the same hue with alpha scaled by 0.3 and truncated: alpha 128 gives
            // 38 and 255 gives 76.
            this.fillColor = Color.argb((int) (alpha * 0.300), red, green, blue);
        } catch (Exception e) {
            // Reached when Colore is empty or missing, shorter than 8 characters or not hex.
            // Points of TYPE_POINT keep their previous colours (0 on a fresh object), and routes
            // get only a stroke colour.
            if (this.type == JecoPoint.TYPE_AREA) {
                this.strokeColor = Color.rgb(0, 29, 161);
                this.fillColor = Color.argb(60, 39, 101, 201);
            } else if (this.type == JecoPoint.TYPE_ROUTE) {
                this.strokeColor = Color.argb(255, 255, 0, 0);
            }
        }

        // Aggiunte
        this.extras = new ArrayList<Extra>();
        // A missing or non-array Aggiunte makes extras null, not empty.
        JSONArray jsonExtras = jsonObject.optJSONArray("Aggiunte");
        if (jsonExtras == null) {
            extras = null;
        } else {
            extras = new ArrayList<Extra>();
            Extra localExtra;
            for (int i = 0; i < jsonExtras.length(); i++) {
                localExtra = new Extra();
                // Each element must be an object, or getJSONObject throws and ends the parse.
                localExtra.fillFromJSON(jsonExtras.getJSONObject(i));
                extras.add(localExtra);
            }
        }

        // Tracciati
        this.routes = new ArrayList<Route>();
        // Same rule for Tracciati: routes is null when the array is missing.
        JSONArray jsonRoutes = jsonObject.optJSONArray("Tracciati");
        if (jsonRoutes == null) {
            routes = null;
        } else {
            routes = new ArrayList<Route>();
            Route localRoute;
            for (int i = 0; i < jsonRoutes.length(); i++) {
                localRoute = new Route();
                localRoute.fillFromJSON(jsonRoutes.getJSONObject(i));
                routes.add(localRoute);
            }
        }
    }
}
