/*
 * Holds one shelf row: its id, a user link, a name, a position, a type and a creation time. The
 * a(boolean) override fills in position and createdDate before passing on to BaseModel.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.container.ForeignKeyContainer;

import java.util.Date;

public class Shelf extends BaseModel {

	long shelfId;

	ForeignKeyContainer<User> user;

	public String name;

	public double position;

	public int type;

	public Date createdDate;

	@Override
	public void a(boolean async) {
		// A position of 0 means unset, so the shelf goes after the user's highest one. With
		// shelves at 1.0, 2.0 and 4.0, it gets 5.0.
		if (position == 0) {
			position = nextPosition(getUserId()) + 1;
		}
		// Reset to the current time on every call, whether or not the shelf is new.
		createdDate = new Date();

		super.a(async);
	}

	public long getShelfId() {
		return shelfId;
	}

	public String getUserId() {
		return (String) user.a("user_id");
	}

	public boolean isFavorite() {
		return type == 1;
	}

	public boolean hasBooks() {
		return new Select()
				.a(ShelfBook.class)
				.a(Condition.b("shelf_id").a(shelfId))
				.f();
	}

	/**
	 * The user link holds only the user's userId, and position stays 0, which a(boolean) treats as
	 * unset.
	 */
	public static Shelf create(User user, String name, int type) {
		Shelf shelf = new Shelf();
		shelf.user = new ForeignKeyContainer<>(User.class);
		shelf.user.a("user_id", user.userId);
		shelf.name = name;
		shelf.type = type;
		shelf.b();
		return shelf;
	}

	// Highest shelf position currently used by the given user.
	private static double nextPosition(String userId) {
		Shelf shelf = (Shelf) new Select("shelf_position")
				.a("MAX", "shelf_position")
				.a(Shelf.class)
				.a(Condition.b("user_id").a((Object) userId))
				.b();
		return shelf.position;
	}
}
