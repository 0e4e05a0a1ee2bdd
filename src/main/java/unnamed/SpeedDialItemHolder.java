package unnamed;

public class SpeedDialItemHolder {
    public final Suggestion suggestion;

    public SpeedDialItemHolder(Suggestion suggestion) {
        this.suggestion = suggestion;
    }

}
