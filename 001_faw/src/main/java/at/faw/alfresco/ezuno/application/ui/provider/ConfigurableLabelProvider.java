package at.faw.alfresco.ezuno.application.ui.provider;

import java.awt.Color;

import javax.swing.Icon;

/**
 * Provider interface offering a set information by different {@link LabelType type}s.
 * The following {@link LabelType type}s can distinguished:
 * <style>ul li {padding : 2px 4px;}</style>
 * <ul>
 * <li>{@link LabelType#NAME}, the name or id of an object</li>
 * <li>{@link LabelType#LABEL}, a well formed label</li>
 * <li>{@link LabelType#TOOLTIP}, label for a tool tip</li>
 * <li>{@link LabelType#DESCRIPTION}, a detailed descriptive information</li>
 * </ul>
 *
 * Beside that, a set of {@link IconType icon} and {@link ColorType color} types is available too.
 * If necessary, the set size is provided for each method too. If the size is not specified, it
 * can be done with the {@link ConfigurableLabelProvider#DEFAULT_SIZE DEFAULT_SIZE} marker constant.
 *
 * @param <T> type of the value to produce descriptive information
 */
public interface ConfigurableLabelProvider<T> extends LabelProvider<T> {

    /**
     * -1 marks that no size was requested. It is never a valid pixel size, so implementations have
     * to choose their own.
     */
    final static int DEFAULT_SIZE = -1;

    public static enum LabelType {
        NAME, LABEL, DESCRIPTION, TOOLTIP
    }

    public static enum IconType {
        ICON, THUMBNAIL
    }

    public static enum ColorType {
        /**
         * Color variants for the different UI states; getColor may return null for any of them.
         */
        DEFAULT, SELECTED, ACTIVE, INACTIVE
    }

    /**
     * Returns the label of the specified <code>value</code> with the given <code>type</code>.
     *
     * @param value    a value of type <T>
     * @param type     the requested label type
     * @return a label for the specified <code>value</code>
     */
    public String getLabel(T value, LabelType type);

    /**
     * Returns the icon for the specified <code>value</code> with the given <code>type</code>.
     *
     * @param value   a value of type <T>
     * @param type    the requested icon type
     * @param size    the icon size
     * @return an icon for the specified <code>value</code>
     */
    public Icon getIcon(T value, IconType type, int size);

    /**
     * Returns the color for the specified <code>value</code> and the given <code>type</code>.
     * If no specific color can be calculated<code>null</code> can also be returned.
     *
     * @param value   a value of type <T>
     * @param type the requested color type
     * @return a color for the specified <code>value</code>
     */
    public Color getColor(T value, ColorType type);



}
