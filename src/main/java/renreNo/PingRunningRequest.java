/*
 * Java proxy for a Go-side request with OutboundTag, Timeout and URL fields, stored in the Go
 * object and reached only through native accessors. Instances come either from the no-arg
 * constructor, which creates the Go object, or from the int constructor, which wraps an existing
 * refnum. Value equality, hashing and text all read the three fields live.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

/**
 * Implements Seq.Proxy so Seq can obtain this object's refnum through incRefnum when passing it to
 * Go.
 */
public final class PingRunningRequest implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public PingRunningRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
            public final native String getOutboundTag();
            public final native void setOutboundTag(String v);
        public final native long getTimeout();
            public final native void setTimeout(long v);
        public final native String getURL();
            public final native void setURL(String v);
    
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof PingRunningRequest)) {
            return false;
        }
        PingRunningRequest that = (PingRunningRequest)o;
                if( (this.getOutboundTag() == null) ? (that.getOutboundTag() != null) : !this.getOutboundTag().equals(that.getOutboundTag()) ) { return false; }
        // Timeout is a primitive long and is compared directly; the string fields use null-safe
        // equality.
        if( this.getTimeout() != that.getTimeout() ) { return false; }
        if( (this.getURL() == null) ? (that.getURL() != null) : !this.getURL().equals(that.getURL()) ) { return false; }
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] { this.getOutboundTag(), this.getTimeout(), this.getURL() });
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("PingRunningRequest").append("{");
                b.append("OutboundTag:").append(getOutboundTag()).append(",");
        b.append("Timeout:").append(getTimeout()).append(",");
        b.append("URL:").append(getURL()).append(",");
        // The text always ends with a comma before the closing brace, after the URL entry.
        return b.append("}").toString();
    }
    
    public PingRunningRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
}
