/*
 * Shows a static privacy policy screen: the text comes from a string resource rendered as HTML,
 * and the back arrow asks the host activity to go back.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

public class PrivacyPolicyFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach and cast to Activity when the back arrow is tapped.
     */
    public Context context;

    // Required empty public constructor
    public PrivacyPolicyFragment() {
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Nothing beyond the superclass is done here; the screen has no arguments or saved state
        // of its own.
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_privacy_policy, container, false);
        ImageView imageViewBack = rootView.findViewById(R.id.imageViewBack);
        imageViewBack.setId(R.id.imageViewBack);
        imageViewBack.setOnClickListener(this);
        TextView textViewPrivacyPolicy = rootView.findViewById(R.id.textViewPrivacyPolicy);
        // Html.fromHtml turns the markup in the string resource into styled text, so its tags are
        // rendered rather than shown as written.
        textViewPrivacyPolicy.setText(Html.fromHtml(App.instance.getString(R.string.privacy_policy_text)));
        return rootView;
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imageViewBack) {
            ((Activity) context).onBackPressed();
        }
    }
}
