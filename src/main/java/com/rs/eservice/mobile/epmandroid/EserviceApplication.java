/*
 * Holds session state in memory on the Application object. This covers the signed-in user's JSON,
 * payslips and their SVG text by key, the ace map, string parameters, a JSON cache keyed by path,
 * language resources and pending notification data. A user counts as logged in exactly when the
 * user JSON is set. clearAll resets all of this except the notification data.
 */
package com.rs.eservice.mobile.epmandroid;

import android.app.Application;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EserviceApplication extends Application {

    private JsonNode me;
    private Map<String, JsonNode> payslips = new HashMap<String, JsonNode>();
    private Map<String, String> payslipsvgs = new HashMap<String, String>();
    private JsonNode aceMap;
    private Map<String, String> paramMap = new HashMap<String, String>();
    private Map<String, JsonNode> jsonCache = new HashMap<>();

    /**
     * Public and read directly by fragments for label text; clearAll replaces it with a new map
     * instead of clearing it.
     */
    public Map<String, String> langresources = new HashMap<String, String>();
    private JsonNode notificationData;
    public boolean photoDownloaded = false;
    public Map<String, JsonNode> getPayslips() {
        return payslips;
    }
    public void addPayslips(String k, JsonNode j){
        payslips.put(k, j);
    }
    public String getPayslipsvg(String k){
        return payslipsvgs.get(k);
    }
    public void addPayslipsvgs(String k, String s){
        payslipsvgs.put(k, s);
    }

    public void setMe(JsonNode node){
        me = node;
    }
    public JsonNode getMe() {
        return me;
    }

    public JsonNode getAceMap() {
        return aceMap;
    }

    public void setAceMap(JsonNode aceMap) {
        this.aceMap = aceMap;
    }

    public String getParam(String k){
        return paramMap.get(k);
    }
    public void setParam(String key, String value){
        paramMap.put(key, value);
    }

    //For caching JSON data by key
    public JsonNode getJsonCache(String path) {
        return jsonCache.get(path);
    }
    public void putJsonCache(String path, JsonNode data) {
        jsonCache.put(path, data);
    }

    public JsonNode getNotificationData() {
        return notificationData;
    }

    public void setNotificationData(JsonNode notificationData) {
        this.notificationData = notificationData;
    }

    public boolean isLoggedIn(){
        return (me != null);
    }

    /**
     * Falls back to "en" when no user is set, or when displayLanguage is absent or JSON null.
     * Otherwise it returns the text, which is null if the value is not a JSON string.
     */
    public String getLocaleString () {
        if (me == null || me.path("displayLanguage").isMissingNode() || me.path("displayLanguage").isNull()){
            return "en"; //default display language: not logged in or no language set
        } else {
            return me.path("displayLanguage").textValue();
        }
    }

    /**
     * Uses the same test as getLocaleString and turns the language code into a Locale through
     * GeneralUtils.
     */
    public Locale getLocale (){
        if (me == null || me.path("displayLanguage").isMissingNode() || me.path("displayLanguage").isNull()){
            return new Locale("en"); //default display language: not logged in or no language set
        } else {
            return GeneralUtils.getLocale(getLocaleString());
        }
    }

    /**
     * Maps are swapped for new instances rather than emptied, so a map obtained earlier, for
     * example from getPayslips, keeps its old contents.
     */
    public void clearAll() {
        me = null;
        aceMap = null;
        payslips = new HashMap<String, JsonNode>();
        payslipsvgs = new HashMap<String, String>();
        paramMap = new HashMap<String, String>();
        langresources = new HashMap<String, String>();
        photoDownloaded = false;
        jsonCache = new HashMap<>();
    }
}
