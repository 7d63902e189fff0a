/*
 * Stores resources as files below a root directory on the local file system. Locations hold paths
 * relative to that root: abs resolves them against it and rel turns absolute paths back, so each
 * Resource returned carries a relative path, its name, last-modified time and folder flag. Moves
 * and copies from another store read that store's getContent stream.
 */
package at.faw.alfresco.ezuno.common.content;

import at.faw.alfresco.ezuno.common.support.ObjectPath;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class FileSystemStore extends AbstractStore {

  private static StoreFeatures FEATURES = new StoreFeatures() {
    
    @Override
    public boolean isModificationListener() {
      return true;
    }
    
  };
  
  private Path rootPath;
  
  public FileSystemStore(Path rootPath) {
    super();
    this.rootPath = rootPath;
  }

  protected Path abs(Location location) {
    return abs(location.getPath());
  }

  /**
   * For example a root of /data and a relative path a/b.txt resolve to /data/a/b.txt.
   */
  protected Path abs(ObjectPath path) {
    final Path rootPath = getRootPath();
    return rootPath.resolve(path.toNIOPath());
  }

  /**
   * Inverse of abs: /data/a/b.txt under root /data becomes a/b.txt.
   */
  protected ObjectPath rel(Path absPath) {
    if (absPath == null) return null;
    Path relPath = getRootPath().relativize(absPath);
    return ObjectPath.fromNIOPath(relPath);
  }

  protected Resource toResource(Path path) {
    return toResource(path.toFile());
  }

  /**
   * Built from the file's current disk state, so a missing file reports modification time 0 and is
   * not a folder.
   */
  protected Resource toResource(File file) {
    String name = file.getName();
    ObjectPath resourcePath = rel(file.toPath());
    Date modified = new Date(file.lastModified());
    boolean folder = file.isDirectory();
    ResourceImpl resource = new ResourceImpl(this, name, resourcePath, modified, folder);
    return resource;
  }

  protected File toFile(Location location) {
    return abs(location).toFile();
  }

  protected Resource toResource(Location location) {
    return toResource(abs(location));
  }

  public Path getRootPath() {
    return rootPath;
  }

  @Override
  public StoreFeatures getFeatures() {
    return FEATURES;
  }

  @Override
  public boolean isAvailable() {
    // Available only while the root directory exists and the process may write to it.
    return Files.isWritable(rootPath);
  }

  @Override
  public Resource getRoot() {
    return toResource(getRootPath());
  }

  @Override
  public List<Resource> getChildren(Location parent) {
    List<Resource> resources = new ArrayList<>();
    File file = toFile(parent);
    // A plain file has no children, so an empty list comes back instead of an error.
    if (file.isFile()) return resources;
    File[] children = file.listFiles();
    // missing or unreadable folder
    if (children == null) return resources;
    for (File child : children) {
      Resource resource = toResource(child);
      resources.add(resource);
    }
    return resources;
  }

  @Override
  public Resource getParent(Location location) {
    Path path = abs(location);
    return toResource(path.getParent());
  }

  @Override
  public Resource create(Location parent, String name) throws StoreException {
    File parentFile = toFile(parent);
    // Missing parent folders are created first; if that fails, createNewFile throws and a
    // StoreException follows.
    parentFile.mkdirs();

    File file = new File(parentFile, name);
    try {
      // An existing file is left untouched and its resource is still returned.
      file.createNewFile();
    } catch (IOException e) {
      throw new StoreException("Error creating new file caused by " + e.getMessage(), e);
    }
    return toResource(file);
  }

  @Override
  public Resource create(Location parent, String name, InputStream inputStream) throws StoreException {
    File parentFile = toFile(parent);
    parentFile.mkdirs();

    File file = new File(parentFile, name);
    try {
      Path targetFile = file.toPath();
      // write to a temporary file first, then move it into place
      Path tmpFile = Files.createTempFile(TEMP_FILENAME_PREFIX, ".tmp");
      // The stream is read to the end before the target is touched, so a failing read leaves any
      // existing file at the target unchanged.
      Files.copy(inputStream, tmpFile, StandardCopyOption.REPLACE_EXISTING);
      // REPLACE_EXISTING overwrites a file at the target; when the temp directory is on another
      // file system, Files.move copies and deletes instead of renaming.
      targetFile = Files.move(tmpFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
      return toResource(targetFile);
    } catch (IOException e) {
      throw new StoreException("Error creating new resource caused by " + e.getMessage(), e);
    }
  }

  @Override
  public boolean delete(Location location) {
    Path path = abs(location);
    try {
      // NOFOLLOW_LINKS makes a symbolic link to a directory count as a file, so only the link is
      // removed, not the tree it points to.
      if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
        // deleteQuietly removes the whole tree and reports failure as false instead of throwing.
        return FileUtils.deleteQuietly(path.toFile());  
      } else {
        return Files.deleteIfExists(path);
      }
      
    } catch (IOException e) {
      return false;
    }
  }

  @Override
  public void move(Resource source, Location target, CreateOption... options) throws StoreException {
    // Within this store the move is a file system move to the exact target path; without REPLACE
    // an existing target makes it fail.
    if (source.getStore() == this) {
      Path sourcePath = abs(source);
      Path targetPath = abs(target);
      try {
        Files.move(sourcePath, targetPath, toCopyOptions(options));
      } catch (IOException e) {
        throw new StoreException("Failed to move file caused by " + e.getMessage(), e);
      }
    } else {
      try {
        Store store = source.getStore();
        Path targetPath = abs(target);
        // try-with-resources closes the other store's stream even when the copy fails.
        try (InputStream stream = store.getContent(source)) {
          Files.copy(stream, targetPath, toCopyOptions(options));
        }
        if (isCreateOption(StandardCreateOption.PRESERVE_ATTRIBUTES, options)) {
          setAttributes(targetPath, source);
        }
        // The source is removed only after its content has been written to the target.
        store.delete(source);
      } catch (IOException e) {
        throw new StoreException("Failed to move file caused by " + e.getMessage(), e);
      }
    }
  }

  /**
   * Carries over only the modification time; a null path, resource or date skips it.
   */
  protected void setAttributes(Path path, Resource resource) {
    if (path == null || resource == null) return;
    
    Date modified = resource.getModified();
    if (modified == null) return;
    
    long millis = modified.getTime();
    try {
      Files.setLastModifiedTime(path, FileTime.fromMillis(millis));
    } catch (IOException e) {
      // attributes are kept on a best effort basis
    }
  }

  @Override
  public void copy(Resource source, Location target, CreateOption... options) throws StoreException {
    if (source.getStore() == this) {
      Path sourcePath = abs(source);
      Path targetPath = abs(target);
      // When the target is an existing directory the copy goes inside it under the source's file
      // name, e.g. source a/x.txt to target b gives b/x.txt.
      if (Files.isDirectory(targetPath, LinkOption.NOFOLLOW_LINKS)) {
        targetPath = targetPath.resolve(sourcePath.getFileName());
      }
      try {
        Files.copy(sourcePath, targetPath, toCopyOptions(options));
      } catch (IOException e) {
        throw new StoreException("Failed to move file caused by " + e.getMessage(), e);
      }
    } else {
      try {
        // Only the file name of this path is used, to name the copy inside a target directory.
        Path sourcePath = abs(source);
        Store store = source.getStore();
        Path targetPath = abs(target);
        if (Files.isDirectory(targetPath, LinkOption.NOFOLLOW_LINKS)) {
          targetPath = targetPath.resolve(sourcePath.getFileName());
        }
        try (InputStream stream = store.getContent(source)) {
          Files.copy(stream, targetPath, toCopyOptions(options));
        }
        if (isCreateOption(StandardCreateOption.PRESERVE_ATTRIBUTES, options)) {
          setAttributes(targetPath, source);
        }
      } catch (IOException e) {
        throw new StoreException("Failed to move file caused by " + e.getMessage(), e);
      }
    }
  }

  @Override
  public boolean exists(Location location) {
    Path path = abs(location);
    return Files.exists(path);
  }

  @Override
  public Resource getResource(Location location) {
    return toResource(location);
  }

  @Override
  public InputStream getContent(Location location) {
    try {
      // The caller owns the returned stream and must close it; an I/O error, such as a missing
      // file, gives null.
      return Files.newInputStream(abs(location), StandardOpenOption.READ);
    } catch (IOException e) {
      return null;
    }
  }

}
