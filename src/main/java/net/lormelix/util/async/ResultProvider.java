/*
 * A single-value supplier that TaskRunner may run on the calling thread or on its pool.
 */
package net.lormelix.util.async;

public interface ResultProvider extends java.util.function.Supplier<Object> {
    Object get();
}
