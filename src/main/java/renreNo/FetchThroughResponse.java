/*
 * Java proxy for a Go-side response holding a String Body and a long Status, read and written
 * through native accessors. Both fields are fetched live for equals, hashCode and toString, so
 * those reflect the Go object's current state.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

public final class FetchThroughResponse implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public FetchThroughResponse() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
            public final native String getBody();
            public final native void setBody(String v);
        public final native long getStatus();
            public final native void setStatus(long v);
    
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof FetchThroughResponse)) {
            return false;
        }
        FetchThroughResponse that = (FetchThroughResponse)o;
                // Status, a primitive long, is compared with !=; Body is then compared
                // null-safely, with two null bodies counting as equal.
                if( this.getStatus() != that.getStatus() ) { return false; }
        if( (this.getBody() == null) ? (that.getBody() != null) : !this.getBody().equals(that.getBody()) ) { return false; }
        return true;
    }
    
    @Override public int hashCode() {
        // For Status 200 and a null Body this yields (31*1+200)*31+0 = 7161.
        return Arrays.hashCode(new Object[] { this.getStatus(), this.getBody() });
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("FetchThroughResponse").append("{");
                b.append("Status:").append(getStatus()).append(",");
        b.append("Body:").append(getBody()).append(",");
        return b.append("}").toString();
    }
    
    public FetchThroughResponse(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
}
