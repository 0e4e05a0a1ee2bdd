/*
 * Immutable holder of one DownloadTaskItem set at construction.
 */
package unnamed;

public class ModelHolder {

    public final DownloadTaskItem model;

    public ModelHolder(DownloadTaskItem _model) {
        model = _model;
    }
}
