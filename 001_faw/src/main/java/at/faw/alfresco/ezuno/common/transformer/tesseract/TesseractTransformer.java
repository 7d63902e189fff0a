package at.faw.alfresco.ezuno.common.transformer.tesseract;

import at.faw.alfresco.ezuno.application.exceptions.TransformationException;
import at.faw.alfresco.ezuno.common.support.RunnableWithResult;
import at.faw.alfresco.ezuno.common.transformer.Transformer;
import at.faw.alfresco.ezuno.spring.annotation.Required;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Tesseract transformer.
 * 
 */
public class TesseractTransformer
		implements
		Transformer<BufferedImage, String, TesseractTransformerSettings>,
		InitializingBean {

	private static Logger logger = LoggerFactory.getLogger(TesseractTransformer.class);

	/** environment variable identifier for tesseract executable path */
	public static final String PROP_TESSERACT_EXE = "TESSERACT_EXE";

	/** environment variable identifier for tesseract language data files */
	public static final String PROP_TESSERACT_DATA = "TESSERACT_DATA";

	/** path of tesseract executable */
	private File executable;

	/** data directory containing language data files (*.traineddata) */
	private File dataDirectory;

	/**
	 * tesseract processes images defined in different file types by default. We
	 * don't have these sources, instead we have object instances of
	 * {@link BufferedImage}. Hence we have to write the image to some image
	 * file first and afterwards have to pass the path of this file to the
	 * tesseract executable as second parameter. This is the image type of the
	 * intermediate image file.
	 */
	private String intermediateImageType;

	/** tesseract config file */
	private File configFile;

	/** supported languages */
	private List<String> supportedLanguages;

	/**
	 * Sets the path to the tesseract executable
	 * 
	 * @param executable
	 *            tesseract executable or <code>null.</code>
	 */
	@Required
	public void setExecutable(File executable) {
		this.executable = executable;
	}

	/**
	 * Gets the path to the tesseract executable
	 * 
	 * @return tesseract executable or <code>null</code> if none was set
	 */
	@Required
	protected File getExecutable() {
		return executable;
	}

	/**
	 * Sets the data directory.
	 * 
	 * @param dataDirectory
	 *            path to data directory.
	 */
	public void setDataDirectory(File dataDirectory) {
		this.dataDirectory = dataDirectory;
		// Clears the cached language list so the next call rescans the new directory. This also
		// discards any list set through setSupportedLanguages.
		this.supportedLanguages = null;
	}

	/**
	 * Gets the data directory.
	 * 
	 * @return data directory or <code>null.</code>
	 */
	protected File getDataDirectory() {
		return dataDirectory;
	}

	/**
	 * Sets the supported languages.
	 * 
	 * @param supportedLanguages
	 *            supported languages
	 */
	public void setSupportedLanguages(List<String> supportedLanguages) {
		// An explicitly set list skips the directory scan. Setting null turns scanning back on.
		this.supportedLanguages = supportedLanguages;
	}

	/**
	 * Gets a list of supported languages. These values are determined using the
	 * provided data folder. For each language file ending with
	 * ".traineddata", the base name is added to this list.
	 * 
	 * @return list of supported languages or an empty list if none are found.
	 */
	public List<String> getSupportedLanguages() {
		// The result is cached even when it is empty, so no rescan happens until the data
		// directory changes.
		if (supportedLanguages == null) {
			supportedLanguages = new ArrayList<String>();
			if (isDataDirectoryValid()) {
				File tessdata = getDataDirectory();
				// Only the top level is scanned. Example: "deu.traineddata" adds "deu".
				Collection<File> languageFiles = FileUtils.listFiles(tessdata,
						new String[] { "traineddata" }, false);
				for (File languageFile : languageFiles) {
					String language = FilenameUtils.getBaseName(languageFile
							.getName());
					supportedLanguages.add(language);
				}
			}
		}
		return supportedLanguages;
	}

	/**
	 * Sets the intermediate image type
	 * 
	 * @param intermediateImageType
	 *            intermediate image type
	 */
	public void setIntermediateImageType(String intermediateImageType) {
		this.intermediateImageType = intermediateImageType;
	}

	/**
	 * Gets the intermediate image type.
	 * 
	 * @return image intermediate type or <code>null</code> if none was set.
	 */
	protected String getIntermediateImageType() {
		return intermediateImageType;
	}

	/**
	 * Sets the (optional) configuration file to be used by tesseract
	 * 
	 * @param configFile
	 *            configuration file or <code>null.</code>
	 */
	public void setConfigFile(File configFile) {
		this.configFile = configFile;
	}

	/**
	 * Gets the (optional) configuration file to be used by tesseract
	 * 
	 * @return configuration file or <code>null</code> if none was set.
	 */
	protected File getConfigFile() {
		return configFile;
	}

	/**
	 * Creates a new temporary output file.
	 * 
	 * @return new output file
	 * @throws IOException
	 *             thrown by failure creating new file
	 */
	protected File createOutputFile() throws IOException {
		// Created in the default temp directory. Tesseract later writes its result to this same
		// path.
		return File.createTempFile("tesseract", ".txt");
	}

	/**
	 * Creates a new temporary input file with the intermediate image type as
	 * extension.
	 * 
	 * @return new file.
	 * @throws IOException
	 *             thrown by failure creating file
	 */
	protected File createInputFile() throws IOException {

		StringBuilder ext = new StringBuilder(".");
		ext.append(getIntermediateImageType());
		return File.createTempFile("tesseract", ext.toString());
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEnabled() {
		return isExecutableValid();
	}

	/**
	 * Checks whether the input parameter is transformable under the provided
	 * settings.
	 * 
	 * @param input
	 *            image to transform
	 * @param settings
	 *            settings
	 * @return true if this input object and settings object can be transformed,
	 *         false otherwise
	 */
	@Override
	public boolean isTransformable(BufferedImage input,
			TesseractTransformerSettings settings) {
		if (input == null) {
			return false;
		}
		// Settings are not checked. Any non-null image is accepted once the executable is valid.
		return isEnabled();
	}

	/**
	 * Transforms the provided input using the given settings.
	 * 
	 * @param input
	 *            image to transform
	 * @param settings
	 *            settings for this transformation
	 * @return Detected text
	 */
	public String transform(BufferedImage input,
			TesseractTransformerSettings settings)
			throws TransformationException {
		// A null image returns null and no process is started.
		if (input == null) {
			logger.warn("No image provided for transformation, returning null");
			return null;
		}
		// The runnable runs on the caller's thread. TransformationException must be unchecked,
		// because doRun throws it without declaring it.
		RunnableWithResult<String> runnable = createRunnable(input, settings);
		runnable.run();
		return runnable.getResult();
	}

	/**
	 * Determines the languages to be used for this transformation. The provided
	 * language is returned if and only if this transformer
	 * {@link #getSupportedLanguages() supports} it.
	 * 
	 * @param settings
	 *            settings for this transformation
	 * @return language to use or null if none was set in the settings or the
	 *         set language is not {@link #getSupportedLanguages() supported}
	 *         from this transformer.
	 */
	protected String getLanguage(TesseractTransformerSettings settings) {
		// settings must not be null. Both this call and the page segmentation lookup dereference
		// it.
		String language = settings.getLanguage();
		if (StringUtils.isNotBlank(language)) {
			for (String supportedLanguage : getSupportedLanguages()) {
				// The match ignores case, but the caller's spelling is returned and passed to -l.
				if (supportedLanguage.equalsIgnoreCase(language)) {
					return language;
				}
			}
		}
		return null;
	}

	/**
	 * Creates the runnable responsible to transform an image into a string
	 * representation.
	
	 * @param image
	 *            image to process
	 * @param settings
	 *            settings for this transformation.
	 */
	protected RunnableWithResult<String> createRunnable(
			final BufferedImage image, final TesseractTransformerSettings settings) {

		return new RunnableWithResult<String>() {

			/** {@inheritDoc} */
			protected String doRun() {
				File input = null;
				File output = null;
				try {
					input = createInputFile();
					String imageFormat = getIntermediateImageType();
					// ImageIO.write returns false when no writer exists for the format. In that
					// case the input file is left empty.
					boolean available = writeImage(input, image, imageFormat);
					if (!available) {
						throw new TransformationException(
								"No appriate writer for indermediate format "
										+ imageFormat + " available");
					}
					output = createOutputFile();
					List<String> commands = new ArrayList<String>();
					String executable = getExecutable().getAbsolutePath();
					commands.add(executable);
					String imagebase = input.getAbsolutePath();
					commands.add(imagebase);
					// Tesseract appends ".txt" to the output base itself. Removing the extension
					// makes it write into the temp output file created above.
					String outputBase = FilenameUtils
							.removeExtension(output.getAbsolutePath());
					commands.add(outputBase);
					String language = getLanguage(settings);
					if (StringUtils.isNotBlank(language)) {
						commands.add("-l");
						commands.add(language);
					}
					int pageSegMode = settings.getPageSegMode();
					commands.add("--psm");
					commands.add(String.valueOf(pageSegMode));
					File configFile = getConfigFile();
					if (configFile != null) {
						// The config file is passed last, after all options.
						commands.add(configFile.getAbsolutePath());
					}
					ProcessBuilder pb = new ProcessBuilder(commands);
					// stderr is merged into stdout, and the output is read to the end before
					// waitFor. This keeps the process from blocking on a full pipe.
					pb.redirectErrorStream(true);
					Process p = pb.start();
					InputStream inputStream = p.getInputStream();
					try {
						List<String> lines = IOUtils.readLines(inputStream,
								Charset.defaultCharset());
						for (String line : lines) {
							logger.info(line);
						}
					} finally {
						IOUtils.closeQuietly(inputStream);
					}

					int result = p.waitFor();
					if (result != 0) {
						throw new TransformationException(
								"Abnormal termination of tesseract executable while executing "
										+ pb.toString());
					}
					// The result text is decoded with the platform default charset.
					return FileUtils.readFileToString(output,
							Charset.defaultCharset());
				} catch (InterruptedException e) {
					// Restores the interrupt flag so callers further up can still see the
					// interruption.
					Thread.currentThread().interrupt();
					throw new TransformationException(
							"Tesseract transformation interrupted", e);
				} catch (Exception e) {
					// This also catches the TransformationExceptions thrown above, which are
					// wrapped once more.
					throw new TransformationException(
							"Error while running tesseract transformation", e);
				} finally {
					// Temp files are removed on every path. They may still be null if creating
					// them failed.
					FileUtils.deleteQuietly(input);
					FileUtils.deleteQuietly(output);
				}
			}

			/**
			 * Writes the provided image to the provided file using to the
			 * provided image format.
			 * 
			 * @param file
			 *            file to write
			 * @param image
			 *            image to write
			 * @param imageFormat
			 *            image format
			 * @return true if an appropriate writer could be found, false
			 *         otherwise
			 * @throws IOException
			 *             thrown by failure during writing
			 */
			protected boolean writeImage(File file, BufferedImage image,
					String imageFormat) throws IOException {
				try (OutputStream out = new FileOutputStream(file)) {
					return ImageIO.write(image, imageFormat, out);
				}
			}

		};
	}

	/**
	 * Checks whether the provided executable is valid
	 * 
	 * @return true if and only if the executable exists and is a file.
	 */
	protected boolean isExecutableValid() {
		File file = getExecutable();
		if (file == null) {
			return false;
		}
		if (!file.exists()) {
			return false;
		}
		if (!file.isFile()) {
			return false;
		}
		return true;
	}

	/**
	 * Checks whether the data directory is valid
	 * 
	 * @return true if and only if the data directory exists and is a directory.
	 */
	protected boolean isDataDirectoryValid() {
		File file = getDataDirectory();
		if (file == null) {
			return false;
		}
		if (!file.exists()) {
			return false;
		}
		if (!file.isDirectory()) {
			return false;
		}
		return true;
	}

	/**
	 * Applies defaults after all properties were set. Retrieves the executable
	 * and data directory from environment variables if necessary.
	 */
	public void afterPropertiesSet() throws Exception {
		String imageType = getIntermediateImageType();
		if (StringUtils.isBlank(imageType)) {
			// "tif" is the intermediate format when none is configured.
			setIntermediateImageType("tif");
		}
		if (!isExecutableValid()) {
			// The environment variable is read only when the configured executable is missing or
			// not a file.
			String property = System.getenv(TesseractTransformer.PROP_TESSERACT_EXE);
			if (StringUtils.isNotBlank(property)) {
				setExecutable(new File(property));
			}
		}
		if (!isDataDirectoryValid()) {
			String property = System.getenv(TesseractTransformer.PROP_TESSERACT_DATA);
			if (StringUtils.isNotBlank(property)) {
				setDataDirectory(new File(property));
			}
			// Falls back to a "tessdata" folder next to the executable. Example:
			// "/opt/tess/tesseract" gives "/opt/tess/tessdata".
			if (!isDataDirectoryValid() && isExecutableValid()) {
				File parent = getExecutable().getParentFile();
				setDataDirectory(new File(parent, "tessdata"));
			}
		}
	}

}
