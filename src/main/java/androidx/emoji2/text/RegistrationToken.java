package androidx.emoji2.text;

/**
 * App class (not part of emoji2): result handler of the FCM token registration with the backend
 * (FCM.sendRegistrationIdToBackend). BackendTask reads the token it was made for from its token field.
 */
public final class RegistrationToken {
    /** The FCM token sent to the backend. */
    public final String token;
    public final byte kind;

    public RegistrationToken(String token, byte kind) {
        this.token = token;
        this.kind = kind;
    }
}
