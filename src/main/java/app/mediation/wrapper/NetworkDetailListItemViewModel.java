/*
 * Read-only row model for the network detail list, built by copying a mutable builder's public
 * fields once in the constructor; its overrides hand the enabled flag and both resource ids to
 * whatever renders the row.
 */
package app.mediation.wrapper;

import android.text.SpannedString;

import app.mediation.wrapper.NetworkDetailItemModel;

public class NetworkDetailListItemViewModel
    extends NetworkDetailItemModel
{
    public final String name;
    public final int titleResId;
    public final int subtitleResId;
    public final boolean enabled;

    public NetworkDetailListItemViewModel(final NetworkDetailListItemBuilder builder)
    {
        // The row type comes from the builder, DETAIL unless changed; text and detailText are not
        // declared here, so they are superclass fields.
        super( builder.type );
        this.text = builder.text;
        this.detailText = builder.detailText;
        this.name = builder.name;
        this.titleResId = builder.titleResId;
        this.subtitleResId = builder.subtitleResId;
        this.enabled = builder.enabled;
    }

    @Override
    public boolean isEnabled()
    {
        return this.enabled;
    }

    @Override
    public int getTitleResId()
    {
        return this.titleResId;
    }

    @Override
    public int getSubtitleResId()
    {
        return this.subtitleResId;
    }

    @Override
    public String toString()
    {
        return "NetworkDetailListItemViewModel{" + "text=" + this.text + ", detailText=" + this.detailText + '}';
    }

    public static class NetworkDetailListItemBuilder
    {
        /**
         * Rows default to DETAIL and disabled, and both resource ids default to 0 unless set.
         */
        public ItemType type = ItemType.DETAIL;
        public SpannedString text;
        public SpannedString detailText;
        public String name;
        public int titleResId;
        public int subtitleResId;
        public boolean enabled = false;

        public NetworkDetailListItemBuilder setText(String text)
        {
            // Wraps the plain string as a SpannedString to match the field type; detailText has no
            // such setter.
            this.text = new SpannedString( text );
            return this;
        }

        public NetworkDetailListItemViewModel build()
        {
            return new NetworkDetailListItemViewModel( this );
        }
    }
}
