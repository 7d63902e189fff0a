/*
 * Name-clash strategies; only MERGE updates existing elements, all others create new ones.
 */
package at.faw.alfresco.ezuno.service;

public enum RenamingStrategy {
  NONE(true), INCREMENT(true), TIMESTAMP(true), MERGE(false);
  
  private boolean creation;
  
  RenamingStrategy(boolean creation) {
    this.creation = creation;
  }
  
  public boolean isCreation() {
    return creation;
  }
  
  public boolean isUpdate() {
    return !isCreation();
  }
}
