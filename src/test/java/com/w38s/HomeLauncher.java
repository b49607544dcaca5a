/*
 * Launches HomeActivity through HomeTestBase and waits for the drawer user name to stop showing
 * the loading text. It then prints the window title, every visible text, the drawer header and the
 * bottom menu titles. Finally it renders the decor view to a PNG file.
 */
package com.w38s;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the home screen as a user would, against the stub server (-Dstore=FILE or the sample),
 * prints every text it shows and writes target/home.png. Asserts nothing.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeLauncher extends HomeTestBase {
    @Test
    public void launch() throws Exception {
        start();
        // await throws AssertionError once its bound runs out. Catching it lets the launcher still
        // print and render the screen when no account answer arrives.
        try {
            await(() -> !activity.userNameView.getText().toString().equals(activity.getString(R.string.loading)));
        } catch (AssertionError e) {
            System.out.println("(no account answer)");
        }
        View decor = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getTitle());
        for (String text : texts(decor)) System.out.println(text);
        System.out.println("Drawer header: " + activity.userNameView.getText() + " / " + activity.userEmailView.getText());
        for (int i = 0; i < activity.bottomNavigation.getMenu().size(); i++) {
            System.out.println("Bottom menu: " + activity.bottomNavigation.getMenu().getItem(i).getTitle());
        }
        // The bitmap takes the decor view's laid-out size. The NATIVE graphics mode on the class
        // is what lets draw() put real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and an existing file is overwritten.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/home.png");
    }
}
