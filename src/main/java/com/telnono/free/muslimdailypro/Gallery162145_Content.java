/*
 * Shows one photo of the gallery full size in this detail screen, below a toolbar. On create it
 * reads the "index_position" extra, checks it against the photo file list and builds that photo's
 * asset path. It then asks ImageLoader for the image. When the loader returns a drawable at once,
 * the drawable is shown right away. Otherwise the view and path go to an ImageLoadTask. Going back
 * up to the parent screen is decided by a ParentChecker held in a static field.
 */
package com.telnono.free.muslimdailypro;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

/**
 * One photo of Gallery162145, full size: the one at extra "index_position" of
 * R.array.Gallery162145_photo_files.
 */
public class Gallery162145_Content extends AndromoActivity {
    /**
     * Being static, this one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected AspectRatioImageView photoView;

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery162145_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[] {Gallery162145.class.getName()};
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Gallery162145_activity_title);
        photoView = findViewById(R.id.photo);
        String[] photoFiles = getResources().getStringArray(R.array.Gallery162145_photo_files);
        // The extra is -1 when it is absent, which the bounds check below rejects, so the view
        // stays empty.
        int position = getIntent().getIntExtra("index_position", -1);
        if (photoView != null && position >= 0 && position < photoFiles.length) {
            String assetPath = "Gallery162145/gallery_822588_732347_162145/" + photoFiles[position];
            // As in the gallery's grid: the tag names the photo the view waits for.
            photoView.setTag(assetPath);
            // A non-null drawable means the image is available now; otherwise the view stays
            // tagged and is handed to the ImageLoadTask with the same path.
            BitmapDrawable drawable = ImageLoader.getInstance(this).loadImage(assetPath, new ImageLoadTask(photoView, assetPath));
            if (drawable != null) {
                photoView.setImageDrawable(drawable);
                // Clearing the tag marks the view as no longer waiting for any photo.
                photoView.setTag(null);
            }
        }
    }

    protected void setContentView() {
        setContentView(R.layout.gallery162145_content);
    }
}
