/*
 * Developer utilities that write layout and asset files under StaticVars.PATH_BINT. generateConfig
 * scans a marker image column by column with a 17-step state machine and writes the measured
 * positions as JSON text. generateTanksData needs root; it fetches vehicle data asynchronously,
 * copies icon description files, and writes two numbered JSON lists. For each tank it also writes
 * two frame files through createTxtFile, which advances static atlas cursors. It then draws the
 * matching ID numbers into two atlas images with generateTextureForTanks, whose cell order must
 * follow the same wrap rule as the cursors and which reads DEV_TANK_COUNT, set earlier in the same
 * callback.
 */
package gcd.bint.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.model.Rectangle;
import gcd.bint.model.TankModel;
import gcd.bint.util.io.IO;
import gcd.bint.widget.AppToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

import timber.log.Timber;

public class Dev {

    /**
     * Number of icon description files kept by the last generateTanksData run. It sets how many
     * numbers generateTextureForTanks draws and how many files generateTxtFilesForTanks writes,
     * and stays 0 until the callback assigns it.
     */
    private static int DEV_TANK_COUNT;

    /**
     * Returns silently when the path does not exist. The output name comes only from the bitmap's
     * width and height, so two images of the same size write to the same file, and the older
     * output is replaced.
     */
    public static void generateConfig(String path) {
        File file = new File(path);
        if (!file.exists()) {
            Timber.w("File not exists");
            return;
        }
        String[] items = file.getName().split("-");
        String container = items[0];
        String phone = items[1];
        String keyDPI = items[2];
        // A marker is any pixel whose getPixel value is exactly 0 (transparent black), so the
        // bitmap keeps its alpha. The file name must split on "-" into at least three parts, or
        // items[1] or items[2] throws.
        Bitmap bitmap = ImageProcessing.decodeFile(file.getAbsolutePath(), Integer.MAX_VALUE, Integer.MAX_VALUE, Bitmap.Config.ARGB_8888);
        int pixelColor;
        // Holds the y of the first seven markers, one per row top, and these fill indexes 0 to 6
        // in scan order. Step 1 moves on as soon as the seventh is stored, so the array can never
        // overflow.
        int[] rowTopOffset = new int[7];
        int platoonLeft = 0;
        int platoonRight = 0;
        int platoonWidth = 0;
        int platoonHeight = 0;
        int nicknameLeft = 0;
        int nicknameRight = 0;
        int nicknameWidth = 0;
        int tankLeft = 0;
        int tankRight = 0;
        int tankWidth = 0;
        int ratingLeft = 0;
        int ratingRight = 0;
        int ratingWidth = 0;
        int mapLeft = 0;
        int mapTop = 0;
        int mapWidth = 0;
        int mapHeight = 0;
        int battleLeft = 0;
        int battleTop = 0;
        int battleWidth = 0;
        int battleHeight = 0;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowTopOffsetPosition = 0;
        // Every step except 1, 9 and 10 waits for one marker. Step 1 waits for seven markers, and
        // steps 9 and 10 wait for two each. x is the outer loop, so markers are consumed left to
        // right and, within one column, top to bottom. The step changes inside the column loop, so
        // a lower marker in the same column can satisfy the next step.
        int step = 1;
        // Маркеры на изображении ищутся по столбцам, каждый найденный пиксель переводит к следующему шагу
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                switch (step) {
                    case 1:
                        pixelColor = bitmap.getPixel(x, y);
                        if (pixelColor == 0) {
                            // Example: markers in column 10 at y=100,160,…,460 fill rowTopOffset
                            // with [100,160,…,460]. platoonLeft is overwritten with each marker's
                            // x, so it ends as the x of the seventh marker.
                            rowTopOffset[rowTopOffsetPosition++] = y;
                            if (rowTopOffsetPosition == 7)
                                step++;
                            platoonLeft = x;
                        }
                        break;
                    case 2:
                        pixelColor = bitmap.getPixel(x, y);
                        if (pixelColor == 0) {
                            step++;
                            // Measured from the first row top, not the seventh. With
                            // rowTopOffset[0]=100 and this marker at y=150, platoonHeight is 50.
                            // The output reuses this height for the nickname, tank and rating
                            // rows.
                            platoonHeight = y - rowTopOffset[0];
                        }
                        break;
                    case 3:
                        pixelColor = bitmap.getPixel(x, y);
                        if (pixelColor == 0) {
                            step++;
                            // The width is the x distance from the seventh marker to this marker.
                            // With platoonLeft=10 and x=90, it gives 80.
                            platoonWidth = x - platoonLeft;
                        }
                        break;
                    case 4:
                        pixelColor = bitmap.getPixel(x, y);
                        if (pixelColor == 0) {
                            step++;
                            nicknameLeft = x;
                        }
                        break;
                    case 5:
                        pixelColor = bitmap.getPixel(x, y);
                        if (pixelColor == 0) {
                            step++;
                            nicknameWidth = x - nicknameLeft;
                        }
                        break;
                    case 6:
                        pixelColor = bitmap.getPixel(x, y);
                        if (pixelColor == 0) {
                            step++;
                            tankLeft = x;
                        }
                        break;
                    case 7:
                        pixelColor = bitmap.getPixel(x, y);
                        if (pixelColor == 0) {
                            step++;
                            tankWidth = x - tankLeft;
                        }
                        break;
                    case 8:
                        pixelColor = bitmap.getPixel(x, y);
                        if (pixelColor == 0) {
                            step++;
                            ratingLeft = x;
                        }
                        break;
                    case 9:
                        pixelColor = bitmap.getPixel(x, y);
                        if (pixelColor == 0) {
                            // 0 marks battleTop as unset. The first marker sets battleTop and the
                            // second sets battleHeight. A first marker at y=0 leaves battleTop at
                            // 0, so the next marker is taken as the top instead. battleLeft ends
                            // as the second marker's x.
                            if (battleTop == 0) {
                                battleTop = y;
                            } else {
                                step++;
                                battleHeight = y - battleTop;
                            }
                            battleLeft = x;
                        }
                        break;
                    case 10:
                        pixelColor = bitmap.getPixel(x, y);
                        if (pixelColor == 0) {
                            // Uses the same two-marker pattern and y=0 caveat as step 9, giving
                            // mapTop, mapHeight and mapLeft.
                            if (mapTop == 0) {
                                mapTop = y;
                            } else {
                                step++;
                                mapHeight = y - mapTop;
                            }
                            mapLeft = x;
                        }
                        break;
                    case 11:
                        pixelColor = bitmap.getPixel(x, y);
                        if (pixelColor == 0) {
                            step++;
                            // The rating width is measured only after the battle and map markers.
                            // Marker order in the image must therefore follow this step order, not
                            // the order in which the fields appear in the output.
                            ratingWidth = x - ratingLeft;
                        }
                        break;
                    case 12:
                        pixelColor = bitmap.getPixel(x, y);
                        if (pixelColor == 0) {
                            step++;
                            ratingRight = x;
                        }
                        break;
                    case 13:
                        pixelColor = bitmap.getPixel(x, y);
                        if (pixelColor == 0) {
                            step++;
                            mapWidth = x - mapLeft;
                        }
                        break;
                    case 14:
                        pixelColor = bitmap.getPixel(x, y);
                        if (pixelColor == 0) {
                            step++;
                            battleWidth = x - battleLeft;
                        }
                        break;
                    case 15:
                        pixelColor = bitmap.getPixel(x, y);
                        if (pixelColor == 0) {
                            step++;
                            platoonRight = x;
                        }
                        break;
                    case 16:
                        pixelColor = bitmap.getPixel(x, y);
                        if (pixelColor == 0) {
                            step++;
                            nicknameRight = x;
                        }
                        break;
                    case 17:
                        pixelColor = bitmap.getPixel(x, y);
                        if (pixelColor == 0) {
                            // After step 17 the step value is 18, which no case matches, so any
                            // later pixels are ignored. If the image has too few markers, the
                            // unreached fields stay 0 and the file is still written.
                            step++;
                            tankRight = x;
                        }
                        break;
                }
            }
        }
        FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        try {
            // false truncates any existing file. The "-DPI" suffix is literal text and is not
            // derived from keyDPI.
            fileOutputStream = new FileOutputStream(new File(StaticVars.PATH_BINT + "/config_" + width + "x" + height + "-DPI.txt"), false);
            outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            // The JSON text is built by string concatenation, not with JSONObject. final_size is
            // the image width, and each array lists left, right or top, width, and height for its
            // region.
            outputStreamWriter.write("{\n" +
                    "\t\"keys\":[\"" + width + "x" + height + "-DPI\"],\n" +
                    "\t\"final_size\":" + width + ",\n" +
                    "\t\"row_mt\":[" + rowTopOffset[0] + "," + rowTopOffset[1] + "," + rowTopOffset[2] + "," + rowTopOffset[3] + "," + rowTopOffset[4] + "," + rowTopOffset[5] + "," + rowTopOffset[6] + "],\n" +
                    "\t\"platoon\":[" + platoonLeft + "," + platoonRight + "," + platoonWidth + "," + platoonHeight + "],\n" +
                    "\t\"nickname\":[" + nicknameLeft + "," + nicknameRight + "," + nicknameWidth + "," + platoonHeight + "],\n" +
                    "\t\"tank\":[" + tankLeft + "," + tankRight + "," + tankWidth + "," + platoonHeight + "],\n" +
                    "\t\"average_rating\":[" + ratingLeft + "," + ratingRight + "," + ratingWidth + "," + platoonHeight + "],\n" +
                    "\t\"map_name\":[" + mapLeft + "," + mapTop + "," + mapWidth + "," + mapHeight + "],\n" +
                    "\t\"battle_type\":[" + battleLeft + "," + battleTop + "," + battleWidth + "," + battleHeight + "]\n" +
                    "}");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the writer first flushes its buffered characters into the stream. Closing
            // the stream afterwards has no further effect on a stream that is already closed.
            try {
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns right after enqueuing the request, and all work runs later in the ok callback off
     * the UI thread. version and compatibility are copied as-is into both output JSON roots.
     */
    public static void generateTanksData(Activity activity, String version, String compatibility) {
        if (!Root.isRooted()) {
            Timber.w("Device no rooted!");
            return;
        }
        // The empty path segment adds a trailing slash to the path. The fields parameter limits
        // each vehicle to tier, nation, name and is_premium.
        HttpUrl httpUrl = new HttpUrl.Builder()
                .scheme("https")
                .host("api.wotblitz.ru")
                .addPathSegments("wotb/encyclopedia/vehicles")
                .addPathSegment("")
                .addQueryParameter("application_id", "YOUR_APPLICATION_ID")
                .addQueryParameter("fields", "tier,nation,name,is_premium")
                .build();
        Request request = new Request.Builder().url(httpUrl).build();
        // Long timeouts on connect, write and read, at 300 seconds each.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .build();
        client.newCall(request).enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {

            @Override
            public void ok(JSONObject data) throws Exception {
                // The data object is keyed by vehicle ID as a string, which is how the premium
                // lookup below reads it.
                data = data.getJSONObject("data");
                // Используется TankModel, что бы указать
                // основные данные танка на старом и новом патчах
                ArrayList<TankModel> tankModels;
                // Новые файлы с текстурами SmallTankIcons, которые затем переименовываются
                File newTxtFiles;
                // Для создания нового файла с текстурами для GFX
                File newTxtFilesGfx;
                // GFX_2
                File newTxtFilesGfx2;
                newTxtFiles = new File(StaticVars.PATH_BINT + "/new_tanks_txt_files");
                if (!newTxtFiles.exists()) {
                    newTxtFiles.mkdirs();
                }
                newTxtFilesGfx = new File(StaticVars.PATH_BINT + "/tanks_txt_files_gfx");
                if (!newTxtFilesGfx.exists()) {
                    newTxtFilesGfx.mkdirs();
                }
                newTxtFilesGfx2 = new File(StaticVars.PATH_BINT + "/tanks_txt_files_gfx_2");
                if (!newTxtFilesGfx2.exists()) {
                    newTxtFilesGfx2.mkdirs();
                }

                /******* Создать массив файлов TankModel и заполнить его **********/
                tankModels = new ArrayList<>();
                // Builds a TankModel for every index from 1 to Converter.getTankCount(), giving
                // the list that copied file names are matched against.
                for (int i = 1; i < Converter.getTankCount() + 1; i++) {
                    tankModels.add(new TankModel(i));
                }

                // чистим перед началом новую папку
                Root.canExecuteCommand("rm -r " + StaticVars.PATH_BINT + "/new_tanks_txt_files/*");
                // чистим перед началом GFX
                Root.canExecuteCommand("rm -r " + StaticVars.PATH_BINT + "/tanks_txt_files_gfx/*");
                // чистим перед началом GFX2
                Root.canExecuteCommand("rm -r " + StaticVars.PATH_BINT + "/tanks_txt_files_gfx_2/*");

                // Copies the icon description files through the root shell. Plain file access
                // would need permission to read the other app's data folder.
                Root.canExecuteCommand("cp -r " + IO.PATH_EXTERNAL_STORAGE + "/Android/data/net.wargaming.wot.blitz/files/packs/Gfx2/UI/BattleScreenHUD/SmallTankIcons/* " + newTxtFiles.getAbsolutePath());
                toast(activity, "Process started");
                // listFiles returns null when the path is not a readable directory. Returning here
                // writes no JSON and no texture, and "Process finished" never shows.
                File[] files = newTxtFiles.listFiles();
                if (files == null || files.length == 0) {
                    Timber.d("newTxtFiles == null || newTxtFiles.length == 0");
                    return;
                }

                Timber.d("newTxtFiles: %d", files.length);

                ArrayList<File> tempList = new ArrayList<>();
                for (File file : files) {
                    // Keeps names containing ".txt." and deletes every other file. For example,
                    // "x.txt.original.dvpl" becomes "x.txt" after both replaces.
                    if (file.getName().contains(".txt.")) {
                        File targetFile = new File(file.getName().replace(".dvpl", "").replace(".original", ""));
                        file.renameTo(targetFile);
                        tempList.add(targetFile);
                    } else {
                        file.delete();
                    }
                }

                // The array order is the order listFiles returned, which is not sorted. This order
                // decides each tank's addId and its atlas cell.
                File[] newTxtFilesFor = new File[tempList.size()];
                for (int i = 0; i < newTxtFilesFor.length; i++) {
                    newTxtFilesFor[i] = tempList.get(i);
                }

                DEV_TANK_COUNT = newTxtFilesFor.length;
                // The atlas cursors start at cell 0 on every run, as the texture's numbers do.
                X_GFX = Y_GFX = X_GFX2 = Y_GFX2 = 0;

                // All four streams close automatically, in reverse order, even when writing fails.
                try (
                        FileOutputStream fileOutputStream = new FileOutputStream(new File(StaticVars.PATH_BINT + "/tanks.old.json.txt"), false);
                        FileOutputStream fileOutputStream_new = new FileOutputStream(new File(StaticVars.PATH_BINT + "/tanks.new.json.txt"), false);
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                        OutputStreamWriter outputStreamWriter_new = new OutputStreamWriter(fileOutputStream_new)
                ) {
                    JSONObject resultList = new JSONObject()
                            .put("version", version)
                            .put("compatibility", compatibility)
                            .put("data", new JSONObject());
                    JSONObject newList = new JSONObject()
                            .put("version", version)
                            .put("compatibility", compatibility)
                            .put("data", new JSONObject());
                    TankModel tankModelSelected;

                    // addId is always tanksCount + 1. It is the key in both lists and the number
                    // drawn into the atlas cell at the same position, because createTxtFile is
                    // called in this same order. Example: the third file gets addId 3 and, at
                    // multiplier 6, frame x 36.
                    for (int addId = 1, tanksCount = 0; tanksCount < newTxtFilesFor.length; addId++, tanksCount++) {
                        File txtFileFromNewPatch = newTxtFilesFor[tanksCount];
                        Timber.d("txtFileFromNewPatch: %s", txtFileFromNewPatch.getAbsolutePath());

                        tankModelSelected = null;
                        // There is no break, so if two models match the same file name, the last
                        // one wins.
                        for (TankModel tankModel : tankModels) {
                            if ((tankModel.getFileName() + ".txt").equalsIgnoreCase(txtFileFromNewPatch.getName())) {
                                tankModelSelected = tankModel;
                            }
                        }

                        if (tankModelSelected != null) {
                            boolean isPremium;
                            // The model's own premium flag takes precedence. Otherwise the API
                            // value is used, and an ID missing from the response counts as not
                            // premium.
                            if (tankModelSelected.isPremiumExists()) {
                                isPremium = tankModelSelected.isPremium();
                            } else {
                                isPremium = data.has(String.valueOf(tankModelSelected.getApiId()))
                                        && data.getJSONObject(String.valueOf(tankModelSelected.getApiId())).getBoolean("is_premium");
                            }

                            resultList.getJSONObject("data").put(String.valueOf(addId),
                                    new JSONObject()
                                            .put("api_id", tankModelSelected.getApiId())
                                            .put("tier", tankModelSelected.getTier())
                                            .put("type", tankModelSelected.getType())
                                            .put("nation", tankModelSelected.getNation())
                                            .put("name",
                                                    new JSONObject()
                                                            .put("en", tankModelSelected.getNameForDev("en"))
                                                            .put("ru", tankModelSelected.getNameForDev("ru"))
                                            )
                                            .put("is_premium", isPremium)
                                            .put("file_name", tankModelSelected.getFileName())
                            );

                            newList.getJSONObject("data").put(String.valueOf(addId),
                                    new JSONObject().put("id", tankModelSelected.getApiId())
                                            .put("fileName", tankModelSelected.getFileName())
                            );

                            // Имя файла танка со старого патча, используется для создания файлов с текстурами GFX
                            createTxtFile(newTxtFilesGfx.getAbsolutePath() + "/" + tankModelSelected.getFileName() + ".txt", 6);
                            createTxtFile(newTxtFilesGfx2.getAbsolutePath() + "/" + tankModelSelected.getFileName() + ".txt", 12);

                        } else {
                            // An unmatched file still gets an entry so numbering stays continuous.
                            // It has zero IDs, tier and type, a nation guessed from the file name
                            // prefix, and the bare file name as its English name.
                            resultList.getJSONObject("data").put(String.valueOf(addId),
                                    new JSONObject().put("api_id", 0)
                                            .put("tier", 0)
                                            .put("type", 0)
                                            .put("nation", getTankNationStringForDev(txtFileFromNewPatch.getName().replace(".txt", "")))
                                            .put("name",
                                                    new JSONObject()
                                                            .put("en", txtFileFromNewPatch.getName().replace(".txt", ""))
                                                            .put("ru", "")
                                            )
                                            .put("is_premium", false)
                                            .put("file_name", txtFileFromNewPatch.getName().replace(".txt", ""))
                            );

                            newList.getJSONObject("data").put(String.valueOf(addId),
                                    new JSONObject().put("id", 0)
                                            .put("fileName", txtFileFromNewPatch.getName().replace(".txt", ""))
                            );

                            // Имя файла танка с нового патча, используется для создания файлов с текстурами GFX
                            createTxtFile(newTxtFilesGfx.getAbsolutePath() + "/" + txtFileFromNewPatch.getName(), 6);
                            createTxtFile(newTxtFilesGfx2.getAbsolutePath() + "/" + txtFileFromNewPatch.getName(), 12);
                        }
                    }

                    // Both lists are written only after every entry is built, indented by 4
                    // spaces.
                    outputStreamWriter.write(resultList.toString(4));
                    outputStreamWriter_new.write(newList.toString(4));

                } catch (IOException e) {
                    // An IOException here is only printed, and texture generation below still
                    // runs.
                    e.printStackTrace();
                }

                // Each atlas has 5 rows of 100 cells, so only the first 500 numbers fit inside the
                // bitmap. The multipliers 6 and 12 match the frame files written above.
                generateTextureForTanks(activity, "Gfx_texture0.mali", R.drawable.texture_tank_numbers, 6, 5);
                generateTextureForTanks(activity, "Gfx2_texture0.mali", R.drawable.texture_tank_numbers_2, 12, 5);

                toast(activity, "Process finished");
            }

            @Override
            public void error(Call call, IOException e) {
                Timber.e(e);
            }
        }).responseLog());
    }

    /**
     * The next free cell in each atlas, in pixels. Each createTxtFile call reads and advances
     * them, and the callback resets them to 0 before the loop.
     */
    private static int X_GFX, Y_GFX;
    private static int X_GFX2, Y_GFX2;

    /**
     * Writes one frame description file. A cell is 3×multiplier wide and 10×multiplier tall: 18×60
     * at multiplier 6 and 36×120 at 12. Any multiplier other than 6 uses the second atlas's
     * cursors.
     */
    private static void createTxtFile(String fileName, int multiplier) {
        int x, y;
        if (multiplier == 6) {
            x = X_GFX;
            y = Y_GFX;
        } else {
            x = X_GFX2;
            y = Y_GFX2;
        }

        try (
                FileOutputStream tankFileOutputStream = new FileOutputStream(new File(fileName), false);
                final OutputStreamWriter tankOutputStreamWriter = new OutputStreamWriter(tankFileOutputStream);
        ) {
            // The frame line gives the cell's x, y, width and height, followed by fixed zeros and
            // the frame name.
            tankOutputStreamWriter.write(
                    "1\ntexture0.tex\n" +
                            (multiplier * 3) + " " + (multiplier * 10) + "\n" +
                            "1\n" +
                            x + " " + y + " " + (multiplier * 3) + " " + (multiplier * 10) + " 0 0 0 frame0"
            );
            tankOutputStreamWriter.close();
            tankFileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The cursor advances even when the write fails, so later cells stay aligned with addId.
        // Example at multiplier 6: the 100th call moves X_GFX to 1800 = 18×100, which resets it to
        // 0 and adds 60 to Y_GFX.
        if (multiplier == 6) {
            if ((X_GFX += (multiplier * 3)) == (multiplier * 3) * 100) {
                X_GFX = 0;
                Y_GFX = Y_GFX + (multiplier * 10);
            }
        } else {
            if ((X_GFX2 += (multiplier * 3)) == (multiplier * 3) * 100) {
                X_GFX2 = 0;
                Y_GFX2 = Y_GFX2 + (multiplier * 10);
            }
        }
    }

    /**
     * Maps a file name prefix to a TankModel nation constant and returns 0 when no prefix matches.
     * No prefix is a prefix of another, so the order of the checks does not change the result.
     */
    private static int getTankNationStringForDev(String fileName) {
        if (fileName.startsWith("ussr")) {
            return TankModel.NATION_USSR;
        }
        if (fileName.startsWith("usa")) {
            return TankModel.NATION_USA;
        }
        if (fileName.startsWith("british")) {
            return TankModel.NATION_BRITISH;
        }
        if (fileName.startsWith("germany")) {
            return TankModel.NATION_GERMANY;
        }
        if (fileName.startsWith("china")) {
            return TankModel.NATION_CHINA;
        }
        if (fileName.startsWith("france")) {
            return TankModel.NATION_FRANCE;
        }
        if (fileName.startsWith("japan")) {
            return TankModel.NATION_JAPAN;
        }
        if (fileName.startsWith("european")) {
            return TankModel.NATION_EUROPEAN;
        }
        if (fileName.startsWith("other")) {
            return TankModel.NATION_OTHER;
        }
        return 0;
    }

    /**
     * The resource holds the digits 0–9 side by side, each multiplier pixels wide and
     * 10×multiplier tall. They are cut into a list indexed by digit value. inScaled=false keeps
     * the decoded pixels at resource size, so the cut offsets stay valid.
     */
    private static void generateTextureForTanks(Context context, String textureName, int resId, int multiplier, int rowCount) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap initBitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
        ArrayList<Rectangle> rectangles = new ArrayList<>();
        rectangles.add(new Rectangle(0, 0, (1 * multiplier), (1 * multiplier) * 10));
        rectangles.add(new Rectangle(multiplier * 1, 0, (1 * multiplier), (1 * multiplier) * 10));
        rectangles.add(new Rectangle(multiplier * 2, 0, (1 * multiplier), (1 * multiplier) * 10));
        rectangles.add(new Rectangle(multiplier * 3, 0, (1 * multiplier), (1 * multiplier) * 10));
        rectangles.add(new Rectangle(multiplier * 4, 0, (1 * multiplier), (1 * multiplier) * 10));
        rectangles.add(new Rectangle(multiplier * 5, 0, (1 * multiplier), (1 * multiplier) * 10));
        rectangles.add(new Rectangle(multiplier * 6, 0, (1 * multiplier), (1 * multiplier) * 10));
        rectangles.add(new Rectangle(multiplier * 7, 0, (1 * multiplier), (1 * multiplier) * 10));
        rectangles.add(new Rectangle(multiplier * 8, 0, (1 * multiplier), (1 * multiplier) * 10));
        rectangles.add(new Rectangle(multiplier * 9, 0, (1 * multiplier), (1 * multiplier) * 10));
        ArrayList<Bitmap> cutBitmaps = new ArrayList<>();
        for (Rectangle rectangle : rectangles) {
            cutBitmaps.add(Bitmap.createBitmap(initBitmap, rectangle.x, rectangle.y, rectangle.width, rectangle.height));
        }
        // The source is no longer needed once all ten digits are cut.
        initBitmap.recycle();
        // At multiplier 6 with 5 rows the atlas is 1800×300, and at 12 it is 3600×600.
        Bitmap result = Bitmap.createBitmap((multiplier * 3) * 100, (multiplier * 10) * rowCount, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        int x = 0;
        int y = 0;
        Bitmap target;
        int nextX = 0;
        // Draws each number from 1 to DEV_TANK_COUNT, one digit at a time from left to right. A
        // cell is three digits wide, so numbers up to 999 fit. Example: 123 at multiplier 6 in
        // cell x=0 draws its digits at x=0, 6 and 12.
        for (int i = 1; i < DEV_TANK_COUNT + 1; i++) {
            String tankId = String.valueOf(i);
            String[] tankIdSplit = new String[tankId.length()];
            for (int b = 0, r = 0; b < tankId.length(); b++, r++) {
                tankIdSplit[r] = tankId.substring(b, b + 1);
            }
            nextX = x;
            for (String s : tankIdSplit) {
                // Each one-character string is a digit from 0 to 9, used directly as the index
                // into cutBitmaps.
                target = cutBitmaps.get(Integer.valueOf(s));
                // Without a density, drawBitmap draws the digit at its pixel size instead of
                // scaling it to the canvas density.
                target.setDensity(Bitmap.DENSITY_NONE);
                canvas.drawBitmap(target, nextX, y, null);
                nextX += (1 * multiplier);
            }
            // Uses the same wrap rule as createTxtFile, so the cell for number i matches the frame
            // written for addId i.
            if ((x += (1 * multiplier) * 3) == ((1 * multiplier) * 3) * 100) {
                x = 0;
                y = y + ((1 * multiplier) * 10);
            }
        }

        // The content is always PNG at quality 100, whatever extension textureName carries.
        ImageProcessing.saveBitmap(result, StaticVars.PATH_BINT + "/" + textureName, Bitmap.CompressFormat.PNG, 100);
    }

    /**
     * Writes one frame file per TankModel from 1 to DEV_TANK_COUNT, using the same cell layout as
     * createTxtFile. It keeps its own local cursor instead of the static ones and names each file
     * from the model. mkdir creates only the last folder level.
     */
    private static void generateTxtFilesForTanks(String nameFolderWriteTanksFiles, int multiplier) {
        File nameWriteFolder = new File(StaticVars.PATH_BINT + "/" + nameFolderWriteTanksFiles);
        if (!nameWriteFolder.exists()) {
            nameWriteFolder.mkdir();
        }
        int xDraw = 0;
        int yDraw = 0;
        for (int i = 1; i < DEV_TANK_COUNT + 1; i++) {
            final TankModel tankModel = new TankModel(i);
            try (
                    FileOutputStream tankFileOutputStream = new FileOutputStream(new File(StaticVars.PATH_BINT + "/" + nameWriteFolder.getName() + "/" + tankModel.getFileName() + ".txt"), false);
                    final OutputStreamWriter tankOutputStreamWriter = new OutputStreamWriter(tankFileOutputStream);
            ) {
                tankOutputStreamWriter.write(
                        "1\n" +
                                "texture0.tex\n" +
                                (multiplier * 3) + " " + (multiplier * 10) + "\n" +
                                "1\n" +
                                xDraw + " " + yDraw + " " + (multiplier * 3) + " " + (multiplier * 10) + " 0 0 0 frame0"
                );
                tankOutputStreamWriter.close();
                tankFileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if ((xDraw += (multiplier * 3)) == (multiplier * 3) * 100) {
                xDraw = 0;
                yDraw = yDraw + (multiplier * 10);
            }
        }
    }

    private static void toast(Activity activity, String text) {
        // Posts the toast to the UI thread, because callers run on the HTTP callback thread.
        activity.runOnUiThread(() -> new AppToast(activity, text));
    }

    /**
     * Returns the source-code name of a type constant as text for types 1 to 4, and null for any
     * other value.
     */
    private static String getTankTypeStringForDev(int type) {
        switch (type) {
            case 1:
                return "TankModel.TYPE_PT";
            case 2:
                return "TankModel.TYPE_ST";
            case 3:
                return "TankModel.TYPE_TT";
            case 4:
                return "TankModel.TYPE_LT";
        }
        return null;
    }
}
