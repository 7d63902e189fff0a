/*
 * Counts the files and folders under a node and writes the totals as count properties on every
 * folder in the tree and on the starting node. The action runs only through AbstractAction's
 * executeImpl, which first checks admin rights and may switch user, and only when enabled.
 * Auditable behaviour is switched off around the walk. A visitor passed to NodeUtils.iterate
 * carries one Count per visited node and adds each folder's totals into its parent's Count.
 * Copying a node with the count aspect uses a do-nothing copy callback.
 */
package at.faw.alfresco.ezuno.action;

import at.faw.alfresco.ezuno.support.NodeUtils;

import java.util.List;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.copy.CopyBehaviourCallback;
import org.alfresco.repo.copy.CopyDetails;
import org.alfresco.repo.copy.CopyServicePolicies;
import org.alfresco.repo.copy.DoNothingCopyBehaviourCallback;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.model.FileInfo;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.PropertyCheck;
import org.springframework.beans.factory.InitializingBean;

/**
 * <p>
 * Counts containment hierarchies (includes all descendants) and writes the number of
 * contained objects as a property value to the specified node. If a folder aggregates a structure,
 * this action is able to count and aggregate all contained files and folders.
 * </p>
 * <p>
 * The target properties for this action are
 * {@link at.faw.alfresco.ezuno.model.ContentModel#PROP_FILE_COUNT} and
 * {@link at.faw.alfresco.ezuno.model.ContentModel#PROP_FOLDER_COUNT}.
 * </p>
 */
public class CountAction extends AbstractAction implements CopyServicePolicies.OnCopyNodePolicy, InitializingBean
{
    /**
     * Starts as false, so the action refuses to run until setEnabled(true) is called.
     */
    private boolean enabled;

    private BehaviourFilter behaviourFilter;

    private FileFolderService fileFolderService;
    private NodeService nodeService;
    private PolicyComponent policyComponent;


    public void setPolicyComponent(PolicyComponent policyComponent)
    {
        this.policyComponent = policyComponent;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        // The enabled flag also decides whether the action is offered as a public action.
        setPublicAction(enabled);
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    public void setFileFolderService(FileFolderService fileFolderService)
    {
        this.fileFolderService = fileFolderService;
    }

    public void setBehaviourFilter(BehaviourFilter behaviourFilter)
    {
        this.behaviourFilter = behaviourFilter;
    }

    @Override
    protected void executeInternal(Action action, NodeRef actionedUponNodeRef)
    {
        if (!isEnabled())
        {
            throw new AlfrescoRuntimeException("Count action not enabled");
        }

        count(actionedUponNodeRef);
    }

    /**
     * Re-enabling auditable behaviour in the finally block keeps it off only for this walk, even
     * when doCount throws.
     */
    protected void count(NodeRef nodeRef)
    {
        // disable ASPECT_AUDITABLE behaviour
        behaviourFilter.disableBehaviour(ContentModel.ASPECT_AUDITABLE);
        try
        {
            doCount(nodeRef);
        } finally
        {
            behaviourFilter.enableBehaviour(ContentModel.ASPECT_AUDITABLE);
        }
    }

    protected void doCount(NodeRef nodeRef)
    {
        // The outer Visit holds the Count for the starting node. Its data is read back once
        // iterate returns.
        NodeUtils.Visit<Count> visit = new NodeUtils.Visit<>();
        visit.setData(new Count());
        NodeUtils.iterate(fileFolderService, nodeRef, true, true, 50, new NodeUtils.Visitor<Count>()
        {
            @Override
            public boolean visit(FileInfo fileInfo, NodeUtils.Visit<Count> visit)
            {
                // Answers true only for folders. Files are still passed to visited and counted
                // there.
                return fileInfo.isFolder();
            }

            @Override
            public void visited(FileInfo fileInfo, NodeUtils.Visit<Count> visit)
            {
                // The parent's Count is created on first use, so it collects the totals of all its
                // children.
                Count parentCount = getCount(visit.getParent());

                // The sums are right only if a folder's visited call comes after those of all its
                // children. Example: folder A holds one file and folder B, and B holds two files.
                // B writes files=2, folders=0, and A's Count then gets files 2+1=3, folders 0+1=1.
                if (fileInfo.isFolder())
                {
                    Count count = getCount(visit);
                    nodeService.setProperty(fileInfo.getNodeRef(),
                            at.faw.alfresco.ezuno.model.ContentModel.PROP_FILE_COUNT, count.files);
                    nodeService.setProperty(fileInfo.getNodeRef(),
                            at.faw.alfresco.ezuno.model.ContentModel.PROP_FOLDER_COUNT, count.folders);
                    parentCount.folders += count.folders;
                    parentCount.files += count.files;
                    // Counts the folder itself in its parent, on top of its descendants.
                    parentCount.folders++;
                } else
                {
                    parentCount.files++;
                }
            }
        }, visit);
        // These totals are also written when the starting node is not a folder.
        Count count = visit.getData();
        nodeService.setProperty(nodeRef, at.faw.alfresco.ezuno.model.ContentModel.PROP_FILE_COUNT, count.files);
        nodeService.setProperty(nodeRef, at.faw.alfresco.ezuno.model.ContentModel.PROP_FOLDER_COUNT, count.folders);
    }

    /**
     * Creates the Count on demand, so an empty folder is written as 0 files and 0 folders.
     */
    protected Count getCount(NodeUtils.Visit<Count> visit)
    {
        Count count = visit.getData();
        if(count == null)
        {
            count = new Count();
            visit.setData(count);
        }
        return count;
    }

    /**
     * Left empty: the action takes no parameters.
     */
    @Override
    protected void addParameterDefinitions(List<ParameterDefinition> paramList)
    {
    }

    /**
     * Totals use long and start at zero.
     */
    protected static class Count
    {
        private long files = 0;
        private long folders = 0;
    }

    @Override
    public CopyBehaviourCallback getCopyCallback(QName classRef, CopyDetails copyDetails)
    {
        // With the do-nothing callback, a copy does not take over the count aspect or its
        // properties from the source.
        return DoNothingCopyBehaviourCallback.getInstance();
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        String clazzName = this.getClass().getSimpleName();
        PropertyCheck.mandatory(clazzName, "policyComponent", policyComponent);
        PropertyCheck.mandatory(clazzName, "nodeService", nodeService);
        PropertyCheck.mandatory(clazzName, "fileFolderService", fileFolderService);
        PropertyCheck.mandatory(clazzName, "behaviourFilter", behaviourFilter);

        // The copy callback is bound only to nodes with the count aspect.
        policyComponent.bindClassBehaviour(CopyServicePolicies.OnCopyNodePolicy.QNAME,
                at.faw.alfresco.ezuno.model.ContentModel.ASPECT_COUNT,
                new JavaBehaviour(this, "getCopyCallback"));

        // The superclass check for authorityService runs after this class's own checks.
        super.afterPropertiesSet();
    }
}
