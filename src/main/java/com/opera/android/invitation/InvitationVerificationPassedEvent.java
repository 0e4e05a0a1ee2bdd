/*
 * Empty event type with no fields, so only its class carries meaning.
 */
package com.opera.android.invitation;

public class InvitationVerificationPassedEvent {
}
