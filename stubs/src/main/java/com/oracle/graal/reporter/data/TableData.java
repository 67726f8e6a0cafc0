// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.reporter.data;

public class TableData {

    public static class AccordionRowData {
    }

    public static class CellData {
    }

    public static class HeaderCellData {
    }

    public static class HeaderRowData {
    }

    public static class IconCellData {
    }

    public static class LinksCellData {
    }

    public static class RowData {
    }

    public static class TextCellData {
    }

    public static class TextHeaderCellData {
    }

    public static class TitleHeaderCellData {
    }

    public static class BadgesCellData {
    }

    public static class RawCellData {
    }

    public static class SizeCellData {
    }

    public static class TotalHeaderCellData {
    }

    public void toJson(Object arg0) {
    }

    public static class FooterCellData {
    }
}
