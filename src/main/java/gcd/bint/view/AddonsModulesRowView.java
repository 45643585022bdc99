/*
 * Renders one row of an add-on module list and turns taps on the row into toggles of a boolean
 * stored in the main MMKV store under the module's key. bind reads that flag, copies it into the
 * model, styles the row and registers the row as its own listener. A tap on the row writes the
 * inverse flag, shows a toast, marks the position selected in the adapter, refreshes the list and
 * tells the adapter's Listener. The info and settings icons only forward the module key to that
 * Listener.
 */
package gcd.bint.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatImageView;

import com.tencent.mmkv.MMKV;

import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.model.AddonsModuleModel;
import gcd.bint.util.Common;
import gcd.bint.util.Converter;
import gcd.bint.util.DB;
import gcd.bint.view.adapter.AddonsModulesAdapter;
import gcd.bint.widget.AppTextView;
import gcd.bint.widget.AppToast;

public class AddonsModulesRowView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
    
    private ListView listView;
    
    private AddonsModulesAdapter adapter;
    
    private MMKV main;
    
    /**
     * Index of this row in the list, handed to the adapter as the selected position and to the
     * Listener.
     */
    private int position;
    
    /**
     * Enabled state read at bind time; onClick does not update it, so a second tap before the next
     * bind writes the same value again.
     */
    private boolean isEnabled;
    
    private AddonsModuleModel module;
    
    private AddonsModulesAdapter.Listener listener;
    
    private final LinearLayout root;
    
    private final AppTextView name;
    
    private final AppCompatImageView info;
    
    private final AppCompatImageView settings;
    
    public AddonsModulesRowView(Context context) {
        this(context, null);
    }
    
    public AddonsModulesRowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AddonsModulesRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(getContext()).inflate(R.layout.addons_module_row, this, true);
        
        root = findViewById(R.id.root);
        name = findViewById(R.id.name);
        info = findViewById(R.id.info);
        settings = findViewById(R.id.settings);
    }
    
    public void bind(ListView listView, int position, AddonsModuleModel module, AddonsModulesAdapter.Listener listener) {
        this.listView = listView;
        // The list must be backed by an AddonsModulesAdapter, or this cast throws
        // ClassCastException.
        this.adapter = (AddonsModulesAdapter) listView.getAdapter();
        
        this.position = position;
        this.module = module;
        this.listener = listener;
        
        main = DB.main();
        // A missing key counts as disabled, and the stored value overrides whatever the model
        // held.
        module.setEnabled(isEnabled = main.getBoolean(module.getDBKey(),false));
        
        name.setText(module.getName());
        
        // Enabled rows get a tinted background, white text and fully opaque icons; disabled rows
        // get no background, grey text and icons at 0.7 alpha.
        if (isEnabled) {
            root.setBackgroundColor(Color.parseColor("#9948647C"));
            name.setTextColor(Color.WHITE);
            info.setImageAlpha(Converter.imageAlpha(1.0f));
            settings.setImageAlpha(Converter.imageAlpha(1.0f));
        } else {
            root.setBackgroundColor(0);
            name.setTextColor(Color.parseColor("#CECECE"));
            info.setImageAlpha(Converter.imageAlpha(0.7f));
            settings.setImageAlpha(Converter.imageAlpha(0.7f));
        }
        
        root.setOnClickListener(this);
        root.setOnLongClickListener(this);
        info.setOnClickListener(this);
        settings.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.root: {
                
                // Chat text and chat voice can only be toggled while the module stored under
                // enable_palyers_stats is on; otherwise the phone vibrates for 50 ms, a toast
                // names the required module and nothing is stored.
                final boolean isChatText = module.getDBKey().equals("enable_chat_text");
                final boolean isChatVoice = module.getDBKey().equals("enable_chat_voice");
                if (isChatText || isChatVoice) {
                    if (!main.getBoolean("enable_palyers_stats",false)) {
                        Common.vibrate(50L);
                        new AppToast(getContext(), String.format(getResources().getString(R.string.main_home_tab_addons_module_required), getResources().getString(R.string.main_home_tab_addons_module_players_stats)));
                        return;
                    }
                }
                
                adapter.setSelectedPosition(position);
                
                String required = "";
                // Extra text passed into the toast format while the service is running; empty
                // otherwise.
                if (StaticVars.BINT_SERVICE_IS_RUNNING) required = getResources().getString(R.string.required_restart_service);
                
                if (isEnabled) {
                    module.setEnabled(false);
                    main.encode(module.getDBKey(), false);
                    new AppToast(getContext(), String.format(getResources().getString(R.string.main_home_tab_addons_module_disabled), module.getName(), required));
                    
                    info.setImageAlpha(Converter.imageAlpha(1.0f));
                    settings.setImageAlpha(Converter.imageAlpha(1.0f));
                } else {
                    module.setEnabled(true);
                    main.encode(module.getDBKey(), true);
                    new AppToast(getContext(), String.format(getResources().getString(R.string.main_home_tab_addons_module_enabled), module.getName(), required));
                    
                    info.setImageAlpha(Converter.imageAlpha(0.7f));
                    settings.setImageAlpha(Converter.imageAlpha(0.7f));
                }
                
                // Redraws the rows so the new selection and state show.
                adapter.notifyDataSetChanged();
                
                // Runs after the new value is stored, so the Listener can read it back from the
                // store.
                listener.onClick(position, module);
                break;
            }
            case R.id.info: {
                listener.info(module.getDBKey());
                break;
            }
            case R.id.settings: {
                listener.settings(module.getDBKey());
                break;
            }
        }
    }
    
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            // Selects the row and hands it to the Listener's long-click handler; returning true
            // consumes the event so no click follows.
            case R.id.root: {
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
                listener.onLongClick(position, module);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
    
}
