/*
 * Checks that the app's package resolves exactly three launcher activities, then opens three
 * screens through Robolectric with the launcher intent and checks each action bar title. For the
 * two list screens whose count is checked, it also compares the RecyclerView item count with the
 * length of the matching resource array. AppHost binds the services before any screen is built.
 * The open helper builds and sets up each screen, and checks for the music controls on every
 * screen except the gallery.
 */
package com.telnono.free.muslimdailypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void eachLauncherScreenOpensWithItsTitleAndContent() throws Exception {
        // The package restriction limits the query to this app's own launcher entries.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            names.add(info.activityInfo.name);
        }
        // Only the number of resolved entries is asserted; the collected class names are not
        // compared.
        assertEquals(3, names.size());
        AppHost.bindServices(RuntimeEnvironment.getApplication());

        // Each screen gets a copy of the launcher intent retargeted at its class, so the shared
        // intent stays unchanged between calls.
        Audio363869 recitations = open(Audio363869.class, launcher);
        assertEquals("Daily Recitations", recitations.getSupportActionBar().getTitle().toString());
        // this playlist doesn't expand: its rows come straight from the track arrays
        assertEquals(recitations.getResources().getStringArray(R.array.Audio363869_track_files).length,
                ((RecyclerView) recitations.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Duas and Reminders", open(Audio365866.class, launcher).getSupportActionBar().getTitle().toString());
        AppCompatActivity gallery = open(Gallery162145.class, launcher);
        assertEquals(gallery.getString(R.string.Gallery162145_activity_title), gallery.getSupportActionBar().getTitle().toString());
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recycler);
        // The grid's row count must equal the number of photo index files, for example 12 files
        // give 12 adapter items.
        assertEquals(gallery.getResources().getStringArray(R.array.Gallery162145_photo_index_files).length,
                grid.getAdapter().getItemCount());
    }

    /**
     * Builds the activity and runs it through setup(), which drives create, start and resume, so
     * the views and toolbar exist when the assertions read them.
     */
    private static <T extends AppCompatActivity> T open(Class<T> type, Intent launcher) {
        T activity = Robolectric.buildActivity(type, new Intent(launcher).setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        // Only the gallery is exempt, because the other screens must carry a LinearLayout with the
        // music_controls id.
        if (!(activity instanceof Gallery162145)) {
            assertTrue(activity.findViewById(R.id.music_controls) instanceof LinearLayout);
        }
        return activity;
    }
}
