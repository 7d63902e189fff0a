/*
 * Swing page that loads, edits, runs and saves JavaScript inside the application. onAboutToShow
 * takes the page input (a script string, a file or a DocumentReference) and sends it through the
 * open overloads, which all end by setting the editor text. createControl must run before any
 * open, execute or save call, because it creates the editor, the script engine and the output
 * console. The engine gets the globals, and the editor's code completion is seeded with
 * declarations of those same globals. execute evaluates the selection or the whole text on a
 * background task and writes output to the console; save uploads the text to the current
 * reference; every edit sets the dirty flag that, with that reference and online state, enables
 * saving.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.events.ElementReferenceEvent;
import at.faw.alfresco.ezuno.application.exceptions.ApplicationException;
import at.faw.alfresco.ezuno.application.tasks.ApplicationTask;
import at.faw.alfresco.ezuno.application.tasks.FileMetricsProgressTask;
import at.faw.alfresco.ezuno.application.ui.components.ContentArea;
import at.faw.alfresco.ezuno.application.ui.components.DashboardLayouts;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.common.io.InputStreamDataSource;
import at.faw.alfresco.ezuno.common.support.MimeTypeSupport;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.service.RepositoryService;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.Action;
import at.faw.application.Task;
import at.faw.application.support.ApplicationType;
import at.faw.swing.MessageConsole;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.fife.rsta.ac.java.JarManager;
import org.fife.rsta.ac.java.buildpath.DirLibraryInfo;
import org.fife.rsta.ac.java.buildpath.JarLibraryInfo;
import org.fife.rsta.ac.js.JavaScriptCompletionProvider;
import org.fife.rsta.ac.js.JavaScriptLanguageSupport;
import org.fife.rsta.ac.js.PreProcessingScripts;
import org.fife.rsta.ac.js.SourceCompletionProvider;
import org.fife.rsta.ac.js.ast.TypeDeclarationOptions;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptPage extends AbstractPage {
	private static final Logger logger = LoggerFactory.getLogger(ScriptPage.class);

	public static final String PAGE_ID = "scriptPage";

	private RemoteService remoteService;

	private RSyntaxTextArea editor;
	private MessageConsole console;

	private ScriptEngine engine;
	/**
	 * Last started script task; it is cleared only when a cancel succeeds, and isCancelEnabled
	 * reads it to decide whether cancel applies.
	 */
	private ApplicationTask<?, ?> execution;

	/**
	 * Save target, set by open(DocumentReference) and replaced by the returned reference after
	 * each successful upload.
	 */
	private DocumentReference reference;
	/**
	 * Set by every document change, including the setText done by open(String), so newly loaded
	 * content already counts as unsaved.
	 */
	private boolean dirty;

	public ScriptPage() {
		super();
	}

	@Required
	public void setRemoteService(RemoteService remoteService) {
		this.remoteService = remoteService;
	}

	/**
	 * Exact, case-sensitive comparison against three literals; a null MIME type returns false
	 * because equals is called on the literal.
	 */
	public static boolean isSupportedMimeType(String mimeType) {
		return "application/javascript".equals(mimeType)
				|| "application/x-javascript".equals(mimeType)
				|| "text/javascript".equals(mimeType);
	}

	@Override
	public JToolBar doCreatePageToolBar() {
		// The looked-up keys have the same names as the action methods of this page.
		ActionMap actionMap = getActionMap();
		ComponentFactory factory = ComponentFactory.getInstance();

		JToolBar toolBar = factory.createToolBar();
		toolBar.add(actionMap.get("save"));
		toolBar.addSeparator();
		toolBar.add(actionMap.get("execute"));
		toolBar.add(actionMap.get("cancel"));

		toolBar.add(Box.createHorizontalGlue());
		toolBar.add(actionMap.get("clearConsole"));

		return toolBar;
	}

	@Override
	public void onAboutToShow() {
		Object input = getPageInput();
		// Saving needs a reference, so only a DocumentReference input leaves save available.
		// Without new input the shown content and its reference are kept.
		if (input != null) {
			this.reference = null;
		}
		if (input instanceof String) {
			open((String) input);
		} else if (input instanceof File) {
			File file = (File) input;
			open(file);
		} else if (input instanceof DocumentReference) {
			DocumentReference reference = (DocumentReference) input;
			open(reference);
		}
		// The input is consumed, so showing the page again without new input keeps the current
		// text.
		setPageInput(null);

		// Refreshes enabled states, since reference may have been cleared or replaced above.
		ActionSupport.fireActionsChanged(this);
	}

	public void open(DocumentReference reference) {
		// An unsupported or null MIME type returns quietly and leaves both the editor and
		// reference untouched.
		if (!isSupportedMimeType(reference.getMimeType())) {
			return;
		}

		this.reference = reference;
		// The stream is closed by open(InputStream) whether reading succeeds or fails.
		InputStream is = remoteService.getContentStream(reference);
		open(is);
	}

	public void open(File file) {
		// The limit is 5 << 20 = 5,242,880 bytes; missing files and files of that size or larger
		// are ignored without a message.
		if (file.exists() && file.length() < 5 << 20) {
			String mimeType = MimeTypeSupport.getMIMEType(file);
			if (!isSupportedMimeType(mimeType)) {
				return;
			}

			try {
				open(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				throw new ApplicationException("Error reading file", e);
			}
		}
	}

	public void open(InputStream is) {
		try {
			// Decoded with the platform default charset, which is also the charset save uses to
			// encode the text.
			String script = IOUtils.toString(is, Charset.defaultCharset());
			open(script);
		} catch (IOException e) {
			throw new ApplicationException("Error reading stream", e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	public void open(String script) {
		// Needs createControl to have run, because editor is assigned there.
		editor.setText(script);
	}

	@Override
	public void onAboutToHide() {
		// do nothing
	}

	/**
	 * Each entry is both bound into the engine and declared for completion, and createGlobalScript
	 * calls getClass on every value, so values must not be null.
	 */
	protected Map<String, Object> getGlobals() {
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("remoteService", remoteService);
		vars.put("application", getApplication());

		return vars;
	}

	// Builds declarations of the globals so the completion provider knows their types
	protected String createGlobalScript(Map<String, Object> globals) {
		StringBuilder script = new StringBuilder();
		for (Map.Entry<String, Object> entry : globals.entrySet()) {
			script.append(entry.getKey());
			script.append(" = ");

			Class<?> type = entry.getValue().getClass();
			// A class that implements exactly one interface is declared by that interface; for
			// example, a value of class Impl that implements only Api yields the line "name =  new
			// Api();", while zero or several interfaces keep the class name.
			if (!type.isInterface()) {
				Class<?>[] types = type.getInterfaces();
				if (types.length == 1) {
					type = types[0];
				}
			}

			script.append(" new ");
			script.append(type.getName());
			script.append("();");
			script.append("\n");
		}

		return script.toString();
	}

	@Override
	protected JComponent createControl() {
		ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
		// Each global is put into the engine so scripts can reach it by its key.
		engine = scriptEngineManager.getEngineByName("JavaScript");

		Map<String, Object> vars = getGlobals();
		for (String key : vars.keySet()) {
			engine.put(key, vars.get(key));
		}

		ActionMap actionMap = getActionMap();
		ComponentFactory factory = ComponentFactory.getInstance();

		ContentArea area = new ContentArea();
		area.setMode(2);
		// The editor goes into the master slot and the output into detail; the split is vertical
		// for OUTLOOK applications and horizontal otherwise.
		area.setLayout(ApplicationType.OUTLOOK,
				DashboardLayouts.MASTER_DETAIL_LAYOUT_VERTICAL);
		area.setLayout(ApplicationType.DEFAULT,
				DashboardLayouts.MASTER_DETAIL_LAYOUT_HORIZONTAL);
		area.setBorder(BorderFactory.createEmptyBorder());

		JPanel editorPanel = factory.createPanel(new BorderLayout());
		RTextScrollPane editorScrollPane = factory.createEditor();
		editor = (RSyntaxTextArea) editorScrollPane.getTextArea();
		editor.setSyntaxEditingStyle("text/javascript");

		// Copying the page actions into the editor's action map lets the F5 and ESCAPE bindings
		// below resolve to execute and cancel.
		ActionSupport.putAll(actionMap, editor.getActionMap());
		InputMap inputMap = editor.getInputMap();
		inputMap.put(KeyStroke.getKeyStroke("F5"), "execute");
		inputMap.put(KeyStroke.getKeyStroke("ESCAPE"), "cancel");

		ScriptLanguageSupport languageSupport = new ScriptLanguageSupport();
		try {
			JarManager jarManager = languageSupport.getJarManager();
			// Location of the code containing this class: a class directory or a jar, registered
			// with the JRE classes so completion knows application types; any failure is only
			// logged and completion is still installed.
			Path path = Paths.get(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
			if (Files.isDirectory(path)) {
				jarManager.addClassFileSource(new DirLibraryInfo(path.toFile()));
			} else {
				jarManager.addClassFileSource(new JarLibraryInfo(path.toFile()));
			}

			jarManager.addCurrentJreClassFileSource();
		} catch (Exception e) {
			logger.error("Error loading library information", e);
		}
		languageSupport.install(editor);

		// The provider is captured by the ScriptLanguageSupport override during install, so it is
		// available only after install.
		SourceCompletionProvider provider = languageSupport.getProvider().getProvider();

		PreProcessingScripts preProcessingScripts = new PreProcessingScripts(provider);
		// Parsing the global declarations lets completion treat each global name as the declared
		// type.
		preProcessingScripts.parseScript(createGlobalScript(vars), new TypeDeclarationOptions("core", true, true));
		provider.setPreProcessingScripts(preProcessingScripts);

		editorPanel.add(editorScrollPane, BorderLayout.CENTER);
		area.add(editorPanel, "master");

		JPanel outputPanel = factory.createPanel(new BorderLayout());
		JTextPane output = factory.createTextPane();
		ActionSupport.putAll(actionMap, editor.getActionMap());
		inputMap = editor.getInputMap();
		output.setFont(editor.getFont());
		JScrollPane outputScrollPane = factory.createScrollPane(output);
		outputScrollPane.setBorder(BorderFactory.createEmptyBorder());
		outputPanel.add(outputScrollPane, BorderLayout.CENTER);
		area.add(outputPanel, "detail");

		// Output pane for script messages, keeping up to 100000 lines.
		console = new MessageConsole(output, true);
		console.setMessageLines(100000);

		// Standard output is shown in black and errors in red; autoflush makes each println appear
		// at once.
		engine.getContext().setWriter(new PrintWriter(console.output(Color.BLACK), true));
		engine.getContext().setErrorWriter(new PrintWriter(console.output(Color.RED), true));

		// Added last, so only document changes made after setup mark the page dirty.
		editor.getDocument().addDocumentListener(new EditorListener());

		return area.getControl();
	}

	/**
	 * Exists only to expose the completion provider that the parent creates during install.
	 */
	protected static class ScriptLanguageSupport extends JavaScriptLanguageSupport {
		private JavaScriptCompletionProvider provider;

		@Override
		protected JavaScriptCompletionProvider createJavaScriptCompletionProvider() {
			return provider = super.createJavaScriptCompletionProvider();
		}

		public JavaScriptCompletionProvider getProvider() {
			return provider;
		}
	}

	@Action(enabledProperty = "cancelEnabled")
	public void cancel() {
		// Acts only on a running task; when cancel(true) fails, execution is kept, so cancel may
		// still be offered.
		if (isCancelEnabled()) {
			boolean cancelled = execution.cancel(true);
			if (cancelled) {
				execution = null;
			}
			ActionSupport.fireActionsChanged(this);
		}
	}

	public boolean isCancelEnabled() {
		// No task, a cancelled task or a finished one disables cancel.
		return execution != null && !execution.isCancelled() && !execution.isDone();
	}

	@Action(enabledProperty = "saveEnabled")
	public Task<?, ?> save() {
		return new FileMetricsProgressTask<DocumentReference>() {
			@Override
			protected DocumentReference doInBackground() throws Exception {
				// Text is trimmed, an empty editor gives an empty document, and the upload is
				// labelled application/javascript.
				InputStream is = IOUtils.toInputStream(StringUtils.trimToEmpty(editor.getText()),
						Charset.defaultCharset());
				InputStreamDataSource source = new InputStreamDataSource(is, "", "application/javascript");
				return remoteService.uploadDocument(reference, source,
						new RepositoryService.CheckInInfo(false, false, null), this);
			}

			@Override
			protected void succeeded(DocumentReference result) {
				super.succeeded(result);

				// Storing the result makes the next save target the returned document; clearing
				// dirty disables save until the next edit.
				reference = result;
				setDirty(false);
				ActionSupport.fireActionsChanged(ScriptPage.this);
				publishEvent(new ElementReferenceEvent(ScriptPage.this,
						ElementReferenceEvent.ElementReferenceEventType.MODIFY, result));
			}
		};
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		// Notifies listeners of saveEnabled so the save action re-reads isSaveEnabled.
		firePropertyChange("saveEnabled");
	}

	public boolean isSaveEnabled() {
		// Save needs a target reference, unsaved changes and an online remote service.
		return reference != null && isDirty() && remoteService.isOnline();
	}

	@Action
	public ApplicationTask<?, ?> execute() {
		// A running script is cancelled first, so execution tracks at most one task.
		cancel();

		return execution = new FileMetricsProgressTask<Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				// Publishes a runnable that refreshes action states once the task is running, the
				// first point at which cancel can become enabled.
				publish(new Runnable() {
					@Override
					public void run() {
						ActionSupport.fireActionsChanged(ScriptPage.this);
					}
				});

				// A non-blank selection wins; for example, selecting only one line runs just that
				// line, otherwise the whole text runs.
				String script = editor.getSelectedText();
				if (StringUtils.isBlank(script)) {
					script = editor.getText();
				}

				// All runs share one engine, so globals that one script defines stay visible to
				// later runs.
				engine.eval(script);
				return null;
			}

			@Override
			protected void succeeded(Void result) {
				super.succeeded(result);
			}

			@Override
			protected void failed(Throwable cause) {
				// The stack trace goes to the engine's error writer and so appears in red in the
				// console.
				cause.printStackTrace((PrintWriter) engine.getContext().getErrorWriter());
			}

			@Override
			protected void finished() {
				// Runs after success, failure or cancellation, disabling cancel again.
				ActionSupport.fireActionsChanged(ScriptPage.this);
			}
		};
	}

	@Action
	public void clearConsole() {
		console.clear();
	}

	/**
	 * Any insert, remove or attribute change marks the page dirty, with no check of whether the
	 * text really differs.
	 */
	protected class EditorListener implements DocumentListener {

		@Override
		public void insertUpdate(DocumentEvent e) {
			setDirty(true);
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			setDirty(true);
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			setDirty(true);
		}
	}
}
