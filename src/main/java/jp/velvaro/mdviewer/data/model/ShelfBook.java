/*
 * Places one UserBook on one Shelf at a position within that shelf. The a(boolean) override first
 * looks for a row with the same shelf_id and user_book_id, takes over its id and position, and
 * then gives a new entry a position after the shelf's last one before passing on to BaseModel.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.container.ForeignKeyContainer;

public class ShelfBook extends BaseModel {

	public long shelfBookId;

	ForeignKeyContainer<Shelf> shelf;

	ForeignKeyContainer<UserBook> userBook;

	public double position;

	@Override
	public void a(boolean async) {
		ShelfBook existingShelfBook = (ShelfBook) new Select()
				.a(ShelfBook.class)
				.a(Condition.b("shelf_id").a(getShelfId()))
				.a(Condition.b("user_book_id").a(getUserBookId()))
				.b();
		// Taking the existing shelfBookId makes hasId in ShelfBook$Adapter report true for this
		// object. A position the caller has already set, which is nonzero, wins over the stored
		// one.
		if (existingShelfBook != null) {
			shelfBookId = existingShelfBook.shelfBookId;
			if (this.position == 0) {
				this.position = existingShelfBook.position;
			}
		}
		// A position still at 0 means a new entry. With books at 1.0, 2.0 and 3.5 on this shelf,
		// it gets 4.5.
		if (this.position == 0) {
			this.position = nextPosition(getShelfId()) + 1;
		}
		super.a(async);
	}

	public long getShelfId() {
		return (Long) shelf.a("shelf_id");
	}

	public UserBook getUserBook() {
		return userBook.b();
	}

	public long getUserBookId() {
		return (Long) userBook.a("user_book_id");
	}

	/**
	 * Only the ids of the shelf and the book go into the two link containers.
	 */
	public static ShelfBook create(Shelf shelf, UserBook book) {
		ShelfBook relation = new ShelfBook();
		relation.shelf = new ForeignKeyContainer<>(Shelf.class);
		relation.shelf.a("shelf_id", shelf.shelfId);
		relation.userBook = new ForeignKeyContainer<>(UserBook.class);
		relation.userBook.a("user_book_id", book.userBookId);
		relation.b();
		return relation;
	}

	// Highest book position currently used in the given shelf.
	private static double nextPosition(long shelfId) {
		ShelfBook book = (ShelfBook) new Select("book_position")
				.a("MAX", "book_position")
				.a(ShelfBook.class)
				.a(Condition.b("shelf_id").a(shelfId))
				.b();
		return book.position;
	}
}
