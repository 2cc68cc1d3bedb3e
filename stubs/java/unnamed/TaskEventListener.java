package unnamed;

/** Stand-in for React Native's HeadlessJsTaskEventListener. */
public interface TaskEventListener {

    void onHeadlessJsTaskStart(int taskId);

    void onHeadlessJsTaskFinish(int taskId);
}
