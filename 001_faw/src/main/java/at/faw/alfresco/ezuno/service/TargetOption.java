/*
 * Ways to treat an existing target: delete, trash, rename, overwrite, skip.
 */
package at.faw.alfresco.ezuno.service;

public enum TargetOption {
  DELETE_EXISTING, 
  TRASH_EXISTING, 
  RENAME_EXISTING, 
  OVERWRITE_EXISTING,
  SKIP_EXISTING;
}
