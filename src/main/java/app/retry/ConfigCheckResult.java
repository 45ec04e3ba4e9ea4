/*
 * Lists the three possible results of a configuration check.
 */
package app.retry;

public enum ConfigCheckResult {
    OK,
    BAD_CONFIG,
    AUTH_ERROR
}
