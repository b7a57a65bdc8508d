/*
 * Boots the app through its launcher intent, backed by stub contacts and calendar providers and a
 * registered billing store. It then dumps the visible screen: every non-empty text in the view
 * tree, the titles of visible toolbar menu items, and a PNG of the drawn window. The providers,
 * store and permissions are all set up before the activity is built. Measure and layout must run
 * before the window is drawn into the bitmap.
 */
package com.welbelix.sync;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welbelix.icloud.sync.R;
import com.welbelix.stubs.CalendarProviderStub;
import com.welbelix.stubs.ContactsProviderStub;
import com.welbelix.sync.ui.HomeActivity;
import com.welbelix.sync.ui.billing.BillingTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, under Robolectric with the stand-ins from stubs/, and prints what the home screen shows;
 * it also writes the screen to target/home.png. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Both providers are registered before the activity starts, so the first queries it makes
        // find a provider for each authority.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        BillingTest.registerStore();
        // Granted before launch, so the activity finds both write permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_CALENDAR);
        // Resolving the intent through the package manager starts the activity with the same
        // intent the launcher would send.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welbelix.icloud.sync");
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, launch).setup().visible().get();
        // Runs work the activity posted to the main thread during start-up, so the dump shows its
        // outcome.
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        // Exact 480×800 specs fix the window's size to match the bitmap below; without measure and
        // layout the views could keep zero size and draw nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        printTexts(root);
        // Items can be hidden at runtime, so only visible ones are printed.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolBar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                System.out.println("menu: " + menu.getItem(i).getTitle());
            }
        }

        // Same 480×800 as the layout; the NATIVE graphics mode on the class is what lets draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and target/ must already exist
        // or the stream throws; try-with-resources closes it even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/home.png");
    }

    /**
     * Walks depth-first. A view that is not VISIBLE is skipped with all its children, so text
     * inside GONE or INVISIBLE containers never prints. Any TextView subclass, such as a Button,
     * prints its label when it is not empty.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
