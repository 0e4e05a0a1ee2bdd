/*
 * Row model for one income entry, drawn by IncomeAdapter.getIncomeView because getViewType returns
 * 1. That view shows the subtitle as time, the amount as coin count, iconRes as coin logo and
 * actionType as the item logo. Extra appears as account status only for the Invite,
 * SendRedPackage, Withdraw and Flow types, and the header getters return placeholders such as -1.
 */
package unnamed;

public class IncomeActionItem extends IncomeItem {
    /**
     * A drawable resource id passed to the view's coin logo; 0 unless set.
     */
    private int iconRes;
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

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public int getIconRes() {
        return iconRes;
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
        return -1;
    }

    @Override
    public int getTodayCoinAmount() {
        return -1;
    }

    @Override
    public String getHeaderTip() {
        return null;
    }

    @Override
    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setActionType(UserCenterTypes.TaskType actionType) {
        this.actionType = actionType;
    }

    @Override
    public UserCenterTypes.TaskType getActionType() {
        return actionType;
    }

    @Override
    public int getViewType() {
        return 1;
    }
}
