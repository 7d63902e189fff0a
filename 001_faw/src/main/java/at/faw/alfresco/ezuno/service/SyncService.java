/*
 * Registers Sync instances and starts or stops syncing per user name or all together.
 */
package at.faw.alfresco.ezuno.service;

import at.faw.alfresco.ezuno.sync.Sync;

public interface SyncService {
  
  void addSync(Sync sync);
  
  void removeSync(Sync sync);
  
  void startSync(String userName);
  
  void startAll();
  
  void stopSync(String userName);
  
  void stopAll();
  
}
