package app.model;

/** A key and value row of a properties dialog. */
public class PropertyItem {

    public String key;
    public String value;

    public PropertyItem(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
