/*
 * Loads an episode's JSON description from either packaged assets or the file system and turns its
 * first group into an EpisodeData. getInteractionMap picks the source through getJsonObject and
 * reads Duration. It then hands the group's Interactions array to parseInteractions and its
 * Markers array to parseMarkers, and each fills its own map. The interactions map holds one list
 * under a fixed key, which the three shouldShow methods scan to set display flags, so they must
 * run after parseInteractions. Failures along the way are logged and give a null result.
 */
package com.valsavia.sense.session.model.interaction;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InteractionParser {
    /**
     * Marks an assetsDir that is read through the asset manager; the prefix is stripped before the
     * path is opened.
     */
    private static final String ASSET_DIR_PREFIX = "asset:///";
    /**
     * The only key under which parseInteractions stores its list, and the key the shouldShow
     * methods look up.
     */
    private static final double INTERACTIONS_DOUBLE_KEY = -444;

    private InteractionParser() {}

    /**
     * Returns null when either argument is null or empty, when the JSON can't be loaded, or when a
     * required field is missing or has the wrong type. The required fields are Duration as an int
     * and Groups with at least one object holding Markers and Interactions arrays. Groups after
     * the first are ignored.
     */
    public static EpisodeData getInteractionMap(Context context, String episodeId, String assetsDir) {
        if (TextUtils.isEmpty(assetsDir) || TextUtils.isEmpty(episodeId)) { return null; }

        JSONObject jObject = getJsonObject(context, episodeId, assetsDir);
        if (jObject == null) { return null; }

        try {
            int durationMs = jObject.getInt("Duration");

            JSONObject jsonObject = jObject.getJSONArray("Groups").getJSONObject(0);
            JSONArray markersArray = jsonObject.getJSONArray("Markers");
            JSONArray interactionsArray = jsonObject.getJSONArray("Interactions");

            Map<Double, List<Interaction>> interactionsMap = new HashMap<>();
            parseInteractions(interactionsArray, interactionsMap);

            Map<Double, List<Interaction>> markersMap = new HashMap<>();
            parseMarkers(markersArray, markersMap);

            return new EpisodeData(durationMs, shouldShowOrb(interactionsMap), shouldShowPotato(interactionsMap),
                    shouldShowScrubber(interactionsMap), markersMap, interactionsMap);
        } catch (Exception e) {
            // Every exception is caught here, including the ClassCastException raised when an
            // array element isn't a JSON object, so malformed input reaches callers as null.
            Log.e("InteractionParser", "getInteractionMap exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Chooses the source by prefix only. assetsDir is joined to episodeId with no separator added,
     * so it needs its own trailing slash.
     */
    private static JSONObject getJsonObject(Context context, String episodeId, String assetsDir) {
        if (assetsDir.startsWith(ASSET_DIR_PREFIX)) {
            return getAssetJsonObject(context, episodeId, assetsDir);
        } else {
            // Otherwise assetsDir is treated as a plain file system directory
            return getFileJsonObject(episodeId, assetsDir);
        }
    }

    private static JSONObject getAssetJsonObject(Context context, String episodeId, String assetsDir) {
        try {
            assetsDir = assetsDir.substring(ASSET_DIR_PREFIX.length());
            InputStream is = context.getAssets().open(assetsDir + episodeId);
            // The buffer is sized from available(), filled by one read call, and then decoded as
            // UTF-8.
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);

            is.close();

            String json = new String(buffer, "UTF-8");
            return new JSONObject(json);
        } catch (Exception e) {
            Log.e("InteractionParser", "getAssetJsonObject() exception parsing " + episodeId + ": " + e.getMessage());
            return null;
        }
    }

    private static JSONObject getFileJsonObject(String episodeId, String assetsDir) {
        // Plain concatenation: "/data/ep/" plus "ep1.json" gives "/data/ep/ep1.json".
        File file = new File(assetsDir + episodeId);
        // A missing file is logged and yields null without any attempt to open it.
        if (file.exists()) {
            try {
                InputStream is = new FileInputStream(file);
                int size = is.available();

                byte[] buffer = new byte[size];
                is.read(buffer);

                is.close();

                String json = new String(buffer, "UTF-8");
                return new JSONObject(json);

            } catch (Exception e) {
                Log.e("InteractionParser", "getFileJsonObject() exception parsing "+ episodeId + ": " + e.getMessage());
                return null;
            }
        } else {
            Log.e("InteractionParser", "getFileJsonObject() File doesn't exist: " + assetsDir + episodeId);
            return null;
        }
    }

    /**
     * Keeps only entries whose Type is AddInteraction and whose Interaction names a known kind,
     * creating one object per entry in array order. SimpleOrbInteraction and OrbInteraction map to
     * the same class. The list is put under INTERACTIONS_DOUBLE_KEY even when nothing matched, and
     * the shouldShow methods rely on it being there.
     */
    private static void parseInteractions(JSONArray interactionsArray, Map<Double, List<Interaction>> interactionsMap) throws JSONException {
        List<Interaction> interactions = new ArrayList<>();

        for (int i = 0; i < interactionsArray.length(); i++) {
            JSONObject interactionObject = (JSONObject) interactionsArray.get(i);
            String type = interactionObject.optString("Type", "");
            if ("AddInteraction".equals(type)) {
                Interaction interaction;
                String interactionType = interactionObject.optString("Interaction", "");
                if ("SimpleParticleInteraction".equals(interactionType)) {
                    interaction = new DisplayParticlesInteraction();
                    interactions.add(interaction);
                } else if ("SimpleScrubberInteraction".equals(interactionType)) {
                    interaction = new DisplayScrubberInteraction();
                    interactions.add(interaction);
                } else if ("SimpleOrbInteraction".equals(interactionType)
                        || "OrbInteraction".equals(interactionType)) {
                    interaction = new DisplayOrbInteraction();
                    interactions.add(interaction);
                }
            }
        }

        interactionsMap.put(INTERACTIONS_DOUBLE_KEY, interactions);
    }

    /**
     * Groups ShowText, PlayAudio and EndEpisode markers by Time, which defaults to -1 when absent;
     * other types are skipped. ShowText and PlayAudio append to any list already at that time, so
     * two markers at 12.5 give one list of two in array order.
     */
    private static void parseMarkers(JSONArray markersArray, Map<Double, List<Interaction>> markersMap) throws JSONException {
        for (int i = 0; i < markersArray.length(); i++) {
            JSONObject markerObject = (JSONObject) markersArray.get(i);
            String type = markerObject.optString("Type", "");
            double time = markerObject.optDouble("Time", -1);
            String data = markerObject.optString("Data", "");
            if ("ShowText".equals(type)) {
                Interaction interaction = new DisplayTextInteraction();
                List<Interaction> interactions = markersMap.get(time);
                if (interactions == null) { interactions = new ArrayList<>(); }
                interactions.add(interaction);
                markersMap.put(time, interactions);

            } else if ("PlayAudio".equals(type)) {
                // optDouble without a fallback yields NaN when Duration is missing.
                double duration = markerObject.optDouble("Duration");
                Interaction interaction = new PlayAudioInteraction(data, duration);
                List<Interaction> interactions = markersMap.get(time);
                if (interactions == null) { interactions = new ArrayList<>(); }
                interactions.add(interaction);
                markersMap.put(time, interactions);

            } else if ("EndEpisode".equals(type)) {
                Interaction interaction = new EndEpisodeInteraction();
                // A fresh list replaces whatever is already stored at this time, so earlier
                // markers at the same time are dropped, while later ones append after the end
                // marker.
                List<Interaction> interactions = new ArrayList<>();
                interactions.add(interaction);
                markersMap.put(time, interactions);
            }
        }
    }

    /**
     * Returns true at the first DisplayOrbInteraction found. It expects a list under
     * INTERACTIONS_DOUBLE_KEY; if the map lacks one, listInteractions is null and the loop throws.
     */
    public static boolean shouldShowOrb(Map<Double, List<Interaction>> interactions) {
        List<Interaction> listInteractions = interactions.get(INTERACTIONS_DOUBLE_KEY);
        for (int i = 0; i < listInteractions.size(); i++) {
            if (listInteractions.get(i) instanceof DisplayOrbInteraction) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as shouldShowOrb, looking for the DisplayParticlesInteraction that
     * parseInteractions creates for SimpleParticleInteraction entries.
     */
    public static boolean shouldShowPotato(Map<Double, List<Interaction>> interactions) {
        List<Interaction> listInteractions = interactions.get(INTERACTIONS_DOUBLE_KEY);
        for (int i = 0; i < listInteractions.size(); i++) {
            if (listInteractions.get(i) instanceof DisplayParticlesInteraction) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan, looking for DisplayScrubberInteraction; an empty list gives false.
     */
    public static boolean shouldShowScrubber(Map<Double, List<Interaction>> interactions) {
        List<Interaction> listInteractions = interactions.get(INTERACTIONS_DOUBLE_KEY);
        for (int i = 0; i < listInteractions.size(); i++) {
            if (listInteractions.get(i) instanceof DisplayScrubberInteraction) {
                return true;
            }
        }
        return false;
    }
}
