package net.lormelix.util.async;

/**
 * A ResultProvider meant to be run through TaskRunner (ensureAsyncResult, ensureSingleCall).
 */
public interface AsyncSupplier extends ResultProvider {
}
