/*
 * Row model for a detail entry, which IncomeAdapter draws with its detail layout because
 * getViewType returns 2. Only title, subtitle, amount, extra and actionType are read there; the
 * header getters return zero, empty or null placeholders, since only header rows use them.
 */
package unnamed;

public class DetailItem extends IncomeItem {
    private String title;
    private String subtitle;
    private String amount;
    private UserCenterTypes.TaskType actionType;
    private String extra;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAmount() {
        return amount;
    }

    @Override
    public int getIconRes() {
        return 0;
    }

    public void setActionType(UserCenterTypes.TaskType actionType) {
        this.actionType = actionType;
    }

    @Override
    public UserCenterTypes.TaskType getActionType() {
        return actionType;
    }

    @Override
    public int getHeaderCount() {
        return 0;
    }

    @Override
    public String getAddCnyAmount() {
        return "";
    }

    @Override
    public int getTodayCashAmount() {
        return 0;
    }

    @Override
    public int getTodayCoinAmount() {
        return 0;
    }

    @Override
    public String getHeaderTip() {
        return null;
    }

    @Override
    public int getViewType() {
        // Must match the detail case in IncomeAdapter.getView and stay below its getViewTypeCount
        // of 3.
        return 2;
    }

    @Override
    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
