package at.faw.alfresco.ezuno.model.remote;

import java.util.Set;

import org.alfresco.cmis.client.AlfrescoAspects;
import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless helpers that read checkout state from CMIS objects and query results.
 */
public class RepositoryModel
{
    /**
     * Test if a user has checked out a file.
     * 
     * @param object CMIS Object
     * @param userName Alfresco user name to test/
     *
     * @return boolean
     */
    public static boolean isCheckedOut(CmisObject object, String userName)
    {
        // Comparison ignores case. A null userName matches an object that is not checked out,
        // because both sides are then null.
        String checkedOutBy = getCheckedOutBy(object);
        
        if(StringUtils.equalsIgnoreCase(checkedOutBy, userName))
        {
            return true;
        }
        
        return false;
    }

    /**
     * Test if the passed CMIS object has a checked out status.
     * 
     * @param object CMIS Object to test
     * 
     * @return value of CMIS:IsPrivateWorkingCopy and CMIS:IsVersionSeriesCheckedOut, true if any of the properties has a value of true.
     */
    public static boolean isCheckedOut(CmisObject object)
    {
        if (object == null)
        {
            return false;
        }

        // A missing property casts to null, and BooleanUtils.isTrue treats null as false.
        if (BooleanUtils.isTrue((Boolean) object.getPropertyValue("cmis:isPrivateWorkingCopy")))
        {
            return true;
        }

        if (BooleanUtils.isTrue((Boolean) object.getPropertyValue("cmis:isVersionSeriesCheckedOut")))
        {
            return true;
        }

        // Aspects are only inspected when the object exposes Alfresco aspects. Either aspect
        // counts as checked out.
        if (object instanceof AlfrescoAspects)
        {
            for (ObjectType aspect : ((AlfrescoAspects) object).getAspects())
            {
                if ("P:cm:checkedOut".equals(aspect.getId()))
                {
                    return true;
                }
                
                if ("P:faw:quickCheckedOut".equals(aspect.getId()))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Evaluates the user who has checked out the passed object.
     * 
     * @param object CMIS Object to evaluate.
     * 
     * @return user name of the user who checked out the object, or null.
     */
    public static String getCheckedOutBy(CmisObject object)
    {
        if (RepositoryModel.isCheckedOut(object))
        {
            // A checkout found only through an aspect may lack this property; the last modifier is
            // then taken as the holder.
            String checkedOutBy = (String) object.getPropertyValue("cmis:versionSeriesCheckedOutBy");

            if (checkedOutBy == null)
            {
                checkedOutBy = (String) object.getPropertyValue("cmis:lastModifiedBy");
            }

            return checkedOutBy;
        }

        return null;
    }    
    
    /**
     * Test if the passed CMIS object has a checked out status.
     * 
     * @param result CMIS QueryResult Object to test
     * @param aspects aspects to test
     * 
     * @return value of CMIS:IsPrivateWorkingCopy and CMIS:IsVersionSeriesCheckedOut, true if any of the properties has a value of true.
     */
    public static boolean isCheckedOut(QueryResult result, Set<String> aspects)
    {
        // Mirrors the CmisObject variant, but the aspects come from the caller. A null or empty
        // set skips the aspect check.
        if (result == null)
        {
            return false;
        }

        if (BooleanUtils.isTrue((Boolean) result.getPropertyValueById("cmis:isPrivateWorkingCopy")))
        {
            return true;
        }

        if (BooleanUtils.isTrue((Boolean) result.getPropertyValueById("cmis:isVersionSeriesCheckedOut")))
        {
            return true;
        }

        if (CollectionUtils.isNotEmpty(aspects))
        {
            for(String aspect : aspects)
            {
                if ("P:cm:checkedOut".equals(aspect))
                {
                    return true;
                }
                
                if ("P:faw:quickCheckedOut".equals(aspect))
                {
                    return true;
                }
            }
        }

        return false;
    }    
}
