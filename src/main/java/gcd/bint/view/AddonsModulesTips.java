/*
 * Shows tips for the add-on modules that are enabled, with buttons to close or start. bind walks
 * the given modules, maps the database key of each enabled one to an icon and a string resource,
 * and gives the resulting adapter to the list on the UI thread. The close and start buttons
 * forward to the CloseListener passed to bind.
 */
package gcd.bint.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import gcd.bint.R;
import gcd.bint.activity.Base;
import gcd.bint.model.AddonsModuleModel;
import gcd.bint.model.AddonsModulesTipsModel;
import gcd.bint.view.adapter.AddonsModulesTipsAdapter;
import gcd.bint.widget.AppButton;

import java.util.ArrayList;

public class AddonsModulesTips extends RelativeLayout implements View.OnClickListener {
    
    /**
     * Lets init run once, although each chained constructor calls it.
     */
    private boolean initialized;
    
    private Base base;
    
    private ListView listview;
    
    private CloseListener mCloseListener;
    
    /**
     * Callback for the two buttons, supplied through bind.
     */
    public interface CloseListener {
        public void start();
        public void close();
    }
    
    public AddonsModulesTips(Context context) {
        this(context, null);
        init();
    }

    public AddonsModulesTips(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    public AddonsModulesTips(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    private void init() {
        if (initialized) return;
        
        initialized = true;
        
        base = (Base) getContext();
        
        LayoutInflater.from(getContext()).inflate(R.layout.addons_modules_tips, this, true);
        
        listview = findViewById(R.id.listview);
        
        AppButton close = findViewById(R.id.close);
        AppButton start = findViewById(R.id.start);
        
        close.setOnClickListener(this);
        start.setOnClickListener(this);
    }
    
    public void bind(ArrayList<AddonsModuleModel> modules, CloseListener listener) {
        mCloseListener = listener;
        
        final AddonsModulesTipsAdapter adapter = new AddonsModulesTipsAdapter();
        
        for (AddonsModuleModel module : modules) {
            
            // Modules whose model says disabled get no tip row.
            if (!module.isEnabled()) continue;
            
            // A key not matched below still adds a row, with both resource ids left at 0.
            int imageResId = 0;
            int textResId = 0;
            
            switch (module.getDBKey()) {
                case "enable_chat_text": {
                    imageResId = R.drawable.ic_chat_text;
                    textResId = R.string.main_home_tab_addons_modules_tips_chat_text;
                    break;
                }
                case "enable_chat_voice": {
                    imageResId = R.drawable.ic_chat_voice;
                    textResId = R.string.main_home_tab_addons_modules_tips_chat_voice;
                    break;
                }
                case "enable_palyers_stats": {
                    imageResId = R.drawable.ic_player_list;
                    textResId = R.string.main_home_tab_addons_modules_tips_players_stats;
                    break;
                }
            }
            
            adapter.add(new AddonsModulesTipsModel(imageResId, textResId));
        }
        
        // runOnUiThread lets bind be called from a background thread; on the UI thread the adapter
        // is set at once.
        base.runOnUiThread(() -> listview.setAdapter(adapter));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close: {
                // The listener is null until bind runs, so taps before that are ignored.
                if (mCloseListener != null) mCloseListener.close();
                break;
            }
            case R.id.start: {
                if (mCloseListener != null) mCloseListener.start();
                break;
            }
        }
    }
}
