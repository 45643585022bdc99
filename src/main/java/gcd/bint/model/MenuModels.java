/*
 * Two menu item kinds, Setting and Instruction, with identical shape: two final int values fixed
 * at construction plus a selected flag that starts false and is changed through setSelected.
 */
package gcd.bint.model;

public class MenuModels {

    public final static class Setting {

        private final int name;
        private final int layout;
        private boolean selected;

        public Setting(int name, int layout) {
            this.name = name;
            this.layout = layout;
        }

        public int getName() {
            return this.name;
        }

        public int getLayout() {
            return this.layout;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return this.selected;
        }
    }

    /**
     * Shares no supertype with Setting, so code handling both kinds must treat them separately.
     */
    public final static class Instruction {

        private final int name;
        private final int layout;
        private boolean selected;

        public Instruction(int name, int layout) {
            this.name = name;
            this.layout = layout;
        }

        public int getName() {
            return name;
        }

        public int getLayout() {
            return layout;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }
    }

}
