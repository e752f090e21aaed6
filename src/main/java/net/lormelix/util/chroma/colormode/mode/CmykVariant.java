/*
 * Adds no members, so it behaves exactly as CmykColorMode.
 */
package net.lormelix.util.chroma.colormode.mode;

public final class CmykVariant extends CmykColorMode {
}
