/*
 * Runs the app under Robolectric from boot to its first screens. Host.boot gives the application
 * and Host.launch its activity, and show prints each screen's visible texts and saves its picture
 * as a PNG. When the grant button is visible, the run taps it, allows the storage request, waits
 * until the track list has a value, prints the library's counts and shows the new screen. The
 * qualifiers fix a 360 by 640 dp screen at xhdpi.
 */
package com.lorleto.airplayer;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: runs the app in its host as a phone starts it (`mvn -B test -Dtest=Start`).
 * Robolectric creates the application (App.onCreate); the phone's parts come up (Host.boot); the
 * launcher starts the launcher activity; the user taps the grant button and allows storage. Each
 * screen's texts are printed and its picture saved as target/start-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Application app = Host.boot();
        // True only when App.instance holds this very application object, which is how the line
        // tells whether App.onCreate ran.
        System.out.println("Application: " + app.getClass().getName() + ", App.onCreate ran: " + (App.instance == app));
        Activity activity = Host.launch(app);
        show(activity, "1-launch");
        View grant = activity.findViewById(R.id.buttonGrantPermission);
        // The grant steps run only when the button exists and is on screen; otherwise the run ends
        // after the first picture.
        if (grant != null && grant.isShown()) {
            grant.performClick();
            Host.answerPermissions(activity, true);
            // Waiting for a non-null track list keeps the size call on the next line from failing
            // on null.
            Host.settle(() -> App.instance.tracks.getValue() != null);
            System.out.println("Library: " + App.instance.tracks.getValue().size() + " tracks, "
                    + App.instance.albums.getValue().size() + " albums, " + App.instance.artists.getValue().size() + " artists");
            show(activity, "2-granted");
        }
    }

    /** Prints the texts (and described images) the screen shows and saves its picture under target/. */
    static void show(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        System.out.println("== Screen " + name + " (" + activity.getClass().getSimpleName() + ")");
        printTexts(decor);
        // A width of zero means the window was never laid out, and that would give a zero-sized
        // bitmap. Measuring and laying it out at the display size avoids this: 360 by 640 dp at
        // xhdpi's density of 2 gives 720 by 1280 pixels.
        if (decor.getWidth() == 0) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or the stream throws.
        File file = new File("target", "start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file.getAbsolutePath());
    }

    /**
     * Walks the tree depth first and skips hidden views. A text view with text, or a view with a
     * content description, is printed and its children are not visited.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("   [" + view.getClass().getSimpleName() + "] (" + view.getContentDescription() + ")");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
