/*
 * Turns the serialized section map into two lookups, a parent-to-children multimap and an
 * id-to-section map, then reuses one adapter for every level. showSections refills the adapter for
 * a parent id and records that id in mParent. onBackPressed uses mParent with the id map to climb
 * one level. A click either descends or finishes with the chosen id.
 */
package gcd.bint.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ContentFrameLayout;

import com.google.common.collect.HashMultimap;

import gcd.bint.R;
import gcd.bint.model.ModsSection;
import gcd.bint.util.Common;
import gcd.bint.view.adapter.ModsSectionsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

/**
 * Picks a mod section from the extra "sections" (section id -> section JSON), one level of the tree
 * at a time. A section with children opens its children; any other section is the result: RESULT_OK
 * with int extra "selected_section". Back goes one level up, and from the top level cancels.
 */
public class SelectModSectionActivity extends AppCompatActivity {
    /**
     * Keyed by parent id, so a section id present as a key means that section has children.
     */
    private final HashMultimap<Integer, ModsSection> sections = HashMultimap.create();
    /**
     * Used only by back navigation, to find the parent of the level on screen.
     */
    private final HashMap<Integer, ModsSection> sectionsById = new HashMap<>();
    private ModsSectionsAdapter mModsSectionsAdapter;
    /**
     * Id whose children are shown; 0 for the top level.
     */
    private int mParent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.i("----- onCreate -----");
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        Common.fullScreenNoTitle(this);
        ContentFrameLayout content = findViewById(android.R.id.content);
        content.setBackgroundResource(R.drawable.bg_image);

        setContentView(R.layout.select_mod_section_activity);

        // Only the values are used; each section's id and parent come from its own JSON.
        HashMap<Integer, String> data = Common.cast(getIntent().getSerializableExtra("sections"));
        for (String json : data.values()) {
            ModsSection section = new ModsSection(json);
            sections.put(section.getParent(), section);
            sectionsById.put(section.getId(), section);
        }

        mModsSectionsAdapter = new ModsSectionsAdapter(sections, (position, section) -> {
            // A key in the multimap means the section has at least one child, so the click
            // descends instead of returning a result.
            if (sections.containsKey(section.getId())) {
                showSections(section.getId());
            } else {
                setResult(RESULT_OK, new Intent().putExtra("selected_section", section.getId()));
                finish();
            }
        });
        // Empty sections stay selectable: a new mod may be the first of its section.
        mModsSectionsAdapter.select(true);
        ((ListView) findViewById(R.id.sections)).setAdapter(mModsSectionsAdapter);

        showSections(0);
    }

    /**
     * Shows the children of parent sorted by position.
     */
    private void showSections(int parent) {
        mParent = parent;
        // Copied because the multimap's set has no order; an id with no children gives an empty
        // list.
        List<ModsSection> children = new ArrayList<>(sections.get(parent));
        Collections.sort(children, (a, b) -> Integer.compare(a.getPosition(), b.getPosition()));
        mModsSectionsAdapter.clear();
        for (ModsSection section : children) {
            mModsSectionsAdapter.add(section);
        }
        mModsSectionsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Example: while the children of 5 are shown and section 5 has parent 2, back shows the
        // children of 2. At the top there is no section for mParent, so the default back finishes
        // with RESULT_CANCELED.
        ModsSection current = sectionsById.get(mParent);
        if (current != null) {
            showSections(current.getParent());
        } else {
            super.onBackPressed();
        }
    }
}
