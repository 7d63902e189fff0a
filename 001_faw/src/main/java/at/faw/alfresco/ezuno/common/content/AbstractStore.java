/*
 * Gives stores a shared listener set and turns store create options into NIO copy options for
 * Files.copy and Files.move.
 */
package at.faw.alfresco.ezuno.common.content;

import java.nio.file.CopyOption;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * Abstract base class for implementation of a {@link Store} to support event mechanism using listener support.
 *
 */
public abstract class AbstractStore implements Store {

  /**
   * Prefix of temporary files that a subclass writes before moving content into place.
   */
  protected static final String TEMP_FILENAME_PREFIX = "EZSync-";

  /**
   * Null listeners are ignored on add and remove, and the set keeps each listener once.
   */
  private Set<StoreListener> listeners = new HashSet<StoreListener>();

  @Override
  public void addStoreListener(StoreListener listener) {
    if (listener != null) {
      listeners.add(listener);
    }
  }

  @Override
  public void removeStoreListener(StoreListener listener) {
    if (listener != null) {
      listeners.remove(listener);
    }
  }

  protected Set<StoreListener> getListeners() {
    return listeners;
  }

  /**
   * Maps REPLACE to REPLACE_EXISTING and PRESERVE_ATTRIBUTES to COPY_ATTRIBUTES and ignores other
   * options; with neither given the array is empty, so copy and move fail on an existing target.
   */
  protected CopyOption[] toCopyOptions(CreateOption... options) {
    List<CopyOption> copyOptions = new ArrayList<>(1);
    if (isCreateOption(StandardCreateOption.REPLACE, options)) {
      copyOptions.add(StandardCopyOption.REPLACE_EXISTING);
    }
    if (isCreateOption(StandardCreateOption.PRESERVE_ATTRIBUTES, options)) {
      copyOptions.add(StandardCopyOption.COPY_ATTRIBUTES);
    }
    return copyOptions.toArray(new CopyOption[copyOptions.size()]);
  }

  /**
   * Options match by identity (==), and a null option or null option array gives false.
   */
  protected boolean isCreateOption(CreateOption option, CreateOption... options) {
    if (option != null && options != null) {
      for (CreateOption o : options) {
        if (o == option) {
          return true;
        }
      }
      return false;
    } else {
      return false;
    }
  }

}
