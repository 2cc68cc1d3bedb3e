/*
 * The three non-failure outcomes a download answer can have for the part file.
 */
package unnamed;

public enum RangeStatus implements RangeResult {
    APPEND, REWRITE, COMPLETE
}
