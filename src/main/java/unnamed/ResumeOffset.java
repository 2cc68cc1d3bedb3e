/*
 * A resume point at byte offset of the part file. equals and hashCode use only offset, so two
 * ResumeOffset(100) are equal.
 */
package unnamed;

public final class ResumeOffset implements ResumeState {
    public final long offset;

    public ResumeOffset(long offset) {
        this.offset = offset;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResumeOffset && offset == ((ResumeOffset) o).offset;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(offset);
    }
}
