/*
 * Declares two constants: run as non-expedited work, or drop the request.
 */
package androidx.work;

public enum c0 {
    RUN_AS_NON_EXPEDITED_WORK_REQUEST,
    DROP_WORK_REQUEST
}
