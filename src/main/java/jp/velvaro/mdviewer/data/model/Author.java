/*
 * Holds an author's id, name and kana as public fields; create fills all three and saves the
 * author before returning it.
 */
package jp.velvaro.mdviewer.data.model;

public class Author extends BaseModel {

    public String authorId;

    public String authorName;

    public String authorKana;

    public static Author create(String id, String name, String kana) {

        Author author = new Author();
        author.authorId = id;
        author.authorName = name;
        author.authorKana = kana;
        author.saveModel();

        return author;
    }
}
