package unnamed;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ForwardingFunction2 extends FunctionReferenceBase implements Function2 {
    public final int variant;
    public ForwardingFunction2(final int n, final Object o, final Class clazz, final String s, final String s2, final int n2, final int n3, final int variant) {
        super(n, o, clazz, s, s2, n2, n3);
        this.variant = variant;
    }

    @Override
    public final Object invokeReference(final Object o, final Object o2) {
        // Both branches do the same thing. o is the Function1, o2 the Input, and the bound
        // receiver is the Target passed to combine.
        switch (this.variant) {
            default: {
                Function1 function1 = (Function1)o;
                return ConfigParser.combine((Input)o2, (Target)this.receiver, function1);
            }
            case 0: {
                Function1 function1 = (Function1)o;
                return ConfigParser.combine((Input)o2, (Target)this.receiver, function1);
            }
        }
    }
}
