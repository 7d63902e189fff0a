/*
 * Runs tasks through the application's TaskService and checks the callbacks a task goes through.
 * Published chunks reach processResult, the return value reaches succeeded, and a thrown exception
 * reaches failed and the listeners' failed. CompletableFutures carry values out of the task's
 * threads. Each get waits at most ten seconds, so a callback that never comes fails the test
 * instead of hanging it.
 */
package at.faw.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import at.faw.alfresco.ezuno.application.GenericApplication;
import at.faw.alfresco.ezuno.application.tasks.SimpleApplicationTask;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TaskServiceTest {

    @Test
    void applicationTaskRunsThroughTheTaskServiceToSucceeded() throws Exception {
        TaskService taskService = Application.getInstance(GenericApplication.class).getContext().getTaskService();
        CompletableFuture<Object> processed = new CompletableFuture<>();
        CompletableFuture<Object> succeeded = new CompletableFuture<>();
        CompletableFuture<Boolean> listedWhenFinished = new CompletableFuture<>();
        SimpleApplicationTask task = new SimpleApplicationTask() {
            @Override
            protected Object doInBackground() {
                // Publishes a chunk before returning; it should arrive at processResult.
                publishResults("chunk");
                return "result";
            }

            @Override
            protected void processResult(Object value) {
                processed.complete(value);
            }

            @Override
            protected void succeeded(Object result) {
                succeeded.complete(result);
            }
        };
        task.addTaskListener(new TaskListener.Adapter<Object, Object>() {
            @Override
            public void finished(TaskEvent<Void> event) {
                // Records whether the service still lists the task when finished fires. The
                // assertion expects false, so the task leaves the list before the finished
                // listeners run.
                listedWhenFinished.complete(taskService.getTasks().contains(event.getSource()));
            }
        });
        taskService.execute(task);
        assertEquals("result", succeeded.get(10, TimeUnit.SECONDS));
        // Checked after the result; the order of the asserts does not matter, because each get
        // waits for its own future.
        assertEquals("chunk", processed.get(10, TimeUnit.SECONDS));
        assertFalse(listedWhenFinished.get(10, TimeUnit.SECONDS));
    }

    @Test
    void failureReachesFailedAndTheListeners() throws Exception {
        Application application = Application.getInstance(GenericApplication.class);
        IllegalStateException error = new IllegalStateException("broken");
        CompletableFuture<Throwable> failed = new CompletableFuture<>();
        CompletableFuture<Throwable> listenerFailed = new CompletableFuture<>();
        // A plain Task bound to the application, not a SimpleApplicationTask.
        Task<Object, Object> task = new Task<Object, Object>(application) {
            @Override
            protected Object doInBackground() {
                // The same exception object must reach both the method and the listener, which
                // assertSame checks.
                throw error;
            }

            @Override
            protected void failed(Throwable cause) {
                failed.complete(cause);
            }
        };
        task.addTaskListener(new TaskListener.Adapter<Object, Object>() {
            @Override
            public void failed(TaskEvent<Throwable> event) {
                listenerFailed.complete(event.getValue());
            }
        });
        application.getContext().getTaskService().execute(task);
        assertSame(error, failed.get(10, TimeUnit.SECONDS));
        assertSame(error, listenerFailed.get(10, TimeUnit.SECONDS));
        // Once the failed task is done, the service lists no tasks.
        assertEquals(List.of(), application.getContext().getTaskService().getTasks());
    }
}
