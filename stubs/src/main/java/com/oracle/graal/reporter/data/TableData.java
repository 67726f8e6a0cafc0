// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.reporter.data;

import jdk.graal.compiler.util.json.JsonBuilder;
import java.util.List;

public class TableData {
    public TableData(List arg0, List arg1) {
    }

    public TableData(List arg0, List arg1, Object arg2, boolean arg3, Object arg4) {
    }


    public static class AccordionRowData extends RowData {
        public AccordionRowData(List arg0, boolean arg1, int arg2, TableData arg3) {
            super(arg0, arg1);
        }

    }

    public static class CellData {
        public void toJson(JsonBuilder.ObjectBuilder builder) throws java.io.IOException {
        }
    }

    public static class HeaderCellData extends CellData {

        public static enum SortType {
            STRING,
            NUMBER;
        }
}

    public static class HeaderRowData {
        public HeaderRowData(List arg0) {
        }

    }

    public static class IconCellData extends CellData {
        public IconCellData(String arg0, String arg1) {
        }

    }

    public static class LinksCellData extends CellData {
        public LinksCellData(List arg0, List arg1, String arg2) {
        }

        public LinksCellData(List arg0, List arg1) {
        }

    }

    public static class RowData {
        public RowData(List arg0, boolean arg1) {
        }

        public RowData(List arg0) {
        }

    }

    public static class TextCellData extends CellData {
        public TextCellData(String arg0, Object arg1, Object arg2) {
        }

        public TextCellData(String arg0, Object arg1) {
        }

        public TextCellData(String arg0) {
        }

    }

    public static class TextHeaderCellData extends HeaderCellData {
        public TextHeaderCellData(String arg0, Object arg1, String arg2, boolean arg3, Object arg4, boolean arg5, String[] arg6, String[] arg7, String[] arg8) {
        }

        public TextHeaderCellData(String arg0, Object arg1, Object arg2, boolean arg3, Object arg4) {
        }

        public TextHeaderCellData(String arg0, Object arg1) {
        }

        public TextHeaderCellData(String arg0) {
        }

    }

    public static class TitleHeaderCellData extends HeaderCellData {
        public TitleHeaderCellData(String arg0) {
        }

        public TitleHeaderCellData(String arg0, Object arg1) {
        }

    }

    public static class BadgesCellData extends CellData {
        public BadgesCellData(List arg0, List arg1, String arg2) {
        }

        public BadgesCellData(List arg0) {
        }

        public BadgesCellData(List arg0, List arg1) {
        }

    }

    public static class RawCellData extends CellData {
        public RawCellData(String arg0, String arg1) {
        }

        public RawCellData(String arg0) {
        }

    }

    public static class SizeCellData extends CellData {
        public SizeCellData(String arg0, double arg1) {
        }

    }

    public static class TotalHeaderCellData extends HeaderCellData {
        public TotalHeaderCellData(String arg0, String arg1, Object arg2, Object arg3, boolean arg4) {
        }

    }

    public void toJson(Object arg0) {
    }

    public static class FooterCellData {
        public FooterCellData() {
        }

        public FooterCellData(String arg0, int arg1) {
        }

    }
}
