/*
 * Holds one cached text payload tied to a UserBook through a foreign-key container; id and the
 * container stay package-private so the adapter can set them.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.structure.container.ForeignKeyContainer;

public class Cache extends BaseModel {
    long id;

    public String data;

    ForeignKeyContainer<UserBook> userBookContainer;

    public Cache() {
    }

    public Cache(long userBookId) {
        userBookContainer = new ForeignKeyContainer<UserBook>(UserBook.class);
        // This key name must match the "user_book_id" key the adapter reads when binding.
        userBookContainer.a("user_book_id", userBookId);
    }
}
