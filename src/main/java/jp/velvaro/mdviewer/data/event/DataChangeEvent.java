package jp.velvaro.mdviewer.data.event;

/**
 * 任意のデータ変更イベント
 */
public class DataChangeEvent {

}
