/*
 * Starts the test backend, opens the login screen with storage permissions granted and checks that
 * its unique code field exists. It then draws the window's whole view tree into a bitmap the size
 * of the root view and saves it as a PNG under target, so the screen can be looked at after the
 * run.
 */
package com.lorretix.e_medicinepatient;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lorretix.e_medicinepatient.activities.profile.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README: mvn test -Dtest=StartApp): starts the backend stand-in, opens the
 * launcher activity as Robolectric's host does and writes what it shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        TestSupport.startBackend();
        LoginActivity activity = TestSupport.openLogin();
        // Lets work posted to the main looper finish before the screen is checked and drawn.
        TestSupport.idle();
        View root = activity.getWindow().getDecorView();
        assertNotNull(activity.findViewById(R.id.unique_code));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", "screen.png");
        // Creates the target folder when needed so the file can be opened.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Login screen written to target/screen.png");
    }
}
