package unnamed;

/**
 * A data holder instance that wraps a {@link SettingsFragment2}.
 */
public class DataHolder {

    public final SettingsFragment2 data;

    public DataHolder(SettingsFragment2 data) {
        this.data = data;
    }
}
