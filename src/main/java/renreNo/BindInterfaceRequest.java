/*
 * Java proxy for a Go-side value holding one long Index, read and written through native
 * accessors. Equality, hashing and text are all computed from live getter calls, so they follow
 * later setter calls.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

public final class BindInterfaceRequest implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Allocates a fresh Go-side object through __New and registers this proxy with Seq under the
     * returned refnum.
     */
    public BindInterfaceRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
            public final native long getIndex();
            public final native void setIndex(long v);
    
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof BindInterfaceRequest)) {
            return false;
        }
        BindInterfaceRequest that = (BindInterfaceRequest)o;
                if( this.getIndex() != that.getIndex() ) { return false; }
        return true;
    }
    
    @Override public int hashCode() {
        // Hashes the boxed Index in a one-element array; for Index 5 this gives 31*1+5 = 36.
        return Arrays.hashCode(new Object[] { this.getIndex() });
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("BindInterfaceRequest").append("{");
                b.append("Index:").append(getIndex()).append(",");
        return b.append("}").toString();
    }
    
    public BindInterfaceRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
}
