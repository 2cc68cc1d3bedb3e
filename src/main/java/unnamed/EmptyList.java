package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** The empty read-only list (Kotlin's emptyList()). EmptyListObject, EmptyLists and EmptyModules are other names. */
public class EmptyList {
    public static final List INSTANCE = CollectionsKt.emptyList();

    EmptyList() {
    }
}
