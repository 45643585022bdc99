/*
 * Represents one installation option, read from JSON or built directly, resolving its numeric id
 * to an ID constant at construction. For the tank-selection option it also holds the chosen tanks,
 * while done marks completion, and reset clears both so the option can be reused.
 */
package gcd.bint.model;

import android.content.Context;

import gcd.bint.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Installation option parsed from JSON
 */
public class InstallOption {

    private final int id;
    private final ID enumId;
    private final boolean is_required;
    private final JSONObject instructions;

    private boolean done;

    // select tanks option - tank objects array
    private ArrayList<AssetsModels.Tank> tanks = new ArrayList<>();

    public enum ID {
        NULL(0), SELECT_TANKS(1);

        private int id;

        ID(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }
    }

    public InstallOption(JSONObject json) throws JSONException {
        // A missing or JSON-null id becomes 0, which resolves to ID.NULL.
        this.id = json.has("id") && !json.isNull("id") ? json.getInt("id") : 0;
        // enumId() reads this.id, so it must run after id is assigned; id 1 gives SELECT_TANKS,
        // while 0 or an unlisted number such as 7 gives NULL.
        this.enumId = enumId();
        this.is_required = json.has("is_required") && !json.isNull("is_required") && json.getBoolean("is_required");
        this.instructions = json.has("instructions") && !json.isNull("instructions") ? json.getJSONObject("instructions") : null;
    }

    public InstallOption(int id, boolean is_required, JSONObject instructions) {
        this.id = id;
        this.enumId = enumId();
        this.is_required = is_required;
        this.instructions = instructions;
    }

    public void done() {
        this.done = true;
    }

    public boolean isDone() {
        return this.done;
    }

    public int getId() {
        return this.id;
    }

    public ID getEnumId() {
        return this.enumId;
    }

    private ID enumId() {
        if (equals(ID.SELECT_TANKS))
            return ID.SELECT_TANKS;
        else
            return ID.NULL;
    }

    /**
     * An overload taking ID, not an override of Object.equals, so equals(Object) calls never reach
     * it.
     */
    public boolean equals(ID id) {
        return this.id == id.getId();
    }

    public boolean isRequired() {
        return this.is_required;
    }

    public JSONObject getInstructions() {
        return this.instructions;
    }

    /**
     * Only SELECT_TANKS has a display string; every other option returns the literal text "null".
     */
    public String getName(Context ctx) {
        switch (this.enumId) {
            case SELECT_TANKS:
                return ctx.getString(R.string.mod_view_tab_installation_manager_main_install_options_select_tanks);

            default:
                return "null";
        }
    }

    //----------------------------------------------------------------------
    // - Select tanks option
    //----------------------------------------------------------------------

    public void setTanks(ArrayList<AssetsModels.Tank> tanks) {
        this.tanks = tanks;
    }

    public ArrayList<AssetsModels.Tank> getTanks() {
        return this.tanks;
    }

    public int getNumberFilesToAdd() {
        return this.tanks.size();
    }

    /**
     * clear() empties the list object itself, so a list passed to setTanks and still held by the
     * caller is emptied too.
     */
    public void reset() {
        done = false;
        tanks.clear();
    }
}
