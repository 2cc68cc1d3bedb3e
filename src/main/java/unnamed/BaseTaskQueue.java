package unnamed;

/** Base of a task queue. */
public abstract class BaseTaskQueue {
}
