/*
 * Shows one network's details: onCreate inflates the detail layout and looks up its list view,
 * then setNetwork titles the screen from the network and fills the list through an adapter.
 */
package app.mediation.wrapper;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import app.mediation.res.ResourceIds;
import app.mediation.res.ResourceLayouts;
import app.mediation.wrapper.NetworkDetail;

public class NetworkDetailActivity
    extends Activity
{
    public ListView listView;

    /**
     * Must run after onCreate, because listView stays null until onCreate assigns it.
     */
    public void setNetwork(NetworkDetail network)
    {
        setTitle( network.titleResId );
        NetworkDetailAdapter adapter = new NetworkDetailAdapter( network, this );
        adapter.listener = new NetworkDetailAdapter.Listener()
        {
            // no-op
        };
        listView.setAdapter( adapter );
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView( ResourceLayouts.mediation_debugger_detail_activity );
        listView = ( ListView ) findViewById( ResourceIds.listView );
    }
}
