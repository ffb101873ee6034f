/*
 * Seeds the database from assets shipped with the app. importBooks reads Bundle/Bundle.json as an
 * array of objects with a "permit" field and stores each permit with a right under a fixed key.
 * removeMissingBooks deletes user books whose bundled asset path no longer opens.
 */
package jp.velvaro.mdviewer.main;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.model.UserBook;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class Bundle {
    static class Book {
        @SerializedName("permit") MDCMSPermit permit;
    }

    public static void importBooks(Context context) {
        InputStreamReader reader;

        try {
            reader = new InputStreamReader(context.getAssets().open("Bundle/Bundle.json"));
        }
        catch (IOException e) {
            // Without the asset there is nothing to import, so it returns silently.
            return;
        }

        Gson gson = new Gson();
        Book[] books = gson.fromJson(reader, Book[].class);
        for (Book book : books) {
            // JSON null entries in the array are skipped.
            if (book == null) {
                continue;
            }
            try {
                // The permit is stored first, and its result is attached to the new right. The hex
                // literal is decoded on every pass.
                DB.addRight(Hex.decodeHex("f698255b8994d38f98e946617b793895".toCharArray()), null, DB.addPermit(book.permit));
            }
            catch (DecoderException e) {
                e.printStackTrace();
            }
        }
    }

    public static void removeMissingBooks() {
        List<UserBook> userBooks = DB.getUserBooks();
        for (UserBook userBook : userBooks) {
            // Only bundled (absolute) ids are checked; downloaded books are never removed here.
            if (AppFile.isAbsolutePath(userBook.getBookId())) {
                if (AppFile.bookExists(userBook.getBookId())) {
                    continue;
                }
                DB.removeUserBook(userBook);
            }
        }
    }
}
