// Stand-in for android-gif-drawable's GifDrawable (a native GIF decoder that does not load on the JVM).
// It decodes the GIF with android.graphics.Movie and plays it in a loop; where Movie cannot decode it
// (as under Robolectric) it shows the first frame that BitmapFactory decodes.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the whole stream into memory. Where Movie can decode it, plays it with Movie, looping by
 * uptime modulo the movie's duration and redrawing every frame; otherwise draws the one decoded
 * bitmap stretched to the bounds.
 */
public class GifDrawable extends Drawable {

	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Movie movie;
	private Bitmap firstFrame;
	private long startTime;

	public GifDrawable(File file) throws IOException {
		this(new FileInputStream(file));
	}

	public GifDrawable(String filePath) throws IOException {
		this(new FileInputStream(filePath));
	}

	public GifDrawable(Resources res, int id) throws Resources.NotFoundException, IOException {
		this(res.openRawResource(id));
	}

	private GifDrawable(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		byte[] data = bytes.toByteArray();
		movie = Movie.decodeByteArray(data, 0, data.length);
		if (movie == null || movie.width() <= 0) {
			movie = null;
			firstFrame = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (firstFrame == null) {
				throw new IOException("Not a decodable GIF");
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		if (movie == null) {
			canvas.drawBitmap(firstFrame, null, bounds, paint);
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (startTime == 0) {
			startTime = now;
		}
		int duration = movie.duration();
		movie.setTime(duration > 0 ? (int) ((now - startTime) % duration) : 0);
		canvas.save();
		canvas.translate(bounds.left, bounds.top);
		canvas.scale((float) bounds.width() / movie.width(), (float) bounds.height() / movie.height());
		movie.draw(canvas, 0, 0, paint);
		canvas.restore();
		invalidateSelf();
	}

	@Override
	public int getIntrinsicWidth() {
		return movie != null ? movie.width() : firstFrame.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return movie != null ? movie.height() : firstFrame.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
