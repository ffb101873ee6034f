/*
 * Holds one publisher's id, name and kana values; create fills all three and hands the instance to
 * saveModel before returning it.
 */
package jp.velvaro.mdviewer.data.model;

public class Publisher extends BaseModel {
    public String publisherId;

    public String publisherName;

    public String publisherKana;

    public static Publisher create(String publisherId, String publisherName, String publisherKana) {
        Publisher publisher = new Publisher();
        publisher.publisherId = publisherId;
        publisher.publisherName = publisherName;
        publisher.publisherKana = publisherKana;
        publisher.saveModel();

        return publisher;
    }
}
