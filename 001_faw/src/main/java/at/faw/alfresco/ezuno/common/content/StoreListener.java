package at.faw.alfresco.ezuno.common.content;

/**
 * Callbacks registered through Store.addStoreListener. Only retarget receives both the old and the
 * new resource.
 */
public interface StoreListener {

	/*
	 * On resource created
	 */
	void created(Resource target);

	/*
	 * On resource delete
	 */
	void deleted(Resource target);

	/*
	 * On resource updated
	 */
	void updated(Resource target);

	/*
	 * On resource retargeted
	 */
	void retarget(Resource source, Resource target);
}
