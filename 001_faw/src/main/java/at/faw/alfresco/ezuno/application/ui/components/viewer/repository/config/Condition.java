/*
 * Decides whether a repository element fits one viewer rule with three optional parts: a size
 * range, a mime type pattern and a required thumbnail. matches checks them in that order and
 * returns false at the first one that fails. A part that is not set never rejects anything. The
 * mime pattern goes through the static match helper, and the thumbnail test asks the supplied
 * Thumbnails lookup.
 */
package at.faw.alfresco.ezuno.application.ui.components.viewer.repository.config;

import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;

import org.apache.commons.lang3.StringUtils;

public class Condition {
	/**
	 * Null means any mime type is accepted.
	 */
	private String mimetype;
	private long maxSize;
	private long minSize;
	/**
	 * Null means no thumbnail is required.
	 */
	private String thumbnail;
	
	//========================================================================================================
	public Condition(){
		super();
		// -1 stands for no limit, so a new condition accepts any size.
		minSize = -1l;
		maxSize = -1l;
		
	}
	//========================================================================================================
	public void setMimetype(String mimetype){
		this.mimetype = mimetype;
		
	}
	//========================================================================================================
	public String getMimetype(){
		return mimetype;
		
	}
	//========================================================================================================
	public long getMaxSize(){
		return maxSize;
		
	}
	//========================================================================================================
	public void setMaxSize(long maxSize){
		this.maxSize=maxSize;
		
	}
	//========================================================================================================
	public void setMinSize(long minSize){
		this.minSize=minSize;
		
	}
	//========================================================================================================
	public long getMinSize(){
		return minSize;
		
	}
	//========================================================================================================
	public String getThumbnail(){
		return thumbnail;
		
	}
	//========================================================================================================
	public void setThumbnail(String thumbnail){
		this.thumbnail=thumbnail;
		
	}
	//========================================================================================================
	public boolean matches(ElementReference reference,Thumbnails thumbnails){
		long size = reference.getSize();
		long maxSize = getMaxSize();
		// Limits are inclusive: with maxSize 1000, a size of 1000 passes and 1001 fails.
		if (maxSize>-1l && size>maxSize){
			return false;
		
		}
		long minSize = getMinSize();
		if (minSize>-1l && size<minSize){
			return false;
		
		}
		// Only documents are checked against the mime pattern; other element references skip this
		// test.
		if (reference instanceof DocumentReference){
			DocumentReference documentReference = (DocumentReference)reference;
			String mimetype = documentReference.getMimeType();
			String condition = getMimetype();
			if (condition!=null){
				// A null mime type is compared as an empty string, so a pattern of * still matches
				// it.
				if (match(StringUtils.trimToEmpty(mimetype), condition)==false){
					return false;
					
				}
				
			}
			
		}
		String thumbnail = getThumbnail();
		// thumbnails is only read here, so it is consulted only when a thumbnail is named.
		if (thumbnail!=null){
			if (thumbnails.isAvailable(thumbnail)==false){
				return false;
				
			}
			
		}
		return true;
		
	}
	//========================================================================================================
	public static boolean match(String filename,String pattern){
		String regex = pattern;
		regex=regex.replace("?", ".?");
		regex=regex.replace("*", ".*?");
		return filename.matches(regex);
		
	}
	//========================================================================================================
	
}
