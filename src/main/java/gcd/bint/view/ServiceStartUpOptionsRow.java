/*
 * A list row for one service start-up option, whose on/off state is kept in the main MMKV store
 * under the option's database key. bind caches the list, its adapter, the position, the option and
 * a listener, copies the stored state into both the option and the row's styling, and wires the
 * clicks. Tapping the row flips the stored state, shows a toast, marks the row as selected in the
 * adapter and tells the listener. Tapping the info icon only reports the option's key.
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
import gcd.bint.model.ServiceStartUpOption;
import gcd.bint.util.Converter;
import gcd.bint.util.DB;
import gcd.bint.view.adapter.ServiceStartUpOptionsAdapter;
import gcd.bint.widget.AppTextView;
import gcd.bint.widget.AppToast;

public class ServiceStartUpOptionsRow extends LinearLayout implements View.OnClickListener
{
    public ServiceStartUpOptionsRow(Context context)
    {
        this(context, null);
    }

    public ServiceStartUpOptionsRow(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ServiceStartUpOptionsRow(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(this.getContext()).inflate(R.layout.service_startup_options_row, this, true);

        this.root = findViewById(R.id.root);
        this.name = findViewById(R.id.name);
        this.info = findViewById(R.id.info);
    }

    private MMKV main;

    private ServiceStartUpOptionsAdapter adapter;
    private ServiceStartUpOptionsAdapter.Listener listener;

    private ListView listView;

    private int position;

    private ServiceStartUpOption option;

    // VIEWS:
    private final LinearLayout root;
    private final AppTextView name;
    private final AppCompatImageView info;

    private boolean isEnabled;

    public void bind(ListView listView, int position, ServiceStartUpOption option, ServiceStartUpOptionsAdapter.Listener listener)
    {
        this.listView = listView;
        // The ListView's adapter must be a ServiceStartUpOptionsAdapter, or this cast throws
        // ClassCastException.
        this.adapter  = (ServiceStartUpOptionsAdapter) listView.getAdapter();

        this.position = position;

        this.option = option;
        this.listener = listener;

        this.main = DB.main();

        this.name.setText(option.getName());

        // A key that was never written reads as false, so new options start disabled. The option
        // object is brought in line with storage on every bind.
        this.option.setEnabled(this.isEnabled = this.main.getBoolean(option.getDBKey(), false));

        if (this.isEnabled)
        {
            this.root.setBackgroundColor(Color.parseColor("#9948647C"));
            this.name.setTextColor(Color.WHITE);
            this.info.setImageAlpha( Converter.imageAlpha(1f));
        }
        else
        {
            this.root.setBackgroundColor(Color.TRANSPARENT);
            this.name.setTextColor(Color.parseColor("#CECECE"));
            this.info.setImageAlpha(Converter.imageAlpha( 0.7f));
        }

        this.root.setOnClickListener(this);
        this.info.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.info:

                this.listener.info(this.option.getDBKey());

                break;

            case R.id.root:

                this.adapter.setSelectedPosition(this.position);

                // This fills the toast's second format slot. It is empty when the service is not
                // running, so no restart notice is added.
                final String must_restart_service = StaticVars.BINT_SERVICE_IS_RUNNING ? this.getResources().getString(R.string.required_restart_service) : "";

                // The branch uses the state read at the last bind, not the option's current flag.
                // The option and the store are both updated before notifyDataSetChanged, so any
                // row rebound through bind reads the new value.
                if (this.isEnabled)
                {
                    this.option.setEnabled(false);
                    this.main.encode(this.option.getDBKey(), false);

                    new AppToast(this.getContext(), String.format(this.getResources().getString(R.string.main_home_tab_addons_startup_option_disabled), this.option.getName(), must_restart_service));

                    this.info.setImageAlpha(Converter.imageAlpha(1f));
                }
                else
                {
                    this.option.setEnabled(true);
                    this.main.encode(this.option.getDBKey(), true);

                    new AppToast(this.getContext(), String.format(this.getResources().getString(R.string.main_home_tab_addons_startup_option_enabled), this.option.getName(), must_restart_service));

                    this.info.setImageAlpha(Converter.imageAlpha(0.7f));
                }

                this.adapter.notifyDataSetChanged();

                // The listener is told last, after storage, the toast and the adapter have been
                // updated.
                this.listener.onClick(this.position, this.option);

                break;
        }
    }
}
