package unnamed;

public class FlagEvent {

    public final boolean flag;

    public FlagEvent(boolean flag) {
        this.flag = flag;
    }
}
