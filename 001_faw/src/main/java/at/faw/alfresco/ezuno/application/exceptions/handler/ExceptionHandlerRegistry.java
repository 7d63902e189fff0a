package at.faw.alfresco.ezuno.application.exceptions.handler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of the exception handlers that the application and its tasks hand exceptions to. The
 * root handler looks for the handler registered for the exception's type (or a super type), then
 * for those of its causes, and falls back to the default handler.
 */
public class ExceptionHandlerRegistry {

	private Map<Class<? extends Throwable>, ExceptionHandler> handlers = new LinkedHashMap<>();
	private ExceptionHandler defaultHandler = new ExceptionHandler();
	private final ExceptionHandler rootExceptionHandler = new RootExceptionHandler();

	public void setHandlers(Map<Class<? extends Throwable>, ExceptionHandler> handlers) {
		this.handlers = new LinkedHashMap<>(handlers);
	}

	public void setDefaultHandler(ExceptionHandler defaultHandler) {
		this.defaultHandler = defaultHandler;
	}

	public ExceptionHandler getRootExceptionHandler() {
		return rootExceptionHandler;
	}

	/**
	 * The handler for the nearest registered type of the exception; causes are tried in order.
	 */
	protected ExceptionHandler getExceptionHandler(Throwable e) {
		for (Throwable current = e; current != null; current = current.getCause()) {
			for (Class<?> type = current.getClass(); type != null && Throwable.class.isAssignableFrom(type); type = type.getSuperclass()) {
				ExceptionHandler handler = handlers.get(type);
				if (handler != null) {
					return handler;
				}
			}
		}
		return defaultHandler;
	}

	protected class RootExceptionHandler extends ExceptionHandler {
		@Override
		public void uncaughtException(Thread thread, Throwable e) {
			getExceptionHandler(e).uncaughtException(thread, e);
		}
	}
}
