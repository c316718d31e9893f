// Stand-in for a modified GPUImage 1.x (GL filter library; the published one lacks these members), used by
// com.lorvalio.ysmplayer.recorder.GpuImageVideoRecorder, which the app never enables:
// the sample app's filter factory; without GL a lookup filter is a plain filter.
package jp.co.cyberagent.android.gpuimage.sample;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUImageFilterTools {

	public static GPUImageFilter createLookupFilter(Context context, int lookupDrawableId) {
		return new GPUImageFilter();
	}
}
