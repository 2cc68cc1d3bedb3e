/*
 * Java proxy for a Go-side request pairing a BalancerTag string with a Target string, both stored
 * in the Go object and reached through native accessors. equals compares the two strings
 * null-safely, hashCode combines their hashes in the same order, and toString prints both.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

public final class OverrideBalancerTargetRequest implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Allocation and registration happen together: __New returns the refnum of a new Go object,
     * and trackGoRef links it to this proxy.
     */
    public OverrideBalancerTargetRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
            public final native String getBalancerTag();
            public final native void setBalancerTag(String v);
        public final native String getTarget();
            public final native void setTarget(String v);
    
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof OverrideBalancerTargetRequest)) {
            return false;
        }
        OverrideBalancerTargetRequest that = (OverrideBalancerTargetRequest)o;
                if( (this.getBalancerTag() == null) ? (that.getBalancerTag() != null) : !this.getBalancerTag().equals(that.getBalancerTag()) ) { return false; }
        if( (this.getTarget() == null) ? (that.getTarget() != null) : !this.getTarget().equals(that.getTarget()) ) { return false; }
        return true;
    }
    
    @Override public int hashCode() {
        // Order matters: swapping the BalancerTag and Target values generally changes the hash,
        // because Arrays.hashCode weights the first element by an extra factor of 31.
        return Arrays.hashCode(new Object[] { this.getBalancerTag(), this.getTarget() });
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("OverrideBalancerTargetRequest").append("{");
                b.append("BalancerTag:").append(getBalancerTag()).append(",");
        b.append("Target:").append(getTarget()).append(",");
        return b.append("}").toString();
    }
    
    public OverrideBalancerTargetRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
}
