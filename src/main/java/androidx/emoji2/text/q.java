package androidx.emoji2.text;

/**
 * App class (not part of emoji2): result handler of the FCM token registration with the backend
 * (FCM.sendRegistrationIdToBackend). BackendTask reads the token it was made for from b_3.
 */
public final class q {
    /** The FCM token sent to the backend. */
    public final String b_3;
    public final byte kind;

    public q(String token, byte kind) {
        this.b_3 = token;
        this.kind = kind;
    }
}
