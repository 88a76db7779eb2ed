package app.model;

import app.list.ListItem;

/** A section title in a media list, with the number of items below it. */
public class Header implements ListItem {

    public String title;
    public int count;

    public Header(String title, int count) {
        this.title = title;
        this.count = count;
    }

    @Override
    public int getType() {
        return TYPE_HEADER;
    }

    @Override
    public long getId() {
        return title == null ? 0 : title.hashCode();
    }
}
