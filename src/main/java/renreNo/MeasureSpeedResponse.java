/*
 * Java proxy for a Go-side result with two long fields, Bytes and Millis, read and written through
 * native accessors. Equality requires both to match exactly, and hashing and text use the same two
 * live values.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

public final class MeasureSpeedResponse implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public MeasureSpeedResponse() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
            public final native long getBytes();
            public final native void setBytes(long v);
        public final native long getMillis();
            public final native void setMillis(long v);
    
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof MeasureSpeedResponse)) {
            return false;
        }
        MeasureSpeedResponse that = (MeasureSpeedResponse)o;
                if( this.getBytes() != that.getBytes() ) { return false; }
        if( this.getMillis() != that.getMillis() ) { return false; }
        return true;
    }
    
    @Override public int hashCode() {
        // For Bytes 1000 and Millis 50 this gives (31+1000)*31+50 = 32011.
        return Arrays.hashCode(new Object[] { this.getBytes(), this.getMillis() });
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MeasureSpeedResponse").append("{");
                b.append("Bytes:").append(getBytes()).append(",");
        b.append("Millis:").append(getMillis()).append(",");
        // Produces e.g. MeasureSpeedResponse{Bytes:1000,Millis:50,} with a comma after the last
        // field.
        return b.append("}").toString();
    }
    
    /**
     * Wraps an existing Go-side object by refnum rather than allocating one with __New.
     */
    public MeasureSpeedResponse(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
}
