package unnamed;

public class FlagHolder3 {

    public boolean flag;

    public FlagHolder3(boolean flag) {
        this.flag = flag;
    }
}
