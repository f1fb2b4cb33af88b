package app.ui;

/**
 * Shared settings state. getInstance returns null until initialize is called, and only the first
 * call creates it.
 */
public class SalesFilter {
    /**
     * Defaults are costing method "Standard", a null reference, and zero for the amount digits,
     * quantity digits and team count.
     */
    private String costingMethod = "Standard";
    private String reference;
    private int amountDigit = 0;
    private int quantityDigit = 0;
    private int teamCount = 0;


    private static SalesFilter instance;

    public static SalesFilter getInstance() {
        return instance;
    }

    public static void initialize() {
        if (instance == null) {
            instance = new SalesFilter();
        }
    }

    public int getAmountDigit() {
        return amountDigit;
    }

    public String getCostingMethod() {
        return costingMethod;
    }

    public String getReference() {
        return reference;
    }

    public int getQuantityDigit() {
        return quantityDigit;
    }

    public void setAmountDigit(int amountDigit) {
        this.amountDigit = amountDigit;
    }

    public void setCostingMethod(String costingMethod) {
        this.costingMethod = costingMethod;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setTeamCount(int teamCount) {
        this.teamCount = teamCount;
    }

    public void setQuantityDigit(int quantityDigit) {
        this.quantityDigit = quantityDigit;
    }
}
