/*
 * Holds one guide parsed from a server JSON object, with its organization, language, central
 * point, levels and points. Callers create an empty Guide and call fillFromJSON, after which the
 * getters expose the parsed values. The fields with an m prefix have no setters and are set only
 * there. Top-level keys fill the descriptive text, counts and nested Organization, JecoPoint and
 * Language objects. The nested Pacchetto object supplies the ids, language codes, web address,
 * dates, levels and points, and each sub-object is handed to its own model's fillFromJSON.
 */
package biz.welnorix.jecoguides.models;

import it.app3.android.ut.adapter.AbstractModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Guide extends AbstractModel {
    private static final long serialVersionUID = 1072227609240712861L;
    private int id;
    private int idSnapshot;
    private boolean preview;
    private int idOrganization;
    private Date publicationDate;
    private Date modifyDate;
    /**
     * Filled from PuntoCentrale and kept apart from points.
     */
    private JecoPoint centralPoint;
    private String webUrl;
    private String language;
    /**
     * Null when Pacchetto has no Livelli array, empty when the array is empty.
     */
    private List<Level> levels;
    /**
     * Never holds the point whose id equals mCentralPointId; null when Pacchetto has no Punti
     * array.
     */
    private List<JecoPoint> points;
    private Date mCreationDate = null;
    private String mTitle = null;
    private String mSummary = null;
    private String mContents = null;
    private int mCover = 0;
    /**
     * Taken as sent in NumPunti, not counted from points.
     */
    private int mPointsNumber = 0;
    private String mChangelog = null;
    /**
     * Parsed Language object; the separate language field holds the code string from Pacchetto.
     */
    private Language mLanguage = null;
    private Organization mOrganization = null;
    /**
     * Read from Pacchetto and used to drop the central point from points.
     */
    private int mCentralPointId;
    private int mPriceId;
    private String mDefaultLanguage;
    private String mOrganizationName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIdSnapshot(int idSnapshot) {
        this.idSnapshot = idSnapshot;
    }

    public int getIdSnapshot() {
        return idSnapshot;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public int getIdOrganization() {
        return idOrganization;
    }

    public void setIdOrganization(int idOrganization) {
        this.idOrganization = idOrganization;
    }

    public Date getPublicationDate() {
        return publicationDate;
    }

    public void setPublicationDate(Date publicationDate) {
        this.publicationDate = publicationDate;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public JecoPoint getCentralPoint() {
        return centralPoint;
    }

    public void setCentralPoint(JecoPoint centralPoint) {
        this.centralPoint = centralPoint;
    }

    public List<Level> getLevels() {
        return levels;
    }

    public void setLevels(List<Level> levels) {
        this.levels = levels;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String lang) {
        this.language = lang;
    }

    public List<JecoPoint> getPoints() {
        return points;
    }

    public void setPoints(List<JecoPoint> points) {
        this.points = points;
    }

    /**
     * @return the mCreationDate
     */
    public Date getCreationDate() {
        return mCreationDate;
    }

    /**
     * @return the mTitle
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @return the mSummary
     */
    public String getSummary() {
        return mSummary;
    }

    /**
     * @return the mContents
     */
    public String getContents() {
        return mContents;
    }

    /**
     * @return the mCover
     */
    public int getCover() {
        return mCover;
    }

    /**
     * @return the mPointsNumber
     */
    public int getPointsNumber() {
        return mPointsNumber;
    }

    /**
     * @return the mChangelog
     */
    public String getChangelog() {
        return mChangelog;
    }

    /**
     * @return the mOrganization
     */
    public Organization getOrganization() {
        return mOrganization;
    }

    /**
     * @return the mCentralPointId
     */
    public int getCentralPointId() {
        return mCentralPointId;
    }

    /**
     * @return the mPriceId
     */
    public int getPriceId() {
        return mPriceId;
    }

    /**
     * @return the mDefaultLanguage
     */
    public String getDefaultLanguage() {
        return mDefaultLanguage;
    }

    /**
     * @return the mOrganizationName
     */
    public String getOrganizationName() {
        return mOrganizationName;
    }
    
    /**
     * Returns null when the JSON had no Language object; getLanguage returns the code string
     * instead.
     */
    public Language getLanguageObject() {
        return mLanguage;
    }

    /**
     * Required keys are read with get methods that throw JSONException when a key is missing,
     * leaving the object partly filled with whatever was assigned before the failing key.
     */
    public void fillFromJSON(JSONObject jsonObject) throws JSONException {
        // The Z letter expects a numeric offset such as +0100; a string that does not fit makes
        // parse throw, and the catches below turn that into a null date.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
                Locale.getDefault());

        // Ente
        if (!jsonObject.isNull("Ente")) {
            // Built only when Ente is present and not null; otherwise mOrganization keeps its
            // previous value, which is null on a fresh Guide.
            mOrganization = new Organization();
            mOrganization.fillFromJSON(jsonObject.getJSONObject("Ente"));
        }

        // NumPunti
        mPointsNumber = jsonObject.getInt("NumPunti");

        // ChangeLog
        mChangelog = jsonObject.getString("ChangeLog");

        // DataCreazione
        try {
            // The catch takes any exception, so both a missing key and a bad format give null
            // instead of stopping the parse.
            mCreationDate = dateFormat.parse(jsonObject.getString("DataCreazione"));
        } catch (Exception e) {
            mCreationDate = null;
        }

        // Titolo
        mTitle = jsonObject.getString("Titolo");

        // Sommario
        mSummary = jsonObject.getString("Sommario");

        // Contenuto
        mContents = jsonObject.getString("Contenuto");

        // Cover
        mCover = jsonObject.getInt("Cover");

        // PuntoCentrale
        centralPoint = new JecoPoint();
        // PuntoCentrale is required: getJSONObject throws when it is absent or null.
        centralPoint.fillFromJSON(jsonObject.getJSONObject("PuntoCentrale"));

        // Language
        if (!jsonObject.isNull("Language")) {
            // Same rule as Ente: created only when Language is present and not null.
            mLanguage = new Language();
            mLanguage.fillFromJSON(jsonObject.getJSONObject("Language"));
        }

        // IDVersione
        idSnapshot = jsonObject.getInt("IDVersione");

        // Preview is required; org.json getBoolean also accepts the strings "true" and "false".
        preview = jsonObject.getBoolean("Preview");

        // Pacchetto is required; every remaining field comes from this nested object.
        JSONObject pack = jsonObject.getJSONObject("Pacchetto");

        // The guide's id is the package id, not a top-level key.
        id = pack.getInt("IDPacchetto");

        // IDEnte
        idOrganization = pack.getInt("IDEnte");

        // IDPuntoCentrale
        mCentralPointId = pack.getInt("IDPuntoCentrale");

        // IDPrezzo
        mPriceId = pack.getInt("IDPrezzo");

        // Lingua
        language = pack.getString("Lingua");

        // LinguaDefault
        mDefaultLanguage = pack.getString("LinguaDefault");

        // NomeEnte
        mOrganizationName = pack.getString("NomeEnte");

        // WebURL
        webUrl = pack.optString("WebURL");

        // DataPubblicazione
        try {
            // Publication and modification dates come from Pacchetto and share the creation date's
            // format and null fallback.
            publicationDate = dateFormat.parse(pack.getString("DataPubblicazione"));
        } catch (Exception e) {
            publicationDate = null;
        }

        // DataModifica
        try {
            modifyDate = dateFormat.parse(pack.getString("DataModifica"));
        } catch (Exception e) {
            modifyDate = null;
        }

        levels = new ArrayList<Level>();
        // optJSONArray returns null when Livelli is missing or not an array, so levels becomes
        // null rather than empty and callers of getLevels must check for null.
        JSONArray jsonLevels = pack.optJSONArray("Livelli");
        if (jsonLevels == null) {
            levels = null;
        } else {
            levels = new ArrayList<Level>();
            Level localLevel;
            for (int i = 0; i < jsonLevels.length(); i++) {
                localLevel = new Level();
                // An element that is not an object makes getJSONObject throw, which ends the whole
                // parse.
                localLevel.fillFromJSON(jsonLevels.getJSONObject(i));
                levels.add(localLevel);
            }
        }

        // the central point is kept apart from the other points
        points = new ArrayList<JecoPoint>();
        // A missing Punti gives points null, while an empty array gives an empty list.
        JSONArray jsonPoints = pack.optJSONArray("Punti");
        if (jsonPoints == null) {
            points = null;
        } else {
            points = new ArrayList<JecoPoint>();
            JecoPoint localPoint;
            for (int i = 0; i < jsonPoints.length(); i++) {
                localPoint = new JecoPoint();
                localPoint.fillFromJSON(jsonPoints.getJSONObject(i));
                // mCentralPointId was read from Pacchetto before this loop, which the filter
                // depends on; e.g. with IDPuntoCentrale 12 and Punti ids 10, 12, 15, points ends
                // with 10 and 15.
                if (localPoint.getId() != mCentralPointId) {
                    points.add(localPoint);
                }
            }
        }
    }

    @Override
    public String toString() {
        // Prints the nested lists and full contents, so the output can be long.
        return "Guide [id=" + id + ", idSnapshot=" + idSnapshot
                + ", preview=" + preview + ", idOrganization="
                + idOrganization + ", publicationDate=" + publicationDate
                + ", modifyDate=" + modifyDate + ", centralPoint="
                + centralPoint + ", webUrl=" + webUrl + ", language="
                + language + ", levels=" + levels + ", points=" + points
                + ", mCreationDate=" + mCreationDate + ", mTitle=" + mTitle
                + ", mSummary=" + mSummary + ", mContents=" + mContents
                + ", mCover=" + mCover + ", mPointsNumber=" + mPointsNumber
                + ", mChangelog=" + mChangelog + ", mLanguage=" + mLanguage
                + ", mOrganization=" + mOrganization + ", mCentralPointId="
                + mCentralPointId + ", mPriceId=" + mPriceId
                + ", mDefaultLanguage=" + mDefaultLanguage
                + ", mOrganizationName=" + mOrganizationName + "]";
    }

}
