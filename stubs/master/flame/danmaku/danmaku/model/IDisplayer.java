// Stand-in for DanmakuFlameMaster (a 0.3-era fork with BaseDanmaku.textWithDrawable, not on Maven Central): the display a parser lays items out for.
package master.flame.danmaku.danmaku.model;

public interface IDisplayer {

	float getDensity();
}
