// Stand-in for DanmakuFlameMaster (a 0.3-era fork with BaseDanmaku.textWithDrawable, not on Maven Central): a set of danmaku items a parser returns.
package master.flame.danmaku.danmaku.model;

public interface IDanmakus {
}
