/*
 * Lists the members of one site in a dialog with just an ok option, searched through the remote
 * service. The search string starts as "*". Each load passes the search text to getMembers for the
 * site, with null for the next two arguments and 500 and 0 for the last two. Each member is
 * rendered through a label provider backed by the dialog's resource map.
 */
package at.faw.alfresco.ezuno.application.ui.dialogs;

import at.faw.alfresco.ezuno.application.ui.list.LabelProviderListCellRenderer;
import at.faw.alfresco.ezuno.application.ui.list.SiteMemberLabelProvider;
import at.faw.alfresco.ezuno.model.remote.SiteMember;
import at.faw.alfresco.ezuno.service.RemoteService;

import java.awt.Dimension;
import java.util.List;

import javax.swing.ListCellRenderer;

public class SiteMembersDialog extends AbstractSearchListDialog<SiteMember> {

  private RemoteService remoteService;

  private String siteName;

  public SiteMembersDialog(RemoteService remoteService, String siteName) {
    super("*");
    setOptions(new String[] {"ok"});

    this.remoteService = remoteService;
    this.siteName = siteName;
  }

  @Override
  protected void onControlCreated() {
    // The preferred size of 400 by 350 is set before the parent's onControlCreated runs.
    getControl().setPreferredSize(new Dimension(400, 350));
    super.onControlCreated();
  }

  @Override
  protected List<SiteMember> load(String search) {
    return remoteService.getMembers(siteName,
                                     search,
                                     null,
                                     null,
                                     500,
                                     0);
  }

  @Override
  protected ListCellRenderer<SiteMember> getCellRenderer() {
    return new LabelProviderListCellRenderer<SiteMember>(new SiteMemberLabelProvider(getResourceMap()));
  }

}
