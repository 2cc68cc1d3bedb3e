/*
 * Package entry point holding the static native functions and the proxy classes used when Go
 * supplies implementations of DialerController and ProcessFinder. Its static initializer runs
 * once, calling Seq.touch before the native _init, and every data class in the package calls touch
 * to force that initialization before using its own natives.
 */
package renreNo;

import go.Seq;

public abstract class RenreNo {
    private RenreNo() {} // uninstantiable

    // touch is called by the bound classes to initialize this package.
    public static void touch() {}
    
    private static native void _init();
    
    static {
        // Seq.touch comes first so Seq is initialized before _init runs native code.
        Seq.touch();
        _init();
        
        
    }
    
    /**
     * Wraps a Go implementation of DialerController by refnum; protectFd is forwarded to native
     * code.
     */
    public static final class proxyDialerController implements Seq.Proxy, DialerController {
        private final int refnum;
        
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        public proxyDialerController(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
                @Override public native boolean protectFd(long fd);
            }
    
    public static final class proxyProcessFinder implements Seq.Proxy, ProcessFinder {
        private final int refnum;
        
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        public proxyProcessFinder(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
                @Override public native long findProcessByConnection(String protocol, String tunnelAddr, long tunnelPort, String localAddr, long localPort);
            }
    
    public static native String invoke(String base64Request);
    
    public static native void registerDialerController(DialerController arg0);
    
    public static native void registerListenerController(DialerController arg0);
    
    public static native void registerProcessFinder(ProcessFinder arg0, long arg1);
    
    public static native void resetDNS();
    
    public static native void setDNS(DialerController arg0, String arg1);
    
    public static native void setDNSFallbacks(String arg0);
    
    public static native String dalletoBuild();
    
    
    /**
     * A compile-time constant, so Java callers inline the value 3 and must be recompiled to see a
     * change.
     */
    public static final long RenreNoAPIVersion = 3;
}
