/*
 * Stand-in for the host's class of the same name: only what the Oracle HCM Cloud connector calls.
 */
package branobex.object;

/**
 * The host's filter of an aggregation.
 */
public class Filter {
}
