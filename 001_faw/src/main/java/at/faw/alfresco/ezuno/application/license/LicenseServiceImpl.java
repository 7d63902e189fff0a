package at.faw.alfresco.ezuno.application.license;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.actions.ProgressMonitor;
import at.faw.alfresco.ezuno.application.config.Setting;
import at.faw.alfresco.ezuno.application.config.SettingType;
import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.application.descriptor.ApplicationDescriptor;
import at.faw.alfresco.ezuno.application.events.ConnectionEvent;
import at.faw.alfresco.ezuno.application.events.EventSource;
import at.faw.alfresco.ezuno.application.events.LicenseEvent;
import at.faw.alfresco.ezuno.application.events.LifecycleEvent;
import at.faw.alfresco.ezuno.application.exceptions.ApplicationException;
import at.faw.alfresco.ezuno.application.ui.dialogs.LicenseDialog;
import at.faw.alfresco.ezuno.common.comparator.NaturalStringComparator;
import at.faw.alfresco.ezuno.common.support.LogLevel;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.GroupMember;
import at.faw.alfresco.ezuno.model.remote.Person;
import at.faw.alfresco.ezuno.model.remote.PersonGroup;
import at.faw.alfresco.ezuno.model.remote.User;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.service.RenamingStrategy;
import at.faw.alfresco.ezuno.service.RepositoryService;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.Application;
import at.faw.application.ResourceMap;

import com.license4j.HardwareID;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.activation.FileDataSource;

import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;

/**
 * Service to validate licensing information
 *
 */
public class LicenseServiceImpl implements LicenseService, ApplicationListener<ApplicationEvent>, ApplicationEventPublisherAware, EventSource {
  private static final Logger logger = LoggerFactory.getLogger(LicenseServiceImpl.class);

  private ApplicationEventPublisher applicationEventPublisher;
  private RemoteService remoteService;
  private Settings settings;
  private ApplicationDescriptor applicationDescriptor;

  /**
   * ezuno version from feature
   */
  public static final String EZUNO_VERSION_FROM = "ezunoVersionFrom";
  /**
   * ezuno version to feature
   */
  public static final String EZUNO_VERSION_TO = "ezunoVersionTo";
  /**
   * Alfresco version from feature
   */
  public static final String ALFRESCO_VERSION_FROM = "AlfrescoVersionFrom";
  /**
   * Alfresco version to feature
   */
  public static final String ALFRESCO_VERSION_TO = "AlfrescoVersionTo";
  /**
   * Number of users feature
   */
  public static final String NUMBER_OF_USERS = "NumberOfUsers";
  /**
   * server domain feature
   */
  public static final String SERVER_DOMAIN = "ServerDomain";
  /**
   * order number feature
   */
  public static final String ORDER_NUMBER = "OrderNumber";

  private Person currentUser;
  private LicenseInfo licenseInfo;
  private Lock updateLock = new ReentrantLock();

  public boolean isLicenced() {
    return getLicenseInfo().isValid();
  }

  @Override
  public LicenseInfo getLicenseInfo() {
    return getCurrentLicenseInfo();
  }

  /**
   * Get the current license info, validating it on first access
   * @return Current license info
   */
  protected LicenseInfo getCurrentLicenseInfo() {
    // This is the only place the field is assigned, so validation runs once and later update()
    // calls reuse that first result.
    if(licenseInfo == null) {
      licenseInfo = validate();
    }
    return licenseInfo;
  }

  /**
   * Update the license info.
   * If another update is already in progress, the update is skipped.
   */
  public void update() {
    // Concurrent callers do not wait: if an update is already running, this call returns at once
    // without validating.
    if(updateLock.tryLock()) {
      try {
        doUpdate();
      } finally {
        updateLock.unlock();
      }
    } else {
      logger.info("Pending update, skipping new licence update...");
    }
  }

  /**
   * Do the actual update
   */
  protected void doUpdate() {
    LicenseInfo info = getCurrentLicenseInfo();
    // A PENDING result is left alone: no notification, no event and no dialog.
    if(info.getLicenseStatus() == LicenseStatus.PENDING) {
      logger.info("Pending validation, skipping new licence validation...");
      return;
    }
    License license = info.getLicense();
    if(license != null && license.getLicenseText() != null) {
      LicenseText text = license.getLicenseText();
      Date currentDate = new Date();
      int daysRemaining = text.getLicenseExpireDaysRemaining(currentDate);
      // Negative values skip the expiry notice. At 0 days left the "expired" message is used
      // instead of the remaining-days message.
      if(daysRemaining > -1) {
        logger.info("License days remaining: {}", daysRemaining);
        LogLevel severity = getExpirationSeverity(daysRemaining);
        if(severity != null) {
          ResourceMap resourceMap = getResourceMap();
          String key = "license.expiration.info";
          if(daysRemaining <= 0) {
            key = "license.expired.info";
          }
          String message = resourceMap.getString(key, daysRemaining);
          BaseApplication.getInstance().notify(severity, message);
        }
      }
    }
    // The event is published for every non-pending result, before any dialog is shown.
    publishEvent(new LicenseEvent(this, info));

    if(info.isValid()) {
      logger.info("License is valid, skipping new licence validation...");
    } else {
      // Any status other than valid opens the license dialog on the active window.
      LicenseDialog dialog = new LicenseDialog(info);
      dialog.show(BaseApplication.getInstance().getActiveWindow().getControl());
    }
  }

  /**
   * Get severity for days remaining
   * @param daysRemaining Days remaining
   * @return Severity for given days remaining
   */
  protected LogLevel getExpirationSeverity(int daysRemaining) {
    // 7 or fewer days give WARN, 8 to 14 days give INFO, and more than 14 days give no notice. For
    // example, 10 days gives INFO.
    if(daysRemaining <= 1) {
      return LogLevel.WARN;
    }
    if(daysRemaining <= 7) {
      return LogLevel.WARN;
    }
    if(daysRemaining <= 14) {
      return LogLevel.INFO;
    }
    return null;
  }

  /**
   * This never throws. Any exception during validation becomes an ERROR status, including a
   * non-numeric user count in the license.
   */
  public LicenseInfo validate() {
    try {
      return validateInternal();
    } catch(Exception e) {
      logger.error("Unexpected error while validating license", e);
      return new LicenseInfo(LicenseStatus.ERROR);
    }
  }

  /**
   * Validate basic and extended license information
   * @return License info
   */
  protected LicenseInfo validateInternal() {
    // With validation disabled, the result is VALID before any repository call is made.
    boolean validationEnabled = getSetting("setting.license.validation").isTrue();
    if(!validationEnabled) {
      return new LicenseInfo(LicenseStatus.VALID);
    }

    int users = getNominatedCount();
    // A negative member count means the configured group could not be found.
    if(users < 0) {
      logger.error("No ezuno user group found");
      return new LicenseInfo(LicenseStatus.NO_EZUNO_GROUP);
    }

    // validate user management
    Person user = getCurrentUser();
    if(!isNominated(user)) {
      logger.error("The currently logged in user \"{}\" does not belong to the ezuno user group", user);
      return new LicenseInfo(LicenseStatus.NO_EZUNO_USER);
    }

    int freeUsers = getSetting("setting.license.freeUsers").getInteger();
    // With 0 free users this exemption is off. With 5 free users and 3 group members the result is
    // VALID without reading the license file.
    if(freeUsers > 0 && users <= freeUsers) {
      return new LicenseInfo(LicenseStatus.VALID); // license free
    }

    // validate license
    ObjectPath licensePath = getSetting("setting.license.file").getValue(ObjectPath.class);
    String licenseContent = null;
    try {
      licenseContent = readLicense(licensePath);
    } catch(CmisObjectNotFoundException e) {
      logger.error("The license file could not be found at {}", licensePath);
      return new LicenseInfo(LicenseStatus.FILE_NOT_FOUND);
    } catch(IOException e) {
      logger.error("The license file at " + licensePath + " could not be read", e);
      return new LicenseInfo(LicenseStatus.FILE_NOT_READ);
    }

    String publicKey = getSetting("setting.license.publicKey").getValue();
    String productId = getSetting("setting.license.productId").getValue();
    String productVersion = applicationDescriptor.getVersion();
    License license = LicenseValidator.validate(licenseContent, publicKey, productId, null, productVersion, null, null);
    ValidationStatus status = license.getValidationStatus();

    // For failed statuses the validated license is still attached, so the caller can show its
    // details.
    if(status != ValidationStatus.LICENSE_VALID) {
      switch(status) {
        case LICENSE_INVALID:
          logger.error("License is invalid");
          return new LicenseInfo(LicenseStatus.INVALID, license);
        case LICENSE_EXPIRED:
          logger.error("License is expired");
          return new LicenseInfo(LicenseStatus.EXPIRED, license);
        default:
          logger.error("Validation failed because of {}", status);
          return new LicenseInfo(LicenseStatus.ERROR, license);
      }
    }
    logger.info("Basic license features validated successfully");

    // extended validation
    Map<String, String> customFeatures = license.getLicenseText().getCustomSignedFeatures();

    // validate ezuno version
    if(customFeatures.containsKey(EZUNO_VERSION_FROM) && customFeatures.containsKey(EZUNO_VERSION_TO)) {
      String versionFrom = StringUtils.trimToEmpty(customFeatures.get(EZUNO_VERSION_FROM));
      String versionTo = StringUtils.trimToEmpty(customFeatures.get(EZUNO_VERSION_TO));
      String version = applicationDescriptor.getVersion();
      if(NaturalStringComparator.compareNatural(version, versionFrom) < 0 || NaturalStringComparator.compareNatural(version, versionTo) > 0) {
        logger.error("ezuno version mismatch: ezuno is licensed for versions [{} to {}], currently installed version is {}", versionFrom, versionTo, version);
        return new LicenseInfo(LicenseStatus.INVALID_EZUNO_VERSION, license);
      }
    }

    // validate alfresco version
    if(customFeatures.containsKey(ALFRESCO_VERSION_FROM) && customFeatures.containsKey(ALFRESCO_VERSION_TO)) {
      String versionFrom = StringUtils.trimToEmpty(customFeatures.get(ALFRESCO_VERSION_FROM));
      String versionTo = StringUtils.trimToEmpty(customFeatures.get(ALFRESCO_VERSION_TO));
      String version = remoteService.getRepository().getProductVersion();
      if(NaturalStringComparator.compareNatural(version, versionFrom) < 0 || NaturalStringComparator.compareNatural(version, versionTo) > 0) {
        logger.error("alfresco version mismatch: ezuno is licensed for alfresco versions [{} to {}], currently installed version is {}", versionFrom, versionTo, version);
        return new LicenseInfo(LicenseStatus.INVALID_ALFRESCO_VERSION, license);
      }
    }

    // validate server domain (validate host)
    if(customFeatures.containsKey(SERVER_DOMAIN)) {
      String domain = StringUtils.trimToEmpty(customFeatures.get(SERVER_DOMAIN));
      if(!validateHost(domain)) {
        return new LicenseInfo(LicenseStatus.INVALID_HOST, license);
      }
    }

    // validate user count
    if(customFeatures.containsKey(NUMBER_OF_USERS) && customFeatures.get(NUMBER_OF_USERS) != null) {
      int numberOfUsers = Integer.parseInt(customFeatures.get(NUMBER_OF_USERS));
      logger.info("Licensed for {} users with {} active users in the user group", numberOfUsers, users);
      // A group size equal to the licensed number is allowed. Only a larger group fails.
      if(numberOfUsers < users) {
        logger.error("User validation: the ezuno user group contains {} users, but ezuno is currently licensed for {} users", users, numberOfUsers);
        return new LicenseInfo(LicenseStatus.TOO_MANY_EZUNO_USERS, license);
      }
    }

    logger.info("Extended license features validated successfully");

    // Activation is checked last, so NOT_ACTIVATED is returned only for a license that passed
    // every other check.
    if(!validateActivation()) {
      return new LicenseInfo(LicenseStatus.NOT_ACTIVATED, license);
    }

    // everything is ok
    return new LicenseInfo(LicenseStatus.VALID, license);
  }

  /**
   * Validate the current repository host
   * @param domain Domain to validate (wildcard * is allowed)
   * @return <code>true</code> if host is allowed to be used
   */
  protected boolean validateHost(String domain) {
    String url = getSetting("setting.repository.url").getValue();
    return validateHost(domain, url);
  }

  /**
   * Validate the current repository host
   * @param domain Domain to validate (wildcard * is allowed)
   * @param url Url to validate
   * @return <code>true</code> if host is allowed to be used
   */
  protected boolean validateHost(String domain, String url) {
    try {
      URI uri = new URI(url);
      String host = uri.getHost();
      if(!StringUtils.startsWith(domain, "http")) {
        domain = "^(https?)://"+domain;
      }
      // Dots are escaped so they match a literal dot, and "*" becomes "(.*)" so it matches any run
      // of characters.
      domain = domain.replaceAll("\\.", "(\\\\.)");
      domain = domain.replaceAll("\\*", "(.*)");
      domain = "(?i)"+domain+".*"; // match case insenstive and allow additional path segment at the end
      // matches() must cover the whole url, so the pattern ends in ".*" to accept any port or path
      // after the host.
      if(url.matches(domain)) {
        return true;
      }

      logger.error("Invalid host: ezuno is licensed for host \"{}\", you tried to connect to \"{}\"", domain, host);
      return false;
    } catch(Exception e) {
      logger.error("Invalid host: error validating host caused by: {}", e.getMessage());
      return false;
    }
  }

  /**
   * Get the descriptor name for activation requests
   * @return Descriptor name for activation requests
   */
  protected String getActivationDescriptorName() {
    // The name is built from the user name and the hardware id, for example
    // "jdoe-ABC123.properties". It is used in both the request and the active folders, so each
    // folder holds one descriptor per user and machine.
    return new StringBuilder(getCurrentUser().getUserName())
    .append("-")
      .append(Hardware.getId())
    .append(".properties")
    .toString();
  }

  /**
   * Check if license was activated
   * @return <code>false</code> if license was not activated for the current server
   */
  protected boolean validateActivation() {
    ObjectPath activationFolder = getSetting("setting.license.activation.active.path").getValue(ObjectPath.class);

    // Activation is enforced only when the active folder exists. Without that folder every host
    // passes.
    if(remoteService.exists(activationFolder) != null) {
      ObjectPath activationDescriptor = activationFolder.append(getActivationDescriptorName());
      ElementReference reference = remoteService.exists(activationDescriptor);
      if(reference == null) {
        return false; // activation is required but descriptor does not exist
      }
    }
    return true; // activation verification not enabled or descriptor exists
  }

  @Override
  public boolean isActivated() {
    return validateActivation();
  }

  @Override
  public boolean isActivationRequested() {
    ObjectPath activationDescriptor = getSetting("setting.license.activation.request.path").getValue(ObjectPath.class)
      .append(getActivationDescriptorName());
    return remoteService.exists(activationDescriptor) != null;
  }

  @Override
  public void requestActivation() {
    ObjectPath activationFolder = getSetting("setting.license.activation.request.path").getValue(ObjectPath.class);
    // A missing request folder is reported as an ApplicationException before any file is created.
    FolderReference folder = (FolderReference)remoteService.exists(activationFolder);
    if(folder == null) {
      throw new ApplicationException("Failed to request licence, activation folder not found");
    }
    // The descriptor is written to a temporary file, uploaded, and then deleted whether or not the
    // upload succeeded.
    File descriptor = remoteService.getTempFileContainer().createFile(getActivationDescriptorName());
    try {
      try(FileOutputStream out = new FileOutputStream(descriptor)) {
        getActivationDescriptorProperties().store(out, null);
      }
      remoteService.createDocument(folder, new FileDataSource(descriptor), RenamingStrategy.NONE, ProgressMonitor.NO_PROGRESS);
    } catch(Exception e) {
      throw new ApplicationException("Failed to request activation", e);
    }
    finally {
      FileUtils.deleteQuietly(descriptor);
    }
  }

  /**
   * Get the activation descriptor properties for the current hardware
   * @return Properties to upload for activation
   */
  @SuppressWarnings("serial")
  protected Properties getActivationDescriptorProperties() {
    // keys() is overridden to return the keys in sorted order, so every key must be comparable
    // with the others.
    Properties props = new Properties() {
      @Override
      public synchronized Enumeration<Object> keys() {
        return Collections.enumeration(new TreeSet<Object>(super.keySet()));
      }
    };
    Person user = getCurrentUser();
    props.setProperty("user.username", StringUtils.trimToEmpty(user.getUserName())); // just a double check
    props.setProperty("user.name", StringUtils.trimToEmpty(user.getFullName())); // just a double check
    props.setProperty("system.hardware.id", StringUtils.trimToEmpty(Hardware.getId()));
    props.setProperty("system.hardware.virtual", Boolean.toString(HardwareID.isVirtual()));
    props.setProperty("system.hardware.ethernet.id", StringUtils.trimToEmpty(HardwareID.getHardwareIDFromEthernetAddress()));
    props.setProperty("system.hardware.hostname.id", StringUtils.trimToEmpty(HardwareID.getHardwareIDFromHostName()));
    props.setProperty("system.hardware.hddserial.id", StringUtils.trimToEmpty(HardwareID.getHardwareIDFromHDDSerial()));
    props.setProperty("system.hardware.volumeserial.id", StringUtils.trimToEmpty(HardwareID.getHardwareIDFromVolumeSerialNumber()));
    // System properties are added last, so any system property with one of the keys above replaces
    // that value.
    props.putAll(System.getProperties());
    return props;
  }

  @Override
  public void uploadLicense(File licenseFile, ProgressMonitor monitor) {
    // The license path is normalised with trimToRoot before any lookup.
    ObjectPath licenseFilePath = ObjectPath.trimToRoot(settings.getSetting("setting.license.file").getValue());

    try {
      // check if the file already exists
      ElementReference reference = remoteService.getElementAtPath(licenseFilePath); // throws not found if path does not exist
      // An existing document gets a new version. Anything at the path that is not a document is
      // left untouched, and nothing is uploaded.
      if(reference instanceof DocumentReference) {
        // file already exist, new version of existing file
        logger.info("License file already exists, creating a new version of the file");
        DocumentReference licenseReference = (DocumentReference)reference;
        remoteService.uploadDocument(licenseReference, new FileDataSource(licenseFile), new RepositoryService.CheckInInfo(true, false, ""), monitor);
      }
    } catch(CmisObjectNotFoundException fileNotFoundException) {
      logger.info("License file does not exist, creating file");
      // only if file does not already exist in the repository
      ObjectPath parentPath = licenseFilePath.getParent();
      String fileName = licenseFilePath.getLastSegment();
      // Missing parent folders are created before the document is created under its last path
      // segment.
      FolderReference parentReference = (FolderReference)remoteService.exists(parentPath);
      if(parentReference == null) {
        parentReference = remoteService.createFolders(parentPath);
      }
      Map<String, Object> properties = new HashMap<String, Object>();
      properties.put("cmis:name", fileName);
      remoteService.createDocument(parentReference, new FileDataSource(licenseFile), properties, RenamingStrategy.NONE, monitor);
    }
  }

  /**
   * Get the current user
   * @return Currently logged in user
   */
  protected Person getCurrentUser() {
    // The user is resolved once and cached. If no detailed person is available, a Person is built
    // from the connection user.
    if(currentUser == null) {
      User user = remoteService.getConnectionState().getUser();
      Person person = remoteService.getPerson(user); // try to get a more detailed person
      if(person == null) {
        person = new Person(user);
      }
      currentUser = person;
    }
    return currentUser;
  }

  /**
   * Check if a user is an ezuno user
   * @param person User to check
   * @return <code>true</code> if user is allowed to log in to ezuno
   */
  protected boolean isNominated(Person person) {
    if(person == null) {
      return false;
    }
    // Groups are loaded and checked for emptiness before the group test. A user with no groups is
    // never nominated.
    List<PersonGroup> groups = person.getGroups(); // operation might be expensive and must be tested prior to use
    if(CollectionUtils.isEmpty(groups)) {
      return false;
    }
    String group = getSetting("setting.license.userGroup").getValue();
    return person.hasGroup(group);
  }

  /**
   * Get the count of nominated users for ezuno
   * @return Count of nominated users
   */
  protected int getNominatedCount() {
    String group = getSetting("setting.license.userGroup").getValue();
    return remoteService.countGroupMembers(group, GroupMember.AUTHORITY_TYPE_USER, true);
  }

  /**
   * Read a document from a path
   * @param licensePath Path to the document
   * @return Content of the document
   * @throws CmisObjectNotFoundException Document was not found
   * @throws IOException Document content could not be read
   */
  protected String readLicense(ObjectPath licensePath) throws CmisObjectNotFoundException, IOException {
    // If the path holds something other than a document, an empty string is returned and passed on
    // to the validator.
    String licenseText = ""; // not null

    ElementReference reference = remoteService.getElementAtPath(licensePath); // throws not found if path does not exist
    if(reference instanceof DocumentReference) {
      try(InputStream is = remoteService.getContentStream((DocumentReference)reference)) {
        // The content is decoded with the platform default charset.
        licenseText = IOUtils.toString(is, Charset.defaultCharset());
      }
    }
    return licenseText;
  }

  /**
   * Get the given setting
   * @param key Setting key
   * @return Setting
   */
  protected Setting getSetting(String key) {
    return settings.getSetting(key);
  }

  /**
   * Set the remote service
   * @param remoteService Remote service to use
   */
  @Required
  public void setRemoteService(RemoteService remoteService) {
    this.remoteService = remoteService;
  }

  /**
   * Set the settings
   * @param settings Settings to set
   */
  @Required
  public void setSettings(Settings settings) {
    this.settings = settings;
  }

  /**
   * Set the application descriptor
   * @param applicationDescriptor Descriptor to set
   */
  @Required
  public void setApplicationDescriptor(ApplicationDescriptor applicationDescriptor) {
    this.applicationDescriptor = applicationDescriptor;
  }

  /**
   * Get the resource map for this service
   * @return Resource map of this class
   */
  protected ResourceMap getResourceMap() {
    return Application.getInstance().getContext().getResourceMap(getClass());
  }

  @Override
  public void onApplicationEvent(ApplicationEvent event) {
    try {
      handle(event);
    } catch(Exception e) {
      logger.error("Error handling licensing event, force shutdown", e);
      // Any exception raised while handling an event ends the JVM with status 1.
      System.exit(1);
    }
  }

  /**
   * Handle application event
   * @param event Application event to handle
   */
  public void handle(ApplicationEvent event) {
    if(event == null) {
      return;
    }

    if(event instanceof ConnectionEvent) {
      ConnectionEvent ce = (ConnectionEvent)event;
      // Connection events trigger an update only after startup has finished. The READY event
      // covers the case where the connection came online first.
      if(ce.isOnline() && BaseApplication.getInstance().isReady()) {
        update(); // update license on every connection event once boot is completed
      }
      return;
    }
    if(event instanceof LifecycleEvent) {
      LifecycleEvent le = (LifecycleEvent)event;
      if(le.getLifecycle() == LifecycleEvent.Lifecycle.READY && remoteService.isOnline()) {
        update(); // update license if boot has been completed
      }
      return;
    }
  }

  /**
   * Publish application event
   * @param event Event to publish
   */
  protected void publishEvent(ApplicationEvent event) {
    applicationEventPublisher.publishEvent(event);
  }

  @Override
  public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
    this.applicationEventPublisher = applicationEventPublisher;
  }

  /**
   * Convert license signed features into settings properties
   * @param info License info to convert
   * @return Extracted settings properties (might be empty)
   */
  public static Properties getLicenseSettings(LicenseInfo info) {
    Properties properties = new Properties();

    if(info != null) {
      Map<?, ?> features = info.getSignedFeatures();
      for(Map.Entry<?, ?> feature : features.entrySet()) {
        // get key
        String key = Objects.toString(feature.getKey(), null);
        // Any key containing "setting_" is taken, and every underscore becomes a dot. For example,
        // "setting_repository_url" becomes "setting.repository.url".
        if(key != null && StringUtils.contains(key, "setting_")) {
          key = StringUtils.replace(key, "_", ".");
          // get value
          String value = Objects.toString(feature.getValue(), null);
          // Features with a null value are skipped.
          if(value != null) {
            properties.put(key, value);
          }
        }
      }

      // if any settings are configured, make sure a config time is set to avoid overwriting values
      if(!properties.isEmpty() && !properties.containsKey("setting.config.time")) {
        LicenseText text = info.getLicenseText();
        if(text != null) {
          long time = text.getLicenseGenerationDateTime();
          Setting setting = new Setting(SettingType.DATE, "setting.config.time");
          setting.setValue(new Date(time));
          properties.put(setting.getKey(), setting.getValue());
        }
      }
    }

    return properties;
  }
}
