package uk.co.zalnovik.onlinepromo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import uk.co.zalnovik.rrfree.R;

/**
 * The promo service's popup over the game: a cached promo banner, or with no image the new version
 * notice. The banner or the button opens the store page given as the target.
 */
public class PromoActivity extends Activity {

    public static final String EXTRA_IMAGE = "uk.co.zalnovik.onlinepromo.Image";
    public static final String EXTRA_TARGET = "uk.co.zalnovik.onlinepromo.Target";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promo_popup);

        String image = getIntent().getStringExtra(EXTRA_IMAGE);
        ImageView banner = findViewById(R.id.promo_image);
        if (image != null) {
            banner.setImageBitmap(BitmapFactory.decodeFile(image));
            findViewById(R.id.promo_text).setVisibility(View.GONE);
        } else {
            banner.setVisibility(View.GONE);
        }

        View.OnClickListener open = v -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra(EXTRA_TARGET))));
            finish();
        };
        banner.setOnClickListener(open);
        findViewById(R.id.promo_open).setOnClickListener(open);
    }
}
