/*
 * Builds a list of composite banner items from a JSON configuration and forwards the banner calls
 * to the item at currentIndex. The constructor first looks for image_processing_list.json in the
 * app files directory. If that file cannot be read, it converts two legacy shared preferences into
 * an equivalent config. If that also fails, it uses the bundled asset. parseConfig then picks the
 * IPList entry whose "platform" equals Build.MODEL and reads "diamond edge", "active ip" and
 * "platform parameters" from it; loadIps turns each entry of its "ip" array into one
 * CompositeBannerItem of threshold or color brightness filters. The filters receive JSON objects
 * that live inside config, which saveConfig writes back to disk on the executor after any change.
 * navigate and setActiveIp move the selection by rewriting "active ip" and currentIndex.
 */
package app.banner.item;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import app.ui.themes.ThemeUtils;
import app.files.FileHelper;
import app.display.filter.ColorBrightnessFilter;
import app.display.filter.ThresholdFilter;
import app.preferences.BrightnessPref;
import app.preferences.ContrastPref;
import app.preferences.PrefsRegistry;
import app.settings.prefs.ColorSchemePreference;

import com.tallavia.prodigi.common.application.CommonApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageProcessingManager extends BannerItem {
    public static final String TAG = "c.c.b.a.e.c";
    /**
     * Passed to every ThresholdFilter that loadIps creates.
     */
    public final ColorSchemePreference host;
    /**
     * Holds one entry per element of the platform's "ip" array, in array order, so a list index is
     * the same number that "active ip" stores.
     */
    public final List<CompositeBannerItem> items = new ArrayList<>();
    /**
     * Index of the item that getLabel, getMessage, getDescription and applyState forward to; taken
     * from activeIp at parse time and replaced by setActiveIp.
     */
    public int currentIndex = 0;
    /**
     * Holds the "active ip" value as read by parseConfig; navigate reads the value from
     * platformConfig instead of this field.
     */
    public int activeIp = 0;
    /**
     * config is the whole parsed document that saveConfig serializes; platformConfig is the IPList
     * entry for this device model; platformParameters is that entry's "platform parameters"
     * object, given to each filter as its defaultRoot.
     */
    public JSONObject platformParameters = null, platformConfig = null, config = null;
    /**
     * Set only from the result of parseConfig; navigate returns false while this is false.
     */
    public boolean loaded = false;
    /**
     * Index of the item that onSelected(false) leaves alone.
     */
    public int diamondEdge = 0;
    /**
     * Flag that save tasks poll so that only one of them writes the file at a time.
     */
    public boolean saving = false;

    public ImageProcessingManager(ColorSchemePreference host) {
        this.host = host;

        // create filesDir if necessary
        String filesDir = getFilesDir();
        // getFilesDir ends with a slash, so the file name can be appended directly below.
        File folder = new File(filesDir);
        if (!folder.exists()) {
            // mkdir creates only the last path component, so this succeeds only if the app data
            // directory already exists.
            boolean success = folder.mkdir();
            if (!success) {
                Log.e(FileHelper.class.getName(), "Cannot create the directory " + filesDir);
            } else {
                ThemeUtils.scanMediaFile(folder);
            }
        } else {
            ThemeUtils.scanMediaFile(folder);
        }

        // load configuration file if provided
        // configuration files MUST be named "image_processing_list.json"
        String jsonPath = getFilesDir() + "image_processing_list.json";
        String rawJson = new String();
        String line;

        try {
            // A missing file raises FileNotFoundException, an IOException, which the catch below
            // turns into null.
            BufferedReader bufferedReader = new BufferedReader(new FileReader(jsonPath));
            while ((line = bufferedReader.readLine()) != null) {
                // Each line is re-appended with a newline; the text is only parsed later by
                // parseConfig.
                rawJson = rawJson.concat(line + "\n");
            }

            bufferedReader.close();
        } catch (IOException ex) {
            // Null marks the absence of a readable file and selects the migration branch below.
            rawJson = null;
        }

        // if no image_processing_list.json file was found, check for in-line colorBrightness/ contrast preferences, if they are available import them too (old way)
        // that way, settings stored the old way are converted to the json configuration
        if (rawJson == null) {

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context);
            // Migration runs only when at least one legacy key is present; otherwise control goes
            // straight to the asset fallback.
            if (sharedPref.contains("colorBrightnessPref") || sharedPref.contains("contrastBrightnessPref")) {
                PrefsRegistry registry = new PrefsRegistry();
                BrightnessPref colorBrightnessPref = new BrightnessPref(sharedPref, registry);
                ContrastPref contrastBrightnessPref = new ContrastPref(sharedPref, registry);

                try {
                    JSONArray jsonIpe = new JSONArray();
                    JSONObject default_jsonIpe = new JSONObject();
                    JSONArray jsonIps = new JSONArray();
                    // Template processing with a slope of 50; the next statement overwrites the
                    // slope with the stored brightness level.
                    JSONObject ip = null, jsonColorBrightness = new JSONObject("{\n \"name\" = \"ColorBrightness\",\n \"parameters\":\n {\n  \"slope\": 50 }\n}");
                    // Both threshold processings start from their own parse of DEFAULT_CONFIG, so
                    // setting the polarity on one does not change the other.
                    JSONObject ip0 = null, process0 = new JSONObject(ThresholdFilter.DEFAULT_CONFIG);
                    JSONObject ip1 = null, process1 = new JSONObject(ThresholdFilter.DEFAULT_CONFIG);

                    // Default Color Brightness filter
                    jsonColorBrightness.getJSONObject("parameters").put("slope", colorBrightnessPref.getLevel());
                    JSONArray processings_0 = new JSONArray();
                    processings_0.put(jsonColorBrightness);    // add a processing array
                    ip = new JSONObject();
                    ip.put("processings", processings_0);
                    ip.put("main", 0);
                    ip.put("ipName", "ColorBrightness");
                    // The generated ip array has three entries: 0 is ColorBrightness, 1 is
                    // Positive and 2 is Negative, and each has a single processing with main 0.
                    jsonIps.put(0, ip);

                    // Default Positive filter
                    process0.getJSONObject("parameters").put("polarity", "Positive");
                    // The threshold value is not kept per processing; it is stored once under
                    // "platform parameters" below, which loadIps hands to each filter as
                    // defaultRoot.
                    process0.getJSONObject("parameters").remove("threashold");

                    // add a processing array
                    JSONArray processings_1 = new JSONArray();
                    processings_1.put(process0);
                    ip0 = new JSONObject();
                    ip0.put("processings", processings_1);
                    ip0.put("main", 0);
                    ip0.put("ipName", "Positive");
                    jsonIps.put(1, ip0);

                    // Default Negative filter
                    process1.getJSONObject("parameters").put("polarity", "Negative");
                    process1.getJSONObject("parameters").remove("threashold");

                    // add a processing array
                    JSONArray processings_2 = new JSONArray();
                    processings_2.put(process1);
                    ip1 = new JSONObject();
                    ip1.put("processings", processings_2);
                    ip1.put("main", 0);
                    ip1.put("ipName", "Negative");

                    jsonIps.put(2, ip1);

                    default_jsonIpe.put("ip", jsonIps);

                    // Default Positive / Negative threshold
                    JSONObject pfp = new JSONObject();
                    // The legacy contrast level becomes the shared threshold.
                    pfp.put("threashold", contrastBrightnessPref.getLevel());
                    default_jsonIpe.put("platform parameters", pfp);

                    default_jsonIpe.put("diamond edge", 0);
                    default_jsonIpe.put("active ip", 0);
                    // Set to the running model so that the device search in parseConfig matches
                    // this entry.
                    default_jsonIpe.put("platform", android.os.Build.MODEL);

                    jsonIpe.put(default_jsonIpe);

                    JSONObject jsonDevice = new JSONObject();
                    // The resulting document has the shape {"IPList":[entry],"version":code},
                    // which is what parseConfig expects.
                    jsonDevice.put("IPList", jsonIpe);

                    Context context = CommonApplication.context;
                    int versionCode = 0;
                    try {
                        // If the package cannot be found, the version stays 0.
                        versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    jsonDevice.put("version", versionCode);


                    // Indented by 4, the same formatting saveConfig uses.
                    rawJson = jsonDevice.toString(4);

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    // Null here sends control to the asset fallback below.
                    rawJson = null;

                }
                //remove old keys as inline key are not longer used.
                if (rawJson != null) {
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(CommonApplication.context).edit();
                    edit.remove("colorBrightnessPref");
                    edit.remove("contrastBrightnessPref");
                    edit.apply();
                }
            }

            if (rawJson == null) {
                // if nothing was found or the conversion failed we fallback to the default embedded json file
                // Last resort; when the asset is also unreadable, the constructor returns with
                // loaded still false and items empty.
                rawJson = readAssetJson();
                if (rawJson == null) {
                    Log.e(TAG, "No JSON file can be loaded from disk or app resources.");
                    return;
                }
            }

        }

        // convert (raw)json to image_processing_list
        loaded = parseConfig(rawJson);

        // Only a successful load is written out, so the first successful run stores the migrated
        // or bundled config in the files directory.
        if (loaded)
            saveConfig();
    }

    @Override
    public void onSelected(boolean selected) {
        // For example, with diamondEdge 1 and three items, onSelected(false) reaches items 0 and 2
        // only, while onSelected(true) reaches all three.
        boolean deselected = !selected;

        for (int i = 0; i < items.size(); i++) {
            // the diamond edge item is left untouched when deselecting
            if (i != diamondEdge || !deselected) {
                items.get(i).onSelected(selected);
            }
        }
    }

    @Override
    public String getLabel() {
        // Returns an empty string when no item exists at currentIndex, for example when loading
        // failed.
        return currentIndex < items.size() ? items.get(currentIndex).getLabel() : "";
    }

    @Override
    public String getMessage(int position) {

        return currentIndex < items.size() ? items.get(currentIndex).getMessage(position) : "";
    }

    @Override
    public String getDescription(int position) {
        // The position argument is not forwarded; the description is always requested at position
        // 0.
        return currentIndex < items.size() ? items.get(currentIndex).getDescription(0) : "";
    }

    @Override
    public boolean applyState(int state, boolean selected, boolean longpress) {
        boolean ret;
        // Short-circuits to false when no item exists at currentIndex.
        ret = currentIndex < items.size() && items.get(currentIndex).applyState(state, selected, longpress);
        // config is non-null once parseConfig has parsed the text, and the changed values live
        // inside it, so the whole document is saved.
        if (ret && config != null) {
            // the value of an IP has changed, update JSON
            saveConfig();
        }
        return ret;
    }

    /**
     * Attempts to select either the next or previous image procssing.
     *
     * @param forward The effective navigation direction. If set to True,
     *                the cyclic switch will operate the selection of the next Image Procesing,
     *                otherwise it will switch to the previous Image Processing.
     * @param cyclic  Whether the selection wraps around at either end of the list.
     * @return True if selection succeeded
     */
    public boolean navigate(boolean forward, boolean cyclic) {
        boolean result = false;
        int activeIP;
        if (forward) {
            if (loaded) {
                try {
                    // The current position is read from the JSON "active ip" value, not from
                    // currentIndex.
                    activeIP = (Integer) this.platformConfig.get("active ip");
                    // With 3 items and "active ip" 2, a cyclic forward move goes to 0; a
                    // non-cyclic one returns false and changes nothing.
                    if (activeIP == items.size() - 1) {
                        if (cyclic) {
                            activeIP = 0;
                        } else {
                            return result;
                        }
                    } else {
                        ++activeIP;
                    }
                    result = setActiveIp(activeIP);
                } catch (org.json.JSONException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            if (loaded) {
                try {
                    activeIP = (Integer) this.platformConfig.get("active ip");
                    if (activeIP == 0) {
                        if (cyclic) {
                            // Set to the item count so that the shared decrement below lands on
                            // the last index; with 3 items, 0 becomes 2.
                            activeIP = items.size();
                        } else {
                            return result;
                        }
                    }
                    --activeIP;
                    result = setActiveIp(activeIP);
                } catch (org.json.JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    public final String getFilesDir() {
        // The trailing slash is required because callers append file names directly.
        return CommonApplication.context.getApplicationInfo().dataDir + "/files/";
    }

    public final String readAssetJson() {
        try {
            InputStream is = CommonApplication.resourceHelper.getAssets().open("image_processing_list.json");
            // The buffer is sized from available() and filled by a single read call before being
            // decoded as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns false at the first unknown processing name or processing without parameters;
     * composites added for earlier entries stay in items.
     */
    public final boolean loadIps(JSONArray ipList) {

        int mainIndex = 0;

        // parse ipList and create the banner items
        for (int j = 0; j < ipList.length(); j++) {
            // prepare temporary data
            JSONObject ip = ipList.optJSONObject(j);       // ip is a JSON object containing one IPArray
            // optString yields an empty string when "ipName" is absent, and that string becomes
            // the composite title.
            String ipName = ip.optString("ipName");       // get the IPArray name of the current ip
            JSONArray ipArray = ip.optJSONArray("processings");
            CompositeBannerItem compositeBannerItem = new CompositeBannerItem();
            // retrieve the "main processing" value to apply after all ips have been parsed
            // "main processings" parameter is not mandatory in JSON but will allow ip selection

            try {
                // When "main" is absent or not an int, 0 is written into the entry and a save is
                // scheduled.
                mainIndex = ip.getInt("main");
            } catch (JSONException jsonException) {
                ThemeUtils.putJsonValue(ip, "main", 0);
                saveConfig();
                mainIndex = 0;
            }

            for (int i = 0; i < ipArray.length(); i++) {
                JSONObject processing = ipArray.optJSONObject(i);
                BannerItem currentImageProcessing = null;

                String processingName = processing.optString("name");
                // Neither name contains regex metacharacters, so matches acts as whole-string
                // equality here.
                if (processingName.matches("Threasholding")) {
                    currentImageProcessing = new ThresholdFilter(host);
                } else if (processingName.matches("ColorBrightness")) {
                    currentImageProcessing = new ColorBrightnessFilter();
                } else {
                    // Unknown image processing
                    Log.e(TAG, "Unknown IP \"" + processingName + "\"");
                    return false;
                }
                JSONObject ipca = null;
                try {
                    // A processing without a "parameters" object aborts the whole load.
                    ipca = processing.getJSONObject("parameters");

                } catch (JSONException jsonexception) {
                    Log.e(TAG, "No properties given for IP named \"" + processingName + "\"");
                    return false;
                }

                // The filter gets the parameters object inside config itself, so changes to it are
                // part of what saveConfig writes.
                currentImageProcessing.properties.currentRoot = ipca;
                if (this.platformParameters != null)
                    currentImageProcessing.properties.defaultRoot = this.platformParameters;

                compositeBannerItem.items.add(currentImageProcessing);
            }
            // set the main processing index
            compositeBannerItem.selectedIndex = mainIndex;
            // The composite's root is the ip entry itself, the same object that may receive the
            // default "main" above.
            compositeBannerItem.properties.currentRoot = ip;
            compositeBannerItem.title = ipName;
            items.add(compositeBannerItem);
        }

        return true;
    }

    public final boolean parseConfig(String rawJson) {
        try {
            // convert rawjson to jsonO
            JSONObject fullArrayConfig = new JSONObject(rawJson);
            // config is assigned before the platform search, so it stays non-null even if a later
            // step fails.
            this.config = fullArrayConfig;
            // get the full config array
            JSONArray jsonArray = fullArrayConfig.getJSONArray("IPList");

            // device detection
            int arrayIndex;
            try {
                // Linear search for the first entry whose "platform" equals Build.MODEL; break
                // leaves arrayIndex below the array length.
                for (arrayIndex = 0; arrayIndex < jsonArray.length(); arrayIndex++) {
                    this.platformConfig = jsonArray.getJSONObject(arrayIndex);
                    if (this.platformConfig == null)
                        return false;
                    // get throws JSONException when "platform" is missing, which the inner catch
                    // reports as a failed load.
                    String strPlatform = (String) this.platformConfig.get("platform");
                    if (strPlatform == null)
                        return false;
                    if (strPlatform.equals(android.os.Build.MODEL)) {
                        break;
                    }
                }

                // no configuration declared for this platform
                if (arrayIndex == jsonArray.length())
                    return false;

                JSONArray ipList = this.platformConfig.getJSONArray("ip");
                if (ipList == null) {
                    Log.e(TAG, "No processing array declared !!");
                    return false;
                }

                diamondEdge = 0;
                try {
                    diamondEdge = (Integer) this.platformConfig.get("diamond edge");
                    // Only values greater than the ip count are reset; with 3 entries a value of 3
                    // is kept and 4 becomes 0.
                    if (diamondEdge > ipList.length()) {
                        diamondEdge = 0;
                        ThemeUtils.putJsonValue(this.platformConfig, "diamond edge", 0);
                        saveConfig();
                    }
                } catch (JSONException jsonException) {
                    // A missing "diamond edge" is written as 0, the value set just above.
                    ThemeUtils.putJsonValue(this.platformConfig, "diamond edge", diamondEdge);
                    saveConfig();
                }

                activeIp = 0;
                try {
                    activeIp = (Integer) this.platformConfig.get("active ip");
                    // Valid values run from 0 to length minus 1; with 3 entries a stored 3 is
                    // reset to 0 and saved.
                    if (activeIp > ipList.length() - 1) {
                        activeIp = 0;
                        ThemeUtils.putJsonValue(this.platformConfig, "active ip", 0);
                        saveConfig();
                    }
                } catch (JSONException jsonException) {
                    activeIp = 0;
                    ThemeUtils.putJsonValue(this.platformConfig, "active ip", 0);
                    saveConfig();
                }

                // The starting selection follows the stored "active ip".
                currentIndex = activeIp;

                try {
                    // "platform parameters" is optional; when it is absent the field keeps its
                    // earlier value.
                    this.platformParameters = (JSONObject) this.platformConfig.get("platform parameters");
                } catch (org.json.JSONException ex) {
                }

                return loadIps(ipList);
            } catch (JSONException ex) {
                ex.printStackTrace();
                Log.e(TAG, "No processing array declared !!");
                return false;
            }


        } catch (JSONException ex) {
            Log.e(TAG, String.valueOf(ex.getLocalizedMessage()));
            rawJson = readAssetJson();
            if (rawJson == null)
                return false;
            return parseConfig(rawJson);
        }

    }

    public final void saveConfig() {
        // Each call queues one task on the shared executor that rewrites the whole config file.
        CommonApplication.executorService.execute(new Runnable() {
            @Override
            public void run() {
                // wait for a pending save to finish
                do {
                } while (saving);

                saving = true;

                String jsonf = getFilesDir() + "image_processing_list.json";

                // write JSON to file
                try {
                    PrintWriter writer = new PrintWriter(jsonf);
                    // Overwrites the file the constructor reads, with the full document indented
                    // by 4.
                    writer.print(config.toString(4));
                    writer.close();
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                saving = false;
            }
        });
    }

    public final boolean setActiveIp(int ip) {
        // Saving, deselecting and moving the selection happen only when putJsonValue reports
        // success. Deselection runs before currentIndex changes, so the previously active item is
        // deselected, unless it is the diamond edge item.
        if (ThemeUtils.putJsonValue(platformConfig, "active ip", ip)) {
            saveConfig();
            onSelected(false);
            currentIndex = ip;
            return true;
        }

        try {
            Log.e(TAG, "active ip couldn't be found, dumping JSON file content in cache");
            // Dumps the platform entry with an indent of 1; a failure to serialize is ignored.
            Log.e(TAG, "updateActiveIP " + platformConfig.toString(1));

        } catch (org.json.JSONException ex) {
        }

        return false;
    }

}
