package unnamed;

import kotlin.jvm.functions.Function0;

/** A block of work returning a value (Kotlin's () -> Any?); run() runs it and drops the value. */
public interface Task extends Function0<Object> {
    default void run() {
        invoke();
    }
}
