/*
 * Java proxy for a Go-side value holding one Group string, accessed only through native getters
 * and setters. equals, hashCode and toString read Group afresh on each call, so they track later
 * setGroup calls.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

public final class CancelMeasureSpeedRequest implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public CancelMeasureSpeedRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
            public final native String getGroup();
            public final native void setGroup(String v);
    
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof CancelMeasureSpeedRequest)) {
            return false;
        }
        CancelMeasureSpeedRequest that = (CancelMeasureSpeedRequest)o;
                // A null Group equals only another null Group; otherwise String.equals compares
                // contents.
                if( (this.getGroup() == null) ? (that.getGroup() != null) : !this.getGroup().equals(that.getGroup()) ) { return false; }
        return true;
    }
    
    @Override public int hashCode() {
        // A null Group contributes 0 to the hash, so Arrays.hashCode yields 31 in that case.
        return Arrays.hashCode(new Object[] { this.getGroup() });
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("CancelMeasureSpeedRequest").append("{");
                b.append("Group:").append(getGroup()).append(",");
        // The output always has a comma before the closing brace, e.g.
        // CancelMeasureSpeedRequest{Group:null,}.
        return b.append("}").toString();
    }
    
    public CancelMeasureSpeedRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
}
