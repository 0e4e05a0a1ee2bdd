package unnamed;

/**
 * A page whose web view hosts a JavaScript bridge (InviteJsBridge).
 */
public interface JsHost {
}
