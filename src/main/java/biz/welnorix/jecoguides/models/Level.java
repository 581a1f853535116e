/*
 * Holds one level of a guide, filled from a JSON object by fillFromJSON. The level id, package id,
 * parent id and name are required keys and throw JSONException when missing. A marker path and URL
 * are then built from the icon number. Guide creates one Level for each element of its Livelli
 * array.
 */
package biz.welnorix.jecoguides.models;

import biz.welnorix.jecoguides.SystemStrings;

import it.app3.android.ut.adapter.AbstractModel;

import org.json.JSONException;
import org.json.JSONObject;

public class Level extends AbstractModel {
    private static final long serialVersionUID = 7994706674658273882L;

    private int id;
    private int idGuide;
    private int idParent;
    private String markerUrl;
    private String markerPath;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdGuide() {
        return idGuide;
    }

    public void setIdGuide(int idGuide) {
        this.idGuide = idGuide;
    }

    public int getIdParent() {
        return idParent;
    }

    public void setIdParent(int idParent) {
        this.idParent = idParent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public String getMarkerUrl() {
        return markerUrl;
    }

    /**
     * Null until fillFromJSON runs, since no setter exists for the marker fields.
     */
    public String getMarkerPath() {
        return markerPath;
    }
    
    @Override
    public String toString() {
        return "Level [id=" + id + ", idGuide=" + idGuide + ", idParent=" + idParent + ", name="
                + name + ", markerUrl=" + markerUrl + ", markerPath=" + markerPath + "]";
    }

    public void fillFromJSON(JSONObject jsonObject) throws JSONException {

        this.id = jsonObject.getInt("IDLivello");

        this.idGuide = jsonObject.getInt("IDPacchetto");

        this.idParent = jsonObject.getInt("IDPadre");

        this.name = jsonObject.getString("Livello");
        
        int markerNumber = jsonObject.optInt("IconaMarker", 0);
        // Unlike JecoPoint, the marker is always built, so a missing IconaMarker gives /m0000.png
        // and 42 gives /m0042.png.
        this.markerPath = "/m" + String.format("%04d", markerNumber) + ".png";
        this.markerUrl = SystemStrings.API_SCHEME + "://www.travelguides.example//Server/Img/Marker/And" + this.markerPath;

    }
}
