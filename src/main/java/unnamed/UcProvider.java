package unnamed;

import android.content.Context;

/**
 * News of the UC channels (the UC source): the same channel feed as UcAdSource, with its ads handed
 * to the ad event bus under "UC".
 */
public class UcProvider extends UcAdSource {

    private static volatile UcProvider instance;

    /**
     * Lazily creates one shared instance. Only the context from the first call is kept.
     */
    public static UcProvider getInstance(Context context) {
        if (instance == null) {
            instance = new UcProvider(context);
        }
        return instance;
    }

    private UcProvider(Context context) {
        super(context);
    }

    @Override
    public AdSourceFactory.AdSourceType getSourceType() {
        return AdSourceFactory.AdSourceType.UC;
    }

    @Override
    protected String getAdKey() {
        return "UC";
    }

    @Override
    protected AdObject.AdPlatform getAdPlatform() {
        return AdObject.AdPlatform.UC;
    }

    @Override
    protected AdStatsEvent.AdSource getStatsSource() {
        return AdStatsEvent.AdSource.UC;
    }
}
