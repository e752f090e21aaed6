/*
 * Marker interface with no methods, so implementers gain no behavior from it.
 */
package net.lormelix.cmp;

public interface ConsentCallback {
}
