package unnamed;

import org.json.JSONException;

/**
 * Turns a channel's result page into a stored record of type T and back.
 */
public interface RecordCodec<T> {
    /** Returns the record of the page, or null when nothing of it can be stored. */
    T encode(ChannelContract.ResultPage page) throws JSONException;

    /** Rebuilds a page from a record, through the factory's createPage. */
    ChannelContract.ResultPage parse(T record, ChannelContract.SourceFactory factory) throws JSONException;
}
