/*
 * Concrete archive reader that keeps every base behaviour, including the no-op handling of
 * CacheResult tags.
 */
package unnamed;

import android.os.AsyncTask;

public class DefaultArchiveReader extends ArchiveReader {
    DefaultArchiveReader(final AsyncTask<Void, Void, SavedPageLoader.ReadResult> task) {
        super(task);
    }
}
