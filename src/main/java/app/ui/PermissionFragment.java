/*
 * Shows a single button that asks for permission to write external storage when tapped. The
 * request goes through PermissionCompat, using the host activity saved in onAttach and the request
 * code 123.
 */
package app.ui;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lorleto.airplayer.R;

import app.compat.PermissionCompat;

/**
 * A simple {@link Fragment} subclass.
 */
public class PermissionFragment extends Fragment implements View.OnClickListener {

    /**
     * Saved in onAttach and cast to AppCompatActivity when the request is made, so the host must
     * be an AppCompatActivity.
     */
    public Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_permission, container, false);

        Button grantPermission = view.findViewById(R.id.buttonGrantPermission);
        grantPermission.setId(R.id.buttonGrantPermission);
        grantPermission.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonGrantPermission:
                // Only WRITE_EXTERNAL_STORAGE is requested, with 123 as the request code handed to
                // PermissionCompat along with the host activity.
                PermissionCompat.requestPermissions(
                        (AppCompatActivity) context,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        123);
                break;
        }
    }
}
