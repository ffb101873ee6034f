/*
 * A user identified by a text id, with helpers to create-and-save or look one up, and to query
 * that user's shelves of one type.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;

import java.util.List;

public class User extends BaseModel {
    public String userId;

    public static User create(String userId) {
        User u = new User();
        u.userId = userId;
        u.saveModel();
        return u;
    }

    public static User findById(String id) {
        return Select.a(User.class, id);
    }

    public List<Shelf> getShelves(int shelfType) {
        return shelfQuery(shelfType).a();
    }

    public Shelf getShelf(int shelfType) {
        return shelfQuery(shelfType).b();
    }

    private Where<Shelf> shelfQuery(int shelfType) {
        // getShelves and getShelf share this filter on user_id and shelf_type plus the
        // shelf_position argument, differing only in whether all matches or one is fetched.
        return new Select().a(Shelf.class)
                .a(Condition.b("user_id").a((Object) userId), Condition.b("shelf_type").a(shelfType))
                .a("shelf_position");
    }
}
