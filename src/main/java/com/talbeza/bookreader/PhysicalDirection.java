package com.talbeza.bookreader;

/**
 * 物理的な向きを表す列挙型
 *
 */
public enum PhysicalDirection {
    /**
     * 上方向
     */
    UP,
    /**
     * 下方向
     */
    DOWN,
    /**
     * 左方向
     */
    LEFT,
    /**
     * 右方向
     */
    RIGHT
}
