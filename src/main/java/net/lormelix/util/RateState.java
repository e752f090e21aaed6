package net.lormelix.util;

/**
 * In-memory mirror of the rate prompt's "rta_opt_out" setting for the running process.
 */
public abstract class RateState
{
    public static boolean optedOut;
}
