/*
 * Abstract class with no members; it holds no state or behaviour.
 */
package net.lormelix.notiarch;

public abstract class NotiBase {
}
