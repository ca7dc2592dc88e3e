package com.rs.systembattery.bulter.ui.ring;

import java.util.List;

/**
 * The sub columns of a column, from p/q_col_sub.
 */
public class XTColumnSutBean {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<Col> cols;

        public List<Col> getCols() {
            return cols;
        }

        public static class Col {
            private String id;
            private String name;
            /**
             * The column whose rings are shown; set by the app.
             */
            private boolean selected;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public boolean isSelected() {
                return selected;
            }

            public void setSelected(boolean selected) {
                this.selected = selected;
            }
        }
    }
}
