package com.qm.browser.navigation;

import java.util.List;

/**
 * <p>
 * Table is the table element of the page XML, consist of rows.
 * </p>
 */
public class Table {
    /** ===== ===== ===== Constructor ===== ===== ===== */
    public Table() {
        super();
    }

    /**
     * The name is accepted but not stored.
     */
    public void setName(String name) {

    }

    private List<TableRow> rows;

    public List<TableRow> getRows() {
        return rows;
    }
    public void setRows(List<TableRow> rows) {
        this.rows = rows;
    }
}
