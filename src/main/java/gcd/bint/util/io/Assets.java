/*
 * Reads tank definitions from the assets of another installed package and hands them to a
 * listener. The constructor binds to that package's AssetManager. listFiles loads a Russian or
 * English string table, then walks the asset tree from the given path on a new thread. Per-nation
 * list files are kept in mTanksLists, and every other file at depth six becomes a Tank reported
 * through process. Once the walk ends, each tank is completed from its nation's list and the whole
 * list is passed to result. tanks and mTanksLists are never cleared, so a second listFiles call
 * adds to the first call's results.
 */
package gcd.bint.util.io;

import android.content.Context;
import android.content.res.AssetManager;

import gcd.bint.App;
import gcd.bint.StaticVars;
import gcd.bint.model.AssetsModels;
import gcd.bint.util.Common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import timber.log.Timber;

public class Assets {
    /**
     * Stays null when the package context cannot be obtained, in which case listFiles returns at
     * once and no listener method is called.
     */
    private AssetManager manager;

    private final ArrayList<AssetsModels.Tank> tanks = new ArrayList<>();

    public Assets(String packageName){
        final Context context;
        if((context = App.getInstance().getPackageContext(packageName))!= null) {
            manager = context.getAssets();
        }
    }

    /**
     * Returns the same list object that the background walk appends to.
     */
    public ArrayList<AssetsModels.Tank> getTanks() {
        return tanks;
    }

    private int pathNumber = 0;

    public void listFiles(String path, ListFilesListener listener){
        if (manager == null){
            Timber.d("manager == null");
            return;
        }

        try {
            // Read on the calling thread before the walk starts, because the list parsing looks up
            // description and user-string keys in it; any locale other than Russian uses the
            // English table. If opening or parsing it throws, the error is logged and no walk
            // runs.
            string_file = readTextFromFile(manager.open(String.format("Data/Strings/%s.yaml" , StaticVars.LOCALE.getLanguage().equalsIgnoreCase("ru")? "ru" : "en")));

            new Thread(() -> {
                try {
                    // The starting depth is the number of path segments, so files are parsed once
                    // the recursion is 6 - n levels deeper; a start path a/b/c/d reaches nation
                    // folders at depth 5 and their files at depth 6.
                    nextFiles(manager, path, path.split("/").length, listener);

                    // List files are applied only after the whole walk, so every nation's list.xml
                    // is in mTanksLists whatever order the assets are listed in. A nation without
                    // one leaves its tanks as read from their own files.
                    for (AssetsModels.Tank tank: tanks){
                        if (mTanksLists.containsKey(tank.getNation()))
                            getTankInfoFromList(mTanksLists.get(tank.getNation()), tank);
                    }


                    // Runs on the background thread; a parse error in the enrichment loop is
                    // logged and result is then not called.
                    listener.result(tanks);
                } catch (XmlPullParserException | IOException | JSONException e) {
                    Timber.e(e);
                }
            }).start();
        }catch (Exception e){
            Timber.e(e);
        }

    }

    private JSONObject string_file;

    /**
     * Turns each line of the form key: value into a JSON entry. Double quotes are removed, the
     * line is split at ": ", both sides are trimmed, and values starting with a backslash-u escape
     * are decoded. A line without ": " maps its text to an empty string. Only the part between the
     * first and second ": " becomes the value, and a repeated key keeps its last value. Example:
     * "title": "Tank" gives key title with value Tank.
     */
    private static JSONObject readTextFromFile(InputStream inputStream) throws IOException, JSONException {

        JSONObject out = new JSONObject();
        try (final BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("line:  " + line);
                String[] l = line.replace("\"", "").split(": ");
                out.put(l[0].trim(), l.length > 1 ? (l[1].trim().startsWith("\\u") ? decode(l[1].trim()) : l[1].trim()) : "");
            }
        }

        return out;
    }

    private static String fromUnicode(String unicode) {
        byte[] bytes = unicode.getBytes(StandardCharsets.UTF_8);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Replaces each backslash-u followed by four hex digits with that character, moving from one
     * escape to the next and copying the text between them. Example: the escapes for 0041 and 0042
     * followed by x become ABx, since the digits parse to 65 and 66 and the tail x is copied after
     * the last escape. If the four characters are not hex, the backslash-u is kept and scanning
     * resumes right after it. An escape with fewer than four characters left is copied unchanged.
     */
    private static String decode(String unicode) {
        StringBuilder str = new StringBuilder();

        int index = unicode.indexOf("\\u");
        if (index < 0) {
            return unicode;
        }

        while (index >= 0) {
            if(index + 6 <= unicode.length()){
                int end = index + 6;
                try {
                    str.append((char) Integer.parseInt(unicode.substring(index + 2, end), 16));
                } catch (Exception e){
                    str.append(unicode.subSequence(index, index + 2));
                    end = index + 2;
                }

                int next = unicode.indexOf("\\u", end);

                if(next >= 0){
                    str.append(unicode.subSequence(end, next));
                    index = next;
                } else {
                    str.append(unicode.subSequence(end, unicode.length()));
                    break;
                }

            } else {
                str.append(unicode.subSequence(index, unicode.length()));
                break;
            }
        }


        return str.toString();
    }

    /**
     * Fills the three asset paths from a tank's own XML. A start tag is remembered, and the text
     * event after it is stored only if that field is still null, so the first occurrence in the
     * document wins. Other tags are ignored.
     */
    private void getTankInfoFromFile(String xml,AssetsModels.Tank tank) throws XmlPullParserException, IOException, JSONException {
        XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
        xmlFactoryObject.setNamespaceAware(true);
        XmlPullParser myparser = xmlFactoryObject.newPullParser();
        myparser.setInput(new StringReader(xml));

        String tag = null;
        while (myparser.getEventType() != XmlPullParser.END_DOCUMENT) {
            switch (myparser.getEventType()) {
                case XmlPullParser.START_TAG:

                    tag = myparser.getName();

                    break;

                case XmlPullParser.TEXT:

                    if (tag !=null) {

                        switch (tag){
                            case "smallIconPath": {
                                if (tank.getSmallIconPath() == null) {
                                    tank.setSmallIconPath(myparser.getText());
                                }
                                break;
                            }
                            case "blitzModelPath": {
                                if(tank.getBlitzModelPath() == null) {
                                    tank.setBlitzModelPath(myparser.getText());
                                }
                                break;
                            }
                            case "bigIconPath":{
                                if(tank.getBigIconPath() == null) {
                                    tank.setBigIconPath(myparser.getText());
                                }
                                break;
                            }
                        }
                    }
                    // Clearing the tag after any text stops later text, such as whitespace after
                    // the closing tag, from being taken as the same element's value.
                    tag = null;
                    break;

                default:
                    break;
            }

            myparser.next();
        }
    }

    /**
     * Fills the remaining fields from a nation's list XML. Nothing is taken until the first start
     * tag whose name equals the tank's file name. From there, child text fills each field that is
     * still null, and a gold start tag marks the tank. At the matching end tag isFinished stops
     * the loop, so the rest of the list is not scanned.
     */
    private void getTankInfoFromList(String xml, AssetsModels.Tank tank) throws XmlPullParserException, IOException, JSONException {

        XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
        xmlFactoryObject.setNamespaceAware(true);
        XmlPullParser myparser = xmlFactoryObject.newPullParser();
        myparser.setInput(new StringReader(xml));

        String tag = null, startTag = null;

        boolean is_tank = false, isFinished = false;

        while (!isFinished && myparser.getEventType() != XmlPullParser.END_DOCUMENT) {
            switch (myparser.getEventType()) {
                case XmlPullParser.START_TAG:

                    tag = myparser.getName();

                    if(tag.equals(tank.getFileName()) && startTag == null){
                        startTag = tag;
                        is_tank = true;
                    }

                    if (is_tank) {
                        switch (tag) {
                            case "gold":
                                if (tank.getGold() == null) {
                                    tank.setGold();
                                }
                                break;
                        }
                    }

                    break;

                case XmlPullParser.TEXT:

                    if (tag !=null && is_tank) {

                        switch (tag){
                            case "id": {
                                if(tank.getId() == null) {
                                    tank.setId(myparser.getText());
                                }
                                break;
                            }
                            case "level":{
                                if(tank.getLevel() == null) {
                                    tank.setLevel(myparser.getText());
                                }
                                break;
                            }
                            case "tags":{
                                if(tank.getTags() == null) {
                                    tank.setTags(myparser.getText());
                                }
                                break;
                            }
                            case "description":{
                                // The text is a key into string_file. A value beginning with "#"
                                // is looked up once more, so one level of indirection is resolved.
                                // A key missing from the table leaves the field null.
                                if(tank.getDescription() == null && string_file.has(myparser.getText())) {
                                    String str = string_file.getString(myparser.getText());
                                    if(str.startsWith("#") && string_file.has(str)){
                                        str = string_file.getString(str);
                                    }
                                    tank.setDescription(str);
                                }
                                break;
                            }
                            case "combatRole":{
                                if(tank.getCombatRole() == null) {
                                    tank.setCombatRole(myparser.getText());
                                }
                                break;
                            }
                            case "enrichmentPermanentCost":{
                                if(tank.getEnrichmentPermanentCost() == null) {
                                    tank.setEnrichmentPermanentCost(myparser.getText());
                                }
                                break;
                            }
                            case "price":{
                                if(tank.getPrice() == null) {
                                    tank.setPrice(myparser.getText());
                                }
                                break;
                            }
                            case "notInShop":{
                                if(tank.getNotInShop() == null) {
                                    tank.setNotInShop(myparser.getText());
                                }
                                break;
                            }
                            case "userString":{
                                if(tank.getUserString() == null && string_file.has(myparser.getText())) {
                                    String str = string_file.getString(myparser.getText());
                                    if(str.startsWith("#") && string_file.has(str)){
                                        str = string_file.getString(str);
                                    }
                                    tank.setUserString(str);
                                }
                                break;
                            }
                            case "configurationModes":{
                                if(tank.getConfigurationModes() == null) {
                                    tank.setConfigurationModes(myparser.getText());
                                }
                                break;
                            }
                        }
                    }
                    tag = null;
                    break;

                case XmlPullParser.END_TAG:
                    if (myparser.getName().equals(startTag)){
                        isFinished = true;
                    }
                    break;
                default:
                    break;
            }

            myparser.next();
        }
    }

    /**
     * Maps a nation name to the raw text of its list.xml; it is written during the walk and read
     * only after it.
     */
    private final HashMap<String, String> mTanksLists = new HashMap<>();

    /**
     * Depth-first walk: every listed name is recursed into with depth plus one, and names
     * containing components, common or customization are skipped along with their subtrees. A file
     * lists no children, so the recursion ends there. Whatever sits at depth 6 is then opened and
     * parsed, and any failure is logged and that path skipped.
     */
    private void nextFiles(AssetManager assetManager, String path, int ind, ListFilesListener listener) {
        Timber.d("%d - File: %s", pathNumber++, path);

        try {
            String[] list = assetManager.list(path);

            if (list != null) {
                for (String file : list) {
                    if (file.contains("components") || file.contains("common") || file.contains("customization")){
                        continue;
                    }

                    nextFiles(assetManager, (ind == 0 ? "" : path + "/") + file, ind + 1, listener);
                }
            }
        } catch (IOException e) {
            Timber.d("List error: can't list %s", path);
        }


        if (ind == 6){
            try {
                // Example: a/b/c/d/germany/tiger.xml gives nation germany and file name tiger; the
                // file name later matches the tank's element in that nation's list.
                String[] arr = path.split("/");

                String fileName = arr[5].replace(".xml", "");

                String nation = arr[4];

                String file = Common.readTextFromFile(manager.open(path));

                if (path.contains("list.xml")){
                    mTanksLists.put(nation, file);
                } else {
                    AssetsModels.Tank tank = new AssetsModels.Tank();
                    tank.setFileName(fileName);
                    tank.setNation(nation);

                    getTankInfoFromFile(file, tank);

                    tanks.add(tank);
                    // The listener sees the tank here with only the values from its own file; the
                    // list values are added after the whole walk.
                    listener.process(tank);
                }
            } catch (IOException | XmlPullParserException | JSONException e) {
                Timber.e(e);
            }
        }
    }

    /**
     * Both methods are called from the walk's background thread: process once per tank file as it
     * is read, and result once at the end with the completed list.
     */
    public interface ListFilesListener{
        void process(AssetsModels.Tank tank);
        void result(ArrayList<AssetsModels.Tank> tanks);
    }
}
