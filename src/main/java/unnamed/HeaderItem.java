/*
 * Row model for the header row of the income list, drawn by IncomeAdapter.getHeaderView because
 * getViewType returns 0. That method reads the header count, the added CNY amount and the two
 * today amounts, formatting the last three into string resources, plus the tip. The row getters
 * return null or -1 because header rows never show them.
 */
package unnamed;

public class HeaderItem extends IncomeItem{
    /**
     * Public, so it can be set directly as well as through setHeaderCount.
     */
    public int headerCount;
    public String addCnyAmount;
    private int todayCashAmount;
    private int todayCoinAmount;
    private String headerTip;

    public void setHeaderCount(int headerCount) {
        this.headerCount = headerCount;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public String getAmount() {
        return null;
    }

    @Override
    public int getIconRes() {
        return -1;
    }

    @Override
    public UserCenterTypes.TaskType getActionType() {
        return null;
    }

    @Override
    public int getHeaderCount() {
        return headerCount;
    }

    @Override
    public String getAddCnyAmount() {
        return addCnyAmount;
    }

    public void setAddCnyAmount(String addCnyAmount) {
        this.addCnyAmount = addCnyAmount;
    }

    @Override
    public int getTodayCashAmount() {
        return todayCashAmount;
    }

    public void setTodayCashAmount(int todayCashAmount) {
        this.todayCashAmount = todayCashAmount;
    }

    @Override
    public int getTodayCoinAmount() {
        return todayCoinAmount;
    }

    public void setTodayCoinAmount(int todayCoinAmount) {
        this.todayCoinAmount = todayCoinAmount;
    }

    @Override
    public String getHeaderTip() {
        return headerTip;
    }

    public void setHeaderTip(String headerTip) {
        this.headerTip = headerTip;
    }

    @Override
    public int getViewType() {
        return 0;
    }

    @Override
    public String getExtra() {
        return null;
    }
}
