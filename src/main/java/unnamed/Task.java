package unnamed;

/** A queued unit of work (kotlinx.coroutines' Task, a Runnable). */
public interface Task extends Runnable {
}
