/*
 * Shows an instruction screen made of a menu list and a scrollable content area that holds one
 * instruction page at a time. The menu is filled with fixed pairs of title string and page layout.
 * The first pair is marked selected and its page is added at once, so the screen is not blank
 * before any tap. Tapping a menu entry clears the content area and inflates that entry's layout
 * into a new InstructionItemView on the hosting Activity's UI thread.
 */
package gcd.bint.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.RelativeLayout;

import gcd.bint.R;
import gcd.bint.model.MenuModels;
import gcd.bint.view.adapter.MenuAdapters;
import gcd.bint.widget.AppScrollView;

public class Instructions extends RelativeLayout {

    private final AppScrollView content;

    public Instructions(Context Context) {
        this(Context, null);
    }

    public Instructions(Context Context, AttributeSet AttributeSet) {
        this(Context, AttributeSet, 0);
    }

    public Instructions(Context Context, AttributeSet AttributeSet, int DefStyle) {
        super(Context, AttributeSet, DefStyle);
        LayoutInflater.from(getContext()).inflate(R.layout.main_instructions, this, true);

        content = findViewById(R.id.content);

        // The context must be an Activity, since the callback casts it to post the swap through
        // runOnUiThread; removeAllViews runs first so the scroll view never holds more than one
        // page.
        MenuAdapters.Instruction instructionMenuAdapter = new MenuAdapters.Instruction((Position, menuItem) -> ((Activity) getContext()).runOnUiThread(() -> {
            content.removeAllViews();
            InstructionItemView itemView = new InstructionItemView(getContext());
            itemView.bind(menuItem.getLayout());
            content.addView(itemView);
        }));

        MenuModels.Instruction item_1 = new MenuModels.Instruction(R.string.main_instructions_menu_item_1, R.layout.main_instructions_item_1);
        // Marked selected so the first menu row draws highlighted, which matches the page added
        // just below.
        item_1.setSelected(true);

        // Built outside the callback because no tap has happened yet on first display.
        InstructionItemView itemView = new InstructionItemView(getContext());
        itemView.bind(item_1.getLayout());
        content.addView(itemView);

        // Entries appear in the menu in the order they are added here.
        instructionMenuAdapter.add(item_1);
        instructionMenuAdapter.add(new MenuModels.Instruction(R.string.main_instructions_menu_item_auth, R.layout.main_instructions_item_auth));
        instructionMenuAdapter.add(new MenuModels.Instruction(R.string.main_instructions_menu_item_2, R.layout.main_instructions_item_2));
        instructionMenuAdapter.add(new MenuModels.Instruction(R.string.main_instructions_menu_item_3, R.layout.main_instructions_item_3));
        instructionMenuAdapter.add(new MenuModels.Instruction(R.string.main_instructions_menu_item_4, R.layout.main_instructions_item_4));
        instructionMenuAdapter.add(new MenuModels.Instruction(R.string.main_instructions_menu_item_5, R.layout.main_instructions_item_5));
        instructionMenuAdapter.add(new MenuModels.Instruction(R.string.main_instructions_menu_item_6, R.layout.main_instructions_item_6));
        instructionMenuAdapter.add(new MenuModels.Instruction(R.string.main_instructions_menu_item_7, R.layout.main_instructions_item_7));
        instructionMenuAdapter.add(new MenuModels.Instruction(R.string.main_instructions_menu_item_8, R.layout.main_instructions_item_8));
        instructionMenuAdapter.add(new MenuModels.Instruction(R.string.main_instructions_menu_item_9, R.layout.main_instructions_item_9));
        instructionMenuAdapter.add(new MenuModels.Instruction(R.string.main_instructions_menu_item_communication, R.layout.main_instructions_item_communication));
        instructionMenuAdapter.add(new MenuModels.Instruction(R.string.main_instructions_menu_item_battle_log, R.layout.main_instructions_item_battle_log));
        instructionMenuAdapter.add(new MenuModels.Instruction(R.string.main_instructions_menu_item_shop, R.layout.main_instructions_item_shop));
        instructionMenuAdapter.add(new MenuModels.Instruction(R.string.main_instructions_menu_item_unistall_app, R.layout.main_instructions_item_unistall_app));

        ((ListView) findViewById(R.id.menu)).setAdapter(instructionMenuAdapter);
    }
}
