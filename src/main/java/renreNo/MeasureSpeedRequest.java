/*
 * Java proxy for a Go-side request with six fields (XrayJson, OutboundTag, Seconds, MaxBytes, URL,
 * Group), each held in the Go object and accessed through native getter/setter pairs. The class
 * keeps no Java copy of the values; only refnum is stored, and Seq uses it to tie this proxy to
 * the Go object. Every equals, hashCode and toString call makes one native read per field, so
 * results change after any setter.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

public final class MeasureSpeedRequest implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    /**
     * Identifier of the Go-side object; final, so a proxy never switches objects after
     * construction.
     */
    private final int refnum;
    
    @Override public final int incRefnum() {
        // Increments the Go-side reference count tied to this proxy before handing the number out.
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public MeasureSpeedRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
            public final native String getGroup();
            public final native void setGroup(String v);
        public final native long getMaxBytes();
            public final native void setMaxBytes(long v);
        public final native String getOutboundTag();
            public final native void setOutboundTag(String v);
        public final native long getSeconds();
            public final native void setSeconds(long v);
        public final native String getURL();
            public final native void setURL(String v);
        public final native String getXrayJson();
            public final native void setXrayJson(String v);
    
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof MeasureSpeedRequest)) {
            return false;
        }
        MeasureSpeedRequest that = (MeasureSpeedRequest)o;
                // The first differing field ends the check; string fields treat two nulls as equal
                // and a null against a non-null as unequal.
                if( (this.getXrayJson() == null) ? (that.getXrayJson() != null) : !this.getXrayJson().equals(that.getXrayJson()) ) { return false; }
        if( (this.getOutboundTag() == null) ? (that.getOutboundTag() != null) : !this.getOutboundTag().equals(that.getOutboundTag()) ) { return false; }
        if( this.getSeconds() != that.getSeconds() ) { return false; }
        if( this.getMaxBytes() != that.getMaxBytes() ) { return false; }
        if( (this.getURL() == null) ? (that.getURL() != null) : !this.getURL().equals(that.getURL()) ) { return false; }
        if( (this.getGroup() == null) ? (that.getGroup() != null) : !this.getGroup().equals(that.getGroup()) ) { return false; }
        return true;
    }
    
    @Override public int hashCode() {
        // The two long fields are boxed into Long, so each is hashed via Long.hashCode alongside
        // the strings' hashes.
        return Arrays.hashCode(new Object[] { this.getXrayJson(), this.getOutboundTag(), this.getSeconds(), this.getMaxBytes(), this.getURL(), this.getGroup() });
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MeasureSpeedRequest").append("{");
                b.append("XrayJson:").append(getXrayJson()).append(",");
        b.append("OutboundTag:").append(getOutboundTag()).append(",");
        b.append("Seconds:").append(getSeconds()).append(",");
        b.append("MaxBytes:").append(getMaxBytes()).append(",");
        b.append("URL:").append(getURL()).append(",");
        b.append("Group:").append(getGroup()).append(",");
        return b.append("}").toString();
    }
    
    public MeasureSpeedRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
}
