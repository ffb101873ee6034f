/*
 * Holds the publisher, author and title fields shared by permits, each as an id, name, read string
 * and info, with no logic beyond toString. MDCMSPermit extends it, so these fields arrive in the
 * same JSON object as the permit fields.
 */
package jp.velvaro.mdcms.result.object;

public class MDCMSTitle {

    public String publisher_id;
    public String publisher_name;
    public String publisher_read;
    public String author_id;
    public String author_name;
    public String author_read;
    public String title_id;
    public String title_name;
    public String title_read;
    public String title_info;
    public String magazine_name;

    /**
     * Prints every field with quotes, so a null shows as 'null'.
     */
    @Override
    public String toString() {
        return "MDCMSTitle{" +
                "publisher_id='" + publisher_id + '\'' +
                ", publisher_name='" + publisher_name + '\'' +
                ", publisher_read='" + publisher_read + '\'' +
                ", author_id='" + author_id + '\'' +
                ", author_name='" + author_name + '\'' +
                ", author_read='" + author_read + '\'' +
                ", title_id='" + title_id + '\'' +
                ", title_name='" + title_name + '\'' +
                ", title_read='" + title_read + '\'' +
                ", title_info='" + title_info + '\'' +
                ", magazine_name='" + magazine_name + '\'' +
                '}';
    }
}
