package unnamed;

/** Where a download starts from the part file: a {@link ResumeVerdict} or a {@link ResumeOffset}. */
public interface ResumeState {
}
