/*
 * Common model for income list rows. Each subclass fills the getters of its own row kind with real
 * data, returns placeholders for the rest, and picks its layout through getViewType.
 */
package unnamed;

public abstract class IncomeItem {
    public abstract String getTitle();

    public abstract String getSubtitle();

    public abstract String getAmount();

    public abstract int getIconRes();

    public abstract UserCenterTypes.TaskType getActionType();

    public abstract int getHeaderCount();

    public abstract String getAddCnyAmount();

    public abstract int getTodayCashAmount();

    public abstract int getTodayCoinAmount();

    public abstract String getHeaderTip();

    public abstract int getViewType();

    public abstract String getExtra();
}
