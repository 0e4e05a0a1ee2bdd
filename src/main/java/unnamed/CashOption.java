/*
 * Model for one cash option in the grid: a fixed key, the cash and coin unit texts shown in its
 * row, and the enabled flag that decides whether CashGridAdapter lets it be selected.
 */
package unnamed;

public class CashOption {
    private final String key;
    private String cashUnit;
    private String coinUnit;
    private boolean enabled;

    public CashOption(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getCashUnit() {
        return cashUnit;
    }

    public void setCashUnit(String unit) {
        this.cashUnit = unit;
    }

    public String getCoinUnit() {
        return coinUnit;
    }

    public void setCoinUnit(String coinUnit) {
        this.coinUnit = coinUnit;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
