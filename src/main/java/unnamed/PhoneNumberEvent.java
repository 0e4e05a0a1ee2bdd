/*
 * Event that carries a phone number string, posted by UserCenterManager.
 */
package unnamed;

public class PhoneNumberEvent {
    /**
     * Holds the full phone number as received, not the masked form that is kept in settings.
     */
    String phone;

    public PhoneNumberEvent(String phone) {
        this.phone = phone;
    }
}
