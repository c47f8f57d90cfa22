/*
 * Shows one chat image full screen with pinch zoom. The image comes from the static
 * pendingMessage, which a click listener sets just before starting this activity. onCreate hides
 * the system UI, inflates the layout, wires the close button and decodes the image. A tap on the
 * photo toggles the close button and reapplies the hidden system UI.
 */
package com.alvolor.helpchatter;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.github.chrisbanes.photoview.OnViewTapListener;
import com.github.chrisbanes.photoview.PhotoView;

public class PhotoViewActivity extends Activity {
    public static ChatMessage pendingMessage;
    PhotoView photoView;
    ImageButton closeButton;
    /**
     * Starts false, so the close button stays hidden until the first tap.
     */
    boolean controlsVisible = false;
    private OnViewTapListener tapListener = new TapToggleListener(this);

    private void setupCloseButton() {
        this.closeButton = findViewById(R.id.photo_view_close_bottom);
        this.closeButton.setOnClickListener(new CloseClickListener(this));
        this.closeButton.setVisibility(this.controlsVisible ? View.VISIBLE : View.GONE);
    }

    final void hideSystemUi() {
        // Below API 16 the fullscreen system UI flags don't exist; the fullscreen window flag is
        // set instead.
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            return;
        }
        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    private void loadImage() {
        // With no pending message the view is left blank, and no tap listener is attached, so taps
        // do not toggle the close button.
        ChatMessage chatMessage = pendingMessage;
        if (chatMessage != null) {
            String image = chatMessage.getImage();
            this.photoView = findViewById(R.id.photo_view_image);
            this.photoView.setMaximumScale(6.0f);
            // Strip the data URI header before decoding
            String encoded = image.substring(image.indexOf(",") + 1);
            // With no comma, indexOf gives -1 and the whole string is decoded.
            byte[] decoded = Base64.decode(encoded, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
            // A string that does not decode gives a null bitmap, which leaves the view empty while
            // taps still toggle the controls.
            if (bitmap != null) {
                this.photoView.setImageBitmap(bitmap);
            }
            this.photoView.setOnViewTapListener(this.tapListener);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Runs before setContentView. setupCloseButton and loadImage must come after it, because
        // they look up views by id.
        hideSystemUi();
        setContentView(R.layout.activity_photo_view);
        setupCloseButton();
        loadImage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
