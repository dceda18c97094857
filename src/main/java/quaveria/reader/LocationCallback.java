package quaveria.reader;

import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;

/**
 * Puts the first branding image (base64) from the branding task on the dashboard.
 */
final class LocationCallback implements Preferences.BrandingCallback {
	private final QuaveRiaReaderActivity activity;

	LocationCallback(QuaveRiaReaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void updateBrandingImages(String[] images) {
		byte[] image = Base64.decode(images[0], Base64.DEFAULT);
		((ImageView) activity.findViewById(R.id.main_dashboard_image))
				.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
	}
}
