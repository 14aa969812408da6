package com.elvimex.playbook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvimex.playbook.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command, not part of the test run: the backend stand-in, then the app as a
 * launcher opens it. Prints the texts the first screen shows and writes it to
 * target/first-screen.png; on a first start that is the preset screen, whose books it then adds,
 * and the shelf follows in target/shelf-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        startServer();
        System.out.println("Backend stand-in at " + server.getUrl());
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.add_books) != null);
        Thread.sleep(500);
        waitFor(() -> true);
        show(activity, "First screen", "target/first-screen.png");
        if (activity.findViewById(R.id.add_cancel) != null) {
            // The preset screen of a first start: add its books, as a new user would.
            activity.findViewById(R.id.add_books).performClick();
            waitFor(() -> activity.findViewById(R.id.shelf_empty) != null);
            Thread.sleep(500);
            waitFor(() -> true);
            show(activity, "Shelf", "target/shelf-screen.png");
        }
    }

    private static void show(MainActivity activity, String title, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println(title + ":");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
