/*
 * The resume states that carry no offset, unlike ResumeOffset.
 */
package unnamed;

public enum ResumeVerdict implements ResumeState {
    DONE, RESET
}
