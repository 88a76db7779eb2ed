package app.model;

/** A tile of the home screen. */
public class CategoryItem {

    public int id;
    public String title;
    public int iconRes;

    public CategoryItem(int id, String title, int iconRes) {
        this.id = id;
        this.title = title;
        this.iconRes = iconRes;
    }
}
