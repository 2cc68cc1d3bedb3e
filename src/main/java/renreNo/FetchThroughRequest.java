/*
 * Java proxy for a Go-side request with four fields, XrayJson, OutboundTag, Seconds and URL, each
 * stored in the Go object and reached through a native getter/setter pair. The no-arg constructor
 * allocates the Go object, the int constructor wraps one that already has a refnum, and both
 * register the proxy with Seq. equals, hashCode and toString fetch every field through native
 * calls each time, so their results change after any setter.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

public final class FetchThroughRequest implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public FetchThroughRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
            public final native String getOutboundTag();
            public final native void setOutboundTag(String v);
        public final native long getSeconds();
            public final native void setSeconds(long v);
        public final native String getURL();
            public final native void setURL(String v);
        public final native String getXrayJson();
            public final native void setXrayJson(String v);
    
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof FetchThroughRequest)) {
            return false;
        }
        FetchThroughRequest that = (FetchThroughRequest)o;
                // Fields are compared in the same order hashCode lists them; strings are compared
                // null-safely and Seconds as a primitive long.
                if( (this.getXrayJson() == null) ? (that.getXrayJson() != null) : !this.getXrayJson().equals(that.getXrayJson()) ) { return false; }
        if( (this.getOutboundTag() == null) ? (that.getOutboundTag() != null) : !this.getOutboundTag().equals(that.getOutboundTag()) ) { return false; }
        if( this.getSeconds() != that.getSeconds() ) { return false; }
        if( (this.getURL() == null) ? (that.getURL() != null) : !this.getURL().equals(that.getURL()) ) { return false; }
        return true;
    }
    
    @Override public int hashCode() {
        // Seconds is boxed to Long before hashing, so its contribution is its low and high 32 bits
        // XORed together.
        return Arrays.hashCode(new Object[] { this.getXrayJson(), this.getOutboundTag(), this.getSeconds(), this.getURL() });
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("FetchThroughRequest").append("{");
                b.append("XrayJson:").append(getXrayJson()).append(",");
        b.append("OutboundTag:").append(getOutboundTag()).append(",");
        b.append("Seconds:").append(getSeconds()).append(",");
        b.append("URL:").append(getURL()).append(",");
        return b.append("}").toString();
    }
    
    public FetchThroughRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
}
