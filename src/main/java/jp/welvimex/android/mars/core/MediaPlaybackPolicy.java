/*
 * Holds six plain public flags that are false until set; callers assign them directly, and nothing
 * here checks their combinations.
 */
package jp.welvimex.android.mars.core;

/**
 * Which media keep playing, packed by ViewerCore into command 57: the source bits into one byte
 * and the track bits into the other.
 */
public class MediaPlaybackPolicy {
    public boolean sourceBit0;
    public boolean sourceBit1;
    public boolean sourceBit2;
    public boolean trackBit0;
    public boolean trackBit1;
    public boolean trackBit2;
}
