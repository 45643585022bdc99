/*
 * Builds a vertical list of install options, one inflated Row per InstallOption, and sends taps on
 * any row's root to a single Listener along with that row's current index. init must run before
 * add, because add passes the current Listener to each new Row and the row keeps it; a later init
 * does not reach rows that already exist. resetAll and getOptions walk the children and cast each
 * one to Row, so only Rows may be added to this layout.
 */
package gcd.bint.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import gcd.bint.R;
import gcd.bint.model.InstallOption;
import gcd.bint.util.Colors;
import gcd.bint.widget.AppTextView;

import java.util.ArrayList;

public class InstallOptionsList extends LinearLayout {

    private Listener Listener;

    public InstallOptionsList(Context Context) {
        this(Context, null);
    }

    public InstallOptionsList(Context Context, AttributeSet AttributeSet) {
        this(Context, AttributeSet, 0);
    }

    public InstallOptionsList(Context Context, AttributeSet AttributeSet, int DefStyle) {
        super(Context, AttributeSet, DefStyle);
        setOrientation(VERTICAL);
    }

    public void init(Listener Listener) {
        this.Listener = Listener;
    }

    public void add(InstallOption Option) {
        Row Row = new Row(getContext());
        Row.bind(Option, Listener);
        addView(Row);
    }

    /**
     * Clears the state of every option and then repaints its indicator; without the indicator call
     * the colour would keep showing the old done state.
     */
    public void resetAll() {
        for (int X = 0; X < this.getChildCount(); ++X) {
            InstallOptionsList.Row Row = (InstallOptionsList.Row) this.getChildAt(X);
            Row.getOption().reset();
            Row.indicator();
        }
    }

    /**
     * Returns a new list in child order, but the options are the objects the rows hold, so
     * changing them affects the rows on their next indicator call.
     */
    public ArrayList<InstallOption> getOptions() {
        ArrayList<InstallOption> Options = new ArrayList<>();
        for (int X = 0; X < this.getChildCount(); ++X) {
            InstallOptionsList.Row Row = (InstallOptionsList.Row) this.getChildAt(X);
            Options.add(Row.getOption());
        }
        return Options;
    }

    public interface Listener {
        void event(int Position, Row Row);
    }

    public static class Row extends LinearLayout implements View.OnClickListener {

        private final LinearLayout root;
        private final View indicator;
        private final AppTextView name;
        private final AppCompatImageView info;

        private Listener Listener;

        private InstallOption Option;

        public Row(Context Context) {
            this(Context, null);
        }

        public Row(Context Context, AttributeSet AttributeSet) {
            this(Context, AttributeSet, 0);
        }

        public Row(Context Context, AttributeSet AttributeSet, int DefStyle) {
            super(Context, AttributeSet, DefStyle);
            LayoutInflater.from(getContext()).inflate(R.layout.install_options_row, this, true);

            root = findViewById(R.id.root);
            indicator = findViewById(R.id.indicator);
            name = findViewById(R.id.name);
            info = findViewById(R.id.info);
        }

        /**
         * Must run before any click or indicator call, since both use Option and Listener.
         */
        public void bind(InstallOption Option, Listener Listener) {
            this.Option = Option;
            this.Listener = Listener;
            name.setText(Option.getName(getContext()));
            indicator();
            root.setOnClickListener(this);
            info.setOnClickListener(this);
        }

        /**
         * Red only for a required option that is not yet done; an option that is not required is
         * always green, whatever its done state.
         */
        public void indicator() {
            indicator.setBackgroundColor(Option.isRequired() ? (Option.isDone() ? Colors.COLOR_GREEN : Colors.COLOR_RED) : Colors.COLOR_GREEN);
        }

        public InstallOption getOption() {
            return Option;
        }

        @Override
        public void onClick(View View) {
            // Both the row root and the info icon use this handler, but only clicks on the root
            // reach the listener, with the row's index in the list.
            if (View.getId() == R.id.root) {
                // The index is looked up at click time, so it stays correct after earlier rows are
                // removed; the cast requires the row to sit directly inside an InstallOptionsList.
                Listener.event(((InstallOptionsList) getParent()).indexOfChild(this), this);
            }
        }
    }
}
