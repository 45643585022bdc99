/*
 * Background task that reads a battle loading screenshot. It crops the prepared frame into 14
 * fixed rows, seven allies on the left and seven enemies on the right, and reads each row's
 * nickname, platoon digit and vehicle number by text recognition. Each player is reported to the
 * Listener; an unreadable vehicle number aborts the scan with ERROR. After all rows, allies are
 * linked to the user's platoon and the full list is handed over. The task also sets shared static
 * state: map name, tank name, second platoon member and the user's platoon number.
 */
package gcd.bint.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.model.PlayerModel;
import gcd.bint.model.Rectangle;
import gcd.bint.model.TankModel;
import gcd.bint.model.User;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PCR extends AsyncTask<Object, Void, PCR.Status> {
    private final ArrayList<Player> mScannedPlayers = new ArrayList<>();
    private Listener listener;
    public int number_of_players;
    private Bitmap screenshot;

    public PCR(Bitmap bitmapScreenshot, Listener listener) {
        this.screenshot = bitmapScreenshot;
        this.listener = listener;
    }

    public static CheckBitmap isBattleLoadingScreen(Bitmap screenshot) {
        final CheckBitmap cb = new CheckBitmap();

        final Bitmap preparedScreenshot = ImageProcessing.getPCRSpace(screenshot);

        // With no prepared frame, isFirstNicknameFounded stays false.
        if (preparedScreenshot == null) return cb;

        final Bitmap mutableScreenshot = preparedScreenshot.copy(preparedScreenshot.getConfig(), preparedScreenshot.isMutable());
        // Crops the first ally's nickname box, which needs the prepared frame to be at least 960
        // by 188 pixels (40 + 920 wide, 0 + 188 tall).
        final Bitmap tmp1 = Bitmap.createBitmap(mutableScreenshot, ScanParams.NICKNAME_ML_L, ScanParams.ROW_MT[0],
                ScanParams.NICKNAME_W, ScanParams.NICKNAME_H);

        final String extractText = extractText(tmp1, 24);

        Timber.d("[AUTO_SCAN] Detect nickname: %s", extractText.equals("") ? null : extractText);

        tmp1.recycle();

        // Three or more recognized characters count as a nickname: "" or "ab" give false, "abc"
        // gives true.
        cb.isFirstNicknameFounded = (extractText.length() >= 3);

        mutableScreenshot.recycle();

        return cb;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // On an AsyncTask this runs on the UI thread before doInBackground starts.
        listener.prepare();
    }

    @Override
    protected PCR.Status doInBackground(Object... params) {
        // The caller must pass a Context as the first argument to execute.
        final Context context = (Context) params[0];

        final Bitmap preparedScreenshot = ImageProcessing.getPCRSpace(screenshot);

        if (preparedScreenshot == null) {
            // A frame wider than the scan layout scales to too few rows for it.
            listener.error(context.getString(R.string.pcr_warning_toast_screenshot_too_short));
            // Here listener.error is called on the background thread, unlike prepare and finish,
            // which run on the UI thread.
            return Status.ERROR;
        }

        // From here on the screenshot field points to the prepared copy, and every crop below is
        // taken from it.
        screenshot = preparedScreenshot.copy(preparedScreenshot.getConfig(), preparedScreenshot.isMutable());

        preparedScreenshot.recycle();

        final ArrayList<Rectangle> div_PLATOON = new ArrayList<>();
        final ArrayList<Rectangle> div_NICKNAME = new ArrayList<>();
        final ArrayList<Rectangle> div_TANK = new ArrayList<>();

        // Indices 0 to 6 use the left offsets with ROW_MT[i]; indices 7 to 13 use the right
        // offsets with ROW_MT[i - 7]. For example, i = 9 puts the nickname box at x = 1575, y =
        // 385.
        for (int i = 0, flag = 1; i < 14; i++) {
            Rectangle rect_platoon, rect_nickname, rect_vehicle;

            if ((i < 7) && (flag != 0)) {
                rect_platoon = new Rectangle(ScanParams.PLATOON_ML_L, ScanParams.ROW_MT[i], ScanParams.PLATOON_W, ScanParams.PLATOON_H);
                rect_nickname = new Rectangle(ScanParams.NICKNAME_ML_L, ScanParams.ROW_MT[i], ScanParams.NICKNAME_W, ScanParams.NICKNAME_H);
                rect_vehicle = new Rectangle(ScanParams.TANK_ML_L, ScanParams.ROW_MT[i], ScanParams.TANK_W, ScanParams.TANK_H);

                if (i == 6) flag = 0;
            } else {
                final int row = i - 7;

                rect_platoon = new Rectangle(ScanParams.PLATOON_ML_R, ScanParams.ROW_MT[row], ScanParams.PLATOON_W, ScanParams.PLATOON_H);
                rect_nickname = new Rectangle(ScanParams.NICKNAME_ML_R, ScanParams.ROW_MT[row], ScanParams.NICKNAME_W, ScanParams.NICKNAME_H);
                rect_vehicle = new Rectangle(ScanParams.TANK_ML_R, ScanParams.ROW_MT[row], ScanParams.TANK_W, ScanParams.TANK_H);
            }

            div_PLATOON.add(rect_platoon);
            div_NICKNAME.add(rect_nickname);
            div_TANK.add(rect_vehicle);
        }

        // The map name is resolved from the shared map number each time a scan runs.
        StaticVars.CURRENT_MAP_NAME = Common.getMapName(StaticVars.CURRENT_MAP_NAME_NUMBER);

        final ArrayList<Bitmap> split_PLATOON = new ArrayList<>();

        // The right-hand crops reach x = 2557 (2501 + 56) and y = 1340 (1152 + 188), and
        // Bitmap.createBitmap throws if a box falls outside the frame.
        for (Rectangle r : div_PLATOON) {
            final Bitmap part = Bitmap.createBitmap(screenshot, r.x, r.y, r.width, r.height);

            split_PLATOON.add(part);
        }

        final ArrayList<Bitmap> split_NICKNAME = new ArrayList<>();

        for (Rectangle r : div_NICKNAME) {
            final Bitmap part = Bitmap.createBitmap(screenshot, r.x, r.y, r.width, r.height);

            split_NICKNAME.add(part);
        }

        final ArrayList<Bitmap> split_TANK = new ArrayList<>();

        for (Rectangle r : div_TANK) {
            final Bitmap part = Bitmap.createBitmap(screenshot, r.x, r.y, r.width, r.height);

            split_TANK.add(part);
        }

        final ArrayList<Platoon> mAllies = new ArrayList<>();

        boolean flag = true;

        for (Bitmap part_n : split_NICKNAME) {
            // The index is the row number that the platoon, nickname and vehicle lists share.
            final int index = split_NICKNAME.indexOf(part_n);

            Timber.d("stop=" + flag + " && index=" + index);

            // Reaching row 7 turns reading back on, so an empty ally row stops the remaining
            // allies but not the enemies. If rows 0 to 4 hold allies, row 5 is read, found empty
            // and clears the flag, row 6 is skipped, and rows 7 onward are read.
            if (index >= 7) {
                flag = true;
            }

            if (flag) {
                final String extractText = extractText(part_n, 24);

                if (extractText.length() >= 3) {
                    final int number = getPlatoonNumber(split_PLATOON.get(index));

                    Tank tank = getTank(split_TANK.get(index));
                    // An unreadable vehicle number ends the whole scan with ERROR, and rows
                    // already passed to readPlayerRow stay reported.
                    if (tank.status == -1) {
                        listener.error(context.getString(R.string.pcr_warning_toast_no_valid_params_tank_number));

                        return Status.ERROR;
                    } else if (tank.status == 0) {
                        listener.error(context.getString(R.string.pcr_warning_toast_tank_is_null));
                        return Status.ERROR;
                    }

                    // The image supplies only the nickname and the vehicle, so every other field
                    // is zero or empty.
                    PlayerModel model = new PlayerModel(0, extractText,
                            0, "", "", "", "",
                            "", "", "", "", "", tank.model);

                    boolean in_platoon = false;

                    if (index <= 6) {
                        // Only platoon digits 1 and 2 are kept for the platoon matching that
                        // follows the loop.
                        if (number == 1 || number == 2) {
                            mAllies.add(new Platoon(extractText, number));
                        }

                        // The user's own row is matched case-insensitively; it sets the current
                        // tank name and, when a platoon digit was read, the user's platoon number.
                        if (extractText.equalsIgnoreCase(User.instance().getNickName())) {
                            StaticVars.CURRENT_TANK_NAME = tank.model.getName();

                            if (split_PLATOON.size() >= index && number > 0) {
                                User.instance().setCurrentPlatoonNumber(number);

                                in_platoon = true;
                            }
                        }

                        model.allies();

                        listener.readPlayerRow(model);

                        Timber.d("User to allies: %d) %s-%d-%b", index, extractText, number, in_platoon);
                    } else {
                        listener.readPlayerRow(model);

                        Timber.d("User to enemies: %d) %s-%d", index - 7, extractText, number);
                    }

                    final PCR.Player player = new PCR.Player();
                    player.nickname = extractText;

                    // A row with no platoon digit, read as 0, leaves platoon null, and
                    // toJSONObject then leaves the "platoon" key out.
                    if (number > 0) {
                        player.platoon = new PCR.Platoon();
                        player.platoon.number = number;
                        player.platoon.in_platoon = in_platoon;
                    }

                    player.tank_id = tank.model.getApiId();

                    mScannedPlayers.add(player);

                    // Counts the recognized rows on both sides.
                    number_of_players++;
                } else {
                    Timber.d("%d) mExtractText.length() == 0", index);

                    flag = false;
                }
            }

            part_n.recycle();
        }

        // Each ally other than the user who shares the user's platoon number becomes the second
        // platoon member and is marked in_platoon in the scanned list.
        for (Platoon platoon : mAllies) {
            if (!platoon.nickname.equalsIgnoreCase(User.instance().getNickName())) {
                if (platoon.number == User.instance().getCurrentPlatoonNumber()) {
                    StaticVars.CURRENT_SECOND_PLATOON = platoon.nickname;

                    for (PCR.Player player : mScannedPlayers)
                        if (player.nickname.equalsIgnoreCase(platoon.nickname))
                            player.platoon.in_platoon = true;
                }
            }
        }

        try {
            // If scannedPlayers throws, the exception is only logged and the scan still returns
            // OK.
            listener.scannedPlayers(mScannedPlayers);
        } catch (Exception e) {
            Timber.e(e);
        }

        return Status.OK;
    }

    @Override
    protected void onPostExecute(Status status) {
        // ERROR does nothing here, because doInBackground has already reported it through
        // listener.error.
        switch (status) {
            case OK:
                listener.finish();

                break;
        }
    }

    //PRIVATES

    private int getPlatoonNumber(Bitmap partScreenshot) {
        // Like the other readers, this scales the crop, converts it to grayscale and thresholds it
        // with POINT_FAT before reading; it passes 1 where nickname reads pass 24.
        final Bitmap resizedScreenshot = ImageProcessing.getResizedBitmap(partScreenshot, ScanParams.POINT_SIZE * 10, false);
        final Bitmap grayscaleScreenshot = ImageProcessing.getGrayScaleBitmap(resizedScreenshot);
        final Bitmap bwScreenshot = ImageProcessing.getBlackAndWhiteBitmap(grayscaleScreenshot, ScanParams.POINT_FAT);

        final String rawPlatoonText = ImageProcessing.extractText(bwScreenshot, ScanParams.POINT_SIZE, 1);
        int number = 0;

        try {
            // Empty or non-numeric text leaves the number at 0, meaning no platoon.
            if (!rawPlatoonText.equals("")) {
                number = Integer.valueOf(rawPlatoonText);
            }
        } catch (NumberFormatException ignored) {
        }

        return number;
    }

    private Tank getTank(Bitmap partScreenshot) {
        final Bitmap resizedScreenshot = ImageProcessing.getResizedBitmap(partScreenshot, ScanParams.POINT_SIZE * 10, false);
        final Bitmap grayscaleScreenshot = ImageProcessing.getGrayScaleBitmap(resizedScreenshot);
        final Bitmap bwScreenshot = ImageProcessing.getBlackAndWhiteBitmap(grayscaleScreenshot, ScanParams.POINT_FAT);

        // The vehicle number is read with a limit of 3, and the raw number builds the TankModel.
        final int rawTankNumber = ImageProcessing.extractNumbers(bwScreenshot, ScanParams.POINT_SIZE, 3);

        if (rawTankNumber == -1) return new Tank(-1, null); // -1 = не распознал, 1 - ok

        return new Tank(1, new TankModel(rawTankNumber));
    }

    private static String extractText(final Bitmap partScreenshot, final int length) {
        final Bitmap resizedScreenshot = ImageProcessing.getResizedBitmap(partScreenshot, ScanParams.POINT_SIZE * 10, false);
        final Bitmap grayscaleScreenshot = ImageProcessing.getGrayScaleBitmap(resizedScreenshot);
        final Bitmap bwScreenshot = ImageProcessing.getBlackAndWhiteBitmap(grayscaleScreenshot, ScanParams.POINT_FAT);

        return ImageProcessing.extractText(bwScreenshot, ScanParams.POINT_SIZE, length);
    }

    public static final class CheckBitmap {
        public boolean isFirstNicknameFounded;
    }

    public enum Status {
        OK,
        ERROR
    }

    //PUBLIC TYPES

    public static final class Player {
        public String nickname;
        public Platoon platoon;
        public int tank_id;
        public long account_id;

        /**
         * A null buffer starts a new object with account_id and nickname. A buffer passed in only
         * gets platoon and tank_id added and keeps its other keys. in_platoon is written only when
         * true, and a JSONException returns null.
         */
        public JSONObject toJSONObject(JSONObject buffer) {
            try {
                if (buffer == null)
                    buffer = new JSONObject().put("account_id", account_id).put("nickname", nickname);
                if (platoon != null) {
                    JSONObject platoon_buffer = new JSONObject()
                            .put("number", platoon.number);
                    if (platoon.in_platoon) platoon_buffer.put("in_platoon", true);

                    buffer.put("platoon", platoon_buffer);
                }

                buffer.put("tank_id", tank_id);
            } catch (JSONException e) {
                Timber.e(e);

                return null;
            }

            return buffer;
        }
    }

    public static final class Platoon {
        public String nickname;
        public int number;
        public boolean in_platoon;

        private Platoon() {
        }

        private Platoon(String nickname, int number) {
            this.nickname = nickname;
            this.number = number;
        }
    }

    public interface Listener {
        void prepare();

        void error(String toast);

        void finish();

        void readPlayerRow(PlayerModel model);

        void scannedPlayers(ArrayList<Player> players) throws Exception;

        void averageRating(int r, int z);
    }

    /**
     * status is -1 when the vehicle number could not be read and 1 when it was.
     */
    private class Tank {
        private int status;
        private TankModel model;

        private Tank(int status, TankModel model) {
            this.status = status;
            this.model = model;
        }
    }

    /**
     * Pixel offsets inside the prepared frame: ML_L and ML_R are the left edges of the ally and
     * enemy columns, and W and H give each box's size.
     */
    private static final class ScanParams {
        /**
         * Top edge of each of the seven rows, spaced about 192 pixels apart.
         */
        private static int[] ROW_MT = new int[]{0, 193, 385, 576, 770, 961, 1152};

        private static int POINT_FAT = 0;
        private static int POINT_SIZE = 20; //Размер шрифта для сканирования

        private static int PLATOON_ML_L = 0;
        private static int PLATOON_ML_R = 1535;
        private static int PLATOON_W = 38;
        private static int PLATOON_H = 188;

        private static int NICKNAME_ML_L = 40;
        private static int NICKNAME_ML_R = 1575;
        private static int NICKNAME_W = 920;
        private static int NICKNAME_H = 188;

        private static int TANK_ML_L = 965;
        private static int TANK_ML_R = 2501;
        private static int TANK_W = 56;
        private static int TANK_H = 188;

        private static int AUTO_SCAN_ML = 1218;
        private static int AUTO_SCAN_MT = 493;
        private static int AUTO_SCAN_W = 123;
        private static int AUTO_SCAN_H = 29;
    }
}
