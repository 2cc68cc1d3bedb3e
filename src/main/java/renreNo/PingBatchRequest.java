/*
 * Java proxy for a Go-side request holding a long Timeout, a String URL and a boolean Urgent, each
 * accessed through a native getter and setter. The three values are read live for equals, hashCode
 * and toString, which all use the same field order.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

public final class PingBatchRequest implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public PingBatchRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
            public final native long getTimeout();
            public final native void setTimeout(long v);
        public final native String getURL();
            public final native void setURL(String v);
        public final native boolean getUrgent();
            public final native void setUrgent(boolean v);
    
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof PingBatchRequest)) {
            return false;
        }
        PingBatchRequest that = (PingBatchRequest)o;
                if( this.getTimeout() != that.getTimeout() ) { return false; }
        if( (this.getURL() == null) ? (that.getURL() != null) : !this.getURL().equals(that.getURL()) ) { return false; }
        // Urgent is a primitive boolean, so plain != is enough and there is no null case.
        if( this.getUrgent() != that.getUrgent() ) { return false; }
        return true;
    }
    
    @Override public int hashCode() {
        // Urgent is boxed to Boolean, contributing 1231 when true and 1237 when false; Timeout is
        // boxed to Long.
        return Arrays.hashCode(new Object[] { this.getTimeout(), this.getURL(), this.getUrgent() });
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("PingBatchRequest").append("{");
                b.append("Timeout:").append(getTimeout()).append(",");
        b.append("URL:").append(getURL()).append(",");
        b.append("Urgent:").append(getUrgent()).append(",");
        return b.append("}").toString();
    }
    
    /**
     * Wraps an existing refnum and registers it with Seq without calling __New.
     */
    public PingBatchRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
}
