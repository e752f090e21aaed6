/*
 * Declares an empty abstract base type with no fields or methods.
 */
package net.lormelix.notiarch;

public abstract class AbsNotiBase {
}
