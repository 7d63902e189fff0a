package at.faw.alfresco.ezuno.common.support;

import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.service.RemoteService;

import java.util.Objects;

/**
 * Pairs a path with its reference and is stored in that path's properties under REFPATH_DATA.
 * Because properties are copied to derived paths, the recorded path shows which path the entry
 * belongs to.
 */
public class ReferencePathData
{
	public static final String REFPATH_DATA = "REFPATH_DATA";
	
	private ObjectPath path;
	private ElementReference reference;
	
	
	protected ReferencePathData(
			ObjectPath path, 
			ElementReference reference)
	{
		super();
		this.path = Objects.requireNonNull(path, "path");
		this.reference = Objects.requireNonNull(reference, "reference");
	}

	public ObjectPath getPath()
	{
		return path;
	}

	public ElementReference getReference()
	{
		return reference;
	}

	
	protected static ReferencePathData create(ObjectPath path, 
			ElementReference reference)
	{
		return new ReferencePathData(path, reference);
	}
	
	protected static ReferencePathData getData(ObjectPath path)
	{
		if (path != null)
		{
			return (ReferencePathData)path.getProperties().get(REFPATH_DATA);
		}
		
		return null;
	}
	
	public static ElementReference getReference(ObjectPath path)
	{
		if (path != null)
		{
			ReferencePathData data = getData(path);
			
			if (data != null)
			{
				// A derived path with copied properties no longer equals the recorded path, so it
				// gets null.
				if (Objects.equals(path, data.getPath()))
				{
					return data.getReference();
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Tries to resolve the reference of the given path using the {@link #REFPATH_DATA} stored in its properties.
	 * If the path is an ancestor of the stored path, the stored reference is walked up to the matching parent.
	 * 
	 * @param remoteService service used to look up parent references
	 * @param path the path to resolve
	 * @return the resolved reference or null if it cannot be resolved
	 */
	public static ElementReference resolveReference(
			RemoteService remoteService,
			ObjectPath path)
	{
		if (path != null)
		{
			ReferencePathData data = getData(path);
			
			if (data != null)
			{
				if (path.equals(data.getPath()))
				{
					return data.getReference();
				}
				
				if (path.isRootOf(data.getPath()))
				{
					// The number of parent hops is how many segments the recorded path has beyond
					// this one: recorded "/a/b/c" and path "/a" give "/b/c", so 2 hops.
					int length = data.getPath().pathAfter(path).getSegmentCount();
					 
					ElementReference reference = data.getReference();
					 
					for (int i=0; i<length; i++)
					{
						try
						{
							reference = remoteService.getParent(reference);
						}
						catch (Exception ex) {return null;}
					}
					 
					return reference; 
				}
			}
			
		}
		
		return null;
	}
	
	public static ObjectPath putReference(ObjectPath path, 
			ElementReference reference)
	{
		if (path != null && reference != null)
		{
			// The recorded path is this same object, so in-place changes to it keep the two equal.
			path.getProperties().put(REFPATH_DATA, create(path, reference));
		}
		
		return path;
	}
	
}
