/*
 * Share target that passes a fragment and event type to FragmentHolder.
 */
package unnamed;

public class DefaultShareTarget extends FragmentHolder {

    public DefaultShareTarget(BaseFragment panel, ActionEvent.EventType event){
        super(panel, event);
    }
}
