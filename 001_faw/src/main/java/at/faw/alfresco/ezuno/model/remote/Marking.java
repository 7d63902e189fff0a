package at.faw.alfresco.ezuno.model.remote;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.awt.Color;

import org.apache.commons.lang3.StringUtils;

/**
 * A marking (a colored label) that the user can put on repository elements. The id, name and color
 * are stored in the user's preferences; the label is the localized text of a predefined marking.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Marking extends JSONModel {

    private final String id;
    private String name;
    private Color color;
    private String label;

    @JsonCreator
    public Marking(@JsonProperty("id") String id, @JsonProperty("name") String name, @JsonProperty("color") Color color) {
        this.id = id;
        this.name = name;
        this.color = color;
    }

    public String getId() {
        return id;
    }

    /**
     * @return the name the user has given, null for a predefined marking that was not renamed.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Color getColor() {
        return color;
    }

    public void updateColor(Color color) {
        this.color = color;
    }

    @JsonIgnore
    public String getLabel() {
        return label;
    }

    @JsonIgnore
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return the name; without one, the label; without both, the id.
     */
    @JsonIgnore
    public String getDisplayName() {
        String displayName = StringUtils.isNotBlank(name) ? name : label;
        return StringUtils.isNotBlank(displayName) ? displayName : id;
    }

    /**
     * @return a darker shade of the color, so that light markings (e.g. white) keep a visible edge.
     */
    @JsonIgnore
    public Color getBorderColor() {
        return color == null ? Color.GRAY : blend(color, Color.BLACK, 0.3F);
    }

    /**
     * @return a light tint of the color to highlight the background of marked elements.
     */
    @JsonIgnore
    public Color getBackgroundColor() {
        return color == null ? null : blend(color, Color.WHITE, 0.7F);
    }

    private static Color blend(Color color, Color other, float ratio) {
        float keep = 1F - ratio;
        return new Color(Math.round(color.getRed() * keep + other.getRed() * ratio),
                Math.round(color.getGreen() * keep + other.getGreen() * ratio),
                Math.round(color.getBlue() * keep + other.getBlue() * ratio));
    }
}
