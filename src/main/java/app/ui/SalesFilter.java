package app.ui;

/**
 * Shared filter state. getInstance returns null until initialize is called, and only the first
 * call creates it.
 */
public class SalesFilter {
    /**
     * Defaults are type "Standard", a null reference, and zero for row count, page index and page
     * size.
     */
    private String salesType = "Standard";
    private String reference;
    private int rowCount = 0;
    private int pageIndex = 0;
    private int pageSize = 0;


    private static SalesFilter instance;

    public static SalesFilter getInstance() {
        return instance;
    }

    public static void initialize() {
        if (instance == null) {
            instance = new SalesFilter();
        }
    }

    public int getRowCount() {
        return rowCount;
    }

    public String getSalesType() {
        return salesType;
    }

    public String getReference() {
        return reference;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public void setSalesType(String salesType) {
        this.salesType = salesType;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }
}
