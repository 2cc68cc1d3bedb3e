/*
 * Java proxy for a Go-side request with seven fields, a byte[] Body alongside XrayJson,
 * OutboundTag, URL, Method, TimeoutMs and MaxBytes, all read and written through native accessors.
 * Only refnum is kept in Java; the constructors either create the Go object via __New or wrap an
 * existing refnum, and both register with Seq. equals and hashCode compare Body by content rather
 * than by array identity, so two requests with equal bytes match.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

public final class RequestThroughRequest implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Creates the Go object through __New and registers this proxy under its refnum with Seq.
     */
    public RequestThroughRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
            public final native byte[] getBody();
            public final native void setBody(byte[] v);
        public final native long getMaxBytes();
            public final native void setMaxBytes(long v);
        public final native String getMethod();
            public final native void setMethod(String v);
        public final native String getOutboundTag();
            public final native void setOutboundTag(String v);
        public final native long getTimeoutMs();
            public final native void setTimeoutMs(long v);
        public final native String getURL();
            public final native void setURL(String v);
        public final native String getXrayJson();
            public final native void setXrayJson(String v);
    
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof RequestThroughRequest)) {
            return false;
        }
        RequestThroughRequest that = (RequestThroughRequest)o;
                if( (this.getXrayJson() == null) ? (that.getXrayJson() != null) : !this.getXrayJson().equals(that.getXrayJson()) ) { return false; }
        if( (this.getOutboundTag() == null) ? (that.getOutboundTag() != null) : !this.getOutboundTag().equals(that.getOutboundTag()) ) { return false; }
        if( (this.getURL() == null) ? (that.getURL() != null) : !this.getURL().equals(that.getURL()) ) { return false; }
        if( (this.getMethod() == null) ? (that.getMethod() != null) : !this.getMethod().equals(that.getMethod()) ) { return false; }
        // Arrays.equals treats two null bodies as equal and compares non-null ones element by
        // element.
        if( !Arrays.equals(this.getBody(), that.getBody()) ) { return false; }
        if( this.getTimeoutMs() != that.getTimeoutMs() ) { return false; }
        if( this.getMaxBytes() != that.getMaxBytes() ) { return false; }
        return true;
    }
    
    @Override public int hashCode() {
        // Body is reduced to its content hash first, so the outer array holds an Integer for it; a
        // null Body contributes 0.
        return Arrays.hashCode(new Object[] { this.getXrayJson(), this.getOutboundTag(), this.getURL(), this.getMethod(), Arrays.hashCode(this.getBody()), this.getTimeoutMs(), this.getMaxBytes() });
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("RequestThroughRequest").append("{");
                b.append("XrayJson:").append(getXrayJson()).append(",");
        b.append("OutboundTag:").append(getOutboundTag()).append(",");
        b.append("URL:").append(getURL()).append(",");
        b.append("Method:").append(getMethod()).append(",");
        // StringBuilder.append(Object) uses the array's default Object.toString here, so the text
        // shows a type and identity hash rather than the bytes.
        b.append("Body:").append(getBody()).append(",");
        b.append("TimeoutMs:").append(getTimeoutMs()).append(",");
        b.append("MaxBytes:").append(getMaxBytes()).append(",");
        return b.append("}").toString();
    }
    
    public RequestThroughRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
}
