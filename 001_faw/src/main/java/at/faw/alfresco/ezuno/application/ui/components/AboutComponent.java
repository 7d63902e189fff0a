/*
 * Shows application, license, configuration and system information as a two-column name/value
 * table below a header image. refresh first makes sure the control and table exist, then gathers
 * entries section by section in a fixed order. It hands them to the table model, which replaces
 * all rows at once. License features, settings and system properties are each sorted by name and
 * then value. Application rows and the standard license rows keep their declared order. Settings,
 * descriptor and license info may each be null, and that section is then skipped.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.config.Setting;
import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.application.descriptor.ApplicationDescriptor;
import at.faw.alfresco.ezuno.application.license.Hardware;
import at.faw.alfresco.ezuno.application.license.LicenseInfo;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.table.TableSupport;
import at.faw.application.ResourceMap;
import at.faw.swing.XTable;

import com.license4j.LicenseText;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;

/**
 * Standard about view that shows all supplied info within a panel.
 */
public class AboutComponent extends BaseViewComponent {

    /**
     * Application descriptor.
     */
    private ApplicationDescriptor applicationDescriptor;

    /**
     * License info.
     */
    private LicenseInfo licenseInfo;

    /**
     * All settings.
     */
    private Settings settings;

    /**
     * Combined table.
     */
    private XTable table;

    /**
     * Default constructor.
     * @param settings All settings.
     * @param applicationDescriptor Application info.
     */
    public AboutComponent(Settings settings, ApplicationDescriptor applicationDescriptor) {
        // Delegates with no license info, so no license rows appear.
        this(settings, applicationDescriptor, null);
    }

    /**
     * Default constructor.
     * @param settings All settings.
     * @param licenseInfo License info.
     */
    public AboutComponent(Settings settings, LicenseInfo licenseInfo) {
        // Delegates with no application descriptor, so no name, version or vendor rows appear.
        this(settings, null, licenseInfo);
    }

    /**
     * Default constructor.
     * @param settings All settings.
     * @param applicationDescriptor Application info.
     * @param licenseInfo License info.
     */
    public AboutComponent(Settings settings, ApplicationDescriptor applicationDescriptor, LicenseInfo licenseInfo) {
        // Any argument may be null; refresh checks each one and skips the matching section.
        this.settings = settings;
        this.applicationDescriptor = applicationDescriptor;
        this.licenseInfo = licenseInfo;
    }

    /**
     * Get application settings.
     * @return Settings or null.
     */
    protected Settings getSettings() {
        return settings;
    }

    /**
     * Get license info.
     * @return LicenseInfo or null.
     */
    protected LicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    /**
     * Get application info.
     * @return ApplicationDescriptor or null.
     */
    protected ApplicationDescriptor getApplicationDescriptor() {
        return applicationDescriptor;
    }

    /**
     * Copy table to clipboard.
     */
    public void copy() {
        // Copies the current table content through TableSupport; the table exists only once the
        // control has been created.
        TableSupport.copyContent(getTable());
    }

    /**
     * Reload all data and refill the main table.
     */
    public void refresh() {
        // init control
        getControl();

        // get info
        List<AboutEntry> entries = new ArrayList<AboutEntry>();
        // The getControl call just above creates the table that getModel needs below. The order of
        // these four calls is the order of the sections in the table.
        addApplicationInfo(entries);
        addLicenseInfo(entries);
        addConfigurationInfo(entries);
        addSystemInfo(entries);

        // set new entries
        getModel().setEntries(entries);
    }

    /**
     * Add information about application to about table.
     * @param entries Entries.
     */
    protected void addApplicationInfo(List<AboutEntry> entries) {
        // Row labels are looked up in the resource map by key; the values come from the
        // descriptor.
        ResourceMap resourceMap = getResourceMap();
        ApplicationDescriptor descriptor = getApplicationDescriptor();
        // Without a descriptor, the three application rows are left out entirely.
        if (descriptor != null) {
            entries.add(new AboutEntry(resourceMap.getString("about.application.name"), descriptor.getName()));
            entries.add(new AboutEntry(resourceMap.getString("about.application.version"), descriptor.getVersion()));
            entries.add(new AboutEntry(resourceMap.getString("about.application.vendorName"), descriptor.getVendorName()));
        }
    }

    /**
     * Add information about license to about table.
     * @param entries Entries.
     */
    protected void addLicenseInfo(List<AboutEntry> entries) {
        ResourceMap resourceMap = getResourceMap();
        LicenseInfo licenseInfo = getLicenseInfo();
        if (licenseInfo != null) {
            LicenseText text = licenseInfo.getLicenseText();
            // Only a license with text contributes rows, and each user and product field gets a
            // row even when its value is null.
            if (text != null) {
                // Both formats use the default locale. The expiry dates show only the date; the
                // generation timestamp shows date and time.
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
                DateFormat timeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

                String name = resourceMap.getString("about.license.user.registeredTo");
                // Each user and product row follows the same pattern: resolve the label key, read
                // the value from the license text, add one row.
                Object value = text.getUserRegisteredTo();
                entries.add(new AboutEntry(name, value));

                name = resourceMap.getString("about.license.user.fullname");
                value = text.getUserFullName();
                entries.add(new AboutEntry(name, value));

                name = resourceMap.getString("about.license.user.emailAdress");
                value = text.getUserEMail();
                entries.add(new AboutEntry(name, value));

                name = resourceMap.getString("about.license.user.phone");
                value = text.getUserTelephone();
                entries.add(new AboutEntry(name, value));

                name = resourceMap.getString("about.license.user.fax");
                value = text.getUserFax();
                entries.add(new AboutEntry(name, value));

                name = resourceMap.getString("about.license.user.company");
                value = text.getUserCompany();
                entries.add(new AboutEntry(name, value));

                name = resourceMap.getString("about.license.user.street");
                value = text.getUserStreet();
                entries.add(new AboutEntry(name, value));

                name = resourceMap.getString("about.license.user.zip");
                value = text.getUserZipCode();
                entries.add(new AboutEntry(name, value));

                name = resourceMap.getString("about.license.user.city");
                value = text.getUserCity();
                entries.add(new AboutEntry(name, value));

                name = resourceMap.getString("about.license.user.country");
                value = text.getUserCountry();
                entries.add(new AboutEntry(name, value));

                name = resourceMap.getString("about.license.id");
                value = text.getLicenseID();
                entries.add(new AboutEntry(name, value));

                name = resourceMap.getString("about.license.generation");
                // The generation time is wrapped in a Date and formatted with the date-time
                // format.
                Date date = new Date(text.getLicenseGenerationDateTime());
                value = (date == null) ? "" : timeFormat.format(date);
                entries.add(new AboutEntry(name, value));

                name = resourceMap.getString("about.license.product.id");
                value = text.getLicenseValidProductID();
                entries.add(new AboutEntry(name, value));

                name = resourceMap.getString("about.license.product.name");
                value = text.getLicenseProductName();
                entries.add(new AboutEntry(name, value));

                name = resourceMap.getString("about.license.product.edition");
                value = text.getLicenseValidProductEdition();
                entries.add(new AboutEntry(name, value));

                name = resourceMap.getString("about.license.product.version");
                value = text.getLicenseValidProductVersion();
                entries.add(new AboutEntry(name, value));

                name = resourceMap.getString("about.license.quantity");
                value = text.getLicenseQuantity();
                entries.add(new AboutEntry(name, value));

                // include license end date
                name = resourceMap.getString("about.license.expires");
                date = text.getLicenseExpireDate();
                // A missing date shows as an empty string instead of a null cell.
                value = (date == null) ? "" : dateFormat.format(date);
                entries.add(new AboutEntry(name, value));

                // include maintenance end date
                name = resourceMap.getString("about.license.maintenance.expires");
                date = text.getLicenseMaintenanceExpireDate();
                value = (date == null) ? "" : dateFormat.format(date);
                entries.add(new AboutEntry(name, value));

                // include custom features
                List<AboutEntry> subEntries = new ArrayList<AboutEntry>();
                // Feature rows go into a separate list so that only they are sorted, then they are
                // appended after the fixed license rows.
                Map<?, ?> features = licenseInfo.getFeatures();
                for (Map.Entry<?, ?> feature : features.entrySet()) {
                    name = String.valueOf(feature.getKey());
                    // A resource key of the form about.license.custom.<key> supplies the display
                    // name. For a feature key maxUsers the lookup is
                    // about.license.custom.maxUsers, and an empty or null result keeps the raw
                    // key.
                    String resolvedName = resourceMap.getString("about.license.custom." + name);
                    name = StringUtils.isEmpty(resolvedName) ? name : resolvedName;
                    value = feature.getValue();

                    subEntries.add(new AboutEntry(name, value));
                }
                Collections.sort(subEntries);
                entries.addAll(subEntries);
            }
        }
    }

    /**
     * Add application configuration information to about table.
     * @param entries Entries.
     */
    protected void addConfigurationInfo(List<AboutEntry> entries) {
        Settings settings = getSettings();
        if (settings != null) {
            // Settings are collected separately and sorted by key, then value, before being
            // appended.
            List<AboutEntry> subEntries = new ArrayList<AboutEntry>();
            for (Setting setting : settings.getSettings()) {
                // Settings not marked visible never reach the table.
                if (setting.isVisible()) {
                    String key = setting.getKey();
                    String value = setting.getValue();
                    // Any key that contains password, in any letter case, has its value replaced
                    // by ten asterisks. For example, db.Password shows as ********** whatever its
                    // real value or length.
                    if (StringUtils.containsIgnoreCase(key, "password")) {
                        value = StringUtils.repeat("*", 10);
                    }
                    subEntries.add(new AboutEntry(key, value));
                }
            }
            Collections.sort(subEntries);
            entries.addAll(subEntries);
        }
    }

    /**
     * Add system configuration information to about table.
     * @param entries Entries.
     */
    protected void addSystemInfo(List<AboutEntry> entries) {
        List<AboutEntry> subEntries = new ArrayList<AboutEntry>();
        // The hardware id row uses this literal key as its name and is sorted together with the
        // system properties.
        subEntries.add(new AboutEntry("about.system.hardware.id", Hardware.getId()));

        // Every system property is listed with its string value; sorting then puts them and the
        // hardware id row in name order.
        Properties properties = System.getProperties();
        for (String name : properties.stringPropertyNames()) {
            String value = properties.getProperty(name);
            subEntries.add(new AboutEntry(name, value));
        }
        Collections.sort(subEntries);
        entries.addAll(subEntries);
    }

    @Override
    protected JComponent createControl() {
        // Builds a BorderLayout panel with the header image in the north and the scrolling table
        // in the center. The table field is set here, and refresh, copy and getModel depend on it.
        ResourceMap resourceMap = getResourceMap();
        ComponentFactory factory = ComponentFactory.getInstance();

        // create fixed parent panel for all controls
        JPanel control = factory.createPanel(new BorderLayout(0, 0));

        // create header image
        JLabel header = factory.createLabel();
        // The header label carries only the about.image icon, shown above the table.
        header.setIcon(resourceMap.getIcon("about.image"));
        control.add(header, BorderLayout.NORTH);

        // create the table
        table = factory.createTable(new AboutTableModel());
        // Sorting and column control are turned off, so rows stay in the order refresh built them.
        table.setSortable(false);
        table.setColumnControlVisible(false);
        // Resizing passes extra width to the following columns; with no horizontal scrollbar, the
        // table stays as wide as the view.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

        // get scroll pane
        JScrollPane scrollPane = factory.createScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // No column header is shown; the model's column names are blank as well.
        table.setTableHeader(null);
        control.add(scrollPane, BorderLayout.CENTER);

        return control;
    }

    /**
     * Get table.
     * @return XTable.
     */
    public XTable getTable() {
        return table;
    }

    /**
     * Get model.
     * @return AboutTableModel.
     */
    protected AboutTableModel getModel() {
        // This is valid only after createControl has set the table. The cast holds because that
        // table is created with an AboutTableModel.
        return (AboutTableModel) getTable().getModel();
    }

    /**
     * Table model for about info.
     */
    protected static class AboutTableModel extends AbstractTableModel {

        private static final long serialVersionUID = 1L;

        /**
         * Data.
         */
        private List<AboutEntry> entries;

        /**
         * Default constructor.
         */
        public AboutTableModel() {
            // The model owns its list, so entries passed to setEntries are copied in rather than
            // held.
            this.entries = new ArrayList<AboutEntry>();
        }

        /**
         * Set all entries.
         * @param entries New entries.
         */
        public void setEntries(List<AboutEntry> entries) {
            // Contents are replaced in place, and a full data-changed event makes the table redraw
            // every row.
            this.entries.clear();
            this.entries.addAll(entries);
            fireTableDataChanged();
        }

        /**
         * Add a entry.
         * @param entry AboutEntry.
         */
        public void addEntry(AboutEntry entry) {
            // New entries always go at the end, and only that single row is reported as inserted.
            int index = entries.size();
            entries.add(index, entry);
            fireTableRowsInserted(index, index);
        }

        /**
         * Remove a entry.
         * @param entry AboutEntry.
         */
        public void removeEntry(AboutEntry entry) {
            // AboutEntry does not override equals, so removal matches only the same instance. An
            // entry that is not found is ignored and fires no event.
            int index = entries.indexOf(entry);
            if (index > -1) {
                entries.remove(index);
                fireTableRowsDeleted(index, index);
            }
        }

        /**
         * Clear all entries.
         */
        public void clear() {
            // Empties the table and redraws it with a single event.
            entries.clear();
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return entries.size();
        }

        @Override
        public int getColumnCount() {
            // Column 0 holds the name and column 1 the value, as read by getValueAt.
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            // Column names are blank because the header is removed in createControl.
            return "";
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Any column past the second yields null.
            switch (columnIndex) {
                case 0:
                    return entries.get(rowIndex).getName();
                case 1:
                    return entries.get(rowIndex).getValue();
                default:
                    return null;
            }
        }

    }

    /**
     * Entry with name and value in a table. Used for information purpose only.
     */
    protected static class AboutEntry implements Comparable<AboutEntry> {

        /**
         * Name as first column.
         */
        private String name;

        /**
         * Value as second column.
         */
        private Object value;

        /**
         * Default constructor.
         * @param name Name value.
         * @param value Value.
         */
        public AboutEntry(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        /**
         * Get name.
         * @return String or null.
         */
        public String getName() {
            return name;
        }

        /**
         * Get value.
         * @return Object.
         */
        public Object getValue() {
            return value;
        }

        @Override
        public int compareTo(AboutEntry o) {
            // Orders by name, then by value. CompareToBuilder treats null as smaller than any
            // non-null value, so rows with a null name sort first.
            return new CompareToBuilder().append(getName(), o.getName()).append(getValue(), o.getValue()).toComparison();
        }

    }

}
