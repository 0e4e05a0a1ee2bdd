/*
 * Maps an ad type code to its SDK initializer. Codes 7, 6 and 5 return singletons whose
 * getInstance does the SDK setup once. Any other code gets a new initializer whose initialize does
 * nothing.
 */
package unnamed;

public class AdSdkInitializer {
    public static AdSdkInitializer forType(int type) {
        switch (type) {
            case 7:
                return ToutiaoSdkInitializer.getInstance();
            case 6:
                return KsSdkInitializer.getInstance();
            case 5:
                return GdtSdkInitializer.getInstance();
            default:
                return new AdSdkInitializer();
        }
    }

    public void initialize() {}
}
